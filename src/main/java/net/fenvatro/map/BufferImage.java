package net.fenvatro.map;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * The tile cache and loader that MapCanvas draws from. Each instance is one tile of the buffer;
 * the statics hold the buffer and its loader thread.
 *
 * A tile is asked for by its origin in pixels of its zoom level (a multiple of the tile size), the
 * zoom (0 closest, 17 the whole world in 256 pixels), numSat (provider * 2, plus 1 for satellite:
 * 0..7 for Google, MSN, Ask and Yahoo, 8..9 for the custom overlay) and the tile size.
 *
 * state: 0 loaded, 1 loaded and lent to a finer zoom level, 2 waiting for its download,
 * 4 not available (ima is then a blank image).
 */
public class BufferImage implements Runnable
{
    public Image ima=null;
    /**
     * A new tile starts out waiting for its download.
     */
    public int state=2;

    /**
     * Plain holder for one tile's pixel offset and size, with no behaviour.
     */
    static class TileToLoad
    {
        int offx;
        int offy;
        int size;
    }

    TileToLoad tile=new TileToLoad();
    int zoom;
    int numSat;
    long lastUse;

    /**
     * Cap on all tiles in the buffer, loaded or not.
     */
    public static int m_nbIma=24;
    /**
     * Cap on the tiles waiting for download.
     */
    static int m_nbVisible=24;
    public static boolean m_useProxy=true;
    public static boolean m_modePacked=true;
    public static boolean m_useRMS=false;
    public static boolean m_doNotUseNetwork=false;
    public static MapCustomOverlay m_customOverlay=null;
    public static int m_dataDownloadCounter=0;
    public static String GOOGLE_SAT_VERSION="1";
    public static String GOOGLE_MAP_VERSION="1";

    static final String[] PROVIDERS={"google","msn","ask","yahoo"};

    static Vector buffer=new Vector();
    static BufferImageListener listener=null;
    static Thread loader=null;
    static long useCounter=0;

    public static void setImageListener(BufferImageListener inListener)
    {
        listener=inListener;
    }

    /**
     * Starts the loader thread once.
     */
    public static synchronized void initBuffer()
    {
        if (loader==null)
        {
            // The thread's Runnable is a bare instance; run uses only the statics.
            loader=new Thread(new BufferImage());
            loader.start();
        }
    }

    public static synchronized void stop()
    {
        // run stops once loader no longer points at its own thread. notifyAll wakes it from its
        // wait so it ends at once, not up to a second later. A download already under way finishes
        // first.
        loader=null;
        BufferImage.class.notifyAll();
    }

    /**
     * Forgets the tiles still waiting for their download; loaded tiles stay for resampling.
     */
    public static synchronized void cleanBuffer()
    {
        // Runs backwards so removals don't skip elements.
        for (int i=buffer.size()-1;i>=0;i--)
        {
            if (((BufferImage) buffer.elementAt(i)).state==2) buffer.removeElementAt(i);
        }
    }

    public static synchronized void setBufferSize(int inSize)
    {
        m_nbIma=inSize;
        while (buffer.size()>m_nbIma) buffer.removeElement(oldest(false));
    }

    /**
     * At most this many tiles wait for download; an older waiting one makes room for a new one.
     */
    public static synchronized void setVisibleSize(int inSize)
    {
        m_nbVisible=inSize;
    }

    public static synchronized int getPending()
    {
        int res=0;
        for (int i=0;i<buffer.size();i++)
        {
            if (((BufferImage) buffer.elementAt(i)).state==2) res++;
        }
        return res;
    }

    public static BufferImage getImage(int px,int py,int zoom,int numSat,int size)
    {
        return getImage(px,py,zoom,numSat,size,true);
    }

    /**
     * @param load when false, only a tile already in the buffer is returned, or null.
     */
    public static synchronized BufferImage getImage(int px,int py,int zoom,int numSat,int size,boolean load)
    {
        for (int i=0;i<buffer.size();i++)
        {
            BufferImage b=(BufferImage) buffer.elementAt(i);
            // All five keys must match; the same tile at another size is a different entry.
            if (b.tile.offx==px && b.tile.offy==py && b.zoom==zoom && b.numSat==numSat && b.tile.size==size)
            {
                b.lastUse=++useCounter;
                return b;
            }
        }
        if (!load) return null;
        // Drops the least recently asked waiting tile, so the tiles asked last get downloaded. A
        // dropped tile the loader already picked still finishes, outside the buffer.
        if (getPending()>=m_nbVisible) buffer.removeElement(oldest(true));
        // Then evicts the least recently used tile of any state.
        if (buffer.size()>=m_nbIma) buffer.removeElement(oldest(false));
        BufferImage b=new BufferImage();
        b.tile.offx=px;
        b.tile.offy=py;
        b.tile.size=size;
        b.zoom=zoom;
        b.numSat=numSat;
        b.lastUse=++useCounter;
        buffer.addElement(b);
        // Wakes the loader at once for the new tile.
        BufferImage.class.notifyAll();
        return b;
    }

