/*
 * Ties a document to one viewer connection, either a Jetty WebSocket session or an XHttp
 * connection id. PushBlock sends each image block as a text frame while the session is open.
 * Otherwise it keeps the block in a ring of PUMPSLOTS slots, which is read back through GetHeader,
 * GetData and GetLength. InitFromXML fills the studies through ERParserServer, InitAllImages
 * schedules every image's download on the document's scheduler, and PriorityMod turns a short
 * command into one of three priority changes.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.shared.ERArray;
import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERSchedulerST;
import com.calretro.epvweb.shared.ERTimeStamp;
import com.calretro.pacs.toolbox.ObjectDownloadStatistics;

import mellevex.util.Helper;

import java.io.IOException;
import java.util.Base64;

import org.eclipse.jetty.websocket.api.Session;

public class ERDocServer extends ERDoc 
{
	static int PUMPSLOTS = 5;
	/**
	 * A negative id means no XHttp connection; the connection tests below compare it with < 0.
	 */
	private int xhttp_conn_id = -1;
	private Session jettySession = null;

	public void SetXHttpConnection(int conn_id)
	{
		xhttp_conn_id = conn_id;
	}
	
	public int GetXHttpConnection()
	{
		return xhttp_conn_id;
	}
	
	public void setWebSocketSession(Session jettySession) {
		this.jettySession = jettySession;
	}
	
	/**
	 * True only for the stored session with no XHttp id set, so a null argument matches when no
	 * session is stored.
	 */
	public boolean isWSConnected(Session jettySession)
	{
		return 
				this.jettySession == jettySession &&
				xhttp_conn_id < 0;
	}

	public boolean isUnconnected() 
	{
		return 
				jettySession == null &&
				xhttp_conn_id < 0;
	}

	public boolean isXHttpConnected(int conn_id)
	{
		return
				jettySession == null &&
				xhttp_conn_id == conn_id;
	}

	public boolean isWSConnected()
	{
		return jettySession != null;
	}

	class SendBufferEntry {
		public String header;
		public byte[] data;
		public int length;	
	};

	//-----------------------------------------------------------------------
	//  Queue used to buffer data prepared but not sent across the wire
	//-----------------------------------------------------------------------
	class SendBuffer 
	{
		int nextPut = 0;		// where to write next input
		int nextGet = 0;		// where to read for next output
		SendBufferEntry slots[] = null;

		public SendBuffer () 
		{
			slots = new SendBufferEntry[PUMPSLOTS];
			for (int i=0; i<PUMPSLOTS; i++) 
			{
				slots[i] = new SendBufferEntry();
			}
		}

		public void Put(String header, byte[] data, int length) {
			slots[nextPut].header = header;
			slots[nextPut].data = data;	// do not release "data", we just keep references
			slots[nextPut].length = length; 
			nextPut = ++nextPut % PUMPSLOTS;
		}

		/**
		 * GetHeader and GetData read the current slot without moving on, while GetLength moves on,
		 * so GetLength must be called last for each entry.
		 */
		public String GetHeader() { return slots[nextGet].header; }
		public byte[] GetData() { return slots[nextGet].data; }	
		public int GetLength() 
		{	
			int ret = slots[nextGet].length; 
			nextGet = ++nextGet % PUMPSLOTS; 
			// When the read index reaches the write index, the length is replaced by -2000. For
			// example, after one Put into slot 0, nextPut is 1; GetLength then moves nextGet to 1
			// and returns -2000.
			if (nextGet==nextPut) return -2000;  // OK, still pumping
			return ret;
		} 
	}

	public SendBuffer OutBuffer = new SendBuffer();
	public ERSchedulerST sch;
	public ERTimeStamp timeStamp = new ERTimeStamp();

	public ERDocServer() {
		sch = new ERPumpScheduler(PUMPSLOTS, this);
	}
	
	public void PushBlock(String header, byte[] data) 
	{
		// A session that is stored but closed also falls through to the buffer.
		if( jettySession!=null && jettySession.isOpen() )
		{
			try 
			{
				// one text frame "series,image,block,<base64 of the tile>", the form the client's socket parses
				EpvJetty9WebSocketImpl.sendString( jettySession, header + "," + Base64.getEncoder().encodeToString(data) );
			} 
			catch (IOException e) 
			{
				// On a send error the block is logged and dropped, not buffered.
				System.out.println("ws: Error pumping block " + header);
				e.printStackTrace();
			}
				
		}
		else
			OutBuffer.Put(header, data, data.length);
	}
	
	public boolean InitFromXML(String xml, String strServerID) 
	{
		m_Studies.clear(); // a document read again (key-image mode on or off) holds the description once
		ERParserServer parser = new ERParserServer(this, strServerID);

		if (!parser.parse(xml)) return false;

		return NumStudies() > 0;		
	}

	public void InitAllImages(String imageID) 
	{
		for (int i =0; i < NumStudies(); i++) 
		{
			// Every series of a study runs FindPIPs before any of them readjusts priorities and
			// schedules downloads.
			for (int j = 0; j < GetStudy(i).NumSeries(); j++)
				GetStudy(i).GetSeries(j).FindPIPs();

			for (int j = 0; j < GetStudy(i).NumSeries(); j++) 
			{
				GetStudy(i).GetSeries(j).ReadjustImgPriorities(0);

				for (int k = 0; k < GetStudy(i).GetSeries(j).NumImages(); k++) 
				{
					ObjectDownloadStatistics.getInstance().add(1);	// we know this is a leaf node

					GetStudy(i).GetSeries(j).GetImage(k).InitThumb();
					GetStudy(i).GetSeries(j).GetImage(k).ScheduleDownload(imageID);
				}
			}
		}		
	}

	/**********************************************************************************************
	*
	*	schedule non-linear image priority mods based on where user click on episode class
	*
	**********************************************************************************************/

	public void PriorityMod(String primod, char separator)
	{
		// Null or empty input is ignored, as is any leading letter other than i, s or g. A
		// non-numeric field throws NumberFormatException out of this method.
		if (primod == null || primod.isEmpty())	return;

		switch (primod.charAt(0)) 
		{
			// Form i<series><sep><image>, always in study 0: "i3,7" with ',' gives series 3, image
			// 7.
			case 'i':
				String pri = primod.substring(1);
				int comma = pri.indexOf(separator);
				int nSeries = Integer.parseInt(pri.substring(0, comma));
				int nImage = Integer.parseInt(pri.substring(comma+1));
				
				ImageViewPriorities(0, nSeries, nImage);
				break;
				
			case 's':
				pri = primod.substring(1);
				int nStudy = pri.indexOf("|") < 0 ? 0 : Integer.parseInt(pri.substring(0,pri.indexOf("|"))); // the viewer's ERDocClient sends no study
				// With no '|', indexOf gives -1 and the substring starts at 0. So "s10,20" is
				// study 0, images 10 to 20, and "s2|10,20" is study 2.
				pri = pri.substring(pri.indexOf("|")+1);
				comma = pri.indexOf(separator);
				int nStart = Integer.parseInt(pri.substring(0,comma));
				int nEnd = Integer.parseInt(pri.substring(comma+1));
				
				SelectorViewPriorities(nStudy,nStart,nEnd);
				break;
				
			// Form g<study>|<series><sep><image>...: "g1|2,5,3,8" with ',' yields {1,1}, {2,5},
			// {3,8}, where the first entry carries the study twice.
			case 'g':
				ERArray<int[]> data = new ERArray<int[]>();
				pri = primod.substring(1);
				 nStudy = Integer.parseInt(pri.substring(0, pri.indexOf("|")));
				data.add(new int[]{nStudy, nStudy});
				
				pri = pri.substring(pri.indexOf("|")+1);
				while (pri.indexOf(separator) != -1) {
					nSeries = Integer.parseInt( pri.substring(0, pri.indexOf(separator)) );
					
					pri = pri.substring(pri.indexOf(separator)+1);
					// The last image number runs to the end of the string; pri then holds no
					// separator, which ends the loop.
					if (pri.indexOf(separator)==-1)
						nImage = Integer.parseInt(pri);
					else {
						nImage = Integer.parseInt(pri.substring(0, pri.indexOf(separator)));
						pri = pri.substring(pri.indexOf(separator)+1);
					}
					data.add(new int[]{nSeries, nImage});
				}
				
				CombinedViewPriorities(data);
				break;
				
		}
	}
	
	
	public void log(String s)
	{
		Helper.DEBUG("EPVWEB " + s);
	}

}
