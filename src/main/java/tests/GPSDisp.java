package tests;

import meldaren.ResourceBundle;
import meldaren.Tools;
import meldaren.gpsbt.GPS;
import meldaren.gpsbt.GpsListener;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/* This class displays the GPS information.
 * First, it asks you to connect to GPS,
 * then is shows details about the GPS */

public class GPSDisp extends Canvas implements GpsListener, CommandListener {
	
	/** Reference to the display, for changing screens */
	private Display display;

	/** Reference to the next displayable */
	private Displayable nextDisplayable;

	/** GPS object */
	private GPS gps;

	/** Does the GPS search near devices */
	private boolean searchingDevices;

	/** Command to connect GPS */
	private Command cmdConnectGPS;

	/** Command Back */
	private Command cmdBack;

	/** Vertical space between rows */
	private int vertSpace;
	
	private ResourceBundle rb;
	
	private Command cmdOK;
	
	private List list;
	
	private Command cmdChoose;
	
	private Command cmdBack2;


  	/**
  	 * Constructor allocates some variables
  	 *
  	 * @param d Display instance
  	 * @param nextDisplayable Next displayable to be shown
  	 * @param gps GPS instance
  	 * @param vertSpace Vertical space between rows in pixels
  	 */
	public GPSDisp(Display d, Displayable nextDisplayable, GPS gps, int vertSpace) {
		this.display = d;
		this.nextDisplayable = nextDisplayable;
		this.gps = gps;
		this.vertSpace = vertSpace;
		
		rb = new ResourceBundle("GPSDisp");
		
		searchingDevices = false;
		cmdConnectGPS = new Command(rb.gs("Connect"), Command.ITEM, 0);
		addCommand(cmdConnectGPS);
      	
		cmdBack = new Command(rb.gs("Back"), Command.ITEM, 0);
		addCommand(cmdBack);
		
		setCommandListener(this);
		gps.addGpsListener(this);
		d.setCurrent(this);
	}


