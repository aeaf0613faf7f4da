/*
 * Holds one map location: its longitude and latitude, the map pixels that MapCanvas projects from
 * them, its texts and the look of its marker. paint draws the small marker relative to a view
 * centre and zoom, and paintFull draws a bubble of wrapped name, description and address text
 * above it. When a marker has an iconName but no image, paint starts this object as a thread, and
 * run fetches the image over HTTP and tells the listener. saveToString and createFromString turn
 * the main fields into a '!'-separated key:value text and back. After lon or lat change, validate
 * must run so that px and py follow.
 */
package net.fenvatro.map;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.fenvatro.util.IconPool;
import net.fenvatro.util.UtilMidp;

public class OneLoc implements Runnable
{
    public float m_lon;
    public float m_lat;
    /**
     * Map pixels at the finest level. paint divides their offset from the view centre by 1<<zoom,
     * so each zoom step halves on-screen distances.
     */
    public int px,py;
    /**
     * Size of the paintFull bubble. validate resets it to the static defaults, so changing
     * m_defaultWidth or m_defaultHeight affects only objects validated afterwards.
     */
    int m_widthB=90,m_heightB=80;
    public static int m_defaultWidth=90,m_defaultHeight=80;  
    /**
     * Place of the bubble: its bottom edge is m_offY above the anchor and its left edge is m_offX
     * to the left of it.
     */
    int m_offY=15,m_offX=30;
    public String name="";
    public String description="";
    public String phoneNum=null;
    public String address="";
    public String iconName=null;
    public Image iconImage=null;
    public String imageName=null;
    public OneLocListener m_theListener=null;
    public int zoom=1;
    public String URL=null;
    public boolean isModeSat=false;
    public int ima_offx=0,ima_offy=0;
    public int m_category=0;
    /**
     * m_type picks the drawing branch in paint. Types without their own case, such as ICON_PHOTO,
     * are drawn as the location pin.
     */
    public static final int ICON_LOC_PIN=0,ICON_SMALL_PIN=1,ICON_INVISIBLE=2,ICON_DIAMOND=3,ICON_CIRCLE=4,ICON_IMAGE=5,ICON_PHOTO=6;
    public int m_type=ICON_LOC_PIN;
    public int m_col=0xff8080,m_colForeground=0xffffff;

    public OneLoc(String name,float lon,float lat,int preferredZoom,boolean isModeSat)
    {
        init(name,lon,lat,preferredZoom,isModeSat);
    }
    
    public OneLoc(float lon,float lat)
    {
        m_lon=lon;
        m_lat=lat;
        validate();
    }
    
    public void init(String name,float lon,float lat,int preferredZoom,boolean isModeSat)
    {
        this.name=name;
        m_lon=lon;
        m_lat=lat;
        validate();
        zoom=preferredZoom;
        this.isModeSat=isModeSat;
    }
    
    public OneLoc()
    {      
    }
    
    public int distFrom(int inpx,int inpy,int inzoom)
    {
        {   return distFrom(px,py,inpx,inpy,inzoom);
        }
    }
    
    /**
     * Integer screen distance at zoom inzoom. Each axis is divided by 1<<inzoom, truncating,
     * before squaring. Example: p1x=1000, inpx=200, equal y, zoom 2 gives dx=200, dy=0, result
     * 200.
     */
    static public int distFrom(int p1x,int p1y,int inpx,int inpy,int inzoom)
    {
        long dx=(p1x-inpx)/(1<<inzoom);
        long dy=(p1y-inpy)/(1<<inzoom);
        float f=dx*dx+dy*dy;
        int res=(int)Math.sqrt(f);
        return res;
    }

