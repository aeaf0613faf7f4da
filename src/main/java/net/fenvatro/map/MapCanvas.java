/*
 * Displays a tiled map on a MIDP canvas centred on the world point px/py. Longitude -180..180 maps
 * to 0..2^25, latitude maps to a Mercator value centred on 2^24, and one screen pixel covers
 * 2^zoom world units. paint walks the visible tile grid through drawSquare, which takes tiles from
 * BufferImage or falls back to a rescaled coarser tile or a placeholder. It then layers tracks,
 * the GPS trail, places, indicators and buttons on top. Key, pointer and GPS callbacks change
 * centre, zoom, provider and selection and request repaints; init must run once to register with
 * BufferImage and start the one-second helper thread.
 */
package net.fenvatro.map;

import henson.midp.Float11;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.fenvatro.util.UtilMidp;

public class MapCanvas extends Canvas implements Runnable, OneLocListener,
    BufferImageListener {
  /**
   * Top-left corner of the drawing area inside the canvas; paint clips to offx, offy, width,
   * height, so setClipRect can confine the map to part of the screen.
   */
  protected int offx = 0;
  protected int offy = 0;
  protected int width;
  protected int height;
  Image ima = null;
  String toLoad = null;
  MapCanvasListener m_listener;
  /**
   * Factor of 180 used by convLon when turning world x back into degrees.
   */
  static Float F180 = new Float(180);
  static Float F1 = new Float(1);
  /**
   * Scratch rows reused by drawImage across calls: datas holds one source row, datad the scaled
   * row, and array maps each destination column to a source column. Each is reallocated only when
   * the length it needs changes.
   */
  int[] datas = null;
  int[] datad = null;
  int[] array = null;

  // List of lat/lon within an int.
  // posY = segments[i*2], posX = segments[i*2+1]
  // Ends with a -1 value.
  public int[] m_segments = null;

  //  List of recorded GPS location ~100
  public int[] m_gpsSegments = null;
  /**
   * Capacity of m_gpsSegments in points; the array holds twice this many ints as (py, px) pairs.
   */
  static final int MAX_GPS_SEGMENTS = 100;
  /**
   * Slot in m_gpsSegments that the next valid fix writes to; setLoc advances it.
   */
  int posInSeg = 0;
  /**
   * Stamp of the fix that last advanced posInSeg.
   */
  long lastGPSStamp = 0;

  /**
   * Current selection; setSelectedLoc changes it so that tracks holding the place are told.
   */
  public OneLoc currentSel = null;

  // List of OneLoc to display
  public Vector listPlaces = new Vector();

  // Additional list of OneLoc to display
  public Vector m_listMyPlaces = new Vector();

  // Current center of display.
  protected int px = 8388608;
  /**
   * World coordinates of the screen centre; both start at 2^23 and the constructor replaces them.
   */
  protected int py = 8388608;
  /**
   * Full tile side in pixels, used as sizeScr when the proxy is off.
   */
  final protected static int size = 256;
  /**
   * Tile side given to setTileSize; it becomes sizeScr only in proxy mode.
   */
  static int m_sizeScr = 128;
  /**
   * Tile side in pixels that paint steps by and drawSquare aligns to.
   */
  protected static int sizeScr = 128;
  /**
   * Zoom acts as a shift, pixel = world / 2^zoom. At 17 the whole 2^25 width spans 256 pixels, one
   * full tile, and each step down doubles the detail.
   */
  protected int zoom = 17;
  private Font fontRef; // Font used for buttons reference size
  /** Default mode is Map (vs. Satellite mode) */
  public boolean m_modeSat = false;
  public boolean m_drawLon = false;
  public boolean m_displayCenterArrow = false;
  public boolean m_displaySize = true;
  public boolean m_useUSMetrics = false;
  /**
   * Provider indexes; drawSquare combines them with m_modeSat into numSat, and the maps array
   * lists display names in the same order.
   */
  public final static int SAT_GOOGLE = 0;
  public final static int SAT_MSN = 1;
  public final static int SAT_ASK = 2;
  public final static int SAT_YAHOO = 3;
  /**
   * Static, so the chosen provider is shared by every MapCanvas instance.
   */
  protected static int m_curSat = SAT_GOOGLE;

  // Size of the side of the center indicator rectangle.
  final static int SIZE_INDICATOR = 20;
  private String zoomStr = "";
  private final double miles = 1609.347;
  private String infoOnScreen;
  public oneGPSPos m_lastLocation;
  public boolean m_autoPositionningEnabeld;

  /**
   * Target zoom while the keyboard zoom box is shown; setZoom and stopZooming bring it back in
   * line with zoom.
   */
  private int requestedZoom; // Requested zoom.
  private boolean zoomingMode; // Shall we add a keyboard zoom.
  /**
   * Centre of the zoom box in screen pixels, relative to offx/offy.
   */
  private int zpx, zpy; // Position of the zoom box.

  // Where shall we try to display a resampled image when we do not have the correct zoom.
  public boolean m_useResampledImages = true;
  /**
   * Set when the zoom value grows, that is when the view widens. For the next second drawSquare
   * skips rescaled fallbacks, and run repaints once that second has passed.
   */
  private long lastZoomTimeStamp = 0;

  /**
   * Target place: drawDirectiontoWayPoint, getDist and getCourseToTarget all measure towards it.
   */
  public OneLoc wayPoint = null;
  public boolean m_modeShortkey;
  /**
   * When true, setLoc recentres the map on each GPS fix; panning with the arrow keys turns it off.
   */
  public boolean m_autoTrack = true;
  public boolean m_record;
  public boolean m_pause;
  /**
   * Large plain and bold fonts used for the speed readout in paintGPSPos.
   */
  private static Font fonts = null;
  private static Font fontb = null;
  /**
   * Font height of the last paint, shared with drawBottomIndicators and the scale bar layout.
   */
  private static int fonth;
  private boolean m_fullScreen = true;
  public final static int ST_NORMAL = 0;
  public final static int ST_ZOOM = 1;
  public final static int ST_MOVE_PIN = 2;
  /**
   * Tracks whose waypoints and lines are drawn; displayTrack leaves only one track in it.
   */
  private Vector m_listTrack = new Vector();
  private Vector m_tracks = new Vector();
  public static int m_state = ST_NORMAL;
  /**
   * Track that receives fixes while recording; key '4' in short-key mode creates it when recording
   * is switched on.
   */
  Track curSavedTrack;
  /**
   * Lines of the short-key help box drawn by paintMenu; entry n describes key 'n' in
   * keyPressedImpl.
   */
  protected String[] menus = {"Extended Menu:",
      "'1' Enable/Dis Lat/Lon", "'2' Enable Scale Bar",
      "'3' Center to GPS pos (GPS)", "'4' Record (GPS)", "'5' Pause",
      "'6' Do not use network"};
  /**
   * Extra line drawn at the lower left; displayTrack sets it to the track name.
   */
  public String m_moreInfo;
  /**
   * Provider display names, indexed by m_curSat.
   */
  private static String[] maps = {"Google", "MSN", "Ask.com", "Yahoo"};
  /**
   * When true, paint shows the downloaded amount below the top-left text.
   */
  public boolean m_drawConsumption;
  public int id; // Useful to keep in track with a map...

  /**
   * Registers this canvas for imageLoaded callbacks, prepares the tile buffer and starts run on a
   * new thread; stop ends both.
   */
  public void init() {
    BufferImage.setImageListener(this);
    BufferImage.initBuffer();
    Thread t = new Thread(this);
    t.start();
  }

  /**
   * Switches to full-screen mode before reading the size, so that width and height cover the whole
   * display.
   */
  public MapCanvas() {
    super();
    m_moreInfo = null;
    m_drawConsumption = true;
    id = -1;
    setFullScreenMode(true);

    width = this.getWidth();
    height = this.getHeight();
    px = 16994944; // Some default to go to Paris !
    py = 11543168;
    fontRef = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.
        Font.
        FACE_PROPORTIONAL, javax.microedition.lcdui.Font.STYLE_PLAIN,
        javax.microedition.lcdui.Font.SIZE_SMALL);
    fonts = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    fontb = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    // Default popup size for places: half the screen width and a third of its height.
    OneLoc.m_defaultWidth = width / 2;
    OneLoc.m_defaultHeight = height / 3;
  }

  /** To be used by midlet.
   * @return Current longitude in 0..2^24 format.
   */
  public int getLonPx() {
    return px;
  }

  /** To be used by midlet.
   * @return Current latitude in 0..2^24 format.
   */
  public int getLatPy() {
    return py;
  }

  /** To be used by midlet to set view port for resizeable emulator (OpenMoko based for ex.).
   */
  public void setClipRect(int inMinx, int inMiny, int inWidth, int inHeight) {
    // From now on paint draws only inside this rectangle and centres the map on it.
    offx = inMinx;
    offy = inMiny;
    width = inWidth;
    height = inHeight;
  }

  /**
   * Return current map display zoom.
   */
  public int getZoom() {
    return zoom;
  }

  /** Set current map display zoom level.
   * @param inZoom Zoom level in 0..17 scale.
   */
  public void setZoom(int inZoom) {
    // Clamps to 0..17, so 20 becomes 17. Only a real change clears the buffered tiles and resets
    // requestedZoom.
    if (inZoom < 0) {
      inZoom = 0;
    }
    if (inZoom > 17) {
      inZoom = 17;
    }
    if (inZoom != zoom) {
      if (inZoom > zoom) {
        // A larger value means a wider view; this stamp holds off rescaled fallbacks in drawSquare
        // for the next second.
        lastZoomTimeStamp = System.currentTimeMillis();
      }
      zoom = inZoom;
      // The label counts the other way: zoom 17 shows Zoom:0 and zoom 0 shows Zoom:17.
      zoomStr = "Zoom:" + (17 - zoom);
      BufferImage.cleanBuffer();
      requestedZoom = zoom;
    }
  }

  /**
   * Return current number of images in buffer.
   */
  public int getBufferSize() {
    return BufferImage.m_nbIma;
  }

  /** Update tile size used for display.
   * @param inSize Size in pixel.
   */
  public void setTileSize(int inSize) {
    // Switches proxy mode on, because m_sizeScr only takes effect in proxy mode.
    m_sizeScr = inSize;
    setModeProxy(true);
  }

  /** Set proxy mode.
   * @param useProxy true if using remote proxy side script.
   */
  public void setModeProxy(boolean useProxy) {
    // Proxy mode draws m_sizeScr-pixel tiles in packed mode; direct mode uses full 256-pixel
    // tiles.
    BufferImage.m_useProxy = useProxy;
    if (useProxy) {
      sizeScr = m_sizeScr;
      BufferImage.m_modePacked = true;
    }
    else {
      sizeScr = size;
      BufferImage.m_modePacked = false;
    }

    // The buffer size is worked out again, because the count of visible tiles depends on the tile
    // side.
    setBufferSize(BufferImage.m_nbIma);
  }

  /* To be used by midlet
   * @return True is using a proxy to download images.
   */
  public boolean getModeProxy() {
    return BufferImage.m_useProxy;
  }

  /** Set number of images in the buffer. Not in proxy mode.
   * @param inSize Current number of buffered images.
   */
  public void setBufferSize(int inSize) {
    // nbVis counts the tiles a screen can touch, with two extra per axis for partial tiles at the
    // edges, then doubled. For 240x320 and 128-pixel tiles it is (1+2)*(2+2)*2 = 24, so a smaller
    // request is raised to 24.
    int nbVis = (width / sizeScr + 2) * (height / sizeScr + 2) * 2;
    if (nbVis > inSize) {
      inSize = nbVis;
    }
    BufferImage.setBufferSize(inSize);
    // Without RMS storage the whole buffer counts as visible; with RMS only nbVis entries do.
    if (!BufferImage.m_useRMS) {
      BufferImage.setVisibleSize(inSize);
    }
    else {
      BufferImage.setVisibleSize(nbVis);
    }
  }

  public void setOverlay(MapCustomOverlay inOverlay) {
    m_overlay = inOverlay;
  }

  /* Implement the Runnable interface to catch end of inactivity in zoom
   * @see java.lang.Runnable#run()
   */
  public void run() {
    // Loop of the thread started by init; it ticks once per second until stop clears cont.
    cont = true;
    while (cont) {
      try {
        Thread.sleep(1000);
        // Once more than a second has passed since the view widened, this repaint lets drawSquare
        // use the rescaled coarser tiles it skipped meanwhile.
        if (lastZoomTimeStamp != 0 &&
            (System.currentTimeMillis() - lastZoomTimeStamp) > 1000) {
          lastZoomTimeStamp = 0;
          this.repaint();
        }
        // Runs every tick, so a track refresh comes three to four seconds after the view stops
        // changing.
        checkMove();
      }
      catch (Exception ex) {
        // A failure in one tick is printed and the loop goes on.
        ex.printStackTrace();
      }
    }
  }
  public void stop() {
    // Ends the buffer's work; the run loop leaves at its next tick.
    BufferImage.stop();
    cont = false;
  }

  public void clear() {
    // Resets what displayTrack filled in, plus the GPS trail and waypoint. m_listTrack and
    // m_listMyPlaces are kept, so their places are still drawn.
    listPlaces = new Vector();
    m_segments = null;
    m_gpsSegments = null;
    wayPoint = null;
    m_moreInfo = null;
  }

  /**
   * Finds the place nearest to world point inpx/inpy. It starts from currentSel, then checks the
   * waypoints of each displayed track, then m_listMyPlaces. A candidate wins only if its distFrom
   * is below dist, so dist is the search radius. With g set, each candidate is painted along the
   * way; listPlaces is not searched here.
   */
  public OneLoc getSelectedItem(Graphics g, int inpx, int inpy, int zoom,
                                int dist, boolean onlyRepaint) {
    OneLoc sel = null;

    if (currentSel != null) {
      int dist2 = currentSel.distFrom(inpx, inpy, zoom);
      if (dist2 < dist) {
        sel = currentSel;
        dist = dist2;
      }
    }

    Enumeration en = m_listTrack.elements();
    while (en.hasMoreElements()) {
      Track tr = (Track) en.nextElement();
      Enumeration e = tr.getWaypoints().elements();
      while (e.hasMoreElements()) {
        OneLoc l = (OneLoc) e.nextElement();
        // A place without a listener gets this canvas, so its iconDownloaded callback repaints the
        // map.
        if (l.m_theListener == null) { // Forgotten the parent !
          l.setListener(this);
        }
        if (g != null) {
          l.paint(g, px, py, offx, offy, width, height, zoom);
        }
        // In paint-only mode no distance is computed, and the method ends up returning currentSel
        // unchanged.
        if (onlyRepaint) {
          continue;
        }

        int ldist = l.distFrom(inpx, inpy, zoom);
        if (ldist < dist) {
          dist = ldist;
          sel = l;
        }
      }
    }

    Enumeration e = m_listMyPlaces.elements();
    while (e.hasMoreElements()) {
      OneLoc l = (OneLoc) e.nextElement();
      if (l.m_theListener == null) { // Forgotten the parent !
        l.setListener(this);
      }
      if (g != null) {
        l.paint(g, px, py, offx, offy, width, height, zoom);
      }
      if (onlyRepaint) {
        continue;
      }

      int ldist = l.distFrom(inpx, inpy, zoom);
      if (ldist < dist) {
        dist = ldist;
        sel = l;
      }
    }
    if (onlyRepaint) {
      sel = this.currentSel;
    }
    return sel;
  }

  public void sizeChanged(int w, int h) {
    // Keeps the viewport size in step with the canvas; offx and offy are not touched.
    this.width = w;
    this.height = h;
  }

  /** Paint the canvas and all build in info.
   * @named paint
   * @action paint the canvas.
   */
  public void paint(Graphics g) {
    // The caller's clip is saved here and restored at the end, so all drawing in between stays
    // inside the viewport.
    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY();
    int oldWidth = g.getClipWidth();
    int oldHeight = g.getClipHeight();
    g.setClip(offx, offy, width, height);

    // At zoom 17 the whole world is 256 pixels wide, so the background is cleared first for any
    // area the tiles leave bare.
    if (zoom == 17) {
      g.setColor(0);
      g.fillRect(offx, offy, width, height);
    }

    int startx;
    int cellx;
    int starty;
    int celly;
    // Taken from the current font on every paint, because the helpers below lay out text rows with
    // it.
    fonth = g.getFont().getHeight();
    int bottomLeft = height - fonth - fonth - 10;
    int tmpy;
    // lpx/lpy give the viewport's top-left corner in screen pixels at this zoom. For example, at
    // zoom 10 with px 1,048,576 and width 240: 1,048,576/1024 - 120 = 904.
    int div = 1 << zoom;
    int lpx = px / div - width / 2; // lpx expected anywhere in first square
    int lpy = py / div - height / 2; // lpy expected anywhere in first square
    // Starts one partial tile up so the grid lines up with tile edges. With lpy 300 and 128-pixel
    // tiles the first row begins 44 pixels above offy, and drawSquare rounds celly 300 down to
    // 256.
    starty = offy - (lpy % sizeScr);
    celly = lpy;
    do {
      startx = offx - (lpx % sizeScr);
      cellx = lpx;
      do {
        // During the overlay pass m_curSat is 4, so drawSquare asks for numSat 8 or 9; it is
        // restored before the next cell. An opaque overlay hides the base map, so the base tile is
        // then skipped.
        int tmpSat = m_curSat;
        BufferImage.m_customOverlay = m_overlay;
        if (m_overlay == null || m_overlay.isTransparent()) {
          drawSquare(g, startx, starty, cellx, celly, zoom, false);
        }
        if (m_overlay != null) {
          m_curSat = 4;
          drawSquare(g, startx, starty, cellx, celly, zoom, true);
        }
        m_curSat = tmpSat;
        startx += sizeScr;
        cellx += sizeScr;
      } while (startx < width);
      starty += sizeScr;
      celly += sizeScr;
    } while (starty < height);
    //Draw a calibration point.
    int dist = SIZE_INDICATOR;
    // Optional red square of SIZE_INDICATOR pixels marking the exact centre; it is also the radius
    // used for picking below.
    if (m_displayCenterArrow) {
      g.setColor(0xff0000);
      g.drawRect(offx + width / 2 - (dist / 2), offy + height / 2 - (dist / 2),
                 dist, dist);
    }

    // The pending download count is shown only while the network is allowed, and only when it is
    // above zero.
    if (!BufferImage.m_doNotUseNetwork) {
      int toLoad;
      if ( (toLoad = BufferImage.getPending()) > 0) {
        String disp = " To load:" + toLoad;
        drawString(g, disp, offx + 10, offy + 1);
      }
    }
    else {
      drawString(g, "Network disabled", offx + 10, offy + 1);
    }

    // tmpy is the running y of the top-left text column; each line adds one font height plus one
    // pixel.
    tmpy = offy + 1 + fonth + 2;
    drawString(g, zoomStr, offx + 10, tmpy);
    tmpy += fonth + 1;

    if (m_drawLon) {
      drawString(g, "Lon:" + getCoordAsString(true, this.getLon(), true), offx,
                 tmpy);
      tmpy += fonth + 1;
      drawString(g, "Lat:" + getCoordAsString(false, this.getLat(), true), offx,
                 tmpy);
      tmpy += fonth + 1;
    }

    //Draw tracks if they are not too long
    Enumeration en = m_listTrack.elements();
    // Track lines are drawn in blue (255) and the GPS trail in green, both under the place icons.
    while (en.hasMoreElements()) {
      Track tr = (Track) en.nextElement();
      int[] seg = tr.getTrack();
      if (seg != null) {
        drawSegment(g, seg, lpx, lpy, div, 255);
      }
    }

    if (m_gpsSegments != null) {
      drawSegment(g, m_gpsSegments, lpx, lpy, div, 0xff00);
    }

    drawDirectiontoWayPoint(g);

    int offcenter = 0;

    // Draw all the icons.
    OneLoc sel = getSelectedItem(g, px, py + offcenter, this.zoom, dist,
                                 this.hasPointerEvents());
    // On a key-only device the place within SIZE_INDICATOR of the centre becomes selected during
    // paint. On a pointer device paint keeps currentSel, which pointerPressed sets. The selection
    // is drawn again on top, with its full details.
    if (sel != null) {
      sel.paint(g, px, py, offx, offy, width, height, zoom);
      sel.paintFull(g, px, py, offx, offy, width, height, zoom);
      setSelectedLoc(sel);
    }
    else {
      setSelectedLoc(null);
    }

    // bottomLeft starts two text rows above the bottom. It moves up one row for each block stacked
    // above the provider name.
    drawBottomIndicators(g, bottomLeft);
    // Only indexes 0..3 have a name; any other value prints nothing.
    if (m_curSat < maps.length) {
      drawString(g, maps[m_curSat], 1, bottomLeft);
    }
    bottomLeft -= fonth;

    if (m_displaySize) {
      // screensize is the ground width of the whole viewport in metres.
      int screensize = this.getSize(width);
      int tmp = screensize;
      int n = 1;
      // Uses the 'pix ruler heuristic
      while (tmp / n > 10) {
        n *= 10;
      }
      // Max ruler is screen size
      int fac = tmp / n;
      // With screensize 3500 the loop stops at n = 1000 and fac = 3, giving a bar of 1000*240/3500
      // = 68 pixels on a 240-pixel screen, labelled 1 km. At 7200, fac 7 doubles n to 2 km; at
      // 1500, fac 1 halves it to 500 m.
      if (fac > 4) {
        n *= 2;
      }
      else if (fac == 1) {
        n = n / 2;
      }
      int widthVis = n * width / tmp;
      String unit = "";
      // Lengths of 1000 m or more are shown in whole km, so 2000 reads 2 km.
      if (n < 1000) {
        unit = " m";
      }
      else {
        unit = " km";
        n = n / 1000;
      }
      g.setColor(0xffffff);
      // A white frame one pixel larger than the red bar keeps the bar visible on any tile.
      g.fillRect(0, bottomLeft + fonth - 4, widthVis + 2, 5);
      g.setColor(0xff0000);
      g.fillRect(1, bottomLeft + fonth - 3, widthVis, 3);
      drawString(g, "" + n + unit, 1, bottomLeft - 4);
      bottomLeft -= fonth;
    }

    if (m_moreInfo != null) {
      drawString(g, m_moreInfo, 1, bottomLeft);
      bottomLeft -= fonth;
    }

    // The GPS arrow is drawn after the texts, so it sits above them.
    if (m_lastLocation != null) {
      paintGPSPos(g, this.m_lastLocation, px, py, width, height, zoom);
    }

    // Display the box representing zoom.
    if (zoomingMode) {
      // The box shows the area the requested zoom would cover. With zoom 10 and requested 8, f =
      // 4, so the box is a quarter of the screen in each direction. It is drawn once in black, one
      // pixel up and left, and once in cyan.
      int f;
      if (zoom > requestedZoom) {
        f = 1 << (zoom - requestedZoom);
      }
      else {
        f = 1 << ( -zoom + requestedZoom);
      }
      g.setColor(0x000000);
      int wf = width / f;
      int hf = height / f;
      g.drawRect(offx + zpx - 1 - wf / 2, offy + zpy - 1 - hf / 2, wf, hf);
      g.setColor(0x0fffff);
      g.drawRect(offx + zpx - wf / 2, offy + zpy - hf / 2, wf, hf);
    }
    // The message is drawn for a single paint and then cleared.
    if (infoOnScreen != null) {
      drawInfo(g, infoOnScreen, 10, height - 50, 0, 0xffffff);
      infoOnScreen = null;
    }
    paintMenu(g, menus);
    // Buttons are drawn only on devices with pointer input, where pointerPressed tests them.
    if (this.hasPointerEvents()) {
      paintIcons(g);
    }
    if (m_drawConsumption) {
      // The download counter divided by 1024 is shown in Kb. Above 900 it switches to Mb with two
      // decimals: 1536 gives 1 and (153600/1024)%100 = 50, so the text is 1.50 Mb.
      int data = BufferImage.m_dataDownloadCounter / 1024;
      String toDisp;
      if (data > 900) {
        toDisp = "" + (data / 1024) + "." + ("" + (100 + (100 * data / 1024) % 100)).substring(1) +
            " Mb";
      }
      else {
        toDisp = "" + data + " Kb";
      }
      drawString(g, toDisp, 10, tmpy);
      tmpy += fonth + 1;
    }

    // Puts back the caller's clip saved at the start.
    g.setClip(oldClipX, oldClipY, oldWidth, oldHeight);
  }

  public void setMode(int mode) {
    ;
  }

  /**
   * Labels are laid out leftwards from 10 pixels inside the right edge: GPS first, then TRACK/
   * while auto-tracking. While recording, a record count follows with a pause square or a play
   * triangle.
   */
  public void drawBottomIndicators(Graphics g, int posy) {
    int pos = this.getWidth() - 10;

    if (m_autoPositionningEnabeld) {
      pos -= g.getFont().stringWidth("GPS");
      drawString(g, "GPS", pos, posy);
      if (m_autoTrack) {
        pos -= g.getFont().stringWidth("TRACK/");
        drawString(g, "TRACK/", pos, posy);
        pos -= 4;
      }
      if (m_record) {
        g.setColor(0xff0000);
        // Track.currRecord is drawn right-aligned, just left of the pause or play mark.
        g.drawString("" + Track.currRecord, pos - fonth - 6, posy, Graphics.RIGHT | Graphics.TOP);
        if (m_pause) {
          g.fillRoundRect(pos - fonth - 4, posy, fonth, fonth, 5, 5);
          g.setColor(0);
          g.drawRoundRect(pos - fonth - 4, posy, fonth, fonth, 5, 5);
        }
        else {
          g.fillTriangle(pos - fonth - 4, posy, pos - fonth - 4, posy + fonth,
                         pos - 4, posy + fonth / 2);
          g.drawLine(pos - fonth - 4, posy, pos - fonth - 4, posy + fonth);
          g.drawLine(pos - fonth - 4, posy + fonth, pos - 4, posy + fonth / 2);
          g.drawLine(pos - fonth - 4, posy, pos - 4, posy + fonth / 2);

        }
      }
    }
  }

  /**
   * Turns inOff screen pixels into metres: a fixed factor, times the cosine of the latitude, times
   * 2^zoom world units per pixel, times inOff. The cosine shortens distances away from the
   * equator; at latitude 60 it halves the result.
   */
  public int getSize(int inOff) {
    double f = 1.194302913224441;
    // The latitude comes from convLat of py shifted by zoom*(height/2).
    double s = f * Math.cos(Math.toRadians(convLat(py + zoom * (height / 2))));
    // Get number of meters for 1 pix
    int screensize = (int) (s * ( (1 << zoom) * inOff));
    return screensize;
  }

  /**
   * Approximates the length of (dx, dy) as the smaller of 256*max and 179*(dx+dy), then scales by
   * 354/512. A 10-pixel horizontal step gives 1790*354/512 = 1237. A 10-by-10 step gives
   * 2560*354/512 = 1770. The result is about 124 per pixel of true length.
   */
  int dist(int dx, int dy) { // delta x in x, delta y in y
    long res = 0;
    final long sqr2 = (long) (Math.sqrt(2) * 127);

    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    // 256 times the larger of the two absolute deltas.
    long p = ( (dx > dy) ? dx : dy) << 8; // We mesure in a 256 base
    long p1 = (dx + dy) * sqr2;
    res = ( (p < p1) ? p : p1);
    // With sqr2 = 179, 65536/(1024-358) = 98, so the factor is (256+98)/512.
    res = res * (256 + 65536 / (1024 - 2 * sqr2)) / 512;

    return (int) res;
  }

  // Draw the array of lon/lat
  public void drawSegment(Graphics g, int[] segment, int lpx, int lpy, int div,
                          int color) {
    // Each point becomes a screen pixel relative to lpx/lpy. Each pair of consecutive points is
    // filled as two triangles, giving a band about 8 pixels wide. For a 10-pixel horizontal step
    // dist is 1237 and y1 = -10*512/1237 = -4, so the edges sit 4 pixels either side.
    int x = 0, y = 0;
    int oldX = 0;
    int oldY = 0;
    g.setColor(color);
    // Points are (y, x) pairs, read two ints at a time until a -1 marker or the end of the array.
    for (int i = 0; i < segment.length && segment[i] != -1; i++, i++) {
      int dist;
      x = segment[i + 1] / div - lpx;
      y = segment[i] / div - lpy;
      if (i > 0) {
        // A zero length becomes 256 to avoid dividing by zero; both offsets are then 0.
        if ( (dist = dist(oldX - x, oldY - y)) == 0) {
          dist = 256;
        }
        // Since dist is about 124 per pixel, segments longer than about 530 pixels are left out.
        if (dist < (256 * 256)) { // Skip lines that are too long
          int x1 = (y - oldY) * 2 * 256 / dist;
          int y1 = -(x - oldX) * 2 * 256 / dist;
          g.fillTriangle(oldX - x1, oldY - y1, x - x1, y - y1, x + x1, y + y1);
          g.fillTriangle(oldX - x1, oldY - y1, oldX + x1, oldY + y1, x + x1,
                         y + y1);
        }
      }
      oldX = x;
      oldY = y;
    }
  }

  // Draw an information string
  protected void drawInfo(Graphics g, String s, int px, int py, int col,
                          int bcol) {
    // The px argument is replaced, so the text is always centred horizontally on the canvas at
    // height py. It sits in a rounded box filled with bcol, and both the outline and the text use
    // col.
    int fwidth = g.getFont().stringWidth(s);
    int fheight = g.getFont().getHeight();
    px = (this.getWidth() - fwidth) / 2;
    g.setColor(bcol);
    g.fillRoundRect(px - 2, py - 2, fwidth + 4, fheight + 4, 5, 5);
    g.setColor(col);
    g.drawRoundRect(px - 2, py - 2, fwidth + 4, fheight + 4, 5, 5);
    g.drawString(s, px, py, Graphics.LEFT | Graphics.TOP);
  }

  void drawImage(Graphics g, Image inIma, int px, int py, int offx, int offY,
                 int sizeIn, int sizeRes) {
    // Images only one pixel wide count as empty and are skipped.
    if (inIma.getWidth() == 1) {
      return;
    }

    // Do the image resizing manually line by line...
    if (datas == null || datas.length != sizeIn) {
      datas = new int[sizeIn];
    }
    if (datad == null || datad.length != sizeRes) {
      datad = new int[sizeRes];
    }
    if (array == null || array.length != sizeRes) {
      array = new int[sizeRes];
    }
    for (int j = 0; j < sizeRes; j++) {
      array[j] = j * sizeIn / sizeRes % sizeIn;
    }
    int curLine = -1;
    // Enlarging repeats source rows, so getRGB runs only when the source row changes; rows outside
    // the canvas height are skipped.
    for (int i = 0; i < sizeRes; i++) {
      if (py + i >= 0 && py + i < height) { // Skip image outside of the visibl part,
        // even is not drawn on screen.
        int line = offY + i * sizeIn / sizeRes;
        if (line != curLine) {
          // Reads sizeIn pixels of the row at line, starting at column offx, which is the tile's
          // sub-square inside the coarser image.
          inIma.getRGB(datas, 0, sizeIn, offx, line, sizeIn, 1);
          curLine = line;
          for (int j = 0; j < sizeRes; j++) {
            datad[j] = datas[array[j]];
          }
        }
        try {
          // For a tile reaching past the left edge, the first -px pixels of the row are dropped so
          // drawing starts at x 0. A failing drawRGB skips just that row.
          if (px < 0) {
            g.drawRGB(datad, -px, sizeRes, 0, py + i, sizeRes + px, 1, false);
          }
          else {
            g.drawRGB(datad, 0, sizeRes, px, py + i, sizeRes, 1, false);
          }
        }
        catch (Exception e) { ; }
      }
    }
  }

  /**
   * Optional layer drawn over the base tiles; paint also hands it to BufferImage before each cell.
   */
  private MapCustomOverlay m_overlay;
  /**
   * Flag for the run loop; stop clears it.
   */
  boolean cont = true;

  // Draw one tile square.
  private void drawSquare(Graphics g, int x, int y, int px, int py, int zoom) {
    // Same drawing as the overlay-aware drawSquare below with isOverlay false. The grid position
    // is first rounded down to a tile boundary.
    px -= px % sizeScr;
    py -= py % sizeScr;
    // numSat packs provider and mode: 2*m_curSat, plus 1 in satellite mode.
    int numSat = (m_modeSat == true) ? 1 : 0;
    numSat += m_curSat * 2;

    BufferImage imaBuff, imaBuffTmp;
    imaBuff = imaBuffTmp = BufferImage.getImage(px, py, zoom, numSat, sizeScr);

    int offX = 0;
    int offY = 0;
    int sizeSq = sizeScr;

    int curZoom = zoom;
    int oldPx = px;
    int oldPy = py;

    // When the tile is missing, coarser zoom levels are searched from cached data only.
    if (m_useResampledImages &&
        (System.currentTimeMillis() - lastZoomTimeStamp) > 1000) {

      while ( (imaBuff == null || imaBuff.ima == null) && // Image not available
             curZoom < 17 && // We can still zoom in a step
             sizeSq > 1) { // Size not too small.
        curZoom++;
        oldPx /= 2;
        oldPy /= 2;
        offX = offX / 2 + (oldPx % sizeScr);
        offY = offY / 2 + (oldPy % sizeScr);
        oldPx = oldPx / sizeScr * sizeScr;
        oldPy = oldPy / sizeScr * sizeScr;
        //Do not trigger downloads in steps...
        BufferImage buff = BufferImage.getImage(oldPx, oldPy, curZoom, numSat,
                                                sizeScr, false);
        if (buff != null) {
          imaBuff = buff;
        }

        sizeSq /= 2;
      }

      // The rescaled square is drawn only when the exact tile has no image.
      if (imaBuffTmp.ima == null && imaBuff != null && imaBuff.ima != null) {
        // Draw resampled image and schedule it to be reloaded later with other images on the buffer on the buffer
        // if this is not already in place.
        drawImage(g, imaBuff.ima, x, y, offX, offY, sizeSq, sizeScr);
        imaBuff.state = 1;
        return;
      }

    }

    if (imaBuff != null && imaBuff.ima != null) {
      g.drawImage(imaBuff.ima, x, y, Graphics.LEFT | Graphics.TOP);

      if (imaBuff.state == 4) {
        g.setColor(0x800000);
        g.fillRect(x, y, sizeScr, sizeScr);
        drawString(g, "NOT AVAILABLE", x + 50, y + sizeScr / 2);
      }
    }
    else {
      if (m_modeSat) {
        g.setColor(0, 0, 0);
      }
      else {
        g.setColor(255, 255, 255);
      }

      if (imaBuff != null && imaBuff.state == 2) {
        g.setColor(0x808080);
      }
      g.fillRect(x, y, sizeScr, sizeScr);
      g.setColor(0xff0000);
      g.drawLine(x, y, x + sizeScr, y + sizeScr);
      g.drawLine(x, y + sizeScr, x + sizeScr, y);
      g.drawLine(x, y, x + sizeScr, y);
      g.drawLine(x, y, x, y + sizeScr);

      if (imaBuff != null && imaBuff.state == 2) {
        drawString(g, "Loading...", x + 50, y + sizeScr / 2);
      }
    }
  }

  /**
   * Draws one grid cell at screen x/y for the tile holding pixel px/py. It uses the exact tile if
   * present. Otherwise it tries a cached coarser tile cut and enlarged. Failing that it draws a
   * crossed placeholder, which the overlay pass never draws.
   */
  private void drawSquare(Graphics g, int x, int y, int px, int py, int zoom,
                          boolean isOverlay) {
    px -= px % sizeScr;
    py -= py % sizeScr;
    // numSat packs provider and mode: provider 1 in satellite mode is 3, and the overlay pass with
    // m_curSat 4 asks for 8 or 9.
    int numSat = (m_modeSat == true) ? 1 : 0;
    numSat += m_curSat * 2;

    BufferImage imaBuff, imaBuffTmp;
    imaBuff = imaBuffTmp = BufferImage.getImage(px, py, zoom, numSat, sizeScr);

    int offX = 0;
    int offY = 0;
    int sizeSq = sizeScr;

    int curZoom = zoom;
    int oldPx = px;
    int oldPy = py;

    // Fallbacks wait until a second after the view last widened; run repaints once that second has
    // passed.
    if (m_useResampledImages &&
        (System.currentTimeMillis() - lastZoomTimeStamp) > 1000) {

      // Each step moves up one coarser level, where this tile is a quarter of a tile. With
      // 256-pixel tiles and px 768, oldPx becomes 384, offX 128 and oldPx 256, and sizeSq becomes
      // 128. The right half of that coarser tile is enlarged twice. The search stops at zoom 17 or
      // a one-pixel square.
      while ( (imaBuff == null || imaBuff.ima == null) && // Image not available
             curZoom < 17 && // We can still zoom in a step
             sizeSq > 1) { // Size not too small.
        curZoom++;
        oldPx /= 2;
        oldPy /= 2;
        offX = offX / 2 + (oldPx % sizeScr);
        offY = offY / 2 + (oldPy % sizeScr);
        oldPx = oldPx / sizeScr * sizeScr;
        oldPy = oldPy / sizeScr * sizeScr;
        //Do not trigger downloads in steps...
        BufferImage buff = BufferImage.getImage(oldPx, oldPy, curZoom, numSat,
                                                sizeScr, false);
        if (buff != null) {
          imaBuff = buff;
        }

        sizeSq /= 2;
      }

      // imaBuff here is the coarser tile; its state is set to 1 once the rescaled square is drawn.
      if (imaBuffTmp.ima == null && imaBuff != null && imaBuff.ima != null) {
        // Draw resampled image and schedule it to be reloaded later with other images on the buffer on the buffer
        // if this is not already in place.
        drawImage(g, imaBuff.ima, x, y, offX, offY, sizeSq, sizeScr);
        imaBuff.state = 1;
        return;
      }

    }

    // A tile with state 4 is drawn and then covered with a dark red box reading NOT AVAILABLE; the
    // overlay pass leaves such tiles as they are.
    if (imaBuff != null && imaBuff.ima != null) {
      g.drawImage(imaBuff.ima, x, y, Graphics.LEFT | Graphics.TOP);

      if (imaBuff.state == 4) {
        if (!isOverlay) {
          g.setColor(0x800000);
          g.fillRect(x, y, sizeScr, sizeScr);
          drawString(g, "NOT AVAILABLE", x + 50, y + sizeScr / 2);
        }
      }
    }
    else if (!isOverlay) {
      if (m_modeSat) {
        g.setColor(0, 0, 0);
      }
      else {
        g.setColor(255, 255, 255);
      }

      if (imaBuff != null && imaBuff.state == 2) {
        g.setColor(0x808080);
      }
      g.fillRect(x, y, sizeScr, sizeScr);
      g.setColor(0xff0000);
      g.drawLine(x, y, x + sizeScr, y + sizeScr);
      g.drawLine(x, y + sizeScr, x + sizeScr, y);
      g.drawLine(x, y, x + sizeScr, y);
      g.drawLine(x, y, x, y + sizeScr);

      if (imaBuff != null && imaBuff.state == 2) {
        drawString(g, "Loading...", x + 50, y + sizeScr / 2);
      }
    }
  }

  // One string coord in 00'00 or 00'00.00 format ...
  public static String getCoordAsString(boolean isLon, float theVal,
                                        boolean decimalMode) {
    // The sign picks the letter and the absolute value is printed; exactly zero gets W or S.
    StringBuffer str = new StringBuffer();
    if (isLon) {
      str.append( (theVal > 0) ? 'E' : 'W');
    }
    else {
      str.append( (theVal > 0) ? 'N' : 'S');
    }
    if (theVal < 0) {
      theVal = -theVal;
    }

    str.append(' ');
    str.append(Integer.toString( (int) theVal));
    str.append('°');
    int milli = 0;
    int min, sec;
    theVal -= (int) theVal;

    // Decimal mode gives degrees, minutes, seconds and hundredths: 45.5 gives N 45°30'0.00.
    // Otherwise the first two decimals act as minutes and the next three digits as seconds, so
    // 45.5 gives N 45°50'0.
    if (decimalMode == true) {
      float p = theVal * 60;
      min = (int) Math.floor(p);
      sec = (int) ( (p - min) * 60);
      milli = (int) ( (p - min) * 60 * 100) % 100;
    }
    else {
      min = (int) (theVal * 100);
      sec = (int) (100000 * theVal) % 1000;
    }

    String secs;
    secs = Integer.toString(sec);
    String millis;
    millis = Integer.toString(milli);

    str.append(min);
    str.append('\'');
    str.append(secs);

    while (millis.length() < 2) {
      millis = '0' + millis;
    }
    if (decimalMode == true) {
      str.append("." + millis);
    }
    return str.toString();
  }

  /**
   * Distance to the waypoint in metres, or -1.
   */
  public int getDist() {
    return getDist(true);

  }

  /**
   * Measures from the last GPS fix, or from the centre when there is none, to wayPoint in world
   * units.
   */
  public int getDist(boolean doConvertInMeters) {
    long size = -1;
    if (wayPoint != null) {
      int curLocX = px;
      int curLocY = py;
      if (m_lastLocation != null) {
        curLocX = m_lastLocation.px;
        curLocY = m_lastLocation.py;
      }
      int dx = wayPoint.px - curLocX;
      int dy = wayPoint.py - curLocY;
      // Returns -1 without a waypoint and also when both points coincide.
      if (dx == 0 && dy == 0) {
        ;
      }
      else {
        double ddx = dx;
        double ddy = dy;
        size = (int) Math.sqrt(ddx * ddx + ddy * ddy);
        // The world length is divided by 2^zoom into pixels, then getSize turns it into metres.
        if (doConvertInMeters) {
          size = getSize( (int) size / (1 << zoom));
        }
      }
    }
    else {
      size = -1;
    }
    return (int) size;
  }

  // Return course from current position to target, in degrees.
  public double getCourseToTarget() {
    // Returns degrees clockwise from north, or NaN without a waypoint or at zero distance.
    double angle = Double.NaN;

    if (wayPoint != null) {
      int curLocX = px;
      int curLocY = py;
      if (m_lastLocation != null) {
        curLocX = m_lastLocation.px;
        curLocY = m_lastLocation.py;
      }
      // Both deltas are negated, so dy is positive when the target lies north, because y grows
      // southwards.
      float dy = -(float) (wayPoint.py - curLocY);
      float dx = -(float) (wayPoint.px - curLocX);

      double d = Math.sqrt(dx * dx + dy * dy);
      if (d != 0) {
        angle = -Float11.asin(dx / d);
        // North gives 0, due east gives -asin(-1) = 90, due west -90, and due south PI - 0 = 180.
        // The range is therefore -90..270.
        if (dy < 0) {
          angle = Math.PI - angle;
        }
        angle = Math.toDegrees(angle);
      }

    }
    return angle;
  }

  /**
   * Up to 1999 the distance is shown in metres. Up to 200000 it is shown in km with one decimal,
   * so 12345 gives 12.3 km; above that it is shown in whole km.
   */
  public String convertDisToString(int inDist) {
    String sizef = null;
    if (inDist > 1999) {
      if (inDist > 200000) {
        sizef = "" + (inDist / 1000) + " km";
      }
      else {
        sizef = "" + (inDist / 1000) + "." + ( (inDist / 100) % 10) + " km";
      }
    }
    else {
      sizef = "" + (inDist) + " m";
    }
    return sizef;
  }

  public void drawDirectiontoWayPoint(Graphics g) {
    // Draws an arrow from the screen centre towards the waypoint, a distance label, and the
    // waypoint icon. Distances start from the GPS fix when one is known.
    if (wayPoint != null) {
      int dx = wayPoint.px - px;
      int dy = wayPoint.py - py;
      if (m_lastLocation != null) {
        dx = wayPoint.px - m_lastLocation.px;
        dy = wayPoint.py - m_lastLocation.py;
      }
      // The deltas are in screen pixels from here on.
      dx /= (1 << zoom);
      dy /= (1 << zoom);

      // When the target falls within the same pixel, a double circle replaces the arrow.
      if (dx == 0 && dy == 0) {
        g.setColor(255);
        g.drawArc(offx + width / 2 - 20, offy + height / 2 - 20, 40, 40, 0, 360);
        g.drawArc(offx + width / 2 - 19, offy + height / 2 - 19, 38, 38, 0,
                  360);
      }
      else {
        int f = (int) Math.sqrt(dx * dx + dy * dy);
        int size = getSize(f);
        String sizef = null;
        // Same units rule as convertDisToString, with a Dist: prefix.
        if (size > 1999) {
          if (size > 200000) {
            sizef = "Dist:" + (size / 1000) + " km";
          }
          else {
            sizef = "Dist:" + (size / 1000) + "." + ( (size / 100) % 10) +
                " km";
          }
        }
        else {
          sizef = "Dist:" + (size) + " m";
        }

        // A black copy one pixel down and right makes the white label readable.
        g.setColor(0);
        g.drawString(sizef, offx + width / 2 + 1, offy + 40 + 1,
                     Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xffffff);
        g.drawString(sizef, offx + width / 2, offy + 40,
                     Graphics.HCENTER | Graphics.TOP);

        // The delta is scaled to a 20-pixel vector pointing at the target.
        dx = dx * 20 / f;
        dy = dy * 20 / f;

        g.setColor(255);
        int cx = offx + (width / 2 + dx);
        int cy = offy + (height / 2 + dy);

        int d = f;
        // Trick, Do not display too near...
        if (d == 0) {
          d = 1;
        }
        // Near targets pull the arrow in so its tip lands on the target. The shift is (d/20 - 3)
        // times the 20-pixel vector, so with d = 40 the tip sits 40 pixels out instead of 60.
        if (d < 60) {
          cx += dx * d / 20 - 3 * dx;
          cy += dy * d / 20 - 3 * dy;
        }

        // A quarter of the vector, turned sideways, gives the half-width of the shaft.
        int dx1 = dx / 4;
        int dy1 = dy / 4;

        g.fillTriangle(cx - dy1, cy + dx1, cx + dx - dy1, cy + dy + dx1,
                       cx + dx + dy1, cy + dy - dx1);
        g.fillTriangle(cx - dy1, cy + dx1, cx + dx + dy1, cy + dy - dx1,
                       cx + dy1, cy - dx1);

        // The head starts at the end of the shaft and reaches one more vector length.
        cx += dx;
        cy += dy;
        g.fillTriangle(cx + dx, cy + dy, cx - dy / 2, cy + dx / 2, cx + dy / 2,
                       cy - dx / 2);
        g.setColor(0);
        cx -= dx;
        cy -= dy;
        g.drawLine(cx - dy1, cy + dx1, cx + dx - dy1, cy + dy + dx1);
        g.drawLine(cx + dx - dy1, cy + dy + dx1, cx + dx - dy / 2,
                   cy + dy + dx / 2);
        g.drawLine(cx + 2 * dx, cy + 2 * dy, cx + dx - dy / 2,
                   cy + dy + dx / 2);
        g.drawLine(cx + 2 * dx, cy + 2 * dy, cx + dx + dy / 2,
                   cy + dy - dx / 2);
        g.drawLine(cx + dx + dy1, cy + dy - dx1, cx + dx + dy / 2,
                   cy + dy - dx / 2);
        g.drawLine(cx + dy1, cy - dx1, cx + dx + dy1, cy + dy - dx1);
        g.drawLine(cx + dy1, cy - dx1, cx - dy1, cy + dx1);
      }
      // The waypoint icon is drawn last, so it sits over the arrow.
      wayPoint.paint(g, px, py, offx, offy, width, height, zoom);

      float anglel = (float) getCourseToTarget();
      dx = (int) (Math.sin(anglel) * 50);
      dy = -(int) (Math.cos(anglel) * 50);
      g.setColor(0xffff00);
      int cx = width / 2;
      int cy = height / 2;

    }
  }

  protected void paintMenu(Graphics g, String[] menu) {
    // Shown only in short-key mode: a white rounded box at the lower left, sized to the widest
    // line.
    if (m_modeShortkey) {

      int nbMenu = menu.length;
      int maxSize = 0;
      Font f = g.getFont();
      for (int i = 0; i < nbMenu; i++) {
        int size = f.stringWidth(menu[i]);
        if (size > maxSize) {
          maxSize = size;
        }
      }

      int w = maxSize + 4;
      int h = f.getHeight() * nbMenu + 4;
      g.setColor(0xffffff);
      g.fillRoundRect(0, height - h, w, h, 6, 6);
      g.setColor(0);
      g.drawRoundRect(0, height - h, w, h, 6, 6);

      for (int i = 0; i < nbMenu; i++) {
        g.drawString(menu[i], 2, height - h + 2 + i * f.getHeight(),
                     Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Fits the elements to the whole screen.
   */
  public void recenterMapAroundSel() {
    recenterMapAroundSel(100);
  }

  // Recenter the map around selected points, not the full segment, if any.
  // Percentage gives the % of scrren taken by the displayed elements.
  public void recenterMapAroundSel(int percentage) {
    // Compute the new center...
    int miny = 1 << 25;
    // Bounding box of listPlaces, or of m_segments when no place is listed; the extremes start at
    // plus and minus 2^25.
    int minx = 1 << 25;
    int maxy = -(1 << 25);
    int maxx = -(1 << 25);

    if (listPlaces.size() == 0) {
      // Special case for no selection...
      // Recenter around track...
      if (m_segments == null) {
        return;
      }

      // List of int represent long and lat, by pairs, up to the -1 end marker
      for (int i = 0; i + 1 < m_segments.length && m_segments[i] != -1; i++, i++) {
        if (m_segments[i + 1] > maxx) {
          maxx = m_segments[i + 1];
        }
        if (m_segments[i + 1] < minx) {
          minx = m_segments[i + 1];
        }
        if (m_segments[i] > maxy) {
          maxy = m_segments[i];
        }
        if (m_segments[i] < miny) {
          miny = m_segments[i];
        }
      }

    }
    // Places are still added when the list is empty, so this loop then does nothing.
    Enumeration e = listPlaces.elements();
    while (e.hasMoreElements()) {
      OneLoc l = (OneLoc) e.nextElement();
      if (l.px > maxx) {
        maxx = l.px;
      }
      if (l.py > maxy) {
        maxy = l.py;
      }
      if (l.px < minx) {
        minx = l.px;
      }
      if (l.py < miny) {
        miny = l.py;
      }
    }

    // The map centre becomes the middle of the box.
    this.px = (maxx + minx) / 2;
    this.py = (maxy + miny) / 2;

    // World units per pixel, times 10, needed to fit the span into percentage of the screen. For a
    // 1,000,000 span, width 240 and 100 percent: 1e9/24000 = 41666, rounded to 4167, and the
    // smallest rz with 2^rz >= 4167 is 13.
    int zoomx = (int) ( (maxx - minx) * 1000L / (width * percentage));
    int zoomy = (int) ( (maxy - miny) * 1000L / (height * percentage));
    int lz = zoomx;
    if (zoomy > zoomx) {
      lz = zoomy;
    }
    lz = (lz + 5) / 10;
    int rz;
    for (rz = 0; (1 << rz) < lz; rz++) {
      ;
    }

    // Capped at 16, one level short of the widest view.
    if (rz > 16) {
      rz = 16;
    }
    setZoom(rz);
  }

  /**
   * Black copy one pixel down and right, then the text in white.
   */
  public void drawString(Graphics g, String toDisp, int x, int y) {
    g.setColor(0, 0, 0);
    g.drawString(toDisp, x + 1, y + 1,
                 Graphics.LEFT | Graphics.TOP);
    g.setColor(255, 255, 255);
    g.drawString(toDisp, x, y, Graphics.LEFT | Graphics.TOP);
  }

  // Set position... Syntax <long des> <lat des> <zoom> <satellite>
  public void goTo(String inPlace) {
    // Expects exactly lon lat zoom sat separated by single spaces, such as 2.35 48.85 5 true. With
    // fewer spaces, substring or parse throws.
    int pos = inPlace.indexOf(' ');
    float lon = Float.parseFloat(inPlace.substring(0, pos));
    int pos2 = inPlace.indexOf(' ', pos + 1);
    float lat = Float.parseFloat(inPlace.substring(pos + 1, pos2));
    pos = inPlace.indexOf(' ', pos2 + 1);
    int zoom = Integer.parseInt(inPlace.substring(pos2 + 1, pos));
    // Anything starting with true selects satellite mode.
    boolean isSatellite = inPlace.substring(pos + 1).startsWith("true");

    gotoLonLat(lon, lat, zoom, isSatellite);
  }

  /**
   * Jumps to a stored place with its own zoom and mode.
   */
  public void goTo(OneLoc place) {
    gotoLonLat(place.m_lon, place.m_lat, place.zoom, place.isModeSat);
  }

  /**
   * World x is 2^24*(lon+180)/180: -180 gives 0, 0 gives 16,777,216, and 180 gives 2^25.
   */
  public static int xFromLon(float inLon) {
    float x = 0x1000000 * (inLon + 180) / 180;
    return (int) x;
  }

  public static int yFromLat(float inLat) {
    // Latitude is clamped to -89..89.
    if (inLat < -89.0f) {
      inLat = -89.0f;
    }
    if (inLat > 89.0f) {
      inLat = 89.0f;
    }
    // Mercator projection scaled so the equator is 2^24 and north yields smaller values.
    double e = Math.sin(Math.toRadians(inLat));
    double ln = -Float11.log( (1 + e) / (1 - e)) / (2 * Math.PI);
    double y = ( (1 + ln) * (0x1000000));
    return (int) y;
  }

  public void gotoLonLat(Float lon, Float lat, int zoom, boolean isSatellite) {
    // Converts through the string form into primitive floats.
    float flon = Float.parseFloat(lon.toString());
    float flat = Float.parseFloat(lat.toString());
    gotoLonLat(flon, flat, zoom, isSatellite);
  }

  // Center the screen on requested position, with required zoom
  public void gotoLonLat(float lon, float lat, int zoom, boolean isSatellite) {
    // The jump test uses the requested zoom before setZoom clamps it. At zoom 10, a jump of more
    // than width*1024 world units across, or height*1024 down, clears the tile buffer.
    int oldpx = px;
    int oldpy = py;
    int div = (1 << zoom);
    px = xFromLon(lon);
    py = yFromLat(lat);

    setZoom(zoom);
    m_modeSat = isSatellite;
    // Horizontal jumps compare with getWidth(), vertical ones with the height field.
    if (Math.abs( (oldpx - px) / div) > this.getWidth() ||
        Math.abs( (oldpy - py) / div) > (this.height)) {
      BufferImage.cleanBuffer();
    }
  }

  // Return current longitude in degrees.
  public float getLon() {
    // Degrees from px through convLon.
    return convLon(px);
  }

  public static float convLon(int fromX) {
    // Inverse of xFromLon: 180*x/2^24 - 180, so 2^24 gives 0.
    double lon = F180.floatValue() * fromX / (0x1000000) - F180.floatValue();
    return (float) lon;
  }

  // Return current latitude in degrees.
  public float getLat() {
    return convLat(py);
  }

  // Return current speed.
  public float getSpeed() {
    // Speed, direction and altitude read 0 until a GPS fix arrives.
    if (m_lastLocation == null) {
      return 0.0f;
    }
    return (float) m_lastLocation.speed;
  }

  // Return current direction...
  public float getDir() {
    if (m_lastLocation == null) {
      return 0.0f;
    }
    return (float) m_lastLocation.m_dir;
  }

  // Return current altitude.
  public float getAlt() {
    if (m_lastLocation == null) {
      return 0.0f;
    }
    return (float) m_lastLocation.m_alt;
  }

  // Inverse of yFromLat: lat = Atan(Exp((y - 0x1000000) / div)) * 2 - PI/2
  public static float convLat(int fromY) {
    // Check: y = 2^24 gives exp(0) = 1 and atan(1)*2 - PI/2 = 0 degrees.
    double div = -5340353.715440872;
    double res = Float11.exp( (fromY - 16777216f) / div);

    res = Math.toDegrees(Float11.atan(res) * 2 - Math.PI / 2);

    return (float) res;
  }

  public boolean selNext(int dir) {
    // Returns false only when there is nothing to select; otherwise it selects, centres and sets
    // the waypoint.
    if (listPlaces.size() == 0) {
      return false;
    }
    else {
      int pos = 0;
      if (currentSel != null) {
        // If currentSel is not in the list, indexOf gives -1. Then dir 1 lands on the first
        // element and dir -1 wraps to the last.
        pos = listPlaces.indexOf(currentSel) + dir;
      }
      if (pos >= listPlaces.size()) {
        pos = 0;
      }
      if (pos < 0) {
        pos = listPlaces.size() - 1;
      }
      setSelectedLoc( (OneLoc) listPlaces.elementAt(pos));
      gotoLonLat(currentSel.m_lon, currentSel.m_lat, zoom, m_modeSat);

      // The selection becomes the waypoint. With GPS on, auto-tracking stops so the map stays on
      // it.
      wayPoint = currentSel;
      if (m_autoPositionningEnabeld) {
        m_autoTrack = false;
      }
      this.repaint();
    }
    return true;
  }

  public void setInfoOnScreen(String inInfo) {
    // The message shows on the next paint only.
    infoOnScreen = inInfo;
    this.repaint();
  }

  /**
   * Button height and the right edge of the button row; paintIcons updates both.
   */
  static int sizeIcon = 20;
  static int posPlusIcon = 30;

  int drawAnIcon(Graphics g, int id, String val, int x, int y) {
    // Width is text width plus 8.
    int size = g.getFont().stringWidth(val) + 8;

    // x arrives as the right edge and becomes the left edge.
    x -= size - 2;
    g.setColor(0);
    g.fillRoundRect(x, y, size, sizeIcon, 6, 6);
    g.setColor(0xffffff);
    g.drawRoundRect(x, y, size, sizeIcon, 6, 6);
    g.drawString(val, x + size / 2, y, Graphics.HCENTER | Graphics.TOP);
    // The left edge and width are recorded so getIconPressed can hit-test the button.
    offset[id][0] = x;
    offset[id][1] = size;
    return size;
  }

  public void paintIcons(Graphics g) {
    // Buttons use the small font, and their height follows it.
    g.setFont(fontRef);
    int h = g.getFont().getHeight();
    sizeIcon = h;
    posPlusIcon = this.offx + this.width - 4;
    int x = posPlusIcon;
    int y = 4 + offy;
    // Buttons go right to left: X (0) full screen, + (1), - (2), Map/Sat (3), > (4) next provider.
    x -= (drawAnIcon(g, 0, "X", x, y) + 4);
    x -= (drawAnIcon(g, 1, "+", x, y) + 4);
    x -= (drawAnIcon(g, 2, "-", x, y) + 4);
    x -= (drawAnIcon(g, 3, this.m_modeSat ? "Map" : "Sat", x, y) + 4);
    x -= (drawAnIcon(g, 4, ">", x, y) + 4);
  }

  /**
   * Last pointer position, used to compute drag steps.
   */
  int dgx, dgy;
  /**
   * Left x and width of each of the five buttons, filled by drawAnIcon.
   */
  int offset[][] = new int[5][2];

  int getIconPressed(int x, int y) {
    int i;
    // A press counts only in the button row, y from 4 to 4 + sizeIcon; the first button whose span
    // holds x is returned, else -1.
    if (y >= 4 && y <= 4 + sizeIcon) {
      for (i = 0; i < offset.length; i++) {
        if (x >= offset[i][0] && x <= offset[i][0] + (offset[i][1])) {
          return i;
        }
      }
    }
    return -1;
  }

  protected void pointerPressed(int x, int y) {
    int i = this.getIconPressed(x, y);

    // Plus lowers the zoom value for more detail, and minus raises it.
    switch (i) {
      case 0:
        m_fullScreen = !m_fullScreen;
        this.setFullScreenMode(m_fullScreen);
        if (m_fullScreen) {
          this.setInfoOnScreen("FullScreen");
        }
        else {
          this.setInfoOnScreen("Normal");
        }
        break;
      case 1:
        this.setInfoOnScreen("Zoom +");
        this.setZoom(zoom - 1);
        break;
      case 2:
        this.setInfoOnScreen("Zoom -");
        this.setZoom(zoom + 1);
        break;
      case 3:
        changeSatMode();
        break;
      case 4:
        // Same as key '0': moves to the next provider.
        keyPressedImpl('0');
    }

    if (i == -1) { // No icon pressed
      dgx = x;
      dgy = y;
      OneLoc oldLoc = currentSel;
      // Screen point to world point: a tap at (200, 160) on 240x320 at zoom 10 lands 80*1024 =
      // 81920 units right of px. The nearest place within 10 becomes selected.
      this.setSelectedLoc(getSelectedItem(null,
                                          px + (dgx - (this.width / 2)) *
                                          (1 << zoom),
                                          py + (dgy - (this.height / 2)) *
                                          (1 << zoom), this.zoom, 10, false));
      // A tap that leaves the selection unchanged opens it. Tracks holding it get fireOpened
      // first, and the listener is called unless the last such track returned true.
      if (oldLoc == currentSel) {
        boolean doIt = true;
        Enumeration en = m_listTrack.elements();
        while (en.hasMoreElements()) {
          Track tr = (Track) en.nextElement();
          if (tr.listPlaces.contains(this.currentSel)) {
            doIt = !tr.fireOpened(this.currentSel);
          }
        }
        if (m_listener != null && currentSel != null && doIt) {
          m_listener.oneLocationSelected(this, currentSel);
        }
      }
    }
    this.repaint();
  }

  protected void checkMove() {
    // Any change of centre or zoom restarts the three-second timer.
    if (px != oldpx || py != oldpy || oldzoom != zoom) {
      lastMove = System.currentTimeMillis();
    }
    else {
      // After three quiet seconds, tracks with m_refreshType 1 reload for the new view. lastMove
      // returns to 0, so this happens once per stop.
      if (lastMove != 0 &&
          (System.currentTimeMillis() - lastMove) > 1000 * 3) {
        lastMove = 0;
        Enumeration en = m_listTrack.elements();
        while (en.hasMoreElements()) {
          Track tr = (Track) en.nextElement();
          if (tr.m_refreshType == 1) {
            tr.refreshTrack(this);
          }
        }
      }
    }
    // Starting oldpx at -1 makes the first tick count as a move.
    oldpx = px;
    oldpy = py;
    oldzoom = zoom;
  }

  protected void setSelectedLoc(OneLoc loc) {
    // Tracks are told only for a new non-null place; clearing to null notifies nobody.
    if (loc != currentSel) {
      if (loc != null) {
        Enumeration en = m_listTrack.elements();
        while (en.hasMoreElements()) {
          Track tr = (Track) en.nextElement();
          if (tr.listPlaces.contains(loc)) {
            tr.fireSelected(loc);
          }
        }
      }

      currentSel = loc;
    }
  }

  protected void pointerDragged(int x, int y) {
    // Steps are measured from the last pointer event, which is then updated.
    int dx = x - dgx;
    int dy = y - dgy;

    // The centre moves against the drag so the map follows the finger: 5 pixels right at zoom 10
    // moves px by -5120.
    px -= dx * (1 << zoom);
    py -= dy * (1 << zoom);
    dgx = x;
    dgy = y;
    this.repaint();
  }

  public void keyRepeated(int keyCode) {
  }

  /**
   * Centre and zoom seen at the last checkMove tick.
   */
  int oldpx = -1, oldpy = -1, oldzoom = 0;
  long lastMove = 0;

  public void keyPressed(int keyCode) {
    if (m_listener == null || m_listener.mapKeyPressed(this, keyCode)) { // If not handled from outside
      keyPressedImpl(keyCode);
    }
    // The superclass handler runs whatever the listener decided.
    super.keyPressed(keyCode);
  }

  /** Implementation of key pressed
   * @named keyPressesImpl
   * @action Process the key pressed.
   */
  public void keyPressedImpl(int keyCode) {
    // Handles one key. In short-key mode the key picks an option and the mode ends. Otherwise the
    // key codes are checked first, and unhandled keys fall back to game actions that pan, open the
    // selection or move the zoom box.
    int action = this.getGameAction(keyCode);
    final int step = 20;

    int div = 1 << zoom;
    boolean processed = false;

    // Any key leaves short-key mode, even one with no option.
    if (m_modeShortkey) {
      // Process the short key
      switch (keyCode) {
        case '1':
          m_drawLon = !m_drawLon;
          if (m_drawLon) {
            setInfoOnScreen("Display Lat/Lon");
          }
          else {
            setInfoOnScreen("Hide Lat/Lon");

          }
          processed = true;
          break;
        case '2':
          m_displaySize = !m_displaySize;
          if (m_displaySize) {
            setInfoOnScreen("Show scale bar");
          }
          else {
            setInfoOnScreen("Remove scale bar");
          }
          processed = true;
          break;
        case '3':
          m_autoTrack = !m_autoTrack;
          break;
        // Turning recording off saves the records; turning it on starts a new track.
        case '4':
          m_record = !m_record;
          if (!m_record) {
            saveRecords();
          }
          else {
            this.curSavedTrack = Track.getTrack(null, "");
          }
          break;
        case '5':
          // Pause toggles only while recording.
          if (m_record) {
            m_pause = !m_pause;
          }
          break;
        case '6':
          BufferImage.m_doNotUseNetwork = !BufferImage.m_doNotUseNetwork;
          if (BufferImage.m_doNotUseNetwork) {
            setInfoOnScreen("Network disabeld");
          }
          else {
            setInfoOnScreen("Network enabeld");
          }
          break;

        case '7':
          BufferImage.dumpState();
      }
      // Returns before the standard keys, so the key has no other effect.
      m_modeShortkey = false;
      this.repaint();
      return;
    }
    // Process standard keys
    switch (keyCode) {
      // Main menu
      case Canvas.KEY_STAR:
      // Toggles the short-key help box.
      case 'a': case 'm':
        m_modeShortkey = !m_modeShortkey;
        break;
      case Canvas.KEY_POUND:
      case 'q':
        m_displaySize = !m_displaySize;
        if (m_displaySize) {
          setInfoOnScreen("Show scale bar");
        }
        else {
          setInfoOnScreen("Remove scale bar");
        }
        BufferImage.dumpState();
        processed = true;
        break;
      case Canvas.KEY_NUM1:
      case '-':
      case 'u':
        // While the zoom box shows, this widens the requested zoom. When it reaches the current
        // zoom the box disappears; otherwise the view widens one level at once.
        if (zoom < 17) {
          if (zoomingMode) {
            requestedZoom++;
            if (requestedZoom == zoom) {
              zoomingMode = false;
            }
          }
          else {
            this.setZoom(zoom + 1);
          }
          setInfoOnScreen("Zoom out...");
        }
        processed = true;
        break;
      case Canvas.KEY_NUM3:
      case '+':
      case 'i':
        // The first press opens the box at the screen centre; each press halves its size.
        // requestedZoom can go down to -2, and setZoom clamps values below 0 to 0.
        if (zoom > -2) {
          if (!zoomingMode) {
            zpx = width / 2;
            zpy = height / 2;
            requestedZoom = zoom;
          }
          if (requestedZoom > -2) {
            requestedZoom--;
          }
          zoomingMode = true;
          setInfoOnScreen("Zoom in...");
        }
        processed = true;
        break;
      case Canvas.KEY_NUM7:
      case 'o':
        if (this.selNext( -1)) {
          setInfoOnScreen("Sel previous element...");
        }
        else {
          setInfoOnScreen("No element to select.");
        }
        processed = true;
        break;
      case Canvas.KEY_NUM9:
      case 'p':
        if (this.selNext(1)) {
          setInfoOnScreen("Sel next element...");
        }
        else {
          setInfoOnScreen("No element to select.");
        }
        processed = true;
        break;
      case (Canvas.KEY_NUM5):
      case ' ':
        // Satellite toggle, or, while zooming, applies the zoom box.
        if (!zoomingMode) {
          changeSatMode();
        }
        else {
          stopZooming();
        }
        processed = true;
        break;
      case '0':
      case 'd':
        // Provider index wraps through setCurSat, 3 goes back to 0, and any zoom box is dropped.
        int numSat = this.getCurSat();
        numSat++;
        this.setCurSat(numSat);
        switch (this.getCurSat()) {
          case SAT_GOOGLE:
            setInfoOnScreen("Using Google data");
            break;
          case SAT_MSN:
            setInfoOnScreen("Using VirtualEarth data");
            break;
          case SAT_ASK:
            setInfoOnScreen("Using Ask.com data");
            break;
          case SAT_YAHOO:
            setInfoOnScreen("Using Yahoo.com data");
            break;
        }
        zoomingMode = false;
        processed = true;
        break;
    }

    if (!processed) {
      if (!zoomingMode) {
        switch (action) {
          case UP:
            // Each press pans 20 screen pixels, that is 20*2^zoom world units, and stops
            // auto-tracking.
            py -= step * div;
            m_autoTrack = false;
            break;
          case DOWN:
            py += step * div;
            m_autoTrack = false;
            break;
          case LEFT:
            px -= step * div;
            m_autoTrack = false;
            break;
          case RIGHT:
            px += step * div;
            m_autoTrack = false;
            break;
          case FIRE: { // Check track to see if intercepts...
            Enumeration en = m_listTrack.elements();
            while (en.hasMoreElements()) {
              Track tr = (Track) en.nextElement();
              if (tr.listPlaces.contains(this.currentSel)) {
                // If a track's fireOpened returns true, the method returns at once and skips the
                // repaint.
                if (tr.fireOpened(this.currentSel)) {
                  return;
                }
              }
            }

            if (m_listener != null && currentSel != null) {
              m_listener.oneLocationSelected(this, currentSel);
            }
            break;
          }
        }
      }
      else { // Zooming mode
        // While zooming, arrows move the box by 4 pixels.
        switch (action) {
          case UP:
            zpy -= 4;
            break;
          case DOWN:
            zpy += 4;
            break;
          case LEFT:
            zpx -= 4;
            break;
          case RIGHT:
            zpx += 4;
            break;
          case FIRE:
            stopZooming();
            break;
        }
      }
    }
    this.repaint();
  }

  public void stopZooming() {
    zoomingMode = false;
    // Recentres on the box before zooming. With zpx 150, width 240 and zoom 10, px grows by
    // 30*1024 = 30720, then requestedZoom is applied.
    int f = 1 << zoom;
    px += (zpx - width / 2) * f;
    py += (zpy - height / 2) * f;
    this.setZoom(requestedZoom);
  }

  // Toggle satelite mode
  public boolean changeSatMode() {
    // Clears the tile buffer, because map and satellite tiles differ.
    m_modeSat = !m_modeSat;
    BufferImage.cleanBuffer();
    if (m_modeSat) {
      setInfoOnScreen("Switching to satellite mode");
    }
    else {
      setInfoOnScreen("Switching to map mode");
    }
    return m_modeSat;
  }

  public int getCurSat() {
    return m_curSat;
  }

  public void setCurSat(int inNumSat) {
    // Wraps into 0..3, so 4 becomes 0; only a real change clears the tile buffer.
    inNumSat = inNumSat % 4;
    if (inNumSat != m_curSat) {
      m_curSat = inNumSat;
      BufferImage.cleanBuffer();
    }
  }

  public void setListener(MapCanvasListener inListener) {
    this.m_listener = inListener;
  }

  /**
   * Repaints so newly downloaded place icons appear.
   */
  public void iconDownloaded(OneLoc theLoc) {
    this.repaint();
  }

  public void drawArrow(Graphics g, oneGPSPos pos, int x, int y, int col) {
    g.setColor(col);
    // Draws a heading arrow from the offsets held in pos; without a direction it draws a double
    // circle of radius 20.
    if (!Double.isNaN(pos.m_dir)) {

      g.fillTriangle(x, y, x + pos.dx1, y + pos.dy1, x + pos.dx, y + pos.dy);
      g.fillTriangle(x, y, x - pos.dy1, y + pos.dx1, x + pos.dx, y + pos.dy);
      g.setColor(0);
      g.drawLine(x, y, x + pos.dx1, y + pos.dy1);
      g.drawLine(x, y, x - pos.dy1, y + pos.dx1);
      g.drawLine(x + pos.dx, y + pos.dy, x - pos.dy1, y + pos.dx1);
      g.drawLine(x + pos.dx, y + pos.dy, x + pos.dx1, y + pos.dy1);
    }
    else {
      g.drawArc(x - 20, y - 20, 39, 39, 0, 360);
      g.drawArc(x - 20, y - 20, 40, 40, 0, 360);
    }
  }

  // Draw GPS pos on a previous computed pos.
  public void paintGPSPos(Graphics g, oneGPSPos pos, int inpx, int inpy, int w,
                          int h, int zoom) {
    // Position relative to the screen centre in pixels at this zoom.
    int x = w / 2 + (pos.px - inpx) / (1 << zoom);
    int y = h / 2 + (pos.py - inpy) / (1 << zoom);

    // A black arrow one pixel left and two down acts as a shadow. Then the arrow is drawn in green
    // for a valid fix, or grey with a warning.
    g.setColor(0xffffff);
    drawArrow(g, pos, x - 1, y + 2, 0);
    if (pos.isValid) {
      drawArrow(g, pos, x, y, 0xff00);
    }
    else {
      drawArrow(g, pos, x, y, 0x808080);
      drawInfo(g, "No valid positionning data", 10, 10, 0xff0000, 0xffffff);
    }
    // Speed is drawn as a whole number at the right edge, mid-height, first bold black, then plain
    // white one pixel in.
    if (!Double.isNaN(pos.speed)) {
      String speedstr = Integer.toString( (int) pos.speed);
      g.setColor(0);
      Font oldF = g.getFont();
      g.setFont(fontb);
      g.drawString(speedstr, this.width, height / 2,
                   Graphics.BASELINE | Graphics.RIGHT);
      g.setColor(0xffffff);

      g.setFont(fonts);
      g.drawString(speedstr, this.width - 1, height / 2 + 1,
                   Graphics.BASELINE | Graphics.RIGHT);
      g.setFont(oldF);
    }
  }

  public void setLoc(oneGPSPos newLoc) {
    m_lastLocation = newLoc;
    // Only valid fixes feed the trail and the recording; any fix updates m_lastLocation and may
    // move the map.
    if (newLoc.isValid) {
      // The trail array is made on the first valid fix with an end marker at slot 0.
      if (m_gpsSegments == null) {
        m_gpsSegments = new int[MAX_GPS_SEGMENTS * 2];
        m_gpsSegments[0] = -1;
        posInSeg = 0;
      }

      // When full, every pair moves down one slot and the oldest point is lost. With posInSeg 100
      // it drops to 99, and slot 99 is written.
      if (posInSeg >= MAX_GPS_SEGMENTS) {
        // Slide the old segments...
        System.arraycopy(m_gpsSegments, 2, m_gpsSegments, 0,
                         (MAX_GPS_SEGMENTS - 1) * 2);
        posInSeg--;
      }
      m_gpsSegments[posInSeg * 2] = newLoc.py;
      m_gpsSegments[posInSeg * 2 + 1] = newLoc.px;

      // The end marker is written only while there is room after the new point; a full array ends
      // at its length.
      if ( (posInSeg + 1) < MAX_GPS_SEGMENTS) {
        m_gpsSegments[ (posInSeg + 1) * 2] = -1;
      }

      // Recording takes every valid fix, including those that only overwrite the current trail
      // slot.
      if (m_record && !m_pause) {
        this.curSavedTrack.addRecord(newLoc);
      }
    }

    // The slot advances only on a valid fix whose stamp is more than 1000 past the last advance.
    // Fixes arriving sooner overwrite the current slot.
    if (newLoc.isValid && newLoc.stamp - lastGPSStamp > 1000) {
      lastGPSStamp = newLoc.stamp;
      posInSeg++;
    }

    // The map follows the fix when auto-tracking is on, or when the fix is within 20 of the centre
    // by OneLoc.distFrom. The latter turns auto-tracking back on.
    int dist = OneLoc.distFrom(px, py, newLoc.px, newLoc.py, this.zoom);
    if (m_autoTrack || dist < 20) {
      gotoLonLat( (float) newLoc.m_lon, (float) newLoc.m_lat, zoom,
                 m_modeSat);
      m_autoTrack = true;
    }
    this.repaint();
  }

  public void saveRecords() {
    // Writes the recorded track and resets the record counter.
    this.setInfoOnScreen("Saving " + Track.currRecord + " datas...");
    curSavedTrack.saveTrack();
    // the next recording begins with an empty stream, counted from 1
    if (Track.bo != null) {
      Track.bo.reset();
    }
    Track.currRecord = 0;
  }

  public void imageLoaded(BufferImage ima) {
    this.repaint();
  }

  public void displayTrack(Track track, boolean doRecenter) {
    // clear does not touch m_listTrack, so the displayed check still works.
    this.clear();
    if (!isTrackDisplayed(track) && track.m_refreshType != 0) {
      track.refreshTrack(this);
    }
    // Only this track stays in m_listTrack.
    m_listTrack.removeAllElements();

    m_segments = track.getTrack();
    listPlaces = track.getWaypoints();
    m_moreInfo = track.m_name;
    m_listTrack.addElement(track);

    // Recentring ends in setZoom, and the other branch repaints directly.
    if (doRecenter) {
      recenterMapAroundSel();
    }
    else {
      this.repaint();
    }
  }

  /**
   * Compares by identity, not by equality.
   */
  public boolean isTrackDisplayed(Track track) {
    Enumeration en = m_listTrack.elements();
    while (en.hasMoreElements()) {
      Track tr = (Track) en.nextElement();
      if (track == tr) {
        return true;
      }
    }
    return false;
  }

  public void removeTrack(Track track) {
    // Resets places, segments, waypoint and info; m_listTrack keeps its tracks.
    this.clear();
  }

  public String locateURL(String theUrl) {

    // Fills placeholders with the current position and GPS values, the visible area and the zoom.
    theUrl = UtilMidp.strReplace(theUrl, "!lat!", this.getLat());
    theUrl = UtilMidp.strReplace(theUrl, "!lon!", this.getLon());
    theUrl = UtilMidp.strReplace(theUrl, "!alt!", this.getAlt());
    theUrl = UtilMidp.strReplace(theUrl, "!dir!", this.getDir());
    theUrl = UtilMidp.strReplace(theUrl, "!speed!", this.getSpeed());

    int px = getLonPx();
    int py = getLatPy();

    // The area covers 90 percent of the viewport, in world units.
    int wx = width * (1 << getZoom()) * 9 / 10;
    int wy = height * (1 << getZoom()) * 9 / 10;
    float minLat = MapCanvas.convLat(py - wy / 2);
    float maxLat = MapCanvas.convLat(py + wy / 2);
    // Smaller y is further north, so the lower y gives the larger latitude and the two values are
    // swapped.
    if (minLat > maxLat) { // we reversed
      float tmp = minLat;
      minLat = maxLat;
      maxLat = tmp;
    }
    theUrl = UtilMidp.strReplace(theUrl, "!minlon!", MapCanvas.convLon(px - wx / 2));
    theUrl = UtilMidp.strReplace(theUrl, "!minlat!", minLat);
    theUrl = UtilMidp.strReplace(theUrl, "!maxlon!", MapCanvas.convLon(px + wx / 2));
    theUrl = UtilMidp.strReplace(theUrl, "!maxlat!", maxLat);
    // Zoom is given the other way round, as on screen: 17 - zoom.
    theUrl = UtilMidp.strReplace(theUrl, "!zoom!", 17 - zoom);

    // Replace coords kml of google maps
    theUrl = UtilMidp.strReplace(theUrl, "[bboxWest]",
                                 MapCanvas.convLon(px - wx / 2));
    theUrl = UtilMidp.strReplace(theUrl, "[bboxSouth]", minLat);
    theUrl = UtilMidp.strReplace(theUrl, "[bboxEast]",
                                 MapCanvas.convLon(px + wx / 2));
    theUrl = UtilMidp.strReplace(theUrl, "[bboxNorth]", maxLat);
    theUrl = UtilMidp.strReplace(theUrl, "[lookatLon]", this.getLon());
    theUrl = UtilMidp.strReplace(theUrl, "[lookatLat]", this.getLat());
    theUrl = UtilMidp.strReplace(theUrl, "[lookatTilt]", "0.0");
    theUrl = UtilMidp.strReplace(theUrl, "[lookatHeading]", "0.0");
    // The range grows with the view: 2000*2^zoom, so zoom 10 gives 2,048,000.
    theUrl = UtilMidp.strReplace(theUrl, "[lookatRange]", 2000 * (1 << zoom));

    return theUrl;

  }

}
