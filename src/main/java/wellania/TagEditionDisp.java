/*
 * Shows a form for a new tag with latitude, longitude and content fields, prefilled with the
 * caller's position. Send parses both coordinates and requires some content. It then hands the tag
 * to TagSource.set, asks for a PZ update and returns to nextDisplayable. Bad input shows an error
 * alert that needs confirmation and then returns to this form.
 */
package wellania;

import meldaren.Tools;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class TagEditionDisp extends Form implements CommandListener {

	private Display display;
	private Displayable nextDisplayable;

	private TagSource tagSource;
	
	private Command cmdSend;
	private Command cmdBack;

	private TextField tfLat;
	private TextField tfLon;
	private TextField tfContent;

	public TagEditionDisp(Display display, Displayable nextDisplayable,
			TagSource tagSource, double lat, double lon) {
		super("Tag creation");
		this.display = display;
		this.nextDisplayable = nextDisplayable;
		this.tagSource = tagSource;

		// A NaN position, as from a paint without GPS data, leaves the field empty for manual
		// entry.
		tfLat = new TextField("Lat:", Double.isNaN(lat) ? "" : Tools.round(lat, 0, 5), 15, TextField.ANY);
		append(tfLat);
		tfLon = new TextField("Lon:", Double.isNaN(lon) ? "" : Tools.round(lon, 0, 5), 15, TextField.ANY);
		append(tfLon);
		tfContent = new TextField("Content:", "", 30, TextField.ANY);
		append(tfContent);

		cmdSend = new Command("Send", "Send tag", Command.SCREEN, 0);
		addCommand(cmdSend);
		cmdBack = new Command("Back", Command.SCREEN, 0);
		addCommand(cmdBack);

		setCommandListener(this);
		// Focus goes to the content field because the position is usually already filled. The
		// form is made current first: not every phone does it in setCurrentItem (MicroEmulator
		// does not).
		display.setCurrent(this);
		display.setCurrentItem(tfContent);
	}

	public void commandAction(Command c, Displayable d) {
		if (c.equals(cmdSend)) {
			double lat;
			double lon;
			// Any parse failure, an empty coordinate field included, and the explicit throw for
			// empty content all end in the same alert.
			try {
				lat = Double.parseDouble(tfLat.getString());
				lon = Double.parseDouble(tfLon.getString());
				if (tfContent.getString().length() < 1)
					throw new Exception(); // No text typed in the content field
			} catch (Exception nfe) {
				alert("Incorrect data", this);
				return;
			}
			// Reached only after all three fields passed the checks above.
			tagSource.set(lat, lon, tfContent.getString());
			tagSource.updatePZ(); // TagSource does nothing if the source is local
			display.setCurrent(nextDisplayable);
		}
		if (c.equals(cmdBack)) {
			display.setCurrent(nextDisplayable);
		}
	}

	private void alert(String message, Displayable nextDisplayable) {
		Alert alert = new Alert("Error", message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER); // Requires user confirmation
		// The alert stays until dismissed, then the given screen becomes current.
		display.setCurrent(alert, nextDisplayable);
	}
}
