package com.calretro.epvweb.server;

import com.calretro.epvweb.shared.ERSchedulerST;

/**
 * The document's pump: at most slots blocks are on their way to the client at once (a slot is
 * freed by the client's 'r' or its next HTTP request), and nothing is pumped before a websocket
 * or an HTTP connection claims the document.
 */
public class ERPumpScheduler extends ERSchedulerST {
	ERDocServer doc;

	public ERPumpScheduler(int slots, ERDocServer _doc) {
		super(slots);
		doc = _doc;
	}

	@Override
	public synchronized void StartNextTask() {
		if (!doc.isUnconnected())
			super.StartNextTask();
	}
}
