package com.calretro.iface;

import static com.calretro.iface.Epws.get;
import static com.calretro.iface.Epws.send;
import static com.calretro.iface.Epws.sql;
import static com.calretro.iface.Epws.text;
import static com.calretro.iface.Epws.post;
import static com.calretro.iface.Epws.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static mellevex.util.RepositoryHandler.CACHE;
import static mellevex.util.RepositoryHandler.DATA;
import static mellevex.util.RepositoryHandler.PROCESSED;
import static mellevex.util.RepositoryHandler.getLocation;

import java.io.File;
import java.net.http.HttpRequest;
import java.nio.file.Files;

import mellevex.imsession.IMEnv;
import mellevex.util.RepositoryHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WormholeLinkServletTest {
    static final String S = "iface.test.wh", ORDER = "iface.test.who", UP = "iface.test.whup", OK = "RESULT: OK\n";

    @Before
    public void setUp() throws Exception {
        tearDown();
        sql("insert into Target(ID, HOST, PORT, PROTOCOL, TYPE) values ('iface-test-replica', '127.0.0.1', 104, 'S', 'R')");
        sql("insert into Study(STYIUID, ISORDER) values (?, 0), (?, 1)", S, ORDER);
        sql("insert into Object(STYIUID, SEUI, SPUI, FNAM) values (?,'se.a','sp.1','f1'),(?,'se.a','sp.2','f2'),(?,'se.b','sp.3','f3')",
                S, S, S);
        sql("insert into Report(SRCSTUDY, REPORTTEXT) values (?, 'r')", S);
        // The descriptor and the cached raw frames give the delete endpoints files to remove,
        // besides the data files.
        for (String f : new String[] { "f1", "f2", "f3", "f1.desc" }) {
            write(DATA, S + "/" + f);
            write(CACHE, S + "/" + f + "_1.raw");
        }
        write(PROCESSED, S + "/p");
    }

    /**
     * Creates any missing parent folders and writes a one-character file.
     */
    static void write(int repo, String path) throws Exception {
        File f = new File(getLocation(repo, path));
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), "x");
    }

    static boolean exists(int repo, String path) {
        return new File(getLocation(repo, path)).exists();
    }

    @After
    public void tearDown() throws Exception {
        sql("delete from Target where ID='iface-test-replica'");
        for (String s : new String[] { S, ORDER, UP }) {
            sql("delete from Report where SRCSTUDY=?", s);
            sql("delete from Object where STYIUID=?", s);
            sql("delete from Study where STYIUID=?", s);
            for (int repo : new int[] { DATA, CACHE, PROCESSED }) {
                RepositoryHandler.removeResource(repo, s);
            }
        }
    }

    static String objects() throws Exception {
        // For example, the untouched study lists as "f1:0,f2:0,f3:0".
        return query("select concat(FNAM, ':', OBSOLETE) from Object where STYIUID=? order by FNAM", S);
    }

    static String error(String message) {
        return "RESULT: ERROR\nMESSAGE: " + message + "\n";
    }

    @Test
    public void callersAreIdentifiedByTheirAddress() throws Exception {
        assertEquals(OK + "MESSAGE: 127.0.0.1 is a replica\n", text(get("/wormhole/validate")));
        // Action endpoints refuse GET with 405.
        assertEquals(405, send(get("/wormhole/deleteStudy?study=" + S)).statusCode());
        // Removing the Target mid-test makes the same caller unknown. validate then reports it,
        // and a POST is refused with 403.
        sql("delete from Target where ID='iface-test-replica'");
        assertEquals(error("127.0.0.1 is not a replica"), text(get("/wormhole/validate")));
        assertEquals(403, send(get("/wormhole/obsolete?study=" + S).POST(HttpRequest.BodyPublishers.noBody())).statusCode());
    }

    /**
     * Builds the multipart body by hand with boundary XyZ. A numObjects field comes first, then
     * parts object1..objectN, each with its file name and content "data" plus its index, then the
     * closing delimiter.
     */
    static String upload(String study, String... names) throws Exception {
        StringBuilder b = new StringBuilder("--XyZ\r\nContent-Disposition: form-data; name=\"numObjects\"\r\n\r\n" + names.length + "\r\n");
        for (int i = 0; i < names.length; i++) {
            b.append("--XyZ\r\nContent-Disposition: form-data; name=\"object" + (i + 1) + "\"; filename=\"" + names[i]
                    + "\"\r\n\r\ndata" + i + "\r\n");
        }
        return text(get("/wormhole/uploadDicom?study=" + study).header("Content-Type", "multipart/form-data; boundary=XyZ")
                .POST(HttpRequest.BodyPublishers.ofString(b + "--XyZ--\r\n")));
    }

    @Test
    public void uploadDicomStoresEachObjectThroughWhstore() throws Exception {
        // Two objects give OK twice. b.dcm is the second part, so it holds data1, and nothing is
        // left under the study's folder in TMP.
        assertEquals(OK + OK, upload(UP, "a.dcm", "b.dcm"));
        assertEquals("data1", Files.readString(new File(getLocation(DATA, UP + "/b.dcm")).toPath()));
        assertFalse(new File(IMEnv.getEnv("TMP"), UP).exists());
        // whstore rejects a file name containing a slash.
        assertEquals(error("whstore: invalid study or object name: " + UP + "/x/y"), upload(UP, "x/y"));
        // A study name with ".." is rejected as a query parameter before anything is stored.
        assertEquals(error("Invalid query parameter: study"), upload("../x", "a.dcm"));
    }

    @Test
    public void deleteStudyAndDeleteOrderRemoveRowsAndFiles() throws Exception {
        // deleteStudy removes the Study row, its objects and the study's folders in all three
        // repositories.
        assertEquals(OK, post("deleteStudy?study=" + S));
        assertEquals("", query("select STYIUID from Study where STYIUID=?", S) + objects());
        assertFalse(exists(DATA, S) || exists(CACHE, S) || exists(PROCESSED, S));
        // The study is already gone, so this call fails, and the message names the folder.
        assertEquals(error("Deleting study " + S + " from folder 'F' failed"), post("deleteStudy?folder=F&study=" + S));
        // UP has no rows, so there are no files to remove.
        assertEquals(error("Removing files from study " + UP + " failed"), post("deleteOrder?study=" + UP));
        // completed=true on a study seeded with ISORDER=1 removes its row.
        assertEquals(OK, post("deleteOrder?completed=true&study=" + ORDER));
        assertEquals("", query("select STYIUID from Study where STYIUID=?", ORDER));
    }

    @Test
    public void removeSerieRemovesItsObjects() throws Exception {
        // Series se.a holds f1 and f2, so only f3 from se.b is left, still not obsolete. Their
        // descriptor and raw frames go too.
        assertEquals(OK, post("removeSerie?serie=se.a&study=" + S));
        assertEquals("f3:0", objects());
        assertFalse(exists(DATA, S + "/f1.desc") || exists(CACHE, S + "/f2_1.raw"));
        // Repeating the call surfaces the IMException text for the now-missing series.
        assertEquals(error("Exception: mellevex.exception.IMException: No series se.a in study " + S),
                post("removeSerie?serie=se.a&study=" + S));
    }

    @Test
    public void obsoleteAndInvalidateKeepTheObjects() throws Exception {
        // obsolete sets OBSOLETE on every object but keeps the rows.
        assertEquals(OK, post("obsolete?study=" + S));
        assertEquals("f1:1,f2:1,f3:1", objects());
        // invalidate clears CACHE and PROCESSED but keeps DATA.
        assertEquals(OK, post("invalidate?study=" + S));
        assertTrue(exists(DATA, S + "/f1"));
        assertFalse(exists(CACHE, S) || exists(PROCESSED, S));
        assertEquals(error("Invalidating study iface.test.none failed"), post("invalidate?study=iface.test.none"));
    }

    @Test
    public void removeFilesRemovesOrMarksTheNamedObjects() throws Exception {
        // With obsolete=true the named objects are only marked. Without it (below) the row and
        // data file are deleted.
        assertEquals(OK, post("removeFiles?file=f1&file=f2&obsolete=true&study=" + S));
        assertEquals("f1:1,f2:1,f3:0", objects());
        assertEquals(OK, post("removeFiles?file=f1&study=" + S));
        assertFalse(exists(DATA, S + "/f1"));
        // f1 was already deleted, so this call fails, and f2's row is still listed.
        assertEquals(error("Removing files from study " + S + " failed"), post("removeFiles?file=f2&file=f1&study=" + S));
        assertEquals("f2:1,f3:0", objects());
    }

    @Test
    public void partialDeleteAndRemoveReports() throws Exception {
        // Each rule is COLUMN=value. SPUI=sp.3 removes f3 and FNAM=f1 removes f1, leaving f2.
        assertEquals(OK, post("partialDelete?rule=SPUI=sp.3&rule=FNAM=f1&study=" + S));
        assertEquals("f2:0", objects());
        // A rule on an unknown column makes the call fail.
        assertEquals(error("Partial deleting study " + S + " failed"), post("partialDelete?rule=BOGUS=1&study=" + S));
        assertEquals(OK, post("removeReports?reason=wrong&study=" + S));
        assertEquals("0", query("select count(*) from Report where SRCSTUDY=?", S));
        // The reports were already removed, so a second call fails.
        assertEquals(error("Deleting the reports of study " + S + " failed"), post("removeReports?reason=wrong&study=" + S));
    }

    @Test
    public void missingParametersAreNamed() throws Exception {
        // Each endpoint names the first required parameter that is missing, such as reason when
        // study is present.
        assertEquals(error("Missing query parameter: study"), post("deleteStudy"));
        assertEquals(error("Missing query parameter: serie"), post("removeSerie?study=" + S));
        assertEquals(error("Missing query parameter: reason"), post("removeReports?study=" + S));
    }

    @Test
    public void unknownPathShowsTheEscapedRequest() throws Exception {
        // An unknown path returns a page describing the request. The header's HTML characters must
        // come back escaped, and a missing query string shows as null.
        String page = text(get("/wormhole/other").header("X-Try", "<i>\"x\"</i>"));
        assertTrue(page.contains("Path Info</span><span class='colon'>:</span><span class='propValue'>/other</span>"));
        assertTrue(page.contains("Query String</span><span class='colon'>:</span><span class='propValue'>null</span>"));
        assertTrue(page.contains("&lt;i&gt;&quot;x&quot;&lt;/i&gt;") && !page.contains("<i>"));
    }
}
