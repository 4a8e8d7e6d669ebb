/*
 * Drives the viewer's header bar, which is made of page elements found by id: patient and
 * procedure text, a notification area and the warning, report, help and close buttons. The
 * constructor wraps those elements and wires touch, click and hover handlers that call back into
 * the owning EPVWeb and its help object. The Set...ViewData methods cache study or image values in
 * fields and rebuild the text from them. The study view and the image view both write the same
 * ProcedureInfo element, so whichever ran last decides what it shows.
 */
package com.calretro.epvweb.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.dom.client.TouchCancelEvent;
import com.google.gwt.event.dom.client.TouchCancelHandler;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTML;

public class ERHeader extends HTML {
    
    /**
     * Suppresses the browser's default handling of touch start, move and cancel, which also keeps
     * the browser from turning a touch into an emulated click. Each button's touchend handler runs
     * the action itself, and its click handler serves the mouse.
     */
    private class DefaultTouchy implements TouchStartHandler, TouchMoveHandler, TouchCancelHandler {
    	@Override
    	public void onTouchCancel(TouchCancelEvent event) { event.preventDefault(); }
    	@Override
    	public void onTouchMove(TouchMoveEvent event) { event.preventDefault(); }
		@Override
		public void onTouchStart(TouchStartEvent event) { event.preventDefault(); }    	
    };

    private final DefaultTouchy defaultTouch = new DefaultTouchy();

	EPVWeb parentApp;
	HTML demographics;
	HTML information;
	HTML notifications;
	HTML btnWarn;
	HTML btnReport;
	HTML btnHelp;
	HTML btnClose;

	String patient;
	String studytime;
	String studydesc;
	String patientdob;
	String patientage;
	String patientsex;
	String accn;
	int numseries;
	
	String modality;
	String  seriesdesc;
	int currentseries;
	int numimages;
	
