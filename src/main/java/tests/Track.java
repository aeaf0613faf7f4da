/*
 * Records a walk as a full-screen canvas driven by GPS data. A one-second Timer calls
 * updateValues, which reads the array obtained once from GPS. It judges fix and movement from that
 * array, adds haversine distance, appends sampled points to '$'-terminated strings and the map
 * track, and every second tick advances the time counters. When choiceList is 1, a stored track is
 * loaded first and the current progress is compared with it at the same sample index. Screens,
 * alerts and the map all report to commandAction, and the walk ends in checkExist and buildBody,
 * which write the record, cancel the timer and detach from GPS.
 */
package tests;

import meldaren.PropsRS;
import meldaren.Tools;
import meldaren.gpsbt.GPS;
import meldaren.gpsbt.GpsListener;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.OneLoc;
import net.fenvatro.util.UtilMidp;

public class Track extends Canvas implements GpsListener, CommandListener {

    private Display display;
    private Displayable nextDisplayable;
    private PropsRS props;
    private PropsRS lists;
    private GPS gps;
    /**
     * The array returned once by gps.getData(); every tick and paint reads it by GPS index, and no
     * new array is fetched later.
     */
    private String[] data;
    /**
     * Display strings by slot: 0 total, 1 moving, 2 stationary, 3 distance in metres, 4 average
     * km/h, 5 no-fix time. Slot 4 stays null until buildBody fills it.
     */
    private String[] detailsT;
    private int choiceList;
    /**
     * 1 shows the live status page, 2 the comparison page; paint switches between them.
     */
    private int currentCanvas = 1;
    /**
     * Tick count, incremented after each updateValues, so the first tick sees 0 and stores a point
     * if moving.
     */
    int chrono = 0;
    private int records = 0;
    /**
     * Index into the stored track's per-sample arrays, advanced on every second tick and capped at
     * their length minus two.
     */
    private int timeCounter = 0;
    /**
     * Counts ticks with a fix since the last movement or the last OK; at 300, 360 and 420 the help
     * steps fire.
     */
    private int sos = 0;
    private String fromList;
    /**
     * Coordinates as '$'-terminated strings, seeded with the start position and written to the
     * record by buildBody.
     */
    private String latS;
    private String lonS;
    private String details;
    private String moving;
    private String station;
    private String distance;
    private String gpsState;
    /**
     * The stored track split on '$', filled only when choiceList is 1 and read by index during
     * comparison.
     */
    private String[] latSC;
    private String[] lonSC;
    private String[] movingC;
    private String[] stationC;
    private String[] distanceC;
    private String[] detailsC;
    /**
     * Positions rounded to five decimals as strings; equal strings for both coordinates mean the
     * walker is stationary.
     */
    private String actLat;
    private String preLat;
    private String actLon;
    private String preLon;
    private List exitAsk;
    private Alert noDataAlert;
    private Alert farAlert;
    /**
     * Each counter is {hours, minutes, seconds}, advanced two seconds at a time by updateTimes.
     */
    private int[] totalTime;
    private int[] movingTime;
    private int[] stationTime;
    private int[] nofixeTime;
    /**
     * Running distance in metres, summed from haversine steps between consecutive fixed positions.
     */
    private double distD;
    private double lastLat;
    private double lastLon;
    private double disLon;
    private double disLat;
    private Command stopCommand;
    private Command tagCommand;
    private Command smsCommand;
    private Command mapCommand;
    private Command nextCommand;
    private Command cancelCommand;
    private Command infoCommand;
    private Command backCommand;
    private boolean actFixe;
    /**
     * Starts false, so the first tick with a fix counts as a change of status.
     */
    private boolean preFixe;
    /**
     * Set by Next on the canvas and consumed by paint to flip the page.
     */
    private boolean next;
    private boolean movingB;
    private boolean fromNoData;
    /**
     * When set, buildBody stops the GPS instead of showing the no-data alert or the next screen.
     */
    private boolean sosB = false;
    private MIDlet midlet;
    private String compareDis;
    private String compareMov;
    private String compareSta;
    private String stillDist;
    private String farStart;
    private Timer trackTimer;
    /**
     * Fully qualified because this class is also named Track; it collects the stored points for
     * the map screen.
     */
    private net.fenvatro.map.Track trackMap;
    private MapCanvas m_map;
    private long stamp = 0;
    private OneLoc loc;


