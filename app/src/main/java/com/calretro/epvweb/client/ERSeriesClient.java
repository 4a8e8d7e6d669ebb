package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERSeries;

/** A series of a study in the client (made by ERStudyClient.SeriesFactory). */
public class ERSeriesClient extends ERSeries {
	public ERSeriesClient(String strUID, String strDescription, String strModality) {
		super(strUID, strDescription, strModality);
	}
}
