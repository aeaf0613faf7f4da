/*
 * Draws a radar of tags around the current GPS position and keeps a numbered list of the tags in
 * range. A GPS update triggers a repaint, and paint does the work. It reads the GPS strings,
 * checks the tag source's message, fetches the tags within three circle distances and updates the
 * parallel vectors vTagItems and vTagNumbers, sounding the alarm for each newly seen tag. It then
 * plots each tag and shows the closest one. Commands open a details list, a tag edition form and a
 * parameters form that saves to PropsRS and resizes the source's PZ, and also freeze the GPS, test
 * the alarm or leave.
 */
package wellania;

import meldaren.Alarm;
import meldaren.InfoScreen;
import meldaren.MultiPageList;
import meldaren.PropsRS;
import meldaren.Tag;
import meldaren.Tools;
import meldaren.gpsint.GPS;
import meldaren.gpsint.GpsListener;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class TagDisp extends Canvas implements GpsListener, CommandListener {
	private Display display;
	private Displayable nextDisplayable;
	private PropsRS props;
	private GPS gps;
	private TagSource tagSource;
	
	private Command cmdDetails;
	private Command cmdTagEdition;
	private Command cmdSaveTags;
	private Command cmdUpdatePZ;
	private Command cmdParams;
	private Command cmdFreeze;
	private Command cmdUnfreeze;
	private Command cmdTestAlarm;
	private Command cmdBack;

	// To avoid a useless allocation/deallocation of memory
	private String gpsLat;
	private String gpsLon;
	private String gpsHeading;
	/**
	 * These are reparsed from the held strings on every paint; lat and lon are also passed to the
	 * tag edition form, which shows the position of the last paint.
	 */
	private double lat;
	private double lon;
	private double heading;

	// Tags
	private Vector vTagItems;
	/**
	 * Parallel to vTagItems: index i holds the decimal number string shown for the tag at index i,
	 * so every add or remove must touch both vectors at the same index.
	 */
	private Vector vTagNumbers;

	// Parameters and their temporary counterparts
	private int dist;
	private boolean topIsNorth;
	private boolean showNumber;
	private boolean alarmSound;
	private boolean alarmVibrate;

	/**
	 * While true, paint keeps the last GPS strings instead of copying new ones, so the radar stays
	 * centered on the held position while tags and messages still refresh.
	 */
	private boolean frozen;

	/**
	 * Created anew each time the Params form opens; cmdOK is null until then, so the cmdOK test in
	 * commandAction cannot match earlier.
	 */
	private Command cmdOK;
	private TextField tfDist;
	private ChoiceGroup cgHeading;
	private ChoiceGroup cgShowNumber;
	private ChoiceGroup cgAlarmSound;
	private ChoiceGroup cgAlarmVibrate;

	public TagDisp(Display display, Displayable nextDisplayable, PropsRS props, GPS gps,
			TagSource tagSource) {
		super();
		this.display = display;
		this.nextDisplayable = nextDisplayable;
		this.props = props;
		this.gps = gps;
		this.tagSource = tagSource;

		cmdDetails = new Command("Details", Command.SCREEN, 0);
		addCommand(cmdDetails);

		cmdTagEdition = new Command("Edit", "Tag edition", Command.SCREEN, 0);
		addCommand(cmdTagEdition);

		cmdSaveTags = new Command("Save tags", Command.SCREEN, 0);
		// Save tags is offered only when Parameters.tagSource is 0 and Update PZ only when it is
		// 1; TagSource ignores saveTagFile for a remote source anyway.
		if (Parameters.tagSource == 0) {
			addCommand(cmdSaveTags);
		}

		cmdUpdatePZ = new Command("Update PZ", Command.SCREEN, 0);
		if (Parameters.tagSource == 1) {
			addCommand(cmdUpdatePZ);
		}

		cmdParams = new Command("Params", Command.SCREEN, 0);
		addCommand(cmdParams);

		cmdFreeze = new Command("Freeze", "Freeze GPS", Command.SCREEN, 1);
		addCommand(cmdFreeze);
		cmdUnfreeze = new Command("Unfreeze", "Unfreeze GPS", Command.SCREEN, 1);

		cmdTestAlarm = new Command("TestAlarm", "Test alarm", Command.SCREEN, 2);
		addCommand(cmdTestAlarm);

		cmdBack = new Command("Back", Command.SCREEN, 3);
		addCommand(cmdBack);

		setCommandListener(this);

		dist = Integer.MIN_VALUE;
		if (props != null) {
			dist = props.getInt("RadarDisp.dist");
		}
		if (dist == Integer.MIN_VALUE) { // Value not found in the RMS
			dist = 100;
		}
		// A boolean missing from props does not read as 1, so it defaults to false; with no props
		// at all every flag stays false and dist stays 100.
		if (props != null) {
			topIsNorth = props.getInt("RadarDisp.topIsNorth") == 1;
			showNumber = props.getInt("RadarDisp.showNumber") == 1;
			alarmSound = props.getInt("RadarDisp.alarmSound") == 1;
			alarmVibrate = props.getInt("RadarDisp.alarmVibrate") == 1;
		}

		// With dist = 100 this asks for setPZ(5800, 5300, 300); the same formula is applied again
		// when the parameters are confirmed.
		tagSource.setPZ(5500 + 3 * dist, 5000 + 3 * dist, 300);

		vTagItems = new Vector();
		vTagNumbers = new Vector();

		// Registered here and removed by Back, or by a KO or ERR message that leaves the screen.
		gps.addGpsListener(this);
		display.setCurrent(this);
	}

	/**
	 * Only schedules a repaint; all GPS reading happens in paint.
	 */
	public void gpsChanged() {
		repaint();
	}

	public void commandAction(Command c, Displayable d) {
		if (c.equals(cmdDetails)) {
			String[] tagList = new String[vTagItems.size()];
			for (int i = 0; i < vTagItems.size(); i++) {
				Tag tag = (Tag) vTagItems.elementAt(i);
				String number = (String) vTagNumbers.elementAt(i);
				tagList[i] = number + ": " + tag.getContent();
			}
			// Sorting reorders the lines, so each color is recovered from the text before the
			// first colon: "3: a:b" gives 3, then COLOR[3 % COLOR.length], the same color the
			// radar dot uses.
			Tools.sortNumberedItems(tagList);
			int[] colorList = new int[tagList.length];
			for (int i = 0; i < tagList.length; i++) {
				int number = Integer.parseInt(tagList[i].substring(0, tagList[i].indexOf(":")));
				colorList[i] = Tools.COLOR[number % Tools.COLOR.length];
			}
			new MultiPageList(tagList, colorList, Parameters.vertSpace, display, this);
		}
		if (c.equals(cmdTagEdition)) {
			// Uses the position from the last paint; a NaN value leaves that field of the form
			// empty.
			new TagEditionDisp(display, this, tagSource, lat, lon);
		}
		if (c.equals(cmdSaveTags)) {
			tagSource.saveTagFile(this);
		}
		if (c.equals(cmdUpdatePZ)) {
			tagSource.updatePZ();
		}
		if (c.equals(cmdParams)) {
			final String title = "Parameters";
			final int formatEdit = TextField.NUMERIC;
			Form form = new Form(title);
			tfDist = new TextField("Distance between two circles [m]:", "" + dist, 8, formatEdit);
			form.append(tfDist);
			cgHeading = new ChoiceGroup("Top of screen is:", Choice.POPUP);
			cgHeading.append("current heading", null);
			cgHeading.append("the North Pole", null);
			cgHeading.setSelectedIndex(topIsNorth ? 1 : 0, true);
			form.append(cgHeading);
			cgShowNumber = new ChoiceGroup("", Choice.MULTIPLE);
			cgShowNumber.append("Show numbers", null);
			cgShowNumber.setSelectedIndex(0, showNumber);
			form.append(cgShowNumber);
			cgAlarmSound = new ChoiceGroup("", Choice.MULTIPLE);
			cgAlarmSound.append("Audio alarm", null);
			cgAlarmSound.setSelectedIndex(0, alarmSound);
			form.append(cgAlarmSound);
			cgAlarmVibrate = new ChoiceGroup("", Choice.MULTIPLE);
			cgAlarmVibrate.append("Vibration alarm", null);
			cgAlarmVibrate.setSelectedIndex(0, alarmVibrate);
			form.append(cgAlarmVibrate);
			cmdOK = new Command("OK", Command.SCREEN, 0);
			form.addCommand(cmdOK);
			form.setCommandListener(this);
			display.setCurrent(form);
		}
		// Freeze and Unfreeze swap places so only one of them is on the screen at a time.
		if (c.equals(cmdFreeze)) {
			frozen = true;
			removeCommand(cmdFreeze);
			addCommand(cmdUnfreeze);
		}
		if (c.equals(cmdUnfreeze)) {
			frozen = false;
			removeCommand(cmdUnfreeze);
			addCommand(cmdFreeze);
		}
		if (c.equals(cmdTestAlarm)) {
			alarm();
		}
		if (c.equals(cmdBack)) {
			// Removing the listener stops repaints from GPS updates once this screen is left.
			gps.removeGpsListener(this);
			display.setCurrent(nextDisplayable);
		}

		// Parameters screen
		if (c.equals(cmdOK)) {
			// An empty or unparsable field falls back to 100 and the field text is reset to match.
			try {
				dist = Integer.parseInt(tfDist.getString());
			} catch (NumberFormatException nfe) {
				dist = 100;
				tfDist.setString("" + dist);
			}
			tagSource.setPZ(5500 + 3 * dist, 5000 + 3 * dist, 300);
			topIsNorth = cgHeading.isSelected(1);
			showNumber = cgShowNumber.isSelected(0);
			alarmSound = cgAlarmSound.isSelected(0);
			alarmVibrate = cgAlarmVibrate.isSelected(0);
			// Saved under the same keys the constructor reads, so the settings survive a restart.
			if (props != null) {
				props.set("RadarDisp.dist", dist);
				props.set("RadarDisp.topIsNorth", topIsNorth ? 1 : 0);
				props.set("RadarDisp.showNumber", showNumber ? 1 : 0);
				props.set("RadarDisp.alarmSound", alarmSound ? 1 : 0);
				props.set("RadarDisp.alarmVibrate", alarmVibrate ? 1 : 0);
			}
			display.setCurrent(this);
		}
	}

	public void paint(Graphics gScreen) {
		// GPS data is fetched on every paint, but while frozen it is not copied into the held
		// strings.
		String[] gpsParams = gps.getData();

		if (!frozen) {
			gpsLat = gpsParams[GPS.LAT];
			gpsLon = gpsParams[GPS.LON];
			gpsHeading = gpsParams[GPS.HEADING];
		}

		final int WIDTH = getWidth();
		final int HEIGHT = getHeight();

		// Erase screen
		gScreen.setColor(255, 255, 255); // White
		gScreen.fillRect(0, 0, WIDTH, HEIGHT);

		gScreen.setColor(0, 0, 255); // Blue
		// A missing string becomes NaN, which the No data branch below catches.
		lat = gpsLat != null ? Double.parseDouble(gpsLat) : Double.NaN;
		lon = gpsLon != null ? Double.parseDouble(gpsLon) : Double.NaN;
		heading = gpsHeading != null ? Double.parseDouble(gpsHeading) : Double.NaN;

		// Connecting
		if (gps.getState() == GPS.CONNECTING) {
			gScreen.drawString("Connecting GPS...", 2, HEIGHT, Graphics.BOTTOM | Graphics.LEFT);

			// No GPS
		} else if (gps.getState() == GPS.OUT_OF_SERVICE) {
			gScreen.drawString("No GPS", 2, HEIGHT, Graphics.BOTTOM | Graphics.LEFT);

			// Missing data
		} else if (Double.isNaN(lat) || Double.isNaN(lon) || Double.isNaN(heading)) {
			gScreen.drawString("No data", 2, HEIGHT, Graphics.BOTTOM | Graphics.LEFT);

		} else {

			String tagSourceMessage = tagSource.getMessage();
			// A null or "OK" message draws the radar. Any other message replaces this screen and
			// ends the paint. KO and ERR messages return to nextDisplayable, leaving this screen as
			// Back does; INF and PUB messages return here. The 4-character prefix is stripped.
			if (tagSourceMessage != null && !tagSourceMessage.equals("OK")) {
				if (tagSourceMessage.startsWith("KO")) {
					gps.removeGpsListener(this);
					new InfoScreen(display, nextDisplayable, "Error", tagSourceMessage, "OK");
				} else if (tagSourceMessage.startsWith("ERR\t")) {
					gps.removeGpsListener(this);
					new InfoScreen(display, nextDisplayable, "Error", Tools
							.treatNewLineChars(tagSourceMessage.substring(4)), "OK");
				} else if (tagSourceMessage.startsWith("INF\t")) {
					new InfoScreen(display, this, "Information", Tools
							.treatNewLineChars(tagSourceMessage.substring(4)), "OK");
				} else if (tagSourceMessage.startsWith("PUB\t")) {
					new InfoScreen(display, this, "Publicity", Tools.treatNewLineChars(tagSourceMessage
							.substring(4)), "OK");
				}
				return;

			} else { // tagSourceMessage == null || tagSourceMessage.equals("OK")

				// Radar
				int x = WIDTH / 2;
				int y = (HEIGHT - 2 * Parameters.vertSpace) / 2;
				int r0 = Math.min(x, y) - 10;
				int r1 = r0 * 2 / 3;
				int r2 = r0 / 3;

				gScreen.setColor(0, 0, 255); // Blue
				gScreen.drawArc(x - r0, y - r0, 2 * r0, 2 * r0, 0, 360);
				gScreen.drawArc(x - r1, y - r1, 2 * r1, 2 * r1, 0, 360);
				gScreen.drawArc(x - r2, y - r2, 2 * r2, 2 * r2, 0, 360);
				gScreen.drawLine(x, y - r0, x, y + r0); // Vertical
				gScreen.drawLine(x - r0, y, x + r0, y); // Horizontal
				gScreen.drawString("Top=" + (topIsNorth ? "North" : "heading") + ", Dist=" + dist + " m",
						2, HEIGHT, Graphics.BOTTOM | Graphics.LEFT);

				// A local source returns -1, so the unsent count is never drawn for it.
				int nbUnsent = tagSource.getNbUnsent();
				if (nbUnsent > 0) {
					gScreen.setColor(255, 0, 0); // Red
					gScreen.drawString("Unsent: " + nbUnsent, WIDTH - 2, 0, Graphics.RIGHT | Graphics.TOP);
				}

				// The search radius 3*dist matches the outer circle, so every returned tag fits
				// inside it.
				Vector vLatestTagItems = tagSource.get(lat, lon, 3 * dist);
				for (int i = 0; i < vLatestTagItems.size(); i++) {
					Tag tag = (Tag) vLatestTagItems.elementAt(i);
					// A new tag takes the lowest positive number not in use: with "1" and "3"
					// taken it gets 2. The alarm sounds once for each newly seen tag.
					if (!contains(vTagItems, tag)) {
						vTagItems.addElement(tag);
						int number = 1;
						while (vTagNumbers.contains("" + number)) {
							number++;
						}
						vTagNumbers.addElement("" + number);
						alarm();
					}
				}
				for (int i = 0; i < vTagItems.size(); i++) {
					Tag tag = (Tag) vTagItems.elementAt(i);
					if (!contains(vLatestTagItems, tag)) {
						int index = vTagItems.indexOf(tag);
						vTagItems.removeElementAt(index);
						vTagNumbers.removeElementAt(index);
					}
				}
				// Second pass, in reverse order, for the tags no longer in range
				for (int i = vTagItems.size() - 1; i >= 0; i--) {
					if (!contains(vLatestTagItems, (Tag) vTagItems.elementAt(i))) {
						vTagItems.removeElementAt(i);
						vTagNumbers.removeElementAt(i);
					}
				}

				// Find the closest item
				Tag closestTag = null;
				int closestIndex = -1;
				double dMin = Double.MAX_VALUE;
				// The closest tag is found in the same loop that draws the dots.
				for (int i = 0; i < vTagItems.size(); i++) {
					Tag tag = (Tag) vTagItems.elementAt(i);
					int n = Integer.parseInt((String) vTagNumbers.elementAt(i));
					double d = Tools.haversine(lat, lon, tag.getLat(), tag.getLon());
					if (d < dMin) {
						dMin = d;
						closestTag = tag;
						closestIndex = i;
					}
					// Draw it
					double bearingN = Tools.direction(lat, lon, tag.getLat(), tag.getLon());
					// This local heading hides the field. Relative bearing example: bearing 30
					// with GPS heading 350 gives (30 - 350 + 360) % 360 = 40.
					double heading = topIsNorth ? bearingN : (bearingN - Double.parseDouble(gpsHeading) + 360.0) % 360.0;
					// Pixels per meter are r0 / (3 * dist), so a tag at 3*dist lies on the outer
					// circle; with r0 = 110 and dist = 100, a tag 150 m away is 55 px from the
					// center.
					int xog = Tools.getCircleCoordX(d * (double) r0 / 3.0 / (double) dist, heading);
					int yog = Tools.getCircleCoordY(d * (double) r0 / 3.0 / (double) dist, heading);
					int color = Tools.COLOR[n % Tools.COLOR.length];
					gScreen.setColor(color);
					// Screen y grows downward, so yog is subtracted; the 8-pixel dot is centered
					// on the point.
					gScreen.fillArc(x + xog - 4, y - yog - 4, 8, 8, 0, 360);
					if (showNumber) {
						gScreen.drawString("" + n, x + xog + 5, y - yog - 3, 0);
					}
				}

				// Info about the closest tag item
				if (!tagSource.isFresh(lat, lon, 3 * dist)) {
					gScreen.setColor(255, 0, 0); // Red
					gScreen.drawString("Updating tags...", 2, HEIGHT - Parameters.vertSpace, Graphics.BOTTOM
							| Graphics.LEFT);
				} else if (closestTag != null) {
					// closestIndex is set together with closestTag, so it is a valid index here.
					int number = Integer.parseInt((String) vTagNumbers.elementAt(closestIndex));
					gScreen.setColor(Tools.COLOR[number % Tools.COLOR.length]);
					gScreen.drawString("" + number + ": " + closestTag.getContent(), 2, HEIGHT
							- Parameters.vertSpace, Graphics.BOTTOM | Graphics.LEFT);
				}

				if (frozen) {
					gScreen.setColor(255, 0, 0); // Red
					gScreen.drawString("GPS frozen", 2, 0, 0);
				}
			}
		}
	}

	/**
	 * Matches by equal toString() text rather than by reference, so a tag returned as a different
	 * object with the same text counts as already shown.
	 */
	private boolean contains(Vector v, Tag tag) {
		for (int i = 0; i < v.size(); i++) {
			if (((Tag) v.elementAt(i)).toString().equals(tag.toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Test alarm uses the same flags, so with both options off it does nothing.
	 */
	private void alarm() {
		if (alarmSound) {
			Alarm.getInstance().on(false);
		}
		if (alarmVibrate) {
			display.vibrate(2000); // 2000 ms
		}
	}
}