    /**
     * Sets up commands and initial state from the current GPS data. In replay mode (choiceList 1)
     * it loads the stored track named trackName and shows a start-distance alert, leaving the
     * timer stopped until Continue. Otherwise it starts tracking at once through continuar.
     */
    public Track(Display display, Displayable nextDisplayable, GPS gps, PropsRS props, MIDlet midlet, String trackName, int choiceList) {
        this.display = display;
        this.gps = gps;
        this.data = gps.getData();
        this.detailsT = new String[6];
        this.nextDisplayable = nextDisplayable;
        this.props = props;
        this.midlet = midlet;


        // Map testing
         		UtilMidp.checkMIDP(RambleCoach.instance);
		        m_map = new MapCanvas();
                m_map.init();
                trackMap = net.fenvatro.map.Track.getTrack(display, "Track Map");

        // End map


        lists = new PropsRS("Lists");
        // Seeds the key so the concatenation in checkExist never starts from null, which Java
        // would turn into the text "null".
        if (lists.get("Pracks") == null) {
            lists.set("Pracks", "");
        }
        this.choiceList = choiceList;
        nextCommand = new Command("Next", Command.SCREEN, 0);
        tagCommand = new Command("Tag this", Command.SCREEN, 2);
        smsCommand = new Command("SMS this", Command.SCREEN, 3);
        mapCommand = new Command("Map", Command.SCREEN, 1);
        stopCommand = new Command("Stop", Command.SCREEN, 4);
        infoCommand = new Command("Info", Command.SCREEN, 0);
        backCommand = new Command("Back", Command.SCREEN, 1);
        // Next only makes sense when there is a comparison page to flip to.
        if (choiceList == 1) {
            this.addCommand(nextCommand);
        }
        this.addCommand(tagCommand);
        this.addCommand(smsCommand);
        this.addCommand(mapCommand);
        this.addCommand(stopCommand);

        // Map commands come back to this listener, where Back returns to the track and Info shows
        // map details.
        m_map.addCommand(backCommand);
        m_map.addCommand(infoCommand);
        m_map.setCommandListener(this);

        this.setCommandListener(this);
        this.gps.addGpsListener(this);
        // The track name is the current GPS date and time joined by '-', and it is also the name
        // of the record saved later.
        fromList = data[GPS.DATE] + "-" + data[GPS.TIME];
        latS = "";
        lonS = "";
        details = "";
        moving = "";
        station = "";
        distance = "";
        gpsState = "";
        distD = 0;
        // The start position is taken now and stored as the first point of latS and lonS, before
        // any tick runs.
        actLat = Tools.round(Double.parseDouble(data[GPS.LAT]), 0, 5);
        actLon = Tools.round(Double.parseDouble(data[GPS.LON]), 0, 5);
        latS = latS + actLat + "$";
        lonS = lonS + actLon + "$";
        preLon = "";
        preLat = "";
        totalTime = new int[]{0, 0, 0};
        movingTime = new int[]{0, 0, 0};
        stationTime = new int[]{0, 0, 0};
        nofixeTime = new int[]{0, 0, 0};
        // Slot 3 starts as "0" because the comparison parses it as a number; the time slots use
        // the same format timetoString produces.
        detailsT[1] = "00:00:00";
        detailsT[2] = "00:00:00";
        detailsT[3] = "0";
        detailsT[0] = "00:00:00";
        detailsT[5] = "00:00:00";
        next = false;
        movingB = false;
        actFixe = true;
        fromNoData = false;

        if (choiceList == 1) {
            compareDis = "";
            compareMov = "";
            compareSta = "";
            stillDist = "0";
            // Load the same Rs
            final PropsRS rs = new PropsRS(trackName);
            // The stored Details string begins with the track name, so detailsC[1] is the stored
            // total time shown on page 2.
            this.detailsC = Tools.split(rs.get("Details"), '$');
            this.movingC = Tools.split(rs.get("Moving"), '$');
            this.stationC = Tools.split(rs.get("Station"), '$');
            this.distanceC = Tools.split(rs.get("Distance"), '$');
            this.latSC = Tools.split(rs.get("Latitude"), '$');
            this.lonSC = Tools.split(rs.get("Longitude"), '$');
            rs.save();

            // Distance from the stored start point to the current position, rounded to two
            // decimals and shown in the alert below.
            farStart = String.valueOf(Tools.round(Tools.haversine(Double.valueOf(latSC[0]).doubleValue(), Double.valueOf(lonSC[0]).doubleValue(),
                    Double.valueOf(actLat).doubleValue(), Double.valueOf(actLon).doubleValue()), 2));
            // The element before the last of the stored coordinate arrays serves as the old end
            // point for stillDist.
            lastLat = Double.valueOf(latSC[latSC.length - 2]).doubleValue();
            lastLon = Double.valueOf(lonSC[lonSC.length - 2]).doubleValue();

            farAlert = new Alert("Start point", "You are " + farStart + " meters from where you began last time", null, AlertType.WARNING);
            // The alert stays until one of its three commands is chosen; commandAction matches
            // them by label because they are local objects.
            farAlert.setTimeout(Alert.FOREVER);
            display.vibrate(2000);
            final Command testAgainCommand = new Command("Test again", Command.SCREEN, 0);
            final Command continueCommand = new Command("Continue", Command.SCREEN, 0);
            final Command mainMenuCommand = new Command("Main menu", Command.SCREEN, 0);
            farAlert.addCommand(testAgainCommand);
            farAlert.addCommand(continueCommand);
            farAlert.addCommand(mainMenuCommand);
            farAlert.setCommandListener(this);
            display.setCurrent(farAlert);
        } else {
            continuar();
        }
    }

