// Stands in for com.googlecode.gwtgl.binding.WebGLBuffer (gwtgl): the browser's WebGLBuffer object.
package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLBuffer extends JavaScriptObject {
	protected WebGLBuffer() {
	}
}
