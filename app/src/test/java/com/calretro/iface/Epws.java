package com.calretro.iface;

import com.calretro.iface.link.EPWLinkServlet;
import com.calretro.iface.wormhole.WormholeLinkServlet;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import mellevex.imsession.IMEnv;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/** The /epws context as in app/jetty.xml, on a free port. */
class Epws {
    private static String base;

    /**
     * synchronized ensures that concurrent first calls start only one server.
     */
    static synchronized String base() throws Exception {
        if (base == null) {
            Server server = new Server();
            ServerConnector c = new ServerConnector(server);
            c.setHost("127.0.0.1");
            server.addConnector(c);
            ServletContextHandler h = new ServletContextHandler();
            h.setContextPath("/epws");
            h.addServlet(EPWLinkServlet.class, "*.epw");
            h.addServlet(WormholeLinkServlet.class, "/wormhole/*");
            server.setHandler(h);
            server.start();
            base = "http://127.0.0.1:" + c.getLocalPort() + "/epws";
        }
        return base;
    }

    static HttpResponse<byte[]> send(HttpRequest.Builder b) throws Exception {
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    static HttpRequest.Builder get(String path) throws Exception {
        return HttpRequest.newBuilder(URI.create(base() + path));
    }

    static String text(HttpRequest.Builder b) throws Exception {
        // Converts CRLF to LF so the expected strings in tests can use \n alone.
        return new String(send(b).body()).replace("\r\n", "\n");
    }

    static String post(String path) throws Exception {
        return text(get("/wormhole/" + path).POST(HttpRequest.BodyPublishers.noBody()));
    }

    static void sql(String sql, Object... args) throws Exception {
        try (PreparedStatement ps = prepare(sql, args)) {
            ps.executeUpdate();
        }
    }

    /**
     * Joins the first column of every row with commas and returns an empty string when there are
     * no rows. Closing the statement also closes its ResultSet.
     */
    static String query(String sql, Object... args) throws Exception {
        try (PreparedStatement ps = prepare(sql, args)) {
            StringBuilder sb = new StringBuilder();
            for (ResultSet rs = ps.executeQuery(); rs.next();) {
                sb.append(sb.length() > 0 ? "," : "").append(rs.getString(1));
            }
            return sb.toString();
        }
    }

    private static PreparedStatement prepare(String sql, Object... args) throws Exception {
        PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            // JDBC parameters are numbered from 1.
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }
}
