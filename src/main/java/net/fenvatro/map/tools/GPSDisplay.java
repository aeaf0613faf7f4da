/*
 * A map canvas with two extra screens, chosen by m_mode: the map drawn by the superclass, a
 * compass with a grid of readout boxes, and a satellite view. setLoc copies each fix into fields
 * before passing it on to the map code, and paintCompass draws only from those fields. paintSat
 * draws satellites from a GPSReader when one is set; otherwise it shows the status in
 * lastStatusInfo and lastStatusInfoStr, which another class writes. displayTrack switches to the
 * map screen before showing a track.
 */
package net.fenvatro.map.tools;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.Track;
import net.fenvatro.map.oneGPSPos;
import net.fenvatro.util.UtilMidp;

/** Create a compass to show in which direction the GPS has moved to
 * 
 *
 */
public class GPSDisplay extends MapCanvas implements Runnable {

	/**
	 * Screen size cached by paintCompass on each paint; paintSat uses its own locals instead.
	 */
	int width, height;

	public final static int MODE_EARTH = 0;
	public final static int MODE_COMPASS = 1;
	public final static int MODE_SAT = 2;
	public int m_mode = MODE_COMPASS;
	Canvas showSat = null;

	/**
	 * Wraps inMode into range so callers can step with +1 or -1: with 3 modes, -1 gives (3-1)%3 =
	 * 2 and 3 gives 0. Without Bluetooth only the map and compass screens can be reached.
	 */
	public void setMode(int inMode) {
		int nbMode = 3;
		if (!UtilMidp.m_bluetoothEnabled)
			nbMode = 2;
		m_mode = (nbMode + inMode) % nbMode;
		repaint();
	}

	/**
	 * Last course in degrees; the compass rose is turned by its negative so that this direction
	 * points up.
	 */
	double curDir = 0;

	/**
	 * Taken from the fix as given and drawn with one decimal.
	 */
	double curSpeed = 0;

	double lon = 0;

	double lat = 0;

	double alt = 0;

	/**
	 * Stays -1 until the first fix, and paintCompass then shows dashes for the time and date.
	 */
	long lastStamp = -1;

	boolean flgCont = true;

	/**
	 * When null, the satellite screen shows the status text instead of satellites.
	 */
	GPSReader gpsReader;

	/**
	 * -1 means no status was reported; with no reader, paintSat then shows "No GPS used".
	 */
	public int lastStatusInfo = -1;

	public String lastStatusInfoStr = null;

	public void setGPSReader(GPSReader inReader) {
		gpsReader = inReader;
	}

	public void paint(Graphics g) {

		switch (m_mode) {
		case MODE_EARTH:
			super.paint(g);
			break;
		case MODE_COMPASS:
			paintCompass(g);
			break;
		case MODE_SAT:
			paintSat(g);
			break;
		}

	}

	
	
	/**
	 * Lays out readout boxes in a two-wide grid above the rose when the screen is tall, or in one
	 * column left of the rose when it is wide, then draws the rose, arrows, time and date.
	 */
	public void paintCompass(Graphics g) {
		/** paint the compass */
		width = getWidth();
		height = getHeight();

		Font fontb = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_LARGE);
		int heightsq = fontb.getHeight() + 5;
		Font fonts = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
		Font fontmid = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		Font fontcarb = fontb;

		boolean isVertical = true;
		// Height kept above the rose for two rows of boxes plus a gap; it grows by one row when a
		// waypoint adds a fifth box.
		int off = fontb.getHeight() * 2 + 10;
		int widthSq = width / 2;
		// Landscape is chosen when the height under the boxes is less than the width minus 100:
		// 240x320 with a 20 px font gives off = 50, and 270 < 140 is false, so the layout stays
		// vertical.
		if ((height - off) < (width - 100))
			isVertical = false;
		if (!isVertical) {
			// In landscape the boxes take the width left after a square of the screen height, at
			// least 100 px: 320x240 gives 80, raised to 100.
			widthSq = width - height;
			if (widthSq < 100)
				widthSq = 100;
		}

		int nbElem = 4;

