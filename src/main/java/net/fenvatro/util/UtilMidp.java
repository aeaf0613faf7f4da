package net.fenvatro.util;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import meldaren.Tools;

/**
 * Helpers shared by the map MIDlets: the phone's abilities, strings and images.
 */
public class UtilMidp
{
    public static MIDlet m_midlet=null;
    public static Display m_display=null;
    /**
     * The default font stands until checkMIDP runs.
     */
    public static Font m_smallFont=Font.getDefaultFont();
    public static boolean m_bluetoothEnabled=false;
    /**
     * The file export goes through FileManager, which has no file API in this build.
     */
    public static boolean m_isFileAPIEnabled=false;

    /**
     * Remembers the MIDlet and its display and looks at what the phone offers.
     */
    public static void checkMIDP(MIDlet inMidlet)
    {
        m_midlet=inMidlet;
        m_display=Display.getDisplay(inMidlet);
        m_smallFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        try
        {
            // Probes for the Bluetooth API. Throwable also catches the Error a missing class can
            // raise.
            Class.forName("javax.bluetooth.LocalDevice");
            m_bluetoothEnabled=true;
        }
        catch (Throwable e)
        {
            m_bluetoothEnabled=false;
        }
    }

    /**
     * Splits at every sep and keeps empty pieces: "a$b$" gives {"a","b",""}. A null string gives
     * the one piece null.
     */
    public static String[] explode(String in,char sep)
    {
        if (in==null) return new String[] {null};
        return Tools.split(in,sep);
    }

    /**
     * Splits at commas.
     */
    public static String[] explode(String in)
    {
        return explode(in,',');
    }

    /**
     * A float, or 0 when the text is missing or no number.
     */
    public static float parseFloat(String in)
    {
        try
        {
            // A null text throws here and gives 0.
            return Float.parseFloat(in.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Replaces every occurrence of pattern in src.
     */
    public static String strReplace(String src,String pattern,String by)
    {
        StringBuffer res=new StringBuffer();
        int start=0;
        // The search goes on just after each match, so "aaa" with pattern "aa" replaces once. The
        // pattern must not be empty.
        for (int next;(next=src.indexOf(pattern,start))!=-1;start=next+pattern.length())
        {
            res.append(src.substring(start,next)).append(by);
        }
        return res.append(src.substring(start)).toString();
    }

    public static String strReplace(String src,String pattern,int by)
    {
        return strReplace(src,pattern,String.valueOf(by));
    }

    public static String strReplace(String src,String pattern,float by)
    {
        return strReplace(src,pattern,String.valueOf(by));
    }

    /**
     * Percent-encodes all but letters, digits and "-_.~", the UTF-8 bytes of the text.
     */
    public static String urlEncode(String in)
    {
        StringBuffer res=new StringBuffer();
        byte[] b;
        try
        {
            b=in.getBytes("UTF-8");
        }
        catch (IOException e)
        {
            // Falls back to the platform's default encoding.
            b=in.getBytes();
        }
        for (int i=0;i<b.length;i++)
        {
            // The mask keeps the byte in 0..255 for the hex lookup. Example: 'é' is bytes C3 A9
            // and becomes "%C3%A9".
            char c=(char) (b[i]&0xff);
            if ((c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9') || "-_.~".indexOf(c)>=0)
            {
                res.append(c);
            }
            else
            {
                res.append('%').append("0123456789ABCDEF".charAt(c>>4)).append("0123456789ABCDEF".charAt(c&15));
            }
        }
        return res.toString();
    }

    /**
     * Null becomes "".
     */
    public static String checkString(String in)
    {
        return in==null ? "" : in;
    }

    /**
     * The src of the first img tag in an HTML text, or null.
     */
    public static String getImgUrl(String html)
    {
        if (html==null) return null;
        // Searched in lower case, but the URL is cut from the original text with its case.
        int pos=html.toLowerCase().indexOf("<img");
        if (pos==-1) return null;
        pos=html.toLowerCase().indexOf("src=",pos);
        if (pos==-1) return null;
        pos+=4;
        // An unquoted value ends at a space, else at '>'. Example: "<img src=a.png>" gives
        // "a.png".
        char quote=html.charAt(pos);
        if (quote=='"' || quote=='\'') pos++;
        else quote=' ';
        int end=html.indexOf(quote,pos);
        if (end==-1) end=html.indexOf('>',pos);
        if (end==-1) return null;
        return html.substring(pos,end);
    }

    /**
     * The image scaled to width pixels, its height in proportion; drawn at x,y when g is given.
     */
    public static Image getThumbnail(Graphics g,int x,int y,Image src,int width)
    {
        int w=src.getWidth();
        int h=src.getHeight();
        // Example: 100x50 scaled to width 40 gives height 20; the height is never below 1.
        int height=Math.max(1,h*width/w);
        int[] in=new int[w*h];
        src.getRGB(in,0,w,0,0,w,h);
        int[] out=new int[width*height];
        for (int j=0;j<height;j++)
        {
            for (int i=0;i<width;i++)
            {
                // Nearest-neighbour sampling: each output pixel copies one source pixel.
                out[j*width+i]=in[(j*h/height)*w+i*w/width];
            }
        }
        // Keeps the alpha of the source pixels.
        Image res=Image.createRGBImage(out,width,height,true);
        if (g!=null) g.drawImage(res,x,y,Graphics.TOP|Graphics.LEFT);
        return res;
    }

    public static Image createImage(InputStream is) throws IOException
    {
        return Image.createImage(is);
    }

    /**
     * Shows a message over the current screen, which comes back after it.
     */
    public static void MsgBox(String title,String text,AlertType type,int timeout)
    {
        Alert a=new Alert(title,text,null,type);
        a.setTimeout(timeout);
        // Before checkMIDP nothing is shown. After it, the screen current now comes back when the
        // alert ends.
        if (m_display!=null) m_display.setCurrent(a,m_display.getCurrent());
    }

    public static void showException(Exception e)
    {
        e.printStackTrace();
        MsgBox("Error",e.toString(),AlertType.ERROR,Alert.FOREVER);
    }

    /**
     * Shows the gauge on the alert, where the phone takes it (MicroEmulator takes none).
     */
    public static void setIndicator(Alert a,Gauge g)
    {
        try
        {
            a.setIndicator(g);
        }
        catch (IllegalArgumentException e)
        {
            System.out.println("UtilMidp.setIndicator: "+e.getMessage());
        }
    }

    public static void updateGauge(Gauge g)
    {
        // On an indefinite gauge this moves its animation one step.
        if (g!=null) g.setValue(Gauge.INCREMENTAL_UPDATING);
    }

    public static void platformRequest(String url) throws Exception
    {
        // Needs checkMIDP to have run first.
        m_midlet.platformRequest(url);
    }
}
