package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERArray;
import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERSeries;
import com.calretro.epvweb.shared.ERStudy;
import com.calretro.epvweb.shared.JTextureBlock;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.Window;
import com.googlecode.gwtgl.array.ArrayBuffer;

public class ERStudyClient extends ERStudy
{
	String m_strPatientDOB;
	String m_strPatientSex;
	String m_strPatientAge;
	String m_strAccn;
	String m_strDescription;
	
    public String m_strProtocol;
    public String m_strServer;
    public String m_strPort;
    public String m_strParams;
    
    public String m_strWSPort;
    public String m_strWSSPort;
    
	public ERStudyClient(ERDoc pDoc, String strURL) 
	{
		super(pDoc, strURL);
		
		String httpstr = "";
		
		m_strProtocol = "http";
		m_strPort = "80";
		
		// A study of the page's own server ("dud", see StartStreamingWS) has no URL to split.
		if (!strURL.startsWith("http"))
			return;
		
		httpstr = strURL.substring("http".length(), strURL.length());
		
		
		int idx = httpstr.indexOf("://");
		
		if (idx > 0)
		{
			m_strProtocol += "s";
		}
		
		httpstr = httpstr.substring(idx + 3);
		
		
		//Split the Server and the Port
		idx = httpstr.indexOf(":");
		int idx2 = httpstr.indexOf("/");
		// A port is only split off when a colon comes before the first slash: "h:8080/app?a=1"
		// gives server "h", port "8080", params "/app?a=1". With no slash, "h:8080" stays whole as
		// the server.
		if (idx > 0 && idx < idx2)
		{
			m_strServer = httpstr.substring(0,idx);
			m_strPort = httpstr.substring(idx + 1, idx2);
			m_strParams = httpstr.substring(idx2, httpstr.length());
		}
		else if (idx2 > 0)
		{
			m_strServer = httpstr.substring(0,idx2);
			m_strParams = httpstr.substring(idx2, httpstr.length());
		}
		else
		{
			m_strServer = httpstr;
			m_strParams = "/";
		}
			
		// Params are cut down to the query alone: "/app?a=1" becomes "?a=1". Without a "?", the
		// path is kept.
		idx = m_strParams.indexOf("?");
		if (idx > 0)
		{
			m_strParams = m_strParams.substring(idx);
		}
	}
	
	public boolean InitFromXML(String strXML)
	{
		ERParserClient parser = new ERParserClient(this);
		
		if (parser.parse(strXML))
		{
			// Images must exist before streaming starts, because incoming blocks are looked up by
			// series and image. Status 2 is set only after that. A failed parse still reaches
			// status 2 when no series were read.
			InitAllImages(null);
			
			StartImageStreaming();
			ReadjustImgPriorities(-1,-1);
			
			status = 2;
			
			return true;
		}
		else
		{
			if (NumSeries() == 0)
			{
				status = 2;
			}
			
			return false;
		}
	}
	
	public ERSeries SeriesFactory(String strUIDSeries, String strSeriesDesc, String strModality)
	{
		return new ERSeriesClient(strUIDSeries, strSeriesDesc, strModality);
	}
	
	@Override
	public void SetStudyParams(String strUID, String strSID, String strName, String strDate,
			 boolean bLocal, String strDOB, String strPatientAge, String strSex,
			 String strAccn, String strDesc)
	{
		super.SetStudyParams(strUID, strSID, strName, strDate,
				 			 bLocal, strDOB, strPatientAge, strSex,
				 			 strAccn, strDesc);
		
		m_strPatientDOB = strDOB;
		m_strAccn = strAccn;
		m_strDescription = strDesc;
		
		m_strPatientAge = "";
		if (strPatientAge != null)
		{
			int nAge = -1;
			
			try
			{
				// A string shorter than three characters or one that is not numeric leaves nAge at
				// -1, so no age is shown. "045Y" gives 45 with the plural year text. Ages 0 and 1
				// take the singular.
				nAge = Integer.parseInt(strPatientAge.substring(0, 3));
			}
			catch(Exception e)
			{
				
			}
			
			// DICOM age string: three digits followed by a unit letter
			if (nAge >= 0 && strPatientAge.length() == 4)
			{
				String strAge = "";
				
				if (strPatientAge.charAt(3) == 'Y')
				{
					strAge = " " + ((nAge > 1) ? ERStringResource.year_plural() : ERStringResource.year());
				}
				if (strPatientAge.charAt(3) == 'M')
				{
					strAge = " " + ((nAge > 1) ? ERStringResource.month_plural() : ERStringResource.month());
				}
				if (strPatientAge.charAt(3) == 'W')
				{
					strAge = " " + ((nAge > 1) ? ERStringResource.week_plural() : ERStringResource.week());
				}
				if (strPatientAge.charAt(3) == 'D')
				{
					strAge = " " + ((nAge > 1) ? ERStringResource.day_plural() : ERStringResource.day());
				}
				
				if (!strAge.isEmpty())
				{
					m_strPatientAge = "(" + Integer.toString(nAge) + strAge + " " + ERStringResource.old() + ")";
				}
			}
		}
		
		m_strPatientSex = "";
		if (strSex != null && strSex.compareTo("F") == 0)
		{
			m_strPatientSex = ERStringResource.female();
		}
		if (strSex != null && strSex.compareTo("M") == 0)
		{
			m_strPatientSex = ERStringResource.male();
		}
		// Values other than "F" and "M" are shown raw after the sex label. Null or empty leaves
		// the text empty.
		if (m_strPatientSex.isEmpty() && strSex != null && !strSex.isEmpty())
		{
			m_strPatientSex = ERStringResource.sex() + ": " + strSex ;
		}
	}
	
