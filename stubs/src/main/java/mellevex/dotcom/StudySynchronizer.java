// Stand-in for the archive platform's replica synchronisation (mellevex.dotcom.StudySynchronizer),
// which commands the replica devices: here it only records the sync as a child task of the context.
package mellevex.dotcom;

import mellevex.taskd.IMScriptContext;

public class StudySynchronizer {
    public static void startTask(IMScriptContext context, String uid, boolean cleanup) {
        context.createChildTask("SYNC_STUDY", "syncstudy -s \"" + uid + "\"" + (cleanup ? " -c" : ""), "sync");
    }
}
