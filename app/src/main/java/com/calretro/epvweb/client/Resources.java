/*
 * Bundles GLSL shader sources and PNG images through GWT's ClientBundle. GWT.create builds the
 * implementation when the module compiles, and each accessor returns the resource found at its
 * @Source path, relative to this package. The client reads the text resources as shader code and
 * loads the image resources as pictures.
 */
package com.calretro.epvweb.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.resources.client.TextResource;

/**
 * The shader sources that EPVWeb.initShaders compiles and the images it loads as textures (the
 * font texture first). Matrices reach the shaders row-major, as Matrix4x4f holds them.
 */
public interface Resources extends ClientBundle {
	/**
	 * The single generated bundle instance; every accessor call goes through it.
	 */
	Resources INSTANCE = GWT.create(Resources.class);

	@Source("shaders/image.vert")
	TextResource imageVertexShader();

	@Source("shaders/flat.vert")
	TextResource flatVertexShader();

	@Source("shaders/m8.frag")
	TextResource fragmentShaderM8();

	/**
	 * Reads the same file as fragmentShaderM8, so both accessors return identical text.
	 */
	@Source("shaders/m8.frag")
	TextResource fragmentShaderM8_IE11();

	@Source("shaders/m16.frag")
	TextResource fragmentShaderM16();

	/**
	 * Reads the same file as fragmentShaderM16, so the two return the same source.
	 */
	@Source("shaders/m16.frag")
	TextResource fragmentShaderM16_IE11();

	@Source("shaders/c24.frag")
	TextResource fragmentShaderC24();

	@Source("shaders/a8.frag")
	TextResource fragmentShaderA8();

	@Source("shaders/rgba.frag")
	TextResource fragmentShaderRGBA();

	@Source("shaders/flat.frag")
	TextResource fragmentShaderFlat();

	@Source("images/fonttexture.png")
	ImageResource fonttexture();

	@Source("images/eradlogo.png")
	ImageResource eradlogo();

	@Source("images/grad.png")
	ImageResource grad();

	@Source("images/erring1.png")
	ImageResource erring1();

	@Source("images/erring2.png")
	ImageResource erring2();

	@Source("images/erring3.png")
	ImageResource erring3();
}
