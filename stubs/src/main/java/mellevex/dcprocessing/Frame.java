// Stand-in for the archive platform's frame image (mellevex.dcprocessing.Frame). The image of frame f
// of object <file> of study <study> in format fmt is REPOSITORY_CACHE/<study>/<file>_<f>[.<size>].<fmt>,
// so the stored raw frame is <file>_<f>.raw (pixels as RULES.md says, geometry from the object's
// DescFile). checkAndCreateImage makes a missing image from the raw frame with ImageIO: 16-bit pixels
// spread from their lowest to highest value, and a numeric size scales the longer side to it.
// Mode and ref are not used here.
package mellevex.dcprocessing;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import mellevex.util.RepositoryHandler;

public class Frame {
    private final String study;
    private final String file;
    private final int frame;
    private final String format;
    private final String size;

    public Frame(String study, String file, int frame, String format, String mode, String size, int ref) {
        this.study = study;
        this.file = file;
        this.frame = frame;
        this.format = format;
        this.size = size;
    }

    public String getImageFileName() {
        return RepositoryHandler.getLocation(RepositoryHandler.CACHE,
                study + "/" + file + "_" + frame + (size == null ? "" : "." + size) + "." + format);
    }

    public void checkAndCreateImage() throws IOException, InterruptedException {
        File image = new File(getImageFileName());
        if (image.exists()) {
            return;
        }
        if ("raw".equals(format)) {
            throw new FileNotFoundException(image.toString());
        }
        DescFile desc = new DescFile(study, file);
        desc.load();
        DescEntry e = desc.get(frame > 0 && frame <= desc.size() ? frame - 1 : 0);
        int w = Integer.parseInt(e.get("Columns"));
        int h = Integer.parseInt(e.get("Rows"));
        int samples = (int) e.getDouble("SamplesPerPixel", 1);
        int bytes = (int) e.getDouble("BitsAllocated", 8) / 8;
        byte[] raw = Files.readAllBytes(new File(new Frame(study, file, frame, "raw", null, null, 0).getImageFileName()).toPath());
        if (raw.length < w * h * samples * bytes) {
            throw new IOException("Short raw frame of " + file);
        }
        BufferedImage img = new BufferedImage(w, h, samples == 3 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
        if (samples == 3) {
            for (int i = 0; i < w * h; i++) {
                img.setRGB(i % w, i / w, (raw[3 * i] & 0xff) << 16 | (raw[3 * i + 1] & 0xff) << 8 | raw[3 * i + 2] & 0xff);
            }
        } else {
            int[] v = new int[w * h];
            int lo = bytes == 2 ? 65535 : 0;
            int hi = bytes == 2 ? 1 : 255;
            for (int i = 0; i < v.length; i++) {
                v[i] = bytes == 2 ? (raw[2 * i] & 0xff) | (raw[2 * i + 1] & 0xff) << 8 : raw[i] & 0xff;
                lo = bytes == 2 ? Math.min(lo, v[i]) : lo;
                hi = bytes == 2 ? Math.max(hi, v[i]) : hi;
            }
            byte[] gray = new byte[v.length];
            for (int i = 0; i < v.length; i++) {
                gray[i] = (byte) ((v[i] - lo) * 255 / Math.max(hi - lo, 1));
            }
            img.getRaster().setDataElements(0, 0, w, h, gray);
        }
        if (size != null && size.matches("\\d+")) {
            double scale = Integer.parseInt(size) / (double) Math.max(w, h);
            BufferedImage scaled = new BufferedImage((int) Math.max(1, w * scale), (int) Math.max(1, h * scale), img.getType());
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
            img = scaled;
        }
        if (!ImageIO.write(img, format, image)) {
            throw new IOException("No image writer for format " + format);
        }
    }
}
