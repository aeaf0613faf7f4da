/*
 * Tests the GPS of gpsint, which reads fixes from the NMEA file named by the location.nmea
 * property. replay writes the sentences to a file, sets the property, records a copy of the data
 * at each listener call and connects; @After stops the GPS and clears the property so each test
 * starts without it.
 */
package meldaren.gpsint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import meldaren.Emulator;

public class GPSTest {

  private GPS gps = new GPS();
  private List<String[]> seen = new ArrayList<String[]>();

  @After
  public void stop() {
    // A test may already have stopped the GPS or never connected; errors are ignored so the
    // property is still cleared.
    try {
      gps.stop();
    } catch (Exception e) {
    }
    System.clearProperty("location.nmea");
  }

  /** Connects to the location stand-in replaying the given sentences; waits for n fixes. */
  private void replay(int n, String... sentences) throws Exception {
    System.setProperty("location.nmea", Emulator.lines(sentences).getPath());
    gps.addGpsListener(new GpsListener() {
      public void gpsChanged() {
        // A clone, so each entry keeps the values of its own notification.
        seen.add(gps.getData().clone());
      }
    });
    gps.connect(null);
    // One second per fix plus three: 7000 ms for n = 4.
    assertTrue(Emulator.waitFor(n * 1000 + 3000, () -> seen.size() >= n));
  }

  @Test
  public void fixFillsEveryField() throws Exception {
    replay(1, "$GPRMC,101530.00,A,4807.0380,N,01131.0000,E,10.0,84.4,150312,,,A*00",
        "$GPGGA,101530.00,4807.0380,N,01131.0000,E,1,08,0.9,545.4,M,46.9,M,2.0,0000*00");
    String[] d = seen.get(0);
    assertEquals(GPS.AVAILABLE, gps.getState());
    assertEquals("2012-03-15", d[GPS.DATE]);
    assertEquals("10:15:30", d[GPS.TIME]);
    assertEquals(48.1173, Double.parseDouble(d[GPS.LAT]), 1e-4);
    assertEquals(11.5167, Double.parseDouble(d[GPS.LON]), 1e-4);
    assertEquals(18.52, Double.parseDouble(d[GPS.SPEED]), 0.01);
    assertEquals(84.4, Double.parseDouble(d[GPS.HEADING]), 0.01);
    assertEquals("545.4", d[GPS.ALT]);
    assertEquals("1", d[GPS.QUALITY]);
    assertEquals("08", d[GPS.NUM_SAT]);
    assertEquals("0.9", d[GPS.HOR_DIL]);
    assertEquals("46.9", d[GPS.GEO_SEP]);
    // AGE is the GGA field after the geoid separation, here 2.0.
    assertEquals("2.0", d[GPS.AGE]);
  }

  @Test
  public void withoutNmeaFileOutOfService() {
    gps.connect(null);
    // With no property set, connect fails at once rather than later.
    assertEquals(GPS.OUT_OF_SERVICE, gps.getState());
    gps.stop();
  }

  @Test
  public void stopEndsTheUpdates() throws Exception {
    replay(1, "$GPRMC,101530.00,A,4807.0380,N,01131.0000,E,10.0,84.4,150312,,,A*00");
    gps.stop();
    int n = seen.size();
    Thread.sleep(2500);
    // No notification may arrive in the 2.5 s after stop.
    assertEquals(n, seen.size());
  }

  @Test
  public void southWestAndMissingSpeedKeptTwiceThenNull() throws Exception {
    String fix = "$GPRMC,101530.00,A,3345.0000,S,07030.0000,W,,,150312,,,A*00";
    // 3345.0000 S is 33 degrees 45 minutes, 33.75, negated for south; 07030.0000 W gives -70.5.
    // Only the first sentence has speed 5.0 knots, 9.26 km/h, and heading 90.0; the third
    // notification still shows them, the fourth shows null.
    replay(4, "$GPRMC,101529.00,A,3345.0000,S,07030.0000,W,5.0,90.0,150312,,,A*00", fix, fix, fix);
    assertEquals(-33.75, Double.parseDouble(seen.get(0)[GPS.LAT]), 1e-9);
    assertEquals(-70.5, Double.parseDouble(seen.get(0)[GPS.LON]), 1e-9);
    assertEquals(9.26, Double.parseDouble(seen.get(2)[GPS.SPEED]), 0.01);
    assertEquals("90.0", seen.get(2)[GPS.HEADING]);
    assertNull(seen.get(3)[GPS.SPEED]);
    assertNull(seen.get(3)[GPS.HEADING]);
    // no GGA sentence: its fields and the altitude are empty
    assertNull(seen.get(3)[GPS.ALT]);
    assertNull(seen.get(3)[GPS.QUALITY]);
  }

  @Test
  public void invalidFixClearsPositionKeepsTime() throws Exception {
    // Status V marks the fix invalid: position and speed become null while the time is still
    // taken.
    replay(1, "$GPRMC,101530.00,V,,,,,,,150312,,,N*00");
    String[] d = seen.get(0);
    assertNull(d[GPS.LAT]);
    assertNull(d[GPS.SPEED]);
    assertEquals("10:15:30", d[GPS.TIME]);
  }
}
