package com.calretro.epvweb.server;

import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERSchedulerST;
import com.calretro.epvweb.shared.ERTimeStamp;

import java.io.IOException;

import org.eclipse.jetty.websocket.WebSocket;

public class ERDocServer extends ERDoc {
	
	static int PUMPSLOTS = 5;
	
	private WebSocket.Connection ws_connection = null;
	private int xhttp_conn_id = -1;
	
	public void SetWSConnection(WebSocket.Connection _connection) {
		ws_connection = _connection;
	}
	
	public void SetXHttpConnection(int conn_id) {
		xhttp_conn_id = conn_id;
	}
	
	public int GetXHttpConnection() { 
		return xhttp_conn_id;
	}
	
	public boolean Unconnected() {
		if (ws_connection == null && xhttp_conn_id < 0) return true;
		return false;
	}

	public boolean XHttpConnected(int conn_id) {
		if (ws_connection == null && xhttp_conn_id == conn_id) return true;
		return false;
	}
	
	public boolean WSConnected(WebSocket.Connection _connection) {
		if (ws_connection == _connection && xhttp_conn_id < 0) return true;
		return false;
	}
	
	public boolean IsWSConnected() {
		if (ws_connection != null) return true;
		return false;
	}
	
	class SendBufferEntry {
		public String header;
		public byte[] data;
		public int length;
	}
	
	class SendBuffer {
		int nextPut = 0;
		int nextGet = 0;
		SendBufferEntry [] slots = null;
		
		public SendBuffer() {
			slots = new SendBufferEntry[PUMPSLOTS];
			for (int i=0; i < PUMPSLOTS; i++)
				slots[i] = new SendBufferEntry();
		}
		
		public void Put(String header, byte[] data, int length) {
			slots[nextPut].header = header;
			slots[nextPut].data = data;			
			slots[nextPut].length = length;
			nextPut = (nextPut + 1) % PUMPSLOTS;
		}
		
		public String GetHeader() {
			return slots[nextGet].header;
		}
		
		public byte[] GetData() {
			return slots[nextGet].data;			
		}
		
		public int GetLength() {
			int ret = slots[nextGet].length;	
			nextGet = (nextGet + 1) % PUMPSLOTS;
			if (nextGet == nextPut) return -2000;
			return ret;
		}
	}
	
	public SendBuffer OutBuffer = new SendBuffer();
	
	public ERSchedulerST sch;
	public ERTimeStamp timeStamp = new ERTimeStamp();

	public ERDocServer(String strFullURL) {
		super(strFullURL);
		sch = new ERPumpScheduler(PUMPSLOTS, this);
	}	
	
	public void PushBlock(String header, byte [] data) {
		if (ws_connection != null) {
			try {
				ws_connection.sendMessage(header);
				ws_connection.sendMessage(data, 0, data.length);
		    } catch (IOException e) {
		    	System.out.println("ws: Error pumping block " + header);
		    	e.printStackTrace();
			}
		} else
			OutBuffer.Put(header, data, data.length);
	}
	
	@Override
	public boolean InitFromXML(String xml, String strServerID) {
		ERParserServer parser = new ERParserServer(this, strServerID);
		if (!parser.parse(xml))
			return false;
		if (NumStudies() > 0) return true;
		else return false;
	}	
	
	public void PrioirtyMod(String primod, char separator) {
		if (primod == null || primod.isEmpty()) return;
		
		switch (primod.charAt(0)) {
		case 'i':				
			String pri = primod.substring(1);
							
			int comma = pri.indexOf(separator);
			int nSeries = Integer.parseInt(pri.substring(0, comma));
			int nImage = Integer.parseInt(pri.substring(comma+1));

			this.ImageViewPriorities(0, nSeries, nImage);
			break;

		case 's':
			pri = primod.substring(1);
							
			comma = pri.indexOf(separator);
			int nStart = Integer.parseInt(pri.substring(0, comma));
			int nEnd = Integer.parseInt(pri.substring(comma+1));

			this.SelectorViewPriorities(0, nStart, nEnd);
			break;					

		}
		
	}
	

}
