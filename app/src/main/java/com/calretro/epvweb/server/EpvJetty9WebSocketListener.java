/*
 * Connects one Jetty 9 WebSocket connection to EpvJetty9WebSocketImpl. At connect time, a
 * "c"-prefixed claim taken from the last URL path segment is passed to
 * EpvJetty9WebSocketImpl.onMessage, and so are later text messages, each time with a one-slot
 * ImageStreamer array. Close and error use the streamer held in that slot, if any, and pass its id
 * to closeStreamer; binary frames are only logged.
 */
package com.calretro.epvweb.server;

import mellevex.dcprocessing.ImageStreamer;
import mellevex.util.Helper;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

public class EpvJetty9WebSocketListener implements WebSocketListener {

    private Session session;
    // single-element holder so onMessage can set the streamer for this connection
    private ImageStreamer[] imageStreamer = new ImageStreamer[1];

    //---------------------------------------------------------------------------
    public EpvJetty9WebSocketListener() {
    }

    //---------------------------------------------------------------------------
    public void onWebSocketConnect(Session session) {
        System.out.println("EpvJetty9WebSocketListener.onWebSocketConnect");
        Helper.DEBUG("onWebSocketConnect");
        this.session = session;
        // Empties the slot at connect, so the close and error handlers act only on a streamer set
        // during this session.
        imageStreamer[0] = null;
        // The client names the study it claims in the socket URL: ws://host:port/[ws/]c<study uid>
        String path = session.getUpgradeRequest().getRequestURI().getPath();
        // lastIndexOf gives -1 when there is no slash, and +1 turns that into 0, so the whole path
        // is used; "/ws/c1.2.3" yields "c1.2.3".
        String claim = path.substring(path.lastIndexOf('/') + 1);
        // A last segment without the "c" prefix, including the empty one after a trailing slash,
        // sends no claim.
        if (claim.startsWith("c"))
            EpvJetty9WebSocketImpl.onMessage(session, claim, imageStreamer);
    }

    //---------------------------------------------------------------------------
    public void onWebSocketClose(int statusCode, String reason) {
        System.out.println("EpvJetty9WebSocketListener.onWebSocketClose " + statusCode + " " + reason);
        Helper.DEBUG("onWebSocketClose " + statusCode + " " + reason);
        this.session = null;
        if(imageStreamer[0] != null) {
            // Marks the streamer done before closing it by id; the error handler closes it without
            // this call.
            imageStreamer[0].setDone();
            EpvJetty9WebSocketImpl.closeStreamer(imageStreamer[0].id());
        }
    }

    //---------------------------------------------------------------------------
    public void onWebSocketBinary(byte[] payload, int offset, int len) {
        Helper.DEBUG("onWebSocketBinary! Array length:"+payload.length+" offset:"+offset+" length:"+len);
    }

    //---------------------------------------------------------------------------
    public void onWebSocketText(String message) {
        Helper.DEBUG("onWebSocketText. Message: "+message);
        // Passes the same slot as the connect-time claim, so a streamer set there is visible to
        // message handling.
        EpvJetty9WebSocketImpl.onMessage(session, message, imageStreamer);
    }

    //---------------------------------------------------------------------------
    public void onWebSocketError(Throwable cause) {
        Helper.DEBUG("onWebSocketError " + cause.getMessage());
        session = null;
        if(imageStreamer[0] != null) {
            EpvJetty9WebSocketImpl.closeStreamer(imageStreamer[0].id());
        }
        cause.printStackTrace(System.err);
    }
}
