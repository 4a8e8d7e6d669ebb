/*
 * Tests the viewer service through the two channels a browser uses. rpc hand-builds a GWT RPC
 * payload (version 7) and posts it with the session cookie. get sends a GET query with the same
 * cookie. Setup makes two sample studies, each with its own user and session. It also adds a
 * second, expired session for the first user, empties that user's WebViewerSettings rows and home
 * directory, and then starts the service via ServiceJetty. Blocks reads the websocket streams, and
 * the sql, value, write and clean helpers prepare and inspect the database and user files.
 */
package com.calretro.epvweb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretro.epvweb.sample.SampleStudy;
import com.calretro.epvweb.shared.EPVUserSettingsData;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The viewer's service as the browser meets it: GWT RPC posts and GET parameters to
// EPVWebServiceImpl at /EPVWeb/epvweb/epv in a real Jetty.
public class ViewerServiceTest {
	/**
	 * EXPIRED is a second session of USER, stored with EXPIRED=1. USER2, SID2 and STUDY2 belong to
	 * the second user.
	 */
	static final String USER = "svc-user1", SID = "svc-sid1", EXPIRED = "svc-sid2", STUDY = "svc.2.25.9";
	static final String USER2 = "svc-user2", SID2 = "svc-sid3", STUDY2 = "svc.2.25.10";
	/**
	 * These interface names are written into each RPC payload's string table.
	 */
	static final String SETTINGS = "com.calretro.epvweb.shared.EPVUserSettingsService";
	static final String WEB = "com.calretro.epvweb.client.EPVWebService";
	static Server server;
	static WebSocketClient socket = new WebSocketClient();
	static String url;

	@BeforeClass
	public static void start() throws Exception {
		SampleStudy.make(STUDY, SID, USER);
		SampleStudy.make(STUDY2, SID2, USER2);
		// The expired session is deleted before it is inserted, so a row left by an aborted run
		// cannot collide.
		sql("DELETE FROM Session WHERE SID=?", EXPIRED);
		sql("INSERT INTO Session (SID, USERID, EXPIRED) VALUES (?,?,1)", EXPIRED, USER);
		sql("DELETE FROM WebViewerSettings WHERE USERID=?", USER);
		clean();
		server = ServiceJetty.start();
		url = ServiceJetty.url(server);
		socket.getPolicy().setMaxTextMessageSize(1 << 20);
		socket.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		socket.stop();
		server.stop();
		for (String[] s : new String[][] { { STUDY, SID, USER }, { STUDY2, SID2, USER2 } }) {
			SampleStudy.remove(s[0], s[1]);
			RepositoryHandler.removeResource(RepositoryHandler.CACHE, s[0]);
			RepositoryHandler.removeResource(RepositoryHandler.DATA, s[0]);
			sql("DELETE FROM Users WHERE USERID=?", s[2]);
		}
		sql("DELETE FROM Session WHERE SID=?", EXPIRED);
		sql("DELETE FROM WebViewerSettings WHERE USERID=?", USER);
		clean();
	}

	@Test
	public void settingsSavedLoadedAndDeleted() throws Exception {
		EPVUserSettingsData d = new EPVUserSettingsData();
		d.BACKGROUND_COLOR = "#123456";
		d.REPORT_AREA_WIDTH = 40;
		d.HELP_STATE = 1;
		// A "//OK" prefix marks GWT success. The GET form returns one KEY:value line per field,
		// and fields the test never set, such as POPUP_ANIMATION_SPEED, come back at 250.
		assertTrue(rpc(200, SID, SETTINGS, "saveSettings", "USER_DEFAULT", d).startsWith("//OK"));
		assertTrue(rpc(200, SID, SETTINGS, "loadSettings", "USER_DEFAULT").contains("\"#123456\""));
		String got = get(SID, "settings=USER_DEFAULT");
		assertTrue(got, got.contains("BACKGROUND_COLOR:#123456\n") && got.contains("REPORT_AREA_WIDTH:40\n")
				&& got.contains("HELP_STATE:1\n") && got.contains("POPUP_ANIMATION_SPEED:250\n"));

		d.BACKGROUND_COLOR = "#654321";
		// Saving under FACTORY_DEFAULT must leave USER_DEFAULT unchanged.
		rpc(200, SID, SETTINGS, "saveSettings", "FACTORY_DEFAULT", d);
		assertTrue(get(SID, "settings=USER_DEFAULT").contains("BACKGROUND_COLOR:#123456\n"));

		rpc(200, SID, SETTINGS, "deleteSettings", "USER_DEFAULT");
		// Once the user's own settings are deleted, USER_DEFAULT must return exactly what
		// SYSTEM_DEFAULT returns.
		assertEquals(get(SID, "settings=SYSTEM_DEFAULT"), get(SID, "settings=USER_DEFAULT"));
	}

