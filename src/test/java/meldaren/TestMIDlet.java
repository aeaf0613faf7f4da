package meldaren;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/** A MIDlet that only shows an empty form, for the library tests. */
public class TestMIDlet extends MIDlet {

  protected void startApp() {
    // A screen titled "test", so the display shows something from the start.
    Display.getDisplay(this).setCurrent(new Form("test"));
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
