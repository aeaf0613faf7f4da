/*
 * Exercises meldaren library classes inside one MicroEmulator instance, started once for the
 * class, so every test shares that MIDlet's display and record stores. KeyRep, FileIO and HttpNet
 * answer through listeners, so the tests collect answers in synchronized lists and poll them with
 * Emulator.waitFor instead of sleeping a fixed time. The HttpNet tests use a local HttpServer or a
 * stopped queue, so no outside network is needed.
 */
package meldaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The library parts no MIDlet uses yet, inside MicroEmulator. */
public class LibraryTest {

  private static MIDlet midlet;

  @BeforeClass
  public static void startEmulator() throws Exception {
    // HierarchicText.show needs the display of this running MIDlet.
    midlet = Emulator.start(TestMIDlet.class.getName());
  }

  @Test
  public void keyRepCountsARunOfOneKey() throws Exception {
    // The listener may be called from another thread than the test's, hence the synchronized list.
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    KeyRep rep = new KeyRep(200, new KeyRepListener() {
      public void keyRepAction(int key, int counter) {
        events.add(key + "x" + counter);
      }
    });
    // The three quick sets of key 5 must come out as the single event 5x3, which the wait for a
    // first event confirms.
    rep.set(5);
    rep.set(5);
    rep.set(5);
    assertTrue(Emulator.waitFor(2000, () -> events.size() == 1));
    rep.set(5);
    // Changing to key 6 closes the run of 5 with a count of 1 and starts a run of 6, giving the
    // list [5x3, 5x1, 6x1].
    rep.set(6);
    assertTrue(Emulator.waitFor(2000, () -> events.size() == 3));
    assertEquals("[5x3, 5x1, 6x1]", events.toString());
  }

  @Test
  public void hierarchicTextWalksDownAndBack() throws Exception {
    HierarchicText leaf = new HierarchicText("C", "text of C");
    HierarchicText root = new HierarchicText("root", new HierarchicText[] {
        new HierarchicText("A", "text of A"), new HierarchicText("B", new HierarchicText[] {leaf})});
    Form start = new Form("start");
    // The form passed here is where Back on the root list must return.
    root.show(Display.getDisplay(midlet), start, "Select", "Back");
    javax.microedition.lcdui.List top = (javax.microedition.lcdui.List) Emulator.screen(midlet, "root");
    assertEquals(2, top.size());
    assertEquals("B", top.getString(1));
    // Picking B, which has children, opens a list titled B; picking its leaf C opens a form
    // holding C's text.
    Emulator.select(top, 1);
    javax.microedition.lcdui.List b = (javax.microedition.lcdui.List) Emulator.screen(midlet, "B");
    Emulator.select(b, 0);
    Form c = (Form) Emulator.screen(midlet, "C");
    assertEquals("text of C", ((StringItem) c.get(0)).getText());
    // Each Back goes up one level: from C to B, from B to root, from root to start.
    Emulator.press(c, "Back");
    Emulator.screen(midlet, "B");
    Emulator.press(b, "Back");
    Emulator.screen(midlet, "root");
    Emulator.press(top, "Back");
    Emulator.screen(midlet, "start");
  }

  /** Remembers the last answer of a FileIO. */
  static class FileAnswers implements FileIOListener {
    /**
     * Answers of all operations share one list in arrival order, so next(n) counts them across the
     * whole test.
     */
    final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
    byte[] content;

    public void fileRead(int state, byte[] content) {
      this.content = content;
      states.add(state);
    }

    public void fileWritten(int state) {
      states.add(state);
    }

    public void fileAppended(int state) {
      states.add(state);
    }

    /**
     * Waits up to 5 s for the n-th answer and returns it; n counts from 1 and grows by one for
     * each expected answer.
     */
    int next(int n) throws Exception {
      assertTrue(Emulator.waitFor(5000, () -> states.size() >= n));
      return states.get(n - 1);
    }
  }

