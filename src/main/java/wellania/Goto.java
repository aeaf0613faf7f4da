/*
 * Guides the user to a chosen tag: a search form collects a text pattern and a radius, a list
 * shows the matching tags near the current GPS position, and this canvas then draws either an
 * arrow towards the selected tag or its details. Search starts the tag lookup and sets
 * searchingTags. Each GPS update then calls gpsChanged, which waits until tagSource reports fresh
 * data, filters the tags by pattern and shows the list. After that, GPS updates only trigger
 * repaints. The object is registered as a GPS listener from construction until Back on the search
 * form or Close, and both the search command and every repaint overwrite lat and lon with the
 * latest fix.
 */
package wellania;

import meldaren.PropsRS;
import meldaren.Tag;
import meldaren.Tools;
import meldaren.gpsint.GPS;
import meldaren.gpsint.GpsListener;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class Goto extends Canvas implements GpsListener, CommandListener {

    // system
    private Display display;
    /**
     * Screen shown when the user leaves through Back on the search form or Close on the canvas.
     */
    private Displayable nextDisplayable;
    private PropsRS props;
    private TagSource tagSource;
    /**
     * Height of one text row in pixels; paint places every text line and reserves the bottom two
     * rows with multiples of it.
     */
    private int vertSpace;

    // GPS and screen commands
    private GPS gps;
    private Command cmdDetails;
    private Command cmdParams;
    private Command cmdBack;
    private Command cmdClose;

    // current tag (goto)
    private Tag tag;

    // searching tags...
    private boolean searchingTags;
    /**
     * Last position read from the GPS; the search command uses it as the centre of the lookup and
     * gpsChanged passes it to isFresh and get.
     */
    private double lat, lon;

    // search tag
    private Form formSearch;
    private Command cmdSearch;
    private Command cmdBack2;
    private TextField tfPattern;
    private TextField tfRadius;

    // select tag
    private List list;
    private Command cmdBack3;
    /**
     * Tags that matched the pattern, in the same order as the list entries, so the list's selected
     * index picks the matching element here.
     */
    private Vector candidates;

    // show details (true) or arrow (false)
    private boolean showDetails;
    /**
     * Created on the first Details command and reused afterwards.
     */
    private Command cmdOK;

    // parameters: orientation
    private Form formParams;
    /**
     * When false, the arrow is rotated by the GPS heading so that the top of the screen is the
     * direction of travel.
     */
    private boolean topIsNorth;
    private ChoiceGroup cgHeading;
    private Command cmdOK2;

    public Goto(Display display, Displayable nextDisplayable, PropsRS props,
            GPS gps, TagSource tagSource, int vertSpace) {
        this.display = display;
        this.nextDisplayable = nextDisplayable;
        this.props = props;
        this.gps = gps;
        this.tagSource = tagSource;
        this.vertSpace = vertSpace;

        cmdDetails = new Command("Details",Command.ITEM,0);
        addCommand(cmdDetails);
        cmdParams = new Command("Params",Command.ITEM,0);
        addCommand(cmdParams);
        cmdBack = new Command("Back",Command.ITEM,0);
        addCommand(cmdBack);
        cmdClose = new Command("Close",Command.ITEM,0);
        addCommand(cmdClose);
        setCommandListener(this);

        formSearch = new Form("Search");
        String tPattern = null;
        if(props!=null) tPattern = props.get("Goto.pattern");
        if(tPattern==null) tPattern = "";
        tfPattern = new TextField("Pattern: ",tPattern,30,TextField.ANY);
        formSearch.append(tfPattern);
        // Integer.MIN_VALUE is treated as "nothing stored", so without props or a saved value the
        // radius defaults to 100 m.
        int radius = Integer.MIN_VALUE;
        if(props!=null) radius = props.getInt("Goto.radius");
        if(radius==Integer.MIN_VALUE) radius = 100;
        tfRadius = new TextField("Radius [m]: ",""+radius,8,TextField.NUMERIC);
        formSearch.append(tfRadius);
        cmdSearch = new Command("Search",Command.ITEM,0);
        formSearch.addCommand(cmdSearch);
        cmdBack2 = new Command("Back",Command.ITEM,0);
        formSearch.addCommand(cmdBack2);
        formSearch.setCommandListener(this);

        // params
        formParams = new Form("Parameters");
        // Stays false (heading-up) when there are no props or the stored value is anything but 1.
        if(props!=null) topIsNorth = props.getInt("Goto.topIsNorth")==1;
        cgHeading = new ChoiceGroup("Top of screen is:",ChoiceGroup.POPUP);
        cgHeading.append("current heading",null);
        cgHeading.append("the North Pole",null);
        // Index 1 is "the North Pole", so the stored flag maps directly to the popup selection.
        cgHeading.setSelectedIndex(topIsNorth ? 1 : 0, true);
        formParams.append(cgHeading);
        cmdOK2 = new Command("OK",Command.ITEM,0);
        formParams.addCommand(cmdOK2);
        formParams.setCommandListener(this);

        // From here on, every GPS update reaches gpsChanged, which drives both the search polling
        // and the repaints.
        gps.addGpsListener(this);
        display.setCurrent(formSearch);
    }

    /**
     * Called on every GPS update; it completes a pending search once the tag source has data for
     * the current position and radius, and otherwise just refreshes the canvas.
     */
    public void gpsChanged() {
        // The radius field was normalised by the search command, so parsing it here does not fail
        // in that flow.
        if(searchingTags && tagSource.isFresh(lat,lon,Integer.parseInt(tfRadius.getString()))) {
            // Cleared before building the list so that later updates fall through to repaint even
            // if no tag matches.
            searchingTags = false;
            Vector v = tagSource.get(lat,lon,Integer.parseInt(tfRadius.getString()));
            if(v==null || v.size()==0) {
                alert("No tag found in this area",formSearch);
                return;
            }
            // build the list of candidates
            candidates = new Vector();
            for(int i=0;i<v.size();i++) {
                Tag t = (Tag)v.elementAt(i);
                // compare (ignore case and accents)
                if(removeAccents(t.getContent()).toUpperCase().indexOf(removeAccents(tfPattern.getString()).toUpperCase())>-1) {
                    candidates.addElement(t);
                }
            }
            if(candidates.size()==0) {
                alert("No tag matches the pattern in this area",formSearch);
                return;
            }
            // display the list
            String[] s = new String[candidates.size()];
            for(int i=0;i<s.length;i++) s[i] = ((Tag)candidates.elementAt(i)).getContent();
            list = new List("Tags",List.IMPLICIT,s,null);
            cmdBack3 = new Command("Back",Command.ITEM,0);
            list.addCommand(cmdBack3);
            list.setCommandListener(this);
            display.setCurrent(list);
        } else {
            repaint();
        }
    }

    /**
     * One listener serves the canvas, both forms and the list; each branch tests a single command,
     * so at most one branch acts per call.
     */
    public void commandAction(Command cmd, Displayable disp) {
        if(cmd.equals(cmdSearch)) {
            String[] v = gps.getData();
            // A missing latitude or longitude becomes NaN and aborts the search below.
            lat = v[GPS.LAT]!=null ? Double.parseDouble(v[GPS.LAT]) : Double.NaN;
            lon = v[GPS.LON]!=null ? Double.parseDouble(v[GPS.LON]) : Double.NaN;
            if(Double.isNaN(lat) || Double.isNaN(lon)) {
                alert("No data",formSearch);
                return;
            }
            // save settings
            String pattern = tfPattern.getString();
            if(props!=null) props.set("Goto.pattern",pattern);
            pattern = removeAccents(pattern).toUpperCase();
            int radius;
            // An empty or invalid radius falls back to 100 and is written back, so the later
            // parses in gpsChanged succeed.
            try { radius = Integer.parseInt(tfRadius.getString()); } catch(NumberFormatException e) { radius = 100; tfRadius.setString("100"); }
            if(props!=null) props.set("Goto.radius",radius);
            searchingTags = true;
            // The lookup is configured from the radius before the request; the result of get below
            // is ignored, and gpsChanged fetches again once isFresh reports true.
            tagSource.setPZ(radius+5500, radius+5000, 300);
            tagSource.get(lat,lon,radius);
            // This waiting form has no commands; it is replaced only when gpsChanged shows the
            // list or an alert.
            display.setCurrent(new Form("Searching tags..."));
        }
        if(cmd.equals(cmdBack2)) {
            // back
            gps.removeGpsListener(this);
            display.setCurrent(nextDisplayable);
        }
        if(cmd.equals(List.SELECT_COMMAND)) {
            // The list index is valid in candidates because both were built together in
            // gpsChanged.
            tag = (Tag)candidates.elementAt(list.getSelectedIndex());
            display.setCurrent(this);
        }
        if(cmd.equals(cmdBack3)) {
            display.setCurrent(formSearch);
        }
        if(cmd.equals(cmdDetails)) {
            // check if there is a tag
            if(tag==null) {
                alert("No tag",this);
                return;
            }
            // display info
            showDetails = true;
            // Details mode strips the four navigation commands and leaves only OK, which restores
            // them.
            removeCommand(cmdDetails);
            removeCommand(cmdParams);
            removeCommand(cmdBack);
            removeCommand(cmdClose);
            if(cmdOK==null) cmdOK = new Command("OK",Command.ITEM,0);
            addCommand(cmdOK);
            repaint();
        }
        if(cmd.equals(cmdParams)) {
            display.setCurrent(formParams);
        }
        if(cmd.equals(cmdBack)) {
            // Returns to the list from the last completed search.
            display.setCurrent(list);
        }
        if(cmd.equals(cmdClose)) {
            // back
            gps.removeGpsListener(this);
            display.setCurrent(nextDisplayable);
        }
        if(cmd.equals(cmdOK)) {
            // from details to goto
            showDetails = false;
            removeCommand(cmdOK);
            addCommand(cmdDetails);
            addCommand(cmdParams);
            addCommand(cmdBack);
            addCommand(cmdClose);
            repaint();
        }
        if(cmd.equals(cmdOK2)) {
            // params: save settings and back to screen
            topIsNorth = cgHeading.isSelected(1);
            if(props!=null) props.set("Goto.topIsNorth",topIsNorth ? 1 : 0);
            display.setCurrent(this);
        }
    }

    public void paint(Graphics g) {
        // clear
        int width = getWidth();
        int height = getHeight();
        g.setColor(255,255,255);
        g.fillRect(0,0,width,height);

        g.setColor(0,0,255);
        String[] v = gps.getData();
        // Refreshed on every repaint so the distance and arrow follow the current fix.
        lat = v[GPS.LAT]!=null ? Double.parseDouble(v[GPS.LAT]) : Double.NaN;
        lon = v[GPS.LON]!=null ? Double.parseDouble(v[GPS.LON]) : Double.NaN;
        String heading = v[GPS.HEADING];

        // Any state but connecting and out of service draws the target.
        if(gps.getState()==GPS.CONNECTING) {
            g.drawString("Connecting GPS...",2,height,Graphics.BOTTOM|Graphics.LEFT);
        } else if(gps.getState()==GPS.OUT_OF_SERVICE) {
            g.drawString("No GPS",2,height,Graphics.BOTTOM|Graphics.LEFT);
        } else if(Double.isNaN(lat) || Double.isNaN(lon) || heading==null) {
            g.drawString("No data",2,height,Graphics.BOTTOM|Graphics.LEFT);
        } else {
            // Distance is labelled in metres below, and direction in degrees with 0 at North and
            // 90 at East.
            double distance = Tools.haversine(lat,lon,tag.getLat(),tag.getLon());
            int direction = (int)Tools.direction(lat,lon,tag.getLat(),tag.getLon());

            // display details tag
            if(showDetails) {
                g.setColor(0,0,255);
                // content
                String content = tag.getContent();
                // Content that fits in bold is centred in bold, then plain text is tried, and
                // otherwise it is drawn from the top-left corner (anchor 0) and may be clipped.
                if(Tools.BOLD.stringWidth(content)<width-2) {
                    g.setFont(Tools.BOLD);
                    g.drawString(content,width/2,5,Graphics.HCENTER|Graphics.TOP);
                } else if(Tools.PLAIN.stringWidth(content)<width-2) {
                    g.drawString(content,width/2,5,Graphics.HCENTER|Graphics.TOP);
                } else {
                    g.drawString(content,0,0,0);
                }
                g.setFont(Tools.PLAIN);
                // lat & lon
                g.drawString("Lat: "+Tools.round(tag.getLat(),5),2,5+2*vertSpace,0);
                g.drawString("Lon: "+Tools.round(tag.getLon(),5),2,5+3*vertSpace,0);
                // distance
                if(distance<1000) {
                    // Below 1000 m the distance is shown in metres; otherwise it is divided by
                    // 1000 and shown in km, e.g. 2345 m gives 2.345 before rounding.
                    g.drawString("Distance: "+Tools.round(distance,0,0)+" m",2,5+4*vertSpace,0);
                } else {
                    g.drawString("Distance: "+Tools.round(distance/1000,0,3)+" km",2,5+4*vertSpace,0);
                }
                // direction
                g.drawString("Direction: "+direction+"°",2,5+5*vertSpace,0);
                g.drawString("(N=0°, E=90°, S=180°, W=270°)",2,5+6*vertSpace,0);
                return;
            }

            // head indication
            if(!topIsNorth) {
                // Converts the bearing into one relative to the heading, e.g. bearing 30° and
                // heading 10° give (30 − 10 + 360) % 360 = 20°, so the arrow points 20° right of
                // the top.
                direction = (int)(direction-Double.parseDouble(heading)+360)%360;
            }
            
            // circle
            int xc = width/2;
            // The circle is centred in the area above the two bottom text rows; e.g. width 240,
            // height 320 and vertSpace 20 give centre (120, 140) and radius 110 with the 10 px
            // margin.
            int yc = (height-2*vertSpace)/2;
            int radius = (int)(Math.min(xc,yc)-10);
            g.setColor(0,0,255);
            g.drawArc(xc-radius,yc-radius,2*radius,2*radius,0,360);
            g.drawLine(xc,yc-radius,xc,yc+radius);
            g.drawLine(xc-radius,yc,xc+radius,yc);
            // arrow
            int cx = Tools.getCircleCoordX(radius,direction);
            int cy = Tools.getCircleCoordY(radius,direction);
            g.setColor(255,0,0);
            // The y offset is subtracted because screen y grows downward; the line crosses the
            // whole circle and the filled dot marks the end that points to the tag.
            g.drawLine(xc+cx,yc-cy,xc-cx,yc+cy);
            g.fillArc(xc+cx-4,yc-cy-4,8,8,0,360);

            // distance
            g.setColor(0,0,255);
            if(distance<1000) {
                g.drawString("Distance: "+Tools.round(distance,0,0)+" m",2,height-vertSpace,Graphics.LEFT|Graphics.BOTTOM);
            } else {
                g.drawString("Distance: "+Tools.round(distance/1000,0,3)+" km",2,height-vertSpace,Graphics.LEFT|Graphics.BOTTOM);
            }
            // type of view
            if(topIsNorth) {
                g.drawString("Top is North",2,height,Graphics.LEFT|Graphics.BOTTOM);                
            } else {
                g.drawString("Top is current heading",2,height,Graphics.LEFT|Graphics.BOTTOM);
            }

        }
    }

    /* remove all the accents in this string */
    private String removeAccents(String s) {
        // Replaces each listed accented Latin letter with its base letter, one character for one,
        // so "Æ" becomes "A" and "Œ" becomes "O"; all other characters pass through unchanged.
        return s
            .replace('À', 'A').replace('Á', 'A').replace('Â', 'A').replace('Ã', 'A').replace('Ä', 'A')
            .replace('Å', 'A').replace('Æ', 'A').replace('à', 'a').replace('á', 'a').replace('â', 'a')
            .replace('ã', 'a').replace('ä', 'a').replace('å', 'a').replace('æ', 'a').replace('Ç', 'C')
            .replace('ç', 'c').replace('Ð', 'D').replace('ð', 'd').replace('È', 'E').replace('É', 'E')
            .replace('Ê', 'E').replace('Ë', 'E').replace('è', 'e').replace('é', 'e').replace('ê', 'e')
            .replace('ë', 'e').replace('Ì', 'I').replace('Í', 'I').replace('Î', 'I').replace('Ï', 'I')
            .replace('ì', 'i').replace('í', 'i').replace('î', 'i').replace('ï', 'i').replace('Ñ', 'N')
            .replace('ñ', 'n').replace('Ò', 'O').replace('Ó', 'O').replace('Ô', 'O').replace('Õ', 'O')
            .replace('Ö', 'O').replace('Ø', 'O').replace('Œ', 'O').replace('ò', 'o').replace('ó', 'o')
            .replace('ô', 'o').replace('õ', 'o').replace('ö', 'o').replace('ø', 'o').replace('œ', 'o')
            .replace('Š', 'S').replace('š', 's').replace('Ù', 'U').replace('Ú', 'U').replace('Û', 'U')
            .replace('Ü', 'U').replace('ù', 'u').replace('ú', 'u').replace('û', 'u').replace('ü', 'u')
            .replace('Ý', 'Y').replace('Ÿ', 'Y').replace('ý', 'y').replace('ÿ', 'y').replace('Ž', 'Z')
            .replace('ž', 'z')
        ;
    }

    /**
     * Shows a modal error that stays until dismissed, then switches to next.
     */
    private void alert(String text, Displayable next) {
        Alert alert = new Alert("Error", text, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert,next);
    }

}