	@Test
	public void systemRowIsCreatedWithTheCodedDefaults() throws Exception {
		// With the '@system' row gone, a GET must recreate it with the coded defaults, and the
		// query at the end confirms the stored row.
		sql("DELETE FROM WebViewerSettings WHERE USERID='@system'");
		String got = get(SID, "settings=SYSTEM_DEFAULT");
		assertTrue(got, got.contains("BACKGROUND_COLOR:#000000\n") && got.contains("DOUBLE_CLICK_SPEED:500.0\n")
				&& got.contains("HELP_STATE:2\n") && got.contains("DEFAULT_LINKING:true\n"));
		assertEquals("#000000", value("SELECT CBackground FROM WebViewerSettings WHERE USERID='@system'"));
	}

	@Test
	public void userFilesGiveSettingsListLayoutsAndUserData() throws Exception {
		// Files go under USERS_HOME/USER. The settings list must show Night.xml as "Night", and
		// Reading.layout as the layout "Reading".
		write("Settings/Custom/Night.xml", "x");
		write("Layouts/Reading.layout", "ROWS:2\nCOLUMNS:3\n");
		write("Monitors/svc-browser", "MONITORS:2\n");
		String list = rpc(200, SID, SETTINGS, "getSavedSettingsList");
		for (String s : new String[] { "FACTORY_DEFAULT", "USER_DEFAULT", "COMPUTER_DEFAULT", "Night" })
			assertTrue(list, list.contains("\"" + s + "\""));
		// COMPUTER_DEFAULT is listed before the user's layouts, one per line.
		assertEquals("COMPUTER_DEFAULT\nReading\n", get(SID, "layouts=1"));
		assertEquals("ROWS:2\nCOLUMNS:3\n", get(SID, "hanging=Reading"));
		String data = rpc(200, SID, WEB, "getUserData", "svc-browser");
		// In the RPC reply the layout text's newline appears escaped, hence \\n in the Java
		// string.
		assertTrue(data, data.contains("MONITORS:2") && data.contains("\"Reading\"") && data.contains("ROWS:1\\nCOLUMNS:1")
				&& data.contains("EPVUserSettingsData"));
	}

	@Test
	public void callsWithoutValidSessionAreRefused() throws Exception {
		// No cookie and an expired session both give status 500. loadSettings still succeeds
		// without a session, and a GET with the expired session returns an empty body.
		rpc(500, null, WEB, "getUserData", "svc-browser");
		rpc(500, EXPIRED, SETTINGS, "getSavedSettingsList");
		assertTrue(rpc(200, null, SETTINGS, "loadSettings", "USER_DEFAULT").startsWith("//OK"));
		assertEquals("", get(EXPIRED, "settings=USER_DEFAULT"));
	}

	@Test
	public void keyImageAnnotations() throws Exception {
		File ima = new File(IMEnvBase.getEnv("REPOSITORY_CACHE"), STUDY + ".ima");
		ima.getParentFile().mkdirs();
		// Each .ima line reads image|kind|coordinates|text. The GET for 3.IMG2 must return only
		// IMG2's line, with its coordinates written as floats.
		Files.writeString(ima.toPath(), "IMG1|arrow|1,2,3,4|look here\nIMG2|text|5,6|second\n");
		try {
			assertEquals("IMG2|text|5.0,6.0|second\n", get(SID, "ima=" + STUDY + "/3.IMG2"));
			String all = rpc(200, SID, WEB, "getIma", STUDY);
			assertTrue(all, all.contains("\"look here\"") && all.contains("\"second\""));
		} finally {
			ima.delete();
		}
	}