		if (wayPoint != null) {
			off += heightsq;
			nbElem++;
		}

		int cx;
		int cy;
		int min;

		if (isVertical) {
			cx = width / 2;
			cy = off + (height - off) / 2;
			// The rose diameter before margins: the smaller of the width and the height under the
			// boxes.
			min = width < height - off ? width : height - off;
			/** if the Sp: String is too big... */
			if (fontb.charsWidth("Sp:000m".toCharArray(), 0, 7) > widthSq) {
				// The medium plain font is used for Alt and Sp when the sample text in large bold
				// would overflow a half-width box.
				fontcarb = fonts;
			}
		} else {
			// In landscape the rose is centred in the area right of the box column.
			cx = widthSq + (width - widthSq) / 2;
			cy = height / 2;
			min = width < height - off ? width : height - off;
		}

		//Draw background for infoPos indicators
		if (m_lastLocation != null && m_lastLocation.isValid) {
			g.setColor(0xa0a0ff);
		} else {
			g.setColor(0x909090);
		}

		g.fillRect(0, 0, width, height);

		
		int px = 0;
		int py = 0;

		// px and py are grid cells advanced at the loop end: vertical gives (0,0), (1,0), (0,1),
		// (1,1), (0,2); landscape steps down one column.
		for (int i = 0; i < nbElem; i++) {
			int w = widthSq;
			int h = heightsq;

			// The waypoint box spans both columns when vertical, or is two rows tall in landscape
			// so the name fits under the distance.
			if (i == 4) {
				if (isVertical) {
					w = width;
				} else {
					h *= 2;
				}
			}

			g.setColor(0x000000);
			// A black rectangle one pixel inside a white one gives each box a two-tone border.
			g.drawRect(px * widthSq + 1, py * heightsq + 1, w - 2, h - 2);
			g.setColor(0xffffff);
			g.drawRect(px * widthSq, py * heightsq, w, h);

			g.setColor(0x000000);
			int posx = 4 + px * widthSq;
			int posy = 2 + py * heightsq;
			switch (i) {
			case 0: /** ALT */
				g.setFont(fontcarb);
				g.drawString("Alt:" + (int) alt+"m", posx, posy, Graphics.TOP
						| Graphics.LEFT);
				break;
			case 1: /** LON */
				g.setFont(fonts);
				drawCoord(g, posx, posy, true, lon, true);
				break;
			case 2: /** SPEED */
				g.setFont(fontcarb);
				// One decimal by truncation: 12.37 gives "Sp:12.3km".
				g.drawString("Sp:" + (int) curSpeed + "."
						+ (((int) (curSpeed * 10)) % 10) + "km", posx, posy,
						Graphics.TOP | Graphics.LEFT);
				break;
			case 3: /** LAT */
				g.setFont(fonts);
				drawCoord(g, posx, posy, false, lat, true);
				break;
			// Reached only when wayPoint is set, since nbElem is 5 only then.
			case 4: {
				/** Distance from waypoint */
				int dist = getDist();
				String dists = "Dist:" + convertDisToString(dist);
				g.drawString(dists, posx, posy, Graphics.TOP | Graphics.LEFT);
				if (!isVertical)
					posy += heightsq;
				// The name is right-aligned at w - 2; this box always sits at px = 0, so that is
				// its right edge.
				g.drawString(wayPoint.name, w - 2, posy, Graphics.TOP | Graphics.RIGHT);
			}
			
			}

			if (isVertical) {
				px++;
				if (px == 2) {
					px = 0;
					py++;
				}
			} else {
				py++;
			}
		}

		// A black disc min - 10 across with a white disc 6 px smaller on top leaves a 3 px ring.
		min -= 5;
		g.setColor(0x000000);
		int size = min - 5;
		g.fillArc(cx - size / 2, cy - size / 2, size, size, 0, 360);
		g.setColor(0xffffff);

		size -= 6;
		g.fillArc(cx - size / 2, cy - size / 2, size, size, 0, 360);

		g.setColor(0x000000);

		g.setFont(fontcarb);

		final int NB_TICKS = 32;
		/** DRAW A NICE COMPASS */
		double offset = -curDir;

