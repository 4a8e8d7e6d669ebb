package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.Matrix4x4f;
import com.googlecode.gwtgl.array.Float32Array;
import com.googlecode.gwtgl.binding.WebGLBuffer;
import com.googlecode.gwtgl.binding.WebGLProgram;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLTexture;
import com.googlecode.gwtgl.binding.WebGLUniformLocation;

/**
 * WebGL drawing of the view: the six programs that EPVWeb.initShaders builds (0 M8, 1 M16, 2 C24
 * with the image vertex shader; 3 A8, 4 RGBA, 5 Flat with the flat one) and the context to draw with:
 * image blocks, pictures, lines and (JGLFont) text.
 */
public class GLRenderer {

	public static final int SH_M8 = 0, SH_M16 = 1, SH_C24 = 2, SH_A8 = 3, SH_RGBA = 4, SH_FLAT = 5;

	/** One linked program and the locations of its attributes and uniforms. */
	public static class GLShader {
		public WebGLProgram m_shaderProgram;
		public int m_a_positionHandle = -1;
		public int m_a_texcoordHandle = -1;
		public WebGLUniformLocation m_u_alphaHandle;
		public WebGLUniformLocation m_u_samplerHandle;
		public WebGLUniformLocation m_u_wlHandle;
		public WebGLUniformLocation m_u_mU2W;
		public WebGLUniformLocation m_u_mU2T;
		public WebGLUniformLocation m_u_mW2P;
		public WebGLUniformLocation m_u_penColorHandle;
		public WebGLUniformLocation m_u_mTransformHandle;
	}

	public WebGLRenderingContext _GL;
	public GLShader[] m_shaders = new GLShader[6];

	WebGLBuffer positions, texcoords, unitSquare;

	public GLRenderer(WebGLRenderingContext gl) {
		_GL = gl;
		for (int i = 0; i < m_shaders.length; i++)
			m_shaders[i] = new GLShader();
	}

	public void Clear() {
		_GL.clearColor(0, 0, 0, 1);
		_GL.clear(WebGLRenderingContext.COLOR_BUFFER_BIT);
	}

	/** Row-major transform from framebuffer pixels (y down) to clip space. */
	public static float[] PixelsToClip(int fbWidth, int fbHeight) {
		return new float[] { 2.0f / fbWidth, 0, 0, -1, 0, -2.0f / fbHeight, 0, 1, 0, 0, 1, 0, 0, 0, 0, 1 };
	}

	/** Draws an RGBA texture onto the quad whose corners (top left, top right, bottom left, bottom right) are in pixels. */
	public void DrawQuad(WebGLTexture texture, float[] c, int fbWidth, int fbHeight) {
		Draw(SH_RGBA, texture, new float[] { c[0], c[1], 0, c[2], c[3], 0, c[4], c[5], 0, c[6], c[7], 0 },
				new float[] { 0, 0, 1, 0, 0, 1, 1, 1 }, WebGLRenderingContext.TRIANGLE_STRIP, null, fbWidth, fbHeight);
	}

	/** Draws lines between the pairs of points (x, y in pixels) in the colour rgba. */
	public void DrawLines(float[] xy, float[] rgba, int fbWidth, int fbHeight) {
		float[] pos = new float[xy.length / 2 * 3];
		for (int i = 0; i < xy.length / 2; i++) {
			pos[3 * i] = xy[2 * i];
			pos[3 * i + 1] = xy[2 * i + 1];
		}
		Draw(SH_FLAT, null, pos, null, WebGLRenderingContext.LINES, rgba, fbWidth, fbHeight);
	}

