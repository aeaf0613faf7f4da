/*
 * Lets the user browse the device file system, create files and directories, delete entries, and
 * pick a file or a no-file entry, then reports the outcome to a FileChooserListener. The
 * constructor and each command start a new thread running run(), which branches on the last
 * command stored in a shared field; a null command means the first listing. One FileConnection,
 * fc, stays open on the directory shown. Each list entry starts with a two-character prefix, "d ",
 * "f ", "r " or "- ", which run() strips with substring(2).
 */
package meldaren;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * FileChooser
 */
public class FileChooser implements CommandListener,Runnable {

  /**
   * Outcome codes for fileChosen: CANCELED and CHOSEN_NULL come with a null name, and CHOSEN comes
   * with the full path.
   */
  public final static int CANCELED    = 0;
  public final static int CHOSEN_NULL = 1;
  public final static int CHOSEN      = 2;

  private ResourceBundle rb;

  private Display display;
  private FileChooserListener listener;
  private String filename;

  private FileConnection fc;

  private List    list;
  private TextBox tb;

  private Command cmdCancel;
  private Command cmdCreateFile;
  private Command cmdOKCreateFile;
  private Command cmdCreateDir;
  private Command cmdOKCreateDir;
  private Command cmdDelete;
  private Command cmdOKDelete;
  private Command cmdCancelDelete;

  /**
   * Last command received, read by run() on the worker thread to pick its branch; it stays null
   * until the first command arrives.
   */
  private Command command;

  /**
   * Konstruktor FileChooser()
   *
   * @param display
   * @param listener
   * @param filename
   */
  public FileChooser(Display display, FileChooserListener listener, String filename) {
    this.display = display;
    this.listener = listener;
    this.filename = filename;

    rb = new ResourceBundle("meldaren/FileChooser");

    list = new List(".", List.IMPLICIT);

    cmdCancel        = new Command(rb.gs("Cancel"), Command.ITEM, 0);
    cmdCreateFile    = new Command(rb.gs("Create file"), Command.ITEM, 0);
    cmdOKCreateFile  = new Command(rb.gs("OK"), Command.OK, 0);
    cmdCreateDir     = new Command(rb.gs("Create dir"), Command.ITEM, 0);
    cmdOKCreateDir   = new Command(rb.gs("OK"), Command.OK, 0);
    cmdDelete        = new Command(rb.gs("Delete"), Command.ITEM, 0);
    // The delete confirmation has Command objects of its own, and run() tells commands apart by
    // object rather than by label, so the three OK commands lead to different branches.
    cmdOKDelete      = new Command(rb.gs("OK"), Command.ITEM, 0);
    cmdCancelDelete  = new Command(rb.gs("Cancel"), Command.ITEM, 0);

    list.addCommand(cmdCancel);
    list.addCommand(cmdCreateFile);
    list.addCommand(cmdCreateDir);
    list.addCommand(cmdDelete);
    list.setCommandListener(this);
    new Thread(this).start();
  }

  /**
   * Methode commandAction(Command command, Displayable displayable)
   *
   * @param command
   * @param displayable
   */
  public void commandAction(Command command, Displayable displayable) {
    this.command = command;

    // A wait screen stands in while the worker thread opens connections or lists directories,
    // which may block.
    display.setCurrent(new Form(rb.gs("Wait...")));
    new Thread(this).start();
  }

