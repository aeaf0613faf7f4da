package javax.microedition.location;

/**
 * Stand-in for JSR-179 (the phone's own GPS): receives the fixes of a LocationProvider.
 */
public interface LocationListener {

  public void locationUpdated(LocationProvider provider, Location location);

  public void providerStateChanged(LocationProvider provider, int newState);
}
