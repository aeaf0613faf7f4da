package meldaren.gpsbt;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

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
public class GPS implements DiscoveryListener {
	public static final boolean INTERNAL_GPS = false;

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

	private Vector listeners; // <GpsListener>

	private GpsRunner runner;

	private int state = OUT_OF_SERVICE; // CONNECTING, OUT_OF_SERVICE,
										// AVAILABLE

	private String url;

	private String[] data = new String[12];

	private boolean searchingDevices; // indicates if searching for devices

	private Vector btDevices; // found devices <RemoteDevice>

	private Vector btFriendlyNames; // friendly names of found devices <String>

	private ServiceRecord[] btServiceRecord;

	public GPS() {
		listeners = new Vector();
		searchingDevices = false;
	}

	/**
	 * Adds a listener. The changed-method of that listeners gets triggered when
	 * new Data is available, or when the state changes.
	 */
	public void addGpsListener(GpsListener l) {
		this.listeners.addElement(l);
	}

	public void removeGpsListener(GpsListener l) {
		this.listeners.removeElement(l);
	}

	/**
	 * Returns the state: GPS.CONNECTING, GPS.OUT_OF_SERVICE or GPS.AVAILABLE
	 */
	public int getState() {
		return state;
	}

	/**
	 * Connects with a gps receiver through bluetooth
	 */
	public void connect(String url) {
		// Only one runner may exist at a time. Further connects are ignored until stop() clears
		// it.
		if (runner != null) {
			return;
		}

		this.url = url;

		if (url == null) {
			this.setState(GPS.OUT_OF_SERVICE);
		} else {
			// the provider still needs some time to connect
			this.setState(GPS.CONNECTING);

			runner = new GpsRunner(this, url);
			new Thread(runner).start();
		}

	}

	/**
	 * connect with bluetooth gps receiver of one of the numbers in the vector
	 * returned by searchDevices()
	 */
	public void connect(int btDevicesIndex) {
		this.setState(GPS.CONNECTING);

		// This is cleared so serviceSearchCompleted sees only the records from this search. With
		// no records it falls back to OUT_OF_SERVICE.
		btServiceRecord = null;

		try {
			// Searches the chosen device for UUID 0x1101, the serial port service. Results arrive
			// later in servicesDiscovered and then serviceSearchCompleted. The index must be valid
			// for btDevices from the last searchDevices(). Otherwise the connection has failed and
			// the state goes back to OUT_OF_SERVICE.
			LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(null,
			    new UUID[] { new UUID(0x1101) },
			    (RemoteDevice) btDevices.elementAt(btDevicesIndex), this);
		} catch (Exception e) {
			System.out.println("GPS.connect: " + e);
			this.setState(GPS.OUT_OF_SERVICE);
		}

	}

	public String getUrl() {
		return url;
	}

	/**
	 * Returns the data. See GPS.DATE-constants.
	 * 
	 */
	public String[] getData() {
		// This returns the live array. GpsRunner writes into it and clears it on disconnect, so
		// callers see the changes without fetching it again.
		return data;
	}

	public void stop() {
		this.setState(GPS.OUT_OF_SERVICE);

		if (runner != null) {
			runner.stop();
			runner = null;

		}

		url = null;
	}

	/**
	 * Searches bluetooth services. Triggers inquiryCompleted when finished.
	 */
	public void searchDevices() {
		// No inquiry is started while a runner is active.
		if (runner != null) {
			return;
		}

		this.setState(GPS.OUT_OF_SERVICE);

		url = null;

		searchingDevices = true;

		// Fresh vectors are made for each search. Each discovered device adds exactly one name, so
		// an index in btFriendlyNames matches the same index in btDevices.
		btDevices = new Vector();
		btFriendlyNames = new Vector();
		try {
			LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(
			    DiscoveryAgent.GIAC, this);
		} catch (Exception e) {
			System.out.println("GPS.searchDevices: " + e);
			// no inquiry runs, so the search ends here
			inquiryCompleted(DiscoveryListener.INQUIRY_ERROR);
		}

	}

	public boolean isSearchingDevices() {
		return searchingDevices;
	}

	/**
	 * vector with all found devices' friendly names (call inquiryCompleted()
	 * first)
	 */
	public Vector getBtFriendlyNames() {
		return btFriendlyNames;
	}

	/**
	 * DiscoveryListener-method: stores the found device
	 */
	public void deviceDiscovered(RemoteDevice device, DeviceClass dc) {
		btDevices.addElement(device);
		try {
			// Every branch adds exactly one entry, which keeps the names aligned with btDevices.
			btFriendlyNames
			    .addElement(device.getFriendlyName(true)); // true: use a connection
		}
		// if the there's a connection problem
		catch (java.io.IOException e) {
			try {
				btFriendlyNames.addElement(device.getFriendlyName(false)); // false:
				// use
				// cache
			}
			// fall back to the bluetooth address
			catch (java.io.IOException e2) {
				btFriendlyNames.addElement(device.getBluetoothAddress());
			}
		}

	}

	/**
	 * DiscoveryListener-method
	 */
	public void inquiryCompleted(int discType) {
		// Listeners are notified even when no device was found.
		searchingDevices = false;

		notifyListeners();
	}

	/**
	 * DiscoveryListener-method
	 */
	public void servicesDiscovered(int transID, ServiceRecord[] serviceRecord) {
		btServiceRecord = serviceRecord;

	}

	/**
	 * DiscoveryListener-method
	 */
	public void serviceSearchCompleted(int transID, int respCode) {
		// no serial port service found on the selected device
		if (btServiceRecord == null || btServiceRecord.length == 0) {
			this.setState(GPS.OUT_OF_SERVICE);
			return;
		}

		// Only the first matching record is used, and it is used without authentication or
		// encryption.
		this.url = btServiceRecord[0].getConnectionURL(
		    ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);

		// waiting for the bluetooth connection:
		try {
			// This blocks the discovery callback thread for 4 seconds before the stream is opened.
			Thread.sleep(4000);
		} catch (InterruptedException e) {
		}

		// The connection is only started when no runner exists; otherwise connect(String) returns
		// without doing anything.
		this.connect(url);

	}

	/**
	 * Called by corresponding GpsRunner on connection problems.
	 * 
	 */
	protected void runnerFailed() {
		setState(GPS.OUT_OF_SERVICE);

	}

	/**
	 * Called by corresponding GpsRunner when data is available.
	 * 
	 */
	protected void runnerGotData() {
		// The state is set directly instead of through setState. Listeners are therefore notified
		// on every RMC or GGA sentence, not only when the state changes.
		state = GPS.AVAILABLE;

		notifyListeners();
	}

	/**
	 * Listeners are notified only when the state actually changes.
	 */
	private void setState(int state) {
		if (this.state != state) {
			this.state = state;

			notifyListeners();
		}
	}

	private void notifyListeners() {
		for (int i = 0; i < listeners.size(); i++) {
			((GpsListener) listeners.elementAt(i)).gpsChanged();
		}
	}

}
