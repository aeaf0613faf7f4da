/*
 * Changes two fields on the Parameters form and checks the nine flags its listener receives. It
 * then changes a third field through the app's menu and chooses menu item 10. Finally it reads the
 * stored parameters back into the static fields.
 */
package wellania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import meldaren.Emulator;
import meldaren.PropsRS;

public class WellaNiaExitTest {

  @Test
  public void paramsTellWhatChangedAndExitStoresThem() throws Exception {
    WellaNiaTest.start("");
    final List<Boolean> changed = new ArrayList<Boolean>();
    // The listener's nine flags are gathered in the order they are passed.
    Parameters parameters = new Parameters(new PropsRS("MeldaRen"), new ParamListener() {
      public void paramChanged(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f,
          boolean g, boolean h, boolean i) {
        changed.addAll(Arrays.asList(a, b, c, d, e, f, g, h, i));
      }
    });
    parameters.show(Display.getDisplay(WellaNiaTest.midlet), WellaNiaTest.menu());
    Form form = (Form) Emulator.screen(WellaNiaTest.midlet, "Parameters");
    ((TextField) form.get(0)).setString("");
    ((TextField) form.get(6)).setString("http://other.example/tags");
    Emulator.press(form, "OK");
    // Only the eighth flag is set, for the changed server URL, and the emptied field 0 leaves
    // vertSpace at 15.
    assertEquals(Arrays.asList(false, false, false, false, false, false, false, true, false), changed);
    assertEquals(15, Parameters.vertSpace);

    form = (Form) WellaNiaTest.choose(9);
    ((TextField) form.get(0)).setString("18");
    Emulator.press(form, "OK");
    Emulator.screen(WellaNiaTest.midlet, null);
    // After menu item 10 the MeldaRen record store holds the changed parameters.
    WellaNiaTest.midlet.menuItemChoosen(10);
    PropsRS stored = new PropsRS("MeldaRen");
    // Zeroing vertSpace first makes the 18 below come only from the store.
    Parameters.vertSpace = 0;
    new Parameters(stored, null);
    assertEquals(18, Parameters.vertSpace);
    assertEquals("http://other.example/tags", Parameters.server);
    assertTrue(stored.get("Parameters.tagFile").equals("/root1/tags.txt"));
  }
}
