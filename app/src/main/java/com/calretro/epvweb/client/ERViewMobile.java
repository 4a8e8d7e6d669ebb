package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.ERSeries;
import com.calretro.epvweb.shared.ERStudy;
import com.calretro.epvweb.shared.ERTimeStamp;
import com.calretro.epvweb.shared.JTextureBlock;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;
import com.google.gwt.canvas.dom.client.Context2d;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLTexture;

/**
 * The view drawn on the canvas, with WebGL (InitGL) or, without it, the 2D context (Init2d). The
 * study view (DMSeriesSelect) is the series selector: a grid of the study's series, each shown by
 * its first image's thumbnail as the thumbnail's blocks arrive; picking one opens it in the image
 * view (DMSlice) through EPVWeb's history token. The image view shows one image of the series at a
 * time, as its blocks arrive, at the view's window/level, placed (zoom, pan, turn, flips) by the
 * controller's input, with a ruler and, when the series holds a localizer (ERSeries.FindPIPs), the
 * localizer as a picture-in-picture, which opens over the whole view (DMLocalizerSelect) to pick a
 * slice.
 */
public class ERViewMobile {

	public enum EDeviceType { DT_WEB, DT_IPHONE, DT_IPHONE_RETINA, DT_IPAD }

	public enum EDisplayMode { DMSeriesSelect, DMSlice, DMLocalizerSelect }

	public enum EPIPPosition { PIP_NONE, PIP_TOPLEFT, PIP_TOPRIGHT, PIP_BOTTOMLEFT, PIP_BOTTOMRIGHT }

	/**
	 * The ruler of the image view: its two ends in pixels of the current image (so it stays on the
	 * anatomy as the view pans, zooms and turns), shown with its length once placed.
	 */
	public class ERRuler {
		public Vector3f[] end = { new Vector3f(), new Vector3f() };
		public boolean bSet = false;

		/** The end (0 or 1) that the point (normalised view coordinates) is on, or -1. */
		public int IsProjPointOn(Vector3f p, boolean bTouching) {
			ERImage img = CurrentImage();
			if (!bSet || img == null)
				return -1;
			float[] c = Canvas(p), aff = ImageAffine(img);
			// Within a tenth of an inch of the end, a quarter for a finger.
			float tol = (bTouching ? 0.25f : 0.1f) * m_fPPI;
			for (int k = 0; k < 2; k++) {
				float[] e = Apply(aff, end[k].x, end[k].y);
				if (Math.hypot(e[0] - c[0], e[1] - c[1]) < tol)
					return k;
			}
			return -1;
		}

		/** Its length in mm from the image's pixel spacing, or in pixels when the image has no metrics. */
		public float Length() {
			ERImage img = CurrentImage();
			Vector3f d = end[1].sub(end[0]);
			if (img != null && !img.m_bNoMetrics) {
				d.x *= img.resolution.x;
				d.y *= img.resolution.y;
			}
			return (float)Math.hypot(d.x, d.y);
		}

		public String Label() {
			ERImage img = CurrentImage();
			return Math.round(Length() * 10) / 10.0 + (img != null && img.m_bNoMetrics ? " px" : " mm");
		}
	}

	/** A notice for the header (shown in its Notifications area); null for none. */
	public static String notice = null;
	/** Text of the overlay label at the view's lower left; null for none. */
	public String overlayTextBottomLeft = null;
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
	/** Where the localizer's picture-in-picture is shown (when the series has one); PIP_NONE hides it. */
	public EPIPPosition m_PIPPos = EPIPPosition.PIP_BOTTOMRIGHT;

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
		// A series opened before the view had its size gets its ruler now.
		if (!m_pRuler.bSet)
			ResetRuler();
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
		if (m_DisplayMode == EDisplayMode.DMLocalizerSelect)
			return;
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
		overlayTextBottomLeft = null;
		m_nFirstShown = m_nLastShown = -1;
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
			String label = ser.GetModality() + " " + ser.GetDescription() + " (" + ser.NumImages() + ")";
			if (m_Context2d != null) {
				m_Context2d.setStrokeStyle("#555");
				m_Context2d.strokeRect(x + MARGIN / 2, y + MARGIN / 2, cell - MARGIN, cell - MARGIN);
				m_Context2d.setFillStyle("#ddd");
				m_Context2d.setFont("13px Arial");
				m_Context2d.fillText(label, x + MARGIN, y + cell - MARGIN - 6, cell - 2 * MARGIN);
			} else {
				m_GLRenderer.DrawLines(Box(x + MARGIN / 2, y + MARGIN / 2, cell - MARGIN, cell - MARGIN), FRAME, m_nFBWidth, m_nFBHeight);
				JGLFont.DrawText(m_GLRenderer, label.substring(0, Math.min(label.length(), (int)(cell - 2 * MARGIN) / JGLFont.ADVANCE)),
						x + MARGIN, y + cell - MARGIN - JGLFont.CH, LABEL_COLOUR, m_nFBWidth, m_nFBHeight);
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
		DrawImage(img, new float[] { s, 0, 0, s, x + (w - img.sizeX * s) / 2, y + (h - img.sizeY * s) / 2 });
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
		if (notice != null && AllDownloaded(study))
			notice = null;
		if (m_DisplayMode == EDisplayMode.DMSeriesSelect)
			DrawSelector(study);
		else
			DrawImageView(study);
	}