    public void paint(Graphics g,int inpx,int inpy,int offx,int offy,int w,int h,int currentZoom)
    {
        if (m_type==ICON_INVISIBLE) return;
        // Example: w=240, offx=0, px-inpx=400, zoom 2 gives x=120+100=220.
        int x=(offx+((w)/2))+(px-inpx)/(1<<currentZoom);
        int y=(offy+((h)/2))+(py-inpy)/(1<<currentZoom);
        // The marker is skipped when its anchor lies past the right or bottom edge, or more than a
        // bubble width or height beyond the left or top edge. The download check below still runs.
        if ((x<=-m_widthB)||(y<=-m_heightB)||(x>=(w+offx))||(y>=(h+offy))) 
        {
        } else {
            if (iconImage==null)
            {
                int dx=(x-(w/2));
                if (dx<0) dx=-dx;
                int dy=(y-(h/2));
                if (dy<0) dy=-dy;
                g.setColor(m_col);
                switch (m_type)
                {
                case ICON_LOC_PIN: 
                default:
                    g.fillRoundRect(x+5,y-25,12,12,9,9);
                    g.setColor(0);
                    g.drawRoundRect(x+5,y-25,12,12,9,9);
                    g.setColor(m_col);
                    
                    g.fillTriangle(x,y,x+11,y-13,x+6,y-17);
                    g.setColor(0);
                    g.drawLine(x,y,x+11,y-13);
                    g.drawLine(x,y,x+6,y-17);
                    break;
                case ICON_SMALL_PIN:
                    g.fillArc(x+10,y-16, 8, 8, 0, 360);
                    g.setColor(0);
                    g.drawLine(x,y,x+10,y-10);
                    g.drawArc(x+10,y-16, 7, 7, 0, 360);
                    break;
                case ICON_DIAMOND:
                    g.fillTriangle(x-5,y,x,y-5,x,y+5);
                    g.fillTriangle(x+5,y,x,y-5,x,y+5);
                    g.setColor(0);
                    g.drawLine(x-5,y,x,y-5);
                    g.drawLine(x,y-5,x+5,y);
                    g.drawLine(x+5,y,x,y+5);
                    g.drawLine(x,y+5,x-5,y);
                    break;
                case ICON_CIRCLE:
                    g.fillArc(x-5,y-5, 10, 10, 0, 360);
                    g.setColor(0);
                    g.drawArc(x-5,y-5, 10, 10, 0, 360);
                    break;
                }
            }
            else
            {
                // With an image and a type other than ICON_IMAGE, the image is centred 10 pixels
                // above the anchor, on an m_colForeground frame with a pointer.
                if (m_type!=ICON_IMAGE)
                {
                    g.setColor(m_colForeground);
                    g.fillRoundRect(x-iconImage.getWidth()/2-2,y-10-(iconImage.getHeight()+2),iconImage.getWidth()+4,iconImage.getHeight()+4,6,6);
                    g.fillTriangle(x,y,x+11,y-13,x+6,y-17);
                    g.drawImage(iconImage,x-iconImage.getWidth()/2,y-10,Graphics.BOTTOM|Graphics.LEFT);
                } else
                {
                    g.drawImage(iconImage,x+ima_offx,y+ima_offy,Graphics.BOTTOM|Graphics.LEFT);
                }
            }
        }
        // run sets isStarted, and while it is true paint starts no further thread.
        if ((iconImage==null)&&(iconName!=null)&&(!isStarted))
        {
            Thread t=new Thread(this);
            t.start();
        }
    }

    public void setListener(OneLocListener inListener)
    {
        m_theListener=inListener;
    }

    public void fireLoaded()
    {
        if (m_theListener!=null) m_theListener.iconDownloaded(this);
    }

    /**
     * Counts downloads in progress across all instances. run polls it before opening a connection,
     * and inc and dec return the value from before the change.
     */
    private static int nbThreads=0;
    static synchronized int getNbThreads() { return nbThreads; }
    static synchronized int incNbThreads() { return nbThreads++; }
    static synchronized int decNbThreads() { return nbThreads--; }
    
    private boolean isStarted=false;
    
