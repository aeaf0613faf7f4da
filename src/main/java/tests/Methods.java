/*
 * Static helpers that show screens and alerts through one shared Display, plus a gate that checks
 * a feature can run. init must run before any other call here, because every display method reads
 * sDisplay, which init fills from RambleCoach's static instance. The text overloads build info
 * alerts and route them through the alert overload. antiBug puts up a warning alert and returns
 * false when a location feature should not start.
 */
package tests;

import meldaren.PropsRS;
import meldaren.gpsbt.GPS;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class Methods{
	
	/**
	 * Null until init runs; any display call made before then throws NullPointerException.
	 */
	public static Display sDisplay;
	
	
	public static void init(){
		// getInstance returns the static field that RambleCoach's constructor sets, so that
		// assignment has to happen before this call.
		sDisplay = Display.getDisplay(RambleCoach.getInstance());
	}
	
	
	/** Loads and returns the given image, or null if any problem happens */
	public static Image loadImage(String s) {
		Image img = null;
		try {
			// Only IOException is caught; any other exception from createImage reaches the caller.
			img = Image.createImage(s);
		} catch (IOException e) {
			System.out.println(e);
		}
		return img;
	}
	

	public static void display(Displayable displ){
		sDisplay.setCurrent(displ);
	}

	
	public static void display(Alert alert, Displayable displ){
		sDisplay.setCurrent(alert, displ);
	}
	
	
	public static void display(Exception exception, Displayable displ){
		// Null messages still print, as in "Exception: java.io.IOException null".
		Alert alert = new Alert("Error", "Exception: " + exception.getClass().getName() + " " + exception.getMessage(), null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		sDisplay.setCurrent(alert, displ);
	}
	
	
	public static void display(String s, int secs, Displayable displayable){
		Alert alert = new Alert("Ramble Coach");
		// Zero keeps the alert up until the user dismisses it; otherwise seconds become
		// milliseconds, so 3 gives 3000.
		alert.setTimeout((secs == 0 ? Alert.FOREVER:secs*1000));
		alert.setType(AlertType.INFO);
		alert.setString(s);
		display(alert, displayable);
	}
	
	
	public static void display(String s, Displayable displayable){
		// Zero seconds, so the alert waits for the user.
		display(s, 0, displayable);
	}

	
	public static void j2meMapInfo(Displayable display){
		// The help alert waits for the user, then the given displayable is shown again.
		display("Map Information\n" +
				"Here you will be able to navigate in the world as if you are using Google hearth\n" +
				"\n" +
				"\n" +
				"Controls:\n" +
				"\n" +
				"Zoom in = 3 \n" +
				"\n" +
				"Zoom out = 1 \n" +
				"\n" +
				"Map provider = 0 \n" +
				"You can chose if you want to use the maps provided by: Google, Yahoo, Microsoft, Ask, " +
				"or VritualEarth \n" +
				"\n" +
				"Map mode = 5 \n" +
				"Whit this you are able to switch between road and satellite maps \n" +
				"\n" +
				"!!! Refresh = Seletc !!!\n" +
				"For refreshing the way points while you are doing a track \n" +
				"\n" +
				"Others = * \n" +
				"A menu is shown with some other options \n" +
				"\n" +
				"\n" +
				"This map service is based in the <J2meMap> API\n"
				, display);
	}


	/**
	 * Returns true only when the GPS is AVAILABLE and the "Seppings.acc" property is set. The GPS
	 * is checked first, so a missing connection is the one reported when both are lacking.
	 */
	public static boolean antiBug(GPS gps, PropsRS propset) {
		boolean yes = true;
		if (gps.getState() != GPS.AVAILABLE){
			Alert alert = new Alert("GPS Warning", "Sorry, but before using this option " +
					"you should be connected to the GPS", null, AlertType.WARNING);
			alert.setTimeout(Alert.FOREVER);
			// With no next displayable, the screen that was current before the alert comes back
			// once it is dismissed.
			sDisplay.setCurrent(alert);
			yes = false;
		}else if (propset.get("Seppings.acc") == null){
			Alert alert = new Alert("Settings", "Sorry, but before using this option " +
					"you should have set your preferences", null, AlertType.WARNING);
			alert.setTimeout(Alert.FOREVER);
			sDisplay.setCurrent(alert);
			yes = false;
		}
		return yes;
	}
}