	// ---------------------------------------------------------------- image view

	/**
	 * The image view's placing of the fitted image: a 2x2 map (row by row; turn, flips and zoom, in
	 * the view's pixels about its centre, y down) and a shift in pixels.
	 */
	float[] m_A = { 1, 0, 0, 1 };
	Vector3f m_Pan = new Vector3f();
	/** Window (its size) and level in the image's rescaled values; inverted shows it the other way round. */
	float m_fWindow = 256, m_fLevel = 128;
	boolean m_bInverted = false;
	/** The localizer shown for picking a slice (DMLocalizerSelect). */
	int m_nLocalizer = -1;

	static final float[] RULER = { 1, 1, 0, 1 }, RULER_BLINK = { 1, 1, 1, 1 }, FRAME = { 0.6f, 0.6f, 0.6f, 1 },
			SLICE = { 0, 1, 1, 1 }, OTHER_SLICE = { 0, 0.6f, 0.6f, 0.5f }, SHADOW = { 0, 0, 0, 1 }, LABEL_COLOUR = { 0.87f, 0.87f, 0.87f, 1 };
	static final float PIP_MARGIN = 10;

	ERSeries CurrentSeries() {
		ERStudy study = Study();
		return study == null ? null : study.GetSeries(m_nCurrentSeries);
	}

	ERImageGL CurrentImage() {
		ERSeries ser = CurrentSeries();
		return ser == null ? null : (ERImageGL)ser.GetImage(m_nCurrentImage);
	}

	/** Window with its sign: negative when inverted (as the image programs and ERImageGL.PaintAt take it). */
	float SignedWindow() {
		return m_bInverted ? -m_fWindow : m_fWindow;
	}

	/** Normalised view coordinates (-1..1, y up) to the canvas' pixels (y down). */
	float[] Canvas(Vector3f p) {
		return new float[] { (p.x + 1) * m_nFBWidth / 2, (1 - p.y) * m_nFBHeight / 2 };
	}

	/** The affine map t (m11, m12, m21, m22, dx, dy, as Context2d.setTransform takes it) of x, y. */
	static float[] Apply(float[] t, float x, float y) {
		return new float[] { t[0] * x + t[2] * y + t[4], t[1] * x + t[3] * y + t[5] };
	}

	/** The point that t maps to x, y. */
	static float[] Invert(float[] t, float x, float y) {
		float det = t[0] * t[3] - t[1] * t[2];
		x -= t[4];
		y -= t[5];
		return new float[] { (t[3] * x - t[2] * y) / det, (t[0] * y - t[1] * x) / det };
	}

	/** The map from the image's pixels to the canvas that fits it (aspect in mm kept) centred into the box x, y, w, h. */
	static float[] FitAffine(ERImage img, float x, float y, float w, float h) {
		float sx = img.sizeX * img.resolution.x, sy = img.sizeY * img.resolution.y, s = Math.min(w / sx, h / sy);
		return new float[] { s * img.resolution.x, 0, 0, s * img.resolution.y, x + (w - s * sx) / 2, y + (h - s * sy) / 2 };
	}

