package meldaren;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet in MicroEmulator's headless mode, in this JVM, with user.home (and so the
 * record stores and file:///root1/) in a new temporary folder.
 */
public class Emulator {

  public static File home;

  public static MIDlet start(String midletClass) throws Exception {
    // user.home must point at the temporary folder before the emulator starts and reads it.
    root();
    Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
        "target/classes/META-INF/MANIFEST.MF", "--impl", "org.microemu.cldc.file.FileSystem",
        midletClass});
    return MIDletBridge.getCurrentMIDlet();
  }

  /** The folder behind file:///root1/, made with the temporary home at the first call. */
  public static File root() throws Exception {
    // Only the first call makes the folder, so every test in this JVM shares one home and its
    // record stores.
    if (home == null) {
      home = Files.createTempDirectory("midlet").toFile();
      System.setProperty("user.home", home.getPath());
    }
    File root = new File(home, ".microemulator/filesystem/root1");
    root.mkdirs();
    return root;
  }

  /** A new temporary file with these lines, each ended by CR LF (as NMEA sentences are). */
  public static File lines(String... lines) throws Exception {
    File f = File.createTempFile("lines", ".txt");
    StringBuilder text = new StringBuilder();
    for (String line : lines) {
      // Every line gets CR LF, the last one too.
      text.append(line).append("\r\n");
    }
    Files.write(f.toPath(), text.toString().getBytes("UTF-8"));
    return f;
  }

  /** Sets a field that the code keeps to itself. */
  public static void set(Object target, String name, Object value) throws Exception {
    // getDeclaredField only sees one class's own fields, so the chain is walked up; the most
    // derived class that declares the name wins.
    for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
        return;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** The value of a field that the code keeps to itself. */
  public static Object field(Object target, String name) throws Exception {
    for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  public static Displayable current(MIDlet midlet) {
    return Display.getDisplay(midlet).getCurrent();
  }

  /** Waits for the MIDlet to show a screen with this title (setCurrent is not at once). */
  public static Displayable screen(final MIDlet midlet, final String title) throws Exception {
    // current is tested for null before its title is read; Objects.equals also matches a null
    // title.
    if (!waitFor(5000, () -> current(midlet) != null && java.util.Objects.equals(title, current(midlet).getTitle()))) {
      throw new AssertionError("shows " + (current(midlet) == null ? null
          : current(midlet).getTitle()) + ", not " + title);
    }
    return current(midlet);
  }

  public interface Condition {
    boolean holds() throws Exception;
  }

  /** Waits up to ms milliseconds for the condition; false when it never held. */
  public static boolean waitFor(long ms, Condition condition) throws Exception {
    // The condition is tested at least once, even for ms 0, then every 50 ms; the wait can run up
    // to one poll past ms.
    long end = System.currentTimeMillis() + ms;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(50);
    }
    return true;
  }

  /** Waits until the display has handled the screen changes queued before this call. */
  public static void settle(MIDlet midlet) throws Exception {
    // An array, so the lambda can write the flag.
    final boolean[] done = new boolean[1];
    // callSerially runs after the events already queued, so once done is set, earlier setCurrent
    // calls have been handled.
    Display.getDisplay(midlet).callSerially(() -> done[0] = true);
    assertTrue(waitFor(5000, () -> done[0]));
  }

  /** Gives the screen's command with this label to the screen's listener, as a press would. */
  public static void press(Displayable screen, String label) throws Exception {
    // Read through reflection, because Displayable has no public getter for its commands or its
    // listener.
    Vector commands = (Vector) call(screen, "getCommands");
    for (int i = 0; i < commands.size(); i++) {
      Command c = (Command) commands.elementAt(i);
      // The first command with this label wins.
      if (c.getLabel().equals(label)) {
        ((CommandListener) call(screen, "getCommandListener")).commandAction(c, screen);
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + screen.getTitle());
  }

  /** Dismisses an alert that has no commands of its own, as its default key would. */
  public static void dismiss(javax.microedition.lcdui.Alert alert) throws Exception {
    ((CommandListener) call(alert, "getCommandListener"))
        .commandAction(javax.microedition.lcdui.Alert.DISMISS_COMMAND, alert);
  }

  /** Waits for the MIDlet to show another screen than this one. */
  public static Displayable leaves(final MIDlet midlet, final Displayable screen) throws Exception {
    if (!waitFor(5000, () -> current(midlet) != null && current(midlet) != screen)) {
      throw new AssertionError("still shows " + screen);
    }
    return current(midlet);
  }

  /** Picks an entry of an implicit list, as a select key would. */
  public static void select(javax.microedition.lcdui.List list, int index) throws Exception {
    // The entry is selected before SELECT_COMMAND is sent, so the listener reads the new index.
    list.setSelectedIndex(index, true);
    ((CommandListener) call(list, "getCommandListener"))
        .commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
  }

  public interface Action {
    void run() throws Exception;
  }

  /**
   * Runs the action on the display's event thread, as a phone runs key presses and paints, so no
   * paint of the emulator's runs at the same time; waits for it and throws what it threw.
   */
  public static void onEventThread(final Action action) throws Exception {
    // Only an Exception is caught and passed back; an Error thrown by the action stays on the
    // event thread.
    final Exception[] failed = new Exception[1];
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    Display.getDisplay(midlet).callSerially(() -> {
      try {
        action.run();
      } catch (Exception e) {
        failed[0] = e;
      }
    });
    // Waiting for the queue also waits for the action, which was queued before settle's own
    // marker.
    settle(midlet);
    if (failed[0] != null) {
      throw failed[0];
    }
  }

  /** Presses and releases a key on a canvas, on the display's event thread. */
  public static void key(final Displayable canvas, final int keyCode) throws Exception {
    onEventThread(() -> {
      call(canvas, "keyPressed", keyCode);
      call(canvas, "keyReleased", keyCode);
    });
  }

  /**
   * Methods are matched by name and argument count only, so of two overloads with the same count
   * the first one found is called.
   */
  private static Object call(Object target, String name, Object... args) throws Exception {
    for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
          m.setAccessible(true);
          return m.invoke(target, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }
}