  /**
   * Methode run()
   */
  public void run() {
    if (command == null) {
      try {
        fc = (FileConnection)Connector.open("file://"+filename,Connector.READ);
        String name = fc.getName();
        // When the start name is a file, the connection is reopened on its parent directory so the
        // list shows that file's siblings; the file's own connection is closed.
        if (!fc.isDirectory()) {
          FileConnection file = fc;
          fc = (FileConnection)Connector.open("file://"+file.getPath(),Connector.READ);
          file.close();
        }

        updateList();

        // Selects the starting file among its siblings: for /root1/a.txt the entry "f a.txt" is
        // chosen. A directory name never matches, because directory entries start with "d ".
        for (int i=0;i<list.size();i++)
          if (list.getString(i).equals("f "+name)) list.setSelectedIndex(i,true);

        display.setCurrent(list);
      }
      catch (Exception e) {
        // Any failure, such as a path that cannot be opened, falls back to the list of file-system
        // roots.
        opInit();
      }
      return;
    }

    if (command.equals(cmdCancel)) {
      try { fc.close(); } catch (Exception e) {}
      listener.fileChosen(CANCELED,null);
    }

    if (command.equals(cmdCreateFile)) {
      tb = new TextBox(rb.gs("Create file"),null,40,TextField.ANY);
      tb.addCommand(cmdOKCreateFile);
      tb.setCommandListener(this);
      display.setCurrent(tb);
    }
    if (command.equals(cmdOKCreateFile)) {
      String url = fc.getURL();
      try {
        fc.close();
        fc = (FileConnection)Connector.open(url+tb.getString(),Connector.READ_WRITE);
        fc.create();
        list.append("f "+tb.getString(), null);
        list.setSelectedIndex(list.size()-1,true);
        display.setCurrent(list);
      }
      catch (Exception e) {
        Alert a = new Alert(rb.gs("Error"), rb.gs("err1"), null, AlertType.ERROR);
        a.setTimeout(Alert.FOREVER);
        display.setCurrent(a,list);
      }
      // The connection is always reopened on the directory URL, even after success, because fc was
      // reassigned to the new entry, whose connection is closed.
      try { fc.close(); fc = (FileConnection)Connector.open(url,Connector.READ); } catch (IOException e) {}
    }

    if (command.equals(cmdCreateDir)) {
      tb = new TextBox(rb.gs("Create directory"),null,40,TextField.ANY);
      tb.addCommand(cmdOKCreateDir);
      tb.setCommandListener(this);
      display.setCurrent(tb);
    }
    if (command.equals(cmdOKCreateDir)) {
      String url = fc.getURL();
      try {
        String dirName = tb.getString();
        // A trailing slash marks a directory URL, and updateList also sorts entries by that slash,
        // so notes becomes notes/.
        if (!dirName.endsWith("/")) dirName += "/";
        fc.close();
        fc = (FileConnection)Connector.open(url+dirName,Connector.READ_WRITE);
        fc.mkdir();
        list.append("d "+dirName, null);
        list.setSelectedIndex(list.size()-1,true);
        display.setCurrent(list);
      }
      catch (Exception e) {
        Alert a = new Alert(rb.gs("Error"),rb.gs("err2"),null,AlertType.ERROR);
        a.setTimeout(Alert.FOREVER);
        display.setCurrent(a,list);
      }
      try { fc.close(); fc = (FileConnection)Connector.open(url,Connector.READ); } catch (IOException e) {}
    }

    if (command.equals(cmdDelete)) {
      // Nothing is deleted yet; both alert commands come back through commandAction, and only
      // cmdOKDelete deletes.
      Alert a = new Alert(rb.gs("Delete"), rb.gs("Delete selected file?"), null, AlertType.CONFIRMATION);
      a.addCommand(cmdOKDelete);
      a.addCommand(cmdCancelDelete);
      a.setCommandListener(this);
      display.setCurrent(a,list);
    }

    if (command.equals(cmdOKDelete)) {
      // fc stays null if the first open failed and no root has been chosen since; then there is no
      // directory to delete from.
      if (fc == null) {
        display.setCurrent(list);
        return;
      }
      String url = fc.getURL();
      try {
        String entry = list.getString(list.getSelectedIndex());
        // Roots, the no-file entry and the parent entry cannot be deleted; throwing here sends
        // them to the same error alert as a failed delete.
        if (entry.startsWith("r") || entry.startsWith("-") || entry.startsWith("d ..")) throw new IOException();
        fc.close();
        // Stripping the prefix gives the name inside the current directory: "f a.txt" gives a.txt,
        // and "d sub/" gives sub/.
        fc = (FileConnection)Connector.open(url+entry.substring(2),Connector.READ_WRITE);
        fc.delete();
        display.setCurrent(list);
      }
      catch (Exception e) {
        Alert a = new Alert(rb.gs("Error"),rb.gs("err3"),null,AlertType.ERROR);
        a.setTimeout(Alert.FOREVER);
        display.setCurrent(a,list);
      }
      // A listing that fails leads to the list of roots, as in the other branches.
      try { fc.close(); fc = (FileConnection)Connector.open(url,Connector.READ); updateList(); }
      catch (Exception e) { opInit(); }
    }

    if (command.equals(cmdCancelDelete)) {
      display.setCurrent(list);
    }

    // The create and delete commands are added back here because opInit removes them while the
    // roots are shown; adding a command that is already present has no effect.
    if (command.equals(List.SELECT_COMMAND)) {
      list.addCommand(cmdCreateFile);
      list.addCommand(cmdCreateDir);
      list.addCommand(cmdDelete);
      try {
        String entry = list.getString(list.getSelectedIndex());
        if (entry.startsWith("f")) {
          // getPath() plus getName() of the open directory form its full path, so with fc on
          // /root1/docs/ and the entry "f a.txt", filename becomes /root1/docs/a.txt.
          filename = fc.getPath()+fc.getName()+entry.substring(2);
          try { fc.close(); } catch (Exception e) {}
          listener.fileChosen(CHOSEN,filename);
          return;
        }
        else
        if (entry.startsWith("d")) {
          // Moves the open connection into a subdirectory, or up one level for "d ..", without
          // reopening it.
          fc.setFileConnection(entry.substring(2));
        }
        else
        if (entry.startsWith("r")) {
          try { fc.close(); } catch (Exception e) {}
          fc = (FileConnection)Connector.open("file:///"+entry.substring(2),Connector.READ);
        }
        else
        if (entry.startsWith("-")) {
          try { fc.close(); } catch (Exception e) {}
          // Picking the no-file entry reports CHOSEN_NULL and passes no name.
          listener.fileChosen(CHOSEN_NULL,null);
          return;
        }
        updateList();
        display.setCurrent(list);
      }
      catch (Exception e) {
        opInit();
      }
    }
  }

