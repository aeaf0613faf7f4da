/*
 * Runs the app with an empty local tags file and a local web server as its HTTP proxy. Switching
 * the tag source to the server then brings tags, a greeting and answers to sent tags over HTTP.
 * The one test walks the radar through the greeting alert, the fresh zone, a tag sent from the
 * edit form and a marker tag. It waits up to 5 s at each step.
 */
package wellania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import meldaren.Emulator;
import standin.WebServer;

/** The Tag radar with its tags from the tag server stand-in. */
public class WellaNiaServerTest {

  static File web;

  @BeforeClass
  public static void start() throws Exception {
    // The temporary directory the web server serves, holding the tag list and a greeting line.
    web = Files.createTempDirectory("web").toFile();
    Files.write(new File(web, "tags.txt").toPath(), WellaNiaTest.TAGS.getBytes());
    Files.write(new File(web, "greeting.txt").toPath(), "INF\tWelcome!\n".getBytes());
    // Port 0 lets the server take any free port, and the standard proxy properties then route the
    // app's HTTP requests for tags.example to it.
    int port = WebServer.start(0, web).getAddress().getPort();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + port);
    WellaNiaTest.start("");
  }

  @Test
  public void tagRadarOnTheServer() throws Exception {
    Form params = (Form) WellaNiaTest.choose(9);
    ((ChoiceGroup) params.get(4)).setSelectedIndex(1, true);
    assertEquals("http://tags.example/tags", ((TextField) params.get(6)).getString());
    Emulator.press(params, "OK");
    assertEquals(1, Parameters.tagSource);

    Displayable radar = WellaNiaTest.choose(0);
    // the greeting comes first, once
    assertTrue(Emulator.waitFor(5000, () -> {
      WellaNiaTest.paint(radar);
      return "Information".equals(Emulator.current(WellaNiaTest.midlet).getTitle());
    }));
    Emulator.press(Emulator.current(WellaNiaTest.midlet), "OK");
    assertTrue(Emulator.waitFor(5000, () -> {
      WellaNiaTest.paint(radar);
      return WellaNiaTest.tagSource().isFresh(47.3769, 8.5417, 300);
    }));
    String tags = WellaNiaTest.details(radar).toString();
    assertTrue(tags, tags.contains("Fountain") && tags.contains("Bakery"));
    // Castle lies about 5 km north of the fix, beyond the 300 m zone.
    assertFalse(tags.contains("Castle"));

    Emulator.press(radar, "Edit");
    Form edit = (Form) Emulator.screen(WellaNiaTest.midlet, "Tag creation");
    ((TextField) edit.get(2)).setString("Kiosk stand");
    Emulator.press(edit, "Send");
    // The count is 1 right after sending and falls to 0 once the server has answered.
    assertEquals(1, WellaNiaTest.tagSource().getNbUnsent());
    assertTrue(Emulator.waitFor(5000, () -> WellaNiaTest.tagSource().getNbUnsent() == 0));
    // Update PZ asks for the zone again, so the new tag comes back from the server.
    Emulator.press(radar, "Update PZ");
    assertTrue(Emulator.waitFor(5000, () -> {
      WellaNiaTest.paint(radar);
      return WellaNiaTest.details(radar).toString().contains("Kiosk stand");
    }));

    Form marker = (Form) WellaNiaTest.choose(3);
    ((TextField) marker.get(1)).setString("Mark");
    ((TextField) marker.get(2)).setString("7");
    // The marker sends its name and number joined as Mark_7.
    Emulator.press(marker, "Send now");
    assertTrue(Emulator.waitFor(5000, () -> WellaNiaTest.tagSource().getNbUnsent() == 0));
    // updatePZ makes the zone stale, so the wait below holds only after a new answer that includes
    // the marker tag.
    WellaNiaTest.tagSource().updatePZ();
    assertTrue(Emulator.waitFor(5000, () -> {
      WellaNiaTest.paint(radar);
      return WellaNiaTest.tagSource().isFresh(47.3769, 8.5417, 300)
          && WellaNiaTest.tagSource().get(47.3769, 8.5417, 300).toString().contains("Mark_7");
    }));
  }
}
