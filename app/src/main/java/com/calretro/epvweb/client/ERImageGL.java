package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.JTextureBlock;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;
import com.calretro.epvweb.shared.JTextureManager;
import com.google.gwt.dom.client.CanvasElement;
import com.google.gwt.dom.client.Document;
import com.googlecode.gwtgl.array.ArrayBufferView;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLTexture;

/**
 * An image in the browser. The blocks the server streams (raw pixels of the block's tile, row by
 * row, as an ArrayBuffer or base64 text) are kept as bytes in their JTextureBlock (pData) and
 * painted into the image's picture: a canvas of sizeX x sizeY at the image's window/level (window,
 * level: its default until the view sets them), which the 2D view draws and the WebGL view uploads
 * as a texture for thumbnails and the picture-in-picture. The WebGL image view draws the blocks
 * themselves (BlockTexture) through the image programs, with window/level in the program.
 */
public class ERImageGL extends ERImage {

	CanvasElement picture = null;
	WebGLTexture texture = null;
	boolean bPictureChanged = false;
	int nBlocksDownloaded = 0;

	public ERImageGL(JTextureManager _tm, int n, String sUID, String sFN, int w, int h, float ri,
			float rs, Vector3f res, int nBytes, int iFrameRef, Vector3f pos,
			Matrix4x4f ori, float win, float lev, boolean bNoMetrics) {
		super(_tm, n, sUID, sFN, w, h, ri, rs, res, nBytes, iFrameRef, pos, ori, win, lev, bNoMetrics);
	}

	@Override
	public ERImage factory(int n, String sUID, String sFN, int w, int h, float ri,
			float rs, Vector3f res, int nBytes, int iFrameRef, Vector3f pos,
			Matrix4x4f ori, float win, float lev, boolean bNoMetrics) {
		return new ERImageGL(TM, n, sUID, sFN, w, h, ri, rs, res, nBytes, iFrameRef, pos, ori, win, lev, bNoMetrics);
	}

	/** Block ordinal has arrived (its pData is set): paint it, and complete the image with its last block. */
	public void BlockDownloaded(int ordinal) {
		JTextureBlock tb = GetBlockDescriptor(ordinal);
		if (tb == null || tb.pData == null)
			return;
		// The payload (base64 text or an ArrayBuffer) becomes its bytes once, for painting and textures.
		tb.pData = Bytes(tb.pData);
		if (picture == null) {
			picture = Document.get().createCanvasElement();
			picture.setWidth(sizeX);
			picture.setHeight(sizeY);
		}
		if (window == 0) {
			window = DefaultWL()[0];
			level = DefaultWL()[1];
		}
		IncProcessed(Paint(tb));
		if (tb.status != 2) {
			tb.status = 2;
			nBlocksDownloaded++;
		}
		if (nBlocksDownloaded >= GetNumBlocks())
			DownloadComplete();
	}

	/**
	 * The default window (its size, positive) and level in rescaled values: the description's, or
	 * without one the full range of the stored values.
	 */
	public float[] DefaultWL() {
		float win = Math.abs(GetDefaultWLWindow()), lev = GetDefaultWLLevel();
		if (win == 0) {
			win = (m_nBytesPerVoxel == 2 ? 65536 : 256) * Math.abs(rescaleSlope);
			lev = rescaleIntercept + (rescaleSlope < 0 ? -win : win) / 2;
		}
		return new float[] { win, lev };
	}

	/**
	 * Window (negative: inverted) and level in the units of a texture of bpp bytes a pixel, as the
	 * image programs take them (cWL): the stored values over their maximum, through the rescale.
	 */
	public float[] TextureWL(float win, float lev, int bpp) {
		float max = (bpp == 2 ? 65535 : 255) * rescaleSlope;
		return new float[] { win / max, (lev - rescaleIntercept) / max };
	}

	/** Paints the blocks that have arrived at window win (negative: inverted) and level lev, where they were painted otherwise. */
	public void PaintAt(float win, float lev) {
		window = win;
		level = lev;
		for (int i = 0; picture != null && i < GetNumBlocks(); i++) {
			JTextureBlock tb = GetBlockDescriptor(i);
			if (tb.pData != null && !tb.IsCachedWL(win, lev))
				Paint(tb);
		}
	}

	/** Paints the block into the picture at the image's window/level; a thumbnail comes windowed and is painted as it is. */
	int Paint(JTextureBlock tb) {
		tb.CachedWL(window, level);
		bPictureChanged = true;
		boolean thumb = IsThumb();
		return PaintBlock(picture, tb.pData, (int)tb.tile_pos.x, (int)tb.tile_pos.y, (int)tb.data_size.x, (int)tb.data_size.y,
				(int)tb.texture_size.x, (int)tb.texture_size.y, thumb ? 1 : rescaleSlope, thumb ? 0 : rescaleIntercept,
				thumb ? 255 : window, thumb ? 127.5f : level);
	}

