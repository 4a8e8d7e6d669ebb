package com.calretro.epvweb.client;

import static org.junit.Assert.*;

import com.calretro.epvweb.client.ERViewMobile.EDeviceType;
import com.calretro.epvweb.client.ERViewMobile.EDisplayMode;
import com.calretro.epvweb.sample.SampleStudy;
import com.calretro.epvweb.shared.Vector3f;

import mellevex.imsession.IMEnv;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.RepositoryHandler;

import java.sql.PreparedStatement;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The image view's rules as the controller drives them, on the sample study (CT: three axial slices
 * and a coronal localizer, 0.5 mm pixels; MR; US) in a 1000 x 600 view at 100 PPI.
 */
public class ERViewMobileTest {
	static final String STUDY = "2.25.80110", SID = "view-test-session", USER = "viewtest";
	static String xml;
	ERDocClient doc;
	ERViewMobile v;
	ERViewController ui;

	@BeforeClass
	public static void sample() throws Exception {
		SampleStudy.make(STUDY, SID, USER);
		// Without birth date and sex the study's values need no localised text (JSNI in the browser).
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("update " + IMEnv.getEnv("STUDYTBL") + " set PATDOB=null, PATSEX=null where STYIUID=?")) {
			ps.setString(1, STUDY);
			ps.executeUpdate();
		}
		xml = StudyToolbox.getStudyDescriptionXML(null, STUDY, "127.0.0.1", USER);
	}

	@AfterClass
	public static void remove() throws Exception {
		SampleStudy.remove(STUDY, SID);
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from Users where USERID=?")) {
			ps.setString(1, USER);
			ps.executeUpdate();
		}
		RepositoryHandler.removeResource(RepositoryHandler.CACHE, STUDY);
		RepositoryHandler.removeResource(RepositoryHandler.DATA, STUDY);
	}

	@Before
	public void open() {
		doc = new ERDocClient("dudurl");
		assertTrue(doc.InitFromXML(xml, "dud"));
		for (int j = 0; j < doc.GetStudy(0).NumSeries(); j++)
			doc.GetStudy(0).GetSeries(j).FindPIPs();
		v = new ERViewMobile();
		ui = new ERViewController(v, null);
		v.UpdateDeviceParams(1000, 600, EDeviceType.DT_WEB, 100);
		v.InitERData(doc);
		v.SelectSeries(0);
	}

	/** The first touch goes down (and is) at x, y. */
	void down(float x, float y) {
		ui.UpdateTouch(0, 0, x, y, 0);
		move(x, y, x, y);
	}

	/** It moves from px, py to x, y. */
	void move(float px, float py, float x, float y) {
		ui.UpdateTouch(0, 2, px, py, 0);
		ui.UpdateTouch(0, 1, x, y, 0);
	}

	@Test
	public void steppingStaysInTheStackAndTheSeriesInTheStudy() {
		for (int i = 0; i < 5; i++)
			ui.ScrollWheelHandler(0, 0, 3);
		assertEquals(2, v.m_nCurrentImage);	// the localizer (image 3) is shown apart
		assertEquals("i0,2", doc.GetPendingMsg(false));	// what is shown comes first
		ui.ScrollWheelHandler(0, 0, -3);
		assertEquals(1, v.m_nCurrentImage);

		down(20, 320);	// left edge
		ui.PerformSingleClick();
		assertEquals(0, v.m_nCurrentSeries);
		for (int i = 0; i < 3; i++) {
			down(990, 320);	// right edge
			ui.PerformSingleClick();
		}
		assertEquals(2, v.m_nCurrentSeries);
		assertEquals(0, v.m_nCurrentImage);
	}

	@Test
	public void rightDragChangesWindowLevelAndDoubleClicksInvertAndReset() {
		assertEquals(400, v.m_fWindow, 0);
		assertEquals(40, v.m_fLevel, 0);
		down(500, 300);
		move(500, 300, 600, 250);	// right, up: a tenth and a twentieth of the width
		ui.SingleDrag(2);
		assertEquals(480, v.m_fWindow, 0.01);
		assertEquals(0, v.m_fLevel, 0.01);
		move(600, 250, 0, 250);
		ui.SingleDrag(2);
		assertEquals(1, v.m_fWindow, 0);	// never below one stored step

		ui.bRightClick = true;
		ui.PerformDoubleClick();
		float[] wl = v.CurrentImage().TextureWL(v.SignedWindow(), v.m_fLevel, 2);
		assertEquals(-1 / 65535f, wl[0], 1e-9);	// inverted, in the 16-bit texture's units
		assertEquals(1024 / 65535f, wl[1], 1e-9);
		ui.bRightClick = false;
		down(500, 300);
		ui.PerformDoubleClick();
		assertFalse(v.m_bInverted);
		assertEquals(400, v.m_fWindow, 0);
	}

	@Test
	public void rulerIsDrawnAndDraggedInMmOfTheImage() {
		down(400, 480);	// the ruler's start: its left end
		ui.PerformSingleClick();
		assertTrue(ui.bRulerMode);
		down(200, 300);	// drawn anew
		move(200, 300, 300, 300);
		ui.SingleDrag(1);
		move(300, 300, 800, 300);
		ui.SingleDrag(1);
		ui.TouchEnd();
		assertEquals(100, v.m_pRuler.Length(), 0.01);	// 600 px at 6 px a mm

		v.PanAndZoom(new Vector3f(), new Vector3f(), 1.2f);
		down(500, 300);
		ui.PerformSingleClick();	// off the ruler: its blinking stops
		down(860, 300);	// its right end, zoomed
		ui.SingleDrag(1);
		move(860, 300, 920, 300);
		ui.SingleDrag(1);
		assertEquals(100 + 60 / 7.2, v.m_pRuler.Length(), 0.01);
		v.CurrentImage().m_bNoMetrics = true;
		assertEquals(2 * (100 + 60 / 7.2), v.m_pRuler.Length(), 0.01);	// 0.5 mm pixels
		assertEquals("216.7 px", v.m_pRuler.Label());
	}

	@Test
	public void twoFingersOnTheRulersEndsStretchTheRulerNotTheImage() {
		ui.UpdateTouch(0, 0, 400, 480, 0);	// its left end (index 0)
		ui.UpdateTouch(1, 0, 600, 480, 0);	// its right end
		ui.UpdateTouch(0, 1, 300, 480, 0);
		ui.UpdateTouch(1, 1, 800, 480, 0);
		ui.DoubleDrag();
		assertEquals(500 / 6f, v.m_pRuler.Length(), 0.01);	// 500 px at 6 px a mm
	}

	@Test
	public void aSeriesOpenedBeforeTheViewHasItsSizeGetsItsRulerWithTheSize() {
		v = new ERViewMobile();
		ui = new ERViewController(v, null);
		v.InitERData(doc);
		v.SelectSeries(0);
		v.UpdateDeviceParams(1000, 600, EDeviceType.DT_WEB, 100);
		assertEquals(40, ui.OnHotSpot(600, 480));	// the ruler's right end
		assertEquals(200 / 6f, v.m_pRuler.Length(), 0.01);	// 200 px at 6 px a mm
	}

	@Test
	public void hotSpotsAndTheLocalizerPickASlice() {
		assertEquals(40, ui.OnHotSpot(600, 480));	// the ruler's right end
		assertEquals(55, ui.OnHotSpot(950, 550));	// the localizer shown, bottom right
		assertEquals(50, ui.OnHotSpot(50, 50));	// where it can go
		assertEquals(25, ui.OnHotSpot(980, 300));
		assertEquals(0, ui.OnHotSpot(500, 300));

		down(950, 550);
		ui.PerformSingleClick();
		assertEquals(EDisplayMode.DMLocalizerSelect, v.m_DisplayMode);
		down(500, 277);	// z = 4 mm on the localizer (row 92 of 0.5 mm, 6 px a mm)
		ui.PerformSingleClick();
		assertEquals(EDisplayMode.DMSlice, v.m_DisplayMode);
		assertEquals(2, v.m_nCurrentImage);

		v.NextSeries();	// MR: no localizer, the corner is the study view's
		assertEquals(60, ui.OnHotSpot(50, 50));
	}
}