	public String GetPatientDOB()
	{
		return m_strPatientDOB;
	}
	public String GetPatientSex()
	{
		return m_strPatientSex;
	}
	public String GetPatientAge()
	{
		return m_strPatientAge;
	}

	public String GetAccn()
	{
		return m_strAccn;
	}
	public String GetDescription()
	{
		return m_strDescription;
	}
	
	static public void BlockReceived(ERStudyClient pStudy, int nSeries, int nImage, int idx, ArrayBuffer arrayBuffer, String strData)
	{
		if (pStudy == null)
			return;
		
		ERSeries pcurrent = pStudy.GetSeries(nSeries);
		if (pcurrent != null)
		{
			ERImageGL pimg = (ERImageGL)pcurrent.GetImage(nImage);
			if (pimg != null)
			{
				// Chunk indices below -99 address the thumbnail
				if (idx < -99)
				{
					pimg = (ERImageGL)pimg.GetThumbnail();
					// Thumbnail block indices are encoded as -(100 + n): -100 is thumbnail block 0
					// and -105 is block 5.
					idx = (-1 * idx - 100);
				}
				
				JTextureBlock tb = pimg.GetBlockDescriptor(idx);
				if (tb != null)
				{
					ERViewMobile.notice = "Receiving image data...";
					
					if (arrayBuffer != null)
					{
						// pData2 records the payload form, 0 for an ArrayBuffer and 1 for a
						// string. The socket path passes both, so the buffer wins.
						tb.pData = arrayBuffer;
						tb.pData2 = 0;
					}
					else if (strData != null)
					{
						tb.pData = strData;
						tb.pData2 = 1;
					}
					
					if (tb.pData != null)
					{
						// A block is marked received only once it holds data. If both payloads are
						// null, it is marked only when earlier data is still present.
						tb.status = 2;
						pimg.BlockDownloaded(tb.ordinal);
					}
				}
			}
		}
	}
	
	String pendingMsg = null;
	String GetPendingMsg(boolean bForURLParam)
	{
		String msg = pendingMsg;
		
		// "o" stands in when nothing is queued. A returned message is cleared, so each one is
		// handed out once.
		if (msg == null)
			return "o";
		
		if (bForURLParam)
		{
			msg = msg.replace(',', '_');
		}
		
		pendingMsg = null;
		return msg;
	}
	
	static public void SocketOpened(ERStudyClient pStudy, JavaScriptObject ws)
	{
		EPVWeb.jsConsoleLog("Socket opened!");
		// The socket is stored before flushing, so later priority calls send directly instead of
		// queuing.
		pStudy.webSocket = ws;
		if (pStudy.pendingMsg != null) 
		{
			pStudy.WebSocketSend(ws, pStudy.pendingMsg);	
		}
		
		pStudy.pendingMsg = null;
	}
	
	static public void SocketError(ERStudyClient pStudy, int test_count)
	{
		// onerror passes 1 and an error reply from the server passes 2, so both fall back to HTTP
		// streaming.
		if (test_count <= 4)
		{
			EPVWeb.jsConsoleLog("Streaming over websockets failed.");
			pStudy.StartStreamingHTTP();
		}
		
		EPVWeb.jsConsoleLog("Testcount 4 exceded");
	}
	
	public native void WebSocketSend(JavaScriptObject ws, String msg)/*-{
		ws.send(msg);
	}-*/;
	