    /**
     * The least recently used tile, among the waiting ones only when onlyPending.
     */
    static BufferImage oldest(boolean onlyPending)
    {
        BufferImage res=null;
        for (int i=0;i<buffer.size();i++)
        {
            BufferImage b=(BufferImage) buffer.elementAt(i);
            if ((!onlyPending || b.state==2) && (res==null || b.lastUse<res.lastUse)) res=b;
        }
        return res;
    }

    public static synchronized void dumpState()
    {
        System.out.println("BufferImage: "+buffer.size()+"/"+m_nbIma+" tiles, "+getPending()
            +" pending, "+m_dataDownloadCounter+" bytes loaded");
        for (int i=0;i<buffer.size();i++)
        {
            BufferImage b=(BufferImage) buffer.elementAt(i);
            System.out.println(" "+b.getUrl()+" state:"+b.state);
        }
    }

    /**
     * The URL of this tile: the overlay's own, the proxy script at the tile size, or the
     * provider's 256-pixel tile.
     */
    String getUrl()
    {
        // Example: offx 512 at size 256 gives column 2; zoom 0 gives z 17.
        int x=tile.offx/tile.size;
        int y=tile.offy/tile.size;
        int z=17-zoom;
        boolean sat=(numSat&1)==1;
        // Example: numSat 5 is provider 2 ("ask"), satellite.
        int provider=numSat/2;
        if (provider>=PROVIDERS.length)
        {
            // Null without an overlay. load then fails on it and marks the tile not available.
            return m_customOverlay==null ? null : m_customOverlay.getTileUrl(x,y,z);
        }
        String where=m_useProxy ? "http://mapproxy.example/tile.php?"
            : "http://tiles."+PROVIDERS[provider]+".example/tile?";
        String res=where+"p="+PROVIDERS[provider]+"&t="+(sat ? "sat" : "map")+"&x="+x+"&y="+y+"&z="+z+"&size="+tile.size;
        if (provider==0) res+="&v="+(sat ? GOOGLE_SAT_VERSION : GOOGLE_MAP_VERSION);
        return res;
    }

    /**
     * The loader: downloads the most recently asked waiting tile, and tells the listener.
     */
    public void run()
    {
        Thread me=Thread.currentThread();
        while (loader==me)
        {
            BufferImage next=null;
            synchronized (BufferImage.class)
            {
                // With the network off no tile is picked, and the loader only wakes each second.
                if (!m_doNotUseNetwork)
                {
                    for (int i=0;i<buffer.size();i++)
                    {
                        BufferImage b=(BufferImage) buffer.elementAt(i);
                        // The highest lastUse wins, so the tiles of the current view come before
                        // older ones.
                        if (b.state==2 && (next==null || b.lastUse>next.lastUse)) next=b;
                    }
                }
                if (next==null)
                {
                    try { BufferImage.class.wait(1000); } catch (InterruptedException e) {}
                    continue;
                }
            }
            // Downloads outside the lock so getImage is not blocked meanwhile.
            next.load();
            // Runs on the loader thread, for failed tiles too.
            if (listener!=null) listener.imageLoaded(next);
        }
    }

    void load()
    {
        HttpConnection cnx=null;
        try
        {
            cnx=(HttpConnection) Connector.open(getUrl());
            // A status other than 200 goes to the catch like any failure.
            if (cnx.getResponseCode()!=HttpConnection.HTTP_OK) throw new Exception("HTTP "+cnx.getResponseCode());
            InputStream in=cnx.openInputStream();
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            byte[] buf=new byte[1024];
            for (int n;(n=in.read(buf))>0;) out.write(buf,0,n);
            in.close();
            byte[] data=out.toByteArray();
            m_dataDownloadCounter+=data.length;
            ima=Image.createImage(data,0,data.length);
            state=0;
        }
        catch (Exception e)
        {
            System.out.println("BufferImage.load: "+e);
            // A blank image of the tile size, so a drawn tile always has an image.
            ima=Image.createImage(tile.size,tile.size);
            state=4;
        }
        finally
        {
            try { if (cnx!=null) cnx.close(); } catch (Exception e) {}
        }
    }
}
