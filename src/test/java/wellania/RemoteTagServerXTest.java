/*
 * Drives RemoteTagServerX with its HTTP thread stopped, so each request stays in the queue as an
 * id, a colon and a URL. The test then answers a request by calling msgArrived with that id. Zone
 * requests carry -1, the two sent tags get 1 and 2, and initConnection uses 0.
 */
package wellania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import meldaren.Emulator;
import meldaren.HttpNet;
import meldaren.Tag;

/** The tag server client's requests and answers, its HTTP queue held still. */
public class RemoteTagServerXTest {

  RemoteTagServerX server;
  Vector queue;

  @Before
  public void create() throws Exception {
    server = new RemoteTagServerX();
    // The private httpNet field is read and stopped, and its runner thread is joined for up to 5
    // s, so its queue fills but is never sent.
    HttpNet net = (HttpNet) Emulator.field(server, "httpNet");
    net.stop();
    ((Thread) Emulator.field(net, "runner")).join(5000);
    queue = net.getQueue();
    server.setURL("http://tags.example/tags");
    // The first value is the request radius, as the r=5800 in the queued URL shows.
    server.setPZ(5800, 5300, 300);
  }

  @Test
  public void zoneRequestsCollapseAndAnswersFillTheZone() throws Exception {
    assertEquals(0, server.get(47.3769, 8.5417, 300).size());
    // The queued URL carries the position last asked for by get, 47.3769/8.5417, not the 47.0/8.0
    // given here, and only one request is queued.
    server.requestTags(47.0, 8.0);
    assertEquals(1, queue.size());
    assertEquals("-1:http://tags.example/tags?lat=47.3769&lon=8.5417&r=5800", queue.elementAt(0));
    assertFalse(server.isFresh(47.3769, 8.5417, 300, 10));

    // Fountain lies 0.00045 degrees north, about 50 m, and Castle 0.045 degrees, about 5 km, so
    // only Fountain is within the 300 m radius of get.
    server.msgArrived(-1, "OK\r\n47.37735\t8.5417\tFountain\r\n47.4219\t8.5417\tCastle\r\n");
    assertTrue(server.isFresh(47.3769, 8.5417, 300, 10));
    Vector near = server.get(47.3769, 8.5417, 300);
    assertEquals(1, near.size());
    assertEquals("Fountain", ((Tag) near.elementAt(0)).getContent());
    assertNull(server.getMessage());
    // no new request while the zone is fresh and near
    assertEquals(1, queue.size());
    server.updatePZ();
    assertFalse(server.isFresh(47.3769, 8.5417, 300, 10));
  }

  @Test
  public void sentTagsCountUntilAnsweredAndMessagesComeOnce() {
    server.set(47.5, 8.25, "Kiosk & bar");
    server.set(47.5, 8.25, "Kiosk & bar");
    assertEquals(2, queue.size());
    // The set URL encodes the tab-separated tag with tabs as %09, the space as + and & as %26, and
    // writes coordinates with five decimals.
    assertEquals("1:http://tags.example/tags?set=47.50000%098.25000%09Kiosk+%26+bar",
        queue.elementAt(0));
    assertEquals(2, server.getNbUnsent());
    // Each answer to a sent tag's id lowers the unsent count by one, whether it says OK or ERR.
    server.msgArrived(1, "OK\n");
    assertEquals(1, server.getNbUnsent());
    server.msgArrived(2, "ERR\tThe tag was not understood\n");
    assertEquals(0, server.getNbUnsent());
    // An error answer is kept without its newline and handed out once.
    assertEquals("ERR\tThe tag was not understood", server.getMessage());
    assertNull(server.getMessage());

    server.msgArrived(-1, "KO server full\n");
    assertEquals("KO server full", server.getMessage());
    // A KO answer to a zone request leaves the zone stale.
    assertFalse(server.isFresh(47.5, 8.25, 300, 10));
    server.initConnection();
    // initConnection queues id 0 with the bare server URL.
    assertEquals("0:http://tags.example/tags", queue.lastElement());
  }

  @Test
  public void tagTextRoundTrip() {
    // A tag's text is latitude, longitude and content separated by tabs, and toString writes both
    // numbers with five decimals.
    Tag tag = new Tag("47.5\t-8.25\tA b");
    assertEquals("A b", tag.getContent());
    assertEquals(-8.25, tag.getLon(), 0);
    assertEquals("47.50000\t-8.25000\tA b", tag.toString());
    assertEquals(tag.toString(), new Tag(tag.toString()).toString());
  }
}