	/* Called by the GPS, to update the GUI */
	public void gpsChanged() {
		// Only the transition out of a search started here builds the device list; every other GPS
		// change just repaints. The flag is cleared first so later callbacks from the same
		// finished search never build a second list.
		if (searchingDevices && !gps.isSearchingDevices()) {
			// If end of device search, allows to choose 1 device
			searchingDevices = false;

			Vector btFriendlyNames = gps.getBtFriendlyNames();
			// With an empty result the error alert returns to this canvas and no list is built, so
			// cmdChoose and cmdBack2 keep their earlier values, or stay null.
			if (btFriendlyNames.size() == 0) {
				// No device found
				alert(rb.gs("No devices found"), this);
				return;
			}

			// The list needs a String array; each friendly name is cast, so the vector must hold
			// only Strings. Index i in the list matches index i in the vector, which is what
			// connect receives on selection.
			String[] ss = new String[btFriendlyNames.size()];
			for (int i = 0; i < ss.length; i++) {
				ss[i] = (String) btFriendlyNames.elementAt(i);
			}
			list = new List(rb.gs("Choose a GPS"), List.IMPLICIT, ss, null);
			cmdChoose = new Command(rb.gs("Select"), Command.ITEM, 0);
			list.addCommand(cmdChoose);
			cmdBack2 = new Command(rb.gs("Back"), Command.ITEM, 0);
			list.addCommand(cmdBack2);
			list.setCommandListener(this);
			display.setCurrent(list);

		} else {
			repaint();
		}
	}
	
	
	/**
	 * The checks are independent ifs, not else-ifs. A command matches at most one branch, and
	 * commands not yet created are null, so equals against them is simply false.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c.equals(cmdConnectGPS)) {
			// The GPS is stopped before the search prompt is shown, so a search starts with no
			// connection active.
			gps.stop();
			Form f = new Form("Information");
			f.append("You are going to connect to your GPS. Make sure " +
					"that Bluetooth is activated on you mobile phone and that the GPS has " +
					"already a fix. If so, click OK in order to search all your neighboring " +
					"Bluetooth devices. After about 10 seconds, you will be able to select your " +
					"GPS in the list.\n" +
					"Warning: Some mobiles need time to deactivate a Bluetooth connection. " +
					"If it is the case, wait 5-6 seconds before pressing OK, and wait also 5-6 seconds " +
					"before selecting your GPS in the list.");
			cmdOK = new Command(rb.gs("OK"), Command.ITEM, 0);
			f.addCommand(cmdOK);
			f.setCommandListener(this);
			display.setCurrent(f);
		}
		if (c.equals(cmdOK)) {
			display.setCurrent(new Form(rb.gs("Searching...")));
			gps.searchDevices();
			// The flag is set after searchDevices returns; gpsChanged only reacts once it sees the
			// flag set and the GPS no longer searching.
			searchingDevices = true;
		}
		if (c.equals(cmdBack)) {
			// The listener is removed before the screen is dropped, so a later GPS change no
			// longer repaints this discarded canvas. Index 0 in destroyOld clears the menu's
			// reference to it.
			gps.removeGpsListener(this);
			display.setCurrent(nextDisplayable);
			RambleCoach.destroyOld(0);
		}
		// In an IMPLICIT list a press on an entry delivers List.SELECT_COMMAND instead of
		// cmdChoose, so both are accepted.
		if (c.equals(cmdChoose) || c == List.SELECT_COMMAND) {
			gps.connect(list.getSelectedIndex());
			display.setCurrent(this);
		}
		if (c.equals(cmdBack2)) {
			display.setCurrent(this);
		}
	}


	/** Paints GPS data */
	public void paint(Graphics g) {
		int cw = getWidth();
		int ch = getHeight();
		g.setColor(0xffffff);
      	g.fillRect(0, 0, cw, ch);

      	g.setColor(0x0000ff);

      	String[] data = gps.getData();

      	// Shows a status message while connecting or without GPS. Otherwise, shows GPS data.
      	if (gps.getState() == GPS.CONNECTING) {
      		g.drawString(rb.gs("Connecting GPS..."), 2, ch, Graphics.BOTTOM | Graphics.LEFT);
      	} else if (gps.getState() == GPS.OUT_OF_SERVICE) {
      		g.drawString(rb.gs("No GPS"), 2, ch, Graphics.BOTTOM | Graphics.LEFT);
      	} else {
      		// Each row sits at 5 + vertSpace * row from the top. With vertSpace 15, as the menu
      		// passes, the rows fall at 5, 20, ..., 125. A null field leaves its row empty and does
      		// not move the rows below it. Latitude to altitude must parse as numbers or paint
      		// throws.
      		if (data[GPS.DATE] != null) g.drawString(rb.gs("Date:") + " " + data[GPS.DATE], 2, 5, 0);
      		if (data[GPS.TIME] != null) g.drawString(rb.gs("Time:") + " " + data[GPS.TIME], 2, 5+vertSpace*1, 0);
      		if (data[GPS.LAT] != null) g.drawString(rb.gs("Lat:") + " " + Tools.round(Double.parseDouble(data[GPS.LAT]),0,5), 2, 5+vertSpace*2, 0);
      		if (data[GPS.LON] != null) g.drawString(rb.gs("Lon:") + " " + Tools.round(Double.parseDouble(data[GPS.LON]),0,5), 2, 5+vertSpace*3, 0);
      		if (data[GPS.SPEED] != null) g.drawString(rb.gs("Speed (km/h):") + " " + Tools.round(Double.parseDouble(data[GPS.SPEED]),0,0), 2, 5+vertSpace*4, 0);
      		if (data[GPS.HEADING] != null) g.drawString(rb.gs("Heading:") + " " + Tools.round(Double.parseDouble(data[GPS.HEADING]),0,0), 2, 5+vertSpace*5, 0);
      		if (data[GPS.ALT] != null) g.drawString(rb.gs("Alt:") + " " + Tools.round(Double.parseDouble(data[GPS.ALT]),0,0), 2, 5+vertSpace*6, 0);
      		if (data[GPS.QUALITY] != null) g.drawString(rb.gs("Quality:") + " " + data[GPS.QUALITY], 2, 5+vertSpace*7, 0);
      		if (data[GPS.NUM_SAT] != null) g.drawString(rb.gs("Num sat:") + " " + data[GPS.NUM_SAT], 2, 5+vertSpace*8, 0);
      	}
	}
	
	
	/**
	 * The alert stays up until dismissed, then shows the given displayable.
	 */
	private void alert(String s, Displayable nextDisplayable) {
		Alert a = new Alert(rb.gs("Error"), s, null, AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);
		display.setCurrent(a, nextDisplayable);
	}

}
