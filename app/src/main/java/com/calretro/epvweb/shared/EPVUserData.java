package com.calretro.epvweb.shared;

import java.util.ArrayList;

import com.google.gwt.user.client.rpc.IsSerializable;

// what the viewer needs of its user in one call
public class EPVUserData implements IsSerializable {

	public EPVUserSettingsData settings;
	public String monitors;			// the monitor setup of the browser
	public ArrayList<String> list;	// names of the user's layouts
	public String hanging;			// the default layout
}
