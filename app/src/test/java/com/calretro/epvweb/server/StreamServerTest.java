/*
 * Starts the service once via ServiceJetty with a sample study. base is the HTTP URL that carries
 * the study and the session ID. Socket queues incoming text frames and records binary frames as
 * "binary <length>". Streaming tests first fetch the handshake over HTTP, then read blocks over
 * the socket or an HTTP connection. They compare decoded payloads with tile, which rebuilds the
 * expected bytes from the cache's raw frame files.
 */
package com.calretro.epvweb.server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calretro.epvweb.sample.SampleStudy;

import mellevex.util.RepositoryHandler;

/** The service in a real Jetty with the sample study: description, socket and HTTP streams. */
public class StreamServerTest {
	static final String STUDY = "2.25.80009", SID = "stream-test-session", USER = "streamtest";
	/**
	 * These counts belong to the sample study's data: 44 blocks in all, and the first 21 are
	 * thumbnails.
	 */
	static final int BLOCKS = 44, THUMB_BLOCKS = 21;	// of the sample study
	static Server jetty;
	static WebSocketClient client = new WebSocketClient();
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		SampleStudy.make(STUDY, SID, USER);
		jetty = ServiceJetty.start();
		base = ServiceJetty.url(jetty) + "?cStudy=" + STUDY + "&sessionid=" + SID;
		// Blocks arrive as Base64 text messages, so the text limit is raised to 1 << 20 = 1048576
		// characters.
		client.getPolicy().setMaxTextMessageSize(1 << 20);
		client.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		client.stop();
		jetty.stop();
		// The socket server is checked after jetty.stop() to confirm it went down with the
		// service.
		assertFalse(EPVWebServiceImpl.server.isRunning());	// the socket server stops with the service
		SampleStudy.remove(STUDY, SID);
		RepositoryHandler.removeResource(RepositoryHandler.CACHE, STUDY);
		RepositoryHandler.removeResource(RepositoryHandler.DATA, STUDY);
	}

	/**
	 * Asserts status 200 before returning the connection, so callers can read its body.
	 */
	static HttpURLConnection get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		return c;
	}

	static String handshake() throws Exception {
		try (InputStream in = get(base).getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	static class Socket extends WebSocketAdapter {
		final BlockingQueue<String> got = new LinkedBlockingQueue<>();
		@Override public void onWebSocketText(String m) { got.add(m); }
		@Override public void onWebSocketBinary(byte[] p, int o, int l) { got.add("binary " + l); }
		/**
		 * next waits up to 5 seconds and returns null on timeout, which ends the reading loops.
		 */
		String next() throws InterruptedException { return got.poll(5, TimeUnit.SECONDS); }
		void send(String m) throws Exception { getRemote().sendString(m); }
	}

	static Socket connect(String path) throws Exception {
		Socket s = new Socket();
		client.connect(s, ServiceJetty.socket(path)).get(5, TimeUnit.SECONDS);
		return s;
	}

	/** The expected tile: x, y, w, h of a w0-wide frame file, zero outside it. */
	static byte[] tile(String file, int w0, int h0, int bpp, int x, int y, int w, int h) throws Exception {
		// Copies rows y through min(y+h, h0) - 1. Each row copies min(x+w, w0) - x pixels from
		// (r*w0 + x)*bpp into row r - y; every other byte stays zero. For the CT tile at 128,128
		// of a 200 x 200 frame, that is 72 rows of 72 pixels, 144 bytes each.
		byte[] f = Files.readAllBytes(new File(RepositoryHandler.getLocation(RepositoryHandler.CACHE, STUDY + "/" + file)).toPath());
		byte[] t = new byte[w * h * bpp];
		for (int r = y; r < Math.min(y + h, h0); r++)
			System.arraycopy(f, (r * w0 + x) * bpp, t, (r - y) * w * bpp, (Math.min(x + w, w0) - x) * bpp);
		return t;
	}

	@Test
	public void handshakeDescribesTheStudyAndTheSocketStreamsEveryBlockThumbnailsFirst() throws Exception {
		String xml = handshake();
		assertTrue(xml.contains("<study uid=\"" + STUDY + "\" patientName=\"Sample^Patient\""));
		assertTrue(xml.contains("patientAge=\"044Y\""));
		assertEquals(3, xml.split("<series ").length - 1);

		Socket s = connect("/c" + STUDY);
		List<String> blocks = new ArrayList<>();
		// Each block is answered with "r" before the next one is read; the loop stops at BLOCKS or
		// on a 5-second timeout.
		for (String m; blocks.size() < BLOCKS && (m = s.next()) != null; s.send("r"))
			blocks.add(m);
		assertEquals(BLOCKS, blocks.size());
		Set<String> headers = new HashSet<>();
		for (int i = 0; i < BLOCKS; i++) {
			// Fields 0 to 2 form the block header and field 3 is the Base64 payload. A third field
			// below -99 must occur exactly for the first THUMB_BLOCKS blocks.
			String[] p = blocks.get(i).split(",");
			headers.add(p[0] + "," + p[1] + "," + p[2]);
			assertEquals(blocks.get(i), i < THUMB_BLOCKS, Integer.parseInt(p[2]) < -99);
			if (blocks.get(i).startsWith("0,0,3,"))	// CT image 0, the partial block at 128,128
				assertArrayEquals(tile("CT1_1_1.raw", 200, 200, 2, 128, 128, 128, 128), Base64.getDecoder().decode(p[3]));
			if (blocks.get(i).startsWith("2,0,-101,"))	// the colour series' 256 thumbnail, block 1
				assertArrayEquals(tile("US3_1_1.256x256t.raw", 256, 256, 3, 128, 0, 128, 128), Base64.getDecoder().decode(p[3]));
		}
		// The 44 headers are all distinct, so no block arrived twice.
		assertEquals(BLOCKS, headers.size());
		assertTrue(headers.containsAll(Arrays.asList("0,0,3", "2,0,-101")));
		s.getSession().close();
	}

	@Test
	public void priorityMessagesReorderWhatIsWaitingAndREachFreesOneSlot() throws Exception {
		handshake();
		Socket s = connect("/ws/c" + STUDY);
		// PUMPSLOTS blocks arrive without any "r"; then nothing more comes until a slot is freed.
		for (int i = 0; i < ERDocServer.PUMPSLOTS; i++)
			assertNotNull(s.next());
		assertNull(s.got.poll(300, TimeUnit.MILLISECONDS));	// every slot is taken
		// After "i1,2", one "r" yields exactly one block, image 1,2's thumbnail, and then the
		// socket stays silent until the next "r".
		s.send("i1,2");
		s.send("r");
		assertTrue(s.next().startsWith("1,2,-100,"));	// the shown image's thumbnail
		assertNull(s.got.poll(300, TimeUnit.MILLISECONDS));
		s.send("r");
		assertTrue(s.next().startsWith("1,2,0,"));	// then the image, before other thumbnails
		s.send("s2,2");	// the selector shows series 2 (ERDocClient names no study)
		s.send("r");
		assertTrue(s.next().startsWith("2,0,"));
		s.send("g0|0,2");	// a layout shows image 2 of series 0
		s.send("r");
		assertTrue(s.next().startsWith("0,2,"));
		s.getSession().close();
	}

	@Test
	public void httpConnectionPumpsTheSameBlocks() throws Exception {
		handshake();
		// connid=-1 opens a new pumping connection, and the server returns its id in the connid
		// header. The first imgparams carries one more field than the later ones, so the regex
		// strips the last field: "0,0,-100,z" becomes "0,0,-100".
		HttpURLConnection c = get(base + "&connid=-1");
		String connid = c.getHeaderField("connid");
		Set<String> headers = new HashSet<>();
		headers.add(c.getHeaderField("imgparams").replaceAll(",[^,]*$", ""));
		for (int i = 1; i < BLOCKS; i++) {
			c = get(base + "&connid=" + connid + "&textonly=1");
			// Later requests use textonly=1; lastchunk is "true" only on the 44th block.
			assertEquals(i == BLOCKS - 1, "true".equals(c.getHeaderField("lastchunk")));
			headers.add(c.getHeaderField("imgparams"));
			if (c.getHeaderField("imgparams").equals("0,0,3"))
				try (InputStream in = c.getInputStream()) {
					assertArrayEquals(tile("CT1_1_1.raw", 200, 200, 2, 128, 128, 128, 128), Base64.getDecoder().decode(in.readAllBytes()));
				}
		}
		assertEquals(BLOCKS, headers.size());
	}

	@Test
	public void socketAnswersAsCoded() throws Exception {
		// Each letter command is sent in turn. Some, such as K, Q and the first T, send nothing
		// back, so the next read belongs to the following command that does reply.
		Socket s = connect("/");
		s.send("t");
		assertEquals("pong!", s.next());
		s.send("A7");
		assertEquals("B7", s.next());
		s.send("b");
		assertEquals("binary 4096", s.next());
		s.send("Nviewer;100");
		// The reply to N is a one-character prefix followed by the connection's id. A second
		// socket sends "C" + id and gets the same text back.
		String id = s.next().substring(1);
		s.send("K0.5");
		s.send("Pquality=80");
		assertEquals("Pquality=80", s.next());
		s.send("Tt1");
		s.send("Tt1");
		assertEquals("ETt1", s.next());	// a table it holds already
		s.send("Q" + STUDY);
		s.send("I");
		String stats = s.next();
		assertTrue(stats, stats.contains("bandwidth=50.0") && stats.contains("study=" + STUDY));
		Socket s2 = connect("/");
		s2.send("C" + id);
		assertEquals("C" + id, s2.next());
		s.getSession().close();
		s2.getSession().close();
		// A plain HTTP GET on the socket server's first connector returns a page containing
		// "Hello".
		try (InputStream in = get("http://127.0.0.1:" + ((ServerConnector)EPVWebServiceImpl.server.getConnectors()[0]).getLocalPort() + "/").getInputStream()) {
			assertTrue(new String(in.readAllBytes()).contains("Hello"));
		}
		assertTrue(EPVWebServiceImpl.server.getConnectors()[1].isRunning());	// the secure one opened its keystore with KEYSTORE_PASSWORD
	}
}
