package com.calretro.epvweb.server;

import mellevex.dcprocessing.ImageStreamer;
import mellevex.util.Helper;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

public class EpvJetty9WebSocketListener implements WebSocketListener {
	
	private Session session;
	private ImageStreamer[] imageStreamer = new ImageStreamer[1];

	@Override
	public void onWebSocketConnect(Session session) {
		Helper.DEBUG("onWebSocketConnect");
		this.session = session;
		imageStreamer[0] = null;
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason) {
		Helper.DEBUG("onWebSocketClose " + statusCode + " " + reason);
		session = null;
		if (imageStreamer[0]!=null) {
			EpvJetty9WebSocketImpl.closeStreamer(imageStreamer[0].id());
		}
	}

	@Override
	public void onWebSocketBinary(byte[] payload, int offset, int len) {
		// ignore and do nothing
	}

	@Override
	public void onWebSocketText(String message) {
		EpvJetty9WebSocketImpl.onMessage(session, message, imageStreamer);
	}
	
	@Override
	public void onWebSocketError(Throwable cause) {
		Helper.DEBUG("onWebSocketError " + cause.getMessage());
		session = null;
		if (imageStreamer[0]!=null) {
			EpvJetty9WebSocketImpl.closeStreamer(imageStreamer[0].id());
		}
		cause.printStackTrace(System.err);
	}
}