	/** The payload's bytes: base64 text decoded, an ArrayBuffer viewed as bytes. */
	static native Object Bytes(Object data) /*-{
		if (data instanceof Uint8Array)
			return data;
		if (typeof data != "string")
			return new Uint8Array(data);
		var bin = atob(data), src = new Uint8Array(bin.length);
		for (var i = 0; i < bin.length; i++)
			src[i] = bin.charCodeAt(i);
		return src;
	}-*/;

	/** Bytes a pixel of the block's payload (w x h tile): 1 grey, 2 grey (little-endian), 3 RGB; 0 without one. */
	static native int BytesPerPixel(Object data, int tw, int th) /*-{
		return data == null ? 0 : Math.floor(data.length / (tw * th));
	}-*/;

	/**
	 * Paints the w x h pixels of a block (its bytes, a tw x th tile) at x, y of the picture, each
	 * value (stored * slope + intercept) at window (negative: inverted) and level; 1 and 2 bytes a
	 * pixel as grey, 3 as RGB, each channel so. Returns the payload's length in bytes.
	 */
	static native int PaintBlock(CanvasElement picture, Object src, int x, int y, int w, int h, int tw, int th,
			float slope, float intercept, float window, float level) /*-{
		var bpp = Math.floor(src.length / (tw * th));
		if (bpp < 1 || w <= 0 || h <= 0)
			return src.length;
		var ctx = picture.getContext("2d");
		var img = ctx.createImageData(w, h);
		var px = img.data, lo = level - window / 2, f = 255 / window;
		for (var r = 0; r < h; r++) {
			for (var c = 0; c < w; c++) {
				var s = (r * tw + c) * bpp, d = (r * w + c) * 4, v;
				if (bpp >= 3) {
					for (var k = 0; k < 3; k++) {
						v = (src[s + k] * slope + intercept - lo) * f;
						px[d + k] = v < 0 ? 0 : (v > 255 ? 255 : v);
					}
				} else {
					v = ((bpp == 2 ? (src[s] | (src[s + 1] << 8)) : src[s]) * slope + intercept - lo) * f;
					px[d] = px[d + 1] = px[d + 2] = v < 0 ? 0 : (v > 255 ? 255 : v);
				}
				px[d + 3] = 255;
			}
		}
		ctx.putImageData(img, x, y);
		return src.length;
	}-*/;

	/** The block's pixels as a texture (made once they have arrived), for the image program its bytes a pixel pick; null before. */
	public WebGLTexture BlockTexture(WebGLRenderingContext gl, JTextureBlock tb) {
		if (tb.pCache == null && tb.pData != null) {
			int tw = (int)tb.texture_size.x, th = (int)tb.texture_size.y, bpp = BytesPerPixel(tb.pData, tw, th);
			if (bpp < 1)
				return null;
			int format = bpp == 1 ? WebGLRenderingContext.LUMINANCE : bpp == 2 ? WebGLRenderingContext.LUMINANCE_ALPHA : WebGLRenderingContext.RGB;
			WebGLTexture t = NewTexture(gl);
			gl.pixelStorei(WebGLRenderingContext.UNPACK_ALIGNMENT, 1);
			gl.texImage2D(WebGLRenderingContext.TEXTURE_2D, 0, format, tw, th, 0, format, WebGLRenderingContext.UNSIGNED_BYTE,
					View(tb.pData, tw * th * Math.min(bpp, 3)));
			tb.pCache = t;
		}
		return (WebGLTexture)tb.pCache;
	}

	/** The first n of the bytes, as a texture's data. */
	static native ArrayBufferView View(Object bytes, int n) /*-{
		return bytes.subarray(0, n);
	}-*/;

	static WebGLTexture NewTexture(WebGLRenderingContext gl) {
		WebGLTexture t = gl.createTexture();
		gl.bindTexture(WebGLRenderingContext.TEXTURE_2D, t);
		gl.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_WRAP_S, WebGLRenderingContext.CLAMP_TO_EDGE);
		gl.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_WRAP_T, WebGLRenderingContext.CLAMP_TO_EDGE);
		gl.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MIN_FILTER, WebGLRenderingContext.LINEAR);
		gl.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MAG_FILTER, WebGLRenderingContext.LINEAR);
		return t;
	}

	/** Whether some of the image's pixels have arrived (its picture can be drawn). */
	public boolean HasPicture() {
		return picture != null;
	}

	public CanvasElement GetPicture() {
		return picture;
	}

	/** The picture as a WebGL texture, uploaded again when blocks have arrived since. */
	public WebGLTexture GetTexture(WebGLRenderingContext gl) {
		if (picture == null)
			return null;
		if (texture == null) {
			texture = NewTexture(gl);
			bPictureChanged = true;
		}
		if (bPictureChanged) {
			gl.bindTexture(WebGLRenderingContext.TEXTURE_2D, texture);
			gl.texImage2D(WebGLRenderingContext.TEXTURE_2D, 0, WebGLRenderingContext.RGBA, WebGLRenderingContext.RGBA,
					WebGLRenderingContext.UNSIGNED_BYTE, picture);
			bPictureChanged = false;
		}
		return texture;
	}
}
