/*
 * Runs EPVWebPageServlet in an embedded Jetty whose context /EPVWeb serves resources from
 * src/main/webapp. The test adds a Session row, then fetches the host page with that session ID in
 * the query. It asserts on the JavaScript globals written into the page and on the Set-Cookie
 * header. The server stops and the row is deleted in finally, even when an assertion fails.
 */
package com.calretro.epvweb.server;

import static org.junit.Assert.*;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/** The viewer's host page carries the globals the client reads (the websocket port, the signed-in user) and the session cookie. */
public class EPVWebPageServletTest {

	@Test
	public void hostPageNamesTheSocketPortAndTheUser() throws Exception {
		String sid = "client-test-page";
		exec("insert into Session (SID, USERID) values (?, 'clientpage')", sid);
		// Port 0 lets Jetty pick a free port, which the test reads back from the first connector
		// once the server has started.
		Server server = new Server(0);
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setContextPath("/EPVWeb");
		ctx.setResourceBase("src/main/webapp");
		ctx.addServlet(EPVWebPageServlet.class, "/EPVWeb.html");
		server.setHandler(ctx);
		server.start();
		try {
			int port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
			// cReportSize is not in the query, yet 35 is expected; cAllowNonGL comes back quoted
			// as the string "false".
			HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port
					+ "/EPVWeb/EPVWeb.html?cStudy=1&cAllowNonGL=false&sessionid=" + sid).openConnection();
			String page;
			try (InputStream in = c.getInputStream()) {
				page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			assertTrue(page.contains("var jettyPort = " + Integer.parseInt(IMEnvBase.getEnv("JETTY_PORT")) + ";"));
			assertTrue(page.contains("var userName = \"clientpage\";"));
			assertTrue(page.contains("var cAllowNonGL = \"false\";"));
			assertTrue(page.contains("var cReportSize = 35;"));
			assertTrue(page.contains("epvweb/epvweb.nocache.js"));
			assertFalse(page.contains("@"));
			// the session of a link such as getpbs' goes on as the cookie that the page's RPC calls carry
			assertTrue(c.getHeaderField("Set-Cookie").startsWith("sessionid=" + sid + ";"));
		} finally {
			server.stop();
			exec("delete from Session where SID=?", sid);
		}
	}

	/**
	 * Binds a single string parameter and runs an update.
	 */
	static void exec(String sql, String arg) throws Exception {
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
			ps.setString(1, arg);
			ps.executeUpdate();
		}
	}
}
