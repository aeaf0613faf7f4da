/*
 * Shows the saved track names as a selectable list and lets the user open, compare, rename or
 * delete a track. Track names are kept together as one '$'-separated string under the key "Pracks"
 * in the "Lists" store. Each track's own values live in a store named after that track. Every
 * action first calls which() to record the selected entry in the name field, and the later steps
 * read that field. Rename and delete go through a second screen, a form or a confirmation alert,
 * whose commands return to the same commandAction.
 */
package tests;

import meldaren.PropsRS;
import meldaren.gpsbt.GPS;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import net.fenvatro.util.UtilMidp;

public class TrackList extends List implements CommandListener {

  private Command openCommand;
  private Command compareCommand;
  private Command renameCommand;
  private Command deleteCommand;
  private Command backCommand;
  private Command yesCommand;
  private Command noCommand;

  private Display display;
  private Displayable nextDisplayable;

  /**
   * Store that holds the "Pracks" name string; frase caches its value and buildList reads that
   * cache.
   */
  private PropsRS lists;
  private PropsRS props;
  private String frase;
  private String name;

  private GPS gps;
  private MIDlet midlet;
  private TextField nameTF;

  private boolean antiBug;

  /**
   * Delete confirmation alert; commandAction recognises its Yes and No presses by comparing the
   * displayable with this field.
   */
  Alert erased;

  /**
   * Shows the list of saved tracks.
   * 
   * @param display
   *          Display of the application.
   */
  public TrackList(Display display, Displayable nextDisplayable, GPS gps, PropsRS props, MIDlet midlet) {

    super("Tracks list", List.IMPLICIT);
    this.display = display;
    this.nextDisplayable = nextDisplayable;
    this.props = props;
    this.gps = gps;
    this.midlet = midlet;

    lists = new PropsRS("Lists");
    frase = lists.get("Pracks");

    // With no stored list, the warning is shown and nextDisplayable follows once it is dismissed;
    // the constructor still goes on to create the commands and build the list.
    if (frase == null) {
      Alert noTracks = new Alert("No tracks", "Sorry, but you haven't set any track", null,
          AlertType.WARNING);
      noTracks.setTimeout(Alert.FOREVER);
      lists.save();
      display.setCurrent(noTracks, nextDisplayable);
    }

    // Create the commands
    openCommand = new Command("Open", Command.SCREEN, 0);
    compareCommand = new Command("Compare", Command.SCREEN, 1);
    renameCommand = new Command("Rename", Command.SCREEN, 2);
    deleteCommand = new Command("Delete", Command.SCREEN, 3);
    backCommand = new Command("Back", Command.SCREEN, 4);
    // Yes and No are attached only to the delete confirmation alert, not to the list.
    yesCommand = new Command("Yes", Command.SCREEN, 0);
    noCommand = new Command("No", Command.SCREEN, 1);

    // Add them to the list
    addCommand(openCommand);
    addCommand(compareCommand);
    addCommand(renameCommand);
    addCommand(deleteCommand);
    addCommand(backCommand);

    // Register this list as the command listener
    setCommandListener(this);

    buildList();

    // If the list is still empty after building, the same warning is shown instead of the list.
    if (size() == 0) {

      Alert noTracks = new Alert("No tracks", "Sorry, but you haven't set any track", null,
          AlertType.WARNING);
      noTracks.setTimeout(Alert.FOREVER);
      lists.save();
      display.setCurrent(noTracks, nextDisplayable);
    } else
      display.setCurrent(this);

  }

