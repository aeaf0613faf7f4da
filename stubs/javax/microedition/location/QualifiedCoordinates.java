package javax.microedition.location;

/**
 * Stand-in for JSR-179 (the phone's own GPS): the position of one fix.
 */
public class QualifiedCoordinates {

  private double latitude;
  private double longitude;
  private float altitude;

  public QualifiedCoordinates(double latitude, double longitude, float altitude) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.altitude = altitude;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  /** NaN when the fix has no altitude. */
  public float getAltitude() {
    return altitude;
  }
}
