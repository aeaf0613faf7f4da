package meldaren.gpsint;

import java.util.Vector;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * Gets data from a gps receiver. Notifies all listeners when the data or the
 * state changes.
 * 
 * J2ME Specific !
 * 
 * Data:
 * 
 * - Date : String "YYYY-MM-DD"
 * - Time : String "HH:MM:SS"
 * - Lat : Double "deg North"
 * - Lon : Double "deg East"
 * - Speed : Double "km/h"
 * - Heading : Double "deg True North"
 * - Alt : Double "m"
 * - Quality : Integer "0: no fix, 1: GPS fix, 2: DGPS fix"
 * - Num Sat : Integer "0-12"
 * - Hor Dil : Double
 * - Geo Sep : Double "m"
 * - Age : Double "sec"
 * 
 */
public class GPS implements LocationListener {
	
	public static final boolean INTERNAL_GPS = true;
	
	public static final int DATE = 0;
	public static final int TIME = 1;
	public static final int LAT = 2;
	public static final int LON = 3;
	public static final int SPEED = 4;
	public static final int HEADING = 5;
	public static final int ALT = 6;
	public static final int QUALITY = 7;
	public static final int NUM_SAT = 8;
	public static final int HOR_DIL = 9;
	public static final int GEO_SEP = 10;
	public static final int AGE = 11;
	
	public static final int CONNECTING = 0;
	public static final int OUT_OF_SERVICE = 1;
	public static final int AVAILABLE = 2;
	
	// if speed or heading data isn't available more than 2 times in a row
	// then the data-field is set to null
	private static final int MAX_SPEED_HEADING_ERRORS = 2;
	
	private LocationProvider lp;
	
	private String[] data = new String[AGE+1];
	
	private Vector listeners = new Vector(); // <GpsListener>
	
	private int speedErrors;
	
	private int headingErrors;
	
	/**
     * Adds a listener. The changed-method of that listeners gets triggered
     * when new Data is available, or when the state changes.
     */
	public void addGpsListener(GpsListener l) {
		listeners.addElement(l);
	}
	
	public void removeGpsListener(GpsListener l) {
		listeners.removeElement(l);	
	}
	
	/**
	 * Returns the state: GPS.AVAILABLE if the jsr-179 location provider
	 * is available, GPS.OUT_OF_SERVICE otherwise.
	 */
	public int getState() {
	    try {
	        // If lp is still null because connect() was not called or failed, the exception maps
	        // to OUT_OF_SERVICE.
	        if (lp.getState() != LocationProvider.AVAILABLE) {
	            return GPS.OUT_OF_SERVICE;
	        } else {
	            return GPS.AVAILABLE;
	        }
	    } catch (Exception e) {
	        return GPS.OUT_OF_SERVICE;
	    }
    }

    /**
     * Connects with the internal gps receiver through the location api 
     */
	public void connect(String url) {
	    try {
	        Criteria cr = new Criteria();
	        cr.setSpeedAndCourseRequired(true);
	        cr.setAltitudeRequired(true);
	        // The required horizontal accuracy is 30 meters.
	        cr.setHorizontalAccuracy(30);

	        lp = LocationProvider.getInstance(cr);
	        // Updates come every 1 second. The -1 values leave the timeout and max age at the
	        // provider defaults.
	        lp.setLocationListener(this, 1, -1, -1);
        } catch (Exception e) {
            System.out.println("GPS.connect: " + e);
        }
	}
	
	public void connect(int bluetoothDevicesIndex) {
	    // not used
	}
	
	public String getUrl() {
	    // not used
	    return null;
	}

	
	/**
	 * Returns the data. See GPS.DATE-constants.
	 *
	 */
	public String[] getData() {
		return data;
	}
	
	public void stop() {
	    // The listener is removed, so no more updates come; without a provider there is nothing to stop.
	    if (lp != null) {
	        lp.setLocationListener(null, -1, -1, -1);
	        lp.reset();
	    }
	}
	
	public void searchDevices() {
	    // not used
	}
	
	public boolean isSearchingDevices() {
	    // not used
	    return false;
	}
	
