package com.calretro.epvweb.shared.ima;

import com.google.gwt.user.client.rpc.IsSerializable;

// one key-image annotation of a study (a line of the study's .ima file)
public class ERIma implements IsSerializable {

	public String image;	// the image it marks
	public String type;		// the kind of mark
	public float[] points;	// its points, x and y in image pixels
	public String text;		// its note

	public ERIma() {
	}

	public ERIma(String image, String type, float[] points, String text) {
		this.image = image;
		this.type = type;
		this.points = points;
		this.text = text;
	}
}
