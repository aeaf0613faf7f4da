/*
 * Holds satellite data read by GPSDisplay: a table of 32 oneSat slots whose first nbSatVis entries
 * are drawn.
 */
package net.fenvatro.map.tools;

public class GPSReader implements Runnable {

	static final int NB_SAT = 32;

	public class oneSat {
		int satId;

		int elev;

		int azimuth;

		int snr;

	}

	oneSat[] tabSat = new oneSat[NB_SAT];

	int nbSatVis = 0;

	private String url = "";

	double lastLon;

	double lastLat;

	static double knots = 1.852;

	double alt = Double.NaN;

	long lastStamp;

	public void run() {
	}

}