	@Test
	public void lightDataIsTheRescaledMeanAndDeviationInTheEllipse() throws Exception {
		// CT1_1 holds 1024 + x in its disc, intercept -1024: the circle 90..110 counted by hand
		String img = STUDY + "/CT1_1_1.raw|" + STUDY + "|";
		// The houns value is image|study, then x1|y1|z1|x2|y2|z2, and the answer is
		// mean|deviation. An ellipse wholly at negative coordinates gives -1024.0 with deviation
		// 0.
		assertEquals("99.968254|5.009731", get(SID, "houns=" + img + "90|90|0|110|110|0"));
		assertEquals("-1024.0|0.0", get(SID, "houns=" + img + "-30|-30|0|-10|-10|0"));
		// The RPC reply starts with the deviation, 5.0097308.
		assertTrue(rpc(200, SID, WEB, "getImageLightData", STUDY + "/CT1_1_1.raw", STUDY, new float[] { 90, 90, 0, 110, 110, 0 })
				.startsWith("//OK[5.0097308"));
	}

	@Test
	public void keyImageModeStreamsOnlyThatImageUntilSwitchedBack() throws Exception {
		// cKI opens key image mode for image 1.CT1_2; the socket then brings full-size blocks only
		// for image "0,1".
		assertTrue(get(SID, "cStudy=" + STUDY + "&cKI=1.CT1_2").contains("<study uid=\"" + STUDY + "\""));
		Blocks b = new Blocks();
		socket.connect(b, ServiceJetty.socket("/c" + STUDY)).get(5, TimeUnit.SECONDS);
		assertEquals(Set.of("0,1"), b.images());
		assertEquals("keyimagemodeoff", get(SID, "cKC=1"));
		// count is reset so only blocks after cKC=1 are counted. The image set keeps "0,1" and
		// grows to all 9 images.
		b.count = 0;
		b.getRemote().sendString("r");
		assertEquals(9, b.images().size());
		assertEquals(44, b.count); // every block of the study once again, not twice
		b.getSession().close();
	}

	@Test
	public void keyImageModeOffRestoresTheUsersOwnStudyNotTheOneLoadedLast() throws Exception {
		// The first user opens STUDY2 in key image mode, then the second user opens the same
		// study. Switching the first user back must restore the full study, even though the socket
		// path names only the study.
		assertTrue(get(SID, "cStudy=" + STUDY2 + "&cKI=1.CT1_2").contains("<study uid=\"" + STUDY2 + "\""));
		get(SID2, "cStudy=" + STUDY2);	// another user opens it after
		assertEquals("keyimagemodeoff", get(SID, "cKC=1"));
		Blocks b = new Blocks();
		socket.connect(b, ServiceJetty.socket("/c" + STUDY2)).get(5, TimeUnit.SECONDS);	// claims the first user's
		assertEquals(9, b.images().size());
		b.getSession().close();
	}

	// the images whose full-size blocks the socket brings, answering each block with "r"
	public static class Blocks extends WebSocketAdapter {
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		final Set<String> images = new HashSet<String>();
		int count;

		@Override
		public void onWebSocketText(String m) {
			got.add(m);
		}

		Set<String> images() throws Exception {
			// Polls up to 1 second per message and answers each with "r" while counting it. A
			// message whose third field is not negative adds its "series,image" prefix, so
			// "1,2,0,..." adds "1,2". The loop ends after 1 second of silence.
			for (String m; (m = got.poll(1, TimeUnit.SECONDS)) != null; getRemote().sendString("r"), count++)
				if (!m.split(",")[2].startsWith("-"))
					images.add(m.substring(0, m.indexOf(',', m.indexOf(',') + 1)));
			return images;
		}
	}

