/*
 * Adapts a Jetty 9 WebSocket session to the image streamer's connector interface, passing each
 * byte slice or text message to the static send helpers of EpvJetty9WebSocketImpl.
 */
package com.calretro.epvweb.server;

import mellevex.dcprocessing.ImageStreamer;

import org.eclipse.jetty.websocket.api.Session;

public class EpvJetty9ImageStreamConnector implements ImageStreamer.ImageStreamConnector {

	private Session session;
	
	public EpvJetty9ImageStreamConnector(Session session) {
		this.session = session; 
	}
	
	@Override
	public void send(byte[] buffer, int start, int length) { 
		// Only the start and length bounds are passed on; the buffer is not sliced here.
		EpvJetty9WebSocketImpl.tryToSendBytes(session, buffer, start, length); 
	}

	@Override
	public void send(String text) { 
		EpvJetty9WebSocketImpl.tryToSendString(session, text); 
	}

}
