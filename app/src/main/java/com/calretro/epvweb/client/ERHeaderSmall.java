/*
 * Fills a small study header from page elements whose ids end in the study number, e.g.
 * PatientInfo1 for study 1. SetStudyViewData stores patient and study values and renders both
 * panels. SetImageViewData then overwrites only the procedure panel with the current series
 * position. Clicking the report element calls the viewer's ToggleReport.
 */
package com.calretro.epvweb.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.HTML;

public class ERHeaderSmall extends HTML
{
	 Element element;
	 EPVWeb par;
	 HTML DemoG;
	 HTML Infos;
	 HTML rpt;
	 String patient;
	 String studytime;
	 String studydesc;
	 String patientdob;
	 String patientage;
	 String patientsex;
	 String accn;
	 
	 int nSeries;
	 String seriesmod;
	 String SeriesDesc;
	 int currentseries;
	 int nImages;
	 
	 public ERHeaderSmall(String targetdiv, EPVWeb pEPV, int nStudyToLoad)
	 {
		 super(DOM.getElementById(targetdiv + nStudyToLoad));
		 
		 par = pEPV;
		 
		 DemoG = HTML.wrap(DOM.getElementById("PatientInfo" + nStudyToLoad));
		 Infos = HTML.wrap(DOM.getElementById("ProcedureInfo" + nStudyToLoad));
		 
		 rpt = HTML.wrap(DOM.getElementById("btnReport" + nStudyToLoad));
	     rpt.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                par.ToggleReport();
            }
		 }); 
	 }	 
	 
	 public void SetStudyViewData(String patientname, String studydate, int nNbSeries, String desc, String dob, String accession, String age, String sex)
	 {
		patient = patientname;
		studytime = studydate;
		nSeries = nNbSeries;
		studydesc = desc;
		patientdob = dob;
		patientage = age;
		patientsex = sex;
		accn = accession;
		
		UpdateStudyView();
	 }
	 
	 public void UpdateStudyView()
	 {
		// Every field passes through esc, so names or descriptions containing markup show as plain
		// text.
		DemoG.setHTML("<b>" + esc(patient) + "</b><br>" + esc(patientdob) + " " + esc(patientage) + " " + esc(patientsex) + "<br>" + esc(accn));
		Infos.setHTML("<b>" + esc(studydesc) + "</b><br>" + esc(studytime) + "<br>" + Integer.toString(nSeries) + " Series");
	 }
	 
	 private static String esc(String s)
	 {
		 // String.valueOf turns a null field into the text "null", so unset values print that word
		 // instead of throwing.
		 return SafeHtmlUtils.htmlEscape(String.valueOf(s));
	 }
	 
	 public void SetImageViewData(String Mod,String desc, int ordinal, int images)
	 {
		 seriesmod = Mod;
		 SeriesDesc = desc;
		 currentseries = ordinal;
		 nImages = images;
		 
		 UpdateImageView();
	 }
	 
	 public void UpdateImageView()
	 {
		 // nSeries and studytime come from SetStudyViewData, so call it first. The ordinal is
		 // zero-based: ordinal 0 of 3 series with 1 image shows "Series 1/3 (1 Image)".
		 Infos.setHTML("<b>" + esc(studytime) + "</b><br>" + "Series " + Integer.toString(currentseries + 1) + "/" + Integer.toString(nSeries) + " (" + Integer.toString(nImages) + " Image" + ( nImages > 1 ? "s" : "" ) + ")<br>" + "<b>" + esc(seriesmod) + "</b> " + esc(SeriesDesc) );
	 }
}