    /**
     * Shows the track and starts the one-second tick. java.util.Timer runs updateValues on its own
     * background thread, which is why screen changes made from a tick go through callSerially.
     * Called from the constructor, or from the Continue command in replay mode.
     */
    public void continuar() {
        // Queued before the first tick, so the first-fix alert of that tick comes over the track.
        display.setCurrent(this);
        trackTimer = new Timer();
        trackTimer.schedule(new TimerTask() {
            public void run() {
                updateValues();
                chrono++;
            }
        }, 0, 1000); // Update every second

    }

    /**
     * Called by GPS on a change of state.
     */
    public void gpsChanged() {
        // Any state other than AVAILABLE ends the track: it is saved and the no-data alert is shown.
        if (gps.getState() != GPS.AVAILABLE) {
            this.fromNoData = true;
            checkExist();
        } else {
            // While the GPS stays available, a change only redraws the canvas.
            repaint();
        }
    }

    //----------------------------------
    public void paint(final Graphics g) {
        // Page 1 redraws all live values from detailsT and directly from the GPS data array.
        if (this.currentCanvas == 1) {
            final int width = getWidth();
            final int height = getHeight();
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.setColor(0x0);
            // Start Details.
            g.drawString("Track name: " + fromList, 2, 5, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x0000ff);
            g.drawString("GPS status: " + gpsState, 2, 20, Graphics.TOP | Graphics.LEFT);
            g.drawString("Total time: " + detailsT[0], 2, 35, Graphics.TOP | Graphics.LEFT);
            g.drawString("Stationary: " + detailsT[2], 2, 50, Graphics.TOP | Graphics.LEFT);
            g.drawString("Moving: " + detailsT[1], 2, 65, Graphics.TOP | Graphics.LEFT);
            g.drawString("No fix: " + detailsT[5], 2, 80, Graphics.TOP | Graphics.LEFT);
            g.drawString("Distance (m): " + detailsT[3], 2, 95, Graphics.TOP | Graphics.LEFT);
            g.drawString("Speed (km/h): " + Tools.round(Double.parseDouble(data[GPS.SPEED]), 0, 0), 2, 110, Graphics.TOP | Graphics.LEFT);
            g.drawString("Altitude: " + Tools.round(Double.parseDouble(data[GPS.ALT]), 0, 0), 2, 125, Graphics.TOP | Graphics.LEFT);
            g.drawString("Heading: " + Tools.round(Double.parseDouble(data[GPS.HEADING]), 0, 0), 2, 140, Graphics.TOP | Graphics.LEFT);
            g.drawString("Latitude: " + Tools.round(Double.parseDouble(data[GPS.LAT]), 0, 5), 2, 155, Graphics.TOP | Graphics.LEFT);
            g.drawString("Longitude: " + Tools.round(Double.parseDouble(data[GPS.LON]), 0, 5), 2, 170, Graphics.TOP | Graphics.LEFT);
            g.drawString("Records: " + String.valueOf(this.records), 2, 185, Graphics.TOP | Graphics.LEFT);
            // End Details.
            if (this.next) {
                this.currentCanvas = 2;
                this.next = false;
            }
        } else if (this.currentCanvas == 2) {
            final int width = getWidth();
            final int height = getHeight();
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.setColor(0x0);
            // Start Details.
            g.drawString("Performance", 2, 5, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x0000ff);
            g.drawString(this.compareDis, 2, 30, Graphics.TOP | Graphics.LEFT);
            g.drawString(this.compareMov, 2, 55, Graphics.TOP | Graphics.LEFT);
            g.drawString(this.compareSta, 2, 80, Graphics.TOP | Graphics.LEFT);
            g.drawString("Still " + this.stillDist + " meters (old end point)", 2, 105, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x0);
            g.drawString("Time elapsed: " + detailsT[0], 2, 130, Graphics.TOP | Graphics.LEFT);
            g.drawString("Last time you finished in:", 2, 145, Graphics.TOP | Graphics.LEFT);
            g.drawString(detailsC[1], 2, 160, Graphics.TOP | Graphics.LEFT);

            // End Details.
            if (this.next) {
                this.currentCanvas = 1;
                this.next = false;
            }
        }

    }

