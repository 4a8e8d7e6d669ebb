// Stands in for com.googlecode.gwtgl.binding.WebGLUniformLocation (gwtgl): the browser's WebGLUniformLocation object.
package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLUniformLocation extends JavaScriptObject {
	protected WebGLUniformLocation() {
	}
}
