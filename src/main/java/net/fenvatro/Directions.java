/*
 * Shows a titled form listing route segments, each appended as a numbered hyperlink item while the
 * segment objects are kept in a vector, and hands the display back to the map canvas when its
 * command is used.
 */
package net.fenvatro;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.OneLoc;

class Directions extends Form implements CommandListener{
    Vector listSegments = new Vector();
    OneLoc start = null;
    OneLoc end = null;

    MapCanvas m_earthCanvas;
    Display m_display;


    public Directions(Display disp, MapCanvas canvas) {
        super("Directions....");
        m_display = disp;
        m_earthCanvas = canvas;

        this.addCommand(new Command("Exit", Command.EXIT, 1));
        this.setCommandListener(this);
    }

    /**
     * The label number comes from the vector size after the add, so numbering is 1-based and
     * follows insertion order, e.g. the third segment gets "3:".
     */
    public void addSeg(OneSegment seg) {
        listSegments.addElement(seg);
        System.out.println(seg);
        StringItem si = new StringItem(
            /* label =*/ listSegments.size() + ":",
            /* text  =*/ seg.description,
            /* appmode=*/ Item.HYPERLINK
        );
        this.append(si);
    }

    /**
     * Any command, not only Exit, returns the display to the stored map canvas; the form and its
     * segments are not cleared.
     */
    public void commandAction(Command c, Displayable s) {
        m_display.setCurrent(m_earthCanvas);
    }
}
