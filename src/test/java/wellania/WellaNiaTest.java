/*
 * Starts WellaNia once for the class on a file of NMEA fixes and a local tags file. It then drives
 * the menu screens as a user would: the tag radar, the GPS, speed and compass screens, the
 * tracker, easy send and marker, the log, the tag search and the parameters. The other test
 * classes share the static helpers start, choose, paint and details. The midlet, its GPS and the
 * static parameters carry over from test to test, so a test that changes the tags file sets it
 * back.
 */
package wellania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import meldaren.Alarm;
import meldaren.Emulator;
import meldaren.FileStringItem;
import meldaren.Tag;
import meldaren.gpsint.GPS;

/** WellaNia as the emulator runs it, its tags from a local file, on the location stand-in. */
public class WellaNiaTest {

  /**
   * Two RMC/GGA pairs one second apart at 4722.6140 N, 00832.5020 E. That is 22.6140/60 = 0.3769
   * and 32.5020/60 = 0.5417, the 47.3769, 8.5417 position the tests use, with speed 5.0 knots,
   * course 90, altitude 408 and 07 satellites.
   */
  static final String[] FIXES = {
    "$GPRMC,120000.00,A,4722.6140,N,00832.5020,E,5.0,90.0,150312,,,A*00",
    "$GPGGA,120000.00,4722.6140,N,00832.5020,E,1,07,1.1,408.0,M,48.0,M,,*00",
    "$GPRMC,120001.00,A,4722.6140,N,00832.5020,E,5.0,90.0,150312,,,A*00",
    "$GPGGA,120001.00,4722.6140,N,00832.5020,E,1,07,1.1,408.0,M,48.0,M,,*00"};
  /**
   * Fountain is 0.00045 degrees north, about 50 m, and Bakery 0.00199 degrees east, about 150 m at
   * this latitude. Castle is 0.045 degrees north, about 5 km, so a 300 m search finds only the
   * first two.
   */
  static final String TAGS = "47.37735\t8.5417\tFountain\n47.3769\t8.54369\tBakery\n"
      + "47.4219\t8.5417\tCastle";

  static WellaNia midlet;
  static GPS gps;

  /** Starts WellaNia on the fixes above, tags.txt holding tags. */
  static void start(String tags) throws Exception {
    // Written before the start so the app loads it while starting, and an empty string gives no
    // local tags.
    Files.write(new File(Emulator.root(), "tags.txt").toPath(), tags.getBytes());
    System.setProperty("location.nmea", Emulator.lines(FIXES).getPath());
    midlet = (WellaNia) Emulator.start(WellaNia.class.getName());
    gps = (GPS) Emulator.field(midlet, "gps");
    // Waits until a fix has given a heading, so the screens that follow have a position.
    assertTrue(Emulator.waitFor(5000, () -> gps.getData()[GPS.HEADING] != null));
  }

  @BeforeClass
  public static void start() throws Exception {
    start(TAGS);
  }

  static Displayable menu() throws Exception {
    return (Displayable) Emulator.field(midlet, "menuDisp");
  }

  /** Chooses a menu item from the menu and waits for the screen it opens. */
  static Displayable choose(int item) throws Exception {
    // back at the menu, past the alerts of earlier steps
    for (int i = 0; i < 50 && Emulator.current(midlet) != menu(); i++) {
      // Up to 50 rounds of 100 ms, each dismissing an alert or else putting the menu back on the
      // display.
      if (Emulator.current(midlet) instanceof Alert) {
        Emulator.dismiss((Alert) Emulator.current(midlet));
      } else {
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(menu());
      }
      Thread.sleep(100);
    }
    midlet.menuItemChoosen(item);
    // an alert of an earlier step may still come in between
    assertTrue(Emulator.waitFor(5000, () -> Emulator.current(midlet) != menu()
        && !(Emulator.current(midlet) instanceof Alert)));
    return Emulator.current(midlet);
  }

  static boolean atMenu() throws Exception {
    return Emulator.waitFor(5000, () -> Emulator.current(midlet) == menu());
  }

