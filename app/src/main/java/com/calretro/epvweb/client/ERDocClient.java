package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERSeries;
import com.calretro.epvweb.shared.ERStudy;
import com.calretro.epvweb.shared.JTextureBlock;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.Window;
import com.googlecode.gwtgl.array.ArrayBuffer;
import com.googlecode.gwtgl.array.Uint16Array;

public class ERDocClient extends ERDoc {
	
	public ERDocClient(String strFullURL)
	{
		super(strFullURL);
	}
	public boolean InitFromXML(String xml, String strServerID)
	{
		ERParserClient parser = new ERParserClient(this,strServerID);
		
        if (!parser.parse(xml))
        	return false;
        else
        {
    		if (NumStudies() > 0)
    			return true;
    		return false;
        }
	}
	
	String pendingMsg = null;
	
	/**
	 * Hands over the pending message and clears it, so it is returned only once. With none pending
	 * it returns "o". For URL use, commas become underscores: "s3,9" becomes "s3_9".
	 */
	String GetPendingMsg(boolean bForURLParam)
	{
		String ret = pendingMsg;
		if (ret == null)
			return "o";
		
		if (bForURLParam)
			ret = ret.replace(',', '_');
		
		pendingMsg = null;
		return ret;
	}
	
	/**
	 * Called from native code once the socket is open. It sends any queued message, then
	 * clears it so it is not sent again.
	 */
	public static void SocketOpened(ERDocClient pDoc, JavaScriptObject ws){
		pDoc.webSocket = ws;
		if (pDoc.pendingMsg != null)
			pDoc.WebSocketSend(ws, pDoc.pendingMsg);
		pDoc.pendingMsg = null;
	}
	
	public static void SocketError(ERDocClient doc, int test_count)
	{
		// The HTTP paths always pass 4. The socket close handler passes the study's download
		// attempt, so a count above 4 gets no HTTP fallback.
		if (test_count<=4){
			EPVWeb.AddWarning("Streaming over websockets failed.");
			doc.StartStreamingHTTP();
		}
	}
	
	public native void WebSocketSend(JavaScriptObject ws, String msg)/*-{
		ws.send(msg);
	}-*/;
	
	private static native Uint16Array createUint16ArrayImpl(ArrayBuffer arrayBuffer)/*-{
		return new Uint16Array(arrayBuffer);
	}-*/;

	private static native Uint16Array createUint8ArrayImpl(ArrayBuffer arrayBuffer)/*-{
		return new Uint8Array(arrayBuffer);
	}-*/;
	
	/**
	 * A binary frame starts with three 16-bit values: series, image and chunk. A text frame is
	 * "series,image,chunk,base64". SocketOpened runs once the socket is open.
	 */
	public native void ConnectToStreamingSocket(ERDocClient doc, ERStudy study, String streamKey, String url)/*-{
		var ws = new WebSocket(url + streamKey);
		ws.binaryType = "arraybuffer";
		ws.onopen=function(e){
			@com.calretro.epvweb.client.ERDocClient::SocketOpened(*)(doc,ws);
		};
		
	    ws.onmessage=function(e){
	    	if( e.data instanceof ArrayBuffer ){
	    		//binary data
	    		var widx = new Uint16Array(e.data,0,3);
	    		@com.calretro.epvweb.client.ERDocClient::BlockReceived(*)(study, widx[0], widx[1], widx[2], e.data, null);
	    	}
	    	else{
	    		var args = e.data.split(',');
	    		@com.calretro.epvweb.client.ERDocClient::BlockReceived(*)(study, parseInt(args[0]), parseInt(args[1]), parseInt(args[2]), null, args[3]);
	    	}
	    	ws.send("r"); // frees the server's pump slot for the next block
	    };
	    ws.onerror=function(e){
	    };
	    ws.onclose=function(e){ @com.calretro.epvweb.client.ERDocClient::SocketError(*)(doc,study.@com.calretro.epvweb.shared.ERStudy::getDownloadAttempt()()); };
	}-*/;
	
