package com.calretro.epvweb.server;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.SessionTable;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the viewer's host page (EPVWeb.html of the /EPVWeb context) with the values its globals
 * read: the websocket port, the signed-in user and the page parameters cAllowNonGL, cReportSize and
 * closeFromParent.
 */
public class EPVWebPageServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String page;
		try (InputStream in = getServletContext().getResourceAsStream("/EPVWeb.html")) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String user = "";
		try {
			String[] row = SessionTable.find(SessionTable.idFrom(request));
			if (row != null)
				user = row[0];
		} catch (Exception e) {
			Helper.ERRORLOG(Helper.toString(e));
		}
		page = page.replace("@ALLOW_NON_GL@", jsString(param(request, "cAllowNonGL", "true")))
				.replace("@REPORT_SIZE@", Integer.toString(number(request, "cReportSize", 35)))
				.replace("@CLOSE_FROM_PARENT@", Integer.toString(number(request, "closeFromParent", 0)))
				.replace("@USER_NAME@", jsString(user))
				.replace("@JETTY_PORT@", Integer.toString(Integer.parseInt(IMEnvBase.getEnv("JETTY_PORT"))));
		String sid = request.getParameter(SessionTable.NAME);
		if (sid != null) { // the page's RPC calls carry the archive session as its cookie
			javax.servlet.http.Cookie cookie = new javax.servlet.http.Cookie(SessionTable.NAME, sid);
			cookie.setPath("/");
			response.addCookie(cookie);
		}
		response.setContentType("text/html; charset=UTF-8");
		response.addHeader("Cache-Control", "no-cache");
		response.getWriter().write(page);
	}

	private static String param(HttpServletRequest request, String name, String def) {
		String v = request.getParameter(name);
		return v == null ? def : v;
	}

	private static int number(HttpServletRequest request, String name, int def) {
		try {
			return Integer.parseInt(param(request, name, Integer.toString(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Escapes a value for a double-quoted JavaScript string inside a script element. */
	private static String jsString(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c < 32)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		return b.toString();
	}
}