	/** The map from the image's pixels to the canvas in the image view: fitted, then placed by m_A and m_Pan. */
	float[] ImageAffine(ERImage img) {
		float[] f = FitAffine(img, -m_nFBWidth / 2f, -m_nFBHeight / 2f, m_nFBWidth, m_nFBHeight), a = m_A;
		return new float[] { a[0] * f[0], a[2] * f[0], a[1] * f[3], a[3] * f[3],
				m_nFBWidth / 2f + m_Pan.x + a[0] * f[4] + a[1] * f[5], m_nFBHeight / 2f + m_Pan.y + a[2] * f[4] + a[3] * f[5] };
	}

	/** The pixel of the current image under the point (normalised view coordinates). */
	Vector3f ImagePoint(Vector3f p) {
		float[] c = Canvas(p), ij = Invert(ImageAffine(CurrentImage()), c[0], c[1]);
		return new Vector3f(ij[0], ij[1], 0);
	}

	/** Applies the 2x2 map t (row by row, about the view's centre, y down) to the image's placing. */
	void Transform(float[] t) {
		float[] a = m_A;
		m_A = new float[] { t[0] * a[0] + t[1] * a[2], t[0] * a[1] + t[1] * a[3], t[2] * a[0] + t[3] * a[2], t[2] * a[1] + t[3] * a[3] };
		m_Pan = new Vector3f(t[0] * m_Pan.x + t[1] * m_Pan.y, t[2] * m_Pan.x + t[3] * m_Pan.y, 0);
	}

	/** A localizer of a series with a stack of other images is shown apart, not stepped through. */
	static boolean Stacked(ERSeries ser, int k) {
		if (!ser.GetImage(k).m_bIsLocalizer)
			return true;
		for (int i = 0; i < ser.NumImages(); i++)
			if (!ser.GetImage(i).m_bIsLocalizer)
				return false;
		return true;
	}

	/** The image view: the current image at the view's window/level, its ruler and its localizer. */
	void DrawImageView(ERStudy study) {
		ERSeries ser = CurrentSeries();
		ERImageGL img = CurrentImage();
		if (img == null)
			return;
		if (m_DisplayMode == EDisplayMode.DMLocalizerSelect) {
			DrawLocalizerSelect(ser);
			return;
		}
		// The thumbnail stands in where the image's blocks have not arrived yet.
		ERImageGL thumb = (ERImageGL)img.GetThumbnail();
		if (!img.IsDownloaded() && thumb != null && thumb.HasPicture())
			DrawImage(thumb, ImageAffine(thumb));
		if (m_Context2d != null) {
			img.PaintAt(SignedWindow(), m_fLevel);
			DrawImage(img, ImageAffine(img));
		} else
			DrawBlocks(img);
		if (m_pRuler.bSet) {
			float[] aff = ImageAffine(img), a = Apply(aff, m_pRuler.end[0].x, m_pRuler.end[0].y), b = Apply(aff, m_pRuler.end[1].x, m_pRuler.end[1].y);
			boolean blink = m_pUI != null && m_pUI.bRulerMode && (m_GlobalTimeStamp.Elapsed() / 250) % 2 == 0;
			float[] col = blink ? RULER_BLINK : RULER;
			DrawLines(new float[] { a[0], a[1], b[0], b[1] }, col);
			DrawLines(Box(a[0] - 3, a[1] - 3, 6, 6), col);
			DrawLines(Box(b[0] - 3, b[1] - 3, 6, 6), col);
			DrawText(m_pRuler.Label(), b[0] + 8, b[1] + 4, col);
		}
		int loc = Localizer();
		if (loc >= 0 && m_PIPPos != EPIPPosition.PIP_NONE) {
			float[] box = PIPBox(m_PIPPos);
			float s = PIPSize();
			DrawLocalizer((ERImageGL)ser.GetImage(loc), ser, box[0], box[1], s, s, false);
			DrawLines(Box(box[0], box[1], s, s), FRAME);
		}
		overlayTextBottomLeft = "Image " + (m_nCurrentImage + 1) + "/" + ser.NumImages() + "\nW " + Math.round(m_fWindow) + " L "
				+ Math.round(m_fLevel) + (m_bInverted ? " inverted" : "");
	}

