/*
 * Runs the application: the constructor loads the stored configuration, parameters, GPS and main
 * menu, and startApp then gets the display, shows the menu and builds, once only, the backlight
 * flasher, the tag source and the tracker and marker screens. Menu choices open screens that share
 * the one GPS, configuration and tag source. Parameter changes are pushed to the components they
 * affect. destroyApp stops the background parts and saves the GPS URL so the next run reconnects
 * to the same device.
 */
package wellania;

import meldaren.Alarm;
import meldaren.FlashBacklight;
import meldaren.Logger;
import meldaren.Menu;
import meldaren.MenuListener;
import meldaren.PropsRS;
import meldaren.ResourceBundle;
import meldaren.gpsint.GPS;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet.
 */
public class WellaNia extends MIDlet implements MenuListener, ParamListener {

  public static final int PZ_RADIUS_OUT_DELTA = 5500;
  public static final int PZ_RADIUS_IN_DELTA = 5000;
  public static final int PZ_TIMEOUT = 300;
  
  /** List of main menu item names. */
  private static final String[] items = {"Tag", "GPS", "Tracker", "Marker",
    "EasySend", "Log", "Speed", "Compass", "Goto", "Params", "Exit"};
  /** List of long main menu item names. */  
  private static final String[] itemsFull = {"Tag screen", "GPS screen",
    "Tracker screen", "Marker screen", "Easy Send", "Log screen",
    "Speedometer", "Compass", "Go to a tag", "Parameters", "Exit"};
  
  /**
   * Null until startApp runs, so menu actions that use it depend on startApp having been called
   * first.
   */
  private Display display;
  private PropsRS props;
  private Parameters parameters;
  private GPS gps;
  private Menu menuDisp;
  private FlashBacklight flashBacklight;
  /**
   * Built in startApp and shared by the Tag, Marker, EasySend and Goto screens.
   */
  private TagSource tagSource;
  private TrackerDisp trackerDisp;
  private MarkerDisp markerDisp;

  /** Constructor, Creates all objects needed. */
  public WellaNia() {
    Alarm.getInstance().setSoundFile("/siren1.wav", "audio/x-wav");
    props = new PropsRS("MeldaRen");
    ResourceBundle.setLanguage("en");
    parameters = new Parameters(props, this);
    gps = new GPS();
    // Uses the URL that destroyApp stored under "gpsUrl" in the previous run.
    gps.connect(props.get("gpsUrl"));
    menuDisp = new Menu(items, itemsFull, null, null, false, Parameters.vertSpace, null, this);
  }

  /**
   * Indices follow the positions in items and itemsFull. The tracker and marker screens are
   * reused, so their state lasts between visits. The other choices build a new screen each time,
   * and those shown here make themselves current in their constructors.
   */
  public void menuItemChoosen(int itemIndex) {
    if (itemIndex == 0) {
      new TagDisp(display, menuDisp, props, gps, tagSource);
    }
    if (itemIndex == 1) {
      new GPSDisp(display, menuDisp, gps, Parameters.vertSpace);
    }
    if (itemIndex == 2) {
      display.setCurrent(trackerDisp);
    }
    if (itemIndex == 3) {
      display.setCurrent(markerDisp);
    }
    if (itemIndex == 4) {
      new EasySend(display, menuDisp, props, gps, tagSource, Parameters.vertSpace);
    }
    if (itemIndex == 5) {
      Logger.getInstance().show(display, menuDisp);
    }
    if (itemIndex == 6) {
      new Speedometer(display, menuDisp, gps, 0);
    }
    if (itemIndex == 7) {
      new Compass(display, menuDisp, gps);
    }
    if (itemIndex == 8) {
      new Goto(display, menuDisp, props, gps, tagSource, Parameters.vertSpace);
    }
    if (itemIndex == 9) {
      parameters.show(display, menuDisp);
    }
    if (itemIndex == 10) {
      destroyApp(true);
    }
  }

  /**
   * Relies on startApp having created flashBacklight and tagSource. Each flag is true only for a
   * parameter that changed.
   */
  public void paramChanged(boolean flashBacklight_textColor, boolean flashBacklight_bgColor, boolean flashBacklight_delay,
  boolean flashBacklight_duration, boolean vertSpace, boolean soundVolume, boolean sourceFile, boolean server, boolean tagSource) {
    if (flashBacklight_delay) {
      flashBacklight.setDelay(Parameters.flashDelay);
    }
    if (flashBacklight_duration) {
      flashBacklight.setDuration(Parameters.flashDuration);
    }
    if (vertSpace) {
      menuDisp.setVertSpace(Parameters.vertSpace);
    }
    if (soundVolume) {
      Alarm.getInstance().setVolume(Parameters.alarmVolume);
    }
    // A change to any of the three reloads the source: tagSource 0 reads the tag file, any other
    // value uses the server.
    if (sourceFile || server || tagSource) {
      if (Parameters.tagSource == 0) {
        this.tagSource.setSource(Parameters.tagFile, menuDisp);
      } else {
        this.tagSource.setSource(Parameters.server);
      }
    }
  }

  /**
  * Called by the phone to start the app.
  * Does all that cannot be done in the constructor, which is
  * actually while MIDlet is ...paused.
  */
  protected void startApp() {
    display = Display.getDisplay(this);
    // Queued before the tags file is read, so the alert of a file that cannot be read comes over it.
    display.setCurrent(menuDisp);
    // These null checks keep a later startApp call, after a pause, from building the objects
    // again.
    if (flashBacklight == null) {
      this.flashBacklight = new FlashBacklight(display, Parameters.flashDelay, Parameters.flashDuration);
    }
    if (tagSource == null) {
      tagSource = new TagSource(display, menuDisp);
      if (Parameters.tagSource == 0) {
        tagSource.setSource(Parameters.tagFile, menuDisp);
      } else {
        tagSource.setSource(Parameters.server);
      }
    }
    if (trackerDisp == null) {
      trackerDisp = new TrackerDisp(display, menuDisp, props, gps);
    }
    if (markerDisp == null) {
      markerDisp = new MarkerDisp(display, menuDisp, props, gps, tagSource);
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    tagSource.stop();
    flashBacklight.stop();
    // The URL is read before gps.stop() and saved together with the other properties.
    props.set("gpsUrl", gps.getUrl());
    props.save();
    gps.stop();
    System.gc();
    notifyDestroyed();
  }
}