	/**
	 * Draws the vertices pos (x, y, z in pixels) in mode with program (SH_RGBA, SH_A8 or SH_FLAT):
	 * texture at the coordinates tex for the first two, in the pen colour rgba for the last two.
	 */
	public void Draw(int program, WebGLTexture texture, float[] pos, float[] tex, int mode, float[] rgba, int fbWidth, int fbHeight) {
		GLShader sh = m_shaders[program];
		if (positions == null) {
			positions = _GL.createBuffer();
			texcoords = _GL.createBuffer();
		}
		_GL.useProgram(sh.m_shaderProgram);
		_GL.enable(WebGLRenderingContext.BLEND);
		_GL.blendFunc(WebGLRenderingContext.SRC_ALPHA, WebGLRenderingContext.ONE_MINUS_SRC_ALPHA);
		Attribute(sh.m_a_positionHandle, positions, pos, 3);
		if (tex != null) {
			Attribute(sh.m_a_texcoordHandle, texcoords, tex, 2);
			_GL.activeTexture(WebGLRenderingContext.TEXTURE0);
			_GL.bindTexture(WebGLRenderingContext.TEXTURE_2D, texture);
			_GL.uniform1i(sh.m_u_samplerHandle, 0);
		}
		if (rgba != null)
			_GL.uniform4f(sh.m_u_penColorHandle, rgba[0], rgba[1], rgba[2], rgba[3]);
		_GL.uniform1f(sh.m_u_alphaHandle, 1);
		_GL.uniformMatrix4fv(sh.m_u_mTransformHandle, false, PixelsToClip(fbWidth, fbHeight));
		_GL.drawArrays(mode, 0, pos.length / 3);
		_GL.disableVertexAttribArray(sh.m_a_positionHandle);
		if (tex != null)
			_GL.disableVertexAttribArray(sh.m_a_texcoordHandle);
	}

	void Attribute(int handle, WebGLBuffer buffer, float[] values, int size) {
		_GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, buffer);
		_GL.bufferData(WebGLRenderingContext.ARRAY_BUFFER, Float32Array.create(values), WebGLRenderingContext.STATIC_DRAW);
		_GL.enableVertexAttribArray(handle);
		_GL.vertexAttribPointer(handle, size, WebGLRenderingContext.FLOAT, false, 0, 0);
	}

	/**
	 * Draws an image block with an image program (SH_M8, SH_M16, SH_C24): its unit square through
	 * the block's units-to-world and units-to-texture matrices and the view's world-to-projected
	 * one, at window/level wl in texture units (ERImageGL.TextureWL).
	 */
	public void DrawBlock(int program, WebGLTexture texture, Matrix4x4f u2w, Matrix4x4f u2t, Matrix4x4f w2p, float[] wl) {
		GLShader sh = m_shaders[program];
		if (unitSquare == null) {
			unitSquare = _GL.createBuffer();
			_GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, unitSquare);
			_GL.bufferData(WebGLRenderingContext.ARRAY_BUFFER, Float32Array.create(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 0 }),
					WebGLRenderingContext.STATIC_DRAW);
		}
		_GL.useProgram(sh.m_shaderProgram);
		_GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, unitSquare);
		_GL.enableVertexAttribArray(sh.m_a_positionHandle);
		_GL.vertexAttribPointer(sh.m_a_positionHandle, 3, WebGLRenderingContext.FLOAT, false, 0, 0);
		_GL.activeTexture(WebGLRenderingContext.TEXTURE0);
		_GL.bindTexture(WebGLRenderingContext.TEXTURE_2D, texture);
		_GL.uniform1i(sh.m_u_samplerHandle, 0);
		_GL.uniform1f(sh.m_u_alphaHandle, 1);
		_GL.uniform2f(sh.m_u_wlHandle, wl[0], wl[1]);
		_GL.uniformMatrix4fv(sh.m_u_mU2W, false, u2w.m);
		_GL.uniformMatrix4fv(sh.m_u_mU2T, false, u2t.m);
		_GL.uniformMatrix4fv(sh.m_u_mW2P, false, w2p.m);
		_GL.drawArrays(WebGLRenderingContext.TRIANGLE_STRIP, 0, 4);
		_GL.disableVertexAttribArray(sh.m_a_positionHandle);
	}
}
