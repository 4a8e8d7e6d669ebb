/*
 * Checks what the browser supports before the viewer starts. TestCaps stops the viewer with an
 * alert when canvas is missing, or when ArrayBuffer is missing and the page's non-GL setting is
 * "false". It only records warnings through EPVWeb.AddWarning when WebSocket or ArrayBuffer
 * support is missing. The WebSocket helpers build a ws or wss address on the page host at the port
 * given by the page's jettyPort value.
 */
package com.calretro.epvweb.client;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.user.client.Window;

public class ERHostCaps {

	public static boolean SupportCanvas()
	{
		Canvas tmp = Canvas.createIfSupported(); 
		if (tmp!=null)
		{
			tmp = null;
			return true;
		}
		return false;
	}
	 
	public static native boolean SupportWebsocket()/*-{			 
				if ("WebSocket" in window) {
					return true;
				} else
					return false;
	}-*/;

	public static native boolean SupportArrayBuffer()/*-{ 
				if ("ArrayBuffer" in window) {
					return true;
				} else
					return false;
	}-*/;
	
	public static native float GetPPI()/*-{		
		return $wnd.GetPPI();
	}-*/;
	
	/**
	 * Returns as soon as a socket has been created, before any connection result, so true means
	 * only that WebSocket exists. The socket to the "test" path closes itself on open or on error.
	 */
	private static native boolean TestStreamingSocket(String wsUrl) /*-{
		if( "WebSocket" in $wnd ){
			var ws = new WebSocket(wsUrl + "test");
			
			var testFunc = function( event ){
				this.close();
			};
			
			ws.onerror = testFunc;
			ws.onopen = testFunc;
			return true;
		}
		else
			return false;
	}-*/;
	
	private static native int getJettyPort()/*-{
		return $wnd.jettyPort;
	}-*/;
	
	public static boolean TestStreamingWS()
	{
		String wsurl = "";
		
		// Any protocol containing "s", such as "https:", selects wss; "http:" selects ws.
		if( Window.Location.getProtocol().contains("s"))
			wsurl += "wss://";
		else
			wsurl += "ws://";
		
		int port = getJettyPort(); 

		
		wsurl += Window.Location.getHostName() + ":" + port + "/";
		
		return TestStreamingSocket(wsurl);
	}
	public static boolean TestCaps()
	{

		if (!ERHostCaps.SupportCanvas())
		{
			String ua = Window.Navigator.getUserAgent().toLowerCase();
			// An IE 9 or 10 in compatibility view reports itself as "msie 7" but still names
			// trident 5 or 6, and it gets its own message.
			if(ua != null && ua.contains("msie 7") &&
			    (ua.contains("trident/5") || ua.contains("trident/6")))
		    {
				Window.alert("You appear to be using IE9/10 with Compatibilty View enabled.\nAcme Viewer is not compatible with IE Compatibilty View.\n\nPlease disable Compatibilty View and reload this page.\n");
		    }
			else
				Window.alert("Sorry, your browser doesn't support the HTML5 Canvas element.\nAcme Viewer requires HTML5/Canvas support, and will now exit.\n ");
			return false;
		}
		if (!ERHostCaps.SupportArrayBuffer()){
			String nonglAllowed = EPVWeb.getEnableNonGl();
			// matches needs the whole lowercased value to be "false", so "False" stops the viewer
			// while "false " does not.
			if (nonglAllowed.toLowerCase().matches("false")){
				String msg = "Your browser does support ArrayBuffers.\n"+
						"Acme Viewer requires HTML5 ArrayBuffer and WebGL support\n\n"+
						"Using Internet Explorer 9?\n\n"+
						"Consider installing Google Chrome Frame,\n"+
						"or switching to Chrome or Firefox.\n";
				Window.alert(msg);
				return false;
			}
		}
		
		if (!ERHostCaps.SupportWebsocket()){
			EPVWeb.AddWarning("Websockets not supported.");
			if (!ERHostCaps.SupportArrayBuffer())
				EPVWeb.AddWarning("Arraybuffers not supported.\n\nUsing Internet Explorer 9?\n"+
					"Consider installing Google Chrome Frame,\n"+
					"or switching to Chrome or Firefox.\n"
				);
		}
		else if (!ERHostCaps.SupportArrayBuffer())
			EPVWeb.AddWarning("Arraybuffers not supported.");
		// Every check past the canvas and ArrayBuffer cases only adds warnings, so the viewer
		// still starts.
		return true;
	}

}
