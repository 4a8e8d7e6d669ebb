/*
 * Sends one block of an image per run. Run takes the next block, pumps it, and queues a fresh task
 * on the same scheduler while more blocks remain. Finished reports completion once none do.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.shared.ERSchedulable;
import com.calretro.epvweb.shared.JTextureBlock;

public class ERImagePumpTask extends ERSchedulable 
{
	ERImageServer img;
	JTextureBlock textureBlock;

	public ERImagePumpTask(ERImageServer _img, int priority) { img = _img; m_nPriority = priority; }

	void PumpBlock(JTextureBlock tb) 
	{
		// Status 0 marks an unsent block; setting it to 1 first means the block is pumped only
		// once.
		if (tb.status == 0) 
		{
			tb.status = 1;
			String imgPath = img.AssembleFrameRequest();
			int x = (int)tb.tile_pos.x, y = (int)tb.tile_pos.y, w = (int)tb.texture_size.x, h = (int)tb.texture_size.y;
			String header = "";
			header = Integer.toString(img.GetParentSeries().nOrdinal);		header += "," ;
			header += Integer.toString(img.nOrdinal);					header += ",";
			int nCnk = tb.ordinal;
			if (img.IsThumb()) 
				nCnk = -(100 + nCnk);
			header += (Integer.toString(nCnk));

			ERDocServer doc = img.GetParentDoc();
			// Without a WebSocket the tile is cut at a fixed 128 by 128.
			if (!doc.isWSConnected()) 	{ h = 128; w = 128; }

			byte[] data = ERFrameTiler.GetBytes(imgPath, x, y, w, h);
			if (data==null || data.length<1)
				System.out.println("ws: Error fetching tile " + header);
			doc.PushBlock(header, data); 

		}
	}

	public void Run() 
	{
		textureBlock = img.GetNextBlockToDownload();		
		if (textureBlock != null) {	PumpBlock(textureBlock); }
		if (img.MoreToDownload()) img.ScheduleDownload(m_pScheduler);
		Finished();
	}

	@Override
	public void Finished() {
		if (!img.MoreToDownload())	img.DownloadComplete();			
	}

}
