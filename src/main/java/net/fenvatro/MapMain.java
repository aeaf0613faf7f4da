/*
 * Runs the map viewer: the first startApp builds the GPSDisplay map, gives it this object as
 * command and map listener, and shares the places Vector with it by reference, so addPlace and
 * removePlace change what the map draws before they repaint it. commandAction switches the map's
 * mode, opens the tracks or About screen, exits on a thread of its own, or shows the map again.
 * oneLocationSelected opens a form for the chosen place whose Back command leads back to the map.
 */
package net.fenvatro;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.MapCanvasListener;
import net.fenvatro.map.OneLoc;
import net.fenvatro.map.extra.LocateMe;
import net.fenvatro.map.tools.GPSDisplay;
import net.fenvatro.map.tools.TrackManager;
import net.fenvatro.util.Settings;
import net.fenvatro.util.UtilMidp;

/**
 * The map viewer: the map with its places and the phone's own location, its compass and status
 * modes, the track manager, About and Exit.
 */
public class MapMain extends MIDlet implements CommandListener, MapCanvasListener
{
    /**
     * Set in the first startApp, so it stays null until the MIDlet has started.
     */
    static public MapMain singleton;

    public GPSDisplay earthCanvas;
    public Vector places = new Vector();
    LocateMe locateMe;

    Display display;
    Settings mySettings;
    Command modeCommand = new MenuItem("Next mode", Command.SCREEN, 1);
    Command tracksCommand = new MenuItem("Tracks...", Command.SCREEN, 1);
    Command aboutCommand = new MenuItem("About...", Command.SCREEN, 2);
    Command exitCommand = new MenuItem("Exit", Command.EXIT, 3);
    Command backCommand = new Command("Back", Command.BACK, 1);

    protected void startApp()
    {
        // Setup runs only on the first call; a later startApp, such as one after a pause, only
        // shows the map again.
        if (earthCanvas == null)
        {
            singleton = this;
            display = Display.getDisplay(this);
            // Runs before the settings and the map are made, so UtilMidp knows the MIDlet and its
            // display before anything below.
            UtilMidp.checkMIDP(this);
            mySettings = Settings.getInstance(this, "MapSettings");
            mySettings.setStringProperty("Ver", getAppProperty("MIDlet-Version"));
            TrackManager.init(display);
            earthCanvas = new GPSDisplay();
            earthCanvas.setMode(GPSDisplay.MODE_EARTH);
            earthCanvas.m_listMyPlaces = places;
            earthCanvas.setListener(this);
            earthCanvas.addCommand(modeCommand);
            earthCanvas.addCommand(tracksCommand);
            earthCanvas.addCommand(aboutCommand);
            earthCanvas.addCommand(exitCommand);
            earthCanvas.setCommandListener(this);
            earthCanvas.init();
            locateMe = new LocateMe(display, earthCanvas);
            // The track manager asks a name for each track that the map records.
            TrackManager.getManager(earthCanvas);
        }
        display.setCurrent(earthCanvas);
    }

    protected void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        // Stops the map and the locator, then stores the settings; Settings.save does not read the
        // flag passed to it.
        earthCanvas.stop();
        locateMe.stop();
        mySettings.save(false);
    }

    /**
     * Adds the place, in the stead of one of the same name.
     */
    public void addPlace(OneLoc l)
    {
        // Removing first keeps at most one place per name: adding a second place named Home
        // replaces the first.
        removePlace(l.name);
        places.addElement(l);
        earthCanvas.repaint();
    }

    public void removePlace(String name)
    {
        // Walks backwards so that removing element i shifts no place still to be checked; every
        // place with that name is removed.
        for (int i = places.size() - 1; i >= 0; i--)
        {
            if (((OneLoc) places.elementAt(i)).name.equals(name)) places.removeElementAt(i);
        }
        earthCanvas.repaint();
    }

    public void commandAction(Command c, Displayable d)
    {
        // Any command not matched here, such as the Back of a details form, lands in the last
        // branch and shows the map again.
        if (c == modeCommand) earthCanvas.setMode(earthCanvas.m_mode + 1);
        else if (c == tracksCommand) TrackManager.getManager(earthCanvas).show();
        else if (c == aboutCommand) display.setCurrent(new InfoMap(display, mySettings, "Connecting..."));
        else if (c == exitCommand) new Thread()
        {
            public void run()
            {
                try
                {
                    // destroyApp runs on a new thread, so commandAction returns at once; a failure
                    // there is printed, and notifyDestroyed still follows.
                    destroyApp(false);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                notifyDestroyed();
            }
        }.start();
        else display.setCurrent(earthCanvas);
    }

    public void oneLocationSelected(MapCanvas map, OneLoc theLoc)
    {
        // A null text of the place comes out as an empty line through checkString; the last line
        // holds the latitude and then the longitude.
        Form details = new Form(theLoc.name);
        details.append(UtilMidp.checkString(theLoc.description) + "\n");
        details.append(UtilMidp.checkString(theLoc.address) + "\n");
        details.append(UtilMidp.checkString(theLoc.phoneNum) + "\n");
        details.append(MapCanvas.getCoordAsString(false, theLoc.m_lat, true) + " "
            + MapCanvas.getCoordAsString(true, theLoc.m_lon, true));
        details.addCommand(backCommand);
        details.setCommandListener(this);
        display.setCurrent(details);
    }

    public boolean mapKeyPressed(MapCanvas map, int keyCode)
    {
        // Returning true lets the map handle every key itself.
        return true;
    }
}
