/*
 * Tests the static tile buffer of BufferImage with no loader running, so tiles stay in state 2,
 * waiting, unless a test sets them. The 5-argument getImage creates a missing tile, and the
 * 6-argument form with false only looks one up. They check the keys, least-recently-used eviction,
 * the pending count and its cap, how cleaning treats loaded and waiting tiles, tile URLs by
 * provider, proxy and overlay, and the MapCanvas coordinate conversions.
 */
package net.fenvatro.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tile buffer's keys, states and pending count, with no loader running. */
public class BufferImageTest {

  @Test
  public void tilesAreKeptByKeyAndTheOldestMakesRoom() {
    // Room for two tiles, and at most two may wait at once.
    BufferImage.setBufferSize(2);
    BufferImage.setVisibleSize(2);
    // The key is x, y, zoom, numSat and size. A new tile starts in state 2, waiting for its
    // download.
    BufferImage a = BufferImage.getImage(0, 0, 5, 0, 128);
    assertEquals(2, a.state);
    assertTrue(a == BufferImage.getImage(0, 0, 5, 0, 128));
    // A different numSat or zoom is a different key, so the lookup without creation finds nothing.
    assertNull(BufferImage.getImage(0, 0, 5, 1, 128, false));
    assertNull(BufferImage.getImage(0, 0, 6, 0, 128, false));
    BufferImage b = BufferImage.getImage(128, 0, 5, 0, 128);
    // Both a and b are waiting, so the pending count is 2.
    assertEquals(2, BufferImage.getPending());
    a.state = 0;
    b.state = 0;
    // Touching a makes b the least recently used tile before c is added.
    BufferImage.getImage(0, 0, 5, 0, 128);
    // full: the least recently used tile, b, makes room
    BufferImage c = BufferImage.getImage(256, 0, 5, 0, 128);
    assertNull(BufferImage.getImage(128, 0, 5, 0, 128, false));
    assertTrue(a == BufferImage.getImage(0, 0, 5, 0, 128, false));
    // Only c is still waiting, so the pending count is 1.
    assertEquals(1, BufferImage.getPending());

    // cleaning forgets only what waits for its download
    BufferImage.cleanBuffer();
    assertEquals(0, BufferImage.getPending());
    assertNull(BufferImage.getImage(256, 0, 5, 0, 128, false));
    assertTrue(a == BufferImage.getImage(0, 0, 5, 0, 128, false));

    // no more tiles wait than can be visible
    BufferImage.setBufferSize(10);
    BufferImage.setVisibleSize(1);
    // With a visible size of 1, a second waiting tile takes the place of the first, so the pending
    // count stays 1 and the older request is gone.
    BufferImage.getImage(0, 128, 5, 0, 128);
    BufferImage.getImage(128, 128, 5, 0, 128);
    assertEquals(1, BufferImage.getPending());
    assertNull(BufferImage.getImage(0, 128, 5, 0, 128, false));
    assertTrue(c != null);
  }

  @Test
  public void urlsNameProviderModeAndTile() {
    BufferImage.m_useProxy = false;
    // Tiles are 128 px, so 384, 256 is tile x 3, y 2, and zoom 10 is z 7 as 17 minus the zoom.
    // numSat 3 has mode bit 1 and 1 above it, and gives the sat tile of the first URL.
    BufferImage t = BufferImage.getImage(384, 256, 10, 3, 128);
    assertEquals("http://tiles.msn.example/tile?p=msn&t=sat&x=3&y=2&z=7&size=128", t.getUrl());
    // Through the proxy the URL goes to the proxy script and carries GOOGLE_MAP_VERSION as v. Zoom
    // 17 gives z 0, and x 128 gives tile 1.
    BufferImage.m_useProxy = true;
    BufferImage.GOOGLE_MAP_VERSION = "w2.99";
    assertEquals("http://mapproxy.example/tile.php?p=google&t=map&x=1&y=0&z=0&size=128&v=w2.99",
        BufferImage.getImage(128, 0, 17, 0, 128).getUrl());
    // A custom overlay builds the whole URL itself from tile x, y and z. numSat 9 selects it, with
    // the same 3, 2, 7 as above.
    BufferImage.m_customOverlay = new MapCustomOverlay() {
      public boolean isTransparent() {
        return true;
      }

      public String getTileUrl(int x, int y, int zoom) {
        return "http://overlay.example/" + zoom + "/" + x + "/" + y + ".png";
      }
    };
    assertEquals("http://overlay.example/7/3/2.png",
        BufferImage.getImage(384, 256, 10, 9, 128).getUrl());
  }

  @Test
  public void coordinatesConvertBothWays() {
    // The world is 2^25 px wide at the finest level, so longitude 0 and latitude 0 both sit at
    // 2^24 = 16777216, and -180 is at 0.
    assertEquals(16777216, MapCanvas.xFromLon(0));
    assertEquals(0, MapCanvas.xFromLon(-180));
    assertEquals(16777216, MapCanvas.yFromLat(0));
    assertTrue(MapCanvas.yFromLat(47.37f) < 16777216);
    // Latitude is clamped near the poles, so 89 and 90 give the same y.
    assertEquals(MapCanvas.yFromLat(89), MapCanvas.yFromLat(90));
    assertEquals(8.5417f, MapCanvas.convLon(MapCanvas.xFromLon(8.5417f)), 1e-4f);
    assertEquals(47.3769f, MapCanvas.convLat(MapCanvas.yFromLat(47.3769f)), 1e-4f);
    assertEquals(-33.9f, MapCanvas.convLat(MapCanvas.yFromLat(-33.9f)), 1e-4f);
  }
}
