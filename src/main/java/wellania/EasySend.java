package wellania;

import meldaren.PropsRS;
import meldaren.ResourceBundle;
import meldaren.Tools;
import meldaren.gpsint.GPS;
import meldaren.gpsint.GpsListener;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * A screen to send a tag with coordinates, time and a short caption.
 */
public class EasySend extends Canvas implements GpsListener, CommandListener {

  /** Display to use. */
  private Display display;
  /** Next displayable to show when back command is activated. */
  private Displayable nextDisplayable;
  /** Configuration. */
  private PropsRS props;
  /** The GPS. */
  private GPS gps;
  /** Tag Source to send tags. */
  private TagSource tagSource;
  /** Vertical spacing between text lines, in pixels. */
  private int vertSpace;
  /** Last sendings, oldest first. */
  private Vector lastSendings;
  /** Back command. */
  private Command cmdBack;
  /** Captions command. */
  private Command cmdCaptions;

  /** Last GPS time. */
  private String time;
  /** Last latitude. */
  private double lat;
  /** Last longitude. */
  private double lon;
  /** Resource bundle for internationalisation. */
  private ResourceBundle rb;
  /** Form captions. */
  private Form form;
  /** Back command on the Captions form. */
  private Command cmdBack2;
  /** Text fields, to enter captions. */
  private TextField[] tf;
  
  /**
  * Constructor.
  * @param display Display to use
  * @param nextDisplayable next displayable to show when back command is activated
  * @param props configuration
  * @param gps the GPS
  * @param tagSource tag Source to send tags
  * @param vertSpace vertical spacing between text lines, in pixels
  */
  public EasySend(Display display, Displayable nextDisplayable, PropsRS props, GPS gps, TagSource tagSource, int vertSpace) {
    // The captions form holds one field per numeric key 0 to 9, each stored in props as
    // "EasySend.<n>".
    this.display = display;
    this.nextDisplayable = nextDisplayable;
    this.props = props;
    this.gps = gps;
    this.tagSource = tagSource;
    this.vertSpace = vertSpace;
    rb = new ResourceBundle("EasySend");
    cmdBack = new Command(rb.gs("Back"), Command.ITEM, 0);
    addCommand(cmdBack);
    cmdCaptions = new Command(rb.gs("Captions"), Command.ITEM, 0);
    addCommand(cmdCaptions);
    setCommandListener(this);
    // Form captions
    form = new Form(rb.gs("Captions"));
    tf = new TextField[10];
    for (int i = 0; i < tf.length; i++) {
      String text = "";
      // Without props every caption starts empty, and edits are not kept.
      if (props != null) {
        text = props.get("EasySend." + i);
      }
      // Each field shows its key number as the label and takes at most 30 characters.
      tf[i] = new TextField(i + ":", text, 30, TextField.ANY);
      form.append(tf[i]);
    }
    cmdBack2 = new Command(rb.gs("Back"), Command.ITEM, 0);
    form.addCommand(cmdBack2);
    form.setCommandListener(this);
    lastSendings = new Vector();
    gps.addGpsListener(this);
    display.setCurrent(this);
  }

  public void gpsChanged() {
    repaint();
  }

  public void commandAction(Command command, Displayable displayable) {
    // These checks are independent ifs; a command matches only one of them, so order does not
    // matter.
    if (command.equals(cmdBack)) {
      gps.removeGpsListener(this);
      display.setCurrent(nextDisplayable);
    }
    if (command.equals(cmdCaptions)) {
      display.setCurrent(form);
    }
    if (command.equals(cmdBack2)) {
      // Captions are written back to props only when leaving the form with its own Back command.
      for (int i = 0; i < tf.length; i++) {
        if (props != null) {
          props.set("EasySend." + i, tf[i].getString());
        }
      }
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
    // A missing latitude or longitude becomes NaN, which keyPressed uses to refuse sending; paint
    // therefore also refreshes the values keyPressed sends.
    lat = (data[GPS.LAT] != null) ? Double.parseDouble(data[GPS.LAT]) : Double.NaN;
    lon = (data[GPS.LON] != null) ? Double.parseDouble(data[GPS.LON]) : Double.NaN;
    time = data[GPS.TIME];

    if (gps.getState() == GPS.CONNECTING) {
      g.drawString(rb.gs("Connecting GPS..."), 2, h, Graphics.BOTTOM | Graphics.LEFT);
    } else if (gps.getState() == GPS.OUT_OF_SERVICE) {
      g.drawString(rb.gs("No GPS"), 2, h, Graphics.BOTTOM | Graphics.LEFT);
    } else if (Double.isNaN(lat) || Double.isNaN(lon)) {
      g.drawString(rb.gs("No data"), 2, h, Graphics.BOTTOM | Graphics.LEFT);
    } else {
      if (data[GPS.DATE] != null) {
        g.drawString(rb.gs("Date:") + " " + data[GPS.DATE], 2, 5, 0);
      }
      if (time != null) {
        g.drawString(rb.gs("Time:") + " " + time, 2, 5 + vertSpace * 1, 0);
      }
      g.drawString(rb.gs("Lat:") + " " + Tools.round(lat, 5), 2, 5 + vertSpace * 2, 0);
      g.drawString(rb.gs("Lon:") + " " + Tools.round(lon, 5), 2, 5 + vertSpace * 3, 0);

      g.setFont(Tools.BOLD);
      g.drawString(rb.gs("Last sendings:"), 2, 5 + vertSpace * 5, 0);
      g.setFont(Tools.PLAIN);
      // Newest sendings are drawn first, from line 6 down; the list is never trimmed, so old
      // entries run off the bottom of the screen.
      for (int i = 0; i < lastSendings.size(); i++) {
        g.drawString((String) lastSendings.elementAt(lastSendings.size() - 1 - i),
          2, 5 + vertSpace * (6 + i), 0);
      }
    }
  }

  protected void keyPressed(int keyCode) {
    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
      // Nothing is sent until a paint has stored a valid position.
      if (Double.isNaN(lat) || Double.isNaN(lon)) {
        return;
      } else {
        // KEY_NUM0 to KEY_NUM9 are consecutive, so this gives 0 to 9, matching the tf indices. For
        // example KEY_NUM3 gives 3.
        int id = keyCode - Canvas.KEY_NUM0;
        String caption = tf[id].getString();
        // An empty caption is replaced by "EasySend <n>", so a tag always has some text.
        if (caption == null || caption.equals("")) {
          caption = "EasySend " + id;
        }
        tagSource.set(lat, lon, caption);
        // time may be null here, in which case the entry starts with "null".
        lastSendings.addElement(time + "  " + caption);
        repaint();
      }
      return;
    }
  }
}