  /**
   * Methode opInit()
   */
  private void opInit() {
    // With no directory open, the create and delete commands are taken off; a later SELECT
    // restores them.
    list.removeCommand(cmdCreateFile);
    list.removeCommand(cmdCreateDir);
    list.removeCommand(cmdDelete);
    list.deleteAll();
    list.setTitle(".");

    Enumeration e = FileSystemRegistry.listRoots();
    while (e.hasMoreElements()) {
      list.append("r "+e.nextElement(),null);
    }
    list.append("- NULL ("+rb.gs("no file")+")",null);
    display.setCurrent(list);
  }

  /**
   * Methode updateList()
   */
  private void updateList() {
    list.deleteAll();
    // The parent entry always heads the list, so index 0, selected below, is "d ..".
    list.append("d ..", null);
    Enumeration e = null;
    try {
      e = fc.list("*",true);
    }
    catch (IOException ioe) {}

    // Verzeichnisse separat gegenueber Files behandeln
    Vector dirs  = new Vector();
    Vector files = new Vector();
    // list("*", true) also returns hidden entries. Names ending with a slash are directories and
    // are shown before the files, and each group keeps the order the connection returned.
    while (e.hasMoreElements()) {
      String name = (String)e.nextElement();
      if (name.endsWith("/")) {
        dirs.addElement("d "+name);
        continue;
      }
      files.addElement("f "+name);
    }
    for (int i=0;i<dirs.size();i++) {
      list.append((String)dirs.elementAt(i),null);
    }
    for (int i=0;i<files.size();i++) {
      list.append((String)files.elementAt(i),null);
    }

    list.setTitle(fc.getPath()+fc.getName());
    list.setSelectedIndex(0,true);
  }
}
