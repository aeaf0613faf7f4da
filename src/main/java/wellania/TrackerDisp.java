/*
 * Logs GPS fixes as comma-separated lines in an in-memory buffer and appends that buffer to a
 * chosen file on request. Start registers the form as a GPS listener, and each gpsChanged call
 * records a line once the configured interval has passed; Stop unregisters it. Save hands the
 * buffer to FileIO, whose fileAppended callback clears the buffer and session counter only on
 * success. Leaving through Menu stores the filename and interval in props for the next
 * construction.
 */
package wellania;

import meldaren.FileIO;
import meldaren.FileIOListener;
import meldaren.FileStringItem;
import meldaren.PropsRS;
import meldaren.Tools;
import meldaren.gpsint.GPS;
import meldaren.gpsint.GpsListener;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class TrackerDisp extends Form implements GpsListener, CommandListener, FileIOListener { 

  public static String NO_FILE = "No file";  

  private Display display;
  private Displayable menuDisp;
  private PropsRS props;
  
  private GPS gps;
  
  /**
   * Starts at 0, so the first gpsChanged after Start records at once.
   */
  private long lastRecordTime;
  
  private StringItem siState;
  private StringItem siNbRecord;
  private StringItem siNbRecordAll;
  
  private FileStringItem fsiFilename;
  private TextField tfInterval;
  
  private Command cmdStart;
  private Command cmdStop;
  private Command cmdRecord;
  private Command cmdSave;
  private Command cmdMenu;
  
  private FileIO fileIO;
  /**
   * Unsaved lines; a failed append leaves them here so a later Save retries them along with newer
   * lines.
   */
  private StringBuffer sb;
  
  public TrackerDisp(Display display, Displayable menuDisp, PropsRS props, GPS gps) {
    super("Tracker");
    
    this.display = display;
    this.menuDisp = menuDisp;
    this.props = props;
    this.gps = gps;
    
    // Create form items
    siState = new StringItem("State:", "Not started yet");
    append(siState);
    siNbRecord = new StringItem("Session counter:", "0");
    append(siNbRecord);
    siNbRecordAll = new StringItem("Global counter:", "0");
    append(siNbRecordAll);

    String filename = null;
    if (props != null) filename = props.get("TrackerDisp.filename");
    if (filename == null) filename = NO_FILE;
    fsiFilename = new FileStringItem("File:", filename, NO_FILE, "Browse", display, this);        
    append(fsiFilename);
    
    // Integer.MIN_VALUE marks "no stored value": the default of 60 applies when props is null or
    // getInt yields it.
    int interval = Integer.MIN_VALUE;
    if (props != null) interval = props.getInt("TrackerDisp.interval");
    if (interval == Integer.MIN_VALUE) interval = 60;
    tfInterval = new TextField("Interval (sec): ", "" + interval  , 5, TextField.NUMERIC );
    append(tfInterval);
    
    // Create commands
    cmdStart = new Command("Start", Command.ITEM, 0);
    addCommand(cmdStart);
    // Not added yet; Start swaps it in for Start and Save, so saving is only offered while
    // stopped.
    cmdStop = new Command("Stop", Command.ITEM, 0);
    cmdRecord = new Command("Record now", Command.ITEM, 1);
    addCommand(cmdRecord);
    cmdSave = new Command("Save", Command.ITEM, 2);
    addCommand(cmdSave);
    cmdMenu = new Command("Menu", "Main Menu", Command.ITEM, 3);
    addCommand(cmdMenu);

    // Listen to commands
    setCommandListener(this);
    
    // Handle file saving
    fileIO = new FileIO(this);
    
    sb = new StringBuffer();
  }

  public void gpsChanged() {
    // Record position
    if (System.currentTimeMillis() > (lastRecordTime + (1000L * getInterval()))) {
      record();
    }            
  }
  
  /**
   * Separate ifs rather than else-if: each command is tested independently against the one
   * received.
   */
  public void commandAction(Command cmd, Displayable disp) {
    if (cmd.equals(cmdStart)) {
      siState.setText("Running");
      removeCommand(cmdStart);
      removeCommand(cmdSave);
      addCommand(cmdStop);
      gps.addGpsListener(this);
    }
    if (cmd.equals(cmdSave)) {
      // This form stays current until fileAppended shows its alert, which then returns to the
      // tracker form.
      display.setCurrent(new Form("Saving..."));
      // Deferred until the form above is shown, so a quick append's alert is not covered by it.
      display.callSerially(new Runnable() {
        public void run() {
          fileIO.append(fsiFilename.getText(), sb.toString().getBytes());
        }
      });
    }

    if (cmd.equals(cmdStop)) {
      siState.setText("Stopped");
      removeCommand(cmdStop);
      addCommand(cmdStart);
      addCommand(cmdSave);
      gps.removeGpsListener(this);
    }
    
    if (cmd.equals(cmdRecord)) {
      record();
    }
    
    if (cmd.equals(cmdMenu)) {
      if (props != null) props.set("TrackerDisp.filename", fsiFilename.getText());
      if (props != null) props.set("TrackerDisp.interval", getInterval());
      display.setCurrent(menuDisp);
    }
  }
  
/*** FileIOListener methods ***/

  public void fileRead(int status, byte[] data) {
    
  }
  
  public void fileWritten(int status) {
  
    
  }

  /**
   * Only the session counter resets; the global counter keeps counting across saves.
   */
  public void fileAppended(int status) {
    if (status == FileIO.STATE_OK) {
      sb.delete(0, sb.length());
      siNbRecord.setText("0");
      alert("Wrote successfully", this, AlertType.CONFIRMATION, "OK");
    } else {
      alert("Could not write in the specified file", this);
    }
  }  
  
  // Appends one comma-separated line of the current GPS data to the buffer
  private synchronized void record() {
    String data[] = gps.getData();
    
    sb.append(data[GPS.DATE]);
    sb.append(',');
    sb.append(data[GPS.TIME]);
    sb.append(',');
    // A missing field is written as the text "null" rather than skipped, so each line keeps all
    // twelve columns; a non-numeric value would make parseDouble throw.
    sb.append(data[GPS.LAT] == null ? null : Tools.round(Double.parseDouble(data[GPS.LAT]), 0, 5));
    sb.append(',');
    sb.append(data[GPS.LON] == null ? null : Tools.round(Double.parseDouble(data[GPS.LON]), 0, 5));
    sb.append(',');
    sb.append(data[GPS.SPEED] == null ? null : Tools.round(Double.parseDouble(data[GPS.SPEED]), 0, 0));
    sb.append(',');
    sb.append(data[GPS.HEADING] == null ? null : Tools.round(Double.parseDouble(data[GPS.HEADING]), 0, 0));
    sb.append(',');
    sb.append(data[GPS.ALT] == null ? null : Tools.round(Double.parseDouble(data[GPS.ALT]), 0, 0));
    sb.append(',');
    sb.append(data[GPS.QUALITY]);
    sb.append(',');
    sb.append(data[GPS.NUM_SAT]);
    sb.append(',');
    sb.append(data[GPS.HOR_DIL] == null ? null : Tools.round(Double.parseDouble(data[GPS.HOR_DIL]), 0, 0));
    sb.append(',');
    sb.append(data[GPS.GEO_SEP] == null ? null : Tools.round(Double.parseDouble(data[GPS.GEO_SEP]), 0, 0));
    sb.append(',');
    sb.append(data[GPS.AGE] == null ? null : Tools.round(Double.parseDouble(data[GPS.AGE]), 0, 0));
    sb.append('\n');

    // Counters are kept only as display text and are read back with parseInt to increment.
    siNbRecord.setText("" + (Integer.parseInt(siNbRecord.getText()) + 1));
    siNbRecordAll.setText("" + (Integer.parseInt(siNbRecordAll.getText()) + 1));
    // Set after any record, including a manual one, so "Record now" also delays the next automatic
    // line.
    lastRecordTime = System.currentTimeMillis();
  }
  
  /**
   * When the field text cannot be parsed, such as when it is empty, 60 is used and written back
   * into the field.
   */
  private int getInterval() {
    int interval = 60;
    try {
      interval = Integer.parseInt(tfInterval.getString());
    } catch (Exception e) {
      tfInterval.setString("" + interval);
    }
    return interval;
  }

  private void alert(String text, Displayable next) {
    alert(text, next, AlertType.ERROR, "Error");
  }

  private void alert(String text, Displayable next, AlertType type, String title) {
    Alert alert = new Alert(title, text, null, type);
    // FOREVER keeps the alert until the user dismisses it, after which next is shown.
    alert.setTimeout(Alert.FOREVER);    
    display.setCurrent(alert, next);
  }
  
}
