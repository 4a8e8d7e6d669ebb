package com.calretro.epvweb.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.RequiresResize;

/**
 * Holds the drawing canvas. When it is put on the page, and once the page is laid out, and whenever the layout around it changes
 * (the window is resized, the report slides in or out), it hands its size to EPVWeb.resizeCanvas.
 */
public class ERWebGLPanel extends HTMLPanel implements RequiresResize {

	final EPVWeb app;

	public ERWebGLPanel(String html, EPVWeb app) {
		super(html);
		this.app = app;
	}

	@Override
	protected void onLoad() {
		super.onLoad();
		// At once, so EPVWeb has its canvas when it goes on to set it up; the size follows below.
		app.resizeCanvas(getOffsetWidth(), getOffsetHeight());
		onResize();
	}

	@Override
	public void onResize() {
		// Deferred, so the layout panels have placed this panel before its size is read.
		Scheduler.get().scheduleDeferred(new ScheduledCommand() {
			@Override
			public void execute() {
				app.resizeCanvas(getOffsetWidth(), getOffsetHeight());
			}
		});
	}
}
