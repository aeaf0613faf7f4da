/*
 * MIDlet that starts the application, shows the main menu and opens each feature screen. The
 * constructor opens the two property stores, creates the GPS, sets the static instance, calls
 * Methods.init in that order, and reconnects to the saved GPS URL. startApp builds the menu and a
 * splash alert. A menu choice creates a screen, and the screen is kept in a static field until
 * destroyOld clears it. destroyApp saves the GPS URL for the next start, then stops the GPS and
 * exits.
 */
package tests;

import meldaren.FlashBacklight;
import meldaren.PropsRS;
import meldaren.gpsbt.GPS;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class RambleCoach extends MIDlet implements CommandListener {

	/** Elements of the menu */
    private String[] items = { "GPS",
        "Settings",
        "My position",
        "New track",
        "Tracks list",
        "Tags list",
        "Help & about",
        "Exit" };

    /** Pictures for the menu elements */
    private Image[] imageElements = new Image[]{ loadImage("/gps.png"),
            loadImage("/settings.png"),
            loadImage("/myPos.png"),
            loadImage("/track.png"),
            loadImage("/trackList.png"),
            loadImage("/tagList.png"),
            loadImage("/help.png"),
            loadImage("/exit.png") };

    /** The selectable menu */
    public static List myList;

    /** Command for selecting the menu items */
    private Command cmdSelect;

	/**Class instance*/
	public static RambleCoach instance;

	/** Display */
	private Display display;

	/**Properties*/
	public static PropsRS props;

	/**List containing the names of the saved lists*/
	public static PropsRS lists;

	/**GPS instance*/
	private GPS gps;

	/** Util to keep displays lit */
    public static FlashBacklight flashBacklight;

    /**
     * Last result of Methods.antiBug, set only for menu items 2 and 3.
     */
    private boolean antiBug;

    /**
     * Each static field keeps the last screen of its kind alive; destroyOld clears them by index.
     */
    private static SettingForm settingForm;

    private static GPSDisp gpsDisp;
    
    private static TagForm tagForm;
    
    private static Track track;
    
    private static TagList tagList;
    
    private static TrackList trackList;
    
    private static CurrentLoc currentLoc;
	
	
	/**
	* The constructor of the Midlet initialise the name 
	* of the file that conains the most importants settings
	*/
	public RambleCoach() {
		// This store holds "gpsUrl", read here and written back in destroyApp.
		props = new PropsRS("RambleCoach");
		lists = new PropsRS("Lists");
		lists.save();
		// Has to come before Methods.init, which reads the display through getInstance.
		instance = this;
		gps = new GPS();
		Methods.init();
		// Reconnects with the URL that destroyApp saved on the last exit.
		gps.connect(props.get("gpsUrl"));  // Restore
	}
 
    
    /**
     * item is the menu position in items, from 0 (GPS) to 7 (Exit). The checks are separate ifs,
     * but one index matches only one. Items 2 and 3 first pass Methods.antiBug. For example, item
     * 3 with no GPS connection shows the warning alert and returns without creating a Track.
     */
    public void menuItemChoosen(int item) {
        if (item == 0) {
        	System.gc();
            // Rows 15 pixels apart; the menu is where Back returns.
            gpsDisp = new GPSDisp(display, myList, gps, 15);
        }
        if (item == 1) {
        	System.gc();
        	settingForm = new SettingForm(props, display, myList);
        }
        if (item == 5) {
        	System.gc();
        	tagList = new TagList(display, myList, instance);
        }
        if (item == 4) {
        	System.gc();
        	trackList = new TrackList(display, myList, gps, props, instance);
        }
        if (item == 6) {
        	help();
        }
        if (item == 3) {
        	antiBug = Methods.antiBug(gps, props);
        	if ( (antiBug)  ){
        		System.gc();
        		track = new Track(display, myList, gps, props, instance, null, 0);
        	} else return;
        }
        if (item == 2) {
        	antiBug = Methods.antiBug(gps, props);
        	if ( (antiBug)  ){
            	currentLoc = new CurrentLoc(display, myList, gps, props, instance);
        	} else return;
        }
        if (item == 7) {
        	// Saves the GPS URL and ends the MIDlet.
        	destroyApp(true);
        }                
    }

    
    public void commandAction(Command c, Displayable d) {
    	// Only menu events arrive here; other screens set their own listeners.
    	if(d == myList){
    		// Both the Select command and the implicit list selection open the highlighted item.
    		if (c.equals(cmdSelect) || c == List.SELECT_COMMAND) {
    			menuItemChoosen(myList.getSelectedIndex());
    		}
    	}
    }


    /** Loads and returns the given image, or null if any problem happens */
    private Image loadImage(String s) {
        Image img = null;
        try {
            img = Image.createImage(s);
        } catch (IOException e) {
            System.out.println(e);
        }
        return img;
    }

    /** Returns a reference of this object */
    public static RambleCoach getInstance() {
        return instance;
    }

    
    protected void startApp() {
    	// display is first assigned here, so menuItemChoosen can only run after startApp.
    	display = Display.getDisplay(this);
    	// Create FlashBacklight instance (for keeping the screen lit)
        if (flashBacklight == null) {
            flashBacklight = new FlashBacklight(display, 0, 0);
        }    

   		// The menu is rebuilt on each start. An image that failed to load is null, and the list
   		// shows that entry without an icon.
   		myList = new List("Ramble Coach", List.IMPLICIT, items, imageElements);
   		cmdSelect = new Command("Select", Command.ITEM, 0);
   		myList.addCommand(cmdSelect);
   		myList.setCommandListener(this);
    	
    	Image img = loadImage("/hillGps.png");
    	Alert a = new Alert("GPS Application", "Ramble Coach V 0.1", img, AlertType.INFO);
    	// The splash lasts 2.5 seconds, then the menu appears.
    	a.setTimeout(2500);
    	display.setCurrent(a, myList);
    }

    protected void pauseApp() {
    }

    
    protected void destroyApp(boolean unconditional) {
    	flashBacklight.stop();
    	// The URL is read before gps.stop, so the current connection's URL is the one stored.
    	props.set("gpsUrl", gps.getUrl());
    	props.save();
    	gps.stop();
    	System.gc();
        notifyDestroyed();
    }
    

    private void help(){
    	// The two-argument display uses no timeout, so help stays up until dismissed and then
    	// returns to the menu.
    	Methods.display("Help & About\n" + 
				"\n" +
				"RambleCoach v 1.0 is an application designated to " + 
				"any activity related with tracks.\n" +
				"In the web site http://www.coach-docs.example/masters/project " + 
				"you will find some information about this application, as: a user manual, " +
				"uses examples, info about updates and others.\n" +
				"For any other specific question you can contact me at:\n" +
				"support@coach-docs.example" +
				"\n" +
				"\n" +
				"Important quotes!!!\n" +
				"\n" +
				"Before using any location service (ex. start a new track), you should be connected to a GPS, " +
				"and have set your preferences.\n" +
				"\n" +
				"When you try to uses the map services you will be asked if you authorize the application " +
				"to use the internet. You can say <No> and still using the application (it won’t block, " +
				"and when you chose to see a track, the way and form of the track are showed but not whit " +
				"the map background).\n" +
				"\n" +
				"In the <Settings> and every time you are using the map service, you will have a command " +
				"<Info> that will explain you in a more detailed way that part of the application.\n" +
				"\n" +
				"\n" +
				"Bachelor project in the specialty of: Information and communication systems.\n" +
				"Directed by:\n" +
				"Dr. Jane Doe\n" +
				"Made by:\n" +
				"John Smith\n" +
				"At the University of Geneva, April 2008.\n"
    	, myList);
    }
    
    
    /**
     * Index 0 clears gpsDisp, 1 settingForm, 2 track, 3 tagList, 4 trackList and 5 currentLoc. Any
     * other index clears nothing but still runs gc. GPSDisp passes 0 when it goes back to the
     * menu.
     */
    public static void destroyOld(int i){
		if( i == 0 ) gpsDisp = null;
		else if( i == 1 ) settingForm = null;
		else if( i == 2 ) track = null;
		else if( i == 3 ) tagList = null;
		else if( i == 4 ) trackList = null;
		else if( i == 5 ) currentLoc = null;
		System.gc();
	}

    
}
