package com.calretro.epvweb.server;

import com.calretro.pacs.common.descriptors.exception.EPException;
import com.calretro.pacs.common.descriptors.session.NoLoginRequired;
import com.calretro.pacs.common.descriptors.usermanager.Session;
import com.calretro.pacs.services.usermanager.client.exception.SessionException;
import com.calretro.pacs.services.usermanager.tomcat.EnvelopeManager;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import mellevex.users.UserDir;
import mellevex.users.UserFile;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

// The base of the viewer's service: who the caller is (the session check) and the user's
// screen layouts. A layout is a text file: the user's own in <user>/Layouts/<name>.layout,
// else the one shipped in /layouts/<name>.layout; the monitor setup is <user>/Monitors/<browser>,
// else the shipped /layouts/Monitors.
public class EPVWebLayoutServiceImpl extends RemoteServiceServlet {
	private static final long serialVersionUID = 1L;

	static final String DEFAULT_LAYOUT = "COMPUTER_DEFAULT";
	static final String LAYOUT_EXT = ".layout";

	private final VersionAdapter versionAdapter = new VersionAdapter80();

	// calls without a valid session are refused, except those marked @NoLoginRequired
	@Override
	public String processCall(RPCRequest rpcRequest) throws SerializationException {
		if (rpcRequest.getMethod().getAnnotation(NoLoginRequired.class) == null) {
			try {
				versionAdapter.checkSession(getThreadLocalRequest(), getThreadLocalResponse());
			} catch (EPException e) {
				throw new SecurityException("refused " + rpcRequest.getMethod().getName() + ": " + e.getMessage());
			}
		}
		return super.processCall(rpcRequest);
	}

	// the signed-in user of the current call, or null without a valid session
	public String getCurrentUserId() {
		try {
			return versionAdapter.checkSession(getThreadLocalRequest(), getThreadLocalResponse());
		} catch (EPException e) {
			return null;
		}
	}

	public Session getCurrentSession() {
		EnvelopeManager envelopeManager = EnvelopeManager.getInstance(getThreadLocalRequest(), getThreadLocalResponse());
		try {
			return envelopeManager.check(envelopeManager.getEnvelope());
		} catch (SessionException e) {
			return null;
		}
	}

	static String readText(UserFile f, String shipped) {
		try {
			if (f.exists())
				return new String(Files.readAllBytes(f.toFile().toPath()), StandardCharsets.UTF_8);
			try (InputStream in = EPVWebLayoutServiceImpl.class.getResourceAsStream(shipped)) {
				if (in != null)
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			Helper.ERRORLOG(e.getMessage());
		}
		return "";
	}

	// the monitor setup of the current user's browser
	public String getSetup(String browser) {
		return readText(new UserDir(getCurrentUserId()).getUserFile("Monitors").resolve(browser), "/layouts/Monitors");
	}

	public ArrayList<String> getLayoutsList(String user) {
		ArrayList<String> ret = new ArrayList<String>();
		ret.add(DEFAULT_LAYOUT);
		UserFile dir = new UserDir(user).getUserFile("Layouts");
		if (dir.exists()) {
			for (String s : dir.toFile().list()) {
				if (s.endsWith(LAYOUT_EXT) && !ret.contains(s.substring(0, s.length() - LAYOUT_EXT.length())))
					ret.add(s.substring(0, s.length() - LAYOUT_EXT.length()));
			}
		}
		return ret;
	}

	public String getLayoutsListApp(String user) {
		String ret = "";
		for (String s : getLayoutsList(user))
			ret += s + "\n";
		return ret;
	}
}