	/**
	 * The message is appended as a URL path segment. Each frame skips 8 bytes, then reads slice,
	 * image and block index as ASCII fields; the payload starts 8 bytes after them. A reply whose
	 * fields begin "0,0,0,0" closes the socket, sets status 3 and switches to HTTP.
	 */
	public native void ConnectToStreamingSocket(ERStudy pStudy, String msg, String strUrl) /*-{

				if (msg != null) {
					var l = strUrl.length;
					var c = strUrl.charAt(l - 1);
					if (c != '/') {
						strUrl = strUrl + '/';
					}

					strUrl += msg;
					var socket = new WebSocket(strUrl);
					socket.binaryType = "arraybuffer";

					socket.onopen = function() {
						@com.calretro.epvweb.client.ERStudyClient::SocketOpened(Lcom/calretro/epvweb/client/ERStudyClient;Lcom/google/gwt/core/client/JavaScriptObject;)(pStudy, socket);
					};

					socket.onerror = function() {
						//resend through http
						socket = null;
						pStudy.@com.calretro.epvweb.shared.ERStudy::status = 3;
						@com.calretro.epvweb.client.ERStudyClient::SocketError(Lcom/calretro/epvweb/client/ERStudyClient;I)(pStudy,1);
					};

					socket.onmessage = function(event) {
						var arrayBuffer = event.data;

						// Skip the first 8 bytes
						var dataView = new DataView(arrayBuffer, 8);
						var metaData = "" + String.fromCharCode(dataView.getUint8(0)) + ',';
						metaData = metaData + String.fromCharCode(dataView.getUint8(1));
						var contenttype = "0",
						idx = 0;
						if (String.fromCharCode(dataView.getUint8(2)) == ',') {
							idx = 3;
							metaData = metaData
									+ String.fromCharCode(dataView.getUint8(2));
						} else {
							idx = 4;
							contenttype = String.fromCharCode(dataView.getUint8(2)) + ","
									+ String.fromCharCode(dataView.getUint8(3));
							metaData = metaData
									+ String.fromCharCode(dataView.getUint8(2))
									+ String.fromCharCode(dataView.getUint8(3));
						}
						metaData = metaData + String.fromCharCode(dataView.getUint8(idx + 0));
						metaData = metaData + String.fromCharCode(dataView.getUint8(idx + 1));
						idx = idx + 2;
						if (String.fromCharCode(dataView.getUint8(idx + 0)) == ',') {
							idx = idx + 1;
							metaData = metaData + String.fromCharCode(dataView.getUint8(idx));
						} else {
							metaData = metaData + String.fromCharCode(dataView.getUint8(idx + 0));
							metaData = metaData + String.fromCharCode(dataView.getUint8(idx + 1));
							idx = idx + 2;
						}

						// handle error response and retry
						var error_resp = "0,0,0,0";
						if (metaData.substring(0, error_resp.length) === error_resp) {
							socket.close();
							pStudy.@com.calretro.epvweb.client.ERStudyClient::webSocket = null;
							pStudy.@com.calretro.epvweb.shared.ERStudy::status = 3;
							@com.calretro.epvweb.client.ERStudyClient::SocketError(Lcom/calretro/epvweb/client/ERStudyClient;I)(pStudy,2);
							return;
						}

						var metaDatas = metaData.split(',');
						var nSlice = parseInt(metaDatas[0]);
						var nImage = parseInt(metaDatas[1]);
						var block_idx = parseInt(metaDatas[2]);
						var tostart = idx + 8;

						arrayBuffer = arrayBuffer.slice(tostart, arrayBuffer.byteLength);
						
						@com.calretro.epvweb.client.ERStudyClient::BlockReceived(Lcom/calretro/epvweb/client/ERStudyClient;IIILcom/googlecode/gwtgl/array/ArrayBuffer;Ljava/lang/String;)(pStudy,nSlice,nImage,block_idx,arrayBuffer, contenttype);
					};
				}
	}-*/;
	
	public static native int getJettyPort()/*-{
			return $wnd.jetty_port;
	}-*/;
	
