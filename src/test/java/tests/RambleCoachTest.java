/*
 * Runs the RambleCoach MIDlet in the emulator as one ordered session. Step names fix the order,
 * and each step starts from what the earlier ones left behind: the settings saved in step05,
 * trackName from step07 and gpsUrl from step03. A separate process replays a northward walk as a
 * Bluetooth GPS receiver, SMS messages go to a temp outbox file, and HTTP goes to a local server
 * through the proxy settings. choose, next, shows and stopTicks keep each step in step with the
 * emulator's screens and the track's timer thread.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import meldaren.Emulator;
import meldaren.PropsRS;
import meldaren.gpsbt.GPS;
import meldaren.gpsbt.GPSTest;
import net.fenvatro.map.MapCanvas;
import standin.WebServer;

/**
 * RambleCoach as the emulator runs it, step by step as a user goes: the Bluetooth GPS receiver
 * stand-in walks north in a process of its own, the SMS outbox and the map tiles are stand-ins.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RambleCoachTest {

  /**
   * The receiver process is destroyed and awaited in stop(), so it does not outlive the test run.
   */
  static Process receiver;
  static File outbox;
  static RambleCoach midlet;
  static GPS gps;
  static String gpsUrl;

  @BeforeClass
  public static void start() throws Exception {
    List<String> walk = new ArrayList<String>();
    for (int i = 0; i < 20; i++) {
      // Latitude 4722.6140 is 47 deg 22.6140 min, about 47.3769 deg, and each step adds 0.0020
      // min. Longitude 00832.5020 is 8.5417 deg, which step06 and step09 assert.
      String lat = String.format("4722.%04d", 6140 + 20 * i);
      walk.add("$GPRMC,120000.00,A," + lat + ",N,00832.5020,E,2.7,0.0,150312,,,A*00");
      walk.add("$GPGGA,120000.00," + lat + ",N,00832.5020,E,1,08,0.9,408.0,M,48.0,M,,*00");
    }
    receiver = GPSTest.Receiver.start(walk.toArray(new String[0]));
    outbox = File.createTempFile("outbox", ".txt");
    // Sent messages are appended to this file. Clearing the property makes sending fail, as step07
    // shows.
    System.setProperty("sms.outbox", outbox.getPath());
    int port = WebServer.start(0, Files.createTempDirectory("web").toFile()).getAddress().getPort();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + port);
    midlet = (RambleCoach) Emulator.start(RambleCoach.class.getName());
    // The MIDlet's own GPS object, read by reflection. Its data and state are checked and changed
    // by the steps.
    gps = (GPS) Emulator.field(midlet, "gps");
  }

  @AfterClass
  public static void stop() throws Exception {
    receiver.destroy();
    receiver.waitFor();
  }

  /** Chooses a menu entry from the menu; waits for what it shows. */
  static Displayable choose(int item) throws Exception {
    // Shows the menu and waits for it before choosing, so the screen after the menu is told apart
    // from the one before.
    javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(RambleCoach.myList);
    shows(RambleCoach.myList);
    midlet.menuItemChoosen(item);
    return next(RambleCoach.myList);
  }

  /** The screen after this one, past the alert by which a new track tells of its first fix. */
  static Displayable next(Displayable from) throws Exception {
    Displayable d = Emulator.leaves(midlet, from);
    // A new track shows itself and then a GPS Status alert for its first fix. settle waits for the
    // screens to stop changing, and the check then makes sure no other screen has replaced the
    // alert before it is dismissed.
    if (d instanceof Track || "GPS Status".equals(d.getTitle())) {
      // the track, then the alert over it
      Alert status = (Alert) Emulator.screen(midlet, "GPS Status");
      Emulator.settle(midlet);
      assertTrue(Emulator.current(midlet) == status);
      Emulator.dismiss(status);
      d = Emulator.leaves(midlet, status);
    }
    return d;
  }

  /** Ends a track's ticks from a tick of their own, so none still runs when this returns. */
  static void stopTicks(Track track) throws Exception {
    // A java.util.Timer runs its tasks one after another on one thread. This task cancels the
    // timer from that thread, so no tick can be half done once ended is set, and tests can then
    // call updateValues by hand.
    final Timer ticks = (Timer) Emulator.field(track, "trackTimer");
    final boolean[] ended = new boolean[1];
    ticks.schedule(new java.util.TimerTask() {
      public void run() {
        ticks.cancel();
        ended[0] = true;
      }
    }, 0);
    assertTrue(Emulator.waitFor(5000, () -> ended[0]));
  }

  /** Waits until this screen is shown again. */
  static void shows(final Displayable d) throws Exception {
    assertTrue(Emulator.waitFor(5000, () -> Emulator.current(midlet) == d));
  }

  static String alertText(Displayable d) {
    return ((Alert) d).getString();
  }

  @Test
  public void step01StartShowsTheSplashThenTheMenu() throws Exception {
    assertEquals("Ramble Coach V 0.1", alertText(Emulator.screen(midlet, "GPS Application")));
    Emulator.screen(midlet, "Ramble Coach");
    // The menu has 8 entries. The steps use indices 0 to 7.
    assertEquals(8, RambleCoach.myList.size());
    // (MicroEmulator's List.getImage answers null: the images are looked at where they are made)
    for (Object image : (Object[]) Emulator.field(midlet, "imageElements")) {
      assertNotNull(image);
    }
  }

  @Test
  public void step02MyPositionBeforeTheGpsWarns() throws Exception {
    // Entry 2 needs a connected GPS, and none is connected yet.
    Displayable d = choose(2);
    assertEquals("GPS Warning", d.getTitle());
  }

  @Test
  public void step03GpsScreenFindsAndReadsTheReceiver() throws Exception {
    Displayable screen = choose(0);
    assertTrue(screen instanceof GPSDisp);
    Emulator.press(screen, "Connect");
    Emulator.press(Emulator.screen(midlet, "Information"), "OK");
    Emulator.screen(midlet, "Searching...");
    // The Bluetooth search may take up to 60 s and must find exactly the one receiver.
    assertTrue(Emulator.waitFor(60000, () -> "Choose a GPS".equals(Emulator.current(midlet)
        .getTitle())));
    javax.microedition.lcdui.List found = (javax.microedition.lcdui.List) Emulator.current(midlet);
    assertEquals(1, found.size());
    Emulator.select(found, 0);
    // Connected means available and both a latitude and a satellite count read.
    assertTrue(Emulator.waitFor(30000, () -> gps.getState() == GPS.AVAILABLE
        && gps.getData()[GPS.LAT] != null && gps.getData()[GPS.NUM_SAT] != null));
    // Kept for step11b and step12, which reconnect after the GPS is stopped.
    gpsUrl = gps.getUrl();
    Emulator.press(screen, "Back");
    shows(RambleCoach.myList);
  }

  @Test
  public void step04NewTrackBeforeTheSettingsWarns() throws Exception {
    // Entry 3 needs saved settings first, so the settings form opens instead.
    assertEquals("Settings", choose(3).getTitle());
  }

  @Test
  public void step05SettingsAreSavedAndShownAgain() throws Exception {
    Form form = (Form) choose(1);
    // a number field that holds no whole number keeps the form, and nothing is saved
    ((TextField) form.get(2)).setString("1.5");
    Emulator.press(form, "Save");
    assertEquals("Please enter whole numbers only", alertText(Emulator.screen(midlet, "Ramble Coach")));
    // The value 1.5 fails the whole-number check, and the form is not saved.
    assertEquals(null, new PropsRS("RambleCoach").get("Seppings.acc"));
    ((TextField) form.get(2)).setString("1");
    ((TextField) form.get(3)).setString("0791234567");
    ((TextField) form.get(4)).setString("12");
    ((ChoiceGroup) form.get(7)).setSelectedIndex(1, true);
    Emulator.press(form, "Save");
    assertEquals("0791234567", new PropsRS("RambleCoach").get("Seppings.sms"));
    form = (Form) choose(1);
    assertEquals("1", ((TextField) form.get(2)).getString());
    assertEquals("0791234567", ((TextField) form.get(3)).getString());
    assertEquals("12", ((TextField) form.get(4)).getString());
    assertEquals(1, ((ChoiceGroup) form.get(7)).getSelectedIndex());
    Emulator.press(form, "Help");
    assertTrue(alertText(Emulator.screen(midlet, "Ramble Coach")).startsWith("Instructions"));
  }

  @Test
  public void step06MyPositionFollowsTheGpsAndRecords() throws Exception {
    final MapCanvas map = (MapCanvas) choose(2);
    // The zoom comes from the saved setting 12 as 16 minus it.
    assertEquals(16 - 12, map.getZoom());
    assertFalse(map.m_modeSat);
    assertTrue(map.m_autoPositionningEnabeld);
    assertTrue(Emulator.waitFor(5000, () -> map.m_lastLocation != null));
    assertEquals(Double.parseDouble(gps.getData()[GPS.LAT]), map.getLat(), 0.001);
    assertEquals(8.5417, map.getLon(), 0.0001);

    int stored = net.fenvatro.MapMainTest.storedTracks();
    // Rate 1 records every fix, so two records come within 5 s. The second '*' '4' saves the track
    // into MapMain's store, which gains one record.
    net.fenvatro.map.Track.m_curRate = 1;
    Emulator.key(map, '*');
    Emulator.key(map, '4');
    assertTrue(map.m_record);
    assertTrue(Emulator.waitFor(5000, () -> net.fenvatro.map.Track.currRecord >= 2));
    Emulator.key(map, '*');
    Emulator.key(map, '4');
    assertEquals(stored + 1, net.fenvatro.MapMainTest.storedTracks());

    Emulator.press(map, "Info");
    assertTrue(alertText(Emulator.screen(midlet, "Ramble Coach")).startsWith("Map Information"));
    Emulator.press(map, "Back");
    shows(RambleCoach.myList);
  }

  static String trackName;

  @Test
  public void step07NewTrackMeasuresTagsSendsAndIsSaved() throws Exception {
    final Track track = (Track) choose(3);
    trackName = (String) Emulator.field(track, "fromList");
    // The track is named after the date and time of the GPS fix, and every fix of the walk carries
    // the same time.
    assertEquals("2012-03-15-12:00:00", trackName);
    // Waits until the timer has taken two records and the elapsed time is no longer zero.
    // details[3] is the distance so far.
    assertTrue(Emulator.waitFor(8000, () -> (Integer) Emulator.field(track, "records") >= 2
        && !"00:00:00".equals(((String[]) Emulator.field(track, "detailsT"))[0])));
    String[] details = (String[]) Emulator.field(track, "detailsT");
    assertTrue(Double.parseDouble(details[3]) > 0);
    assertEquals("00:00:02", track.timetoString(new int[] {0, 0, 2}));
    // diff2Times gives the absolute difference, marked less when the second time is earlier and
    // more when it is later.
    assertEquals("00:00:30  less", track.diff2Times("00:01:00", "00:00:30"));
    assertEquals("01:01:01  more", track.diff2Times("00:00:00", "01:01:01"));

    Emulator.press(track, "Tag this");
    Form tag = (Form) Emulator.screen(midlet, "New Tag");
    ((TextField) tag.get(0)).setString("Lake view");
    ((TextField) tag.get(5)).setString("Swans");
    Emulator.press(tag, "Tag");
    Emulator.leaves(midlet, tag);
    // Tag names are kept in the Lists store under Pags, each followed by $.
    assertEquals("Lake view$", new PropsRS("Lists").get("Pags"));
    Emulator.press(track, "Tag this");
    tag = (Form) Emulator.screen(midlet, "New Tag");
    ((TextField) tag.get(0)).setString("lake VIEW");
    Emulator.press(tag, "Tag");
    Emulator.screen(midlet, "Tag already");
    assertEquals("Lake view$", new PropsRS("Lists").get("Pags"));
    Emulator.press(tag, "Back");
    shows(track);

    Emulator.press(track, "SMS this");
    Form sms = (Form) Emulator.screen(midlet, "SMS send");
    assertEquals("0791234567", ((TextField) sms.get(0)).getString());
    Emulator.press(sms, "Send");
    shows(track);
    // Each line in the outbox is the number, a tab, the port, a tab and the text, with line breaks
    // written as \n.
    String sent = new String(Files.readAllBytes(outbox.toPath()));
    assertTrue(sent, sent.startsWith("0791234567\t1234\tMy location \\nLatitude: 47.37"));
    assertTrue(sent.endsWith("\\nTake a look of this place\n"));
    // without an SMS network the sending fails, and the user is told
    System.clearProperty("sms.outbox");
    Emulator.press(track, "SMS this");
    Emulator.press(Emulator.screen(midlet, "SMS send"), "Send");
    Emulator.dismiss((Alert) Emulator.screen(midlet, "Error"));
    System.setProperty("sms.outbox", outbox.getPath());
    shows(track);

    Emulator.press(track, "Map");
    MapCanvas map = (MapCanvas) Emulator.leaves(midlet, track);
    // The map from a track shows at least the tag and the position.
    assertTrue(map.listPlaces.size() >= 2);
    Emulator.press(map, "Back");
    shows(track);

    Emulator.press(track, "Stop");
    javax.microedition.lcdui.List ask =
        (javax.microedition.lcdui.List) Emulator.screen(midlet, "Track finished?");
    // Entry 0 of Track finished? saves the track. Its name joins Pracks, and its Details record is
    // $-separated with the name first and the record count at index 7.
    Emulator.select(ask, 0);
    shows(RambleCoach.myList);
    assertEquals(trackName + "$", new PropsRS("Lists").get("Pracks"));
    String[] stored = new PropsRS(trackName).get("Details").split("\\$");
    assertEquals(trackName, stored[0]);
    assertTrue(Integer.parseInt(stored[7]) >= 2);
  }

  @Test
  public void step08TracksListOpensComparesRenamesAndDeletes() throws Exception {
    // Entry 4 lists the saved tracks, with the track from step07 first.
    javax.microedition.lcdui.List tracks = (javax.microedition.lcdui.List) choose(4);
    assertEquals("Tracks list", tracks.getTitle());
    assertEquals(trackName, tracks.getString(0));
    Emulator.press(tracks, "Open");
    Displayable open = Emulator.leaves(midlet, tracks);
    assertTrue(open instanceof OpenTrack);
    Emulator.press(open, "Map");
    MapCanvas map = (MapCanvas) Emulator.leaves(midlet, open);
    assertTrue(map.listPlaces.size() >= 1);
    Emulator.press(map, "Back");
    shows(open);
    Emulator.press(open, "Exit");
    shows(tracks);

    // Compare first tells how far the user is from the old track's start, then runs a new track
    // against it.
    Emulator.press(tracks, "Compare");
    Alert far = (Alert) Emulator.screen(midlet, "Start point");
    assertTrue(far.getString().startsWith("You are "));
    Emulator.press(far, "Continue");
    final Track again = (Track) next(far);
    assertTrue(Emulator.waitFor(5000, () -> ((String) Emulator.field(again, "compareDis"))
        .matches("(Delayed of|Avanced of): .* meters")));
    // a fix 0.001 degree north of the old end is read where the Compare began: standing,
    // 111.12 m from the old end
    stopTicks(again);
    // Sets a fix 0.001 deg north of the old end, rounded to 5 decimals, straight into the track's
    // fields.
    String[] here = gps.getData().clone();
    here[GPS.LAT] = meldaren.Tools.round((Double) Emulator.field(again, "lastLat") + 0.001, 0, 5);
    here[GPS.LON] = meldaren.Tools.round((Double) Emulator.field(again, "lastLon"), 0, 5);
    Emulator.set(again, "data", here);
    Emulator.set(again, "actLat", here[GPS.LAT]);
    Emulator.set(again, "actLon", here[GPS.LON]);
    again.updateValues();
    String still = (String) Emulator.field(again, "stillDist");
    // On a 6367 km earth, 0.001 deg is 6367000 * pi / 180 * 0.001, about 111.12 m.
    assertEquals(111.12, Double.parseDouble(still), 0.02);
    // as the soft-key menu does: the screen is set again, then the command runs
    javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(again);
    Emulator.press(again, "Stop");
    Emulator.settle(midlet);
    Alert end = (Alert) Emulator.screen(midlet, "End distance");
    assertEquals("!!! You are " + still + " meters from where you ended last time.", end.getString());
    Emulator.dismiss(end);
    // Entry 1 does not save the track, so the list still holds only one track.
    Emulator.select((javax.microedition.lcdui.List) Emulator.screen(midlet, "Track finished?"), 1);
    shows(RambleCoach.myList);

    tracks = (javax.microedition.lcdui.List) choose(4);
    Emulator.press(tracks, "Rename");
    Form rename = (Form) Emulator.screen(midlet, "Rename Track");
    ((TextField) rename.get(0)).setString(trackName.toUpperCase());
    Emulator.press(rename, "Rename");
    Emulator.screen(midlet, "Track already");
    ((TextField) rename.get(0)).setString("Morning walk");
    Emulator.press(rename, "Rename");
    assertEquals("Morning walk$", ((PropsRS) Emulator.field(tracks, "lists")).get("Pracks"));
    assertEquals(1, tracks.size());
    assertEquals("Morning walk", tracks.getString(0));
    // Renaming stores Details under the new name, but the first field keeps the old name.
    assertTrue(new PropsRS("Morning walk").get("Details").startsWith(trackName + "$"));

    Emulator.press(tracks, "Delete");
    Alert sure = (Alert) Emulator.screen(midlet, "Erase Track");
    // No leaves the track in place, and Yes erases it from the list and from Pracks.
    Emulator.press(sure, "No");
    shows(tracks);
    assertEquals(1, tracks.size());
    Emulator.press(tracks, "Delete");
    Emulator.press(Emulator.screen(midlet, "Erase Track"), "Yes");
    assertEquals(0, tracks.size());
    assertEquals("", new PropsRS("Lists").get("Pracks"));
    assertEquals("No tracks", Emulator.screen(midlet, "No tracks").getTitle());
  }

  @Test
  public void step09TagsListShowsGoesEditsAndErases() throws Exception {
    // Entry 5 lists the tags, and only the one saved in step07 is left.
    javax.microedition.lcdui.List tags = (javax.microedition.lcdui.List) choose(5);
    assertEquals("Tags list", tags.getTitle());
    assertEquals(1, tags.size());
    Emulator.press(tags, "Details");
    Form details = (Form) Emulator.screen(midlet, "Tag details");
    assertEquals("Lake view", ((StringItem) details.get(0)).getText());
    assertEquals("2012-03-15", ((StringItem) details.get(1)).getText());
    assertEquals("12:00:00", ((StringItem) details.get(2)).getText());
    assertTrue(((StringItem) details.get(3)).getText().startsWith("47.37"));
    // Longitude is shown with 5 decimals.
    assertEquals("8.54170", ((StringItem) details.get(4)).getText());
    assertEquals("Swans", ((StringItem) details.get(5)).getText());
    Emulator.press(details, "Back");
    shows(tags);

    Emulator.press(tags, "Go to");
    MapCanvas map = (MapCanvas) Emulator.leaves(midlet, tags);
    assertEquals("Lake view", ((net.fenvatro.map.OneLoc) map.m_listMyPlaces.elementAt(0)).name);
    assertEquals(8.5417, map.getLon(), 0.0001);
    Emulator.press(map, "Back");
    shows(tags);

    // Editing rewrites the tag's Body, which ends with the note, without adding its name to Pags a
    // second time.
    Emulator.press(tags, "Edith");
    Form edit = (Form) Emulator.screen(midlet, "New Tag");
    assertEquals("Swans", ((TextField) edit.get(5)).getString());
    ((TextField) edit.get(5)).setString("Two swans");
    Emulator.press(edit, "Tag");
    Emulator.leaves(midlet, edit);
    assertTrue(new PropsRS("Lake view").get("Body").endsWith("$Two swans$"));
    assertEquals("Lake view$", new PropsRS("Lists").get("Pags"));

    Emulator.press(tags, "Erase");
    Emulator.press(Emulator.screen(midlet, "Erase Tag"), "Yes");
    Emulator.screen(midlet, "No tags");
    assertEquals("", new PropsRS("Lists").get("Pags"));
  }

  @Test
  public void step10DistanceAndSosOfATrackFedByHand() throws Exception {
    final Track track = (Track) choose(3);
    // Ticks are stopped so that only the updateValues calls below move the track. Each one reads
    // the data array set on it.
    stopTicks(track);
    String[] still = gps.getData().clone();
    // the fix is lost on two ticks, then found again: one status alert for each change
    still[GPS.NUM_SAT] = "02";
    Emulator.set(track, "data", still);
    track.updateValues();
    Emulator.dismiss((Alert) Emulator.screen(midlet, "GPS Status"));
    shows(track);
    track.updateValues();
    Emulator.settle(midlet);
    assertTrue(Emulator.current(midlet) == track);
    still[GPS.NUM_SAT] = "08";
    track.updateValues();
    Emulator.dismiss((Alert) Emulator.screen(midlet, "GPS Status"));
    shows(track);
    still[GPS.LAT] = "47.37590";
    Emulator.set(track, "data", still);
    track.updateValues();
    // 0.001 degree north is 111.12 m (on a 6367 km earth), counted once
    String[] details = (String[]) Emulator.field(track, "detailsT");
    double before = Double.parseDouble(details[3]);
    // 47.37590 to 47.37690 is 0.001 deg, so the distance grows by 111.12 m.
    still[GPS.LAT] = "47.37690";
    track.updateValues();
    assertEquals(111.12, Double.parseDouble(details[3]) - before, 0.02);
    // the walk stops: the track reads a fix that no longer changes
    track.updateValues();
    // The outbox is emptied so that it holds only the help message sent below.
    outbox.delete();
    // Setting the sos counter by hand steps the track through its stages while the fix stays the
    // same: from 298, two updates bring the Help call alert, from 359 the help SMS form, and from
    // 419 the SOS call form with 15.
    Emulator.set(track, "sos", 298);
    track.updateValues();
    track.updateValues();
    Alert help = (Alert) Emulator.screen(midlet, "Help call");
    assertEquals("Press <OK> or an alarm will be launched", help.getString());
    Emulator.set(track, "sos", 359);
    track.updateValues();
    Form sms = (Form) Emulator.screen(midlet, "SMS send");
    assertEquals("Please, i need help. Come!!!", ((TextField) sms.get(3)).getString());
    Emulator.press(sms, "Send");
    assertTrue(new String(Files.readAllBytes(outbox.toPath())).startsWith("0791234567\t1234\t"));
    Emulator.set(track, "sos", 419);
    track.updateValues();
    Form sos = (Form) Emulator.screen(midlet, "SOS call");
    assertEquals("15", ((TextField) sos.get(1)).getString());
    // Reaching the SOS stage has saved the track, and the GPS is out of service afterwards.
    assertTrue(new PropsRS("Lists").get("Pracks").contains(trackName));
    assertEquals(GPS.OUT_OF_SERVICE, gps.getState());
  }

  @Test
  public void step11HelpAndAbout() throws Exception {
    assertTrue(alertText(choose(6)).startsWith("Help & About"));
  }

  @Test
  public void step11bGpsLostWhileACompareWaitsToStart() throws Exception {
    // step10 left the GPS out of service, so it is reconnected with the URL kept in step03.
    gps.connect(gpsUrl);
    assertTrue(Emulator.waitFor(30000, () -> gps.getState() == GPS.AVAILABLE));
    Emulator.press(choose(4), "Compare");
    Emulator.screen(midlet, "Start point");
    // the track is saved and the loss told, though its ticks have not begun
    gps.stop();
    Emulator.dismiss((Alert) Emulator.screen(midlet, "No Data"));
  }

  @Test
  public void step12ExitKeepsTheGpsUrl() throws Exception {
    gps.connect(gpsUrl);
    assertTrue(Emulator.waitFor(30000, () -> gps.getState() == GPS.AVAILABLE));
    javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(RambleCoach.myList);
    shows(RambleCoach.myList);
    // Entry 7 exits, and on exit the URL of the GPS is saved in the RambleCoach store.
    midlet.menuItemChoosen(7);
    assertEquals(gpsUrl, new PropsRS("RambleCoach").get("gpsUrl"));
  }
}
