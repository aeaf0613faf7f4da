package net.fenvatro.map.extra;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import net.fenvatro.map.MapCanvas;

public class LocateMe {

	Display display;

	MapCanvas mapCanvas;

	Alert alert;

	LocateMeListener listener = null;
	
	/**
	 * Cleared by stop and set again by restart; isRunning reports it.
	 */
	boolean mustRun=true;

	public LocateMe(Display display, MapCanvas frommapCanvas) {
		this.display = display;
		this.mapCanvas = frommapCanvas;
	}

	public void setListener(LocateMeListener inListener) {
		listener = inListener;
	}
	
	public void stop(){
		mustRun=false;		
	}
	
	public boolean isRunning(){
		return mustRun;		
	}
	
	/**
	 * Only sets the flag back; nothing here starts any work again.
	 */
	public void restart(){
		if (!mustRun) mustRun=true;
	}
	
}
