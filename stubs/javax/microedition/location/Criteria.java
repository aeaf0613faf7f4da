package javax.microedition.location;

/**
 * Stand-in for JSR-179 (the phone's own GPS): the criteria a provider is asked for. The replaying
 * provider meets them all, so nothing is kept.
 */
public class Criteria {

  public void setSpeedAndCourseRequired(boolean required) {
  }

  public void setAltitudeRequired(boolean required) {
  }

  public void setHorizontalAccuracy(int accuracy) {
  }
}
