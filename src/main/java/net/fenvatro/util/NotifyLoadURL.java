package net.fenvatro.util;

import java.io.InputStream;

import javax.microedition.io.HttpConnection;

/**
 * What a URLFetcher tells of its URL.
 */
public interface NotifyLoadURL
{
    /**
     * The opened stream (cnx is null for a resource).
     * @return true to have the rest read line by line into lineRead.
     */
    public boolean inputStream(InputStream is,HttpConnection cnx);

    /**
     * @return true to go on reading lines.
     */
    public boolean lineRead(URLFetcher f,String inLine);

    /**
     * Not called after error. It is called when inputStream returned false or lineRead stopped
     * early.
     */
    public void loaded(URLFetcher f);

    /**
     * The HTTP status when it was not 200, or -1 when the URL could not be read.
     */
    public void error(int inErrorCode);
}
