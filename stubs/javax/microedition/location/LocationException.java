package javax.microedition.location;

/**
 * Stand-in for JSR-179 (the phone's own GPS): the provider could not be had.
 */
public class LocationException extends Exception {

  public LocationException(String message) {
    super(message);
  }
}
