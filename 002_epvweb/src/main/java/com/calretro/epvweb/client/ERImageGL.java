package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.JTextureBlock;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;
import com.calretro.epvweb.shared.JTextureManager;
import com.google.gwt.dom.client.CanvasElement;
import com.google.gwt.dom.client.Document;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLTexture;

/**
 * An image in the browser. The blocks the server streams (raw pixels of the block's tile, row by
 * row, as an ArrayBuffer or base64 text) are kept in their JTextureBlock (pData) and painted into
 * the image's picture: a canvas of sizeX x sizeY at the default window/level, which the 2D view
 * draws as it is and the WebGL view uploads as a texture.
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
		if (picture == null) {
			picture = Document.get().createCanvasElement();
			picture.setWidth(sizeX);
			picture.setHeight(sizeY);
		}
		float win = GetDefaultWLWindow(), lev = GetDefaultWLLevel();
		if (win == 0) {
			// No window in the description: the full range of the stored values.
			win = (m_nBytesPerVoxel == 2 ? 65536 : 256) * Math.abs(rescaleSlope);
			lev = rescaleIntercept + win / 2;
		}
		int bytes = PaintBlock(picture, tb.pData, (int)tb.tile_pos.x, (int)tb.tile_pos.y, (int)tb.data_size.x,
				(int)tb.data_size.y, (int)tb.texture_size.x, (int)tb.texture_size.y, rescaleSlope, rescaleIntercept, Math.abs(win), lev);
		bPictureChanged = true;
		IncProcessed(bytes);
		if (tb.status != 2) {
			tb.status = 2;
			nBlocksDownloaded++;
		}
		if (nBlocksDownloaded >= GetNumBlocks())
			DownloadComplete();
	}

	/**
	 * Paints the w x h pixels of a block (stored in a tw x th tile) at x, y of the picture: 1 byte a
	 * pixel as grey, 2 (little-endian, rescaled, at window/level) as grey, 3 as RGB; the bytes a pixel
	 * follow from the payload's length. Returns the payload's length in bytes.
	 */
	static native int PaintBlock(CanvasElement picture, Object data, int x, int y, int w, int h, int tw, int th,
			float slope, float intercept, float window, float level) /*-{
		var src;
		if (typeof data == "string") {
			var bin = atob(data);
			src = new Uint8Array(bin.length);
			for (var i = 0; i < bin.length; i++)
				src[i] = bin.charCodeAt(i);
		} else
			src = new Uint8Array(data);
		var bpp = Math.floor(src.length / (tw * th));
		if (bpp < 1 || w <= 0 || h <= 0)
			return src.length;
		var ctx = picture.getContext("2d");
		var img = ctx.createImageData(w, h);
		var px = img.data, lo = level - window / 2;
		for (var r = 0; r < h; r++) {
			for (var c = 0; c < w; c++) {
				var s = (r * tw + c) * bpp, d = (r * w + c) * 4, v;
				if (bpp >= 3) {
					px[d] = src[s]; px[d + 1] = src[s + 1]; px[d + 2] = src[s + 2];
				} else {
					if (bpp == 2)
						v = ((src[s] | (src[s + 1] << 8)) * slope + intercept - lo) * 255 / window;
					else
						v = src[s];
					px[d] = px[d + 1] = px[d + 2] = v < 0 ? 0 : (v > 255 ? 255 : v);
				}
				px[d + 3] = 255;
			}
		}
		ctx.putImageData(img, x, y);
		return src.length;
	}-*/;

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
			texture = gl.createTexture();
			gl.bindTexture(WebGLRenderingContext.TEXTURE_2D, texture);
			gl.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_WRAP_S, WebGLRenderingContext.CLAMP_TO_EDGE);
			gl.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_WRAP_T, WebGLRenderingContext.CLAMP_TO_EDGE);
			gl.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MIN_FILTER, WebGLRenderingContext.LINEAR);
			gl.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MAG_FILTER, WebGLRenderingContext.LINEAR);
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