	/** Draws the image's blocks that have arrived with WebGL, through the image program of their bytes a pixel. */
	void DrawBlocks(ERImageGL img) {
		Vector3f r = img.orientation.GetColumn(0), c = img.orientation.GetColumn(1);
		float rx = img.resolution.x, ry = img.resolution.y;
		// World (patient) space to the image's pixels, then to the canvas, then to clip space.
		Matrix4x4f w2v = new Matrix4x4f(new float[] { r.x / rx, r.y / rx, r.z / rx, -r.dot(img.position) / rx,
				c.x / ry, c.y / ry, c.z / ry, -c.dot(img.position) / ry, 0, 0, 0, 0, 0, 0, 0, 1 });
		float[] t = ImageAffine(img);
		Matrix4x4f v2c = new Matrix4x4f(new float[] { t[0], t[2], 0, t[4], t[1], t[3], 0, t[5], 0, 0, 0, 0, 0, 0, 0, 1 });
		Matrix4x4f w2p = new Matrix4x4f(GLRenderer.PixelsToClip(m_nFBWidth, m_nFBHeight)).multiply(v2c).multiply(w2v);
		for (int i = 0; i < img.GetNumBlocks(); i++) {
			JTextureBlock tb = img.GetBlockDescriptor(i);
			WebGLTexture tex = img.BlockTexture(m_GLRenderer._GL, tb);
			if (tex == null)
				continue;
			int bpp = ERImageGL.BytesPerPixel(tb.pData, (int)tb.texture_size.x, (int)tb.texture_size.y);
			m_GLRenderer.DrawBlock(bpp == 1 ? GLRenderer.SH_M8 : bpp == 2 ? GLRenderer.SH_M16 : GLRenderer.SH_C24, tex,
					tb.UnitsToWorldCoords, tb.UnitsToTextureCoords, w2p, img.TextureWL(SignedWindow(), m_fLevel, bpp));
		}
	}

	/** Draws the image's picture through the map from its pixels to the canvas. */
	void DrawImage(ERImageGL img, float[] t) {
		if (!img.HasPicture())
			return;
		if (m_Context2d != null) {
			m_Context2d.save();
			m_Context2d.setTransform(t[0], t[1], t[2], t[3], t[4], t[5]);
			m_Context2d.drawImage(img.GetPicture(), 0, 0);
			m_Context2d.restore();
		} else {
			float[] c = new float[8];
			for (int k = 0; k < 4; k++) {
				float[] p = Apply(t, (k % 2) * img.sizeX, (k / 2) * img.sizeY);
				c[2 * k] = p[0];
				c[2 * k + 1] = p[1];
			}
			m_GLRenderer.DrawQuad(img.GetTexture(m_GLRenderer._GL), c, m_nFBWidth, m_nFBHeight);
		}
	}

	/** The outline of a rectangle, as pairs of points. */
	static float[] Box(float x, float y, float w, float h) {
		return new float[] { x, y, x + w, y, x + w, y, x + w, y + h, x + w, y + h, x, y + h, x, y + h, x, y };
	}

	static String Css(float[] c) {
		return "rgba(" + (int)(c[0] * 255) + "," + (int)(c[1] * 255) + "," + (int)(c[2] * 255) + "," + c[3] + ")";
	}

	/** Lines between the pairs of points (canvas pixels). */
	void DrawLines(float[] xy, float[] rgba) {
		if (m_Context2d != null) {
			m_Context2d.setStrokeStyle(Css(rgba));
			m_Context2d.setLineWidth(1);
			m_Context2d.beginPath();
			for (int i = 0; i + 3 < xy.length; i += 4) {
				m_Context2d.moveTo(xy[i], xy[i + 1]);
				m_Context2d.lineTo(xy[i + 2], xy[i + 3]);
			}
			m_Context2d.stroke();
		} else
			m_GLRenderer.DrawLines(xy, rgba, m_nFBWidth, m_nFBHeight);
	}

	/** Text with its top left at x, y (canvas pixels), over a shadow that keeps it legible on bright pixels. */
	void DrawText(String s, float x, float y, float[] rgba) {
		if (rgba != SHADOW)
			DrawText(s, x + 1, y + 1, SHADOW);
		if (m_Context2d != null) {
			m_Context2d.save();
			m_Context2d.setFont("bold 14px monospace");
			m_Context2d.setTextBaseline("top");
			m_Context2d.setFillStyle(Css(rgba));
			m_Context2d.fillText(s, x, y);
			m_Context2d.restore();
		} else
			JGLFont.DrawText(m_GLRenderer, s, x, y, rgba, m_nFBWidth, m_nFBHeight);
	}