    //-----------
    public void calculDistance() {
        // Adds the haversine step from the previous to the current position to distD. preLat and
        // preLon must hold numbers, which updateValues ensures by setting them just before the
        // call. In replay mode it also refreshes the distance to the old end point.
        disLon = Double.valueOf(actLon).doubleValue();
        disLat = Double.valueOf(actLat).doubleValue();
        distD = distD + Tools.haversine(Double.valueOf(preLat).doubleValue(), Double.valueOf(preLon).doubleValue(), disLat, disLon);
        detailsT[3] = String.valueOf(Tools.round(distD, 2));
        if (choiceList == 1) {
            this.stillDist = String.valueOf(Tools.round(Tools.haversine(lastLat, lastLon, disLat, disLon), 2));
        }
    }
    //---------------------------------------------

    public void updateValues() {
        // First check GPS Situation
        if (Integer.valueOf(data[GPS.NUM_SAT]).intValue() < 3) {
            gpsState = "No fix";
            this.actFixe = false;
        } else {
            gpsState = "Fix";
            this.actFixe = true;
        }
        // preFixe starts false and follows each tick's status, so the first tick with a fix raises
        // this alert, and so does each later change of status, once.
        if (this.preFixe != actFixe) {
            final Alert remind = new Alert("GPS Status", "The gps have change of status", null, AlertType.WARNING);
            remind.setTimeout(Alert.FOREVER);
            display.vibrate(2000);
            // Deferred behind the track screen that may still be queued, which would cover it.
            display.callSerially(new Runnable() {
                public void run() {
                    display.setCurrent(remind, Track.this);
                }
            });
        }
        preFixe = actFixe;
        // Position, distance, point storage and help steps run only on ticks with a fix; times
        // still advance below either way.
        if (actFixe) {
            // Update old values
            preLat = actLat;
            preLon = actLon;
            // Get new values
            actLon = Tools.round(Double.parseDouble(data[GPS.LON]), 0, 5);
            actLat = Tools.round(Double.parseDouble(data[GPS.LAT]), 0, 5);
            // Check if we are moving
            if (1 == 1) {
                //Here calculate Distance
                calculDistance();
            }
            // Both rounded strings must be equal, so a change in either coordinate counts as
            // moving.
            boolean isStationary = actLat.equals(preLat) && actLon.equals(preLon);
            if (!isStationary) {
                // Here is the tracking
                this.movingB = true;
                // Movement resets the help counter; the increment below then leaves it at 1 after
                // a moving tick.
                sos = 0;
                // Store a point every <Seppings.acc> ticks
                if (chrono % Integer.valueOf(props.get("Seppings.acc")).intValue() == 0) {
                    latS = latS + actLat + "$";
                    lonS = lonS + actLon + "$";
                    float lonf = Float.valueOf(actLon).floatValue();
                    float latf = Float.valueOf(actLat).floatValue();
                    // OneLoc takes longitude first, then latitude, as floats.
                    loc = new OneLoc(lonf, latf);
                    // Check if is start or middle
                    if (records == 0) {
                        loc.m_type = OneLoc.ICON_DIAMOND;
                    } else {
                        loc.m_type = OneLoc.ICON_CIRCLE;
                    }
                    // Add to the track map
                    trackMap.addLoc(loc);
                    // Update counters
                    records++;
                    stamp++;
                }

            } else {
                this.movingB = false;
            }
            sos++;
            // With one tick per second and a fix throughout, 300 means about five minutes without
            // movement; the OK command in commandAction resets the count.
            if (sos == 300) {
                Alert sosA = new Alert("Help call", "Press <OK> or an alarm will be launched", null, AlertType.WARNING);
                sosA.setTimeout(Alert.FOREVER);
                display.vibrate(2000);
                final Command okCommand = new Command("OK", Command.SCREEN, 0);
                sosA.addCommand(okCommand);
                sosA.setCommandListener(this);
                display.setCurrent(sosA);
            } else if (sos == 360) {
                SmsSend sender = new SmsSend(display, this, props, actLon, actLat, true);
            } else if (sos == 420) {
                // sosB is set before checkExist so buildBody stops the GPS rather than switching
                // screens.
                this.sosB = true;
                checkExist();
                SosCall call = new SosCall(props);
            }
        }


        // Check times
        if (chrono % 2 == 0) {
            updateTimes();
            moving = moving + detailsT[1] + "$";
            station = station + detailsT[2] + "$";
            distance = distance + detailsT[3] + "$";
            if (choiceList == 1) { // If is a list of waypoints from the already done tracks
                // Once past the stored samples, the comparison keeps using the element before the
                // last; for example, with 10 elements the index stays at 8.
                if (timeCounter > movingC.length - 2) {
                    timeCounter = movingC.length - 2;
                }
                compareMov = "Moving: " + diff2Times(movingC[timeCounter], detailsT[1]);
                compareSta = "Stationary: " + diff2Times(stationC[timeCounter], detailsT[2]);
                // Stored distance minus current distance; for example, 120.5 stored and 100 now
                // gives 20.5, reported as delayed.
                double tempoD = Tools.round((Double.valueOf(distanceC[timeCounter]).doubleValue() - Double.valueOf(detailsT[3]).doubleValue()), 2);
                if (tempoD >= 0) {
                    compareDis = "Delayed of: " + String.valueOf(tempoD) + " meters";
                } else {
                    compareDis = "Avanced of: " + String.valueOf(tempoD * -1) + " meters";
                }

                timeCounter++;
            }
        }
        // Forces a collection every 14 ticks, about every 14 seconds.
        if (chrono % 14 == 0) {
            System.gc();
        }
    }

