// Stands in for com.googlecode.gwtgl.array.ArrayBufferView (gwtgl): a typed array over an ArrayBuffer.
package com.googlecode.gwtgl.array;

import com.google.gwt.core.client.JavaScriptObject;

public class ArrayBufferView extends JavaScriptObject {
	protected ArrayBufferView() {
	}
}