	/** Shows image n of the current series (clamped to the series) and asks for it first. */
	public void ToImage(int n) {
		ERSeries ser = CurrentSeries();
		if (ser == null || ser.NumImages() == 0)
			return;
		m_nCurrentImage = Math.max(0, Math.min(n, ser.NumImages() - 1));
		m_pDoc.ImageViewPriorities(0, m_nCurrentSeries, m_nCurrentImage);
	}

	/** Steps through the current series' images (its stack: a localizer is shown apart), stopping at either end. */
	public void StepSeries(int steps) {
		ERSeries ser = CurrentSeries();
		if (ser == null)
			return;
		int n = m_nCurrentImage, dir = steps < 0 ? -1 : 1;
		for (int left = Math.abs(steps); left > 0; left--) {
			int k = n + dir;
			while (k >= 0 && k < ser.NumImages() && !Stacked(ser, k))
				k += dir;
			if (k < 0 || k >= ser.NumImages())
				break;
			n = k;
		}
		if (n != m_nCurrentImage)
			ToImage(n);
	}

	/** Opens series n in the image view at its first image, fitted, at its default window/level, with the ruler at its start. */
	public void SelectSeries(int n) {
		ERStudy study = Study();
		ERSeries ser = study == null ? null : study.GetSeries(n);
		if (ser == null)
			return;
		m_nCurrentSeries = n;
		m_DisplayMode = EDisplayMode.DMSlice;
		int first = 0;
		while (first < ser.NumImages() - 1 && !Stacked(ser, first))
			first++;
		ToImage(first);
		ResetImageView();
		ResetRuler();
		if (m_pUI != null && m_pUI.host != null)
			EPVWeb.headerPanel.SetImageViewData(ser.GetModality(), ser.GetDescription(), n, ser.NumImages());
	}

	/** Opens the next series of the study (none after the last). */
	public void NextSeries() {
		ERStudy study = Study();
		if (study != null && m_nCurrentSeries + 1 < study.NumSeries())
			SelectSeries(m_nCurrentSeries + 1);
	}

	/** Opens the previous series of the study (none before the first). */
	public void PrevSeries() {
		if (m_nCurrentSeries > 0)
			SelectSeries(m_nCurrentSeries - 1);
	}

	/** Moves the image by delta and zooms it by factor about center (normalised view units). */
	public void PanAndZoom(Vector3f delta, Vector3f center, float factor) {
		float cx = center.x * m_nFBWidth / 2, cy = -center.y * m_nFBHeight / 2;
		m_Pan.x = cx + (m_Pan.x + delta.x * m_nFBWidth / 2 - cx) * factor;
		m_Pan.y = cy + (m_Pan.y - delta.y * m_nFBHeight / 2 - cy) * factor;
		for (int i = 0; i < 4; i++)
			m_A[i] *= factor;
	}

	/**
	 * Changes window (delta.x) and level (delta.y, up) by a drag, as fractions of the view: a drag
	 * across the whole view changes them by twice the image's default window; dragging right widens
	 * the window, dragging up lowers the level (brighter). The window stays at least one stored step.
	 */
	public void ChangeWindowLevel(Vector3f delta) {
		ERImageGL img = CurrentImage();
		if (img == null)
			return;
		float range = 2 * img.DefaultWL()[0];
		m_fWindow = Math.max(Math.abs(img.rescaleSlope), m_fWindow + delta.x * range);
		m_fLevel -= delta.y * range;
	}

	public void InvertWindowLevel() {
		m_bInverted = !m_bInverted;
	}

	public void FlipX() {
		Transform(new float[] { -1, 0, 0, 1 });
	}

	public void FlipY() {
		Transform(new float[] { 1, 0, 0, -1 });
	}

	/** Rotates the image by the angle between from and to about the view's centre. */
	public void ChangeViewportRotation(Vector3f from, Vector3f to) {
		double a = Math.atan2(-to.y * m_nFBHeight, to.x * m_nFBWidth) - Math.atan2(-from.y * m_nFBHeight, from.x * m_nFBWidth);
		float cos = (float)Math.cos(a), sin = (float)Math.sin(a);
		Transform(new float[] { cos, -sin, sin, cos });
	}

