package wellania;

import meldaren.ResourceBundle;
import meldaren.Tools;
import meldaren.gpsint.GPS;
import meldaren.gpsint.GpsListener;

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

/**
 * GPS display.
 */
public class GPSDisp extends Canvas implements GpsListener, CommandListener {

  /** Display to use. */
  private Display display;
  /** Next displayable to show when back command is activated. */
  private Displayable nextDisplayable;
  /** The GPS. */
  private GPS gps;
  /** True when a device search is in progress. */
  private boolean searchingDevices;
  /** Connect GPS command. */
  private Command cmdConnectGPS;
  /** OK command. */
  private Command cmdOK;
  /** Back command. */
  private Command cmdBack;
  /** Choose command. */
  private Command cmdChoose;
  /** Back command on the device list. */
  private Command cmdBack2;
  /** List of devices. */
  private List list;
  /** Vertical spacing between text lines, in pixels. */
  private int vertSpace;
  /** Resource bundle for internationalisation. */
  private ResourceBundle rb;

  /**
  * Constructor.
  * @param display Display to use
  * @param nextDisplayable next displayable to show when back command is activated
  * @param gps the GPS
  * @param vertSpace vertical spacing between text lines, in pixels
  */
  public GPSDisp(Display display, Displayable nextDisplayable, GPS gps, int vertSpace) {
    // cmdConnectGPS is created here but never added to this screen, so only Back is offered until
    // that changes.
    this.display = display;
    this.nextDisplayable = nextDisplayable;
    this.gps = gps;
    this.vertSpace = vertSpace;
    rb = new ResourceBundle("GPSDisp");
    // searchingDevices records that this screen started a search, so gpsChanged can tell when it
    // has ended.
    searchingDevices = false;
    cmdConnectGPS = new Command(rb.gs("Connect"), Command.ITEM, 0);
    cmdBack = new Command(rb.gs("Back"), Command.ITEM, 0);
    addCommand(cmdBack);
    setCommandListener(this);
    gps.addGpsListener(this);
    display.setCurrent(this);
  }

  public void gpsChanged() {
    // A device search is over when this screen was waiting and the GPS reports it is no longer
    // searching; the device list is built once, then the flag is cleared.
    if (searchingDevices && !gps.isSearchingDevices()) {
      searchingDevices = false;
      Vector btFriendlyNames = gps.getBtFriendlyNames();
      // With no devices found, an alert is shown and this screen returns after it is dismissed.
      if (btFriendlyNames.size() == 0) {
        alert(rb.gs("No devices found"), this);
      } else {
        String[] deviceStrings = new String[btFriendlyNames.size()];
        for (int i = 0; i < deviceStrings.length; i++) {
          deviceStrings[i] = (String) btFriendlyNames.elementAt(i);
        }
        // The List is IMPLICIT, so selecting an entry also fires List.SELECT_COMMAND, which is
        // handled like cmdChoose.
        list = new List(rb.gs("Choose a GPS"), List.IMPLICIT, deviceStrings, null);
        cmdChoose = new Command(rb.gs("Select"), Command.ITEM, 0);
        list.addCommand(cmdChoose);
        cmdBack2 = new Command(rb.gs("Back"), Command.ITEM, 0);
        list.addCommand(cmdBack2);
        list.setCommandListener(this);
        display.setCurrent(list);
      }
      return;
    }
    repaint();
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command.equals(cmdConnectGPS)) {
      // The current connection is stopped before the explanation form and a new search.
      gps.stop();
      Form form = new Form(rb.gs("Information"));
      form.append(rb.gs("text"));
      cmdOK = new Command(rb.gs("OK"), Command.ITEM, 0);
      form.addCommand(cmdOK);
      form.setCommandListener(this);
      display.setCurrent(form);
    }

