package com.calretro.epvweb.server;

import java.io.File;
import java.net.URI;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

import mellevex.imsession.IMEnvBase;

/** The viewer's service (EPVWebServiceImpl at /EPVWeb/epvweb/epv) in a real Jetty on a free port, with the keystore its socket server reads. */
class ServiceJetty {

	static Server start() throws Exception {
		File ks = new File(IMEnvBase.getEnv("OPENSSL_VAR"), ".keystore");
		if (!ks.exists()) {
			ks.getParentFile().mkdirs();
			new ProcessBuilder("keytool", "-genkeypair", "-alias", "epv", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", ks.getPath(),
					"-storepass", IMEnvBase.getEnv("KEYSTORE_PASSWORD"), "-keypass", IMEnvBase.getEnv("KEYSTORE_PASSWORD")).inheritIO().start().waitFor();
		}
		Server jetty = new Server(0);
		new ServletContextHandler(jetty, "/EPVWeb").addServlet(EPVWebServiceImpl.class, "/epvweb/epv");
		jetty.start();
		return jetty;
	}

	static String url(Server jetty) {
		return "http://127.0.0.1:" + ((ServerConnector)jetty.getConnectors()[0]).getLocalPort() + "/EPVWeb/epvweb/epv";
	}

	/** The address of path on the service's socket server. */
	static URI socket(String path) {
		return URI.create("ws://127.0.0.1:" + ((ServerConnector)EPVWebServiceImpl.server.getConnectors()[0]).getLocalPort() + path);
	}
}
