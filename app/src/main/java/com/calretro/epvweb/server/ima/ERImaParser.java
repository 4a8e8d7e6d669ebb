package com.calretro.epvweb.server.ima;

import com.calretro.epvweb.shared.ima.ERIma;

import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

// Reads a study's key-image annotations from REPOSITORY_CACHE/<study>.ima, one a line:
//   image|type|x1,y1,x2,y2,...|text
// A request is "<study>" (all of them) or "<study>/<key image>", where the key image is
// "<prefix>.<image>" as the viewer names it, or just "<image>".
public class ERImaParser {

	public static ArrayList<ERIma> getIma(String request) {
		ArrayList<ERIma> ret = new ArrayList<ERIma>();
		int slash = request.indexOf("/");
		String study = slash < 0 ? request : request.substring(0, slash);
		String image = null;
		if (slash >= 0 && slash + 1 < request.length()) {
			String key = request.substring(slash + 1);
			image = key.substring(key.indexOf(".") + 1);
		}
		File f = new File(RepositoryHandler.getLocation(RepositoryHandler.CACHE, study + ".ima"));
		if (!f.exists())
			return ret;
		try {
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				String[] p = line.split("\\|", 4);
				if (p.length < 3 || (image != null && !image.equals(p[0])))
					continue;
				String[] c = p[2].isEmpty() ? new String[0] : p[2].split(",");
				float[] points = new float[c.length];
				for (int i = 0; i < c.length; i++)
					points[i] = Float.parseFloat(c[i].trim());
				ret.add(new ERIma(p[0], p[1], points, p.length > 3 ? p[3] : ""));
			}
		} catch (IOException | NumberFormatException e) {
			Helper.ERRORLOG("ima " + f + ": " + e.getMessage());
		}
		return ret;
	}

	// the annotations as text, in the file's own line form
	public static String getImaUrl(String request) {
		StringBuilder sb = new StringBuilder();
		for (ERIma ima : getIma(request)) {
			sb.append(ima.image).append('|').append(ima.type).append('|');
			for (int i = 0; i < ima.points.length; i++)
				sb.append(i > 0 ? "," : "").append(ima.points[i]);
			sb.append('|').append(ima.text).append('\n');
		}
		return sb.toString();
	}
}
