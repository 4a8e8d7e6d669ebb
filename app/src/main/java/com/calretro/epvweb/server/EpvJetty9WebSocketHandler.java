package com.calretro.epvweb.server;

import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * The streaming socket: an EpvJetty9WebSocketListener for each connection (it reads the study
 * claim from the socket URL); other requests go to the wrapped handler.
 */
public class EpvJetty9WebSocketHandler extends WebSocketHandler {
	@Override
	public void configure(WebSocketServletFactory factory) {
		factory.register(EpvJetty9WebSocketListener.class);
	}
}