    //-------------
    public void updateTimes() {
        // Adds two seconds per call; seconds only take even values from 0, so they reach exactly
        // 60, and 00:00:58 becomes 00:01:00. Total time always advances, while exactly one of
        // moving, stationary or no-fix time advances with it. Hours have no upper limit.
        totalTime[2] = totalTime[2] + 2;
        if (totalTime[2] == 60) {
            totalTime[2] = 0;
            totalTime[1] = totalTime[1] + 1;
            if (totalTime[1] == 60) {
                totalTime[1] = 0;
                totalTime[0] = totalTime[0] + 1;
            }
        }
        detailsT[0] = timetoString(totalTime);
        // Here we update moving & stationaty
        if (movingB && actFixe) {
            movingTime[2] = movingTime[2] + 2;
            if (movingTime[2] == 60) {
                movingTime[2] = 0;
                movingTime[1] = movingTime[1] + 1;
                if (movingTime[1] == 60) {
                    movingTime[1] = 0;
                    movingTime[0] = movingTime[0] + 1;
                }
            }
            detailsT[1] = timetoString(movingTime);
        } else if (!movingB && actFixe) {
            stationTime[2] = stationTime[2] + 2;
            if (stationTime[2] == 60) {
                stationTime[2] = 0;
                stationTime[1] = stationTime[1] + 1;
                if (stationTime[1] == 60) {
                    stationTime[1] = 0;
                    stationTime[0] = stationTime[0] + 1;
                }
            }
            detailsT[2] = timetoString(stationTime);
        } else if (!actFixe) {
            // Is mean that there are no fix time
            nofixeTime[2] = nofixeTime[2] + 2;
            if (nofixeTime[2] == 60) {
                nofixeTime[2] = 0;
                nofixeTime[1] = nofixeTime[1] + 1;
                if (nofixeTime[1] == 60) {
                    nofixeTime[1] = 0;
                    nofixeTime[0] = nofixeTime[0] + 1;
                }
            }
            detailsT[5] = timetoString(nofixeTime);
        }
    }