	/** Back to the fitted, unrotated, unflipped image at its default window/level (inverted for monochrome-1). */
	public void ResetImageView() {
		m_A = new float[] { 1, 0, 0, 1 };
		m_Pan = new Vector3f();
		ERImageGL img = CurrentImage();
		if (img == null)
			return;
		m_fWindow = img.DefaultWL()[0];
		m_fLevel = img.DefaultWL()[1];
		m_bInverted = img.IsProbablyMonochrome1();
	}

	/** Sets the ruler from a to b (normalised view units); not before the view has its size. */
	public void SetRuler(Vector3f a, Vector3f b) {
		if (CurrentImage() == null || !ValidViewport())
			return;
		m_pRuler.end[0] = ImagePoint(a);
		m_pRuler.end[1] = ImagePoint(b);
		m_pRuler.bSet = true;
	}

	/** Moves ruler end nPoint by delta (normalised view units). */
	public void DragRuler(int nPoint, Vector3f delta) {
		ERImage img = CurrentImage();
		if (img == null || nPoint < 0 || nPoint > 1)
			return;
		float[] aff = ImageAffine(img), e = Apply(aff, m_pRuler.end[nPoint].x, m_pRuler.end[nPoint].y);
		float[] ij = Invert(aff, e[0] + delta.x * m_nFBWidth / 2, e[1] - delta.y * m_nFBHeight / 2);
		m_pRuler.end[nPoint] = new Vector3f(ij[0], ij[1], 0);
	}

	/** The ruler back to its start: a short line below the view's centre, to be dragged or drawn anew. */
	public void ResetRuler() {
		m_pRuler.bSet = false;
		SetRuler(new Vector3f(-0.2f, -0.6f, 0), new Vector3f(0.2f, -0.6f, 0));
	}

	// ---------------------------------------------------------------- localizer

	/** The localizer of the current series shown with the current image: the one most across it; -1 for none. */
	int Localizer() {
		ERSeries ser = CurrentSeries();
		ERImage img = CurrentImage();
		if (img == null || img.m_bIsLocalizer)
			return -1;
		int best = -1;
		float bestDot = 2;
		for (int k = 0; k < ser.NumImages(); k++) {
			float d = Math.abs(ser.GetImage(k).GetUntransformedNormal().dot(img.GetUntransformedNormal()));
			if (ser.GetImage(k).m_bIsLocalizer && d < bestDot) {
				best = k;
				bestDot = d;
			}
		}
		return best;
	}

	/** Whether the current series has a localizer to show as a picture-in-picture. */
	public boolean ValidPIP() {
		return Localizer() >= 0;
	}

	float PIPSize() {
		return 0.3f * Math.min(m_nFBWidth, m_nFBHeight);
	}

	/** The top left corner (canvas pixels) of the picture-in-picture at pos. */
	float[] PIPBox(EPIPPosition pos) {
		boolean left = pos == EPIPPosition.PIP_TOPLEFT || pos == EPIPPosition.PIP_BOTTOMLEFT;
		boolean top = pos == EPIPPosition.PIP_TOPLEFT || pos == EPIPPosition.PIP_TOPRIGHT;
		return new float[] { left ? PIP_MARGIN : m_nFBWidth - PIP_MARGIN - PIPSize(), top ? PIP_MARGIN : m_nFBHeight - PIP_MARGIN - PIPSize() };
	}

	/** The picture-in-picture corner the point (normalised view units) is in; PIP_NONE elsewhere or without a localizer. */
	public EPIPPosition CoordsInPIP(Vector3f p) {
		if (!ValidPIP())
			return EPIPPosition.PIP_NONE;
		float[] c = Canvas(p);
		for (EPIPPosition pos : EPIPPosition.values()) {
			float[] box = PIPBox(pos);
			if (pos != EPIPPosition.PIP_NONE && c[0] >= box[0] && c[0] <= box[0] + PIPSize() && c[1] >= box[1] && c[1] <= box[1] + PIPSize())
				return pos;
		}
		return EPIPPosition.PIP_NONE;
	}

	/** Opens the localizer shown in the picture-in-picture for picking a slice; false when none is shown. */
	public boolean ToPIPSelector() {
		int loc = Localizer();
		if (loc < 0 || m_PIPPos == EPIPPosition.PIP_NONE)
			return false;
		m_nLocalizer = loc;
		m_DisplayMode = EDisplayMode.DMLocalizerSelect;
		m_pDoc.ImageViewPriorities(0, m_nCurrentSeries, loc);
		return true;
	}

