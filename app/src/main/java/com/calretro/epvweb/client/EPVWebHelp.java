package com.calretro.epvweb.client;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.HTML;

/**
 * The help overlay (shown and hidden by the help button or a click while shown) and the dynamic
 * help: while enabled (double click on the help button), a tip tells what the hot spot under the
 * mouse does.
 */
public class EPVWebHelp {

	final EPVWeb app;
	boolean bShowHelp = false;
	boolean bDynamicHelpEnabled = false;
	HTML helpPanel = null;
	HTML tip = null;

	/** The help button's single click, run once the double-click time has passed without a second click. */
	final Timer singleClickTimer = new Timer() {
		@Override
		public void run() {
			ToggleHelp();
		}
	};

	static final String HELP =
		"<h3>Web Viewer help</h3>"
		+ "<b>Study view</b>: click or double click a series to open it; drag or use the wheel to scroll the series.<br>"
		+ "<b>Image view</b>: wheel or drag along the left edge to step through the images; "
		+ "right drag changes window/level, a right double click inverts it; "
		+ "both buttons drag to zoom, left drag pans; drag along the top edge to rotate; "
		+ "double click near an edge to flip, elsewhere to reset the view; "
		+ "click the left or right edge for the previous or next series and a corner to go back to the study view; "
		+ "click a ruler to move it, double click it to reset it; double click a localizer to show it in the corner.<br>"
		+ "<b>Header</b>: Report shows or hides the report, Help shows this help (a double click turns the "
		+ "dynamic help on and off), Close closes the viewer.<br><br>Click anywhere to close the help.";

	public EPVWebHelp(EPVWeb app) {
		this.app = app;
	}

	public void ToggleHelp() {
		if (bShowHelp) {
			HideHelp(false);
			return;
		}
		HideDynamicHelp();
		helpPanel = new HTML(HELP);
		helpPanel.setStyleName("helpPanel");
		helpPanel.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				HideHelp(false);
			}
		});
		app.hostPanel.add(helpPanel);
		app.hostPanel.setWidgetLeftRight(helpPanel, 40, Style.Unit.PX, 40, Style.Unit.PX);
		app.hostPanel.setWidgetTopBottom(helpPanel, 40, Style.Unit.PX, 40, Style.Unit.PX);
		bShowHelp = true;
	}

	/** Hides the help overlay, and with bDynamic also turns the dynamic help off. */
	public void HideHelp(boolean bDynamic) {
		if (helpPanel != null) {
			app.hostPanel.remove(helpPanel);
			helpPanel = null;
		}
		bShowHelp = false;
		if (bDynamic) {
			bDynamicHelpEnabled = false;
			HideDynamicHelp();
		}
	}

	public void ToggleDynamicHelp() {
		bDynamicHelpEnabled = !bDynamicHelpEnabled;
		if (!bDynamicHelpEnabled)
			HideDynamicHelp();
	}

	/** What the hot spots of ERViewController.OnHotSpot do. */
	static String HotSpotText(int nHotSpot) {
		switch (nHotSpot) {
		case 20: return "Drag: step through the images. Click: previous series. Double click: flip horizontally.";
		case 25: return "Click: next series. Double click: flip horizontally.";
		case 30: return "Drag: rotate. Double click: flip vertically.";
		case 35: return "Double click: flip vertically.";
		case 40: return "Drag: move the ruler end. Double click: reset the ruler.";
		case 50: return "Double click: show this localizer.";
		case 55: return "Click: pick a slice on the localizer. Double click: hide it.";
		case 60:
		case 65: return "Click: back to the study view.";
		}
		return "Drag: measure with the ruler.";
	}

	public void ShowDynamicHelp(int x, int y, int nHotSpot) {
		if (!bDynamicHelpEnabled || bShowHelp)
			return;
		if (tip == null) {
			tip = new HTML();
			tip.setStyleName("dynamicHelp");
			app.hostPanel.add(tip);
		}
		tip.setText(HotSpotText(nHotSpot));
		app.hostPanel.setWidgetLeftWidth(tip, x + 16, Style.Unit.PX, 260, Style.Unit.PX);
		app.hostPanel.setWidgetTopHeight(tip, y + 16, Style.Unit.PX, 40, Style.Unit.PX);
	}

	public void HideDynamicHelp() {
		if (tip != null) {
			app.hostPanel.remove(tip);
			tip = null;
		}
	}
}
