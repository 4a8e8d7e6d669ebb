/*
 * Tests getFrame.epw through the shared Epws server. setUp first clears leftovers, then seeds
 * three studies and four objects. S and S2 have a null HOST and REMOTE has another host. The file
 * iface.test.dup sits in both S and S2, which makes it ambiguous on its own. It also adds a
 * session and, for object img, a descriptor plus one raw 64×32 8-bit frame in the cache. The tests
 * check the JPEG output and Range requests, the error codes for bad identifiers, the redirect for
 * a study held elsewhere, and the login redirect. tearDown removes the rows and both repository
 * folders.
 */
package com.calretro.iface;

import static com.calretro.iface.Epws.get;
import static com.calretro.iface.Epws.send;
import static com.calretro.iface.Epws.sql;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static mellevex.util.RepositoryHandler.CACHE;
import static mellevex.util.RepositoryHandler.DATA;
import static mellevex.util.RepositoryHandler.getLocation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import mellevex.util.RepositoryHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GetFrameTest {
    static final String S = "iface.test.gf1", S2 = "iface.test.gf2", REMOTE = "iface.test.gfr", SID = "iface-test-gf";

    @Before
    public void setUp() throws Exception {
        tearDown();
        sql("insert into Study(STYIUID, HOST) values (?, null), (?, null), (?, 'http://other.example')", S, S2, REMOTE);
        sql("insert into Object(STYIUID, SPUI, FNAM) values (?,'iface.test.sop1','img'),(?,'iface.test.sop2','iface.test.dup'),"
                + "(?,'iface.test.sop3','iface.test.dup'),(?,'iface.test.sop4','r')", S, S, S2, REMOTE);
        sql("insert into Session(SID, USERID) values (?, 'iface-test-user')", SID);
        new File(getLocation(CACHE, S)).mkdirs();
        new File(getLocation(DATA, S)).mkdirs();
        // The descriptor's 32 rows × 64 columns at 8 bits match the 2048 raw bytes written below.
        Files.writeString(new File(getLocation(DATA, S + "/img.desc")).toPath(), "Rows=32\nColumns=64\nBitsAllocated=8\n");
        byte[] raw = new byte[64 * 32];
        for (int i = 0; i < raw.length; i++) {
            // Each pixel depends only on its column: i % 64 is x, and ×4 gives a ramp from 0 to
            // 252 across each row.
            raw[i] = (byte) (i % 64 * 4);
        }
        // Only frame 1 of img exists in the cache.
        Files.write(new File(getLocation(CACHE, S + "/img_1.raw")).toPath(), raw);
    }

    @After
    public void tearDown() throws Exception {
        for (String s : new String[] { S, S2, REMOTE }) {
            sql("delete from Object where STYIUID=?", s);
            sql("delete from Study where STYIUID=?", s);
            RepositoryHandler.removeResource(DATA, s);
            RepositoryHandler.removeResource(CACHE, s);
        }
        sql("delete from Session where SID=?", SID);
    }

    static HttpResponse<byte[]> frame(String query, String... header) throws Exception {
        HttpRequest.Builder b = get("/getFrame.epw?sessionid=" + SID + "&" + query);
        // Headers are added only when given, since they come as name/value pairs.
        return send(header.length > 0 ? b.headers(header) : b);
    }

    @Test
    public void servesTheStoredFrameAsJpegByStudyAndFileOrByObject() throws Exception {
        HttpResponse<byte[]> r = frame("Study=" + S + "&File=img");
        assertEquals("image/jpeg", r.headers().firstValue("Content-Type").get());
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(r.body()));
        assertEquals(64 * 32, img.getWidth() * img.getHeight());
        for (int x : new int[] { 0, 10, 40, 63 }) {
            // JPEG is lossy, so row 7 only needs to land within 4 of x × 4. For example, x = 63
            // should read near 252.
            assertEquals(x * 4, img.getRaster().getSample(x, 7, 0), 4);
        }
        // Looking up by object id must give byte-for-byte the same image as looking up by study
        // and file.
        assertArrayEquals(r.body(), frame("Object=iface.test.sop1").body());
        r = frame("Object=iface.test.sop1", "Range", "bytes=2-9");
        assertEquals(206, r.statusCode());
        // bytes=2-9 is inclusive, so it covers 8 bytes, which is copyOfRange(2, 10).
        assertArrayEquals(Arrays.copyOfRange(frame("Object=iface.test.sop1").body(), 2, 10), r.body());
    }

    @Test
    public void badIdentifiersAreAnswered() throws Exception {
        // Frame alone gives neither Study, File nor Object.
        HttpResponse<byte[]> r = frame("Frame=1");
        assertEquals(400, r.statusCode());
        assertEquals("Missing object identifier parameters", new String(r.body()).trim());
        assertEquals(404, frame("Object=iface.test.none").statusCode());
        // File alone matches sop2 in S and sop3 in S2, so the study can't be chosen.
        r = frame("File=iface.test.dup");
        assertEquals(400, r.statusCode());
        assertTrue(new String(r.body()).startsWith("Ambiguous study identifiers"));
        // Only frame 1 was cached, so frame 2 is not found.
        assertEquals(404, frame("Study=" + S + "&File=img&Frame=2").statusCode());
    }

    @Test
    public void studyHeldElsewhereIsRedirectedAndNoSessionGoesToLogin() throws Exception {
        HttpResponse<byte[]> r = frame("Object=iface.test.sop4");
        assertEquals("http://other.example/epws/getFrame.epw?sessionid=" + SID + "&Object=iface.test.sop4",
                r.headers().firstValue("Location").get());
        // Without a sessionid, the servlet redirects to the login page.
        r = send(get("/getFrame.epw?Object=iface.test.sop1"));
        assertEquals(302, r.statusCode());
        assertTrue(r.headers().firstValue("Location").get().contains("/main/login.jsp?regDest="));
    }
}