	/** Picks the slice of the current series whose plane passes nearest the point on the localizer; back to the image view. */
	public void SelectLocalizerAt(Vector3f p) {
		ERSeries ser = CurrentSeries();
		ERImage loc = ser == null ? null : ser.GetImage(m_nLocalizer);
		if (loc == null)
			return;
		m_DisplayMode = EDisplayMode.DMSlice;
		float[] c = Canvas(p), ij = Invert(FitAffine(loc, 0, 0, m_nFBWidth, m_nFBHeight), c[0], c[1]);
		int best = m_nCurrentImage;
		if (ij[0] >= 0 && ij[0] <= loc.sizeX && ij[1] >= 0 && ij[1] <= loc.sizeY) {
			Vector3f w = loc.position.add(loc.orientation.GetColumn(0).mul(ij[0] * loc.resolution.x))
					.add(loc.orientation.GetColumn(1).mul(ij[1] * loc.resolution.y));
			float bestDist = Float.MAX_VALUE;
			for (int k = 0; k < ser.NumImages(); k++) {
				ERImage img = ser.GetImage(k);
				float d = Math.abs(img.GetUntransformedNormal().dot(w.sub(img.position)));
				if (Stacked(ser, k) && d < bestDist) {
					best = k;
					bestDist = d;
				}
			}
		}
		ToImage(best);
	}

	/**
	 * Where the slice's plane cuts the localizer: its two ends (x, y, x, y) in the localizer's pixels,
	 * or null when they don't meet within it.
	 */
	static float[] SliceLine(ERImage loc, ERImage slice) {
		Vector3f n = slice.GetUntransformedNormal();
		float a = n.dot(loc.orientation.GetColumn(0)) * loc.resolution.x, b = n.dot(loc.orientation.GetColumn(1)) * loc.resolution.y;
		float c = n.dot(loc.position.sub(slice.position));
		// a * x + b * y + c = 0, where it crosses the edges of the localizer
		float[] r = new float[4];
		int k = 0;
		for (int e = 0; e < 4 && k < 4; e++) {
			float x = e < 2 ? e * loc.sizeX : -(b * (e - 2) * loc.sizeY + c) / a;
			float y = e < 2 ? -(a * e * loc.sizeX + c) / b : (e - 2) * loc.sizeY;
			if (x >= 0 && x <= loc.sizeX && y >= 0 && y <= loc.sizeY && (k == 0 || x != r[0] || y != r[1])) {
				r[k++] = x;
				r[k++] = y;
			}
		}
		return k == 4 ? r : null;
	}

	/** Draws the localizer fitted into the box with the series' slices on it: the current one, or (all) every one. */
	void DrawLocalizer(ERImageGL loc, ERSeries ser, float x, float y, float w, float h, boolean all) {
		ERImageGL thumb = (ERImageGL)loc.GetThumbnail();
		ERImageGL pic = loc.IsDownloaded() || thumb == null || !thumb.HasPicture() ? loc : thumb;
		DrawImage(pic, FitAffine(pic, x, y, w, h));
		float[] aff = FitAffine(loc, x, y, w, h);
		for (int k = 0; k < ser.NumImages(); k++) {
			float[] line = (all || k == m_nCurrentImage) && Stacked(ser, k) ? SliceLine(loc, ser.GetImage(k)) : null;
			if (line != null) {
				float[] a = Apply(aff, line[0], line[1]), b = Apply(aff, line[2], line[3]);
				DrawLines(new float[] { a[0], a[1], b[0], b[1] }, k == m_nCurrentImage ? SLICE : OTHER_SLICE);
			}
		}
	}

	/** The localizer over the whole view, for picking a slice. */
	void DrawLocalizerSelect(ERSeries ser) {
		ERImage loc = ser.GetImage(m_nLocalizer);
		if (loc == null) {
			m_DisplayMode = EDisplayMode.DMSlice;
			return;
		}
		DrawLocalizer((ERImageGL)loc, ser, 0, 0, m_nFBWidth, m_nFBHeight, true);
		overlayTextBottomLeft = "Localizer: click a slice\nImage " + (m_nCurrentImage + 1) + "/" + ser.NumImages();
	}
}