  /** Waits until the FileIO's worker, which answers before it closes, has ended. */
  static void idle(FileIO io) throws Exception {
    // Reads FileIO's private operation field by reflection; 0 is taken as no operation running,
    // the point where a new request is accepted.
    assertTrue(Emulator.waitFor(5000, () -> (Integer) Emulator.field(io, "operation") == 0));
  }

  @Test
  public void fileIOWritesAppendsAndReads() throws Exception {
    FileAnswers answers = new FileAnswers();
    FileIO io = new FileIO(answers);
    // create and exists answer through their return value, while write, append and read answer
    // through the listener.
    assertEquals(FileIO.STATE_OK, io.create("/root1/notes.txt"));
    assertEquals(FileIO.STATE_OK, io.exists("/root1/notes.txt"));
    io.write("/root1/notes.txt", "first line, long\n".getBytes());
    assertEquals(FileIO.STATE_OK, answers.next(1));
    // Each request waits for idle because the listener hears an answer before the worker closes
    // the file, and a request in that gap is refused.
    idle(io);
    // This write is shorter than the first, and the final read gives one\ntwo\n with nothing left
    // of the longer text, so write replaces the whole file and append adds at its end.
    io.write("/root1/notes.txt", "one\n".getBytes());
    assertEquals(FileIO.STATE_OK, answers.next(2));
    idle(io);
    io.append("/root1/notes.txt", "two\n".getBytes());
    assertEquals(FileIO.STATE_OK, answers.next(3));
    idle(io);
    io.read("/root1/notes.txt");
    assertEquals(FileIO.STATE_OK, answers.next(4));
    assertArrayEquals("one\ntwo\n".getBytes(), answers.content);
  }

  @Test
  public void fileIOStates() throws Exception {
    final FileIO[] running = new FileIO[1];
    FileAnswers answers = new FileAnswers() {
      public void fileRead(int state, byte[] content) {
        // the read's answer comes before it ends, so an append asked from it is turned away
        if (running[0] != null) running[0].append("/root1/missing.txt", "x".getBytes());
        super.fileRead(state, content);
      }
    };
    FileIO io = new FileIO(answers);
    assertEquals(FileIO.STATE_FILENAME_NULL, io.exists(null));
    assertEquals(FileIO.STATE_PROBLEM, io.exists("/root1/missing.txt"));
    // Argument errors of read and write come through the listener, not as exceptions.
    io.read(null);
    assertEquals(FileIO.STATE_FILENAME_NULL, answers.next(1));
    io.write("/root1/x.txt", null);
    assertEquals(FileIO.STATE_CONTENT_NULL, answers.next(2));
    // Set only now, so the two earlier callbacks do not start the nested append.
    running[0] = io;
    io.read("/root1/missing.txt");
    // The append inside fileRead is refused and recorded before super.fileRead runs, so NOT_READY
    // is third and the read's PROBLEM for the missing file fourth.
    assertEquals(FileIO.STATE_NOT_READY, answers.next(3));
    assertEquals(FileIO.STATE_PROBLEM, answers.next(4));
  }

  @Test
  public void resourceBundleReadsAShippedBundle() {
    // A text different from the key shows the FileChooser bundle was loaded.
    assertFalse("err1".equals(new ResourceBundle("meldaren/FileChooser").gs("err1")));
    assertEquals("Cancel", new ResourceBundle("meldaren/FileChooser").gs("Cancel"));
  }

  @Test
  public void propsRSSavesAndReloads() {
    PropsRS props = new PropsRS("props");
    assertTrue(props.set("name", "walk"));
    assertTrue(props.set("count", 7));
    assertTrue(!props.set("tab\tkey", "x"));
    assertTrue(props.save());
    // A second PropsRS of the same name reads back what save stored, not the first object's
    // memory.
    PropsRS again = new PropsRS("props");
    assertEquals("walk", again.get("name"));
    assertEquals(7, again.getInt("count"));
    // getInt on a value that is not a number gives Integer.MIN_VALUE.
    assertEquals(Integer.MIN_VALUE, again.getInt("name"));
    assertNull(again.get("tab\tkey"));
  }