		// When this is NaN, no target arrow is drawn.
		double anglef = (float) getCourseToTarget();

		if (!Double.isNaN(anglef)) {
		}

		// A NaN course would make every tick position NaN, so the rose then keeps north up.
		if (Double.isNaN(offset))
			offset = 0;

		// 32 ticks at whole-degree steps of (i*360)/32; every 4th is longer (1/6 of the radius
		// instead of 1/8), and every 8th also gets a cardinal letter and a pointer.
		for (int i = 0; i < NB_TICKS; i++) {
			int ang = (i * 360) / (NB_TICKS);
			size = ((min - 5) / 2);
			float dirr = (float) Math.toRadians((float) ang + offset);
			int dx = (int) (Math.sin(dirr) * size);
			int dy = -(int) (Math.cos(dirr) * size);
			int n = 8;

			if (i % 4 == 0)
				n = 6;
			g.drawLine(cx + dx, cy + dy, cx + dx - (dx / n), cy + dy - (dy / n));
			if (i % (NB_TICKS / 4) == 0) {
				g.setFont(fontb);
				// num is 0 to 3 for i = 0, 8, 16, 24, picking N, E, S or W.
				int num = (i * 4) / (NB_TICKS);
				String tabElems = new String("NESW");
				char toDraw = tabElems.charAt(num);
				g.drawChar(toDraw, cx + ((dx * 8) / 10), cy
						+ ((dy * 8) / 10 - fontb.getHeight() / 2),
						Graphics.TOP | Graphics.HCENTER);

				// North gets a filled triangle, the other cardinals an open V; the base points
				// (dy/6, -dx/6) lie across the tick direction.
				if (i == 0)
					g.fillTriangle(cx + dy / 6, cy - dx / 6, cx - dy / 6, cy
							+ dx / 6, cx + dx / 2, cy + dy / 2);
				else {
					g.drawLine(cx + dy / 6, cy - dx / 6, cx + dx / 2, cy + dy
							/ 2);
					g.drawLine(cx - dy / 6, cy + dx / 6, cx + dx / 2, cy + dy
							/ 2);
				}
			}
		}

		//Draw course to target & current direction
		final int SIZE_INDICATOR = min / 2 - 30;

		if (curDir != Double.NaN) {

			if (!Double.isNaN(anglef)) {
				float anglel = (float) Math
						.toRadians(anglef + offset);
				// The target arrow is 40 px longer than the heading arrow: a thin triangle with
				// its point at half that length and its base at 21/20 of it.
				int dx = (int) (Math.sin(anglel) * (SIZE_INDICATOR + 40));
				int dy = -(int) (Math.cos(anglel) * (SIZE_INDICATOR + 40));
				g.setColor(0x0000ff);
				g.fillTriangle(cx + dx / 2, cy + dy / 2, cx + dx * 21 / 20
						- dy / 10, cy + dy * 21 / 20 + dx / 10, cx + dx * 21
						/ 20 + dy / 10, cy + dy * 21 / 20 - dx / 10);
			}

			int angle = (int) (curDir + offset);
			// With offset = -curDir this is 0, so the heading arrow points straight up.
			float dirr = (float) Math.toRadians(curDir + offset);

			int dx = (int) (Math.sin(dirr) * (SIZE_INDICATOR));
			int dy = -(int) (Math.cos(dirr) * (SIZE_INDICATOR));

			float d2 = (float) Math.toRadians(curDir + 135.0
					+ offset);
			int dx1 = (int) (Math.sin(d2) * (SIZE_INDICATOR));
			int dy1 = -(int) (Math.cos(d2) * (SIZE_INDICATOR));

			g.setColor(0xff0000);
			// The first two triangles form the red head, from the tip back to 6/10 and widened by
			// a third sideways; the last two form the tail reaching past the centre to -8/10.
			g.fillTriangle(cx + dx, cy + dy, cx + (dx * 5) / 10 - dy / 3, cy
					+ (dy * 5) / 10 + dx / 3, cx + (dx * 6) / 10, cy + (dy * 6)
					/ 10);
			g.fillTriangle(cx + dx, cy + dy, cx + (dx * 5) / 10 + dy / 3, cy
					+ (dy * 5) / 10 - dx / 3, cx + (dx * 6) / 10, cy
					+ (dy * 6) / 10);
			g.fillTriangle(cx + dx, cy + dy, cx - dx - dy / 4, cy - dy + dx / 4,
					cx - (dx * 8) / 10, cy - (dy * 8) / 10);
			g.fillTriangle(cx + dx, cy + dy, cx - dx + dy / 4, cy - dy - dx / 4,
					cx - (dx * 8) / 10, cy - (dy * 8) / 10);
		}

