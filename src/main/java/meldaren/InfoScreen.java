/*
 * Shows a titled form holding one block of text and a single command; constructing it makes it
 * current at once, and the command returns the display to the screen it was given.
 */
package meldaren;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class InfoScreen extends Form implements CommandListener
{ private Display display;
  private Displayable nextDisplayable;

  public InfoScreen(Display display, Displayable nextDisplayable, String title, String info, String label)
  { super(title);
    this.display=display;
    this.nextDisplayable=nextDisplayable;
    append(info);
    addCommand(new Command(label,Command.ITEM,0));
    setCommandListener(this);
    display.setCurrent(this);
  }

  /**
   * Only one command is ever added, so any command leads back to nextDisplayable.
   */
  public void commandAction(Command c, Displayable d)
  { display.setCurrent(nextDisplayable);
  }

}
