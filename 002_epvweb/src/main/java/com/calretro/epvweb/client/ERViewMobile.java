package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.ERSeries;
import com.calretro.epvweb.shared.ERStudy;
import com.calretro.epvweb.shared.ERTimeStamp;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;
import com.google.gwt.canvas.dom.client.Context2d;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLTexture;

/**
 * The view drawn on the canvas, with WebGL (InitGL) or, without it, the 2D context (Init2d). The
 * study view (DMSeriesSelect) is the series selector: a grid of the study's series, each shown by
 * its first image's thumbnail as the thumbnail's blocks arrive; picking one opens it in the image
 * view (DMSlice) through EPVWeb's history token.
 */
public class ERViewMobile {

	public enum EDeviceType { DT_WEB, DT_IPHONE, DT_IPHONE_RETINA, DT_IPAD }

	public enum EDisplayMode { DMSeriesSelect, DMSlice, DMLocalizerSelect }

	public enum EPIPPosition { PIP_NONE, PIP_TOPLEFT, PIP_TOPRIGHT, PIP_BOTTOMLEFT, PIP_BOTTOMRIGHT }

	/** The ruler of the image view: its two ends in normalised view coordinates. */
	public static class ERRuler {
		/** The end (0 or 1) that the point is on, or -1. */
		public int IsProjPointOn(Vector3f p, boolean bTouching) {
			return -1;
		}
	}

	/** A notice for the header (shown in its Notifications area); null for none. */
	public static String dbg = null;
	/** Text of the overlay label at the view's lower left; null for none. */
	public String overlayTextTopLeft = null;
	/** The textures EPVWeb loads (Resources images, the font texture first). */
	public WebGLTexture[] textures = new WebGLTexture[6];

	public EDisplayMode m_DisplayMode = EDisplayMode.DMSeriesSelect;
	public EDeviceType m_DeviceType = EDeviceType.DT_WEB;
	public int m_nFBWidth = 0;
	public int m_nFBHeight = 0;
	public float m_fPPI = 96;
	public Matrix4x4f m_InvOrientationTransform = new Matrix4x4f();
	public ERTimeStamp m_GlobalTimeStamp = new ERTimeStamp();
	public ERRuler m_pRuler = new ERRuler();
	public EPIPPosition m_PIPPos = EPIPPosition.PIP_NONE;

	ERViewController m_pUI;
	GLRenderer m_GLRenderer = null;
	Context2d m_Context2d = null;
	ERDoc m_pDoc = null;
	int m_nCurrentSeries = -1;
	int m_nCurrentImage = 0;

	/** How far the selector's grid is scrolled up, in pixels. */
	float m_fSelectorScroll = 0;
	int m_nFirstShown = -1, m_nLastShown = -1;

	static final int CELL = 220, LABEL = 28, MARGIN = 8;

	public void SetUI(ERViewController ui) {
		m_pUI = ui;
	}

	public GLRenderer GLRenderer() {
		return m_GLRenderer;
	}

	public void InitGL(WebGLRenderingContext gl) {
		m_GLRenderer = new GLRenderer(gl);
	}

	public void Init2d(Context2d ctx) {
		m_Context2d = ctx;
	}

	public void Initialize() {
		m_DisplayMode = EDisplayMode.DMSeriesSelect;
		m_fSelectorScroll = 0;
		m_GlobalTimeStamp.Update();
	}

	public void UpdateDeviceParams(int width, int height, EDeviceType type, float ppi) {
		m_nFBWidth = width;
		m_nFBHeight = height;
		m_DeviceType = type;
		if (ppi > 0)
			m_fPPI = ppi;
		ScrollSelector(new Vector3f(0, 0, 0));
	}

	public void InitERData(ERDoc doc) {
		m_pDoc = doc;
		m_nFirstShown = m_nLastShown = -1;
	}

	public boolean ValidViewport() {
		return m_nFBWidth > 0 && m_nFBHeight > 0 && m_pDoc != null;
	}

	ERStudy Study() {
		return m_pDoc == null ? null : m_pDoc.GetStudy(0);
	}

	// ---------------------------------------------------------------- study view

	int Columns() {
		return Math.max(1, m_nFBWidth / CELL);
	}

