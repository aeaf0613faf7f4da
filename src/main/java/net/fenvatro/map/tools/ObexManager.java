/*
 * A form telling the user that Obex push over Bluetooth is not supported; it appears on each send
 * or receive request and leaves on any command.
 */
package net.fenvatro.map.tools;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import net.fenvatro.map.Track;
import net.fenvatro.map.TrackNotifier;

public class ObexManager extends Form implements CommandListener {

	protected Display m_display;

	protected Displayable m_displayable;

	protected StringItem s;

	protected TrackNotifier m_listener = null;

	public static ObexManager getManager(Display display) {
		// Each call builds a new form.
		return new ObexManager(display);
	}

	protected ObexManager(Display display) {
		super("ObexManager");
		m_display = display;
		s = new StringItem("Obex interface",
				"Sorry, but your handet does not seems to support Obex "
						+ "push through bluetooth");
		append(s);
		setCommandListener(this);
		addCommand(new Command("Close", Command.EXIT, 0));
	}

	public void sendFile(Track track, int type) throws IOException {
		// Saves the current screen before showing the form, so commandAction can bring it back.
		m_displayable = m_display.getCurrent();
		m_display.setCurrent(this);
	}

	public void receiveFile(Displayable displayable) {
		m_displayable = m_display.getCurrent();
		m_display.setCurrent(this);
	}

	public void setListener(TrackNotifier listener) {
		m_listener = listener;
	}

	public void commandAction(Command command, Displayable displayable) {
		// Any command restores the screen saved by the last sendFile or receiveFile; before either
		// call, m_displayable is still null.
		m_display.setCurrent(m_displayable);
	}

}
