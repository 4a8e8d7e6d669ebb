package com.calretro.epvweb.sample;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import mellevex.imsession.IMEnv;
import mellevex.util.RepositoryHandler;

/**
 * Loads a small sample study for trying the viewer: three series (CT 16-bit 200x200, three axial
 * slices and a coronal localizer; MR 8-bit 128x128; US colour 160x120), their raw frames and
 * thumbnails in REPOSITORY_CACHE, descriptors in REPOSITORY_DATA, rows in the study and object
 * tables, a user and a session. Run again, it replaces the same study's files and rows.
 *
 * Arguments (all optional): study UID, session id, user id.
 */
public class SampleStudy {
    public static final String STUDY = "2.25.80001";
    public static final String SESSION = "stream-sample-session";
    public static final String USER = "streamsample";

    public static void main(String[] args) throws Exception {
        String study = args.length > 0 ? args[0] : STUDY;
        make(study, args.length > 1 ? args[1] : SESSION, args.length > 2 ? args[2] : USER);
        System.out.println("Sample study " + study + " loaded; session " + (args.length > 1 ? args[1] : SESSION));
    }

    /** series: modality, description, images, columns, rows, bytes a pixel (1, 2 or 3 for RGB). */
    static final Object[][] SERIES = {
        { "CT", "Phantom 16-bit", 4, 200, 200, 2 },
        { "MR", "Rings 8-bit", 3, 128, 128, 1 },
        { "US", "Colour", 2, 160, 120, 3 },
    };

