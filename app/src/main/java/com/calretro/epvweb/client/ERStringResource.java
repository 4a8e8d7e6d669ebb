package com.calretro.epvweb.client;

/**
 * All user-visible text, kept in one place so wording can be changed without touching callers.
 * Each method is a GWT JSNI native whose JavaScript body returns a fixed literal. The methods only
 * work in compiled client code; on a plain JVM a call fails with UnsatisfiedLinkError.
 */
public class ERStringResource {

	// general Web Viewer messages
	public static native String error_ie_compatibility_mode() /*-{
		return "Error: must turn off IE9's compatibility mode to run web viewer";
	}-*/;

	public static native String loading_study_data() /*-{
		return "Loading study data...";
	}-*/;

	public static native String could_not_initialise_shaders() /*-{
		return "Failed to initialise shaders";
	}-*/;

	public static native String failed_to_download_study_info() /*-{
		return "Failed to download study information from web server.";
	}-*/;

	public static native String failed_to_parse_study_info() /*-{
		return "Failed to parse study information downloaded from server.";
	}-*/;
	
	public static native String web_viewer_running_degrade_mode() /*-{
		return "Web viewer is running in very slow degrade mode.";
	}-*/;

	/**
	 * The trailing space lets further text be appended directly.
	 */
	public static native String couldnt_create_html5_canvas() /*-{
		return "Couldn't Create HTML5 Canvas. This browser is not supported. ";
	}-*/;
	
	public static native String webgl_not_supported() /*-{
		return "Web browser reports WebGL not supported. ";
	}-*/;
	
	public static native String your_browser_does_not_support_webgl_now_exit() /*-{
		return "WebGL could not be enabled. The web browser may support WebGL, but my require security settings to be changed to enable it. The 3D view will now exit.";
	}-*/;
	
	/**
	 * Ends with a colon and a space so a detail can be appended by the caller.
	 */
	public static native String unexpected_reply_received_from_server() /*-{
		return "Unexpected reply received from server: ";
	}-*/;
	
	public static native String failed_to_send_activity_to_server() /*-{
		return "Failed to send activity to server.";
	}-*/;
	
	public static native String streaming_over_websockets_failed() /*-{
		return "Streaming over websockets failed";
	}-*/;
	
	public static native String receiving_image_data() /*-{
		return "Receiving Image Data";
	}-*/;
	
	public static native String male() /*-{
		return "Male";
	}-*/;
	
	public static native String female() /*-{
		return "Female";
	}-*/;
	
	/**
	 * Singular and plural are identical but kept separate so callers can choose by count without
	 * special cases.
	 */
	public static native String series() /*-{
		return "series";
	}-*/;
	
	public static native String series_plural() /*-{
		return "series";
	}-*/;
	
	public static native String image() /*-{
		return "image";
	}-*/;
	
	public static native String image_plural() /*-{
		return "images";
	}-*/;
	
	public static native String browser_doesnt_support_html5_canvas() /*-{
		return "This browser doesn't support HTML5 Canvas. Web Viewer will run in slow degrade mode. Try using a new version of Firefox, Chrome or Internet Explorer";
	}-*/;
	
	public static native String browser_doesnt_support_array_buffers() /*-{
		return "This browser doesn't support array buffers.";
	}-*/;
	
	public static native String websockets_not_supported() /*-{
		return "It appears your browser doesn't support the new websockets protocol. The PacsViewer Web uses this for faster image download. Please try using the latest version of Chrome or Firefox.";
	}-*/;

	/**
	 * Unlike array_buffers_not_supported, this version does not tell the user to get the latest
	 * browser version.
	 */
	public static native String array_buffers_not_supported_ie9() /*-{
		return "It appears your browser doesn't support array buffers. The PacsViewer Web requires this for image download. Please try using Chrome or Firefox.";
	}-*/;
	
	public static native String array_buffers_not_supported() /*-{
		return "It appears your browser doesn't support array buffers. The PacsViewer Web requires this for image download. Please try using the latest version of Chrome or Firefox.";
	}-*/;
	
	public static native String raw_image_download_error() /*-{
		return "Error downloading raw image data from server.";
	}-*/;
	
	public static native String pixels_abbreviation() /*-{
		return "pix";
	}-*/;
	
	public static native String millimeters_abbreviation() /*-{
		return "mm";
	}-*/;
	
	public static native String downloading_study_info() /*-{
		return "Downloading study info from server";
	}-*/;
	
	public static native String pacs_viewer_lite() /*-{
		return "PACSViewer Lite";
	}-*/;

	public static native String use_browser_to_open_study() /*-{
		return "Use your web browser to open a study of interest.";
	}-*/;
	
	public static native String error_opening_study() /*-{
		return "Error opening study";
	}-*/;
	
	public static native String not_intended_for_diagnostic_use() /*-{
		return "Not intended for diagnostic use";
	}-*/;
	
	/**
	 * Ends with a colon and a space, so a count or size is expected to follow.
	 */
	public static native String downloaded() /*-{
		return "Downloaded: ";
	}-*/;
	
	public static native String login() /*-{
		return "Login";
	}-*/;

	public static native String session_expired() /*-{
		return "Session Expired";
	}-*/;

	public static native String term_user() /*-{
		return "User";
	}-*/;

	public static native String index_password_label() /*-{
		return "Password";
	}-*/;

	public static native String failed_to_send_login_request_to_server() /*-{
		return "Failed to send login request to server.";
	}-*/;
	
	public static native String login_failed() /*-{
		return "Login Failed";
	}-*/;
	
	public static native String retry() /*-{
		return "Retry";
	}-*/;
	
	public static native String unexpected_reply_received_response_to_login() /*-{
		return "Unexpected reply received from the server in response to login request";
	}-*/;
	
	/**
	 * ERStudyClient uses the singular for counts of 0 or 1 and the plural only above 1. For
	 * example, "001Y" gives "1 year" and "000D" gives "0 day".
	 */
	public static native String  year() /*-{
	return "year";
	 }-*/;
	 
	public static native String  year_plural() /*-{
		return "years";
	}-*/;

	public static native String month() /*-{
		return "month";
	}-*/;

	public static native String month_plural() /*-{
		return "months";
	}-*/;

	public static native String week() /*-{
		return "week";
	}-*/;
	
	public static native String week_plural() /*-{
		return "weeks";
	}-*/;
	
	public static native String day() /*-{
		return "day";
	}-*/;
	
	public static native String day_plural() /*-{
		return "days";
	}-*/;
	
	/**
	 * Placed last in the formatted age, for example "(45 years old)".
	 */
	public static native String old() /*-{
		return "old";
	}-*/;

	/**
	 * Used as a label when a sex code is neither F nor M, for example "Sex: O".
	 */
	public static native String sex() /*-{
		return "Sex";
	}-*/;

	public static native String click_to_show_report()  /*-{
	 	return "Click to show report";
	 }-*/;
}
