/*
 * Posts the current GPS position to the tag source as a tag whose text comes from the form, either
 * on demand or repeatedly while running. Start registers the form as a GPS listener, and each
 * update sends again once the interval has passed since the last post; Stop unregisters it. An
 * optional numeric suffix is appended and then incremented after each post. Menu saves content,
 * suffix and interval to props and returns to the menu.
 */
package wellania;

import meldaren.PropsRS;
import meldaren.gpsint.GPS;
import meldaren.gpsint.GpsListener;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class MarkerDisp extends Form implements GpsListener, CommandListener {

    /**
     * Default content used when no content is stored.
     */
    public static String NOT_DEFINED = "Not defined";
    private Display display;
    private Displayable menuDisp;
    private PropsRS props;
    private GPS gps;
    private TagSource tagSource;
    /**
     * Starts at 0, so the first GPS update after Start sends at once.
     */
    private long lastPostTime;

    private StringItem siState;
    private TextField tfContent;
    private TextField tfSuffix;
    private TextField tfInterval;
    private Command cmdStart;
    private Command cmdStop;
    private Command cmdSend;
    private Command cmdMenu;

    public MarkerDisp(Display display, Displayable menuDisp, PropsRS props, GPS gps, TagSource tagSource) {
        super("Marker");
        this.display = display;
        this.menuDisp = menuDisp;
        this.props = props;
        this.gps = gps;
        this.tagSource = tagSource;

        // state
        siState = new StringItem("State:","Not started yet");
        append(siState);
        // content
        String content = null;
        if(props!=null) content = props.get("MarkerDisp.content");
        if(content==null) content = NOT_DEFINED;
        tfContent = new TextField("Content: ",content,30,TextField.ANY);
        append(tfContent);
        // suffix
        int suffix = Integer.MIN_VALUE;
        if(props!=null) suffix = props.getInt("MarkerDisp.suffix");
        // -1 means no suffix is appended.
        if(suffix==Integer.MIN_VALUE) suffix = -1;
        tfSuffix = new TextField("Suffix: ",""+suffix,5,TextField.NUMERIC);
        append(tfSuffix);
        // interval
        int interval = Integer.MIN_VALUE;
        if(props!=null) interval = props.getInt("MarkerDisp.interval");
        if(interval==Integer.MIN_VALUE) interval = 60;
        tfInterval = new TextField("Interval (sec): ",""+interval,5,TextField.NUMERIC);
        append(tfInterval);

        // commands
        cmdStart = new Command("Start",Command.ITEM,0);
        addCommand(cmdStart);
        // Created here but added only when Start is chosen, so Start and Stop are never shown
        // together.
        cmdStop = new Command("Stop",Command.ITEM,0);
        cmdSend = new Command("Send now",Command.ITEM,1);
        addCommand(cmdSend);

        // menu
        cmdMenu = new Command("Menu", "Main Menu", Command.ITEM, 3);
        addCommand(cmdMenu);
        setCommandListener(this);
    }

    // gps changed...
    public void gpsChanged() {
        // send a tag if necessary
        if(System.currentTimeMillis()>lastPostTime+1000L*getInterval())
            send();
    }

    public void commandAction(Command cmd, Displayable disp) {
        if(cmd.equals(cmdStart)) {
            siState.setText("Running");
            removeCommand(cmdStart);
            addCommand(cmdStop);
            gps.addGpsListener(this);
        }
        if(cmd.equals(cmdStop)) {
            siState.setText("Stopped");
            removeCommand(cmdStop);
            addCommand(cmdStart);
            gps.removeGpsListener(this);
        }
        if(cmd.equals(cmdSend)) {
            send();
        }
        if(cmd.equals(cmdMenu)) {
            // back to menu
            if(props!=null) props.set("MarkerDisp.content",tfContent.getString());
            // getSuffix and getInterval also repair invalid fields before the values are saved.
            if(props!=null) props.set("MarkerDisp.suffix",getSuffix());
            if(props!=null) props.set("MarkerDisp.interval",getInterval());
            display.setCurrent(menuDisp);
        }
    }

    // send marker
    private synchronized void send() {
        // get data
        String[] v = gps.getData();
        double lat = v[GPS.LAT]!=null ? Double.parseDouble(v[GPS.LAT]) : Double.NaN;
        double lon = v[GPS.LON]!=null ? Double.parseDouble(v[GPS.LON]) : Double.NaN;
        // No post without a fix or with empty content.
        if(Double.isNaN(lat) || Double.isNaN(lon)) return;
        // tag to send
        String s = tfContent.getString();
        if(s.length()==0) return;
        int suffix = getSuffix();
        if(suffix>-1) {
            // E.g. content "tree" with suffix 4 posts "tree_4" and sets the field to 5 for the
            // next post.
            s += "_"+suffix;
            tfSuffix.setString(""+(suffix+1));
        }
        // send
        tagSource.set(lat,lon,s);
        lastPostTime = System.currentTimeMillis();
    }

    private int getSuffix() {
        int suffix = -1;
        // Unparseable text becomes -1 and the field is rewritten to match.
        try { suffix = Integer.parseInt(tfSuffix.getString()); } catch(Exception e) { tfSuffix.setString(""+suffix); }
        return suffix;
    }

    private int getInterval() {
        int interval = 60;
        // Unparseable text becomes 60 seconds and the field is rewritten to match.
        try { interval = Integer.parseInt(tfInterval.getString()); } catch(Exception e) { tfInterval.setString(""+interval); }
        return interval;
    }

}
