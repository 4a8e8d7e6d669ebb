// Stands in for com.googlecode.gwtgl.binding.WebGLRenderingContext (gwtgl): JSNI over the browser's
// WebGL context, with the constants and calls that the viewer uses.
package com.googlecode.gwtgl.binding;

import com.google.gwt.canvas.dom.client.Context;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.googlecode.gwtgl.array.ArrayBufferView;

public class WebGLRenderingContext extends JavaScriptObject implements Context {
	public static final int VERTEX_SHADER = 0x8B31;
	public static final int FRAGMENT_SHADER = 0x8B30;
	public static final int COMPILE_STATUS = 0x8B81;
	public static final int LINK_STATUS = 0x8B82;
	public static final int TEXTURE_2D = 0x0DE1;
	public static final int TEXTURE0 = 0x84C0;
	public static final int RGBA = 0x1908;
	public static final int UNSIGNED_BYTE = 0x1401;
	public static final int FLOAT = 0x1406;
	public static final int TEXTURE_MAG_FILTER = 0x2800;
	public static final int TEXTURE_MIN_FILTER = 0x2801;
	public static final int TEXTURE_WRAP_S = 0x2802;
	public static final int TEXTURE_WRAP_T = 0x2803;
	public static final int CLAMP_TO_EDGE = 0x812F;
	public static final int LINEAR = 0x2601;
	public static final int ARRAY_BUFFER = 0x8892;
	public static final int STATIC_DRAW = 0x88E4;
	public static final int TRIANGLE_STRIP = 0x0005;
	public static final int COLOR_BUFFER_BIT = 0x4000;
	public static final int BLEND = 0x0BE2;
	public static final int SRC_ALPHA = 0x0302;
	public static final int ONE_MINUS_SRC_ALPHA = 0x0303;
	public static final int RGB = 0x1907;
	public static final int LUMINANCE = 0x1909;
	public static final int LUMINANCE_ALPHA = 0x190A;
	public static final int UNPACK_ALIGNMENT = 0x0CF5;
	public static final int LINES = 0x0001;
	public static final int TRIANGLES = 0x0004;

	protected WebGLRenderingContext() {
	}

	public final native WebGLShader createShader(int type) /*-{ return this.createShader(type); }-*/;
	public final native void shaderSource(WebGLShader shader, String source) /*-{ this.shaderSource(shader, source); }-*/;
	public final native void compileShader(WebGLShader shader) /*-{ this.compileShader(shader); }-*/;
	public final native boolean getShaderParameterb(WebGLShader shader, int pname) /*-{ return !!this.getShaderParameter(shader, pname); }-*/;
	public final native String getShaderInfoLog(WebGLShader shader) /*-{ return this.getShaderInfoLog(shader); }-*/;
	public final native WebGLProgram createProgram() /*-{ return this.createProgram(); }-*/;
	public final native void attachShader(WebGLProgram program, WebGLShader shader) /*-{ this.attachShader(program, shader); }-*/;
	public final native void linkProgram(WebGLProgram program) /*-{ this.linkProgram(program); }-*/;
	public final native boolean getProgramParameterb(WebGLProgram program, int pname) /*-{ return !!this.getProgramParameter(program, pname); }-*/;
	public final native void useProgram(WebGLProgram program) /*-{ this.useProgram(program); }-*/;
	public final native int getAttribLocation(WebGLProgram program, String name) /*-{ return this.getAttribLocation(program, name); }-*/;
	public final native WebGLUniformLocation getUniformLocation(WebGLProgram program, String name) /*-{ return this.getUniformLocation(program, name); }-*/;
	public final native void uniform1i(WebGLUniformLocation location, int x) /*-{ this.uniform1i(location, x); }-*/;
	public final native void uniform1f(WebGLUniformLocation location, float x) /*-{ this.uniform1f(location, x); }-*/;
	public final native void uniform2f(WebGLUniformLocation location, float x, float y) /*-{ this.uniform2f(location, x, y); }-*/;
	public final native void uniform4f(WebGLUniformLocation location, float x, float y, float z, float w) /*-{ this.uniform4f(location, x, y, z, w); }-*/;
	public final native void uniformMatrix4fv(WebGLUniformLocation location, boolean transpose, float[] value) /*-{ this.uniformMatrix4fv(location, transpose, new Float32Array(value)); }-*/;
	public final native WebGLBuffer createBuffer() /*-{ return this.createBuffer(); }-*/;
	public final native void bindBuffer(int target, WebGLBuffer buffer) /*-{ this.bindBuffer(target, buffer); }-*/;
	public final native void bufferData(int target, ArrayBufferView data, int usage) /*-{ this.bufferData(target, data, usage); }-*/;
	public final native void enableVertexAttribArray(int index) /*-{ this.enableVertexAttribArray(index); }-*/;
	public final native void disableVertexAttribArray(int index) /*-{ this.disableVertexAttribArray(index); }-*/;
	public final native void vertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) /*-{ this.vertexAttribPointer(index, size, type, normalized, stride, offset); }-*/;
	public final native void drawArrays(int mode, int first, int count) /*-{ this.drawArrays(mode, first, count); }-*/;
	public final native WebGLTexture createTexture() /*-{ return this.createTexture(); }-*/;
	public final native void activeTexture(int texture) /*-{ this.activeTexture(texture); }-*/;
	public final native void bindTexture(int target, WebGLTexture texture) /*-{ this.bindTexture(target, texture); }-*/;
	public final native void texImage2D(int target, int level, int internalformat, int format, int type, Element source) /*-{ this.texImage2D(target, level, internalformat, format, type, source); }-*/;
	public final native void texImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, ArrayBufferView pixels) /*-{ this.texImage2D(target, level, internalformat, width, height, border, format, type, pixels); }-*/;
	public final native void pixelStorei(int pname, int param) /*-{ this.pixelStorei(pname, param); }-*/;
	public final native void texParameteri(int target, int pname, int param) /*-{ this.texParameteri(target, pname, param); }-*/;
	public final native void generateMipmap(int target) /*-{ this.generateMipmap(target); }-*/;
	public final native void viewport(int x, int y, int width, int height) /*-{ this.viewport(x, y, width, height); }-*/;
	public final native void clearColor(float r, float g, float b, float a) /*-{ this.clearColor(r, g, b, a); }-*/;
	public final native void clear(int mask) /*-{ this.clear(mask); }-*/;
	public final native void enable(int cap) /*-{ this.enable(cap); }-*/;
	public final native void blendFunc(int sfactor, int dfactor) /*-{ this.blendFunc(sfactor, dfactor); }-*/;
}
