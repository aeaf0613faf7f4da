package meldaren.gpsbt;

import java.io.InputStream;
import java.io.OutputStreamWriter;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

class GpsRunner implements Runnable {
	
	private GPS gps;
	
	private String[] data = new String[GPS.AGE+1];
	
	private String[] dataTmp = new String[16]; // fields of one NMEA sentence
	
	private boolean stop;
	
	private String url;

	public GpsRunner(GPS gps, String url) {
		this.gps = gps;
		this.url = url;	
		
		// point to the same objects
	    data = gps.getData();
	    
	    stop = false;
	}
	
	public void stop() {
		stop = true;
	}
	
	public void run() {
		// Each pass opens one connection. After a failure or end of stream it waits and reconnects
		// until stop() is called.
		while (! stop) {
			StreamConnection connection = null;
			OutputStreamWriter writer = null;
			InputStream inputStream = null;
			try {
		        //open communication with GPS receiver
		        connection = (StreamConnection)Connector.open(url);
		        
		        writer = new OutputStreamWriter(connection.openOutputStream());
		        
		        //deactivate the unwanted NMEA sentences:
		        writer.write("$PSRF103,04,00,01,01*21\r\n");
		        writer.write("$PSRF103,00,00,01,01*25\r\n");
		        
		        writer.flush();
		        
		        inputStream = connection.openInputStream();
		        
		        // get the data
		        StringBuffer sentence = new StringBuffer();
		        char c;
			    do {
				    // read() returns -1 at end of stream. The cast turns that into (char)(-1),
				    // which the loop condition tests.
				    c = (char) inputStream.read();
				    sentence.append(c);
				    // A line longer than 120 chars aborts this connection and leads to a
				    // reconnect.
				    if (sentence.length() > 120) {
				        // this won't be normal cuz the sentences aren't that long
				        throw new Exception();
				    }
				    if (c == '\n') {
				        // The trailing "\r\n" is cut off. Lines of 7 chars or fewer are dropped,
				        // which also keeps substring(3, 6) in set() in range.
				        if (sentence.length() > 7) {
				            set(sentence.toString()
				                .substring(0, sentence.length() - 2));
				        }
				        sentence.delete(0, sentence.length());
				    }
				} while (c != (char)(-1) && ! stop); // c is (char)(-1) when the end of the stream has been reached
			
			} catch (Exception e) {
				System.out.println("GpsRunner.run: " + e);
			} finally {       
	            // signal the gps class that the runner stopped if the stop wasn't initialized by it!
				if (! stop) {
				    gps.runnerFailed();
				}
				
				// reset data
				for (int i = 0; i < data.length; i++) {
				    data[i] = null;
				}
	            
	            if (writer != null) {
	                try { writer.close(); } catch (Exception e) {}
	            }
	            if (inputStream != null) {
	                try { inputStream.close(); } catch (Exception e) {}                
	            }
	            if (connection != null) {
		            try { connection.close(); } catch (Exception e) {} // disconnect
	            }
	        }
		
			// wait some sec. before trying to reconnect
			try {
			    if (! stop) {
			        Thread.sleep(3000);
			    }
			} catch (InterruptedException e) { }
		}
	}
	
	/**
	 * Chars 3 to 5 hold the sentence type, e.g. "$GPRMC,..." gives "RMC".
	 */
	private void set(String data) {
	    // RMC: Recommended Minimum Specific GPS/TRANSIT Data
	    if (data.substring(3, 6).equals("RMC")) {
	        // if it was the first RMC or GGA data
	        if (! stop) {
	            gps.runnerGotData();
	        }
	        
	        data2Array(data);
	        
	        // date
	        try {
		        // The date field is ddmmyy, e.g. "150312" becomes "2012-03-15". The century is
		        // always taken to be 20.
		        this.data[GPS.DATE] = 
		            "20" + dataTmp[9].substring(4, 6) + "-" + 
		               dataTmp[9].substring(2, 4) + "-" +
		               dataTmp[9].substring(0, 2);
	        } catch (Exception e) {
	            this.data[GPS.DATE] = null;
	        }
        
	        // time
	        try {
		        this.data[GPS.TIME] = 
		            dataTmp[1].substring(0, 2) + ":" + 
		            dataTmp[1].substring(2, 4) + ":" +
		            dataTmp[1].substring(4, 6); 
	        } catch (Exception e) {
	            this.data[GPS.TIME] = null;
	        }
	        
	        // lat
	        this.data[GPS.LAT] = nmea2deg(dataTmp[3], dataTmp[4]);
	        
	        // lon
	        this.data[GPS.LON] = nmea2deg(dataTmp[5], dataTmp[6]);
	        
	        // speed
	        try {
	            // Knots to km/h: 10 kn gives 18.52.
	            this.data[GPS.SPEED] = 
	                "" + Double.parseDouble(dataTmp[7]) * 1.852;
	        } catch (Exception e) {
	            this.data[GPS.SPEED] = null;
	        }
        
	        // heading over ground (true north)
	        this.data[GPS.HEADING] = dataTmp[8]; 
	    }    
        
	    // GGA: Global Positioning System Fix Data
	    if (data.substring(3, 6).equals("GGA")) {
	        // if it was the first RMC or GGA data
	        if (! stop) {
	            gps.runnerGotData();
	        }
	        
	        data2Array(data);
	        
	        // quality
	        this.data[GPS.QUALITY] = dataTmp[6];
	        
	        // num sat
	        this.data[GPS.NUM_SAT] = dataTmp[7];
	        
	        // hor dil
	        this.data[GPS.HOR_DIL] = dataTmp[8];
	        
	        // altitude
	        this.data[GPS.ALT] = dataTmp[9];
	        
	        // geodial separation
	        this.data[GPS.GEO_SEP] = dataTmp[11];
	        
	        // age
	        this.data[GPS.AGE] = dataTmp[13];
	    }
	}
	
	private void data2Array(String data) {
	    // put the comma separated fields into an array
        int i = 0;
        int j = 0;
        int k = 0;
        // At most 16 fields are stored. dataTmp is never cleared, so fields missing from a shorter
        // sentence keep the values of the previous one.
        while (j < data.length() && k < dataTmp.length) {

            j = data.indexOf(',', i);
            if (j < 0) { j = data.length(); }
            
            dataTmp[k] = data.substring(i, j);
            
            // convert empty string to null
            if (dataTmp[k].equals("")) {
                dataTmp[k] = null;
            }
            
            i = j + 1;
            k++;
        }
	}
	
	// converts NMEA "dddmm.mmmm" and hemisphere to signed decimal degrees
	private String nmea2deg(String nmeaCoord, String nmeaHemisphere) {
	    try {
		    // "4807.038" gives 48 + 7.038/60 = 48.1173. A null or dotless value ends in the catch
		    // and returns null.
		    int i = nmeaCoord.indexOf('.');
		    double deg = 
		        Double.parseDouble(nmeaCoord.substring(0, i - 2));
		    double min = 
		        Double.parseDouble(nmeaCoord.substring(i - 2));
		    if (nmeaHemisphere.equals("S") || nmeaHemisphere.equals("W")) {
		        return "-" + (deg + min/60);
		    } else {
		        return "" + (deg + min/60);
		    }
	    } catch (Exception e) {
	        return null;
	    }
	}
}