    /**
     * Switching to ICON_IMAGE makes paint draw the image at these offsets with no frame.
     */
    public void setIconImage(Image icon,int offX,int offY)
    {
        m_type=OneLoc.ICON_IMAGE;
        iconImage=icon;
        ima_offx=offX;
        ima_offy=offY;
    }
    
    /**
     * Unlike paint, this method has no off-screen check and ignores ICON_INVISIBLE.
     */
    public void paintFull(Graphics g,int inpx,int inpy,int offx,int offy,int w,int h,int currentZoom)
    {
        int x=(offx+(w/2))+(px-inpx)/(1<<currentZoom);
        int y=(offy+(h/2))+(py-inpy)/(1<<currentZoom);
        {
            int dx=(x-(w/2));
            if (dx<0) dx=-dx;
            int dy=(y-(h/2));
            if (dy<0) dy=-dy;
            g.setColor(0xff8080);
            g.setColor(0xffffff);
            int saveY=m_offY;
            int saveX=m_offX;
            g.setFont(UtilMidp.m_smallFont);
            
            int stepy=g.getFont().getHeight();
            
            // With no text, only the marker is drawn, in red. The colour used by that branch is
            // swapped for the call and then restored, as are m_offX and m_offY.
            if (description.equals("") && (address.equals("")) && (name.equals("")))
            {
                if (iconImage!=null)
                {
                    m_offY=iconImage.getHeight()-ima_offy;
                    m_offX+=ima_offx;
                    
                    int col=m_colForeground;
                    m_colForeground=0xff0000;
                    paint(g,inpx,inpy,offx,offy,w,h,currentZoom);
                    m_colForeground=col;
                } else
                {   
                    int col=m_col;
                    m_col=0xff0000;
                    paint(g,inpx,inpy,offx,offy,w,h,currentZoom);
                    m_col=col;
                }
                m_offX=saveX;
                m_offY=saveY;
                return;
            }
            // The picture name is taken from the description once and kept for later calls.
            if (imageName==null) imageName=UtilMidp.getImgUrl(description);

            Image icon=null;
            if (imageName!=null)
            {
                icon=IconPool.getImageFromPool("http://mapserver.example/img.php?out=png&sizex=30&url="+UtilMidp.urlEncode(imageName),null,true);
            }
            
            description=UtilMidp.checkString(description);
            address=UtilMidp.checkString(address);
            String tmp=name+"\n"+description+"\n"+address;
            {
                g.fillRoundRect(x-m_offX,y-(m_heightB+m_offY),m_widthB,m_heightB,10,10);
                // The pointer runs from near the anchor to the bubble's bottom edge. The white
                // line drawn at the end covers the outline where the two join.
                g.fillTriangle(x+8,y-8,x+10,y-m_offY,x+15,y-m_offY);

                g.setColor(0);
                g.drawRoundRect(x-m_offX,y-(m_heightB+m_offY),m_widthB,m_heightB,10,10);
                g.drawLine(x+8,y-8,x+10,y-m_offY);
                g.drawLine(x+8,y-8,x+15,y-m_offY);
            }

            int lx=x-m_offX+4;
            int ly=y-(m_offY+m_heightB)+2;
            if (icon!=null)
            {   g.drawImage(icon,lx,ly,Graphics.TOP|Graphics.LEFT);
                ly+=icon.getHeight();
            }
            int nbCarL=(m_widthB-2)/5;
            {
                Font f=g.getFont();
                // Each pass draws one line: the text up to the first newline, or a shorter prefix
                // if that text is wider than the box.
                do {
                    tmp=tmp.trim();
                    int pos=tmp.indexOf((char)10);
                    if (pos==-1) pos=tmp.length();
                    if (f.substringWidth(tmp,0,pos)>m_widthB)
                    {
                        int posTmp;
                        // posTmp stops at the first count whose prefix of posTmp+1 characters no
                        // longer fits, or at the last character.
                        for (posTmp=0;(posTmp+1<tmp.length()) && (f.substringWidth(tmp,0,posTmp+1)<m_widthB);posTmp++)
                        {}
                        pos=posTmp-1;
                        char c;
                        // Walks back to the nearest space, '-', '.' or newline. The line then ends
                        // just before that character, which starts the remainder; a space there is
                        // trimmed on the next pass. If no such character is found, the hard cut of
                        // posTmp-1 characters stays.
                        do {
                            c=tmp.charAt(posTmp--);
                        }
                        while ((c!=(char)10) && (c!=' ') && (c!='-')&& (c!='.') && (posTmp>0));
                        if (posTmp!=0) pos=posTmp+1;
                    }
                
                    g.drawString(tmp.substring(0,pos),lx,ly,Graphics.TOP|Graphics.LEFT);
                    tmp=tmp.substring(pos);
                    ly+=stepy;
                } while ((tmp.length()>0)&&((ly+stepy<(y-m_offY))));
            }
            g.setColor(0xffffff);
            g.drawLine(x+10,y-m_offY,x+15,y-m_offY);
            m_offY=saveY;
        }
    }
    