	float CellWidth() {
		return (float)m_nFBWidth / Columns();
	}

	/** Scrolls the selector by delta (normalised view units, y up: dragging up scrolls down). */
	public void ScrollSelector(Vector3f delta) {
		ERStudy study = Study();
		int n = study == null ? 0 : study.NumSeries();
		float content = ((n + Columns() - 1) / Columns()) * CellWidth();
		m_fSelectorScroll += delta.y * m_nFBHeight / 2;
		m_fSelectorScroll = Math.max(0, Math.min(m_fSelectorScroll, content - m_nFBHeight));
	}

	/** The series under the point (normalised view coordinates), or -1. */
	int SeriesAt(Vector3f p) {
		ERStudy study = Study();
		if (study == null)
			return -1;
		float x = (p.x + 1) * m_nFBWidth / 2, y = (1 - p.y) * m_nFBHeight / 2 + m_fSelectorScroll;
		int col = (int)(x / CellWidth()), row = (int)Math.floor(y / CellWidth());
		int n = row * Columns() + col;
		return row >= 0 && col < Columns() && n < study.NumSeries() ? n : -1;
	}

	public void SelectSeriesAt(Vector3f p) {
		int n = SeriesAt(p);
		if (n >= 0)
			EPVWeb.ToImageView(n);
	}

	/** Back to the study view (the series selector). */
	public void ToSeriesSelector() {
		m_DisplayMode = EDisplayMode.DMSeriesSelect;
		overlayTextTopLeft = null;
		m_nFirstShown = m_nLastShown = -1;
	}

	/** Opens series n in the image view at its first image. */
	public void SelectSeries(int n) {
		ERStudy study = Study();
		if (study == null || study.GetSeries(n) == null)
			return;
		m_nCurrentSeries = n;
		m_DisplayMode = EDisplayMode.DMSlice;
		ToImage(0);
	}

	void DrawSelector(ERStudy study) {
		float cell = CellWidth();
		int first = -1, last = -1;
		for (int i = 0; i < study.NumSeries(); i++) {
			float x = (i % Columns()) * cell, y = (i / Columns()) * cell - m_fSelectorScroll;
			if (y + cell < 0 || y > m_nFBHeight)
				continue;
			if (first < 0)
				first = i;
			last = i;
			ERSeries ser = study.GetSeries(i);
			if (m_Context2d != null) {
				m_Context2d.setStrokeStyle("#555");
				m_Context2d.strokeRect(x + MARGIN / 2, y + MARGIN / 2, cell - MARGIN, cell - MARGIN);
				m_Context2d.setFillStyle("#ddd");
				m_Context2d.setFont("13px Arial");
				m_Context2d.fillText(ser.GetModality() + " " + ser.GetDescription() + " (" + ser.NumImages() + ")",
						x + MARGIN, y + cell - MARGIN - 6, cell - 2 * MARGIN);
			}
			ERImage img = ser.GetImage(0);
			if (img != null)
				DrawPicture((ERImageGL)img.GetThumbnail(), x + MARGIN, y + MARGIN, cell - 2 * MARGIN, cell - 2 * MARGIN - LABEL);
		}
		// The server sends the thumbnails of the series in sight first.
		if (first >= 0 && (first != m_nFirstShown || last != m_nLastShown)) {
			m_nFirstShown = first;
			m_nLastShown = last;
			m_pDoc.SelectorViewPriorities(0, first, last);
		}
	}

	/** Draws the image's picture fitted (aspect kept, centred) into the box. */
	void DrawPicture(ERImageGL img, float x, float y, float w, float h) {
		if (img == null || !img.HasPicture() || w <= 0 || h <= 0)
			return;
		float s = Math.min(w / img.sizeX, h / img.sizeY);
		float pw = img.sizeX * s, ph = img.sizeY * s;
		x += (w - pw) / 2;
		y += (h - ph) / 2;
		if (m_Context2d != null)
			m_Context2d.drawImage(img.GetPicture(), x, y, pw, ph);
		else
			m_GLRenderer.DrawPicture(img.GetTexture(m_GLRenderer._GL), x, y, pw, ph, m_nFBWidth, m_nFBHeight, 1.0f);
	}

