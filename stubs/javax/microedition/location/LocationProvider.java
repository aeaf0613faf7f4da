package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for JSR-179 (the phone's own GPS device). The device replays the NMEA file named by
 * the system property "location.nmea": each RMC sentence with the GGA sentence after it is one
 * fix, handed to the listener every interval seconds, from the start again after the last one.
 * Without that property no provider meets any criteria, and getInstance answers null.
 */
public class LocationProvider {

  public static final int AVAILABLE = 1;
  public static final int TEMPORARILY_UNAVAILABLE = 2;
  public static final int OUT_OF_SERVICE = 3;

  private final List<Location> fixes;
  private volatile Thread replay;

  private LocationProvider(List<Location> fixes) {
    this.fixes = fixes;
  }

  public static LocationProvider getInstance(Criteria criteria) throws LocationException {
    String file = System.getProperty("location.nmea");
    if (file == null) {
      return null;
    }
    List<Location> fixes = new ArrayList<Location>();
    try (BufferedReader in = new BufferedReader(new FileReader(file))) {
      String rmc = null;
      for (String line; (line = in.readLine()) != null;) {
        if (line.startsWith("$GPRMC")) {
          if (rmc != null) {
            fixes.add(new Location(rmc, null));
          }
          rmc = line;
        } else if (line.startsWith("$GPGGA") && rmc != null) {
          fixes.add(new Location(rmc, line));
          rmc = null;
        }
      }
      if (rmc != null) {
        fixes.add(new Location(rmc, null));
      }
    } catch (IOException e) {
      throw new LocationException(e.toString());
    }
    if (fixes.isEmpty()) {
      throw new LocationException("no fix in " + file);
    }
    return new LocationProvider(fixes);
  }

  public int getState() {
    return AVAILABLE;
  }

  /**
   * Replaces the listener; null stops the fixes. An interval of -1 means the default, one second.
   */
  public synchronized void setLocationListener(final LocationListener listener, int interval,
      int timeout, int maxAge) {
    replay = null;
    if (listener == null) {
      return;
    }
    final long period = (interval > 0 ? interval : 1) * 1000L;
    replay = new Thread() {
      public void run() {
        for (int i = 0; replay == this; i = (i + 1) % fixes.size()) {
          listener.locationUpdated(LocationProvider.this, fixes.get(i));
          try {
            Thread.sleep(period);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    };
    replay.setDaemon(true);
    replay.start();
  }

  /** Aborts the pending getLocation calls; this stand-in has none, and the listener stays. */
  public synchronized void reset() {
  }
}
