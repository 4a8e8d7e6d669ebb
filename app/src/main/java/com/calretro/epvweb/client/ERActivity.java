/*
 * Keeps the server informed of user activity with a GET to /cases/activitysign.jsp once a minute,
 * and starts a login when the reply asks for authentication. Tickle marks activity, and the
 * repeating timer sends the sign before clearing the mark. A sign therefore carries
 * r_no_refresh=true only when no Tickle came during the minute before it.
 */
package com.calretro.epvweb.client;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;

public class ERActivity {
	Timer signTimer = new Timer() {
        public void run() {
	        SendSign();
	        // Cleared after SendSign has built its URL, so the sign just sent still reflects the
	        // minute that ended.
	        bActivity = false;
        }
    };
      
    ERLogin login = null;
    
    boolean bActivity = true;
    
	String serverName;
	public ERActivity(String _serverName)
	{
    	serverName = _serverName;
        signTimer.scheduleRepeating(60*1000);
	}
	
	public void Tickle()
	{
		bActivity = true;
	}
    public void SendSign()
    {
    	String url = serverName + "/cases/activitysign.jsp";
    	// bActivity starts true, so the first sign, a minute after construction, never carries the
    	// flag.
    	if (!bActivity)
    		url += "?r_no_refresh=true";
		try {
	        RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, URL.encode(url));
			builder.sendRequest(null,new RequestCallback() {
				public void onError(Request req, Throwable exception) {
					Window.alert("Failed to send Activity Sign to server.");
				}
				public void onResponseReceived(Request req, Response response) {
					if (200 == response.getStatusCode()) {
        				if(    (response.getHeader("IMAuthentication") != null && !response.getHeader("IMAuthentication").isEmpty())
        						|| (response.getHeader("IMAuthenticationInfo") != null && !response.getHeader("IMAuthenticationInfo").isEmpty()) )
        				{
        					// A new ERLogin is made only when none exists or the last one reports
        					// IsDone, so signs that arrive during a login do not start a second
        					// one.
        					if( login == null || (login != null && login.IsDone()) )
        						login = new ERLogin(serverName);
        				}
						
					} else {
						Window.alert("Unexpected reply received from server\nin response to send Activity Sign to server.");
					}
				}
			});
		} catch (RequestException e) {
			Window.alert("Failed to send Activity Sign to server.");
		}
    }
}