  /** Paints on the display's event thread, so no paint of the emulator's runs at the same time. */
  static void paint(Displayable canvas) throws Exception {
    // An offscreen image of the canvas size takes the drawing, so nothing reaches the emulator's
    // display.
    Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    // getMethod finds the public paint(Graphics) of the screen's own class, which may override
    // Canvas's.
    java.lang.reflect.Method paint = canvas.getClass().getMethod("paint",
        javax.microedition.lcdui.Graphics.class);
    Emulator.onEventThread(() -> paint.invoke(canvas, screen.getGraphics()));
  }

  /** The lines of the tag details list of a radar. */
  static java.util.List<String> details(Displayable radar) throws Exception {
    paint(radar);
    Emulator.press(radar, "Details");
    // The list is read from the private items array of the screen that replaces the radar, and OK
    // must lead back to the radar.
    Displayable list = Emulator.leaves(midlet, radar);
    java.util.List<String> res = Arrays.asList((String[]) Emulator.field(list, "items"));
    Emulator.press(list, "OK");
    assertTrue(Emulator.leaves(midlet, list) == radar);
    return res;
  }

  static TagSource tagSource() throws Exception {
    return (TagSource) Emulator.field(midlet, "tagSource");
  }

  @Test
  public void tagRadarOnLocalFile() throws Exception {
    // The tags load in the background, and the wait covers all three from TAGS.
    assertTrue(Emulator.waitFor(3000, () -> tagSource().nbLocalTags() >= 3));
    Displayable radar = choose(0);
    java.util.List<String> tags = details(radar);
    // Entries are numbered from 1, and Castle, about 5 km off, is not listed.
    assertTrue(tags.contains("1: Fountain") && tags.contains("2: Bakery"));
    assertFalse(tags.toString().contains("Castle"));

    Emulator.press(radar, "Edit");
    Form edit = (Form) Emulator.screen(midlet, "Tag creation");
    // The form is filled from the current fix, with latitude at five decimals.
    assertEquals("47.37690", ((TextField) edit.get(0)).getString());
    ((TextField) edit.get(2)).setString("Bench");
    Emulator.press(edit, "Send");
    Emulator.screen(midlet, null);
    assertTrue(details(radar).toString().contains("Bench"));

    Emulator.press(radar, "Save tags");
    File tagsFile = new File(Emulator.root(), "tags.txt");
    assertTrue(Emulator.waitFor(3000, () -> new String(Files.readAllBytes(tagsFile.toPath()))
        .contains("Bench")));
    Emulator.dismiss((Alert) Emulator.screen(midlet, "OK"));
    // Saved tags use five-decimal coordinates, so Bakery's 47.3769 becomes 47.37690 and Bench sits
    // at the fix position.
    assertTrue(Files.readAllLines(new File(Emulator.root(), "tags.txt").toPath())
        .containsAll(Arrays.asList("47.37690\t8.54369\tBakery", "47.37690\t8.54170\tBench")));

    Emulator.press(radar, "Params");
    Form params = (Form) Emulator.screen(midlet, "Parameters");
    ((TextField) params.get(0)).setString("20");
    Emulator.press(params, "OK");
    Emulator.screen(midlet, null);
    assertEquals(20, Emulator.field(radar, "dist"));

    Emulator.press(radar, "Freeze");
    assertTrue((Boolean) Emulator.field(radar, "frozen"));
    Emulator.press(radar, "Unfreeze");
    assertFalse((Boolean) Emulator.field(radar, "frozen"));
    Emulator.press(radar, "TestAlarm");
    // Switching the alarm off stops the test alarm before the radar is left.
    Alarm.getInstance().off();
    Emulator.press(radar, "Back");
    assertTrue(atMenu());
  }

  @Test
  public void gpsSpeedAndCompassScreens() throws Exception {
    // Menu items 1, 6 and 7 open the GPS, speed and compass screens, and each is painted once to
    // run its drawing code.
    Displayable screen = choose(1);
    assertTrue(screen instanceof GPSDisp);
    paint(screen);
    Emulator.press(screen, "Back");
    screen = choose(6);
    assertTrue(screen instanceof Speedometer);
    paint(screen);
    Emulator.press(screen, "Back");
    screen = choose(7);
    assertTrue(screen instanceof Compass);
    paint(screen);
    Emulator.press(screen, "Back");
    assertTrue(atMenu());
  }