	public ERHeader(String divid, EPVWeb app)
	{
		// The header and its parts must already exist in the page under these ids; the widget only
		// wraps them.
		super(DOM.getElementById(divid));
		parentApp = app;
		
		demographics = HTML.wrap(DOM.getElementById("PatientInfo"));		
		information  = HTML.wrap(DOM.getElementById("ProcedureInfo"));
		notifications = HTML.wrap(DOM.getElementById("Notifications"));
		btnWarn      = HTML.wrap(DOM.getElementById("btnWarn"));
		btnReport    = HTML.wrap(DOM.getElementById("btnReport"));
		btnHelp      = HTML.wrap(DOM.getElementById("btnHelp"));
		btnClose     = HTML.wrap(DOM.getElementById("btnClose"));
		
		addTouchMoveHandler(defaultTouch);
		addTouchStartHandler(defaultTouch);
		addTouchCancelHandler(defaultTouch);
		addTouchEndHandler( new TouchEndHandler() {
			@Override
			public void onTouchEnd(TouchEndEvent event) 
			{
				event.preventDefault();
			}
		});
		addMouseOverHandler( new MouseOverHandler() {
			@Override
			public void onMouseOver(MouseOverEvent event) 
			{							
				// Any pointer over the header hides dynamic help.
				parentApp.help.HideDynamicHelp();
			}
		});
		
		btnReport.addTouchMoveHandler(defaultTouch);
		btnReport.addTouchStartHandler(defaultTouch);
		btnReport.addTouchCancelHandler(defaultTouch);
		
		btnReport.addTouchEndHandler( new TouchEndHandler() {
			@Override
			public void onTouchEnd(TouchEndEvent event) 
			{							
				parentApp.ToggleReport();
				event.preventDefault();
			}
		});
		btnReport.addClickHandler( new ClickHandler(){
			@Override
			public void onClick(ClickEvent event) 
			{
				parentApp.ToggleReport();
			}
			
		});
		
		btnHelp.addTouchMoveHandler(defaultTouch);
		btnHelp.addTouchStartHandler(defaultTouch);
		btnHelp.addTouchCancelHandler(defaultTouch);
		
		btnHelp.addTouchEndHandler( new TouchEndHandler() {
			@Override
			public void onTouchEnd(TouchEndEvent event) 
			{							
				// A single tap or click only schedules the help object's singleClickTimer for the
				// double-click interval. A double click within that time cancels the timer and
				// toggles dynamic help instead, so a double click does not also run the
				// single-click action.
				parentApp.help.singleClickTimer.schedule((int) ERViewController.fDoubleClickTime);
				event.preventDefault();
			}
		});
		btnHelp.addClickHandler( new ClickHandler(){
			@Override
			public void onClick(ClickEvent event) 
			{
				parentApp.help.singleClickTimer.schedule((int) ERViewController.fDoubleClickTime);
			}
			
		});
		btnHelp.addDoubleClickHandler( new DoubleClickHandler(){
			@Override
			public void onDoubleClick(DoubleClickEvent event) 
			{
				parentApp.help.singleClickTimer.cancel();
				parentApp.help.ToggleDynamicHelp();
				UpdateHelpIcon();
			}
			
		});
		
		btnHelp.addMouseOutHandler( new MouseOutHandler() {
			@Override
			public void onMouseOut(MouseOutEvent event) 
			{							
				// Leaving the button drops the rollover image and shows the lit or off icon that
				// matches whether dynamic help is enabled.
				UpdateHelpIcon();
			}
		});
		
		btnHelp.addMouseOverHandler( new MouseOverHandler() {
			@Override
			public void onMouseOver(MouseOverEvent event) 
			{							
				DOM.getElementById("btnHelp").getStyle().setBackgroundImage("url(\"images/button_help_rollover.png\")");
			}
		});
		
		btnClose.addTouchMoveHandler(defaultTouch);
		btnClose.addTouchStartHandler(defaultTouch);
		btnClose.addTouchCancelHandler(defaultTouch);
		
		btnClose.addTouchEndHandler( new TouchEndHandler() {
			@Override
			public void onTouchEnd(TouchEndEvent event) 
			{							
				event.preventDefault();
				EPVWeb.closeViewer();
			}
		});
		btnClose.addClickHandler( new ClickHandler(){
			@Override
			public void onClick(ClickEvent event) 
			{
				EPVWeb.closeViewer();
			}
			
		});
		
		btnWarn.addTouchMoveHandler(defaultTouch);
		btnWarn.addTouchStartHandler(defaultTouch);
		btnWarn.addTouchCancelHandler(defaultTouch);
		
		btnWarn.addTouchEndHandler( new TouchEndHandler() {
			@Override
			public void onTouchEnd(TouchEndEvent event) 
			{							
				ShowWarnings();
				event.preventDefault();
			}
		});
		btnWarn.addClickHandler( new ClickHandler(){
			@Override
			public void onClick(ClickEvent event) 
			{
				ShowWarnings();
			}
			
		});
		btnWarn.addMouseOutHandler( new MouseOutHandler() {
			@Override
			public void onMouseOut(MouseOutEvent event) 
			{							
				// Leaving the button drops the hover image and restores the icon that matches the
				// current warning state.
				UpdateWarnIcon();
			}
		});
		
		btnWarn.addMouseOverHandler( new MouseOverHandler() {
			@Override
			public void onMouseOver(MouseOverEvent event) 
			{							
				DOM.getElementById("btnWarn").getStyle().setBackgroundImage("url(\"images/button_warn_on.png\")");
			}
		});
		
	}
	/**
	 * With no help object yet, the icon shows as off.
	 */
	void UpdateHelpIcon() {
		if (parentApp.help != null)
			LightUpHelpIcon(parentApp.help.bDynamicHelpEnabled);
		else
			LightUpHelpIcon(false);
	}
	public void LightUpHelpIcon(boolean bOn)
	{
		if(bOn)
			DOM.getElementById("btnHelp").getStyle().setBackgroundImage("url(\"images/button_help_rollover.png\")");
		else
			DOM.getElementById("btnHelp").getStyle().setBackgroundImage("url(\"images/button_help_off.png\")");
	}
	
