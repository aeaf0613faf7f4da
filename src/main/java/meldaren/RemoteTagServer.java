package meldaren;

import java.util.Vector;

// Fetches tags around the current position from a remote server and keeps them in a preload zone (PZ)
public abstract class RemoteTagServer implements HttpNetListener
{
  protected HttpNet httpNet;
  protected String url;
  
  // PZ (preload zone) parameters
  protected int radiusOut; // radii in meters
  protected int radiusIn;
  protected int timeout; // in seconds

  // store the PZ tags here + current PZ data
  protected Vector pzTags=new Vector();
  protected double pzLat;
  protected double pzLon;

  // needed to determine when to update tags
  protected long lastUpdate; // in ms, System.currentTimeMillis()
  protected double lastLat,lastLon; // last time an update request was done, not necessarily the same as the last time a response was received
  protected boolean pzUpdate; // set this in case data in the PZ needs to be updated
  protected boolean pzUpdating;
  protected boolean fresh;

  /**
   * Meters per degree of latitude, taken as constant.
   */
  private static final double SCALE_LAT=111120;
  // scale in meters per coordinate unit (which in the Earth model is an angle)
  
  public RemoteTagServer()
  { httpNet=new HttpNet(this);
  }

  public void setURL(String url)
  { this.url=url;
  }

  public void setPZ(int radiusOut, int radiusIn, int timeout)
  { this.radiusOut=radiusOut;
    this.radiusIn=radiusIn;
    this.timeout=timeout;
    updatePZ();
  }

  public abstract void requestTags(double lat, double lon);
  
  /**
   * Starts a zone update when the user nears the inner radius, the timeout passes, or updatePZ was
   * called, and returns the zone tags within screenRadius.
   */
  public Vector get(double lat, double lon, int screenRadius)
  // screen radius = minimum distance from the centre of the screen to any of its edges
  {
    // Meters per degree of longitude at this latitude, measured over a 2 degree span.
    double scaleLon=Tools.haversine(lat,lon-1,lat,lon+1)/2;
    
    // Only one request at a time; pzUpdating blocks new ones until it is cleared.
    if (!pzUpdating)
    { double distPZ=Tools.haversine(pzLat,pzLon,lat,lon);
      boolean timeoutExpired=(System.currentTimeMillis()-lastUpdate>timeout*1000);
      if (distPZ>=radiusIn-screenRadius || timeoutExpired || pzUpdate)
      // update needed
      { pzUpdating=true;
        pzUpdate=false;
        if (lastUpdate==0)
        { requestTags(lat,lon);
        }
        else
        { double currentDist=Tools.haversine(this.lastLat,this.lastLon,lat,lon);
          // The query centre is moved ahead along the direction of travel, at most 95% of
          // radiusIn-screenRadius, so the new zone covers where the user is heading.
          double lastDist=0.95*Math.min(currentDist,radiusIn-screenRadius);
          double lastDirection=Tools.direction(this.lastLat,this.lastLon,lat,lon);
          double queryLat=lat+Tools.getCircleCoordY(lastDist,lastDirection)/SCALE_LAT;
          double queryLon=lon+Tools.getCircleCoordX(lastDist,lastDirection)/scaleLon;
          requestTags(queryLat,queryLon);
        }
        // The last request position is kept to work out the travel direction next time.
        this.lastLat=lat;
        this.lastLon=lon;
      }
    }
    
    // clip to the screen radius (assume height and width are the same)
    Vector v=new Vector();
    for (int i=0; i<pzTags.size(); i++)
    { Tag tag=(Tag)pzTags.elementAt(i);
      double dLat=SCALE_LAT*(tag.getLat()-lat);
      double dLon=scaleLon*(tag.getLon()-lon);
      // Uses a flat approximation, good enough over screen distances.
      if (Math.sqrt(dLat*dLat+dLon*dLon)<screenRadius)
      { v.addElement(tag);
      }
    }
    
    return v;
  }

  public void updatePZ()
  { pzUpdate=true;
    fresh=false;
  }

  public boolean isFresh(double lat, double lon, int screenRadius, int refreshInterval)
  // this is more general than "fresh", by also specifying whether the PZ data can handle the current lat lon and screen size
  // refresh interval = time after which the screen will automatically re-render, depends on the application
  { boolean timeoutFine=(System.currentTimeMillis()-lastUpdate<(timeout+refreshInterval)*1000);
    boolean distFine=(Tools.haversine(pzLat,pzLon,lat,lon)<radiusOut-screenRadius);
    return (fresh && timeoutFine && distFine);
  }
  
  public void stop()
  { httpNet.stop();
  }

  public abstract void msgArrived(int id, String data);

}
