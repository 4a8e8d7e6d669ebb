package com.calretro.epvweb.shared;

import java.util.ArrayList;

/**
 * Growable array of the viewer model (studies, series, images, priority lists).
 */
public class ERArray<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;
}
