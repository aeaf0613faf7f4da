package javax.microedition.location;

/**
 * Stand-in for JSR-179 (the phone's own GPS): the criteria a provider is asked for. The replaying
 * provider meets them all, so they are only kept.
 */
public class Criteria {

  private boolean speedAndCourseRequired;
  private boolean altitudeRequired;
  private int horizontalAccuracy;

  public void setSpeedAndCourseRequired(boolean required) {
    speedAndCourseRequired = required;
  }

  public void setAltitudeRequired(boolean required) {
    altitudeRequired = required;
  }

  public void setHorizontalAccuracy(int accuracy) {
    horizontalAccuracy = accuracy;
  }
}
