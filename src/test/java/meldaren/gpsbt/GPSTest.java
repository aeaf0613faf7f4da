/*
 * Tests the Bluetooth GPS end to end against a separate JVM that serves two NMEA sentences over
 * BlueCove's emulated radio. startReceiver launches that process once and blocks until it is
 * ready; stopReceiver destroys it and waits for its exit.
 */
package meldaren.gpsbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import meldaren.Emulator;

/** The Bluetooth GPS against the receiver stand-in, which runs in a process of its own. */
public class GPSTest {

  private static Process receiver;

  @BeforeClass
  public static void startReceiver() throws Exception {
    // RMC gives position, speed, heading, date and time; GGA adds quality, satellites and
    // altitude.
    receiver = Receiver.start("$GPRMC,101530.00,A,4807.0380,N,01131.0000,E,10.0,84.4,150312,,,A*00",
        "$GPGGA,101530.00,4807.0380,N,01131.0000,E,1,08,0.9,545.4,M,46.9,M,,0000*00");
  }

  @AfterClass
  public static void stopReceiver() throws Exception {
    receiver.destroy();
    receiver.waitFor();
  }

  @Test
  public void findConnectReadStopAndReconnect() throws Exception {
    final GPS gps = new GPS();
    gps.searchDevices();
    // Discovery runs in the background; exactly one device, the receiver process, must be found.
    assertTrue(Emulator.waitFor(60000, () -> !gps.isSearchingDevices()));
    assertEquals(1, gps.getBtFriendlyNames().size());
    assertNotNull(gps.getBtFriendlyNames().elementAt(0));

    gps.connect(0);
    // Altitude comes only from GGA, so waiting for it means both sentences were parsed.
    assertTrue(Emulator.waitFor(30000, () -> gps.getData()[GPS.ALT] != null));
    assertEquals(GPS.AVAILABLE, gps.getState());
    String[] d = gps.getData();
    // 4807.0380 N is 48 degrees plus 7.038/60, 48.1173; RMC's 10.0 knots times 1.852 is 18.52
    // km/h; 150312 reads day, month, year.
    assertEquals(48.1173, Double.parseDouble(d[GPS.LAT]), 1e-4);
    assertEquals(11.5167, Double.parseDouble(d[GPS.LON]), 1e-4);
    assertEquals(18.52, Double.parseDouble(d[GPS.SPEED]), 0.01);
    assertEquals("84.4", d[GPS.HEADING]);
    assertEquals("2012-03-15", d[GPS.DATE]);
    assertEquals("10:15:30", d[GPS.TIME]);
    assertEquals("08", d[GPS.NUM_SAT]);
    // The btspp URL lets connect(String) reconnect without a new search.
    String url = gps.getUrl();
    assertTrue(url.startsWith("btspp://"));

    gps.stop();
    // The state changes at once on stop, while the data is cleared shortly after, hence the wait.
    assertEquals(GPS.OUT_OF_SERVICE, gps.getState());
    assertTrue(Emulator.waitFor(5000, () -> gps.getData()[GPS.LAT] == null));

    gps.connect(url);
    assertTrue(Emulator.waitFor(30000, () -> gps.getData()[GPS.LAT] != null));
    assertEquals(GPS.AVAILABLE, gps.getState());
    gps.stop();
  }

  @Test
  public void connectToAnUnknownDeviceFails() {
    GPS gps = new GPS();
    // No search was made, so index 0 names no device and the state falls straight to
    // OUT_OF_SERVICE.
    gps.connect(0);
    assertEquals(GPS.OUT_OF_SERVICE, gps.getState());
  }

  /** Starts the receiver stand-in on the test class path; this JVM joins its emulated radio. */
  public static class Receiver {
    public static Process start(String... sentences) throws Exception {
      File f = Emulator.lines(sentences);
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
          System.getProperty("java.class.path"), "-Dbluecove.stack=emulator",
          "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistry=true",
          "standin.BluetoothGpsReceiver", f.getPath(), "50").redirectErrorStream(true).start();
      // the radio's registry port is free again for the next test JVM, whatever ends this one
      Runtime.getRuntime().addShutdownHook(new Thread(p::destroyForcibly));
      BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
      // Reads the child's merged output until it prints receiver ready; a null line means it
      // exited first.
      for (String line; !"receiver ready".equals(line = out.readLine());) {
        assertFalse("receiver ended", line == null);
      }
      // Set only after the child is ready, so this JVM's BlueCove joins the same emulated radio
      // through the registry on localhost.
      System.setProperty("bluecove.stack", "emulator");
      System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
      return p;
    }
  }
}
