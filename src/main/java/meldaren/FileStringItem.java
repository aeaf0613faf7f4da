/*
 * Shows a file path as a hyperlink item whose default command opens a FileChooser at the current
 * text. The item receives the outcome itself. A chosen file or the no-file entry replaces the
 * text, a cancel leaves it unchanged, and every outcome returns to nextDisplayable.
 */
package meldaren;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

/**
 * FileStringItem
 */
public class FileStringItem extends StringItem implements ItemCommandListener,FileChooserListener {
  private Display display;
  private Displayable nextDisplayable;

  private String noFile;

  private Command cmdBrowse;

  public FileStringItem(String label, String text, String noFile, String cmdLabel, Display display, Displayable nextDisplayable) {
    super(label, text, Item.HYPERLINK);
    this.noFile = noFile;
    this.display = display;
    this.nextDisplayable = nextDisplayable;
    cmdBrowse = new Command(cmdLabel,Command.ITEM,0);
    setDefaultCommand(cmdBrowse);
    setItemCommandListener(this);
  }

  public void setDisplay(Display display) {
    this.display = display;
  }

  public void setNextDisplayable(Displayable nextDisplayable) {
    this.nextDisplayable = nextDisplayable;
  }

  public void commandAction(Command command, Item item) {
    new FileChooser(display, this, getText());
  }

  public void fileChosen(int state, String filename) {
    // CANCELED matches neither test, so the text stays as it was.
    if (state == FileChooser.CHOSEN_NULL) setText(noFile);
    if (state == FileChooser.CHOSEN)      setText(filename);
    final Item item = this;
    display.setCurrent(nextDisplayable);
    // Focus moves to this item in a later serial call, after the switch to nextDisplayable has
    // been processed.
    display.callSerially(new Runnable() {
      public void run() {
        display.setCurrentItem(item);
      };
    });
  }
}