    // cmdOK is null until the connect form is built, and this equals call is made on the non-null
    // received command.
    if (command.equals(cmdOK)) {
      display.setCurrent(new Form(rb.gs("Searching...")));
      gps.searchDevices();
      // The flag is set after searchDevices returns, so a completion reported during that call is
      // not seen as the end of this search.
      searchingDevices = true;
    }

    if (command.equals(cmdBack)) {
      gps.removeGpsListener(this);
      display.setCurrent(nextDisplayable);
    }

    if (command.equals(cmdChoose) || command == List.SELECT_COMMAND) {
      // The selected index is passed to connect, so it must match the order of getBtFriendlyNames
      // used to build the list.
      gps.connect(list.getSelectedIndex());
      display.setCurrent(this);
    }

    if (command.equals(cmdBack2)) {
      display.setCurrent(this);
    }
  }

  public void paint(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, w, h);
    g.setColor(0, 0, 0xFF);
    String[] data = gps.getData();

    // Connecting and out of service draw only the status line; any other state shows the fields
    // that are present.
    if (gps.getState() == GPS.CONNECTING) {
      g.drawString(rb.gs("Connecting GPS..."), 2, h, Graphics.BOTTOM | Graphics.LEFT);
      return;
    }
    if (gps.getState() == GPS.OUT_OF_SERVICE) {
      g.drawString(rb.gs("No GPS"), 2, h, Graphics.BOTTOM | Graphics.LEFT);
      return;
    }

    // Each field keeps its own row even when earlier ones are missing, so rows keep fixed
    // positions.
    if (data[GPS.DATE] != null) {
      g.drawString(rb.gs("Date:") + " " + data[GPS.DATE], 2, 5, 0);
    }
    if (data[GPS.TIME] != null) {
      g.drawString(rb.gs("Time:") + " " + data[GPS.TIME], 2, 5 + vertSpace * 1, 0);
    }
    if (data[GPS.LAT] != null) {
      g.drawString(rb.gs("Lat:") + " " + Tools.round(Double.parseDouble(data[GPS.LAT]), 0, 5), 2,
      5 + vertSpace * 2, 0);
    }
    if (data[GPS.LON] != null) {
      g.drawString(rb.gs("Lon:") + " " + Tools.round(Double.parseDouble(data[GPS.LON]), 0, 5), 2,
      5 + vertSpace * 3, 0);
    }
    if (data[GPS.SPEED] != null) {
      g.drawString(rb.gs("Speed (km/h):") + " " + Tools.round(Double.parseDouble(data[GPS.SPEED]), 0, 0), 2,
      5 + vertSpace * 4, 0);
    }
    if (data[GPS.HEADING] != null) {
      g.drawString(rb.gs("Heading:") + " " + Tools.round(Double.parseDouble(data[GPS.HEADING]), 0, 0), 2,
      5 + vertSpace * 5, 0);
    }
    if (data[GPS.ALT] != null) {
      g.drawString(rb.gs("Alt:") + " " + Tools.round(Double.parseDouble(data[GPS.ALT]), 0, 0), 2,
      5 + vertSpace * 6, 0);
    }
    if (data[GPS.QUALITY] != null) {
      g.drawString(rb.gs("Quality:") + " " + data[GPS.QUALITY], 2, 5 + vertSpace * 7, 0);
    }
    if (data[GPS.NUM_SAT] != null) {
      g.drawString(rb.gs("Num sat:") + " " + data[GPS.NUM_SAT], 2, 5 + vertSpace * 8, 0);
    }
  }

  /**
  * Shows an alert.
  * @param message message to show
  * @param nextDisplayable next displayable to show when the alert disappears
  */
  private void alert(String message, Displayable nextDisplayable) {
    // With a FOREVER timeout, the user must dismiss the alert before nextDisplayable is shown.
    Alert alert = new Alert(rb.gs("Error"), message, null, AlertType.ERROR);
    alert.setTimeout(Alert.FOREVER);
    display.setCurrent(alert, nextDisplayable);
  }
}
