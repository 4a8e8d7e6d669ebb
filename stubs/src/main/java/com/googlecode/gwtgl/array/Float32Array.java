// Stands in for com.googlecode.gwtgl.array.Float32Array (gwtgl): the browser's Float32Array.
package com.googlecode.gwtgl.array;

public class Float32Array extends ArrayBufferView {
	protected Float32Array() {
	}

	public static native Float32Array create(float[] values) /*-{
		return new Float32Array(values);
	}-*/;
}
