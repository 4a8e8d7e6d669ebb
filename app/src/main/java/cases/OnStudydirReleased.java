/*
 * Handles a STUDYDIR RELEASED event for one study. The task's arguments are parsed into
 * properties, and runCommand checks the event, optionally makes sure the study-directory reference
 * counter has not been re-created, and asks isDeletable whether a STUDYDB counter or any per-file
 * OBJECTFILE counter still has referrers. Only then does it queue a child task that removes the
 * reference on the next device toward the study top, and delete the study's repository resources,
 * directories, lock file and database rows. After that it may start replica cleanup locally and in
 * WH. StudyInfo objects, cached per study and created under a per-study lock, let concurrent runs
 * share one flag so the WH cleanup is queued once per cached entry.
 */
package cases;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Cache;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.LockMgr;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;
import mellevex.wormhole.queue.CleanupStudyCommand;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class OnStudydirReleased extends IMScript {
    static Syslog genLogger = new Syslog("OnStudydirReleased", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    /**
     * Worked out once when it is built. sendWH ends up true only when this node's Origin is "yes"
     * and the study is not an order, or when it is an order and ReplicaOrderSource is also "yes".
     * For example, Origin=yes for an order with ReplicaOrderSource unset falls back to "no", so
     * sendWH becomes false.
     */
    static class StudyInfo{
	boolean order;
	boolean sendWH;
	StudyInfo(String uid){
	    order = StudyToolbox.isOrder(uid);
	    sendWH = "yes".equals( IMEnv.getConfigProperty(IMEnv.SELF_REC, "Origin", "no"));
	    if( sendWH)
		sendWH = !order || "yes".equals( IMEnv.getConfigProperty(IMEnv.SELF_REC, "ReplicaOrderSource", "no"));
	}
	boolean isOrder(){
	    return order;
	}
	// returns the flag and clears it, so the WH cleanup is sent only once
	synchronized boolean needSendWH(){
	    boolean b = sendWH;
	    sendWH = false;
	    return b;
	}
    }
    /**
     * Shared by all runs and keyed by study UID. LOCK_MGR locks per UID so that only one StudyInfo
     * is created for each cached study.
     */
    static Cache<String,StudyInfo> INFO_CACHE = new Cache(128,2*60*1000);
    static LockMgr LOCK_MGR = new LockMgr();

    /**
     * -t, -e and -i store type, event and id, while -x takes no argument and sets check_existence
     * to "true". Null args, an unknown option, a GetOpt error or any Throwable make it return
     * false.
     */
    protected boolean parseArguments(String[] args, Properties p) {
	if (args == null) {
	    return false;
	}
	boolean error = false;

	try {
	    GetOpt go = new GetOpt(args, "t:e:i:x");

	    String opt = null;
	    while (null != (opt = go.getNextOption())) {

		if ("t".equals(opt)) {
		    p.setProperty("type", go.getArgument());
		} else if ("e".equals(opt)) {
		    p.setProperty("event", go.getArgument());
		} else if ("i".equals(opt)) {
		    p.setProperty("id", go.getArgument());
		} else if ("x".equals(opt)) {
		    p.setProperty("check_existence", "true");
		} else {
		    error = true;
		}
	    }

	    if ((0 != go.getError())) {
		error = true;
	    }

	} catch (Throwable t) {
	    error = true;
	}

	return !error;
    }

    /**
     * Returns false as soon as the STUDYDB counter, or the OBJECTFILE counter keyed "uid/filename"
     * for any regular file in the study's DATA directory, loads and has a referrer. Subdirectories
     * are not checked.
     */
    private boolean isDeletable(String studyUid){
	genLogger.syslog(7, "OnStudydirReleased.isDeletable( "+studyUid+" )");
	ReferenceCounter l_rcStudy = new ReferenceCounter("STUDYDB", studyUid);
	if (l_rcStudy.load(true)) {
	    if (l_rcStudy.referrers().hasMoreElements()) {
		genLogger.syslog(3, "Releasing STUDYDIR reference counter for "+studyUid+" canceled: STUDYDB reference counter exists");
		return false;
	    }
	}
	genLogger.syslog(7, "OnStudydirReleased.isDeletable( "+studyUid+" ) - No STUDYDB");
	String l_sStudyPath =
	    RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUid);
	if (l_sStudyPath==null){
	    genLogger.syslog(7, "OnStudydirReleased.isDeletable( "+studyUid+" ) - DELETABLE (No study directory)");
	    return true;
	}
	File[] l_Files = new File(l_sStudyPath).listFiles();
	// listFiles gives null when the path is not a readable directory. An empty directory gives an
	// empty array, so the loop is skipped and the method still returns true.
	if (l_Files==null){
	    genLogger.syslog(7, "OnStudydirReleased.isDeletable( "+studyUid+" ) - DELETABLE (no files in the study directory)");
	    return true;
	}
	for (File l_file : l_Files){
	    if (l_file.isDirectory()){
		genLogger.syslog(7, "OnStudydirReleased.isDeletable( "+studyUid+" ) - skip "+l_file.getName());
		continue;
	    }
	    genLogger.syslog(7, "OnStudydirReleased.isDeletable( "+studyUid+" ) - Check OBJECTFILE "+l_file.getName());
	    ReferenceCounter l_rcObjectFile = new ReferenceCounter("OBJECTFILE", studyUid+"/"+l_file.getName());
	    if (l_rcObjectFile.load(true)) {
		if (l_rcObjectFile.referrers().hasMoreElements()) {
		    genLogger.syslog(3, "Releasing STUDYDIR reference counter for "+studyUid+" canceled: OBJECTFILE reference counter exists for "+l_file.getName());
		    return false;
		}
	    }
	}
	genLogger.syslog(7, "OnStudydirReleased.isDeletable( "+studyUid+" ) - DELETABLE ");
	return true;
    }


    /**
     * Returns -3 for arguments that are not STUDYDIR/RELEASED with an id, and 0 on success or when
     * the study is still referenced. It returns 1 on IMException or SQLException, which
     * getWatsonMessage treats as a retryable error.
     */
    protected int runCommand(Properties p,
			     int nRetryCount,
			     IMScriptContext parentContext) {
	String type = p.getProperty("type");
	String event = p.getProperty("event");
	String studyUid = p.getProperty("id");

	boolean lateCheck =  "true".equals(p.getProperty("check_existence"));

	if (!("STUDYDIR".equals(type) &&
	      "RELEASED".equals(event) &&
	      studyUid != null)) {
	    genLogger.syslog(3,
			     "Invalid argument: Type: "+type+
			     "; Event: "+event+
			     "; Study: "+studyUid);
	    return -3;
	}
	// late release: skip if the reference counter has been re-created meanwhile
	if (lateCheck){
	    ReferenceCounter l_rcStudy = new ReferenceCounter(type, studyUid);
	    if (l_rcStudy.load()) {
		if (l_rcStudy.referrers().hasMoreElements()) {
		    genLogger.syslog(6,
				     "Reference counter late-release canceled: "+
				     type+"/"+studyUid +" has been re-created");
		    return 0;

		}
	    }
	    genLogger.syslog(6,
			     "Reference counter late-release: "+
			     type+"/"+studyUid);
	}
	// A study that is still referenced returns 0, so the run counts as finished and nothing is
	// removed.
	if( !isDeletable( studyUid))
	    return 0;
	
	
	try {
	    DotcomDevice dev;
	    StoreState s = new StoreState( studyUid);
	    // Without a self device an IMException is thrown before anything is deleted, and the run
	    // returns 1.
	    if((dev = DotcomConfig.selfDevice() )!=null){
		s.load();
		String nextToStudyTop = s.getNextToStudyTop( dev);
		// The child task runs SetStudyPrp from CASES_HOME with -o removereference for this study,
		// aimed at the device that getNextToStudyTop reports for this node.
		if( nextToStudyTop != null )
		    parentContext.createChildTask("SET_STUDY_PROPERTY",
						  Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) +
						  ".SetStudyPrp -s \"" + studyUid + 
						  "\" -o removereference -H "+
						  nextToStudyTop,
						  "class");
	    }
	    else{
		throw new IMException( "Error getting device configuration from dotcom configuration");
	    }
	    
	    // The first lookup is done without the lock. The second one under the lock keeps two
	    // concurrent runs from each creating and caching their own StudyInfo.
	    StudyInfo inf = INFO_CACHE.get( studyUid);
	    if( inf == null){
		LOCK_MGR.lock( studyUid);
		try{
		    inf = INFO_CACHE.get(studyUid);
		    if( inf == null){
			inf = new StudyInfo( studyUid);
			INFO_CACHE.put( studyUid, inf);
		    }
		}
		finally{
		    LOCK_MGR.release( studyUid);
		}
	    }
	    genLogger.syslog(7, "isOrder(" + studyUid + "): " + inf.isOrder());

	    // Files go first, then database rows. If a SQLException comes later, the run returns 1
	    // although the directories are already removed.
	    RepositoryHandler.removeResource(RepositoryHandler.DATA, studyUid);
	    RepositoryHandler.removeResource(RepositoryHandler.CACHE, studyUid);
	    RepositoryHandler.removeResource(RepositoryHandler.CACHE, studyUid+".ima");
	    RepositoryHandler.removeResource(RepositoryHandler.PROCESSED, studyUid);
            //remove the study's STUDY_DATA entry as well
	    Helper.removeDirectoryRecursively(IMEnvBase.getEnv("STUDY_DATA")+"/"+studyUid);

	    //remove lock file
	    File l_fLockFile = new File(IMEnvBase.getEnv("LOCK_VAR")+"/r_"+studyUid);
	    // The boolean from delete is ignored, so a lock file that is missing does not stop the
	    // cleanup.
	    l_fLockFile.delete();

	    // Table names come from environment variables, and the UID is bound as a parameter. Report
	    // rows are matched by their source study, SRCSTUDY.
	    try (PreparedStatement l_psStudy = IMEnv.getDB().prepareStatement("delete from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?")) {
		l_psStudy.setString(1, studyUid);
		l_psStudy.executeUpdate();
	    }
	    try (PreparedStatement l_psObject = IMEnv.getDB().prepareStatement("delete from "+IMEnvBase.getEnv("OBJECTTBL")+" where STYIUID=?")) {
		l_psObject.setString(1, studyUid);
		l_psObject.executeUpdate();
	    }
	    try (PreparedStatement l_psReport = IMEnv.getDB().prepareStatement("delete from "+IMEnvBase.getEnv("REPORTTBL")+" where SRCSTUDY=?")) {
		l_psReport.setString(1, studyUid);
		l_psReport.executeUpdate();
	    }
	    // The local replica sync starts only for non-order studies, and only when DotcomConfig
	    // reports parent-DB-only mode.
	    if( !inf.isOrder() && DotcomConfig.isParentDbOnly()) {	//cleanup replica
		genLogger.syslog( 7, "Start syncstudy for " + studyUid);
		StudySynchronizer.startTask( parentContext, studyUid, true);
	    }
	    if( inf.needSendWH()){	//cleanup replica in wh as well
		genLogger.syslog( 7, "Start sync to WH for " + studyUid);
		new CleanupStudyCommand( studyUid).queueForAll();
	    }
	} catch (IMException e) {
	    genLogger.syslog(3,
			     "Excpetion caught while releasing "+type+" / "+ studyUid+" : "+
			     Helper.throwable2String(e));
	    return 1;
	} catch (SQLException e) {
	    genLogger.syslog(3,
			     "Excpetion caught while releasing "+type+" / "+ studyUid+" : "+
			     Helper.throwable2String(e));
	    return 1;
	}
	return 0;

    }

    protected String toPrintString(Properties p) {
	String type = p.getProperty("type", "-");
	String event = p.getProperty("event", "-");
	String studyUid = p.getProperty("id", "-");
	
	return "Handles 'study directory released' event: Type: "+type+
	    "; Event: "+event+
	    "; Study: "+studyUid;
    }

    /**
     * A return code of -1 yields a ".failed" message. A positive code is reported only on retries
     * 0, 10, 20 and so on, so retry 10 with code 1 gives the key "onstudydirreleased.<uid>.10".
     * Every other case gives null.
     */
    protected DrWatson getWatsonMessage(Properties p, int nRetryCount, int nReturnCode) {
	String studyUid = p.getProperty("id", "UNKNOWN_STUDY");

	String msgKey = "onstudydirreleased." + studyUid;
	String msgAction = "handling study directory released event: "+ studyUid;

	if ( nReturnCode == -1 ) {
	    return new DrWatson(msgKey + ".failed", 1, 0, "FAILED: "+msgAction);
	} else if ( nReturnCode > 0 && nRetryCount % 10 == 0 ){
	    return new DrWatson(msgKey + "." + nRetryCount, 1, 0, "ERROR: "+msgAction +" [Retry #"+nRetryCount+"]");
	}
	return null;
    }
    
    protected String getDisplayName(Properties p) {
	return "Releases Study directory";
    }

    @Override
    protected String getProperty(String key, Properties p) {
	// The "1PST" key resolves to the study UID, or to "Unknown study" if no id was given.
	if ("1PST".equals(key)){
	    return p.getProperty("id", "Unknown study");
	}
	return super.getProperty(key, p);
    }

    /**
     * The only resource this task declares is System.DISK.
     */
    protected List<String> getResources(Properties p) {
	ArrayList res = new ArrayList();
	res.add("System.DISK");
	return res;
    }

}
