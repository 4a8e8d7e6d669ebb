package com.calretro.epvweb.server;

import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.ERSchedulerST;
import com.calretro.epvweb.shared.JTextureManager;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;

/**
 * An image on the server: its blocks are pumped to the client by ERImagePumpTasks, one block a
 * task, on its document's scheduler.
 */
public class ERImageServer extends ERImage {

	public ERImageServer(JTextureManager _tm, int n, String sUID, String sFN, int w, int h, float ri,
			float rs, Vector3f res, int nBytes, int iFrameRef, Vector3f pos,
			Matrix4x4f ori, float win, float lev, boolean bNoMetrics) {
		super(_tm, n, sUID, sFN, w, h, ri, rs, res, nBytes, iFrameRef, pos, ori, win, lev, bNoMetrics);
	}

	@Override
	public ERImage factory(int n, String sUID, String sFN, int w, int h, float ri,
			float rs, Vector3f res, int nBytes, int iFrameRef, Vector3f pos,
			Matrix4x4f ori, float win, float lev, boolean bNoMetrics) {
		return new ERImageServer(TM, n, sUID, sFN, w, h, ri, rs, res, nBytes, iFrameRef, pos, ori, win, lev, bNoMetrics);
	}

	public ERDocServer GetParentDoc() {
		return (ERDocServer)GetParentSeries().GetParentStudy().GetParentDoc();
	}

	@Override
	public void ScheduleDownload() {
		ScheduleDownload(GetParentDoc().sch);
	}

	/** Queues the task that pumps the next block; it runs as the image's priority says. */
	public void ScheduleDownload(ERSchedulerST sch) {
		m_pDownloadTask = new ERImagePumpTask(this, -m_nPriority);
		sch.AddTask(m_pDownloadTask);
	}
}