	/** The study's images and thumbnails have all arrived. */
	static boolean AllDownloaded(ERStudy study) {
		for (int i = 0; i < study.NumSeries(); i++)
			for (int k = 0; k < study.GetSeries(i).NumImages(); k++) {
				ERImage img = study.GetSeries(i).GetImage(k);
				if (!img.IsDownloaded() || (img.GetThumbnail() != null && !img.GetThumbnail().IsDownloaded()))
					return false;
			}
		return true;
	}

	/** Draws the view; status is EPVWeb's (1 study description pending, 2 loaded, 3 failed). */
	public void UpdateView(ERDoc doc, int status) {
		if (!ValidViewport() || (m_Context2d == null && m_GLRenderer == null))
			return;
		if (m_Context2d != null) {
			m_Context2d.setFillStyle("#000");
			m_Context2d.fillRect(0, 0, m_nFBWidth, m_nFBHeight);
		} else
			m_GLRenderer.Clear();
		ERStudy study = Study();
		if (study == null)
			return;
		if (dbg != null && AllDownloaded(study))
			dbg = null;
		if (m_DisplayMode == EDisplayMode.DMSeriesSelect)
			DrawSelector(study);
		else
			DrawImageView(study);
	}

	// ---------------------------------------------------------------- image view

	/** The image view: the current image fitted into the view as its blocks arrive. */
	void DrawImageView(ERStudy study) {
		ERSeries ser = study.GetSeries(m_nCurrentSeries);
		ERImage img = ser == null ? null : ser.GetImage(m_nCurrentImage);
		if (img == null)
			return;
		ERImageGL pic = ((ERImageGL)img).HasPicture() ? (ERImageGL)img : (ERImageGL)img.GetThumbnail();
		DrawPicture(pic, 0, 0, m_nFBWidth, m_nFBHeight);
		overlayTextTopLeft = "Image " + (m_nCurrentImage + 1) + "/" + ser.NumImages();
	}

	/** Shows image n of the current series (clamped to the series) and asks for it first. */
	public void ToImage(int n) {
		ERStudy study = Study();
		ERSeries ser = study == null ? null : study.GetSeries(m_nCurrentSeries);
		if (ser == null || ser.NumImages() == 0)
			return;
		m_nCurrentImage = Math.max(0, Math.min(n, ser.NumImages() - 1));
		m_pDoc.ImageViewPriorities(0, m_nCurrentSeries, m_nCurrentImage);
	}

	/** Steps through the current series' images. */
	public void StepSeries(int steps) {
		ToImage(m_nCurrentImage + steps);
	}

	/** Opens the next series of the study. */
	public void NextSeries() {
	}

	/** Opens the previous series of the study. */
	public void PrevSeries() {
	}

	/** Moves the image by delta and zooms it by factor about center (normalised view units). */
	public void PanAndZoom(Vector3f delta, Vector3f center, float factor) {
	}

	/** Changes window (delta.x) and level (delta.y) by a drag, as fractions of the view. */
	public void ChangeWindowLevel(Vector3f delta) {
	}

	public void InvertWindowLevel() {
	}

	public void FlipX() {
	}

	public void FlipY() {
	}

	/** Rotates the image by the angle between from and to about the view's centre. */
	public void ChangeViewportRotation(Vector3f from, Vector3f to) {
	}

	/** Back to the fitted, unrotated, unflipped image at its default window/level. */
	public void ResetImageView() {
	}

	/** Sets the ruler from a to b (normalised view units). */
	public void SetRuler(Vector3f a, Vector3f b) {
	}

	/** Moves ruler end nPoint by delta. */
	public void DragRuler(int nPoint, Vector3f delta) {
	}

	public void ResetRuler() {
	}

	/** Whether the current series has a localizer to show as a picture-in-picture. */
	public boolean ValidPIP() {
		return false;
	}

	/** The picture-in-picture corner the point (normalised view units) is in. */
	public EPIPPosition CoordsInPIP(Vector3f p) {
		return EPIPPosition.PIP_NONE;
	}

	/** Opens the localizer shown in the picture-in-picture for picking a slice; false when there is none. */
	public boolean ToPIPSelector() {
		return false;
	}

	/** Picks the slice of the current series under the point on the localizer. */
	public void SelectLocalizerAt(Vector3f p) {
	}
}
