/*
 * Builds a sample study in the database and renders the server's study description XML with
 * StudyToolbox. It then parses that XML with ERDocClient and compares study values, series layout
 * and image sizes. Further tests feed InitFromXML input that is not a description, and check how
 * ERStudyClient splits a viewer URL into its parts.
 */
package com.calretro.epvweb.client;

import static org.junit.Assert.*;

import com.calretro.epvweb.sample.SampleStudy;
import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.ERSeries;

import mellevex.imsession.IMEnv;
import mellevex.jsputil.StudyToolbox;

import java.sql.PreparedStatement;

import org.junit.Test;

/** The client's reading of the study description that the server side produces, and its studies' values. */
public class ERParserClientTest {

	@Test
	public void readsTheStudyDescriptionOfTheArchive() throws Exception {
		String study = "2.25.9119", session = "client-test-parser";
		SampleStudy.make(study, session, "clienttest");
		try {
			// Without birth date and sex the study's values need no localised text (JSNI in the browser).
			try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
					"update " + IMEnv.getEnv("STUDYTBL") + " set PATDOB=null, PATSEX=null where STYIUID=?")) {
				ps.setString(1, study);
				ps.executeUpdate();
			}
			ERDocClient doc = new ERDocClient("dudurl");
			assertTrue(doc.InitFromXML(StudyToolbox.getStudyDescriptionXML(null, study, "127.0.0.1", "clienttest"), "dud"));

			ERStudyClient st = (ERStudyClient)doc.GetStudy(0);
			assertEquals(study, st.GetStudyUID());
			assertEquals("Sample^Patient", st.GetPatientName());
			assertEquals("20240110 093000", st.GetStudyDateTime());
			assertEquals("Sample study", st.GetDescription());
			assertTrue(st.GetAccn().startsWith("ACC"));
			// Sex and age are empty because the update above cleared PATSEX and PATDOB.
			assertEquals("", st.GetPatientSex());
			assertEquals("", st.GetPatientAge());
			assertEquals(3, st.NumSeries());
			// The series UID is the study UID plus ".2" and maps to index 1, the second series.
			assertEquals(1, st.GetSeriesIndexFromUID(study + ".2"));

			// Each row gives a series' image count, sizeX, sizeY and bytes per voxel. Each series'
			// last image is checked; for example, series 2 has 2 images of 160 x 120 with 3 bytes
			// per voxel.
			int[][] expect = { { 4, 200, 200, 2 }, { 3, 128, 128, 1 }, { 2, 160, 120, 3 } };
			for (int s = 0; s < 3; s++) {
				ERSeries ser = st.GetSeries(s);
				assertTrue(ser instanceof ERSeriesClient);
				assertEquals(expect[s][0], ser.NumImages());
				ERImage img = ser.GetImage(expect[s][0] - 1);
				assertTrue(img instanceof ERImageGL);
				assertEquals(expect[s][1], img.sizeX);
				assertEquals(expect[s][2], img.sizeY);
				assertEquals(expect[s][3], img.m_nBytesPerVoxel);
				// The frame the server streams for the image is the one the client asks for.
				assertTrue(img.AssembleFrameRequest().startsWith(study + "/"));
			}
			// The delta of 0 demands a rescale slope of exactly 1.
			assertEquals(1, st.GetSeries(0).GetImage(0).rescaleSlope, 0);
		} finally {
			SampleStudy.remove(study, session);
			// The user that make was given is deleted here, since remove gets only the study and
			// the session.
			try (PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from Users where USERID='clienttest'")) {
				ps.executeUpdate();
			}
		}
	}

	@Test
	public void refusesWhatIsNoStudyDescription() {
		// A null string, an HTML error page and truncated XML must all give false.
		assertFalse(new ERDocClient("dudurl").InitFromXML(null, "dud"));
		assertFalse(new ERDocClient("dudurl").InitFromXML("<html><body>error</body></html>", "dud"));
		assertFalse(new ERDocClient("dudurl").InitFromXML("<studies><study uid=\"1", "dud"));
	}

	@Test
	public void studyClientSplitsItsServerUrl() {
		// The URL splits into scheme, host, port and the query part including its "?".
		ERStudyClient st = new ERStudyClient(null, "https://pacs.example:8443/EPVWeb/EPVWeb.html?cStudy=1");
		assertEquals("https", st.m_strProtocol);
		assertEquals("pacs.example", st.m_strServer);
		assertEquals("8443", st.m_strPort);
		assertEquals("?cStudy=1", st.m_strParams);
		// A study of the page's own server has no URL to split.
		assertNull(new ERStudyClient(null, "dud").m_strServer);
	}
}
