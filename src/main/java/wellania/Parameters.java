/*
 * Holds the MIDlet's text, flash, alarm and tag settings in public static fields that other code
 * reads. The constructor loads them from the PropsRS, and the form's OK writes them back. show
 * builds a new form from the current values each time, and commandAction reads that form's fields,
 * so show must run before any command arrives. After OK, the listener gets one flag for each
 * setting that changed.
 */
package wellania;

import meldaren.FileStringItem;
import meldaren.PropsRS;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The parameters of the MIDlet, kept in the PropsRS, and the form to edit them.
 */
public class Parameters implements CommandListener {

  /** Vertical spacing between text lines, in pixels. */
  public static int vertSpace;
  /** Seconds between two flashes of the backlight, 0 = off. */
  public static int flashDelay;
  /** Length of a flash, in ms. */
  public static int flashDuration;
  /**
   * Stored under Parameters.alarmVolume; 100 when nothing is stored.
   */
  public static int alarmVolume;
  /** 0: the tags come from a local file, 1: from a server. */
  public static int tagSource;
  /** Path of the local tags file, as FileIO opens it. */
  public static String tagFile;
  /** URL of the tag server. */
  public static String server;

  private PropsRS props;
  private ParamListener listener;
  private Display display;
  private Displayable nextDisplayable;

  private TextField tfVertSpace;
  private TextField tfFlashDelay;
  private TextField tfFlashDuration;
  private TextField tfAlarmVolume;
  private ChoiceGroup cgTagSource;
  private FileStringItem fsiTagFile;
  private TextField tfServer;
  private Command cmdOK;
  private Command cmdBack;

  /** Loads the stored values at once, the defaults where none is stored. */
  public Parameters(PropsRS props, ParamListener listener) {
    this.props = props;
    this.listener = listener;
    vertSpace = getInt("Parameters.vertSpace", 15);
    flashDelay = getInt("Parameters.flashDelay", 0);
    flashDuration = getInt("Parameters.flashDuration", 500);
    alarmVolume = getInt("Parameters.alarmVolume", 100);
    tagSource = getInt("Parameters.tagSource", 0);
    tagFile = props.get("Parameters.tagFile") != null ? props.get("Parameters.tagFile") : "/root1/tags.txt";
    server = props.get("Parameters.server") != null ? props.get("Parameters.server") : "http://tags.example/tags";
  }

  private int getInt(String key, int defaultValue) {
    int value = props.getInt(key);
    // Integer.MIN_VALUE from props.getInt is taken to mean not stored: with no vertSpace stored,
    // it becomes 15.
    return value == Integer.MIN_VALUE ? defaultValue : value;
  }

  /** Shows the form; OK stores the values and tells the listener which changed. */
  public void show(Display display, Displayable nextDisplayable) {
    this.display = display;
    this.nextDisplayable = nextDisplayable;
    Form form = new Form("Parameters");
    // The fields are rebuilt on each show, so edits left through Back are dropped and the next
    // form starts again from the static values.
    tfVertSpace = new TextField("Line spacing [px]:", "" + vertSpace, 3, TextField.NUMERIC);
    form.append(tfVertSpace);
    tfFlashDelay = new TextField("Flash every [s] (0 = off):", "" + flashDelay, 5, TextField.NUMERIC);
    form.append(tfFlashDelay);
    tfFlashDuration = new TextField("Flash duration [ms]:", "" + flashDuration, 5, TextField.NUMERIC);
    form.append(tfFlashDuration);
    tfAlarmVolume = new TextField("Alarm volume:", "" + alarmVolume, 3, TextField.NUMERIC);
    form.append(tfAlarmVolume);
    cgTagSource = new ChoiceGroup("Tags from:", Choice.EXCLUSIVE);
    cgTagSource.append("Local file", null);
    cgTagSource.append("Server", null);
    // tagSource must be 0 or 1 here, the indexes of the two choices, since setSelectedIndex
    // rejects any other index.
    cgTagSource.setSelectedIndex(tagSource, true);
    form.append(cgTagSource);
    fsiTagFile = new FileStringItem("Tags file:", tagFile, TrackerDisp.NO_FILE, "Browse", display, form);
    form.append(fsiTagFile);
    tfServer = new TextField("Server:", server, 200, TextField.URL);
    form.append(tfServer);
    cmdOK = new Command("OK", Command.OK, 0);
    form.addCommand(cmdOK);
    cmdBack = new Command("Back", Command.BACK, 1);
    form.addCommand(cmdBack);
    form.setCommandListener(this);
    display.setCurrent(form);
  }

  public void commandAction(Command c, Displayable d) {
    if (c.equals(cmdOK)) {
      // The old values are saved before parsing so that each change flag below compares old with
      // new: vertSpace edited from 15 to 20 gives true for it.
      int oldVertSpace = vertSpace;
      int oldFlashDelay = flashDelay;
      int oldFlashDuration = flashDuration;
      int oldAlarmVolume = alarmVolume;
      int oldTagSource = tagSource;
      String oldTagFile = tagFile;
      String oldServer = server;
      // A field that does not parse, such as one left empty, keeps the value it had, so an empty
      // spacing field leaves 15.
      vertSpace = parse(tfVertSpace, vertSpace);
      flashDelay = parse(tfFlashDelay, flashDelay);
      flashDuration = parse(tfFlashDuration, flashDuration);
      alarmVolume = parse(tfAlarmVolume, alarmVolume);
      tagSource = cgTagSource.getSelectedIndex();
      tagFile = fsiTagFile.getText();
      server = tfServer.getString();
      // Every value is written back, whether it changed or not.
      props.set("Parameters.vertSpace", vertSpace);
      props.set("Parameters.flashDelay", flashDelay);
      props.set("Parameters.flashDuration", flashDuration);
      props.set("Parameters.alarmVolume", alarmVolume);
      props.set("Parameters.tagSource", tagSource);
      props.set("Parameters.tagFile", tagFile);
      props.set("Parameters.server", server);
      // The form is left before the listener hears of the change.
      display.setCurrent(nextDisplayable);
      // The first two flags are always false; the rest follow the order flash delay, flash
      // duration, spacing, volume, tag file, server, tag source.
      listener.paramChanged(false, false, flashDelay != oldFlashDelay,
          flashDuration != oldFlashDuration, vertSpace != oldVertSpace, alarmVolume != oldAlarmVolume,
          !tagFile.equals(oldTagFile), !server.equals(oldServer), tagSource != oldTagSource);
    }
    // Back only leaves the form; the static values and the store stay as they were.
    if (c.equals(cmdBack)) {
      display.setCurrent(nextDisplayable);
    }
  }

  /** The number in the field, or the old value when it does not parse. */
  private static int parse(TextField tf, int oldValue) {
    try {
      return Integer.parseInt(tf.getString());
    } catch (NumberFormatException e) {
      return oldValue;
    }
  }
}
