// Stands in for com.googlecode.gwtgl.binding.WebGLProgram (gwtgl): the browser's WebGLProgram object.
package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLProgram extends JavaScriptObject {
	protected WebGLProgram() {
	}
}
