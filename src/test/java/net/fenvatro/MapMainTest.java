/*
 * Drives the map application through the emulator. A local web server stands in as HTTP proxy for
 * every URL, and an NMEA file feeds the location API. The tests share one running MapMain, the
 * global track list and the record stores. They check map keys and tiles, KML and GPX parsing, GPS
 * outages, the track import, show, export, rename and delete flow, recording with pause, display
 * modes, the Bluetooth entries and the About registration actions.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import meldaren.Emulator;
import net.fenvatro.map.BufferImage;
import net.fenvatro.map.OneLoc;
import net.fenvatro.map.Track;
import net.fenvatro.map.extra.LocateMe;
import net.fenvatro.map.tools.GPSDisplay;
import net.fenvatro.map.tools.TrackManager;
import net.fenvatro.util.Settings;
import standin.WebServer;

/** MapMain as the emulator runs it, against the HTTP stand-ins. */
public class MapMainTest {

  /**
   * One MapMain shared by every test, so the places, tracks and settings that one test leaves
   * behind are seen by the next.
   */
  static MapMain main;
  /**
   * The web server's root. importFeed and the About test read files from here, and the internet
   * export writes its uploads here.
   */
  static File web;
  /** The time of the first fix of the walk below, 2012-03-15 12:00:00 UTC. */
  static final long T0 = 1331812800000L;

