package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERSeries;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;

import java.util.HashMap;
import java.util.Map;

/**
 * The client's reader of the study description (format: StudyToolbox.getStudyDescriptionXML):
 * studies, series and ERImageGL images, into a document (one ERStudyClient a study element) or into
 * one given study. Plain Java over the text, so it runs in the browser and on the JVM alike.
 */
public class ERParserClient {
	ERDoc doc;
	String strServerID;
	ERStudyClient target;

	public ERParserClient(ERDoc _doc, String _strServerID) {
		doc = _doc;
		strServerID = _strServerID;
	}

	/** Reads the (first) study of the description into the given study. */
	public ERParserClient(ERStudyClient study) {
		target = study;
	}

	String xml;
	int pos;

	public boolean parse(String _xml) {
		if (_xml == null)
			return false;
		xml = _xml;
		pos = 0;
		try {
			ERStudyClient study = null;
			ERSeries series = null;
			boolean bDone = false, bFound = false;
			String tag;
			while (!bDone && (tag = NextTag()) != null) {
				if (tag.startsWith("?") || tag.startsWith("!"))
					continue;
				Map<String, String> a = Attributes(tag);
				String name = a.get("");
				if (name.equals("study")) {
					bFound = true;
					study = target != null ? target : new ERStudyClient(doc, strServerID);
					study.SetStudyParams(a.get("uid"), a.get("patientId"), a.get("patientName"),
							(Str(a, "date") + " " + Str(a, "time")).trim(), true, a.get("patientDOB"),
							a.get("patientAge"), a.get("patientSex"), a.get("accession"), a.get("description"));
					study.m_strWSPort = a.get("wsPort");
					study.m_strWSSPort = a.get("wssPort");
				} else if (name.equals("/study")) {
					if (target != null)
						bDone = true;
					else
						doc.AddStudy(study);
					study = null;
				} else if (name.equals("series") && study != null) {
					series = study.SeriesFactory(a.get("uid"), a.get("description"), a.get("modality"));
					series.SetSeriesNumber((int)Num(a, "number", 0)[0]);
				} else if (name.equals("/series") && series != null) {
					study.AddSeries(series);
					series = null;
				} else if (name.equals("image") && series != null) {
					series.AddImage(Image(a));
				}
			}
			return bFound;
		} catch (RuntimeException e) {
			return false;
		}
	}

	ERImageGL Image(Map<String, String> a) {
		float[] sp = Num(a, "spacing", 1), p = Num(a, "position", 0), ori = Num(a, "orientation", 0);
		Vector3f row = new Vector3f(ori[0], ori[1], ori[2]), col = new Vector3f(ori[3], ori[4], ori[5]);
		int nBytes = Num(a, "samples", 1)[0] == 3 ? 3 : (int)Num(a, "bits", 8)[0] / 8;
		// ERImageGL keeps its blocks' bytes and textures itself and maps no blocks: no texture manager, as on the server.
		return new ERImageGL(null, (int)Num(a, "frame", 1)[0], a.get("uid"), a.get("file"),
				(int)Num(a, "columns", 0)[0], (int)Num(a, "rows", 0)[0],
				Num(a, "intercept", 0)[0], Num(a, "slope", 1)[0],
				new Vector3f(sp[1], sp[0], Num(a, "thickness", 1)[0]), nBytes, (int)Num(a, "frameRef", 0)[0],
				new Vector3f(p[0], p[1], p[2]), new Matrix4x4f(row, col, row.cross(col)),
				Num(a, "window", 0)[0], Num(a, "level", 0)[0], "1".equals(a.get("noMetrics")));
	}

	/** The text between the next '<' and its '>', or null at the end. */
	String NextTag() {
		int start = xml.indexOf('<', pos);
		if (start < 0)
			return null;
		int end = xml.indexOf('>', start);
		if (end < 0)
			throw new IllegalArgumentException("unterminated tag");
		pos = end + 1;
		String tag = xml.substring(start + 1, end).trim();
		return tag.endsWith("/") ? tag.substring(0, tag.length() - 1) : tag;
	}

	/** The tag's attributes, its name under the key "". */
	static Map<String, String> Attributes(String tag) {
		Map<String, String> a = new HashMap<String, String>();
		int i = 0;
		while (i < tag.length() && !Character.isWhitespace(tag.charAt(i)))
			i++;
		a.put("", tag.substring(0, i));
		while (true) {
			int eq = tag.indexOf('=', i);
			if (eq < 0)
				return a;
			int q = eq + 1;
			while (Character.isWhitespace(tag.charAt(q)))
				q++;
			int close = tag.indexOf(tag.charAt(q), q + 1);
			if (close < 0)
				throw new IllegalArgumentException("unterminated attribute");
			a.put(tag.substring(i, eq).trim(), Unescape(tag.substring(q + 1, close)));
			i = close + 1;
		}
	}

	static String Unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	static String Str(Map<String, String> a, String name) {
		String v = a.get(name);
		return v == null ? "" : v;
	}

	/** The attribute's '\'-separated numbers (at least six, missing ones def). */
	static float[] Num(Map<String, String> a, String name, float def) {
		String[] parts = Str(a, name).split("\\\\");
		float[] ret = new float[Math.max(6, parts.length)];
		for (int i = 0; i < ret.length; i++)
			ret[i] = i < parts.length && !parts[i].trim().isEmpty() ? Float.parseFloat(parts[i].trim()) : def;
		return ret;
	}
}
