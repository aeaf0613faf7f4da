/*
 * Shows an "About" alert while a background thread registers the device with a remote server, then
 * applies the server's reply. The constructor builds the request URL from saved settings and
 * starts the thread, so run() relies on every field being set first. run() sends device details,
 * settings and saved places as headers, follows redirects, and parses the "key:value" lines of the
 * reply into prop. From that table it stores the Id, shows an Error, Warning or Info text, applies
 * setting and place actions, and may offer an update. commandAction later reads prop for the
 * download link.
 */
package net.fenvatro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;

import net.fenvatro.map.BufferImage;
import net.fenvatro.map.OneLoc;
import net.fenvatro.util.Settings;
import net.fenvatro.util.UtilMidp;

public class InfoMap 
	extends Alert implements Runnable,CommandListener
{
	
	/**
	 * Request address; run() replaces it with the Location header on each redirect.
	 */
	String url;
	Display display;
	
	/**
	 * Parsed reply lines, keyed by the text before the first colon; filled by run() and read again
	 * by commandAction.
	 */
	Hashtable prop = null;	
	
	String texte;
	
	Gauge progressGauge=null;
	/**
	 * Every message passed to info(), newline-separated, appended to the alert text if run()
	 * fails.
	 */
	String ctx = "";
	
	Settings mySettings;
	
	Command commandOk  = new Command("OK",Command.OK,1);
	Alert	alertUpdate;
		
	static public MapMain theMain;
	
	
	/**
	 * The alert stays up until dismissed and shows an indefinite gauge until run() clears it.
	 * Query values are appended to the URL as stored, without encoding. The worker thread starts
	 * last, so every field is already set when run() begins.
	 */
	public InfoMap (Display display,Settings mySettings,String inMessage) {
		super("About...",inMessage,null,AlertType.INFO);
		
	  	
		
		
		this.mySettings = mySettings;
		theMain	= MapMain.singleton;
		this.setTimeout(Alert.FOREVER);
		this.addCommand(commandOk);
		setCommandListener(this);
			
		UtilMidp.setIndicator(this,progressGauge = new Gauge (null, false, Gauge.INDEFINITE, Gauge.INCREMENTAL_IDLE));
	       	
		
		this.display = display;
		url = "http://register.example/register.php";
		
		// A known Id is sent as "id"; a device with no stored Id (the -1 default) sends "d=1"
		// instead.
		if (getId() != -1) {
			url += "?id=" + getId();
		}
		else {
			url += "?d=1";
		}
		String userName = mySettings.getStringProperty("username",null);
		if (userName != null) {
			url += "&username=" + userName + "&password=" + mySettings.getStringProperty("password",null);
		}
		String friends = mySettings.getStringProperty("friends",null);
		if (friends != null) {
			url += "&friends=" + friends;
		}
		String nickName  = mySettings.getStringProperty("nick",null);
		if (nickName != null) {
			url += "&nickName=" + nickName;
		}
		
		
		Thread thread = new Thread(this);
        thread.start();
        
    }
	/**
	 * Returns -1 while the server has never sent an Id.
	 */
	public int getId() {
		return mySettings.getIntProperty("Id",-1);
	}
	
	/**
	 * Keeps a history in ctx but shows only the latest message in the alert.
	 */
	public void info(String inString) {
		ctx += "\n" + inString;
		this.setString(inString);
	}

	private void addProperty(StringBuffer buff,String inProp,String inVal) {
		buff.append("&" + inProp + "=" + inVal);
	}
	
	/**
	 * Adds nothing when the device does not define the system property.
	 */
	private void cnxSetProperty(StringBuffer buff,String propertyOutName,String propertyName) {
       	    String val = System.getProperty(propertyName);
       	    try {
	       	    if (val != null) {
	       		addProperty(buff,propertyOutName,val);
	       	    }
       	    }
       	    catch (Exception e) {
       	    }
    }
	

	
	
    /**
     * Runs on the worker thread. Any exception, including the IOException thrown for a non-OK
     * status, ends in the outer catch, which shows the exception and ctx in the alert. The finally
     * block closes the stream and connection, and the gauge is removed after it in every case.
     */
    public void run() {
    	prop = new Hashtable();
		String res = "results sends...";
		HttpConnection cnx = null;
		InputStream is = null;
		OutputStream os = null;
		
		String ver = mySettings.getStringProperty("Ver",null); 
		try {
			// keep only the first dot so the version can be parsed as a float
			int pos1 = ver.lastIndexOf('.');
			int first = ver.indexOf('.');
			if (pos1 != first) {
				ver = ver.substring (0,pos1) + ver.substring (pos1 + 1);
				mySettings.getStringProperty("Ver",ver);
			}
		}
		catch (Exception e) {
		}
		
		try {
			int status = -1;
			
			// Each pass opens a new connection; the loop repeats only on a redirect and leaves by
			// break on HTTP_OK or by the thrown IOException.
			while (true) {
				cnx = (HttpConnection) Connector.open(url);
				
				StringBuffer buff = new StringBuffer ("toto=a");
				
			    cnx.setRequestProperty("J2ME_CONFIGURATION",System.getProperty("microedition.configuration"));
			    
	        	cnx.setRequestProperty("J2ME_PROFILES", System.getProperty("microedition.profiles"));
	        	String platform = System.getProperty("microedition.platform");
	        	    if (platform == null) {
	        	    	platform = "null";
	        	    }
	        	    
	        	cnx.setRequestProperty("J2ME_PLATFORM",platform);
	        	cnx.setRequestProperty("J2ME_ENCODING", System.getProperty("microedition.encoding"));
	        	
	        	
	        	
	        	
	        	
	        	addProperty(buff,"J2ME_LOCALE",System.getProperty("microedition.locale"));
	        	
	        	
	        	
	        	
	        
	        	
	        	addProperty(buff,"J2ME_WIDTH",Integer.toString(theMain.earthCanvas.getWidth()));
	        	addProperty(buff,"J2ME_HEIGHT",Integer.toString(theMain.earthCanvas.getHeight()));
	        	addProperty(buff,"J2ME_ISCOLOR",String.valueOf(display.isColor()));
	        	addProperty(buff,"J2ME_NUMCOLS",String.valueOf(display.numColors()));
	        	
	        	addProperty(buff,"J2ME_TOTAL_MEMORY",String.valueOf(Runtime.getRuntime().totalMemory()));
	        	addProperty(buff,"J2ME_FREE_MEMORY",String.valueOf(Runtime.getRuntime().freeMemory()));

	        	
	        	cnx.setRequestProperty("MAP_VERSION",ver + "");
	        	
	        	
	        	
	        	
	        	
	        	
	        	cnxSetProperty(buff,"J2ME_VIDEO_ENCODINGS", "video.encodings");
	        	cnxSetProperty(buff,"J2ME_VIDEO_SNAPSHOTS_ENCODINGS", "video.snapshot.encodings");
	        	
	        	cnxSetProperty(buff,"J2ME_NOKIA_IMEI", "com.nokia.mid.imei");
	        	cnxSetProperty(buff,"J2ME_SE_IMEI", "com.sonyericsson.imei");
	        	
	        	
	        	

	        	
	        	String CellID = System.getProperty("CellID");
	        	if (CellID != null) {
	        		System.out.println("CellID:" + CellID + "");
	        		
	        		
	        		
	        		
	        		
	        		
	        		
	        		
	        		
	        		
	        		addProperty(buff,"CELL_ID",CellID);
	        	}
	        	
	        	
	        	// Every stored setting goes out as a "SETTINGS_" header, with newlines replaced by
	        	// spaces so each value fits on one header line; the console output masks only the
	        	// "password" key.
	        	Hashtable p = mySettings.getProperties();
	        	Enumeration keyEnum = p.keys();
	        	while (keyEnum.hasMoreElements()) {
	        		String key = (String) keyEnum.nextElement();
	        		{
	        		 String val = (String)p.get(key);
	        		 val = val.replace('\n',' ');
	        		 cnx.setRequestProperty("SETTINGS_" + key,val);
	        		 System.out.println("SET:" + key + " " + ("password".equals(key) ? "***" : val));
	        		}
	        		
	        	}
	        	
	        	int i  = 0;
	        	// Saved places are sent under "ADR_" names, with spaces in a place name turned
	        	// into underscores.
	        	Enumeration placeEnum  = theMain.places .elements ();
	        	while (placeEnum .hasMoreElements ()) {
	        		 OneLoc l  =(OneLoc) placeEnum .nextElement ();
	        		 String val = l.saveToString();
	        		 val = val.replace('\n',' ');
	        		 String placeName  = l.name.replace (' ','_');
	        		 cnx.setRequestProperty("ADR_" + placeName, val);
	        		 addProperty(buff,"ADR_" + placeName,val);
	        		
	        	}
	        	
	        	cnx.setRequestProperty("User-Agent", "J2MEMAP/" + ver + "/xx.xx.xx");
	        	cnx.setRequestMethod(HttpConnection.GET);

	        	
	        	System.out.println(buff );
	        	
				buff = new StringBuffer ("toto=titi" + '\n' + "0" + '\n');
				byte[] b = buff.toString().getBytes();
				status = cnx.getResponseCode();
				
				switch (status) {
	                case HttpConnection.HTTP_OK:
	                    break;
	                // follow the redirection
	                case HttpConnection.HTTP_MOVED_TEMP:
	                case HttpConnection.HTTP_TEMP_REDIRECT:
	                case HttpConnection.HTTP_MOVED_PERM:
	                	
	                    url = cnx.getHeaderField("location");
	                    cnx.close();
	                    continue;
	                // The server-error cases fall through to default; the status check below then
	                // throws.
	                case HttpConnection.HTTP_INTERNAL_ERROR:
	                case HttpConnection.HTTP_BAD_GATEWAY:
	                case HttpConnection.HTTP_GATEWAY_TIMEOUT:
	                    
	                case HttpConnection.HTTP_NOT_IMPLEMENTED:
	                case HttpConnection.HTTP_VERSION:
	                    info("WARNING: Server error status [" + status + "] ");
	                    res = "Error:" + status;
	                    texte = res;
	                    System.err.println("returned for url [" + url + "]");
	                    if (is != null)
	                    	is.close();
	                    if (os != null) 
	                    	os.close();
	                    	if (cnx != null) 
	                    		cnx.close();
	                   
	                default:
	            }
	             if (status != HttpConnection.HTTP_OK) {
	            	 res = "Error:" + status;
	            	 info ("Error, status:..." + status);
	                 texte = res;
	                 throw new IOException("Response status not OK [" + status + "] for url:" + url); 
	        	}
				break;
			}
			

			
	        	is = cnx.openInputStream();
	        	
            
	        	
	        int len = (int)cnx.getLength();
	             StringBuffer buff1 = new StringBuffer();
	             StringBuffer line = new StringBuffer();
	             int ch;
	             
	        	// Each byte is cast straight to a char, with no charset decoding. Reading stops
	        	// after the first line starting with "End", and the gauge advances once per line.
	        	while ((ch = is.read()) != -1) {
	                line.append((char)ch);
	                
	                if ((char)ch == '\n') {
	                	buff1.append(line);
	                	if (line.toString().startsWith("End")) {
	                		break;	                		
	                	}
	                	line.setLength(0);
	                	UtilMidp.updateGauge(progressGauge);
	                }
	            }
	        	res = buff1.toString();
	        	info(res);
	            
	           
	        	
	        	
	            int pos = 0;
	            
	            // Example: "Id:42\nInfo:hi\nEnd\n" gives pos 0, sep 2, next 5, so key "Id" and
	            // value "42", then pos 6 for the next line. A line with nothing before the colon
	            // gets an empty key.
	            while (true) {
	            	try {
	            	int next =  res.indexOf('\n',pos);
	            	int sep =  res.indexOf(':',pos);
	            	if (sep == -1) {
	            		break;	
	            	}
	            	String key ="";
	            	if (sep > pos ) {
	            	 key = res.substring(pos,sep);
	            	}
	            	if (key.equals("End")) {
	            		break;	
	            	}
	            	if (next > sep ) {
	            		String value = res.substring(sep + 1,next);
	            		prop.put(key,value);
	            	}
	            	pos = next + 1;
	            	}
	            	 catch (Exception e) {
                		e.printStackTrace();  
	            	 }
	            		
            	}
	            
	            String IdStr = (String) prop.get("Id");
	            System.out.println("ID.... " + IdStr);
	            if (IdStr != null) {
	            	int id = Integer.parseInt(IdStr);
	            	mySettings.setIntProperty("Id",id);
	            	mySettings.save(false);
	            }
	            // The canvas gets the stored Id, so it stays -1 when the server sent none.
	            theMain.earthCanvas.id = this.getId();
	            String error = (String) prop.get("Error");
	            String warning = (String) prop.get("Warning");
	            // Error wins over Warning, which wins over Info; with none of the three the alert
	            // text is set to null.
	            if (error == null) {
	            	if (warning  != null) {
	            		this.setString(warning);
	            	}
	            	else {
	            		this.setString((String) prop.get("Info"));	
	            	}
	            }
	            else {
	            	this.setString(error);
	            }
	        	
	    	
		 String curVer = (String) prop.get("CurVer");
		 
		 
        
		
		// Each map version is taken from the reply or kept at its current value, and stored in
		// settings either way.
		BufferImage.GOOGLE_SAT_VERSION = setVar("satVer",BufferImage.GOOGLE_SAT_VERSION);
		BufferImage.GOOGLE_MAP_VERSION = setVar("mapVer",BufferImage.GOOGLE_MAP_VERSION);
		{
		Enumeration keys = prop.keys(); //property names
		while ( keys.hasMoreElements() )
		{
			String key = (String)keys.nextElement();
			String val = (String)prop.get(key);
			// Action values have the form "name!value"; a value without '!' is skipped. Only the
			// exact string "true" makes a boolean true.
			if (key.startsWith("AC")) {
				pos = val.indexOf('!');
				if (pos != -1) {
					String propertyName = val.substring(0,pos);
					String propertyVal= val.substring(pos + 1);
					System.out.println("Property: Action:" + key + " keys:" + propertyName + " value:" + propertyVal);
					if (key .startsWith ("AC_PR_S")) {
						mySettings.setStringProperty(propertyName,propertyVal);
					}
					else if (key .startsWith ("AC_PR_I")) {
						mySettings.setIntProperty(propertyName,Integer.parseInt(propertyVal));
					}
					else if (key .startsWith ("AC_PR_B")) {
						boolean boolVal = false;
						if (propertyVal.equals("true")) {
							boolVal = true;
						}
						mySettings.setBooleanProperty(propertyName,boolVal);
					}
					else if (key .startsWith ("AC_ADR")) {
						// The colon index is taken in the full value but used to cut propertyName;
						// with no colon, pos is -1 and the whole name is kept.
						pos = val.indexOf(':');
						propertyName  = propertyName.substring(pos + 1);
						System.out.println("satarts with AC_ADR");
						if (key .startsWith ("AC_ADR_RM")) {
							// Remove address
							System.out.println("Adress remove....:" + propertyName);
							theMain.removePlace(propertyName);
						}
						else if (key .startsWith ("AC_ADR_ADD")) {
							System.out.println("Adress add or replace....:" + propertyName);
							// Replace or add address
							OneLoc l  = OneLoc.createFromString(val);
							theMain.addPlace(l);
							
						}
					}		
				}
			}
			
		}
		}
		
		// Versions are compared as floats, which is why the extra dots were removed earlier. A
		// parse failure, including a null ver, is printed and skips the update offer.
		if (curVer != null) {
			try {
				float curVerf = Float.parseFloat(curVer);
		        float verf = Float.parseFloat(ver);
	            if (curVerf > verf) {
	            	String link = (String) prop.get("link");
		            if (link == null) {
		            	this.setString("There is a new version available (" + curVer + ") your version is:" + ver +"\nPlease update....");
		            }
		            else {
		            	// With a link, a separate OK/Cancel alert is shown, and this object
		            	// handles its commands.
		            	alertUpdate  = new Alert("Information....","There is a new version available (" + curVer + ") your version is:" + ver +"\nDo you want me to download latest version?"
		            			,null,AlertType.INFO);
		            	alertUpdate .setTimeout(Alert.FOREVER);
		            	alertUpdate .addCommand(commandOk);
		            	alertUpdate .addCommand(new Command("Cancel",Command.CANCEL,2));
		            	alertUpdate .setCommandListener(this);
		            	
		            	display.setCurrent(alertUpdate);
		            }
	            }
			}
			catch (Exception e) {
    		 e.printStackTrace();
			}
		}

            
	            
	        }
        catch (Exception e) {
    		 e.printStackTrace();
    		 this.setString(e.toString() + "\n" + "Contexte:" + ctx);
    	 }
      	 finally {
      		 try {
      			 if (is != null) {
             		is.close();
      			 }
      			 if (cnx != null) {
                 cnx.close();
      			 }
      			 
      			}
      		 catch (Exception e) {
          		 e.printStackTrace();
          	 }
      	 }
      	
      	 UtilMidp.setIndicator(this,null);
	        
    }
    /**
     * Falls back to def when the reply lacks name, and writes the chosen value to settings before
     * returning it.
     */
    private String setVar(String name,String def) {
    	String val = (String) prop.get(name);
    	if (val == null ) {
    		val = def;
    	}
    	mySettings.setStringProperty(name,val);
    	return val;
    }

	/**
	 * Only OK on the update alert opens the link. Every command, on either alert, returns the
	 * display to the map canvas.
	 */
	public void commandAction(Command c,   Displayable d) {
		if (d  == alertUpdate) {
			if (c == commandOk) {
				String link = (String) prop.get("link");
				try {
					UtilMidp.platformRequest(link);
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		}
		
		display .setCurrent (theMain .earthCanvas); 
        
	}
	
	


}