    public void run()
    {
        isStarted=true;
        HttpConnection cnx=null;
        InputStream is=null;
        try
        {   if ((iconName!=null) && (iconImage==null)) 
            {
                // Polls every 500 ms while more than two downloads are counted.
                while (getNbThreads()>2) { Thread.sleep(500); }
                incNbThreads();
                cnx=(HttpConnection) Connector.open(iconName);
                int rc=cnx.getResponseCode();
                // A non-OK response clears iconName so that paint stops starting new attempts. An
                // exception does the same below.
                if (rc!=HttpConnection.HTTP_OK) iconName=null;
                else
                {
                    is=cnx.openInputStream();
                    iconImage=UtilMidp.createImage(is);
                    // Images wider than 40 pixels are replaced by UtilMidp.getThumbnail with size
                    // 40.
                    if (iconImage.getWidth()>40) iconImage=UtilMidp.getThumbnail(null,0,0,iconImage,40); 
                    if (m_theListener!=null) m_theListener.iconDownloaded(this);
                }
                decNbThreads();
                cnx.close();
            }
        } catch (Exception e)
        {   e.printStackTrace();
            decNbThreads();
            iconName=null;
        } finally
        {   // the stream and the connection are closed on every path
            try { if (is!=null) is.close(); if (cnx!=null) cnx.close(); } catch (Exception e) {}
        }
        isStarted=false;
    }

    public boolean validate()
    {
        // This projects lon and lat to pixels through MapCanvas; the method then resets the bubble
        // size and returns true.
        px=MapCanvas.xFromLon(m_lon);
        py=MapCanvas.yFromLat(m_lat);

        m_widthB=m_defaultWidth;
        m_heightB=m_defaultHeight;
        
        return true;
    }

    public void setLonLat(float inLon,float inLat)
    {
        m_lon=inLon;
        m_lat=inLat;
        validate();
    }

    /**
     * The inverse of setLonLat. The bubble size is left untouched.
     */
    public void setPxPy(int inPx,int inPy)
    {
        px=inPx;
        py=inPy;
        m_lon=MapCanvas.convLon(px);
        m_lat=MapCanvas.convLat(py);
    }

