/*
 * Tests the OnStudydirReleased task by running it through TaskRunner and capturing what it prints.
 * Each test builds a study of its own: @Before writes files under six repository and lock paths
 * and adds rows to Study, Object, Report and StoreState. @After deletes those rows, any RefCounter
 * entries and the paths. Tests check the task's exit code and its output in out. assertKept then
 * checks that either every file and row survived or none did.
 */
package cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.TestSettings;
import mellevex.taskd.TaskRunner;
import mellevex.util.Helper;

public class OnStudydirReleasedTest {
    /**
     * JUnit creates a new instance for every test method, so nanoTime gives each test its own
     * study UID and tests cannot see each other's data.
     */
    private final String uid = "cases.test." + System.nanoTime();
    private String out;

    /**
     * Order matters, because makeStudy indexes the list: 0 is the data dir, 1 the cache dir, 2 the
     * cache .ima file, 3 the processed dir, 4 the study data dir and 5 the r_-prefixed lock file.
     */
    private List<String> paths() {
        return Arrays.asList(IMEnv.getEnv("REPOSITORY_DATA") + "/" + uid, IMEnv.getEnv("REPOSITORY_CACHE") + "/" + uid,
                IMEnv.getEnv("REPOSITORY_CACHE") + "/" + uid + ".ima", IMEnv.getEnv("REPOSITORY_PROCESSED") + "/" + uid,
                IMEnv.getEnv("STUDY_DATA") + "/" + uid, IMEnv.getEnv("LOCK_VAR") + "/r_" + uid);
    }

    /**
     * Parameters bind as strings from index 1. A statement without a result set returns its update
     * count; a query returns column 1 of its first row, which suits count(*).
     */
    private static int sql(String sql, String... values) throws SQLException {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            if (!ps.execute()) {
                return ps.getUpdateCount();
            }
            ResultSet rs = ps.getResultSet();
            rs.next();
            return rs.getInt(1);
        }
    }

    @Before
    public void makeStudy() throws Exception {
        List<String> p = paths();
        // Entries 2 and 5 are the paths themselves as plain files; the rest sit inside
        // directories, one of them nested in sub/, so cleanup must remove recursively. mkdirs on
        // each parent creates the layout.
        for (String file : new String[] { p.get(0) + "/obj1.dcm", p.get(0) + "/sub/obj2.dcm", p.get(1) + "/obj1_0.raw",
                p.get(2), p.get(3) + "/p.jpg", p.get(4) + "/s.xml", p.get(5) }) {
            new File(file).getParentFile().mkdirs();
            Files.writeString(new File(file).toPath(), "data");
        }
        sql("insert into Study (STYIUID) values (?)", uid);
        sql("insert into Object (STYIUID, FNAM) values (?, 'obj1.dcm')", uid);
        sql("insert into Report (SRCSTUDY) values (?)", uid);
        // The 'cases.hub' entry is the host that the first test expects after -H in the
        // SET_STUDY_PROPERTY child task.
        sql("insert into StoreState values (?, ?, 'cases.hub')", uid, DotcomConfig.selfDevice().getName());
    }

    @After
    public void removeStudy() throws SQLException {
        for (String table : new String[] { "Study", "Object", "StoreState" }) {
            sql("delete from " + table + " where STYIUID=?", uid);
        }
        sql("delete from Report where SRCSTUDY=?", uid);
        // The LIKE pattern also catches per-object IDs such as uid/obj1.dcm that tests add.
        sql("delete from RefCounter where ID=? or ID like ?", uid, uid + "/%");
        paths().forEach(Helper::removeDirectoryRecursively);
    }

    private int run(int retry, String... args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The PrintStream autoflushes, so out holds everything printed once run returns; retry is
        // passed through as the retry count.
        int result = TaskRunner.run(new PrintStream(bytes, true), retry, OnStudydirReleased.class.getName(), args);
        out = bytes.toString();
        return result;
    }

    private int release(int retry, String... more) throws Exception {
        // copyOf pads the six fixed arguments with nulls to 6 + more.length, and arraycopy fills
        // the tail. Given "-x", that yields seven arguments ending in "-x".
        String[] args = Arrays.copyOf(new String[] { "-t", "STUDYDIR", "-e", "RELEASED", "-i", uid }, 6 + more.length);
        System.arraycopy(more, 0, args, 6, more.length);
        return run(retry, args);
    }

    /**
     * kept=true expects every path to exist and exactly one row in Study, Object and Report; false
     * expects none. StoreState is not checked.
     */
    private void assertKept(boolean kept) throws SQLException {
        for (String path : paths()) {
            assertEquals(path, kept, new File(path).exists());
        }
        int rows = kept ? 1 : 0;
        assertEquals(rows, sql("select count(*) from Study where STYIUID=?", uid));
        assertEquals(rows, sql("select count(*) from Object where STYIUID=?", uid));
        assertEquals(rows, sql("select count(*) from Report where SRCSTUDY=?", uid));
    }

    @Test
    public void releaseRemovesStudyAndAsksUpstreamToDropItsReference() throws Exception {
        assertEquals(0, release(0));
        assertKept(false);
        assertTrue(out, out.contains("watson: null"));
        assertTrue(out, out.contains("child task: SET_STUDY_PROPERTY (class): cases.SetStudyPrp -s \"" + uid
                + "\" -o removereference -H cases.hub"));
    }

    @Test
    public void studyOrTopLevelFileReferrersKeepStudy() throws Exception {
        // The STUDYDB counter is deleted before the OBJECTFILE one is added, so each kind of
        // referrer keeps the study on its own.
        sql("insert into RefCounter values ('STUDYDB', ?, 'cases.viewer')", uid);
        assertEquals(0, release(0));
        assertKept(true);
        sql("delete from RefCounter where ID=?", uid);
        sql("insert into RefCounter values ('OBJECTFILE', ?, 'cases.job')", uid + "/obj1.dcm");
        assertEquals(0, release(0));
        assertKept(true);
    }

    @Test
    public void lateReleaseKeepsStudyWhoseCounterWasRecreated() throws Exception {
        // A STUDYDIR counter on the study, together with -x, must leave everything in place.
        sql("insert into RefCounter values ('STUDYDIR', ?, 'cases.writer')", uid);
        assertEquals(0, release(0, "-x"));
        assertKept(true);
    }

    @Test
    public void wrongTypeOrMissingStudyIsRejected() throws Exception {
        // Both a wrong -t type and a missing -i give -3 and remove nothing.
        assertEquals(-3, run(0, "-t", "STUDYDB", "-e", "RELEASED", "-i", uid));
        assertEquals(-3, run(0, "-t", "STUDYDIR", "-e", "RELEASED"));
        assertKept(true);
    }

    @Test
    public void failingDatabaseIsRetriedAndReportedEveryTenthTry() throws Exception {
        // set returns the old URL, which finally puts back. The open connection is closed so the
        // task must connect anew under the changed DB_URL.
        String url = TestSettings.set("DB_URL", "jdbc:mariadb://127.0.0.1:1/epv");
        try {
            IMEnv.getDB().close();
            for (int retry : new int[] { 0, 5, 10, 20 }) {
                assertEquals(1, release(retry));
                // Each attempt exits with 1. The error line appears only when retry % 10 is 0: for
                // 0, 10 and 20, but not for 5.
                assertEquals(out, retry % 10 == 0, out.contains("ERROR: handling study directory released event: " + uid
                        + " [Retry #" + retry + "]"));
            }
        } finally {
            TestSettings.set("DB_URL", url);
        }
        assertKept(true);
    }
}
