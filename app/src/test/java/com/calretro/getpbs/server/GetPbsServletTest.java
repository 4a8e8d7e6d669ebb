/*
 * Runs GetPbsServlet inside an embedded Jetty server at /getpbs and sends it real HTTP requests.
 * Before starting, the class seeds the shared database with its own rows: session archive-tg1 is
 * live, archive-tg2 is expired, studies 1 and 2 are plain, and study 3 has ISORDER=1. The tests
 * check the generated links, the redirect to the index page, the login redirect, and the Error
 * header for an expired session. stop removes the seeded rows after the server is shut down.
 */
package com.calretro.getpbs.server;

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

public class GetPbsServletTest {
    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Deleting first means rows left behind by an interrupted run don't clash with the
        // inserts.
        sql("delete from Session where SID like 'archive-tg%'", "delete from Study where STYIUID like 'archive.tg.%'",
            "insert into Session (SID,USERID,EXPIRED) values ('archive-tg1','archive-tgu',0),('archive-tg2','archive-tgu',1)",
            "insert into Study (STYIUID,ISORDER) values ('archive.tg.1',0),('archive.tg.2',0),('archive.tg.3',1)");
        // Port 0 lets the connector pick a free port; the actual port is read back once the server
        // has started.
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler(server, "/getpbs");
        context.addServlet(GetPbsServlet.class, "/*");
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/getpbs/";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        sql("delete from Session where SID like 'archive-tg%'", "delete from Study where STYIUID like 'archive.tg.%'");
    }

    /**
     * Runs each statement in order on one Statement, which try-with-resources closes even if a
     * statement fails.
     */
    static void sql(String... lines) throws Exception {
        try (Statement st = IMEnv.getDB().createStatement()) {
            for (String line : lines) {
                st.executeUpdate(line);
            }
        }
    }

    /**
     * headers takes alternating names and values. A default HttpClient does not follow redirects,
     * so the tests see the 302 status and its Location header themselves.
     */
    static HttpResponse<String> get(String query, String... headers) throws Exception {
        HttpRequest.Builder rq = HttpRequest.newBuilder(URI.create(base + "?" + query));
        if (headers.length > 0) {
            rq.headers(headers);
        }
        return HttpClient.newHttpClient().send(rq.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void opensTheNamedStudiesAndLeavesOutUnknownOnes() throws Exception {
        // Studies can be given as repeated cStudy parameters or as a comma-separated list.
        // archive.tg.9 has no Study row, so it must not appear in the page.
        HttpResponse<String> r = get("sessionid=archive-tg1&cStudy=archive.tg.1&cStudy=archive.tg.2,archive.tg.9");
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("cStudy=archive.tg.1&sessionid=archive-tg1"));
        assertTrue(r.body().contains("cStudy=archive.tg.2&sessionid=archive-tg1"));
        assertFalse(r.body().contains("archive.tg.9"));
    }

    @Test
    public void withoutValidStudyAnswersWithTheIndexPage() throws Exception {
        // Study 3 is an order and 9 is unknown, so no valid study is left and the servlet
        // redirects.
        HttpResponse<String> r = get("sessionid=archive-tg1&cStudy=archive.tg.3,archive.tg.9");
        assertEquals(302, r.statusCode());
        assertTrue(r.headers().firstValue("Location").get().endsWith("/cases/index.jsp"));
    }

    @Test
    public void withoutSessionRedirectsToLoginBackToLoginBackOrReferer() throws Exception {
        // There is no sessionid. cLoginBack wins over Referer and is URL-encoded into regDest; the
        // second request shows Referer being used when cLoginBack is absent.
        HttpResponse<String> r = get("cStudy=archive.tg.1&cLoginBack=/back", "Referer", "http://h/ref");
        assertTrue(r.headers().firstValue("Location").get().endsWith("/main/login.jsp?regDest=%2Fback"));
        r = get("cStudy=archive.tg.1", "Referer", "http://h/ref");
        assertTrue(r.headers().firstValue("Location").get().endsWith("/main/login.jsp?regDest=http%3A%2F%2Fh%2Fref"));
    }

    @Test
    public void expiredContextAnswersWithTheErrorHeaderOnly() throws Exception {
        // archive-tg2 was seeded with EXPIRED=1.
        HttpResponse<String> r = get("sessionid=archive-tg2&cStudy=archive.tg.1");
        assertEquals("The context has been expired, please reopen the study/studies from the worklist.",
                r.headers().firstValue("Error").get());
        assertEquals("", r.body());
    }
}