		g.setColor(0x000000);
		size = 5;
		g.drawArc(cx - size / 2, cy - size / 2, size, size, 0, 360);

		String time = "--:--:--";
		String date = "--/--/--";
		// The time is shown in the device's default time zone.
		if (lastStamp != -1) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(lastStamp));
			time = frmt(cal.get(Calendar.HOUR_OF_DAY), 2) + ":"
					+ frmt(cal.get(Calendar.MINUTE), 2) + ":"
					+ frmt(cal.get(Calendar.SECOND), 2);
			// The month gets +1 as Calendar counts months from 0, and frmt keeps only the last two
			// digits of the year.
			date = frmt(cal.get(Calendar.DAY_OF_MONTH), 2) + "/"
					+ frmt(cal.get(Calendar.MONTH) + 1, 2) + "/"
					+ frmt(cal.get(Calendar.YEAR), 2);
		}

		g.setFont(fonts);
		if (isVertical) {
			// Vertical layout puts the time and date just under the boxes; landscape puts them at
			// the top of the rose area.
			g.drawString(time, 0, off, Graphics.TOP
					| Graphics.LEFT);
			g.drawString(date, getWidth(), off, Graphics.TOP | Graphics.RIGHT);
		} else {
			g.drawString(time, widthSq + 4, 0, Graphics.TOP | Graphics.LEFT);
			g.drawString(date, getWidth(), 0, Graphics.TOP | Graphics.RIGHT);

		}

		// Drawn last so they paint over the compass.
		drawBottomIndicators(g, getHeight() - fontb.getHeight());
		paintMenu(g, menus);
	}

	/**
	 * Left-pads with zeros to inSize or keeps only the last inSize characters: frmt(7,2) is "07"
	 * and frmt(123,2) is "23".
	 */
	String frmt(int inVal, int inSize) {
		String res = "" + inVal;

		while (res.length() < inSize) {
			res = "0" + res;
		}

		if (res.length() > inSize) {
			res = res.substring(res.length() - inSize);
		}

		return res;
	}

	void drawCoord(Graphics g, int px, int py, boolean isLon, double theVal,
			boolean decimalMode) {

		// The value is narrowed to float before formatting.
		String str=MapCanvas.getCoordAsString(isLon,(float)theVal,decimalMode);
		g.drawString(str.toString(), px, py, Graphics.TOP | Graphics.LEFT);

	}

	public void displayTrack(Track track, boolean flag) {
		// Switches to the map first, so the track is not hidden behind the compass or satellite
		// screen.
		setMode(MODE_EARTH);
		super.displayTrack(track, flag);

	}

	
	protected void drawCentered(Graphics g, String inString, int inpx,
			int inpy) {

		Font f = g.getFont();

		// Measured with the current font, so setFont must come before this call.
		int size = f.stringWidth(inString);
		g.drawString(inString, inpx - size / 2, inpy, Graphics.TOP|Graphics.LEFT);
	}

	
	public void paintSat(Graphics g) {

		int width = getWidth();
		int height = getHeight();

		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);

		g.setColor(0x000000);
		g.drawRoundRect(0, 0, width, height, 10, 10);

		// With a reader: a sky plot above, and one SNR bar with its id per visible satellite along
		// the bottom.
		if (gpsReader != null) {

			final int SIZE = 16;
			// The plot centre sits above the 50 px kept at the bottom for the bars and ids.
			int cy = (height - 50) / 2;
			int cx = width / 2;

			Font fontb = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_LARGE);
			Font fonts = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			g.setColor(0x000000);

			/** Draw Elevation bound */
			int size = width / 5;

			g.setFont(fonts);
			g.drawArc(cx - size, cy - size, 2 * size, 2 * size, 0, 360);
			size = width / 3;
			g.drawArc(cx - size, cy - size, 2 * size, 2 * size, 0, 360);
			size = width / 2;

			for (int i = 0; i < gpsReader.nbSatVis; i++) {
				GPSReader.oneSat s = gpsReader.tabSat[i];
				/** Draw SNR */
				g.setColor(0x80ff80);
				// Each bar is SIZE px wide and s.snr px tall, standing 14 px above the bottom
				// edge, where the id is drawn.
				g.fillRoundRect(i * SIZE + 1, height - 12 - s.snr - 2,
						SIZE - 2, s.snr, 4, 4);
				g.setColor(0x000000);
				g.drawRoundRect(i * SIZE + 1, height - 12 - s.snr - 2,
						SIZE - 2, s.snr, 4, 4);

				String idS = Integer.toString(s.satId);
				int widths = g.getFont().stringWidth(idS);
				g.drawString(idS, i * SIZE + 4, height, Graphics.BOTTOM
						| Graphics.LEFT);

				/** Draw pos */
				// The distance from the centre falls with the elevation, to 0 at the zenith.
				int lsize = size * (90 - s.elev) / 90;
				// Halved, the plot radius runs from width/4 at the horizon to 0 at the zenith:
				// elevation 45 on a 240 px screen gives 120*45/90/2 = 30 px.
				lsize /= 2;
				float dirr = (float) Math.toRadians(s.azimuth);
				int dx = cx + (int) (Math.sin(dirr) * lsize);
				// Azimuth 0 points up and grows clockwise, as on the compass.
				int dy = cy + -(int) (Math.cos(dirr) * lsize);
				g.setColor(0x806060);
				g.fillRoundRect(dx - 8, dy - 8, 16, 16, 4, 4);
				g.setColor(0x000000);
				g.drawRoundRect(dx - 8, dy - 8, 16, 16, 4, 4);
				g.setColor(0xffffff);
				// Centred using widths, which was measured in the small font set above.
				g.drawString(idS, dx - widths / 2, dy - 6, Graphics.TOP
						| Graphics.LEFT);

			}

			g.setColor(0x000000);
			if (gpsReader.nbSatVis == 0) {

				g.drawString("NO SATELLITE", 0, (height) / 2, Graphics.BOTTOM
						| Graphics.LEFT);
			}

			// The red warning is drawn last, so it lies over the plot in the top-left corner.
			if ((m_lastLocation == null || !m_lastLocation.isValid)) {

				g.setColor(0xff0000);
				g.drawString("NO VALID POS", 0, 0, Graphics.TOP
						| Graphics.LEFT);
			}
		} else {
			// LocateMe writes this on each provider state change; -1 means nothing was reported.
			if (lastStatusInfo != -1) {
				Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
						Font.SIZE_LARGE);
				g.setFont(f);
				g.setColor(0x0ff000);

				drawCentered(g, "Location status is:", width / 2, 0);
				g.setColor(0x000000);
				drawCentered(g, lastStatusInfoStr, width / 2, height / 2
						- f.getHeight());
				drawCentered(g, "Code:" + lastStatusInfo, width / 2, height
						/ 2 + f.getHeight());

			} else {
				g.setColor(0x000000);
				g.drawString("No GPS used", 0, (height) / 2, Graphics.BOTTOM
						| Graphics.LEFT);
			}
		}
	}

	public void setLoc(oneGPSPos newLoc) {
		// Speed, position, course, altitude and time are copied for the compass before the fix
		// goes on to the map code.
		curSpeed = newLoc.speed;
		lon = newLoc.m_lon;
		lat = newLoc.m_lat;
		curDir = newLoc.m_dir;
		alt = newLoc.m_alt;
		lastStamp = newLoc.stamp;

		super.setLoc(newLoc);

	}

}
