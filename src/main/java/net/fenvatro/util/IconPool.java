package net.fenvatro.util;

import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Icons by URL, each downloaded once.
 */
public class IconPool
{
    static Hashtable pool=new Hashtable();
    /**
     * URLs whose background download has started. Entries are never removed, so a failed URL is
     * not tried in the background again.
     */
    static Hashtable loading=new Hashtable();

    /**
     * Loads the icon now.
     * @return the icon, or null when it can't be had.
     */
    public static Image getImageFromPool(String url)
    {
        // A failure is not cached, so each blocking call tries again.
        Image res=(Image) pool.get(url);
        if (res==null)
        {
            res=load(url);
            if (res!=null) pool.put(url,res);
        }
        return res;
    }

    /**
     * With later, returns the icon only when it is in the pool already; else it is downloaded in
     * the background and toRepaint, when given, is repainted once it is there.
     */
    public static Image getImageFromPool(final String url,final Canvas toRepaint,boolean later)
    {
        // The blocking form downloads on the caller's thread.
        if (!later) return getImageFromPool(url);
        Image res=(Image) pool.get(url);
        // put returns null only for the first call with this URL, so at most one thread starts per
        // URL.
        if (res==null && loading.put(url,url)==null)
        {
            new Thread()
            {
                public void run()
                {
                    getImageFromPool(url);
                    // Repaints even when the download failed.
                    if (toRepaint!=null) toRepaint.repaint();
                }
            }.start();
        }
        return res;
    }

    static Image load(String url)
    {
        HttpConnection cnx=null;
        try
        {
            cnx=(HttpConnection) Connector.open(url);
            if (cnx.getResponseCode()!=HttpConnection.HTTP_OK) return null;
            return UtilMidp.createImage(cnx.openInputStream());
        }
        catch (Exception e)
        {
            System.out.println("IconPool: "+e);
            return null;
        }
        finally
        {
            try { if (cnx!=null) cnx.close(); } catch (Exception e) {}
        }
    }
}