  @Test
  public void trackerRecordsAndAppendsToTheChosenFile() throws Exception {
    File track = new File(Emulator.root(), "track.csv");
    // The old line must stay there, since the tracker appends to the chosen file.
    Files.write(track.toPath(), "old\n".getBytes());
    Form tracker = (Form) choose(2);
    FileStringItem file = (FileStringItem) tracker.get(3);
    // Running the item's command opens the file chooser at "." with entry 0 entering /root1/,
    // where files are listed with an "f " prefix.
    file.commandAction(null, file);
    List chooser = (List) Emulator.screen(midlet, ".");
    Emulator.select(chooser, 0);
    List root = (List) Emulator.screen(midlet, "/root1/");
    Emulator.select(root, Arrays.asList(listItems(root)).indexOf("f track.csv"));
    Emulator.screen(midlet, "Tracker");
    assertEquals("/root1/track.csv", file.getText());

    TextField interval = (TextField) tracker.get(4);
    // An empty interval is replaced by 60 when tracking starts.
    interval.setString("");
    Emulator.press(tracker, "Start");
    // Item 1 counts recorded points: it shows 1 after Start, and Record now adds a second.
    assertTrue(Emulator.waitFor(3000, () -> "1".equals(((StringItem) tracker.get(1)).getText())));
    assertEquals("60", interval.getString());
    Emulator.press(tracker, "Record now");
    Emulator.press(tracker, "Stop");
    // as the soft-key menu does: the screen is set again, then the command runs
    javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(tracker);
    Emulator.press(tracker, "Save");
    // "Saving...", then the alert over it, then a saved session starts again from 0
    Alert saved = (Alert) Emulator.screen(midlet, "OK");
    // settle lets queued screen changes finish, and the saved alert must still be on top
    // afterwards.
    Emulator.settle(midlet);
    assertTrue(Emulator.current(midlet) == saved);
    Emulator.dismiss(saved);
    Emulator.screen(midlet, "Tracker");
    assertEquals("0", ((StringItem) tracker.get(1)).getText());
    java.util.List<String> lines = Files.readAllLines(track.toPath());
    // The three lines are "old" plus the two recorded points, and the time may be either fix's
    // second, as either may be current.
    assertEquals(3, lines.size());
    assertTrue(lines.get(1), lines.get(1).matches(
        "2012-03-15,12:00:0[01],47.37690,8.54170,9,90,408,1,07,1,48,null"));
    Emulator.press(tracker, "Menu");
  }

  /**
   * Copies the texts of a List's entries in order.
   */
  static String[] listItems(List list) {
    String[] res = new String[list.size()];
    for (int i = 0; i < res.length; i++) {
      res[i] = list.getString(i);
    }
    return res;
  }

  @Test
  public void easySendAndMarkerSetTags() throws Exception {
    assertTrue(Emulator.waitFor(3000, () -> tagSource().nbLocalTags() >= 3));
    int before = tagSource().nbLocalTags();
    Canvas easy = (Canvas) choose(4);
    Emulator.press(easy, "Captions");
    Form captions = (Form) Emulator.screen(midlet, "Captions");
    ((TextField) captions.get(1)).setString("Pothole");
    Emulator.press(captions, "Back");
    Emulator.screen(midlet, null);
    paint(easy);
    // Key 1 sends a tag with the caption just entered and key 2 one with "EasySend 2", so the
    // count grows by 2.
    Emulator.key(easy, Canvas.KEY_NUM1);
    Emulator.key(easy, Canvas.KEY_NUM2);
    assertEquals(before + 2, tagSource().nbLocalTags());
    Emulator.press(easy, "Back");

    Form marker = (Form) choose(3);
    ((TextField) marker.get(1)).setString("Mark");
    ((TextField) marker.get(2)).setString("1");
    // Send now sends Mark_1 and raises the number to 2.
    Emulator.press(marker, "Send now");
    assertEquals("2", ((TextField) marker.get(2)).getString());
    ((TextField) marker.get(3)).setString("0");
    // With interval 0 the marker keeps sending after Start, up to Mark_3 when the number reaches
    // 4.
    Emulator.press(marker, "Start");
    assertTrue(Emulator.waitFor(3000, () -> "4".equals(((TextField) marker.get(2)).getString())));
    Emulator.press(marker, "Stop");
    Emulator.press(marker, "Menu");
    // A 10 m radius is enough, since every tag was set at the fix.
    Vector near = tagSource().get(47.3769, 8.5417, 10);
    java.util.List<String> contents = new java.util.ArrayList<String>();
    for (Object t : near) {
      contents.add(((Tag) t).getContent());
    }
    assertTrue(contents.toString(), contents.containsAll(
        Arrays.asList("Pothole", "EasySend 2", "Mark_1", "Mark_2", "Mark_3")));
  }

