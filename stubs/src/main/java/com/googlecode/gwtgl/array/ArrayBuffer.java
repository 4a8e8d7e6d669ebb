// Stands in for com.googlecode.gwtgl.array.ArrayBuffer (gwtgl): the browser's ArrayBuffer.
package com.googlecode.gwtgl.array;

import com.google.gwt.core.client.JavaScriptObject;

public class ArrayBuffer extends JavaScriptObject {
	protected ArrayBuffer() {
	}
}