    //------------------------------------
    public String timetoString(final int[] timeArray) {
        // Pads each part to at least two digits; {1, 5, 0} gives "01:05:00", and hours of 100 or
        // more keep three digits.
        String hour = String.valueOf(timeArray[0]);
        if (hour.length() == 1) {
            hour = "0" + hour;
        }
        String mins = String.valueOf(timeArray[1]);
        if (mins.length() == 1) {
            mins = "0" + mins;
        }
        String segs = String.valueOf(timeArray[2]);
        if (segs.length() == 1) {
            segs = "0" + segs;
        }
        return hour + ":" + mins + ":" + segs;
    }
    //----------------------------------------------

    public String diff2Times(final String t2, final String t1) {
        // t2 is the stored time and t1 the current one. A positive difference means the current
        // time is less than the stored time. For example, t2 "00:10:00" and t1 "00:08:30" give 600
        // minus 510, which is 90 seconds, returned as "00:01:30  less".
        final String[] temp1 = UtilMidp.explode(t1, ':');
        final String[] temp2 = UtilMidp.explode(t2, ':');
        int sec = (Integer.valueOf(temp1[0]).intValue() * 3600) + (Integer.valueOf(temp1[1]).intValue() * 60) + Integer.valueOf(temp1[2]).intValue();
        int sec2 = (Integer.valueOf(temp2[0]).intValue() * 3600) + (Integer.valueOf(temp2[1]).intValue() * 60) + Integer.valueOf(temp2[2]).intValue();
        double sec3 = sec2 - sec;
        String sign = "";
        if (sec3 >= 0) {
            sign = "  less";
        } else {
            sign = "  more";
            sec3 = sec3 * -1;
        }
        int[] theTime = new int[3];
        // Whole seconds split into hours, minutes and seconds.
        theTime[0] = (int) sec3 / 3600;
        theTime[1] = (int) sec3 % 3600 / 60;
        theTime[2] = (int) sec3 % 60;
        return this.timetoString(theTime) + sign;
    }

    //----------------------------------------------------------
    public void commandAction(final Command cmd, final Displayable disp) {
        // Stop opens the exit list; in replay mode an end-distance alert is shown over it first.
        if (cmd == stopCommand) {
            final String[] options = {"Save & home", "Just home"};
            this.exitAsk = new List("Track finished?", List.IMPLICIT, options, null);
            cancelCommand = new Command("Cancel", Command.SCREEN, 0);
            // The list reuses nextCommand, so Next and an implicit selection on the list reach the
            // same branch below.
            exitAsk.addCommand(nextCommand);
            exitAsk.addCommand(cancelCommand);
            exitAsk.setCommandListener(this);
            if (this.choiceList == 1) {
                final Alert remindEnd = new Alert("End distance", "!!! You are " + this.stillDist + " meters from where you ended last time.", null, AlertType.WARNING);
                remindEnd.setTimeout(Alert.FOREVER);
                // Deferred behind the screen change a menu may have queued, which would cover it.
                display.callSerially(new Runnable() {
                    public void run() {
                        display.setCurrent(remindEnd, exitAsk);
                    }
                });
            } else {
                display.setCurrent(exitAsk);
            }
        } else if (cmd == nextCommand || cmd == List.SELECT_COMMAND) {
            // Index 0 saves through checkExist; index 1 leaves without writing a track record,
            // though the Lists store is still saved.
            if (disp == exitAsk) {
                if (exitAsk.getSelectedIndex() == 0) {
                    checkExist();
                } else {
                    lists.save();
                    gps.removeGpsListener(this);
                    trackTimer.cancel();
                    display.setCurrent(this.nextDisplayable);
                    RambleCoach.destroyOld(2);
                }
            } else if (disp == this) {
                this.next = true;
            } else {
                display.setCurrent(this);
            }
        } else if (cmd == cancelCommand) {
            this.display.setCurrent(this);
        } else if (cmd == backCommand) {
            display.setCurrent(this);
        } else if (cmd == infoCommand) {
            // Passes whatever is on screen, which is the map when Info comes from it.
            Methods.j2meMapInfo(display.getCurrent());
        } else if (cmd == smsCommand) {
            // Built with the current screen and rounded position; false here, while the help
            // sequence passes true.
            SmsSend sms = new SmsSend(display, display.getCurrent(), props, actLon, actLat, false);
        } else if (cmd == tagCommand) {
            TagForm tag = new TagForm(display, display.getCurrent(), data, false, null, lists);
        } else if (cmd == mapCommand) {
            // Redraws the map with all points added so far before showing it.
            m_map.displayTrack( trackMap, true );
            display.setCurrent(m_map);
        } else if (cmd.getLabel().equalsIgnoreCase("OK")) {
            display.setCurrent(this);
            this.sos = 0;
        } else if (cmd.getLabel().equalsIgnoreCase("Main menu")) {
            // Main menu from the start alert leaves before any timer exists, so none is cancelled
            // and no track record is written.
            lists.save();
            gps.removeGpsListener(this);
            display.setCurrent(this.nextDisplayable);
            RambleCoach.destroyOld(2);
        } else if (cmd.getLabel().equalsIgnoreCase("Continue")) {
            this.continuar();
        } else if (cmd.getLabel().equalsIgnoreCase("Test again")) {
            // Test again rereads the position and reshows the same alert with the new start
            // distance.
            this.actLat = Tools.round(Double.parseDouble(data[GPS.LAT]), 0, 5);
            this.actLon = Tools.round(Double.parseDouble(data[GPS.LON]), 0, 5);
            farStart = String.valueOf(Tools.round(Tools.haversine(Double.valueOf(latSC[0]).doubleValue(), Double.valueOf(lonSC[0]).doubleValue(),
                    Double.valueOf(actLat).doubleValue(), Double.valueOf(actLon).doubleValue()), 2));
            farAlert.setString("You are " + farStart + " meters from where you began last time");
            display.setCurrent(farAlert);
        }
    }

