/*
 * Starts MapMain in the emulator and checks that the MapSettings store has no Ver entry yet. It
 * then presses Exit on the map and waits up to 5 seconds for Ver to read 1.0.0.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import meldaren.Emulator;
import meldaren.PropsRS;

public class MapMainExitTest {

  @Test
  public void exitSavesTheSettingsAndEnds() throws Exception {
    final MapMain main = (MapMain) Emulator.start(MapMain.class.getName());
    assertEquals(null, new PropsRS("MapSettings").get("Ver"));
    Emulator.press(main.earthCanvas, "Exit");
    assertTrue(Emulator.waitFor(5000, () -> "1.0.0".equals(new PropsRS("MapSettings").get("Ver"))));
  }
}
