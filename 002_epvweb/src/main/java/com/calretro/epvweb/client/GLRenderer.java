package com.calretro.epvweb.client;

import com.googlecode.gwtgl.array.Float32Array;
import com.googlecode.gwtgl.binding.WebGLBuffer;
import com.googlecode.gwtgl.binding.WebGLProgram;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLTexture;
import com.googlecode.gwtgl.binding.WebGLUniformLocation;

/**
 * WebGL drawing of the view: the six programs that EPVWeb.initShaders builds (0 M8, 1 M16, 2 C24
 * with the image vertex shader; 3 A8, 4 RGBA, 5 Flat with the flat one) and the context to draw with.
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

	WebGLBuffer quadPositions;
	WebGLBuffer quadTexcoords;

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

	/** Draws an RGBA texture into the pixel rectangle x, y, w, h of the framebuffer. */
	public void DrawPicture(WebGLTexture texture, float x, float y, float w, float h, int fbWidth, int fbHeight, float alpha) {
		GLShader sh = m_shaders[SH_RGBA];
		if (quadTexcoords == null) {
			quadPositions = _GL.createBuffer();
			quadTexcoords = _GL.createBuffer();
			_GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, quadTexcoords);
			_GL.bufferData(WebGLRenderingContext.ARRAY_BUFFER, Float32Array.create(new float[] { 0, 0, 1, 0, 0, 1, 1, 1 }), WebGLRenderingContext.STATIC_DRAW);
		}
		_GL.useProgram(sh.m_shaderProgram);
		_GL.enable(WebGLRenderingContext.BLEND);
		_GL.blendFunc(WebGLRenderingContext.SRC_ALPHA, WebGLRenderingContext.ONE_MINUS_SRC_ALPHA);

		_GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, quadPositions);
		_GL.bufferData(WebGLRenderingContext.ARRAY_BUFFER,
				Float32Array.create(new float[] { x, y, 0, x + w, y, 0, x, y + h, 0, x + w, y + h, 0 }), WebGLRenderingContext.STATIC_DRAW);
		_GL.enableVertexAttribArray(sh.m_a_positionHandle);
		_GL.vertexAttribPointer(sh.m_a_positionHandle, 3, WebGLRenderingContext.FLOAT, false, 0, 0);
		_GL.bindBuffer(WebGLRenderingContext.ARRAY_BUFFER, quadTexcoords);
		_GL.enableVertexAttribArray(sh.m_a_texcoordHandle);
		_GL.vertexAttribPointer(sh.m_a_texcoordHandle, 2, WebGLRenderingContext.FLOAT, false, 0, 0);

		_GL.activeTexture(WebGLRenderingContext.TEXTURE0);
		_GL.bindTexture(WebGLRenderingContext.TEXTURE_2D, texture);
		_GL.uniform1i(sh.m_u_samplerHandle, 0);
		_GL.uniform1f(sh.m_u_alphaHandle, alpha);
		_GL.uniformMatrix4fv(sh.m_u_mTransformHandle, false, PixelsToClip(fbWidth, fbHeight));
		_GL.drawArrays(WebGLRenderingContext.TRIANGLE_STRIP, 0, 4);
	}
}
