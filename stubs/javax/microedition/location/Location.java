package javax.microedition.location;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Stand-in for JSR-179 (the phone's own GPS): one fix, made from an RMC and a GGA sentence of the
 * NMEA file that the provider replays.
 */
public class Location {

  private final String rmc;
  private final String gga;
  private final String[] r;
  private final String[] g;

  Location(String rmc, String gga) {
    this.rmc = rmc;
    this.gga = gga;
    r = fields(rmc);
    g = fields(gga);
  }

  /** Valid when the RMC sentence has status A. */
  public boolean isValid() {
    return "A".equals(field(r, 2));
  }

  public QualifiedCoordinates getQualifiedCoordinates() {
    return new QualifiedCoordinates(degrees(field(r, 3), field(r, 4)),
        degrees(field(r, 5), field(r, 6)), number(field(g, 9)));
  }

  /** Speed over ground in m/s (RMC gives knots), NaN when not known. */
  public float getSpeed() {
    return number(field(r, 7)) * 1852f / 3600f;
  }

  /** Course over ground in degrees from true north, NaN when not known. */
  public float getCourse() {
    return number(field(r, 8));
  }

  /** The time of the fix, the RMC date and time (UTC), in milliseconds since 1970; 0 if none. */
  public long getTimestamp() {
    String time = field(r, 1);
    SimpleDateFormat format = new SimpleDateFormat("ddMMyyHHmmss");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      long ms = format.parse(field(r, 9) + time.substring(0, 6)).getTime();
      return ms + Math.round(number("0" + time.substring(6)) * 1000);
    } catch (Exception e) {
      return 0;
    }
  }

  public String getExtraInfo(String mimeType) {
    if (!"application/X-jsr179-location-nmea".equals(mimeType)) {
      return null;
    }
    return gga == null ? rmc : rmc + gga;
  }

  private static String[] fields(String sentence) {
    if (sentence == null) {
      return new String[0];
    }
    int star = sentence.indexOf('*');
    return (star < 0 ? sentence : sentence.substring(0, star)).split(",", -1);
  }

  private static String field(String[] fields, int i) {
    return i < fields.length ? fields[i] : "";
  }

  private static float number(String s) {
    try {
      return Float.parseFloat(s);
    } catch (NumberFormatException e) {
      return Float.NaN;
    }
  }

  /** "dddmm.mmmm" and hemisphere to signed degrees. */
  private static double degrees(String value, String hemisphere) {
    int dot = value.indexOf('.');
    if (dot < 2) {
      return Double.NaN;
    }
    double deg = Double.parseDouble(value.substring(0, dot - 2))
        + Double.parseDouble(value.substring(dot - 2)) / 60;
    return hemisphere.equals("S") || hemisphere.equals("W") ? -deg : deg;
  }
}
