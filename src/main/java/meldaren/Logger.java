/*
 * Collects log lines in one shared form, shown on demand over any screen, that can append the
 * collected text to a chosen file or empty it. getInstance builds the form once; show must run
 * before any command is handled, because commandAction and the alerts use the display it stores.
 * Saving hands the text to FileIO with this form as listener, and fileAppended turns the result
 * into a confirmation or error alert.
 */
package meldaren;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class Logger extends Form implements CommandListener, FileIOListener
{ private static Logger logger=null;
  private Display display;
  private Displayable nextDisplayable;
  private FileStringItem fsiFilename;
  private StringItem siLog;
  private Command cmdBack;
  private Command cmdSave;
  private Command cmdClear;
  private ResourceBundle rb;

  private Logger()
  { super("Logging");
    rb=new ResourceBundle("meldaren/Logger");
    fsiFilename=new FileStringItem(rb.gs("Filename: "),rb.gs("No file"),rb.gs("No file"),rb.gs("Browse"),display,this);
    append(fsiFilename);
    siLog=new StringItem(rb.gs("Logs")+'\n',"");
    append(siLog);
    cmdBack=new Command(rb.gs("Back"),Command.ITEM,0);
    addCommand(cmdBack);
    cmdSave=new Command(rb.gs("Save"),Command.ITEM,0);
    addCommand(cmdSave);
    cmdClear=new Command(rb.gs("Clear"),Command.ITEM,0);
    addCommand(cmdClear);
    setCommandListener(this);
  }

  public static Logger getInstance()
  { if (logger==null) logger=new Logger();
    return logger;
  }

  public void show(Display display, Displayable nextDisplayable)
  { this.display=display;
    this.nextDisplayable=nextDisplayable;
    // The constructor passed the item a display that was still null at that point, so it gets the
    // real one here.
    fsiFilename.setDisplay(display);
    display.setCurrent(this);
  }

  /**
   * Each message becomes a dash-prefixed line; the text is only emptied by Clear.
   */
  public void log(String msg)
  { siLog.setText(siLog.getText()+"- "+msg+'\n');
  }

  public void commandAction(Command c, Displayable d)
  { if (c.equals(cmdBack))
    { display.setCurrent(nextDisplayable);
    }
    if (c.equals(cmdSave))
    { String filename=fsiFilename.getText();
      // The no-file text stands for no file chosen, so nothing is written.
      if (filename.equals(rb.gs("No file")))
      { alert(rb.gs("no_filename"),this);
        return;
      }
      // The appended block is the current Date in its string form, then the log lines, then one
      // extra newline, leaving a blank line between saved blocks.
      String data=""+new Date()+"\n"+siLog.getText()+"\n";
      FileIO fileIO=new FileIO(this);
      fileIO.append(filename,data.getBytes());
    }
    if (c.equals(cmdClear))
    { siLog.setText("");
    }
  }

  /**
   * Only appends are issued, so the write and read callbacks have nothing to do.
   */
  public void fileWritten(int state)
  { }

  public void fileRead(int state, byte data[])
  { }

  /**
   * STATE_OK signals success; any other state is reported as a write error.
   */
  public void fileAppended(int state)
  { if (state==FileIO.STATE_OK) alert(rb.gs("Wrote successfully"),this,AlertType.CONFIRMATION,rb.gs("OK"));
    else alert(rb.gs("err_writing"),this);
  }

  /**
   * Error alerts get the ERROR type and the translated Error title.
   */
  private void alert(String msg, Displayable d)
  { alert(msg,d,AlertType.ERROR,rb.gs("Error"));
  }

  private void alert(String msg, final Displayable d, AlertType at, String title)
  { final Alert alert=new Alert(title,msg,null,at);
    // FOREVER keeps the alert until the user dismisses it, after which d becomes current.
    alert.setTimeout(Alert.FOREVER);
    // Deferred behind the screen change that a menu may have queued, which would cover it.
    display.callSerially(new Runnable()
    { public void run()
      { display.setCurrent(alert,d);
      }
    });
  }

}