    public static void make(String study, String session, String user) throws Exception {
        RepositoryHandler.removeResource(RepositoryHandler.CACHE, study);
        RepositoryHandler.removeResource(RepositoryHandler.DATA, study);
        File cache = new File(RepositoryHandler.getLocation(RepositoryHandler.CACHE, study));
        File data = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study));
        cache.mkdirs();
        data.mkdirs();
        Connection db = IMEnv.getDB();
        remove(study, session);
        exec(db, "insert into " + IMEnv.getEnv("STUDYTBL") + " (STYIUID, PATNAME, PATID, PATDOB, PATSEX, ACCN, DESCR, STUDYDATE, STUDYTIME, ISORDER)"
                + " values (?,?,?,?,?,?,?,?,?,0)", study, "Sample^Patient", "SAMPLE01", "19790315", "F", "ACC" + Math.abs(study.hashCode() % 10000),
                "Sample study", "20240110", "093000");
        for (int s = 0; s < SERIES.length; s++) {
            String modality = (String)SERIES[s][0];
            int images = (Integer)SERIES[s][2], w = (Integer)SERIES[s][3], h = (Integer)SERIES[s][4], bpp = (Integer)SERIES[s][5];
            String seriesUid = study + "." + (s + 1);
            for (int i = 0; i < images; i++) {
                // The CT's last image is a coronal localizer through the phantom's centre.
                boolean loc = s == 0 && i == images - 1;
                String sop = seriesUid + "." + (i + 1), file = modality + (s + 1) + "_" + (i + 1);
                byte[] frame = new byte[w * h * bpp];
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        pixel(frame, bpp, w, x, y, loc ? -1 : i);
                Files.write(new File(cache, file + "_1.raw").toPath(), frame);
                for (int n = 128; n <= 256; n *= 2)
                    Files.write(new File(cache, file + "_1." + n + "x" + n + "t.raw").toPath(), thumbnail(frame, w, h, bpp, n));
                try (PrintWriter d = new PrintWriter(new File(data, file + ".desc"))) {
                    d.println("SOPInstanceUID=" + sop + "\nSeriesInstanceUID=" + seriesUid + "\nSeriesNumber=" + (s + 1)
                            + "\nSeriesDescription=" + SERIES[s][1] + "\nModality=" + modality + "\nInstanceNumber=" + (i + 1)
                            + "\nNumberOfFrames=1\nRows=" + h + "\nColumns=" + w + "\nBitsAllocated=" + (bpp == 2 ? 16 : 8)
                            + "\nBitsStored=" + (bpp == 2 ? 12 : 8) + "\nSamplesPerPixel=" + (bpp == 3 ? 3 : 1)
                            + "\nPhotometricInterpretation=" + (bpp == 3 ? "RGB" : "MONOCHROME2")
                            + "\nPixelSpacing=0.5\\0.5\nSliceThickness=2\nImagePositionPatient=" + (loc ? "-50\\0\\50" : "-50\\-50\\" + (2 * i))
                            + "\nImageOrientationPatient=1\\0\\0\\0\\" + (loc ? "0\\-1" : "1\\0") + "\nFrameOfReferenceUID=" + study + ".9"
                            + (bpp == 2 ? "\nRescaleSlope=1\nRescaleIntercept=-1024\nWindowCenter=40\nWindowWidth=400"
                                    : "\nRescaleSlope=1\nRescaleIntercept=0\nWindowCenter=128\nWindowWidth=256"));
                }
                exec(db, "insert into " + IMEnv.getEnv("OBJECTTBL") + " (STYIUID, SEUI, SPUI, FNAM) values (?,?,?,?)", study, seriesUid, sop, file);
            }
        }
        exec(db, "insert ignore into Users (USERID, PASSWD) values (?,?)", user, user);
        exec(db, "insert into Session (SID, USERID) values (?,?)", session, user);
    }

    /** Removes the study's rows and the session's. */
    public static void remove(String study, String session) throws Exception {
        exec(IMEnv.getDB(), "delete from " + IMEnv.getEnv("OBJECTTBL") + " where STYIUID=?", study);
        exec(IMEnv.getDB(), "delete from " + IMEnv.getEnv("STUDYTBL") + " where STYIUID=?", study);
        exec(IMEnv.getDB(), "delete from Session where SID=?", session);
    }

    /**
     * CT: a disc of water (1024) in air (0) with a bone ring; its localizer (image -1) the phantom
     * from the front, 60 mm high, brighter where it is thicker (its chord in pixels over 824); MR:
     * rings; US: a colour ramp.
     */
    static void pixel(byte[] f, int bpp, int w, int x, int y, int image) {
        int o = (y * w + x) * bpp;
        double r = Math.hypot(x - w / 2.0, y - w / 2.0);
        if (bpp == 2) {
            int v = r < 70 - 5 * image ? 1024 + x : r < 80 ? 2024 : 0;
            if (image < 0)
                v = Math.abs(y - w / 2) < 60 && Math.abs(x - w / 2) < 80 ? 824 + (int)(2 * Math.sqrt(80 * 80 - (x - w / 2) * (x - w / 2))) : 0;
            f[o] = (byte)v;
            f[o + 1] = (byte)(v >> 8);
        } else if (bpp == 1) {
            f[o] = (byte)((int)(r * 8 + image * 40) % 256);
        } else {
            f[o] = (byte)(x * 255 / w);
            f[o + 1] = (byte)(y * 255 / (f.length / 3 / w));
            f[o + 2] = (byte)(image * 120);
        }
    }

    /**
     * n x n, 8-bit (16-bit frames windowed with their window 400 at 40, after the -1024 rescale)
     * or RGB; the image is scaled to fit with its long side n and lies in the top-left corner.
     */
    static byte[] thumbnail(byte[] frame, int w, int h, int bpp, int n) {
        int tb = bpp == 3 ? 3 : 1, tw = w >= h ? n : n * w / h, th = h >= w ? n : n * h / w;
        byte[] t = new byte[n * n * tb];
        for (int y = 0; y < th; y++)
            for (int x = 0; x < tw; x++) {
                int o = ((y * h / th) * w + x * w / tw) * bpp;
                for (int c = 0; c < tb; c++) {
                    if (bpp == 2) {
                        int hu = ((frame[o] & 0xFF) | (frame[o + 1] & 0xFF) << 8) - 1024;
                        t[y * n + x] = (byte)Math.max(0, Math.min(255, (hu - (40 - 200)) * 255 / 400));
                    } else
                        t[(y * n + x) * tb + c] = frame[o + c];
                }
            }
        return t;
    }

    static void exec(Connection db, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        }
    }
}
