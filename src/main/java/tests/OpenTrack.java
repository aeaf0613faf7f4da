/*
 * Shows a saved track's summary on a canvas and, on demand, plots its points on a map. The
 * constructor splits three '$'-separated strings into detail, latitude and longitude arrays, then
 * shows itself. paint draws eight detail fields. The first Map command builds the map canvas and
 * track; later Map commands reuse them. The map's Back and Info commands also come to
 * commandAction, so one listener serves both screens.
 */
package tests;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.OneLoc;
import net.fenvatro.util.UtilMidp;

public class OpenTrack extends Canvas implements CommandListener{

	private Display display;
	private Displayable nextDisplayable;
	private String[] details, longitude, latitude;
	private Command mapCommand, exitCommand, backCommand, infoCommand;
	/**
	 * currentCanvas picks what paint draws: 1 for the summary, 2 for a blank white screen.
	 * tableLength is the number of longitude entries.
	 */
	private int currentCanvas = 1, tableLength;
	private MapCanvas m_map;
	/**
	 * Stays true until a point is plotted, so the map is built once.
	 */
	private boolean firstTime = true;
	private net.fenvatro.map.Track trackMap;

	public OpenTrack(Display display, Displayable next, String[] track){
		this.display = display;
		nextDisplayable = next;

		mapCommand = new Command("Map", Command.SCREEN, 0);
		exitCommand = new Command("Exit", Command.SCREEN, 1);
		addCommand(mapCommand);
		addCommand(exitCommand);

		// track needs at least three strings: details, then latitudes, then longitudes.
		buildTable(track[0], 0);
		buildTable(track[1], 1);
		buildTable(track[2], 2);
		// latitude needs at least tableLength - 1 entries, or the map loop runs past its end.
		tableLength = longitude.length;

		this.setCommandListener(this);
		display.setCurrent(this);
	}



	public void buildTable(String coord, int index){
		// The pieces go into one of three fields by index; any other index drops them.
		String[] point = UtilMidp.explode(coord, '$');
		if( index == 0 )	details = point;
		else if( index == 1 )	latitude = point;
		else if( index == 2 )	longitude = point;
	}


	public void paint(Graphics g){

		if(currentCanvas == 1){
			int cw = getWidth();
			int ch = getHeight();
			g.setColor(0xffffff);
			g.fillRect(0, 0, cw, ch);
			g.setColor(0x000000);
			// details needs at least eight entries, or paint throws. Rows sit 15 pixels apart from
			// y = 5.
			g.drawString("Track name: " + details[0] , 2, 5, 0);
			g.setColor(0x0000ff);
			g.drawString("Total time: " + details[1], 2, 20, 0);
			g.drawString("Moving: " + details[2], 2, 35, 0);
			g.drawString("Stationary: " + details[3], 2, 50, 0);
			g.drawString("Distance (m): " + details[4], 2, 65, 0);
			g.drawString("Average speed (km/h): " + details[5], 2, 80, 0);
			g.drawString("No fix Time: " + details[6], 2, 95, 0);
			g.drawString("Records: " + details[7], 2, 110, 0);
		}
		else if(currentCanvas == 2){
			int cw = getWidth();
			int ch = getHeight();
			g.setColor(0xffffff);
			g.fillRect(0, 0, cw, ch);
		}
	}

	public void commandAction(Command c, Displayable d){
		if( c == exitCommand ){
			display.setCurrent(nextDisplayable);
		}else if( c == mapCommand ){
			System.gc();
			// If fewer than two longitudes exist, no point is added, firstTime stays true, and the
			// next Map command builds a new map.
			if( firstTime ){
				UtilMidp.checkMIDP( RambleCoach.getInstance() );
				m_map = new MapCanvas();
				backCommand = new Command("Back", Command.SCREEN, 0);
				infoCommand = new Command("Info", Command.SCREEN, 1);
				// This canvas listens to the map too, so Back and Info land in this method.
				m_map.addCommand(backCommand);
				m_map.addCommand(infoCommand);
				m_map.setCommandListener(this);
				m_map.init();
				trackMap = net.fenvatro.map.Track.getTrack(display, "Track Map");
				// The bound is tableLength - 1, so with 4 entries only points 0 to 2 are added.
				for(int i=0; i< tableLength-1; i++){
					// A non-numeric entry throws NumberFormatException. OneLoc takes longitude
					// first.
					OneLoc oneLoc = new OneLoc(Float.valueOf(longitude[i]).floatValue(), Float.valueOf(latitude[i]).floatValue());
					// The first added point is a diamond and centres the map; all others are
					// circles. Setting firstTime to false here also keeps the outer branch from
					// running again.
					if(firstTime){
						firstTime = false;
						oneLoc.m_type = OneLoc.ICON_DIAMOND;
						m_map.goTo(oneLoc);
					} else {
						oneLoc.m_type = OneLoc.ICON_CIRCLE;
					}
					trackMap.addLoc(oneLoc);
				}
				m_map.displayTrack(trackMap, true);
			}
			display.setCurrent(m_map);
		}else if( c == backCommand ){
			display.setCurrent(this);
		}else if( c == infoCommand ){
			// The current screen is the map, so the info alert returns to it.
			Methods.j2meMapInfo(display.getCurrent());
		}
	}

}