	/**
	 * A warning state of 0 hides the button. A positive state lights it, and any other non-zero
	 * state shows it unlit.
	 */
	void UpdateWarnIcon() {
		btnWarn.setVisible(EPVWeb.WarningState()!=0);
		if (EPVWeb.WarningState()>0)
			LightUpWarnIcon(true);
		else
			LightUpWarnIcon(false);
	}
	
	public void LightUpWarnIcon(boolean bOn)
	{
		if(bOn)
			DOM.getElementById("btnWarn").getStyle().setBackgroundImage("url(\"images/button_warn_on.png\")");
		else
			DOM.getElementById("btnWarn").getStyle().setBackgroundImage("url(\"images/button_warn_off.png\")");
	}
	
	public void ShowWarnings()
	{
		// The warnings are shown first and then acknowledged, and only after that is the icon
		// refreshed, so it reflects the acknowledged state.
		Window.alert(EPVWeb.GetWarnings());
		EPVWeb.AcknowledgeWarnings();
		UpdateWarnIcon();
	}
	
	/**
	 * The fields are kept so that UpdateStudyView, and later UpdateImageView, which reuses
	 * studytime and numseries, can rebuild the text without the caller passing the values again.
	 */
	public void SetStudyViewData(String _patient, String _time, int num, String _desc, String _dob, String _accn, String _age,
			String _sex)
	{
		patient = _patient;
		studytime = _time;
		numseries = num;
		studydesc = _desc;
		patientdob = _dob;
		patientage = _age;
		patientsex = _sex;
		accn = _accn;
		
		UpdateStudyView();		
	}
	
	/**
	 * Fills PatientInfo with the name in bold, then birth date, age and sex, then the accession
	 * number, and ProcedureInfo with the description, time and series count, for example "3
	 * Series".
	 */
	public void UpdateStudyView() 
	{

		demographics.setHTML(
		new StringBuilder()
			.append("<b>")
			.append(escapeText(patient))
			.append("</b>")
			.append("<br>")
			.append(escapeText(patientdob))
			.append(" ")
			.append(escapeText(patientage))
			.append(" ")
			.append(escapeText(patientsex))
			.append("<br>")
			.append(escapeText(accn))
			.toString());
		
		information.setHTML(new StringBuilder().append("<b>").append(escapeText(studydesc)).append("</b>")
			.append("<br>")
			.append(escapeText(studytime))
			.append("<br>")
			.append(Integer.toString(numseries))
			.append(" Series").toString());
	}
	
	public void SetImageViewData(String _mod, String _desc, int _current, int _images)
	{
		modality = _mod;
		seriesdesc = _desc;
		currentseries = _current;
		numimages = _images;
		
		UpdateImageView();
	}
	
	/**
	 * currentseries counts from zero and is shown from one, and "s" is added only when there is
	 * more than one image. For example currentseries 0, numseries 3 and numimages 1 give "Series
	 * 1/3 (1 Image)", and 0 images give "0 Image".
	 */
	public void UpdateImageView()
	{
		information.setHTML(new StringBuilder().append("<b>").append(escapeText(studytime)).append("</b>")
			.append("<br>")
			.append("Series ")
			.append(Integer.toString(currentseries+1))
			.append("/")
			.append(Integer.toString(numseries))
			.append(" (")
			.append(Integer.toString(numimages))
			.append(" Image")
			.append((numimages>1) ? "s" : "")
			.append(")")
			.append("<br>")
			.append("<b>")
			.append(escapeText(modality))
			.append("</b> ") 
			.append(escapeText(seriesdesc)).toString());
	}
	
	private static String escapeText(String s)
	{
		// String.valueOf turns a field that was never set into the text "null", which is then
		// escaped and shown.
		return SafeHtmlUtils.htmlEscape(String.valueOf(s));
	}
	
	public void UpdateNotification()
	{
		// The shared ERViewMobile.notice is shown below two line breaks, and a null notice empties
		// the area.
		if (ERViewMobile.notice != null)
			notifications.setHTML("<br><br>" + ERViewMobile.notice);
		else
			notifications.setHTML("");
	}
}
