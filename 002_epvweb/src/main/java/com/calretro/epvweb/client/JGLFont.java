package com.calretro.epvweb.client;

import com.googlecode.gwtgl.binding.WebGLTexture;

/** Text drawn with WebGL: the font texture (Resources.fonttexture, set once it has loaded). */
public class JGLFont {
	public static WebGLTexture fontTexture = null;
}
