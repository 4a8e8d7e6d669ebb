/*
 * Holds one user's viewer settings as plain public fields, with no logic, so GWT RPC can carry
 * them to the client; EPVUserData sends them together with the user's monitor setup and layouts.
 */
package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

// the viewer's settings of one user, as stored in table WebViewerSettings
public class EPVUserSettingsData implements IsSerializable {

	public String BACKGROUND_COLOR;
	public String MENU_COLOR;
	public String TEXT_COLOR;
	public String ANNOTATION_DEFAULT_COLOR;
	public String ANNOTATION_DEFAULT_SELECTED_COLOR;
	public String IMAGE_OVERLAYS_COLOR;
	public String LAYOUT_GRID_BACKGROUND;
	public String LAYOUT_GRID_MOVEMENT;

	public boolean SHOW_SCANNED_DOCUMENTS;
	public boolean SHOW_ANNOTATIONS;
	public boolean ENABLE_WINDOW_OPEN;
	public boolean DEFAULT_LINKING;

	public int HELP_STATE;
	public float DOUBLE_CLICK_SPEED;
	public float LONG_CLICK_SPEED;
	public int REPORT_AREA_WIDTH;
	public int POPUP_ANIMATION_SPEED;
}
