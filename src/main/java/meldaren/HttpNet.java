package meldaren;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HttpNet
 */
public class HttpNet implements Runnable {

  private HttpNetListener listener;
  private Vector queue;
  private Thread runner;
  private boolean stop;

  /**
   * HttpNet()
   * Start a thread
   *
   * @param listener
   */
  public HttpNet(HttpNetListener listener) {
    this.listener = listener;
    queue = new Vector();
    stop = false;
    runner = new Thread(this);
    runner.start();
  }

  /**
   * Methode stop()
   * Stop the thread
   */
  public void stop() {
    stop = true;
  }

  /**
   * Methode doGet(int id, String url)
   * Put an HTTP-GET message into the queue.
   *
   * @param id
   * @param url
   */
  public void doGet(int id, String url) {
    // For negative ids, a request with the same id still waiting in the queue is kept and the new
    // one is dropped; positive ids are always queued.
    // The queue is held while it is searched, so the worker cannot remove its head meanwhile.
    synchronized (queue) {
      if (id < 0) {
        for (int i=queue.size()-1; i>=0; i--) {
          String q = (String)queue.elementAt(i);
          if (q.substring(0,q.indexOf(":")).equals(""+id)) return;
        }
      }
      queue.addElement(""+id+":"+url);
    }
  }

  /**
   * Methode getQueue()
   * Get the message-queue.
   *
   * @return
   */
  public Vector getQueue() {
    // The live queue is returned, not a copy; callers can change what is pending.
    return queue;
  }

  /**
   * Methode run()
   */
  public void run() {
    while (!stop) {
      // The queue is polled every 500 ms and requests run one at a time in FIFO order.
      try { Thread.sleep(500); } catch (InterruptedException ie) {}
      if (queue.size() == 0) continue;
      String request = (String)queue.elementAt(0);
      int id = Integer.parseInt(request.substring(0,request.indexOf(":")));
      String url = request.substring(request.indexOf(":")+1);
      HttpConnection hc = null;
      DataInputStream dis = null;
      try {
        // Redirect responses are followed until a response that is not a redirect arrives; there
        // is no hop limit.
        for (;;) {
          hc = (HttpConnection)Connector.open(url);
          int response = hc.getResponseCode();
          if (response == HttpConnection.HTTP_MOVED_PERM ||
              response == HttpConnection.HTTP_MOVED_TEMP ||
              response == HttpConnection.HTTP_SEE_OTHER ||
              response == HttpConnection.HTTP_TEMP_REDIRECT) {
            url = hc.getHeaderField("Location");
            // Relative Location values are made absolute here using the host and port of the
            // current connection.
            if (url != null && url.startsWith("/")) {
              url = "http://"+hc.getHost()+':'+hc.getPort()+url;
            }
            hc.close();
          }
          else break;
        }
        long len = hc.getLength();
        dis = new DataInputStream(hc.openInputStream());
        byte[] b = readBody(dis, len);
        // The body is decoded with the platform default encoding.
        listener.msgArrived(id,new String(b));
        // The entry is removed only after the listener returns, so a failure anywhere before that
        // keeps the request in the queue.
        queue.removeElement(request);
      }
      catch (Exception e) {
        // The request is tried again after the others waiting behind it; one that cannot be opened
        // at all (a malformed URL or an unknown protocol) is dropped and its error handed on.
        queue.removeElement(request);
        if (e instanceof IllegalArgumentException || e instanceof ConnectionNotFoundException) {
          listener.msgArrived(id,"ERR\t"+e);
        }
        else queue.addElement(request);
      }
      finally {
        try {
          if (dis != null) dis.close();
          if (hc != null)  hc.close();
        }
        catch (IOException e) {}
      }
    }
  }

  /**
   * Methode readBody(InputStream in, long length)
   * Read the body in chunks; a negative length reads until end of stream.
   *
   * @param in
   * @param length
   * @return
   */
  private static byte[] readBody(InputStream in, long length) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    long remaining = length;
    while (length < 0 || remaining > 0) {
      // Reads at most 1024 bytes per call; with a known length the last call asks only for the
      // rest, for example 2500 bytes are read as 1024, 1024 and 452.
      int max = (length < 0 || remaining > buf.length) ? buf.length : (int)remaining;
      int n = in.read(buf, 0, max);
      if (n < 0) {
        if (length < 0) break;
        // A stream that ends before the announced length is reported as EOFException.
        throw new EOFException();
      }
      out.write(buf, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }
}
