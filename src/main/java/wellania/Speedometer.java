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
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen showing the current speed.
 */
public class Speedometer extends Canvas implements GpsListener, CommandListener {

  /** Display to use. */
  private Display display;
  /** Next displayable to show when back command is activated. */
  private Displayable nextDisplayable;
  /** The GPS. */
  private GPS gps;
  /** Vertical spacing between text lines, in pixels. */
  private int vertSpace;
  /** Back command. */
  private Command cmdBack;
  /** Resource bundle for internationalisation. */
  private ResourceBundle rb;

  /**
  * Constructor.
  * @param display Display to use
  * @param nextDisplayable next displayable to show when back command is activated
  * @param gps the GPS
  * @param vertSpace vertical spacing between text lines, in pixels
  */
  public Speedometer(Display display, Displayable nextDisplayable, GPS gps, int vertSpace) {
    this.display = display;
    this.nextDisplayable = nextDisplayable;
    this.gps = gps;
    this.vertSpace = vertSpace;
    rb = new ResourceBundle("Speedometer");
    cmdBack = new Command(rb.gs("Back"), Command.ITEM, 0);
    addCommand(cmdBack);
    setCommandListener(this);
    // Every GPS change repaints this screen; the listener is removed on Back so a hidden screen is
    // no longer repainted.
    gps.addGpsListener(this);
    // The screen shows itself as soon as it is built.
    display.setCurrent(this);
  }

  public void gpsChanged() {
    repaint();
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command.equals(cmdBack)) {
      gps.removeGpsListener(this);
      display.setCurrent(nextDisplayable);
    }
  }

  public void paint(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    g.setColor(0xFFFFFF);
    // The whole canvas is cleared first, because paint must cover every pixel.
    g.fillRect(0, 0, w, h);
    g.setColor(0, 0, 0xFF);
    // the speed is in km/h
    String speedStr = gps.getData()[GPS.SPEED];

    // The GPS states are tested before the speed, so a speed left from before the connection was
    // lost is never shown.
    if (gps.getState() == GPS.CONNECTING) {
      g.drawString(rb.gs("Connecting GPS..."), 2, h, Graphics.BOTTOM | Graphics.LEFT);
    } else if (gps.getState() == GPS.OUT_OF_SERVICE) {
      g.drawString(rb.gs("No GPS"), 2, h, Graphics.BOTTOM | Graphics.LEFT);
    } else if (speedStr == null) {
      g.drawString(rb.gs("No data"), 2, h, Graphics.BOTTOM | Graphics.LEFT);
    } else {
      g.drawString(rb.gs("Speed (km/h):"), 2, 5, 0);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      // One decimal digit, e.g. 18.52 gives "18.5". The y offset uses the height of the large font
      // set just above, not the height of the label's font.
      g.drawString(Tools.round(Double.parseDouble(speedStr), 0, 1), w / 2,
        5 + g.getFont().getHeight() + vertSpace, Graphics.TOP | Graphics.HCENTER);
    }
  }
}