	public Vector getBtFriendlyNames() {
	    // not used
	    return null;
	}
	
	
	/**
     * LocationListener-method
     */
	public void locationUpdated(LocationProvider provider, Location location) {
	    // DATA from location API
	    
		if (!location.isValid()) {
			// An invalid location clears every field. The NMEA part below can still refill the
			// date, time and GGA fields.
			for (int i = 0; i < data.length; i++) {
				data[i] = null;
			}
		} else {

			QualifiedCoordinates qc = location.getQualifiedCoordinates();
			data[LAT] = "" + qc.getLatitude();

			data[LON] = "" + qc.getLongitude();

            // This altitude is replaced by the GGA altitude below; it stays if there is no GGA.
            float alt = qc.getAltitude();
            // altitude may be reported as NaN
            data[ALT] = (Float.isNaN(alt)) ? null : "" + alt;
            
			float speed = location.getSpeed();
			if (Float.isNaN(speed)) {
			    // count up the error and perhaps
			    // set it to null
			    speedErrors++;
			    // The last speed is kept through up to 2 NaN readings in a row; the third sets it
			    // to null.
			    if (speedErrors > MAX_SPEED_HEADING_ERRORS) {
			        data[SPEED] = null;
			    }
			} else {
			    // reset the errors and set data to a value
			    speedErrors = 0;
			    // m/s to km/h: 5 m/s gives 18.0.
			    data[SPEED] = "" + speed * 3.6;
			}
			
			float heading = location.getCourse();
			if (Float.isNaN(heading)) {
			    // see speed above
			    headingErrors++;
			    if (headingErrors > MAX_SPEED_HEADING_ERRORS) {
			        data[HEADING] = null;
			    }
			} else {
			    // see speed above
			    headingErrors = 0;			    
			    data[HEADING] = "" + heading;
			}
		}
		
        // DATA from NMEA-string 
	    
        String nmea = location
        	.getExtraInfo("application/X-jsr179-location-nmea");

        try {
		    // DATE,TIME
	        
	        String s = nmea.substring(nmea.indexOf("RMC"));
	        String[] rmc = split(s, ',');
	        
	        // dd/mm/yy -> 20yy-mm-dd
	        data[DATE] = 
	        	"20" + rmc[9].substring(4, 6) + "-" + 
	               rmc[9].substring(2, 4) + "-" +
	               rmc[9].substring(0, 2);
	        
	        // hhmmss.ms -> hh:mm:ss
	        data[TIME] = 
	        	rmc[1].substring(0, 2) + ":" + 
	            rmc[1].substring(2, 4) + ":" +
	            rmc[1].substring(4, 6);
	            
	        // throw away milliseconds 
        } catch (Exception e) {
	        data[DATE] = null;
	        data[TIME] = null;
        }
        
        try {
    	    // QUALITY,NUM_SAT,HOR_DILUTION,ALT,SEPARATION,AGE
	        
	        String s = nmea.substring(nmea.indexOf("GGA"));
	        String[] gga = split(s, ',');
	        
	        // "" -> null 
	        data[QUALITY] = (gga[6].equals("")) ? null : gga[6];
	        data[NUM_SAT] = (gga[7].equals("")) ? null : gga[7];
	        data[HOR_DIL] = (gga[8].equals("")) ? null : gga[8];
	        data[ALT] = (gga[9].equals("")) ? null : gga[9];
	        data[GEO_SEP] = (gga[11].equals("")) ? null : gga[11];
	        data[AGE] = (gga[13].equals("")) ? null : gga[13];
        } catch (Exception e) {
            data[QUALITY] = null;
            data[NUM_SAT] = null;
            data[HOR_DIL] = null;
            data[GEO_SEP] = null;
            data[AGE] = null;
        }

        
        notifyListeners();
	}
    
    /**
	 * LocationListener-method
	 */
    public void providerStateChanged(LocationProvider l, int newState)
    {
        // No state is stored here. Listeners call getState(), which asks the provider directly.
        notifyListeners();
    }

    private void notifyListeners() {
		for (int i = 0; i < listeners.size(); i++) {
			((GpsListener) listeners.elementAt(i)).gpsChanged();
		}
	}
    
    /**
     * Empty fields are kept, e.g. "a,,b" gives {"a","","b"}. A trailing delimiter gives a trailing
     * "". A null input returns null.
     */
    private String[] split(String s, char delim) {

        if (s == null) {
            return null;
        }

        // final size:
        int chars = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == delim) {
                chars++;
            }
        }
        String[] r = new String[chars + 1];

        // filling:
        int pos = 0;
        for (int i = 0; i < r.length; i++) {
            int j = s.indexOf(delim, pos);

            // if no (more) delims can be found it goes to the end
            if (j == -1) {
                j = s.length();
            }
            r[i] = s.substring(pos, j);

            pos = j + 1;
        }
        return r;
    }

}
