/*
 * Reads one URL on a new thread for each fetch call, from the MIDlet's resources for res: or over
 * HttpConnection otherwise. The listener hears inputStream, then lineRead for each line if
 * inputStream returned true, then loaded, or else error. setListener must come before fetch,
 * because run calls the listener without a null check.
 */
package net.fenvatro.util;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Reads an http:// URL, or a res:/ URL from the MIDlet's own resources, in a thread of its own,
 * and tells its listener.
 */
public class URLFetcher implements Runnable
{
    String m_url;
    NotifyLoadURL m_listener;

    public URLFetcher(String inUrl)
    {
        m_url=inUrl;
    }

    public void setListener(NotifyLoadURL inListener)
    {
        m_listener=inListener;
    }

    public void fetch()
    {
        new Thread(this).start();
    }

    public void run()
    {
        HttpConnection cnx=null;
        InputStream is=null;
        try
        {
            if (m_url.startsWith("res:"))
            {
                // Strips the four characters of res:, so res:/a.txt reads the resource /a.txt; a
                // missing resource is reported as 404.
                is=getClass().getResourceAsStream(m_url.substring(4));
                if (is==null)
                {
                    m_listener.error(HttpConnection.HTTP_NOT_FOUND);
                    return;
                }
            }
            else
            {
                cnx=(HttpConnection) Connector.open(m_url);
                int status=cnx.getResponseCode();
                if (status!=HttpConnection.HTTP_OK)
                {
                    m_listener.error(status);
                    return;
                }
                is=cnx.openInputStream();
            }
            if (m_listener.inputStream(is,cnx))
            {
                StringBuffer line=new StringBuffer();
                boolean more=true;
                // Each byte becomes one char with no charset decoding; \n ends a line and \r is
                // dropped, so a\r\nb gives the lines a and b.
                for (int c;more && (c=is.read())!=-1;)
                {
                    if (c=='\n')
                    {
                        more=m_listener.lineRead(this,line.toString());
                        line.setLength(0);
                    }
                    else if (c!='\r') line.append((char) c);
                }
                // A last line without \n is still handed over, unless the listener has already
                // asked to stop.
                if (more && line.length()>0) m_listener.lineRead(this,line.toString());
            }
            m_listener.loaded(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception, including one thrown by the listener, ends as error(-1), and loaded
            // is then not called.
            m_listener.error(-1);
        }
        finally
        {
            try { if (is!=null) is.close(); } catch (Exception e) {}
            try { if (cnx!=null) cnx.close(); } catch (Exception e) {}
        }
    }
}