    //------------------------------------
    public void checkExist() {
        // Adds the track name to the '$'-terminated "Pracks" list, then writes the record.
        String temp = lists.get("Pracks");
        temp = temp + fromList + "$";
        lists.set("Pracks", temp);
        this.buildBody();
    }
    //-----

    public void buildBody() {
        // Time details
        final String[] temp = UtilMidp.explode(detailsT[0], ':');
        final int sec = (Integer.valueOf(temp[0]).intValue() * 3600) + (Integer.valueOf(temp[1]).intValue() * 60) + Integer.valueOf(temp[2]).intValue();
        detailsT[4] = String.valueOf(Tools.round(((distD / 1000) / (sec / 3600.0)), 2));
        // Field order in Details is name, total, moving, stationary, distance, speed, no-fix time,
        // records; replay reads slot 1 as the total time.
        details = fromList + "$" + detailsT[0] + "$" + detailsT[1] + "$" + detailsT[2] + "$" + detailsT[3] + "$" + detailsT[4] + "$" + detailsT[5] + "$" + records + "$";
        final PropsRS rs = new PropsRS(fromList);
        rs.set("Details", details);
        rs.set("Moving", moving);
        rs.set("Station", station);
        rs.set("Distance", distance);
        // The last known position is appended again so the stored path ends where the walk ended.
        latS = latS + actLat + "$";
        lonS = lonS + actLon + "$";
        rs.set("Latitude", latS);
        rs.set("Longitude", lonS);
        rs.save();
        // The timer is cancelled only after the record is written, so nothing changes the values
        // while they are being stored. A replayed track whose start alert is still up has none yet.
        if (trackTimer != null) trackTimer.cancel();
        lists.save();
        gps.removeGpsListener(this);
        // Three endings: after the help sequence the GPS is stopped; after lost GPS data a no-data
        // alert leads to the next screen; otherwise the next screen is shown directly.
        if ( sosB == true ) {
            gps.stop();
        }
        else if (fromNoData) {
            noDataAlert = new Alert("No Data", "Sorry, but no GPS data available. \n Try to connect again. \n "
                    + "All the route you have done, was saved wiht this name: " + fromList, null, AlertType.WARNING);
            noDataAlert.setTimeout(Alert.FOREVER);
            display.vibrate(2000);
            display.setCurrent(noDataAlert, this.nextDisplayable);
            RambleCoach.destroyOld(2);
        } else {
            display.setCurrent(this.nextDisplayable);
        }
    }
}
