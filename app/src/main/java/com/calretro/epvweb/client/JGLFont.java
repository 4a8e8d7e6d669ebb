package com.calretro.epvweb.client;

import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLTexture;

/**
 * Text drawn with WebGL through the A8 program: the font texture (Resources.fonttexture, set once it
 * has loaded) holds the characters 32 to 127 in 16 columns and 6 rows of CW x CH pixel cells, each
 * glyph white in the alpha channel and centred in its cell; characters advance by ADVANCE pixels.
 */
public class JGLFont {
	public static WebGLTexture fontTexture = null;

	static final int CW = 16, CH = 21, TW = 256, TH = 128, ADVANCE = 9;

	/** Draws s with its top left at x, y (framebuffer pixels) in the colour rgba. */
	public static void DrawText(GLRenderer r, String s, float x, float y, float[] rgba, int fbWidth, int fbHeight) {
		if (fontTexture == null)
			return;
		float[] pos = new float[s.length() * 18], tex = new float[s.length() * 12];
		for (int i = 0; i < s.length(); i++) {
			int c = s.charAt(i) - 32;
			if (c < 0 || c >= 96)
				c = '?' - 32;
			float x0 = Math.round(x) + i * ADVANCE - (CW - ADVANCE) / 2, x1 = x0 + CW, y0 = Math.round(y), y1 = y0 + CH;
			float u0 = (c % 16) * CW / (float)TW, v0 = (c / 16) * CH / (float)TH, u1 = u0 + CW / (float)TW, v1 = v0 + CH / (float)TH;
			float[] p = { x0, y0, x1, y0, x0, y1, x1, y0, x1, y1, x0, y1 }, t = { u0, v0, u1, v0, u0, v1, u1, v0, u1, v1, u0, v1 };
			for (int k = 0; k < 6; k++) {
				pos[i * 18 + 3 * k] = p[2 * k];
				pos[i * 18 + 3 * k + 1] = p[2 * k + 1];
				tex[i * 12 + 2 * k] = t[2 * k];
				tex[i * 12 + 2 * k + 1] = t[2 * k + 1];
			}
		}
		r.Draw(GLRenderer.SH_A8, fontTexture, pos, tex, WebGLRenderingContext.TRIANGLES, rgba, fbWidth, fbHeight);
	}
}
