package wellania;

import meldaren.ResourceBundle;
import meldaren.Tools;
import meldaren.gpsint.GPS;
import meldaren.gpsint.GpsListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Screen showing a compass and the heading.
 */
public class Compass extends Canvas implements GpsListener, CommandListener {

  /** Display to use. */
  private Display display;
  /** Next displayable to show when back command is activated. */
  private Displayable nextDisplayable;
  /** The GPS. */
  private GPS gps;
  /** Back command. */
  private Command cmdBack;
  /** Resource bundle for internationalisation. */
  private ResourceBundle rb;

  /**
  * Constructor.
  * @param display Display to use
  * @param nextDisplayable next displayable to show when back command is activated
  * @param gps the GPS
  */
  public Compass(Display display, Displayable nextDisplayable, GPS gps) {
    // Each new Compass registers itself as a GPS listener and becomes the current screen at once,
    // so the caller only has to construct it.
    this.display = display;
    this.nextDisplayable = nextDisplayable;
    this.gps = gps;
    rb = new ResourceBundle("Compass");
    cmdBack = new Command(rb.gs("Back"), Command.ITEM, 0);
    addCommand(cmdBack);
    setCommandListener(this);
    // The listener is removed only by the Back command, so leaving this screen any other way keeps
    // it repainting on every GPS update.
    gps.addGpsListener(this);
    display.setCurrent(this);
  }

  public void gpsChanged() {
    repaint();
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command.equals(cmdBack)) {
      // Unregister before leaving so a screen that is no longer shown stops getting repaint calls.
      gps.removeGpsListener(this);
      display.setCurrent(nextDisplayable);
    }
  }

  public void paint(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, w, h);
    g.setColor(0, 0, 0xFF);
    String headStr = gps.getData()[GPS.HEADING];

    // Any state but connecting and out of service draws the compass, when there is a heading.
    if (gps.getState() == GPS.CONNECTING) {
      g.drawString(rb.gs("Connecting GPS..."), 2, h, Graphics.BOTTOM | Graphics.LEFT);
    } else if (gps.getState() == GPS.OUT_OF_SERVICE) {
      g.drawString(rb.gs("No GPS"), 2, h, Graphics.BOTTOM | Graphics.LEFT);
    } else if (headStr == null) {
      g.drawString(rb.gs("No data"), 2, h, Graphics.BOTTOM | Graphics.LEFT);
    } else {
      // The heading string is assumed numeric; a malformed value makes parseDouble throw during
      // paint.
      double head = Double.parseDouble(headStr);
      // The bottom 30 pixels are kept free for the status text drawn at the bottom edge.
      int cx = w / 2, cy = (h - 30) / 2;
      int radius = Math.min(cx, cy) - 10;

      // Draw compass
      g.drawArc(cx - radius, cy - radius, 2 * radius, 2 * radius, 0, 360);
      g.drawLine(cx, cy - radius, cx, cy + radius);
      g.drawLine(cx - radius, cy, cx + radius, cy);

      // Using 360 - head flips the direction of rotation, and the y offset is subtracted below
      // because screen y grows downward.
      int hx = Tools.getCircleCoordX(radius, 360 - head);
      int hy = Tools.getCircleCoordY(radius, 360 - head);
      g.setColor(0xFF0000); // rouge
      g.drawLine(cx, cy, cx + hx, cy - hy);
      g.fillArc(cx + hx - 4, cy - hy - 4, 8, 8, 0, 360);
      // The green line is the red one mirrored through the centre, pointing opposite the heading.
      g.setColor(0, 0xB4, 0); // Vert

      g.drawLine(cx, cy, cx - hx, cy + hy);
      g.fillArc(cx - hx - 4, cy + hy - 4, 8, 8, 0, 360);

      g.setColor(0, 0, 0xFF);
      g.drawString(
        rb.gs("Current heading:") + " " + Tools.round(head, 0, 0) + '\u00B0',
        2, h, Graphics.BOTTOM | Graphics.LEFT);
    }
  }
}
