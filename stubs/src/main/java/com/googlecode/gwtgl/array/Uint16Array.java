// Stands in for com.googlecode.gwtgl.array.Uint16Array (gwtgl): the browser's Uint16Array.
package com.googlecode.gwtgl.array;

public class Uint16Array extends ArrayBufferView {
	protected Uint16Array() {
	}
}