	public static void BlockReceived(ERStudy pStudy, int nSeries, int nImage, int nChunk, ArrayBuffer arrayBuffer, String base64)
	{
		if (pStudy!=null){
			ERSeries ser  = pStudy.GetSeries(nSeries);
			if (ser!=null){
				ERImageGL img = (ERImageGL)ser.GetImage(nImage);
				if (img!=null){
					// chunk numbers below -99 address the thumbnail's blocks
					if (nChunk<-99){
						img = (ERImageGL)img.GetThumbnail();
						nChunk = -1*nChunk - 100 ;
					}
					JTextureBlock tb = img.GetBlockDescriptor(nChunk);
					if (tb!=null){
						ERViewMobile.notice = "Receiving image data...";
						if (arrayBuffer != null)
							tb.pData = arrayBuffer;
						else if (base64 != null){
							tb.pData = base64;
							// A string payload is stored with pData2 set to 1. A binary payload
							// leaves pData2 as it is.
							tb.pData2 = 1;
						}
						// The block is marked downloaded only when some payload arrived.
						if (tb.pData!=null)
							img.BlockDownloaded(tb.ordinal);
					}
				}
			}
		}
	}
	/**
	 * A progress event while the low two bits of the attempt counter equal 1 calls SocketError
	 * with 4, which starts another HTTP download. onerror sets the counter to 3 first. A response
	 * carries one block: series, image and chunk in its imgparams header, the pixels as its body;
	 * the next block is asked for with the returned connid (and the pending priority message) until
	 * the server marks the last chunk.
	 */
	public native void DownloadOverHTTP(ERDocClient doc, String url,
			ERStudy study, int nPriority) /*-{
		var xhr = new XMLHttpRequest();
		xhr.open("GET", url, true);
		xhr.responseType = "arraybuffer";

		xhr.onprogress = function(e) {
			if ((study.@com.calretro.epvweb.shared.ERStudy::getDownloadAttempt()() & 3) == 1) {
				@com.calretro.epvweb.client.ERDocClient::SocketError(*)(doc,4);
			}
		};

		xhr.onload = function(e) {

		};

		xhr.ontimeout = function(e) {
		};

		xhr.onerror = function(e) {
			study.@com.calretro.epvweb.shared.ERStudy::downloadAttempt = 3;
				@com.calretro.epvweb.client.ERDocClient::SocketError(*)(doc,4);
		};
		xhr.onreadystatechange = function(oEvent) {
			if (xhr.status == 200 && xhr.readyState == 4) {
				var widx = (xhr.getResponseHeader("imgparams") || "").split(',');
				if (widx.length >= 3 && xhr.response.byteLength > 0)
					@com.calretro.epvweb.client.ERDocClient::BlockReceived(*)(study, parseInt(widx[0]), parseInt(widx[1]), parseInt(widx[2]), xhr.response, null);
				var connid = xhr.getResponseHeader("connid");
				if (connid != null && xhr.getResponseHeader("lastchunk") == null)
					doc.@com.calretro.epvweb.client.ERDocClient::DownloadOverHTTP(*)(doc, url.split("&connid=")[0] + "&connid=" + connid
						+ "&primod=" + doc.@com.calretro.epvweb.client.ERDocClient::GetPendingMsg(Z)(true), study, nPriority);
			}
		};
		xhr.setRequestHeader("cPriority", nPriority);// Number
		xhr.send();
	}-*/;


	public static native int getJettyPort()/*-{
		return $wnd.jettyPort;
	}-*/;
	
	JavaScriptObject webSocket = null;
	
	void StartStreamingWS()
	{
		String wsurl = "";
		
		if( Window.Location.getProtocol().contains("s"))
			wsurl += "wss://";
		else
			wsurl += "ws://";
		
		wsurl += Window.Location.getHostName() + ":" + getJettyPort() + "/";
		// Only study 0 is streamed. The key is "c" followed by its study UID.
		ConnectToStreamingSocket(this,GetStudy(0),"c"+GetStudy(0).GetStudyUID(),wsurl);
	}

	void StartStreamingHTTP()
	{
		String port = Window.Location.getPort();
		// The port is added only when the page URL has an explicit one.
		if (port != null  && !port.isEmpty())
			port = ":" + port;
		String url = Window.Location.getProtocol() + "//" + Window.Location.getHostName() + port + "/";
		url = url + "EPVWeb/epvweb/epv";
		url = url + "?cStudy=" + GetStudy(0).GetStudyUID() + "&connid=-1";
		
		DownloadOverHTTP(this, url, GetStudy(0),-1);
	}
	
		
	public void StartImageStreaming()
	{
		if( ERHostCaps.SupportWebsocket())
			StartStreamingWS();
		else
			StartStreamingHTTP();			
	}
	/**
	 * Every series gets FindPIPs before any priorities are readjusted. Streaming starts last,
	 * after every thumbnail is initialised, since arriving blocks look up images and thumbnails.
	 */
	public void InitAllImages()
	{
		for (int i=0; i<NumStudies(); i++)
		{
			for (int j=0; j<GetStudy(i).NumSeries(); j++)
				GetStudy(i).GetSeries(j).FindPIPs();
			for (int j=0; j<GetStudy(i).NumSeries(); j++)
			{
				GetStudy(i).GetSeries(j).ReadjustImgPriorities(0);
				for (int k=0; k<GetStudy(i).GetSeries(j).NumImages(); k++)
					GetStudy(i).GetSeries(j).GetImage(k).InitThumb();
			}
		}
		
		StartImageStreaming();
	}	

	public void SelectorViewPriorities(int nStudy, int nStart, int nEnd)
	{
		// Without a socket only the latest request is kept, because each call overwrites
		// pendingMsg.
		if (webSocket != null){
			WebSocketSend(webSocket,"s" + nStart + "," + nEnd);	
		}
		else
			pendingMsg = "s" + nStart + "," + nEnd;
	}
	
	public void ImageViewPriorities(int nStudy, int nSeries, int nImage)
	{
		if (webSocket != null){
			WebSocketSend(webSocket,"i" + nSeries + "," + nImage);
		}
		else
			pendingMsg = "i" + nSeries + "," + nImage;
	}
	
	
}
