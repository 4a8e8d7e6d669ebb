// Stands in for com.googlecode.gwtgl.binding.WebGLTexture (gwtgl): the browser's WebGLTexture object.
package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLTexture extends JavaScriptObject {
	protected WebGLTexture() {
	}
}