  /**
   * Commands definitions.
   * 
   * @param com
   *          Command pressed in the front end.
   * @param dis
   *          Displayable where it was pressed.
   */
  public void commandAction(Command com, Displayable dis) {

    if (com == openCommand) {
      which();

      // Reads three values of the selected track from the store named after it and passes them, in
      // that order, to OpenTrack.
      PropsRS prop = new PropsRS(name);

      String details = prop.get("Details");
      String latitud = prop.get("Latitude");
      String longitud = prop.get("Longitude");
      prop.save();

      String[] coord = { details, latitud, longitud };
      new OpenTrack(display, display.getCurrent(), coord);
    }

    else if (com == compareCommand) {
      // Comparison starts only when Methods.antiBug returns true; the selected name is then passed
      // to Track together with the value 1.
      antiBug = Methods.antiBug(gps, props);
      if (antiBug == true) {
        which();
        lists.save();
        new Track(display, nextDisplayable, gps, props, midlet, name, 1);
      }
    }

    else if (com == renameCommand) {

      // The first press on the list opens the rename form; the second press comes from that form
      // and applies the name typed into nameTF.
      if (dis == this) {
        which();
        rename();
      } else {

        // Check if the name already exist
        String name = nameTF.getString();

        String frase = lists.get("Pracks");
        String[] list = UtilMidp.explode(frase, '$');
        for (int i = 0; i < list.length; i++) {
          // Names are compared ignoring case, so a new name of "HILL" is refused when "Hill" is
          // already stored, even if "Hill" is the track being renamed.
          if (name.equalsIgnoreCase(list[i])) {
            Alert sameName = new Alert("Track already",
                "Sorry, but this track name already exist. Change the name and try again", null,
                AlertType.WARNING);
            sameName.setTimeout(Alert.FOREVER);
            display.setCurrent(sameName);
            return;
          }
        }

        // Copy the data of the selected track to a record under the new name
        PropsRS prop = new PropsRS(this.name);
        String details = prop.get("Details");
        String moving = prop.get("Moving");
        String station = prop.get("Station");
        String distance = prop.get("Distance");
        String latitud = prop.get("Latitude");
        String longitud = prop.get("Longitude");

        prop.save(); // always to save the information

        prop = new PropsRS(name);

        prop.set("Details", details);
        prop.set("Moving", moving);
        prop.set("Station", station);
        prop.set("Distance", distance);
        prop.set("Latitude", latitud);
        prop.set("Longitude", longitud);
        prop.save();
        // The new name is appended before erase() runs, because erase() re-reads "Pracks" and must
        // keep the new entry while dropping the old one; erase() then deletes the old store and
        // rebuilds and shows the list.
        lists.set("Pracks", frase + name + "$");

        erase();
      }

    }

    else if (com == deleteCommand) {
      which();
      erased = new Alert("Erase Track", "Are you sure youn want to erase this track", null,
          AlertType.WARNING);
      erased.setTimeout(Alert.FOREVER);
      erased.addCommand(yesCommand);
      erased.addCommand(noCommand);
      erased.setCommandListener(this);
      display.setCurrent(erased);

    }

    else if (com == backCommand) {
      // On the list itself, Back saves and leaves to nextDisplayable, then calls
      // RambleCoach.destroyOld(4); from the rename form, whose title differs, it returns to this
      // list.
      if (dis.getTitle() == "Tracks list") {
        lists.save();

        display.setCurrent(nextDisplayable);
        RambleCoach.destroyOld(4);
      }

      else
        display.setCurrent(this);
    }

    else if (dis == erased) {
      if (com == yesCommand) // if we delete the track
        erase();
      else if (com == noCommand) // in the other case we return to Tracks List
                                  // window
        display.setCurrent(this);
    }

  }

  /**
   * Construction of the list of tracks.
   */
  public void buildList() {

    // If there is something in the list, we delete it
    deleteAll();
    // The loop stops one short of the split length, so the piece after the final '$' is never
    // listed.
    String[] list = UtilMidp.explode(frase, '$');
    int length = list.length;

    if (length != 1 && length != 0) {
      for (int i = 0; i < length - 1; i++)
        append(list[i], null);
    }

    else if (list[0] == "" || list[0] == null) {

      Alert noTracks = new Alert("No tracks", "Sorry, but you haven't set any track", null,
          AlertType.WARNING);
      noTracks.setTimeout(Alert.FOREVER);
      lists.save();
      display.setCurrent(noTracks, nextDisplayable);

      // if length is equal to 0 this mean that there isn't any track yet.
    }

  }

  /**
   * Utility operation. Stores the name of the selected track.
   */
  public void which(

  ) {
    // Every action reads name afterwards, so this must run while the wanted entry is selected.
    name = getString(getSelectedIndex()); // get the name of the selected track

  }

  /**
   * Deletes the selected track and removes it from the stored list.
   */

  public void erase() {
    // Removes the track's own store first, then rebuilds the name string without that track.
    PropsRS.delete(name);

    frase = lists.get("Pracks");
    String frase2 = "";
    String[] list = UtilMidp.explode(frase, '$');
    int length = list.length;
    frase = "";

    // If "a$b$c$" splits into a, b, c and a trailing piece, deleting b gives frase2 "a$" at i=0
    // and keeps it at i=1. At i=2 it becomes "a$c$", and the trailing piece is skipped.
    for (int i = 0; i < length - 1; i++) {

      if (name.equalsIgnoreCase(list[i]))
        list[i] = "";
      else
        frase2 = frase + list[i] + "$";

      frase = frase2;
    }

    // The rebuilt string replaces the stored one, and buildList then redraws the entries from the
    // refreshed frase.
    lists.set("Pracks", frase2);
    buildList();

    if (size() == 0) {

      Alert noTracks = new Alert("No tracks", "Sorry, but you haven't set any track", null,
          AlertType.WARNING);
      noTracks.setTimeout(Alert.FOREVER);
      lists.save();
      display.setCurrent(noTracks, nextDisplayable);
    } else
      display.setCurrent(this);
  }

  public void rename() {
    Form renameForm = new Form("Rename Track");
    renameForm.addCommand(backCommand);
    renameForm.addCommand(renameCommand);
    renameForm.setCommandListener(this);
    // Prefills the field with the current name, up to 100 characters; pressing renameCommand on
    // this form runs the second rename branch.
    nameTF = new TextField("Track name: ", this.name, 100, TextField.ANY);
    renameForm.append(nameTF);
    display.setCurrent(renameForm);
  }
}
