// Stands in for com.googlecode.gwtgl.binding.WebGLShader (gwtgl): the browser's WebGLShader object.
package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLShader extends JavaScriptObject {
	protected WebGLShader() {
	}
}
