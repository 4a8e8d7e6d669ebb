// Stand-in for the archive platform's frame image (mellevex.dcprocessing.Frame). The image of frame f
// of object <file> of study <study> in format fmt is REPOSITORY_CACHE/<study>/<file>_<f>[.<size>].<fmt>;
// the stored raw frame is <file>_<f>.raw (see RULES: raw pixels row by row, geometry from the
// object's DescFile). checkAndCreateImage makes a missing image from the raw frame with ImageIO,
// windowed to 8 bits and, with a numeric size, scaled so that its longer side is that many pixels.
// Mode and ref are kept but not used here.
package mellevex.dcprocessing;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import mellevex.util.RepositoryHandler;

public class Frame {
    private final String study;
    private final String file;
    private final int frame;
    private final String format;
    private final String mode;
    private final String size;
    private final int ref;

    public Frame(String study, String file, int frame, String format, String mode, String size, int ref) {
        this.study = study;
        this.file = file;
        this.frame = frame;
        this.format = format;
        this.mode = mode;
        this.size = size;
        this.ref = ref;
    }

    public String getImageFileName() {
        return RepositoryHandler.getLocation(RepositoryHandler.CACHE,
                study + "/" + file + "_" + frame + (size == null ? "" : "." + size) + "." + format);
    }

    /** The stored raw frame that the other formats are made from. */
    public String getRawFileName() {
        return RepositoryHandler.getLocation(RepositoryHandler.CACHE, study + "/" + file + "_" + frame + ".raw");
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
        DescEntry e = desc.size() >= frame && frame > 0 ? desc.get(frame - 1) : desc.firstElement();
        int w = Integer.parseInt(e.get("Columns"));
        int h = Integer.parseInt(e.get("Rows"));
        int samples = (int) e.getDouble("SamplesPerPixel", 1);
        int bytes = (int) e.getDouble("BitsAllocated", 8) / 8;
        byte[] raw = Files.readAllBytes(new File(getRawFileName()).toPath());
        if (raw.length < w * h * samples * bytes) {
            throw new IOException("Short raw frame: " + getRawFileName());
        }
        BufferedImage img;
        if (samples == 3) {
            img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < w * h; i++) {
                img.setRGB(i % w, i / w, (raw[3 * i] & 0xff) << 16 | (raw[3 * i + 1] & 0xff) << 8 | raw[3 * i + 2] & 0xff);
            }
        } else {
            double[] v = new double[w * h];
            double lo = Double.MAX_VALUE;
            double hi = -Double.MAX_VALUE;
            for (int i = 0; i < v.length; i++) {
                int p = bytes == 2 ? (raw[2 * i] & 0xff) | (raw[2 * i + 1] & 0xff) << 8 : raw[i] & 0xff;
                v[i] = bytes == 2 ? p * e.getRescaleSlope() + e.getRescaleIntercept() : p;
                lo = Math.min(lo, v[i]);
                hi = Math.max(hi, v[i]);
            }
            if (bytes == 1) {
                lo = 0;
                hi = 255;
            } else if (e.get("WindowWidth") != null) {
                double c = e.getDouble("WindowCenter", 0);
                double ww = e.getDouble("WindowWidth", 1);
                lo = c - ww / 2;
                hi = c + ww / 2;
            }
            img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
            byte[] out = new byte[w * h];
            for (int i = 0; i < v.length; i++) {
                out[i] = (byte) Math.round(Math.max(0, Math.min(255, (v[i] - lo) * 255 / Math.max(hi - lo, 1e-9))));
            }
            img.getRaster().setDataElements(0, 0, w, h, out);
        }
        if (size != null && size.matches("\\d+")) {
            double scale = Integer.parseInt(size) / (double) Math.max(w, h);
            BufferedImage scaled = new BufferedImage(Math.max(1, (int) Math.round(w * scale)),
                    Math.max(1, (int) Math.round(h * scale)), img.getType());
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
            g.dispose();
            img = scaled;
        }
        File tmp = new File(image.getPath() + ".tmp" + Thread.currentThread().getId());
        if (!ImageIO.write(img, format, tmp)) {
            throw new IOException("No image writer for format " + format);
        }
        Files.move(tmp.toPath(), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
