/*
 * Starts an embedded Jetty server on a free port with LayoutServlet under /layout, seeds two
 * archive sessions in the database, and checks the HTML the servlet returns over HTTP. Session
 * archive-tl1 belongs to a user with a UserRights row and archive-tl2 to one without, so the tests
 * compare the page with and without the save button. All rows are keyed by the archive-tl prefix
 * and are deleted both before and after the class runs.
 */
package com.calretro.layout.server;

import static org.junit.Assert.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.imsession.IMEnv;

public class LayoutServletTest {
    private static final String BUTTON = "<span class=\"button\" id=\"BUTTON_SAVE_UPLOAD\">Save and Upload</span>";
    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // The deletes come first so that leftovers from an earlier run do not clash with the
        // inserts.
        sql("delete from Session where SID like 'archive-tl%'", "delete from UserRights where USERID like 'archive-tl%'",
            "insert into Session (SID,USERID,EXPIRED) values ('archive-tl1','archive-tlu1',0),('archive-tl2','archive-tlu2',0)",
            "insert into UserRights values ('archive-tlu1','NA')");
        // Port 0 lets the system pick a free port, which base reads back from the first connector
        // after start.
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler(server, "/layout");
        context.addServlet(LayoutServlet.class, "/*");
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/layout";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        sql("delete from Session where SID like 'archive-tl%'", "delete from UserRights where USERID like 'archive-tl%'");
    }

    /**
     * Runs the statements in order on one Statement from IMEnv's database and closes it even on
     * failure; a failing statement skips the rest.
     */
    static void sql(String... lines) throws Exception {
        try (Statement st = IMEnv.getDB().createStatement()) {
            for (String line : lines) {
                st.executeUpdate(line);
            }
        }
    }

    /**
     * Returns the body whatever the status code, so error answers are checked by their text alone.
     */
    static String get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    public void rendersTheLayoutWithTheButtonForAUserWithTheRight() throws Exception {
        String page = get("/studies?sessionid=archive-tl1");
        assertTrue(page.contains("<form name=\"saveForm\""));
        assertTrue(page.contains("onclick=\"doSubmit(self.document.saveForm,'SaveAndUpload');\"" ));
        assertTrue(page.contains(BUTTON));
    }

    @Test
    public void showsABlankInsteadOfTheButtonWithoutTheRight() throws Exception {
        String page = get("/studies?sessionid=archive-tl2");
        // Without the right, the button's place holds a line with only &nbsp;.
        assertTrue(page.contains("\n&nbsp;\n"));
        assertFalse(page.contains(BUTTON));
    }

    @Test
    public void singleStudyLayoutSubmitsTheEditForm() throws Exception {
        assertTrue(get("/study/archive.tl.1?sessionid=archive-tl1").contains("onclick=\"submitEdit(self.document.editForm,'SaveAndUpload');\""));
    }

    @Test
    public void malformedPathsGoToTheExceptionHandler() throws Exception {
        assertTrue(get("/nosuch/x?sessionid=archive-tl1").contains("Malformed servlet path (/nosuch/x) contains unknown layoutType (nosuch)."));
        // The path // has empty segments and ends in an ArrayIndexOutOfBoundsException, which the
        // page reports together with the path.
        assertTrue(get("//?sessionid=archive-tl1").contains("Malformed servlet path (//) caused: java.lang.ArrayIndexOutOfBoundsException"));
    }

    @Test
    public void withoutSessionTheSessionFailureIsAnswered() throws Exception {
        // With no sessionid the answer starts with the SessionException class name, raised when
        // the session lookup finds no id.
        assertTrue(get("/studies").startsWith("com.calretro.pacs.services.usermanager.client.exception.SessionException"));
    }
}
