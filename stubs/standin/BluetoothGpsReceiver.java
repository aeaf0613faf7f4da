package standin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Stand-in for the Bluetooth GPS receiver (a device). On BlueCove's emulated radio it offers a
 * serial port service (UUID 0x1101) and replays an NMEA file to each client, one line every
 * given milliseconds, from the start again after the last line; a client that goes away ends
 * only its own replay. What a client writes (the $PSRF103 lines) is read and dropped.
 *
 * Usage: java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost
 *   [-Dbluecove.emu.rmiRegistry=true] standin.BluetoothGpsReceiver NMEA-FILE [MS-PER-LINE]
 */
public class BluetoothGpsReceiver {

  public static void main(String[] args) throws Exception {
    final List<String> lines = new ArrayList<String>();
    try (BufferedReader in = new BufferedReader(new FileReader(args[0]))) {
      for (String line; (line = in.readLine()) != null;) {
        if (line.startsWith("$")) {
          lines.add(line + "\r\n");
        }
      }
    }
    final long pause = args.length > 1 ? Long.parseLong(args[1]) : 500;
    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
    StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector
        .open("btspp://localhost:1101;name=GPS");
    System.out.println("receiver ready");
    for (;;) {
      final StreamConnection client = notifier.acceptAndOpen();
      new Thread() {
        public void run() {
          replay(client, lines, pause);
        }
      }.start();
    }
  }

  static void replay(StreamConnection client, List<String> lines, long pause) {
    try {
      final InputStream in = client.openInputStream();
      Thread drain = new Thread() {
        public void run() {
          try {
            while (in.read() >= 0) {
            }
          } catch (IOException e) {
          }
        }
      };
      drain.setDaemon(true);
      drain.start();
      OutputStream out = client.openOutputStream();
      for (int i = 0;; i = (i + 1) % lines.size()) {
        out.write(lines.get(i).getBytes("US-ASCII"));
        out.flush();
        Thread.sleep(pause);
      }
    } catch (Exception e) {
      // the client went away
    } finally {
      try {
        client.close();
      } catch (IOException e) {
      }
    }
  }
}
