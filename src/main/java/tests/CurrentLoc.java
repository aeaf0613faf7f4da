package tests;

import meldaren.PropsRS;
import meldaren.gpsbt.GPS;
import meldaren.gpsbt.GpsListener;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.oneGPSPos;
import net.fenvatro.util.UtilMidp;

/**
 * "My position": a map that follows the GPS, at the zoom level and view mode of the settings.
 */
public class CurrentLoc implements GpsListener, CommandListener {

	private Display display;
	private Displayable nextDisplayable;
	private GPS gps;
	private MapCanvas m_map;
	private Command backCommand, infoCommand;

	public CurrentLoc(Display display, Displayable nextDisplayable, GPS gps, PropsRS props, MIDlet midlet) {
		this.display = display;
		this.nextDisplayable = nextDisplayable;
		this.gps = gps;

		UtilMidp.checkMIDP(midlet);
		m_map = new MapCanvas();
		backCommand = new Command("Back", Command.SCREEN, 0);
		infoCommand = new Command("Info", Command.SCREEN, 1);
		m_map.addCommand(backCommand);
		m_map.addCommand(infoCommand);
		m_map.setCommandListener(this);
		m_map.init();
		// "Seppings.zom" goes from 0 to 16 (16 the closest), the map from 0 (the closest) to 17.
		m_map.setZoom(16 - props.getInt("Seppings.zom"));
		m_map.m_modeSat = "true".equals(props.get("Seppings.sat"));
		// The map draws its GPS and record indicators while a GPS feeds it.
		m_map.m_autoPositionningEnabeld = true;

		gps.addGpsListener(this);
		// Draws the fix known now instead of waiting for the next change. Without a fix the map
		// keeps its place.
		gpsChanged();
		display.setCurrent(m_map);
	}

	/** Hands the fix to the map, which follows it. */
	public void gpsChanged() {
		String[] data = gps.getData();
		if (data[GPS.LAT] == null || data[GPS.LON] == null) {
			return;
		}
		// oneGPSPos takes the longitude first.
		m_map.setLoc(new oneGPSPos(Double.parseDouble(data[GPS.LON]), Double.parseDouble(data[GPS.LAT]),
				number(data[GPS.ALT]), number(data[GPS.HEADING]), number(data[GPS.SPEED]),
				System.currentTimeMillis()));
	}

	private static double number(String s) {
		// A missing value becomes 0. A non-number throws out of gpsChanged.
		return s == null ? 0 : Double.parseDouble(s);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			// Stops listening before the map stops, so no fix reaches a stopped map.
			gps.removeGpsListener(this);
			m_map.stop();
			display.setCurrent(nextDisplayable);
			RambleCoach.destroyOld(5);
		} else if (c == infoCommand) {
			Methods.j2meMapInfo(display.getCurrent());
		}
	}
}
