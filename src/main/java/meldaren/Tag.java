/*
 * Holds a geographic point with a text content, read from and written as latitude, longitude and
 * content separated by tabs.
 */
package meldaren;

public class Tag
{ private double lat,lon;
  private String content;

  public Tag(double lat, double lon, String content)
  { this.lat=lat;
    this.lon=lon;
    this.content=content;
  }

  public Tag(String str)
  { String s[]=Tools.split(str,'\t');
    this.lat=Double.parseDouble(s[0]);
    this.lon=Double.parseDouble(s[1]);
    this.content=s[2];
  }

  public double getLat()
  { return lat;
  }

  public double getLon()
  { return lon;
  }

  public String getContent()
  { return content;
  }

  public String toString()
  { return ""+Tools.round(lat,0,5)+'\t'+Tools.round(lon,0,5)+'\t'+content;
  }

}
