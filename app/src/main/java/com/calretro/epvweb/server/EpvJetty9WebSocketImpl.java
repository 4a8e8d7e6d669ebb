/*
 * Handles a streaming websocket's text messages by their first character. It answers test and ping
 * messages, creates or attaches an image streamer stored in the caller's one-slot array, and
 * passes tables, parameters and bandwidth to that streamer. It also claims an ERDocServer from the
 * shared docs list, or steers one. The send helpers write to Jetty's remote endpoint; the try
 * variants log failures instead of throwing. One static ImageStreamerManager serves every
 * connection.
 */
package com.calretro.epvweb.server;

import mellevex.dcprocessing.ImageStreamer;
import mellevex.dcprocessing.ImageStreamerManager;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.eclipse.jetty.websocket.api.Session;

public class EpvJetty9WebSocketImpl {
	private static ImageStreamerManager  streamManager= new ImageStreamerManager();

	public static void sendBytes(Session session, byte []bytes, int offset, int len) throws IOException {
		session.getRemote().sendBytes(ByteBuffer.wrap(bytes, offset, len));
	}
	
	public static void tryToSendBytes(Session session, byte []bytes, int offset, int len) {
		if((session != null) && session.isOpen()) {
			try {
				sendBytes(session, bytes, offset, len);
			} catch (IOException e) {
				System.out.println("ws: Error sending binary message");
				e.printStackTrace();
			}
		}
		else {
			System.out.println("ws: session is null or closed!");
		}
	}
	
	public static void sendString(Session session, String message) throws IOException {
		session.getRemote().sendString(message); 
	}
	
	public static void tryToSendString(Session session, String message) {
		if((session != null) && session.isOpen()) {
			try {
				sendString(session, message);
			} catch (IOException e) {
		        System.out.println("ws: Error sending text message");
				e.printStackTrace();
			}
		}
		else {
			System.out.println("ws: session is null or closed!");
		}
	}
	
	public static void onMessage(Session session, String data, ImageStreamer[] imageStreamer) {   		
	    switch(data.isEmpty() ? ' ' : data.charAt(0)) { // an empty message takes the default
		case 'b':
			// send a 4096-byte test buffer
		    tryToSendBytes(session, ImageStreamer.rndBuff, 0, 4096);
			break;
			
		case 't':
			tryToSendString(session, "pong!");
			break;

		case 'A':
			// Echoes the rest of the message behind a "B": "A42" gets "B42", and a lone "A" gets
			// "B ".
			tryToSendString(session, "B" + (data.length() > 1 ? data.substring(1) : " "));
			break;
			
		case 'B':
			if(imageStreamer[0] != null)
				imageStreamer[0].PingReturned(data.substring(1));
			break;
			
		case 'I':
			if(imageStreamer[0] != null) {
				tryToSendString(session, imageStreamer[0].GetStatistics());
			}
			break;

		case 'C':
			// The slot is overwritten even when the attach fails, so a null here drops any earlier
			// streamer from this connection.
			imageStreamer[0] = streamManager.attachToStreamer(new EpvJetty9ImageStreamConnector(session), data.substring(1));
			if(imageStreamer[0] != null) {
				tryToSendString(session, "C" + imageStreamer[0].id());
			}
			break;
			
		case 'N':
		{
			// For "Nxyz;2.5" params is {"xyz","2.5"}: the reply is "N"+id, then initMetric(2.5).
			// With one part, a third part, or a value that is unparseable or not positive,
			// startMetric runs instead.
			String params[] = data.substring(1).split(";");
			if(params.length < 1)
				break;
			
			imageStreamer[0] = streamManager.newStreamer(new EpvJetty9ImageStreamConnector(session), params[0]);
			if(imageStreamer[0] != null) {
				float initBW = -1;
				if(params.length == 2) {
					try {
						initBW = Float.valueOf(params[1]);
					}
					catch(Exception e) {
						initBW = -1;
					}
				}
				tryToSendString(session, "N" + imageStreamer[0].id());
				if(initBW > 0)
					imageStreamer[0].initMetric(initBW);
				else
					imageStreamer[0].startMetric();
			}
			break;
		}
		
		case 'T':
			if(imageStreamer[0] != null) {
				if(data.length() > 1) {
					// A rejected table is echoed back with the prefix "ET" so the client can tell
					// which one failed.
					if(!imageStreamer[0].newTable(data.substring(1))) {
						tryToSendString(session, "ET" + data.substring(1));
					}
				}
			}
			break;
			
		case 'P':
			if(imageStreamer[0] != null) {
				tryToSendString(session, imageStreamer[0].SetParameters(data.substring(1)));
			}
			break;
			
		case 'Q':
			if(imageStreamer[0] != null) {
				// With no argument the streamer is only stopped. Otherwise this thread waits,
				// polling each millisecond, until the streamer stops running, and then loads the
				// new study table.
				imageStreamer[0].setDone();
				if(data.length() > 1) {
					while(imageStreamer[0].isRunning()) { 
						try { Thread.sleep(1); } catch (Throwable e) {}
					}
					imageStreamer[0].initStudyTable(data.substring(1));
				}
			}
			break;

		case 'K':
			if(imageStreamer[0] != null) {
				// Used when the text after 'K' does not parse as a number.
				float factor = 0.1f;
				try{
					factor = Float.valueOf(data.substring(1));
				} catch (Throwable e) {}
				imageStreamer[0].ScaleBandwidth(factor);
			}
			break;

		case 'c': // ERDocServer Connect
			String uid = data.substring(1);
			for(ERDocServer doc : EPVWebServiceImpl.docs){
				// Matches on the first study's UID; only a document that is still unconnected is
				// claimed. Starting its scheduler releases tasks that ERPumpScheduler held back
				// until now.
				if(doc.GetStudy(0).GetStudyUID().compareTo(uid) == 0){
					if(doc.isUnconnected()){
						doc.setWebSocketSession(session);
						// if there is a backlog of tasks sitting in schedule, start executing them
						doc.sch.StartNextTask();
						doc.timeStamp.Update();
						// Leaves the for loop only, so at most one document is claimed.
						break;
					}
				}
			}
			break;

		case 'i':
		case 'g':
		case 's':
			// Modify priority on the document connected to this session
			for(ERDocServer doc : EPVWebServiceImpl.docs){
				if(doc.isWSConnected(session)){
					// The whole message, command letter included, goes to PriorityMod as
					// comma-separated fields.
					doc.PriorityMod(data, ',');
					break;
				}
			}
			break;

		case 'r':
			// if receive an "r" flag, scratch one task
			for(ERDocServer doc : EPVWebServiceImpl.docs){
				if(doc.isWSConnected(session)){
					// Frees one of the scheduler's slots, and refreshes the document's time stamp
					// so its activity is recorded.
					doc.sch.ScratchOne();
					doc.timeStamp.Update();
					break;
				}
			}
			break;

		default:
			break;
	    }
	}
	
	public static void closeStreamer(String id) {
		streamManager.discardStreamer(id);
	}

}
