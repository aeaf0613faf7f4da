package net.fenvatro.map.extra;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.oneGPSPos;
import net.fenvatro.map.tools.GPSDisplay;

/**
 * Locates the phone with its own location API and hands each fix to the map canvas, from the
 * creation on, until stop.
 */
public class LocateMe implements LocationListener {

	Display display;

	MapCanvas mapCanvas;

	Alert alert;

	LocateMeListener listener = null;
	
	/**
	 * Cleared by stop and set again by restart; isRunning reports it.
	 */
	boolean mustRun=true;

	/**
	 * null when the phone has no location provider; the map then gets no fix.
	 */
	LocationProvider provider;

	public LocateMe(Display display, MapCanvas mapCanvas) {
		this.display = display;
		this.mapCanvas = mapCanvas;
		try {
			Criteria cr = new Criteria();
			cr.setSpeedAndCourseRequired(true);
			cr.setAltitudeRequired(true);
			provider = LocationProvider.getInstance(cr);
		} catch (Exception e) {
			System.out.println("LocateMe: " + e);
		}
		if (provider != null) providerStateChanged(provider, provider.getState());
		restart();
	}

	public void setListener(LocateMeListener inListener) {
		listener = inListener;
	}
	
	public void stop(){
		mustRun=false;		
		if (provider != null) provider.setLocationListener(null, -1, -1, -1);
		mapCanvas.m_autoPositionningEnabeld = false;
	}
	
	public boolean isRunning(){
		return mustRun;		
	}
	
	/**
	 * Starts the fixes again after stop.
	 */
	public void restart(){
		if (!mustRun) mustRun=true;
		if (provider != null) {
			provider.setLocationListener(this, 1, -1, -1);
			mapCanvas.m_autoPositionningEnabeld = true;
		}
	}

	public void locationUpdated(LocationProvider provider, Location location) {
		// Fixes still on their way after stop, and invalid ones (no coordinates), are dropped.
		if (!mustRun || !location.isValid()) return;
		QualifiedCoordinates qc = location.getQualifiedCoordinates();
		// The map takes the speed in km/h, the location API gives m/s.
		mapCanvas.setLoc(new oneGPSPos(qc.getLongitude(), qc.getLatitude(), qc.getAltitude(),
				location.getCourse(), location.getSpeed() * 3.6, location.getTimestamp()));
	}

	/**
	 * The satellite screen of a GPSDisplay shows the state when it has no GPSReader.
	 */
	public void providerStateChanged(LocationProvider provider, int newState) {
		if (!(mapCanvas instanceof GPSDisplay)) return;
		GPSDisplay gpsDisplay = (GPSDisplay) mapCanvas;
		gpsDisplay.lastStatusInfo = newState;
		if (newState == LocationProvider.AVAILABLE) gpsDisplay.lastStatusInfoStr = "Available";
		else if (newState == LocationProvider.TEMPORARILY_UNAVAILABLE) gpsDisplay.lastStatusInfoStr = "Temporarily unavailable";
		else gpsDisplay.lastStatusInfoStr = "Out of service";
		gpsDisplay.repaint();
	}
	
}
