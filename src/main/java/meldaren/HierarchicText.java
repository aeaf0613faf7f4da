/*
 * Builds a tree of titled texts. A node made with text is a leaf shown as a Form, and a node made
 * with children is shown as a List of their titles. show() stores the display, the return screen
 * and the command labels. Selecting a child passes these on, with this node's list as the child's
 * return screen, so Back climbs one level at a time. Back from the first node shown goes to the
 * nextDisplayable given by the caller.
 */
package meldaren;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * HierarchicText
 */
public class HierarchicText implements CommandListener {
  private Display display;
  private Displayable nextDisplayable;

  private String title;
  private String text;
  private HierarchicText[] children;
  private List list;

  private String labelSelect;
  private String labelBack;
  private Command cmdSelect;
  private Command cmdBack;

  /**
   * Konstruktor HierarchicText()
   *
   * @param title
   * @param text
   */
  public HierarchicText(String title, String text) {
    this.title = title;
    this.text  = text;
  }

  /**
   * Konstruktor HierarchicText()
   *
   * @param title
   * @param children
   */
  public HierarchicText(String title, HierarchicText[] children) {
    this.title     = title;
    this.children  = children;
  }

  /**
   * Methode getTitle()
   *
   * @return
   */
  public String getTitle() {
    return title;
  }

  /**
   * Methode show()
   *
   * @param display
   * @param nextDisplayable
   * @param labelSelect
   * @param labelBack
   */
  public void show(Display display, Displayable nextDisplayable, String labelSelect, String labelBack) {
    this.display = display;
    this.nextDisplayable = nextDisplayable;
    this.labelSelect = labelSelect;
    this.labelBack = labelBack;

    // Each constructor sets either text or children, so a null children array marks a leaf.
    if (children == null) {
      Form f = new Form(title);
      f.append(text);
      cmdBack = new Command(labelBack,Command.ITEM,0);
      f.addCommand(cmdBack);
      f.setCommandListener(this);
      display.setCurrent(f);
    }
    else {
      list = new List(title,List.IMPLICIT);
      for (int i=0; i<children.length; i++) {
        list.append(children[i].getTitle(),null);
      }
      // Commands are created anew on each show, and commandAction compares against those from the
      // latest call.
      cmdSelect = new Command(labelSelect,Command.ITEM,0);
      list.addCommand(cmdSelect);
      cmdBack = new Command(labelBack,Command.ITEM,0);
      list.addCommand(cmdBack);
      list.setCommandListener(this);
      display.setCurrent(list);
    }
  }

  /**
   * Methode commandAction(Command command, Displayable displayable)
   *
   * @param command
   * @param displayable
   */
  public void commandAction(Command command, Displayable displayable) {
    // Both the explicit select command and the list's implicit selection open the highlighted
    // child. On a leaf form cmdSelect is still null, and equals(null) is false, so only Back acts
    // there.
    if (command.equals(cmdSelect) || command == List.SELECT_COMMAND) {
      children[list.getSelectedIndex()].show(display, list, labelSelect, labelBack);
    }
    if (command.equals(cmdBack)) {
      display.setCurrent(nextDisplayable);
    }
  }
}