    /**
     * Parses key:value fields split by single '!'. Example: "name:a!!b!lon:2.5" gives name "a!b"
     * and m_lon 2.5. Unknown keys are ignored, and a non-numeric lon, lat or zoom throws
     * NumberFormatException.
     */
    public static OneLoc createFromString(String in)
    {
        int start=0;
        int next;
        OneLoc res=new OneLoc(0,0);
        do
        {
            next=in.indexOf('!',start+1);
            // A doubled '!' is a '!' of the value, not a separator.
            while (next!=-1 && next+1<in.length() && in.charAt(next+1)=='!') next=in.indexOf('!',next+2);
            if (next==-1) next=in.length();
            // A piece with no ':' after start ends parsing and returns the object read so far.
            int keyPos=in.indexOf(':',start+1);
            if (keyPos==-1)
            {
                if (res.validate()==false) return null;
                else                       return res;
            }
            String key=in.substring(start,keyPos);
            String val=unescape(in.substring(keyPos+1,next));
            if (key.equals("name")) res.name=val;
            else
            if (key.equals("lon")) res.m_lon=Float.parseFloat(val);
            else
            if (key.equals("lat")) res.m_lat=Float.parseFloat(val);
            else
            if (key.equals("phone")) res.phoneNum=val;
            else
            if (key.equals("desc")) res.description=val;
            else
            if (key.equals("adr")) res.address=val;
            else
            if (key.equals("zoom")) res.zoom=Integer.parseInt(val);
            else
            if (key.equals("sat")) res.isModeSat=val.equals("true");
            start=next+1;
        } while (start<in.length());
        res.validate();
        return res;
    }
    
    /**
     * Free-form attributes, created on the first setValue. Before that, getValue returns null for
     * any name.
     */
    Hashtable hash=null;
    public void setValue(String name,Object val)
    {
        if (hash==null) hash=new Hashtable();
        hash.put(name,val);
    }
    
    public Object getValue(String name)
    {
        if (hash==null) return null;
        return hash.get(name);
    }
    
    /**
     * Icon, colour and category settings are not written, nor an unset phone number. Each '!' of
     * a text is doubled.
     */
    public String saveToString()
    {
        String res="name:"+escape(name)
        +"!lon:"+m_lon
        +"!lat:"+m_lat
        +"!desc:"+escape(description)
        +"!adr:"+escape(address)
        +(phoneNum!=null ? "!phone:"+escape(phoneNum) : "")
        +"!zoom:"+zoom
        +"!sat:"+isModeSat;
        return res;
    }
    
    /**
     * Example: "a!b" becomes "a!!b"; null stays null.
     */
    static String escape(String s)
    {
        if (s==null) return null;
        StringBuffer res=new StringBuffer();
        for (int i=0;i<s.length();i++)
        {
            res.append(s.charAt(i));
            if (s.charAt(i)=='!') res.append('!');
        }
        return res.toString();
    }

    /**
     * Keeps each '!' and skips the character after it, reversing escape. s must not be null.
     */
    static String unescape(String s)
    {
        StringBuffer res=new StringBuffer();
        for (int i=0;i<s.length();i++)
        {
            res.append(s.charAt(i));
            if (s.charAt(i)=='!') i++;
        }
        return res.toString();
    }

    /**
     * Equality compares the name, the description and the projected px and py, not lon and lat.
     * Two points that project to the same pixel with the same texts are therefore equal.
     */
    public boolean equals(Object obj)
    {
        OneLoc l=(OneLoc) obj;
        if (name.equals(l.name) &&
        (px==l.px) &&
        (py==l.py) &&
        description.equals(l.description)) return true;
        return false;
    }
    
    /**
     * Returns a new location at the given lon and lat with this one's appearance. The name, texts,
     * zoom and listener are not copied.
     */
    public OneLoc clone(float inlon,float inlat)
    {
        OneLoc res=new OneLoc(inlon,inlat);
        res.copyFrom(this);
        return res;
    }
    
    /**
     * The same Image object is shared. The copied bubble size overrides the one validate set.
     */
    public void copyFrom(OneLoc in)
    {
        m_col=in.m_col;
        m_colForeground=in.m_colForeground;
        m_type=in.m_type;
        m_offX=in.m_offX;
        m_offY=in.m_offY;
        iconImage=in.iconImage;
        imageName=in.imageName;
        iconName=in.iconName;
        ima_offx=in.ima_offx;
        ima_offy=in.ima_offy;
        m_widthB=in.m_widthB;
        m_heightB=in.m_heightB;
    }
}