  @BeforeClass
  public static void start() throws Exception {
    web = Files.createTempDirectory("web").toFile();
    Files.copy(Paths.get("stubs/feeds/walk.kml"), new File(web, "walk.kml").toPath());
    Files.copy(Paths.get("stubs/feeds/walk.gpx"), new File(web, "walk.gpx").toPath());
    // Port 0 lets the server pick any free port. Pointing http.proxyHost and http.proxyPort at it
    // sends every HTTP connection the app opens, whatever its host, to this directory.
    int port = WebServer.start(0, web).getAddress().getPort();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + port);
    // the phone's own GPS: a walk east, one fix every 6 seconds, 1 m higher each
    String[] walk = new String[16];
    // Each pass writes one RMC and one GGA sentence for the same instant, so 8 passes fill the 16
    // slots as pairs 2i and 2i+1.
    for (int i = 0; i < 8; i++) {
      // Seconds step by 6: i = 3 gives 120018.00, which is T0 + 18000 ms.
      String time = String.format("1200%02d.00", i * 6);
      // Longitude in degrees and minutes: 00832.4000 is 8 deg 32.4 min, or 8.54 deg, and each step
      // adds 0.06 min, or 0.001 deg. So fix i lies at 8.54 + 0.001 i, as the recording test
      // asserts.
      String lon = String.format("00832.%04d", 4000 + 600 * i);
      walk[2 * i] = "$GPRMC," + time + ",A,4722.2000,N," + lon + ",E,2.7,90.0,150312,,,A*00";
      walk[2 * i + 1] = "$GPGGA," + time + ",4722.2000,N," + lon + ",E,1,08,0.9," + (400 + i)
          + ".0,M,48.0,M,,*00";
    }
    // Must be set before the MIDlet starts, so its location provider reads these lines.
    System.setProperty("location.nmea", Emulator.lines(walk).getPath());
    main = (MapMain) Emulator.start(MapMain.class.getName());
  }

  /**
   * Reads the MapMain field locateMe by reflection. The tests use it to stop and restart the GPS
   * feed.
   */
  static LocateMe locateMe() throws Exception {
    return (LocateMe) Emulator.field(main, "locateMe");
  }

  /**
   * Paints the canvas into an off-screen image of its own size. The paint is what asks the tile
   * buffer for the tiles it shows.
   */
  static void paint() {
    Image screen = Image.createImage(main.earthCanvas.getWidth(), main.earthCanvas.getHeight());
    main.earthCanvas.paint(screen.getGraphics());
  }

  static void key(int keyCode) throws Exception {
    Emulator.key(main.earthCanvas, keyCode);
  }

  /** A tile the last paint asked for at the map's centre. */
  static BufferImage centreTile() {
    int size = 128;
    // Pixel coordinates are held at the finest level, so dividing by 2^zoom brings them to the
    // current zoom. Dividing and then multiplying by 128 snaps them to a tile edge. At zoom 5, a
    // lonPx of 1000000 gives 31250, then 244 * 128 = 31232.
    int div = 1 << main.earthCanvas.getZoom();
    int x = main.earthCanvas.getLonPx() / div / size * size;
    int y = main.earthCanvas.getLatPy() / div / size * size;
    // Packs the mode flag into bit 0 and getCurSat() above it, so mode on with getCurSat() 1 gives
    // 3. The last argument false only looks the tile up and never creates one.
    int numSat = (main.earthCanvas.m_modeSat ? 1 : 0) + main.earthCanvas.getCurSat() * 2;
    return BufferImage.getImage(x, y, main.earthCanvas.getZoom(), numSat, size, false);
  }

  @Test
  public void mapShowsTilesAndKeysSteerIt() throws Exception {
    // The GPS is stopped first so that no fix moves the map away from the position set next.
    locateMe().stop();
    main.earthCanvas.gotoLonLat(8.54f, 47.37f, 5, false);
    paint();
    // State 0 is a tile that has finished loading. The wait allows up to 10 s for the download
    // through the proxy.
    assertTrue(Emulator.waitFor(10000, () -> centreTile() != null && centreTile().state == 0));
    assertNotNull(centreTile().ima);
    assertTrue(BufferImage.m_dataDownloadCounter > 0);

    int px = main.earthCanvas.getLonPx();
    key(main.earthCanvas.getKeyCode(Canvas.LEFT));
    // One LEFT press moves 20 pixels at the current zoom. At zoom 5 that is 20 * 32 = 640
    // finest-level pixels.
    assertEquals(px - 20 * (1 << 5), main.earthCanvas.getLonPx());
    // '1' raises the zoom from 5 to 6. The two '3' presses and the '5' then leave it at 4.
    key('1');
    assertEquals(6, main.earthCanvas.getZoom());
    key('3');
    key('3');
    key('5');
    assertEquals(4, main.earthCanvas.getZoom());
    // '0' moves getCurSat() to 1, and the following '5' turns satellite mode on, so the next paint
    // needs a tile with a new numSat key.
    key('0');
    assertEquals(1, main.earthCanvas.getCurSat());
    key('5');
    assertTrue(main.earthCanvas.m_modeSat);
    paint();
    assertTrue(Emulator.waitFor(10000, () -> centreTile() != null && centreTile().state == 0));

    // A place whose name is already listed does not add an entry: three adds, two of them named
    // Home, leave 2 places.
    main.addPlace(OneLoc.createFromString("name:Home!lon:8.54!lat:47.37"));
    main.addPlace(OneLoc.createFromString("name:Bench!lon:8.55!lat:47.38"));
    main.addPlace(OneLoc.createFromString("name:Home!lon:8.56!lat:47.39"));
    assertEquals(2, main.places.size());
    // The canvas shows the very Vector held by MapMain, not a copy, so the add and remove below
    // are seen by the map at once.
    assertTrue(main.earthCanvas.m_listMyPlaces == main.places);
    main.removePlace("Bench");
    assertEquals(1, main.places.size());

    // Each '*' followed by a digit runs one of the map's option toggles. Pressing '*' '6' twice
    // turns network use off and then back on, so later tests can still download.
    key('*');
    key('1');
    assertTrue(main.earthCanvas.m_drawLon);
    key('*');
    key('2');
    assertFalse(main.earthCanvas.m_displaySize);
    key('*');
    key('6');
    assertTrue(BufferImage.m_doNotUseNetwork);
    key('*');
    key('6');
    assertFalse(BufferImage.m_doNotUseNetwork);
  }

  /**
   * Makes the map current and waits until the emulator shows it before pressing Tracks..., so the
   * command goes to the map and not to a screen left over from an earlier test.
   */
  static TrackManager tracks() throws Exception {
    javax.microedition.lcdui.Display.getDisplay(main).setCurrent(main.earthCanvas);
    Emulator.screen(main, null);
    Emulator.press(main.earthCanvas, "Tracks...");
    return (TrackManager) Emulator.screen(main, "Tracks....");
  }

  @Test
  public void kmlStylesCoordinatesAndValuesAreReadAndWrittenBack() throws Exception {
    // An anonymous subclass is enough, because only the parsing and export of Track are tested
    // here. No record store or list is involved.
    Track t = new Track(null, "styles") {};
    String kml = "<kml><Document><Style id=\"red\"><IconStyle><color>ff0000ff</color></IconStyle>"
        + "</Style><Style id=\"blue\"><IconStyle><color>0xffff0000</color></IconStyle></Style>"
        + "<wpt lat=\"47.3\" lon=\"8.5\"><name>W</name><values a=\"1\"/></wpt>"
        + "<Placemark><name>A</name><styleUrl>#red</styleUrl>"
        + "<Point><coordinates>8.6,47.4</coordinates></Point></Placemark>"
        + "<Placemark><name>B</name><styleUrl>#blue</styleUrl>"
        + "<Point><coordinates>8.7,47.5</coordinates></Point></Placemark>"
        + "<Placemark><LineString><coordinates>8.5,47.3 8.51,47.31\n 8.52,47.32,10</coordinates>"
        + "</LineString></Placemark></Document></kml>";
    // The waypoint and the two Placemark points make 3 places, and the wpt comes first, so index 1
    // is A. The LineString makes up the track.
    t.inputStream(new java.io.ByteArrayInputStream(kml.getBytes("UTF-8")), null);
    assertEquals(3, t.listPlaces.size());
    OneLoc red = (OneLoc) t.listPlaces.elementAt(1);
    assertEquals("A", red.name);
    // KML colours are aabbggrr, so ff0000ff is red, 0xff0000. With the 0x prefix, 0xffff0000 is
    // read the same way and gives blue, 0x0000ff.
    assertEquals(0xff0000, red.m_col);
    assertEquals(0x0000ff, ((OneLoc) t.listPlaces.elementAt(2)).m_col);
    // Three points stored as lat, lon pairs give 6 ints, so index 3 is the second point's lon and
    // index 4 the third point's lat. The newline between points is accepted as a separator, and
    // the third value, 10, is dropped.
    assertEquals(6, t.coordSeg.length);
    assertEquals(47.32f, net.fenvatro.map.MapCanvas.convLat(t.coordSeg[4]), 1e-3f);
    assertEquals(8.51f, net.fenvatro.map.MapCanvas.convLon(t.coordSeg[3]), 1e-3f);
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    t.export(out, 0);
    assertTrue(out.toString("UTF-8").contains("<color>ff0000ff</color>"));

    // The save format separates fields with '!', so a '!' in a name and a '!!' in a description
    // must survive the round trip unchanged.
    red.name = "Hi! there";
    red.description = "a!!b";
    OneLoc again = OneLoc.createFromString(red.saveToString());
    assertEquals("Hi! there", again.name);
    assertEquals("a!!b", again.description);
    assertEquals(red.m_lat, again.m_lat, 1e-6f);
  }

  @Test
  public void aFixAfterALongOutageIsKept() throws Exception {
    net.fenvatro.map.MapCanvas map = main.earthCanvas;
    double lon = map.getLon(), lat = map.getLat();
    long stamp = System.currentTimeMillis();
    // The first fix sets the current position. Each following fix is invalid and 2 s apart, so 150
    // of them cover 300 s with no fix.
    map.setLoc(new net.fenvatro.map.oneGPSPos(lon, lat, 0, 0, 0, stamp));
    for (int i = 1; i <= 150; i++) {
      net.fenvatro.map.oneGPSPos lost = new net.fenvatro.map.oneGPSPos(lon, lat, 0, 0, 0, stamp + 2000 * i);
      lost.isValid = false;
      map.setLoc(lost);
    }
    // A valid fix 400 s after the first, with NaN in two of its fields. After the long outage it
    // must still open a track segment, which is what a first entry other than -1 in m_gpsSegments
    // shows.
    map.setLoc(new net.fenvatro.map.oneGPSPos(lon, lat, 0, Double.NaN, Double.NaN, stamp + 400000));
    assertTrue(map.m_gpsSegments[0] != -1);
  }

  /** Imports a feed through Import... > Internet; returns the track once loaded. */
  static Track importFeed(String url, int refresh) throws Exception {
    // Counts the tracks before the import, so the wait below sees when the new track has been
    // added.
    TrackManager manager = tracks();
    int before = Track.tracks.size();
    Emulator.press(manager, "Import...");
    List from = (List) Emulator.screen(main, "Import from?");
    // The last entry of the Import from? list is the internet source. Form item 1 holds the URL
    // and item 2 the refresh choice.
    Emulator.select(from, from.size() - 1);
    Form form = (Form) Emulator.screen(main, "Load your data");
    ((TextField) form.get(1)).setString(url);
    ((ChoiceGroup) form.get(2)).setSelectedIndex(refresh, true);
    Emulator.press(form, "OK");
    assertTrue(Emulator.waitFor(10000, () -> Track.tracks.size() > before
        && ((Track) Track.tracks.lastElement()).isInit));
    final Track t = (Track) Track.tracks.lastElement();
    // The result of this wait is not asserted. A feed that fails ends on the Error alert and the
    // track is returned empty, which the missing-feed case in the next test relies on.
    Emulator.waitFor(10000, () -> t.getNbWayPoints() > 0 || Emulator.current(main) instanceof Alert
        && "Error".equals(Emulator.current(main).getTitle()));
    return t;
  }

  @Test
  public void tracksImportShowRenameExportDelete() throws Exception {
    // The KML feed holds 2 places and a 4-point line. Index 5 of coordSeg is the third point's
    // lon.
    Track kml = importFeed("http://feeds.example/walk.kml", 0);
    assertEquals("Lake walk", kml.m_name);
    assertEquals(2, kml.getNbWayPoints());
    assertEquals("Bench", ((OneLoc) kml.listPlaces.elementAt(1)).name);
    assertEquals("View on the lake", ((OneLoc) kml.listPlaces.elementAt(1)).description);
    assertEquals(4, kml.getSizeTrack());
    assertEquals(8.5433f, net.fenvatro.map.MapCanvas.convLon(kml.coordSeg[5]), 1e-3f);

    Track gpx = importFeed("http://feeds.example/walk.gpx", 0);
    assertEquals("Lake walk", gpx.m_name);
    assertEquals(3, gpx.getSizeTrack());
    assertEquals("Car park", ((OneLoc) gpx.listPlaces.elementAt(0)).description);

    // There is no such file on the server, so the track is still added but has no places and no
    // points.
    Track missing = importFeed("http://feeds.example/none.kml", 0);
    assertEquals(0, missing.getNbWayPoints());
    assertEquals(0, missing.getSizeTrack());

    // Refresh choice 1 marks the track for display as it loads, and its name then shows as the
    // map's info text.
    Track refreshed = importFeed("http://feeds.example/walk.kml", 1);
    assertTrue(refreshed.m_autoDisplay);
    assertTrue(Emulator.waitFor(5000, () -> "Lake walk".equals(main.earthCanvas.m_moreInfo)));

    // details, then show on the map
    TrackManager manager = tracks();
    Emulator.select(manager, Track.tracks.indexOf(kml));
    Form details = (Form) Emulator.screen(main, "Lake walk");
    // The details form counts the track's points, 4 here.
    assertEquals("4 entries\n", ((javax.microedition.lcdui.StringItem) details.get(0)).getText());
    Emulator.press(details, "Show track");
    Emulator.screen(main, null);
    // Show track hands the track's own array to the canvas: an identity check, not a copy compared
    // by value.
    assertTrue(main.earthCanvas.m_segments == kml.coordSeg);
    // 7 and 9 walk through its places; the one selected opens its details
    key('9');
    OneLoc first = main.earthCanvas.currentSel;
    assertNotNull(first);
    key('9');
    assertTrue(first != main.earthCanvas.currentSel);
    key('7');
    assertTrue(first == main.earthCanvas.currentSel);
    // Opening the selected place shows a screen titled with its name, whose Back returns to the
    // map.
    main.oneLocationSelected(main.earthCanvas, first);
    Emulator.press(Emulator.screen(main, first.name), "Back");
    Emulator.screen(main, null);

    // export to the internet stores the track, and the upload script gets the record
    manager = tracks();
    manager.setSelectedIndex(Track.tracks.indexOf(kml), true);
    // The server writes the upload as uploads/<canvas id>-0.bin. The wait compares its length with
    // the stored record, so it ends only once the whole record has arrived.
    File upload = new File(web, "uploads/" + main.earthCanvas.id + "-0.bin");
    Emulator.press(manager, "Export...");
    List to = (List) Emulator.screen(main, "Export to?");
    Emulator.select(to, to.size() - 1);
    // the upload runs on a thread of its own, which stores the track first
    assertTrue(Emulator.waitFor(5000, () -> kml.savedTrack != null
        && upload.length() == kml.savedTrack.length));
    // The record store GPSTrack now holds just this one track.
    assertEquals(1, storedTracks());

    // once stored, a name is asked for; a stored track is stored again under a new name, an
    // empty one too
    TextBox name = (TextBox) Emulator.screen(main, "Enter a name...");
    assertEquals("Lake walk", name.getString());
    name.setString("Lake");
    Emulator.press(name, "OK");
    Emulator.screen(main, "Tracks....");
    // stored() reads the records as a restart would, without leaving them in the global list.
    // Eight ints are the 4 points as pairs.
    Track lake = stored().get(0);
    assertEquals("Lake", lake.m_name);
    assertEquals(8, lake.getTrack().length);
    // Coordinates may differ by up to 8 units after being stored and read back.
    assertEquals(kml.coordSeg[7], lake.getTrack()[7], 8);
    assertEquals("Bench", ((OneLoc) lake.getWaypoints().elementAt(1)).name);
    assertEquals("View on the lake", ((OneLoc) lake.getWaypoints().elementAt(1)).description);
    Emulator.press(manager, "Rename...");
    name = (TextBox) Emulator.screen(main, "Enter a name...");
    // Renaming to an empty name still keeps one stored track, so the list reads [] and not an
    // empty string.
    name.setString("");
    Emulator.press(name, "OK");
    Emulator.screen(main, "Tracks....");
    assertEquals("[]", storedNames());

    // params: the sampling rate
    Emulator.screen(main, "Tracks....");
    Emulator.press(manager, "Params...");
    Form params = (Form) Emulator.screen(main, "Params Track record");
    ((ChoiceGroup) params.get(0)).setSelectedIndex(3, true);
    Emulator.press(params, "OK");
    assertEquals(30, Track.m_curRate);

    // delete asks first
    manager.setSelectedIndex(Track.tracks.indexOf(kml), true);
    Emulator.press(manager, "Delete...");
    Alert sure = (Alert) Emulator.screen(main, "Warning");
    // Confirming the Warning removes the track both from the list and from the record store.
    Emulator.press(sure, "OK");
    assertFalse(Track.tracks.contains(kml));
    assertEquals(0, storedTracks());
    // Puts the sampling rate back to 5, as the other tests record with it.
    Track.m_curRate = 5;
  }

  /** The names of the stored tracks, read as at a restart. */
  static String storedNames() {
    // Each stored track adds [name], so two tracks read like [Evening][Morning] and an empty name
    // reads [].
    String res = "";
    for (Track t : stored()) {
      res += "[" + t.m_name + "]";
    }
    return res;
  }

  /**
   * initTracks appends what the record store holds to Track.tracks. Popping those entries off the
   * end while inserting each at the front keeps their order and leaves the global list as it was.
   */
  static java.util.List<Track> stored() {
    int before = Track.tracks.size();
    Track.initTracks();
    java.util.List<Track> res = new java.util.ArrayList<Track>();
    while (Track.tracks.size() > before) {
      res.add(0, (Track) Track.tracks.lastElement());
      Track.tracks.removeElementAt(Track.tracks.size() - 1);
    }
    return res;
  }

  public static int storedTracks() throws Exception {
    // true creates the store if it is missing, so the count is 0 rather than an error before any
    // track is saved.
    javax.microedition.rms.RecordStore rs =
        javax.microedition.rms.RecordStore.openRecordStore("GPSTrack", true);
    int n = rs.getNumRecords();
    rs.closeRecordStore();
    return n;
  }

  @Test
  public void recordedTrackIsStoredUnderTracks() throws Exception {
    Emulator.press(tracks(), "Close");
    Emulator.screen(main, null);
    locateMe().stop();
    // stop() turns automatic positioning off, and restart() below turns it back on.
    assertFalse(main.earthCanvas.m_autoPositionningEnabeld);
    key('*');
    key('4');
    assertTrue(main.earthCanvas.m_record);
    // paused, the fixes are not recorded (the stand-in replays its walk from the first fix)
    key('*');
    key('5');
    int before = Track.currRecord;
    // Cleared so the wait below sees only fixes of the replayed walk. A stamp of at least T0 +
    // 12000 is the third fix, so fixes 0 to 2 arrive while paused.
    main.earthCanvas.m_lastLocation = null;
    locateMe().restart();
    assertTrue(main.earthCanvas.m_autoPositionningEnabeld);
    assertTrue(Emulator.waitFor(5000, () -> main.earthCanvas.m_lastLocation != null
        && main.earthCanvas.m_lastLocation.stamp >= T0 + 12000));
    // Paused, the record counter has not moved.
    assertEquals(before, Track.currRecord);
    key('*');
    key('5');
    assertFalse(main.earthCanvas.m_pause);
    // After the pause is lifted, at least 3 further fixes are recorded within 10 s.
    assertTrue(Emulator.waitFor(10000, () -> Track.currRecord >= before + 3));
    locateMe().stop();
    int recorded = Track.currRecord - before;
    key('*');
    key('4');
    TextBox name = (TextBox) Emulator.screen(main, "Enter a name...");
    // Pressing '*' '4' a second time ends the recording and asks for a name, with newTrack as the
    // default.
    assertEquals("newTrack", name.getString());
    name.setString("Morning");
    Emulator.press(name, "OK");

    // as after a restart: the stored tracks are read again, with the fixes after the pause
    int tracks = Track.tracks.size();
    // Reading the store again appends exactly one track, the one just saved, as the last element.
    Track.initTracks();
    Track again = (Track) Track.tracks.lastElement();
    assertEquals(tracks + 1, Track.tracks.size());
    assertEquals("Morning", again.m_name);
    assertEquals(recorded, again.getSizeTrack());
    int[] points = again.getTrack();
    for (int i = 0; i < recorded; i++) {
      // Works back from each stamp to the fix index. Fix 3 is T0 + 18000 ms, altitude 403 and
      // longitude 8.543, so none of fixes 0 to 2 from the pause may appear.
      int fix = (int) ((again.times[i] - T0) / 6000);
      assertTrue(fix >= 3 && again.times[i] == T0 + fix * 6000L);
      assertEquals(400f + fix, again.alts[i], 0f);
      assertEquals(8.54f + fix * 0.001f, net.fenvatro.map.MapCanvas.convLon(points[2 * i + 1]),
          1e-4f);
    }

    // a second recording in the same run: counted from 1, its own points from its own start
    assertEquals(0, Track.currRecord);
    // the replay's stamps begin again with the first fix, which a walk's would not
    Emulator.set(again, "lastStamp", -1L);
    key('*');
    key('4');
    locateMe().restart();
    assertTrue(Emulator.waitFor(10000, () -> Track.currRecord >= 2));
    locateMe().stop();
    int second = Track.currRecord;
    key('*');
    key('4');
    name = (TextBox) Emulator.screen(main, "Enter a name...");
    name.setString("Evening");
    Emulator.press(name, "OK");
    // both are listed at a restart
    assertEquals("[Evening][Morning]", storedNames());
    Track evening = stored().get(0);
    assertEquals(second, evening.getSizeTrack());
    evening.getTrack();
    // Evening starts at the first fix of the replay, at T0 and 400 m, yet its own stamp is later
    // than that of Morning.
    assertEquals(T0, evening.times[0]);
    assertEquals(400f, evening.alts[0], 0f);
    assertTrue(evening.getTimeStamp() > again.getTimeStamp());
  }

  @Test
  public void nextModeShowsCompassThenStatusThenMap() throws Exception {
    Emulator.press(tracks(), "Close");
    Emulator.screen(main, null);
    locateMe().restart();
    assertTrue(Emulator.waitFor(5000, () -> main.earthCanvas.m_lastLocation != null));
    // Each Next mode press moves compass, then status, then map, and the paint in between draws
    // each mode once.
    Emulator.press(main.earthCanvas, "Next mode");
    assertEquals(GPSDisplay.MODE_COMPASS, main.earthCanvas.m_mode);
    // The compass heading is the course of the RMC sentences, 90.0.
    assertEquals(90.0, (Double) Emulator.field(main.earthCanvas, "curDir"), 0);
    paint();
    Emulator.press(main.earthCanvas, "Next mode");
    assertEquals(GPSDisplay.MODE_SAT, main.earthCanvas.m_mode);
    // The status screen keeps the last state the location provider reported.
    assertEquals(javax.microedition.location.LocationProvider.AVAILABLE,
        main.earthCanvas.lastStatusInfo);
    paint();
    Emulator.press(main.earthCanvas, "Next mode");
    assertEquals(GPSDisplay.MODE_EARTH, main.earthCanvas.m_mode);
  }

  @Test
  public void bluetoothExportAndImportOpenTheObexManager() throws Exception {
    Track kml = importFeed("http://feeds.example/walk.kml", 0);
    TrackManager manager = tracks();
    manager.setSelectedIndex(Track.tracks.indexOf(kml), true);
    Emulator.press(manager, "Export...");
    List to = (List) Emulator.screen(main, "Export to?");
    // In both lists the first entry is Bluetooth, and either way opens the ObexManager screen,
    // which is just closed here.
    assertEquals("Bluetooth", to.getString(0));
    Emulator.select(to, 0);
    // Entry 1 of Export as: is chosen, and it leads to the same ObexManager screen.
    Emulator.select((List) Emulator.screen(main, "Export as:"), 1);
    Emulator.press(Emulator.screen(main, "ObexManager"), "Close");

    Emulator.press(tracks(), "Import...");
    Emulator.select((List) Emulator.screen(main, "Import from?"), 0);
    Emulator.press(Emulator.screen(main, "ObexManager"), "Close");
  }

  @Test
  public void aboutRegistersAndAppliesActions() throws Exception {
    // The server answers the registration with these lines. ADR_ADD adds a place from its saved
    // string, the PR lines set string, integer and boolean settings, and the boolean is kept as
    // the string true.
    try (FileOutputStream out = new FileOutputStream(new File(web, "register.txt"))) {
      out.write(("AC_ADR_ADD1:name:Lake!lon:8.55!lat:47.36!desc:Swim\n"
          + "AC_PR_S1:nick!Walker\nAC_PR_I1:zoomPref!5\nAC_PR_B1:night!true\n").getBytes());
    }
    Settings settings = Settings.getInstance(null, null);
    Emulator.press(main.earthCanvas, "About...");
    Alert about = (Alert) Emulator.screen(main, "About...");
    // Registration runs in the background while the About alert is shown. The alert text turns to
    // Registered as once the answer is read.
    assertTrue(Emulator.waitFor(10000, () -> about.getString().startsWith("Registered as")));
    int id = settings.getIntProperty("Id", -1);
    // The server hands out an id above 100, which is stored as the Id setting and copied to the
    // canvas.
    assertTrue(id > 100);
    assertEquals(id, main.earthCanvas.id);
    assertEquals("Walker", settings.getStringProperty("nick", null));
    assertEquals(5, settings.getIntProperty("zoomPref", 0));
    assertEquals("true", settings.getStringProperty("night", null));
    assertTrue(main.places.size() > 0);
    assertEquals("Swim", ((OneLoc) main.places.lastElement()).description);
    Emulator.press(about, "OK");
    Emulator.screen(main, null);

    try (FileOutputStream out = new FileOutputStream(new File(web, "register.txt"))) {
      // The second answer removes the place named Lake, and its Warning line becomes the text of
      // the alert. The Id stays as it was.
      out.write("AC_ADR_RM1:name:Lake!\nWarning:Update soon\n".getBytes());
    }
    Emulator.press(main.earthCanvas, "About...");
    Alert again = (Alert) Emulator.screen(main, "About...");
    assertTrue(Emulator.waitFor(10000, () -> "Update soon".equals(again.getString())));
    assertEquals(id, settings.getIntProperty("Id", -1));
    for (Object place : main.places) {
      assertFalse("Lake".equals(((OneLoc) place).name));
    }
    Emulator.press(again, "OK");
  }
}