  /** HttpNet against a server on this machine that fails twice, and redirects. */
  @Test
  public void httpNetFetchesRetriesAndFollowsRedirects() throws Exception {
    final int[] calls = new int[1];
    // Port 0 lets the system choose a free port, read back later with getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/flaky", exchange -> {
      byte[] body = "hello".getBytes();
      // The first two calls get 503 and later ones 200, so calls ending at 3 shows HttpNet retried
      // twice before delivering hello under id 1.
      exchange.sendResponseHeaders(++calls[0] <= 2 ? 503 : 200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.createContext("/old", exchange -> {
      // By the time of this 302, /flaky answers 200, so id 2 gets hello through the redirect.
      exchange.getResponseHeaders().add("Location", "/flaky");
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    server.start();
    final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    HttpNet net = new HttpNet(new HttpNetListener() {
      public void msgArrived(int id, String message) {
        messages.add(id + ":" + message);
      }
    });
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      net.doGet(1, base + "/flaky");
      assertTrue(Emulator.waitFor(10000, () -> messages.size() == 1));
      assertEquals("1:hello", messages.get(0));
      assertEquals(3, calls[0]);
      // a request that keeps failing waits behind the others; one that cannot be opened is dropped
      net.doGet(4, "http://127.0.0.1:1/refused");
      net.doGet(5, "nosuch://host/x");
      net.doGet(2, base + "/old");
      // Three messages means ids 1, 5 as an ERR line, and 2; id 4 never gets an answer.
      assertTrue(Emulator.waitFor(5000, () -> messages.size() == 3));
      assertTrue(messages.get(1), messages.get(1).startsWith("5:ERR\t"));
      assertEquals("2:hello", messages.get(2));
      // Queue entries read id:url.
      assertEquals("4:http://127.0.0.1:1/refused", net.getQueue().elementAt(0));
    } finally {
      // Stops HttpNet's retries and the server even when an assertion fails.
      net.stop();
      server.stop(0);
    }
  }

  @Test
  public void toolsWriteSmallNumbersAndEncodeEveryCharacter() {
    // The third argument fixes the decimals (0.0005 gives 0.00050) and the second pads the integer
    // part with zeros, so 47.3769 with 3 gives 047.37690.
    assertEquals("0.00050", Tools.round(0.0005, 0, 5));
    assertEquals("-0.00012", Tools.round(-0.00012, 0, 5));
    assertEquals("047.37690", Tools.round(47.3769, 3, 5));
    // The UTF-8 bytes of é (C3 A9) and € (E2 82 AC) are each percent-encoded, and the space
    // becomes +.
    assertEquals("Caf%C3%A9+%E2%82%AC", Tools.encodeUrlParam("Caf\u00e9 \u20ac"));
  }

  @Test
  public void menuWithAnItemWiderThanTheScreenHasOneColumn() {
    Menu menu = new Menu(new String[] {"An item far wider than the screen of any phone, wider still"},
        null, null);
    assertEquals(1, menu.getMaxNumberOfColumns());
  }

  @Test
  public void httpNetKeepsOneNegativeIdInQueue() {
    HttpNet net = new HttpNet(null);
    // Stopped first so nothing drains the queue before it is inspected.
    net.stop();
    net.doGet(-1, "http://127.0.0.1:9/a");
    // The second -1 request is dropped while the first waits, keeping /a, but id 3 is queued
    // twice, so the size is 3.
    net.doGet(-1, "http://127.0.0.1:9/b");
    net.doGet(3, "http://127.0.0.1:9/c");
    net.doGet(3, "http://127.0.0.1:9/c");
    assertEquals(3, net.getQueue().size());
    assertEquals("-1:http://127.0.0.1:9/a", net.getQueue().elementAt(0));
  }
}