	/**
	 * Adds the session cookie when sid is given and demands status 200.
	 */
	static String get(String sid, String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + "?" + query).openConnection();
		if (sid != null)
			c.setRequestProperty("Cookie", "sessionid=" + sid);
		return read(c, 200);
	}

	// a GWT RPC call as the compiled client posts it (String, float[] and settings arguments)
	static String rpc(int status, String sid, String iface, String method, Object... args) throws Exception {
		List<String> strings = new ArrayList<String>();
		StringBuilder types = new StringBuilder(), values = new StringBuilder();
		// The head holds string-table indices for the module base (the service URL up to its last
		// '/'), the permutation "P", the interface and the method, followed by the argument count.
		String head = idx(strings, url.substring(0, url.lastIndexOf('/') + 1)) + "|" + idx(strings, "P") + "|" + idx(strings, iface) + "|"
				+ idx(strings, method) + "|" + args.length + "|";
		for (Object a : args) {
			// Each type is named as "class/signature" using GWT's own serialization policy, so the
			// server accepts the argument's type.
			String sig = a.getClass().getName() + "/" + SerializabilityUtil.getSerializationSignature(a.getClass(), RPC.getDefaultSerializationPolicy());
			types.append(idx(strings, sig)).append('|');
			if (a instanceof String) {
				values.append(idx(strings, (String) a)).append('|');
			} else if (a instanceof float[]) {
				// A float[] is written as its type index, its length and then each value.
				values.append(idx(strings, sig)).append('|').append(((float[]) a).length).append('|');
				for (float f : (float[]) a)
					values.append(f).append('|');
			} else {
				values.append(idx(strings, sig)).append('|');
				// Other objects follow GWT's field order: booleans become 1 or 0, strings become a
				// table index (0 for null), and anything else is written via toString.
				for (Field f : SerializabilityUtil.applyFieldSerializationPolicy(a.getClass())) {
					Object v = f.get(a);
					values.append(v instanceof Boolean ? ((Boolean) v ? "1" : "0")
							: f.getType() == String.class ? String.valueOf(v == null ? 0 : idx(strings, (String) v)) : v).append('|');
				}
			}
		}
		// The payload is version 7, flags 0, the string count, the strings, then the head, the
		// types and the values, all separated by "|".
		String payload = "7|0|" + strings.size() + "|" + String.join("|", strings) + "|" + head + types + values;
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
		// The permutation header repeats the "P" that the head's string table names.
		c.setRequestProperty("X-GWT-Permutation", "P");
		if (sid != null)
			c.setRequestProperty("Cookie", "sessionid=" + sid);
		c.getOutputStream().write(payload.getBytes(StandardCharsets.UTF_8));
		return read(c, status);
	}

	/**
	 * Returns the string's 1-based table index, adding the string only if it is absent, so
	 * repeated strings share one entry.
	 */
	static int idx(List<String> strings, String s) {
		if (!strings.contains(s))
			strings.add(s);
		return strings.indexOf(s) + 1;
	}

	static String read(HttpURLConnection c, int status) throws Exception {
		assertEquals(status, c.getResponseCode());
		// Error statuses are read from the error stream, since getInputStream throws for them.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static void write(String name, String text) throws Exception {
		File f = new File(new File(IMEnvBase.getEnv("USERS_HOME"), USER), name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	static void clean() throws Exception {
		File dir = new File(IMEnvBase.getEnv("USERS_HOME"), USER);
		if (dir.exists())
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	static void sql(String query, String... params) throws Exception {
		try (PreparedStatement st = IMEnv.getDB().prepareStatement(query)) {
			for (int i = 0; i < params.length; i++)
				st.setString(i + 1, params[i]);
			st.execute();
		}
	}

	static String value(String query) throws Exception {
		try (PreparedStatement st = IMEnv.getDB().prepareStatement(query)) {
			ResultSet rs = st.executeQuery();
			// Returns column 1 of the first row, or null when there is none.
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
