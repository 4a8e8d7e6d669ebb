/*
 * Builds the document's studies, series and server images from an XML description parsed with DOM.
 * For each study element it makes an ERStudy, for each nested series an ERSeries from the study's
 * factory, and for each nested image an ERImageServer whose numbers come through num with
 * defaults. Images go into their series, series into their study, and each finished study into the
 * document. A failure part way therefore leaves the earlier studies added; any exception is logged
 * and parse returns false.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.shared.ERSeries;
import com.calretro.epvweb.shared.ERStudy;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;

import mellevex.util.Helper;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the study description (the format is described in StudyToolbox.getStudyDescriptionXML)
 * into the document's studies, series and ERImageServer images.
 */
public class ERParserServer {
	ERDocServer doc;
	String strServerID;

	public ERParserServer(ERDocServer _doc, String _strServerID) {
		doc = _doc;
		strServerID = _strServerID;
	}

	public boolean parse(String xml) {
		if (xml == null)
			return false;
		try {
			NodeList studies = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getElementsByTagName("study");
			for (int i = 0; i < studies.getLength(); i++) {
				Element st = (Element)studies.item(i);
				ERStudy study = new ERStudy(doc, strServerID);
				// Date and time are joined by a space and trimmed, so when both are missing the
				// result is an empty string.
				study.SetStudyParams(st.getAttribute("uid"), st.getAttribute("patientId"), st.getAttribute("patientName"),
						(st.getAttribute("date") + " " + st.getAttribute("time")).trim(), true, st.getAttribute("patientDOB"),
						st.getAttribute("patientAge"), st.getAttribute("patientSex"), st.getAttribute("accession"),
						st.getAttribute("description"));
				NodeList series = st.getElementsByTagName("series");
				for (int j = 0; j < series.getLength(); j++) {
					Element se = (Element)series.item(j);
					ERSeries ser = study.SeriesFactory(se.getAttribute("uid"), se.getAttribute("description"), se.getAttribute("modality"));
					ser.SetSeriesNumber((int)num(se, "number", 0)[0]);
					NodeList images = se.getElementsByTagName("image");
					for (int k = 0; k < images.getLength(); k++)
						ser.AddImage(image((Element)images.item(k)));
					study.AddSeries(ser);
				}
				doc.AddStudy(study);
			}
			return true;
		} catch (Exception e) {
			Helper.ERRORLOG("study description: " + Helper.toString(e));
			return false;
		}
	}

	ERImageServer image(Element im) {
		// Orientation's first three numbers are the row direction and the next three the column
		// direction; their cross product gives the third axis.
		float[] sp = num(im, "spacing", 1), pos = num(im, "position", 0), ori = num(im, "orientation", 0);
		Vector3f row = new Vector3f(ori[0], ori[1], ori[2]), col = new Vector3f(ori[3], ori[4], ori[5]);
		int samples = (int)num(im, "samples", 1)[0];
		// Three samples give 3 bytes a pixel; otherwise bits are divided by 8, so 16 bits give 2.
		int nBytes = samples == 3 ? 3 : (int)num(im, "bits", 8)[0] / 8;
		// Spacing's second number is passed first, then its first number, then the thickness.
		return new ERImageServer(null, (int)num(im, "frame", 1)[0], im.getAttribute("uid"), im.getAttribute("file"),
				(int)num(im, "columns", 0)[0], (int)num(im, "rows", 0)[0],
				num(im, "intercept", 0)[0], num(im, "slope", 1)[0],
				new Vector3f(sp[1], sp[0], num(im, "thickness", 1)[0]), nBytes, (int)num(im, "frameRef", 0)[0],
				new Vector3f(pos[0], pos[1], pos[2]), new Matrix4x4f(row, col, row.cross(col)),
				num(im, "window", 0)[0], num(im, "level", 0)[0], "1".equals(im.getAttribute("noMetrics")));
	}

	/** The attribute's '\'-separated numbers (at least six, missing ones def). */
	static float[] num(Element e, String name, float def) {
		// The regex matches one backslash. A missing attribute reads as empty and yields six
		// defaults, and "0.5\0.7" gives 0.5, 0.7 and then four defaults.
		String[] parts = e.getAttribute(name).split("\\\\");
		float[] ret = new float[Math.max(6, parts.length)];
		for (int i = 0; i < ret.length; i++)
			ret[i] = i < parts.length && !parts[i].trim().isEmpty() ? Float.parseFloat(parts[i].trim()) : def;
		return ret;
	}
}
