package com.calretro.epvweb.server;

import mellevex.dcprocessing.DescEntry;
import mellevex.dcprocessing.DescFile;
import mellevex.dcprocessing.Frame;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Cuts tiles from the stored frames: path is what ERImage.AssembleFrameRequest builds,
 * <study>/<file>_<frame>[.NxNt].raw in REPOSITORY_CACHE. A frame's size and bytes a pixel come from
 * the object's descriptor; a thumbnail is N x N, 1 or 3 bytes a pixel.
 */
public class ERFrameTiler {

	public static Frame GetFrame(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);	// <file>_<frame>[.NxNt]
		String size = name.indexOf('.') < 0 ? null : name.substring(name.indexOf('.') + 1);
		name = size == null ? name : name.substring(0, name.indexOf('.'));
		return new Frame(path.substring(0, path.indexOf('/')), name.substring(0, name.lastIndexOf('_')),
				Integer.parseInt(name.substring(name.lastIndexOf('_') + 1)), "raw", "", size, 0);
	}

	/** The tile x, y, w, h of the frame, row by row; what lies outside the frame is 0. */
	public static byte[] GetBytes(String path, int x, int y, int w, int h) {
		File file = new File(RepositoryHandler.getLocation(RepositoryHandler.CACHE, path));
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			String name = path.substring(path.lastIndexOf('/') + 1);
			int width, height, bpp;
			if (name.endsWith("t.raw")) {
				width = height = Integer.parseInt(name.substring(name.lastIndexOf('x') + 1, name.length() - 5));
				bpp = (int)(file.length() / ((long)width * height));
			} else {
				DescFile df = new DescFile(path.substring(0, path.indexOf('/')), name.substring(0, name.lastIndexOf('_')));
				df.load();
				int frame = Integer.parseInt(name.substring(name.lastIndexOf('_') + 1, name.length() - 4));
				DescEntry e = df.get(Math.min(Math.max(frame - 1, 0), df.size() - 1));
				width = (int)e.getDouble("Columns", 0);
				height = (int)e.getDouble("Rows", 0);
				bpp = e.getDouble("SamplesPerPixel", 1) == 3 ? 3 : (int)e.getDouble("BitsAllocated", 8) / 8;
			}
			byte[] tile = new byte[w * h * bpp];
			int x0 = Math.max(x, 0), x1 = Math.min(x + w, width);
			for (int r = Math.max(y, 0); r < Math.min(y + h, height) && x0 < x1; r++) {
				in.seek(((long)r * width + x0) * bpp);
				in.readFully(tile, ((r - y) * w + x0 - x) * bpp, (x1 - x0) * bpp);
			}
			return tile;
		} catch (Exception e) {
			Helper.ERRORLOG("tile of " + path + ": " + Helper.toString(e));
			return null;
		}
	}
}
