package meldaren.gpsint;

/**
 * Interface for the Gps class
 */
public interface GpsListener {
	
	/**
	 * Called when new data is available or the state changes.
	 */
	public void gpsChanged();    
}