  @Test
  public void logShowsSavesAndClears() throws Exception {
    Form log = (Form) choose(5);
    StringItem lines = (StringItem) log.get(1);
    // The log holds the load message written while the app started.
    assertTrue(lines.getText().contains("Loaded 3 tags from /root1/tags.txt"));
    // no file chosen yet: nothing is written
    Emulator.press(log, "Save");
    Alert noFile = (Alert) Emulator.screen(midlet, "Error");
    // The alert shows the no_filename text of the Logger bundle.
    assertEquals(new meldaren.ResourceBundle("meldaren/Logger").gs("no_filename"), noFile.getString());
    Emulator.dismiss(noFile);
    Emulator.screen(midlet, "Logging");
    File saved = new File(Emulator.root(), "log.txt");
    // The file is created before it is chosen as the log target.
    saved.createNewFile();
    ((FileStringItem) log.get(0)).setText("/root1/log.txt");
    Emulator.press(log, "Save");
    assertTrue(Emulator.waitFor(3000, () -> new String(Files.readAllBytes(saved.toPath()))
        .contains("Loaded 3 tags")));
    Emulator.press(log, "Clear");
    assertEquals("", lines.getText());
    Emulator.press(log, "Back");
  }

  @Test
  public void gotoFindsATagByPattern() throws Exception {
    assertTrue(Emulator.waitFor(3000, () -> tagSource().nbLocalTags() >= 3));
    Form search = (Form) choose(8);
    ((TextField) search.get(0)).setString("bak");
    ((TextField) search.get(1)).setString("300");
    // Field 0 is the pattern and field 1 the radius, and the lowercase "bak" matches Bakery, so
    // the match ignores case.
    Emulator.press(search, "Search");
    List found = (List) Emulator.screen(midlet, "Tags");
    assertEquals("[Bakery]", Arrays.toString(listItems(found)));
    Emulator.select(found, 0);
    Displayable target = Emulator.screen(midlet, null);
    // The opened screen keeps the chosen tag in its tag field.
    assertEquals("Bakery", ((Tag) Emulator.field(target, "tag")).getContent());
    Emulator.press(target, "Details");
    paint(target);
    Emulator.press(target, "OK");
    Emulator.press(target, "Close");
    assertTrue(atMenu());
  }

  @Test
  public void paramsTakeEffect() throws Exception {
    Form form = (Form) choose(9);
    ((TextField) form.get(0)).setString("22");
    ((TextField) form.get(1)).setString("7");
    ((TextField) form.get(2)).setString("");
    ((TextField) form.get(3)).setString("40");
    ((FileStringItem) form.get(5)).setText("/root1/none.txt");
    // Fields 0 to 3 set the menu's vertSpace, the backlight flash delay, the flash duration and
    // the alarm volume, and the emptied field 2 leaves flashDuration at 500.
    Emulator.press(form, "OK");
    // a tags file that does not exist leaves no tags, and an alert over the menu
    Alert missing = (Alert) Emulator.screen(midlet, "Error");
    // settle lets pending screen changes run, and the error alert must still be current
    // afterwards.
    Emulator.settle(midlet);
    assertTrue(Emulator.current(midlet) == missing);
    Emulator.dismiss(missing);
    assertTrue(atMenu());
    assertEquals(22, Emulator.field(menu(), "vertSpace"));
    assertEquals(7, Emulator.field(Emulator.field(midlet, "flashBacklight"), "delay"));
    assertEquals(500, Parameters.flashDuration);
    assertEquals(40, Emulator.field(Alarm.getInstance(), "volume"));
    // The missing file leaves the local tags empty.
    assertEquals("[]", Emulator.field(tagSource(), "localTags").toString());

    form = (Form) choose(9);
    ((FileStringItem) form.get(5)).setText("/root1/tags.txt");
    Emulator.press(form, "OK");
    // Setting the tags file back reloads the three tags for the other tests, which share this
    // midlet.
    assertTrue(Emulator.waitFor(3000, () -> tagSource().nbLocalTags() > 0));
  }
}