	/**
	 * Runs on readyState 3 and 4, so blocks are parsed from partial text and the last ones on
	 * completion. Each block has the slice digit at offset 5, the block digit at offset 9, then a
	 * NUL-terminated decimal length and the data. A short or incomplete block stops parsing until
	 * the next progress event.
	 */
	public native void DownloadOverHTTP(String url, ERStudy psearch, int nSearchID) /*-{
		var xmlhttp;
		if ($wnd.XMLHttpRequest) {
			// code for IE7+, Firefox, Chrome, Opera, Safari
			xmlhttp = new XMLHttpRequest();
		} else {
			// code for IE6, IE5
			xmlhttp = new ActiveXObject("Microsoft.XMLHTTP");
		}

		var urld = url;
		var pStudy = psearch;

		var handler = function(url, pImage) {

			return function() {

				if (xmlhttp.readyState == 3 || xmlhttp.readyState == 4) {

					//Read the response one block at a time
					var bIdLen = 5;
					var nResponseLen = xmlhttp.responseText.length;
					var nBufferStart = 0;
					var pImage = pStudy.@com.calretro.epvweb.shared.ERStudy::ImageByID(I)(nSearchID);
					while (nResponseLen >= nBufferStart + bIdLen && pImage != null) {
						var data = null;

						var nSlice = parseInt(xmlhttp.responseText
								.substring(nBufferStart + 5 + 0,
										nBufferStart + 5 + 1));

						var block_idx = parseInt(xmlhttp.responseText
								.substring(nBufferStart + 5 + 4,
										nBufferStart + 5 + 5));

						var endindex = xmlhttp.responseText.indexOf(
								String.fromCharCode(0), nBufferStart + 5 + 5);
						if (0 < endindex) {
							var lenstr = xmlhttp.responseText.substring(
									nBufferStart + 5 + 5 + 1, endindex);
							if (lenstr != null) {
								var len = parseInt(lenstr);
								var datastart = endindex + 1;
								if (len <= 0 || nResponseLen < datastart + len) {
									return;
								} else {
									data = xmlhttp.responseText.substr(
											datastart, len);
									nBufferStart = datastart + len;
								}
							}
						} else {
							// block header not complete yet
							return;
						}

						if (data != null) {
							@com.calretro.epvweb.client.ERStudyClient::BlockReceived(Lcom/calretro/epvweb/client/ERStudyClient;IIILcom/googlecode/gwtgl/array/ArrayBuffer;Ljava/lang/String;)(pStudy,nSlice,nSearchID,block_idx,null,data);
						}
					}//while there is data available
				}
			};
		}

		xmlhttp.onreadystatechange = handler(urld, pStudy);
		xmlhttp.open("GET", urld, true);
		xmlhttp.send();

	}-*/;
	
	JavaScriptObject webSocket = null;
	
	void StartStreamingWS()
	{	
		String url = "";
		
		// The "dud" URL means the socket host is taken from the page. Otherwise a stored protocol
		// longer than "http" selects wss.
		if (m_strURL.equals("dud"))
		{
			if( Window.Location.getProtocol().contains("s") )
			{
				url = url + "wss://";
			}
			else
			{
				url = url + "ws://";
			}
			
			getJettyPort();
			
			url = url + Window.Location.getHostName() + "/ws" + "/";
		}
		else
		{
			url = "ws";
			
			String port = null;
			if (m_strProtocol.length() > 4)
			{
				url = url + "s";
				port = m_strWSSPort;
			}
			else
			{
				port = m_strWSPort;
			}

			if (port == null || port.isEmpty())
			{
				port = getJettyPort() + "";
			}
			
			url = url + "://" + m_strServer + ":" + port + "/ws" + "/";
		}
		
		ConnectToStreamingSocket(this, "c" + GetStudyUID(), url);
	}
	
	void StartStreamingHTTP()
	{
		String url = "";
		String port = Window.Location.getPort();
		
		if( port != null && !port.isEmpty() )
		{
			port = ":" + port;
		}
		else
		{
			port = "";
		}
		
		url = Window.Location.getProtocol() + "//" + Window.Location.getHostName() + port + "/";
		
		url += "EPVWeb/epvweb/epv";
		
		url += "?cStudy=" + GetStudyUID();
		
		DownloadOverHTTP(url, this, -1);
	}
 
    public void StartImageStreaming()
    {
		if (ERHostCaps.SupportWebsocket())
		{
			// Only exceptions thrown while opening the socket are caught here; later socket
			// failures reach SocketError.
			try
			{
				StartStreamingWS();
			}
			catch(Exception ex)
			{
				EPVWeb.jsConsoleLog("Error while trying to stream through websocket, switching to http.");
				StartStreamingHTTP();
			}
		}
		else
		{
			StartStreamingHTTP();
		}
    }
    
    public void SelectorViewPriorities(int start, int end)
	{
    	if( webSocket != null )
		{
			WebSocketSend(webSocket, "s" + nOrdinal + "|" + start + "," + end );
		}
		else
		{
			// Only the latest message is held while the socket is closed; each call overwrites the
			// previous one.
			pendingMsg = "s" + nOrdinal + "|" + start + "," + end;
		}
	}
	
	public void ImageViewPriorities(int nSeries, int nImage)
    {
		if( webSocket != null )
		{
			WebSocketSend(webSocket, "i" + nSeries + "," + nImage );
		}
		else
		{
			pendingMsg = "i" + nSeries + "," + nImage;
		}
    }
	
	public void CombinedViewPriorities(ERArray<int[]> imgs)
    {	
		// Image pairs are flattened: nOrdinal 2 with [0,3] and [1,7] gives "g2|0,3,1,7". An empty
		// list gives "g2|".
		String msg = "g" + nOrdinal + "|";
		
		for (int k = 0; k < imgs.size(); k++)
		{
			msg += imgs.get(k)[0] + "," + imgs.get(k)[1];
			
			if( k != imgs.size() - 1)
			{
				msg += ",";
			}
		}
		
		if( webSocket != null )
		{
			WebSocketSend(webSocket, msg );
		}
		else
		{
			pendingMsg = msg;
		}
    }

}
