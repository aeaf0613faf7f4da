/*
 * Holds one map track: waypoint locations in listPlaces and a polyline in coordSeg as pairs of map
 * ints. A track is filled by parsing KML, GPX and other XML feeds with kXML, either from a URL
 * fetch or from a given stream, or it is read from a record in the "GPSTrack" RMS store. A stored
 * record is an 88-byte header (name, mode, point count, waypoint count, time stamp), then 28 bytes
 * per point, then length-prefixed waypoint strings. loadHeader reads only the header, and getTrack
 * decodes the rest on first use. Static members keep a registry of tracks, a global notifier for
 * creation, load and save, and one recording stream that addRecord fills with GPS fixes; tracks
 * can be exported as KML or GPX, or posted over HTTP.
 */
package net.fenvatro.map;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import net.fenvatro.util.IconPool;
import net.fenvatro.util.NotifyLoadURL;
import net.fenvatro.util.URLFetcher;
import net.fenvatro.util.UtilMidp;

import org.kxml2.io.KXmlParser;

/**
 * Given as listener to each URLFetcher it starts in the URL constructor and in setUrl; parsing
 * itself happens in inputStream and parse.
 */
public class Track implements NotifyLoadURL {
	Display m_display;
	Alert m_a;
	String m_url;
	String m_realUrl;
	
	/**
	 * Set once a fetch or parse has been started, or once the stored record has been read;
	 * loadTrack skips the record store while it is true.
	 */
	public boolean isInit=false;
	
	
	/**
	 * Id of this track's record in "GPSTrack", or -1 while it is not stored; saveTrack adds a
	 * record when it is -1 and overwrites the record otherwise.
	 */
	int m_rmsId=-1;
	
	// coordSeg contains the segments. (format lat1,lon1,lat2,lon2)
	public int[] coordSeg;
	/**
	 * Per-point data that runs parallel to coordSeg: entry i belongs to coordSeg[2*i] and
	 * coordSeg[2*i+1]. getTrack fills these arrays from a stored record.
	 */
	public long[] times=null;
	public float [] alts=null;
	public float [] courses=null;
	public float [] speeds=null;
	
	public static OneLoc m_defaultLocType=new OneLoc(0.0f,0.0f);
	
	/**
	 * Template that each new location is cloned from; parse swaps it for a style's type and resets
	 * it to the default at the start of each item.
	 */
	public OneLoc m_locType=m_defaultLocType;
	
	public String m_name="Noname";
	public Vector  listPlaces=new Vector ();
	/**
	 * Record bytes in the stored layout, set by loadTrack or saveTrack; saveTrack reuses their
	 * points section when they are present.
	 */
	public byte[] savedTrack=null;
	/**
	 * Shared notifier told of every track's creation, load and save, whereas m_tn belongs to one
	 * track and hears only of loads.
	 */
	static TrackNotifier m_tn_glob=null; 
	
	TrackNotifier m_tn=null;
	
	/**
	 * Header values: sizeTrack counts points, not ints, and modeTrack is stored as a single byte.
	 */
	int nbWaypoints=0;
	int sizeTrack=0;
	
	boolean loaded=false;
	int modeTrack=0;
	long timeStamp;
	
	public boolean m_autoDisplay=false;
	
	// size of an element in the saved buffer
	public static final int sizeElem=28;
	/**
	 * Header length: 64 name bytes, then mode, point count, waypoint count and time stamp in bytes
	 * 64 to 79, then 8 more bytes; the recording stream's header has the same 88 bytes.
	 */
	public static final int sizeHeader=88;
	
	/**
	 * Static, so every track appends to the same recording stream; saveRecords empties it once a
	 * recording is stored.
	 */
	static ByteArrayOutputStream bo=null;
	/**
	 * Writes into bo; checkIfStreamIsInit creates both together.
	 */
	static DataOutputStream dataOut=null;
	
	
	/**
	 * Counts the records of the current recording; saveRecords sets it back to 0.
	 */
	public static int currRecord=0;
	
	/**
	 * Record count at which addRecord saves the recording.
	 */
	static int nb_recordsMax=1000;
	
	/**
	 * Minimum gap, in seconds, between two recorded fixes.
	 */
	public static int m_curRate=5;
	
	
	/**
	 * Time stamp of the last fix that addRecord accepted, shared by all tracks; the value -1 lets
	 * the first fix through.
	 */
	static long lastStamp=-1;
	
	
	public static Vector tracks=new Vector();
	
	public final static int TYPE_EXPORT_KML=0;
	public final static int TYPE_EXPORT_GPX=1;
	
	
	public final static int REFRESH_MODE_NONE=0; 
	public final static int REFRESH_MODE_ON_CHANGE=1;
	public final static int REFRESH_MODE_ON_INTERVAL=2;
	/**
	 * parse sets this to REFRESH_MODE_ON_CHANGE when viewRefreshMode is onStop.
	 */
	public int m_refreshType=REFRESH_MODE_NONE;
	private TrackListener m_trackListener;
	
	/**
	 * Shows an endless "Loading" alert when a Display is given, takes the name from the text after
	 * the last '/' (for example "maps/walk.kml" gives "walk.kml") and starts the fetch. A URL
	 * ending in '/' keeps the whole URL as the name. m_url keeps the URL as passed, while the
	 * canvas maps it to the URL actually fetched.
	 */
	protected Track (Display d,String inUrl, String inInfo,MapCanvas inCanvas) {
		m_display=d;
		m_url=inUrl;
		if (d!=null) {
			d.setCurrent(m_a=new Alert("Loading",inInfo,null,AlertType.INFO));
			m_a.setTimeout(Alert.FOREVER);
		}
		
		String url=inUrl;
		if (inCanvas!=null)
			url=inCanvas.locateURL(m_url);
		
		int first=url.lastIndexOf('/');
		if (first==-1) first=0;
		if (first==url.length()-1) {
			first=0;
		} else {
			first=first+1;
		}
		
		m_name=url.substring(first);
	
		URLFetcher f=new URLFetcher(url);
		f.setListener(this);
		f.fetch();
		isInit=true;
	}

	/**
	 * Track that has only a name; nothing is fetched or read.
	 */
	protected Track (Display d,String name) {
		m_display=d;
		m_name=name;
	}
	
	/**
	 * Reads only the header of the stored record; getTrack reads the points and waypoints later.
	 */
	protected Track (Display d, int inRmsId) {
		m_display=d;
		m_rmsId=inRmsId;
		loadHeader();
		
	}
	
	
	/**
	 * Parses the stream at once, on the calling thread; d must not be null because the alert is
	 * set on it without a check.
	 */
	protected Track (Display d, Displayable reference, InputStream is, String inInfo) {
		m_display=d;
		m_url="none";
		
			d.setCurrent(m_a=new Alert("Loading",inInfo,null,AlertType.INFO));
			m_a.setTimeout(Alert.FOREVER);
		
		inputStream(is,null);
		isInit=true;
	}

	
	
	/**
	 * Each factory builds the track and registers it through addTrack, which also tells the global
	 * notifier.
	 */
	public static Track getTrack(Display d,String name) {
		Track t=new Track(d,name);
		addTrack(t);
		return t;
	}
	
	
	public static Track getTrack(Display d,String inUrl, String inInfo,MapCanvas inMap) {
		Track t=new Track(d,inUrl,inInfo,inMap);
		addTrack(t);
		return t;
	}

	public static Track getTrack(Display d,Displayable reference, InputStream is, String inInfo) {
		Track t=new Track(d,reference,is,inInfo);
		addTrack(t);
		return t;
	}
	
	
	/**
	 * Appends to the static registry without checking for duplicates.
	 */
	public static void addTrack(Track t) {
		
		tracks.addElement(t);
		if (m_tn_glob!=null) {
			m_tn_glob.onTrackCreated(t);
		}
	}
		
	
	/**
	 * Reads length bytes as an unsigned big-endian number: bytes 0x01 and 0xFF give 256 + 255 =
	 * 511, because a negative byte is moved up by 256 first.
	 */
	protected long readLong(byte [] b, int off,int length) {
		long res=0;
		while (length-->0){
			int next=b[off++];
			if (next<0) next=256+next;
			res=(res<<8)+next;
		}
		return res;
	}
	
	/**
	 * Writes the low length bytes of data big-endian, last byte first: length 3 and data 300 give
	 * 0, 1, 44, which readLong turns back into 300. Higher bytes are dropped.
	 */
	protected static void writeLong(byte[] b, int off, int length, long data) {
		
		for (;length-->0;data>>=8) {
			b[off+length]=(byte)(data&0xFF);
		}
		
	}
	
	
	/**
	 * Only the fetched URL goes through locateURL, so m_url stays unmapped and refreshTrack can
	 * map it again.
	 */
	public void setUrl(String inUrl, MapCanvas inMap) {
		this.m_url=inUrl;
		
		if (inMap!=null) inUrl=inMap.locateURL(inUrl);
		URLFetcher f=new URLFetcher(inUrl);
		f.setListener(this);
		f.fetch();
		
	}
		
	
	
	public  void export(OutputStream os,int typeExport) {
		
		// Any type other than GPX is written as KML.
		switch (typeExport) {
		case TYPE_EXPORT_GPX:
			sendGPX(os);
			break;
		case TYPE_EXPORT_KML:
		default:
			sendKML(os);
			break;
		
		}
		
	}
	
	/**
	 * Registers one Track per record in "GPSTrack", each with only its header read; a record that
	 * fails to load is skipped and the others still load.
	 */
	public static void initTracks() {
		try {
			RecordStore rs=RecordStore.openRecordStore("GPSTrack",true);
			RecordEnumeration re=rs.enumerateRecords(null, null, false);
			// The ids are read before a Track opens and closes the store itself: a host that does
			// not count the opens closes this one with it.
			Vector ids=new Vector();
			while (re.hasNextElement()) {
				int rd=re.nextRecordId();
				ids.addElement(new Integer(rd));
			}
			rs.closeRecordStore();
			for (int i=0;i<ids.size();i++) {
				try {
					Track track=new Track(null,((Integer)ids.elementAt(i)).intValue());
					addTrack(track);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reads the layout that saveTrack writes: the name ends at the last non-zero byte before
	 * offset 64, followed by the mode (1 byte at 64), the point count (3 bytes at 65), the
	 * waypoint count (4 bytes at 68) and the time stamp (8 bytes at 72), all big-endian.
	 */
	protected void loadHeader() {
		try {
			RecordStore rs=RecordStore.openRecordStore("GPSTrack",true);
			byte[] buffer=rs.getRecord(m_rmsId);
			int size=63;
			while (buffer[size]==0) size--;
			try {
				// Decodes as UTF-8, and uses the platform default when that encoding throws.
				m_name=new String(buffer,0,size+1,"UTF-8");
			} catch (Exception e) {
				m_name=new String(buffer,0,size+1);
			}
			m_name=m_name.trim();
			modeTrack=(int)readLong(buffer,64,1);
			sizeTrack=(int)readLong(buffer,65,3);
			nbWaypoints=(int)readLong(buffer,68,4);
			timeStamp=readLong(buffer,72,8);
			rs.closeRecordStore();
			buffer=null;
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * coordSeg is left as it is; parse replaces it only when the new document holds segments.
	 */
	public void clear() {
		nbWaypoints=0;
		listPlaces.removeAllElements();
		sizeTrack=0;
	}
	
	public boolean inputStream(InputStream is,HttpConnection cnx) {
		try {
			// The encoding is left to the parser (null); any exception is printed and false is
			// returned.
			KXmlParser parser=new KXmlParser();
			parser.setInput(is,null);
			return parse(parser);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Walks the pull parser's events in one loop, using the in... flags to track which element it
	 * is in, and gathers the current item's fields in locals until the item's end tag builds a
	 * OneLoc. Locations go into listPlaces, and track points go into a local int buffer that is
	 * copied to coordSeg at the end of the document. Both the end of the document and an exception
	 * set loaded and notify listeners, and both paths return false.
	 */
	public boolean parse(KXmlParser parser) {
		// Keeps the previous locations so that, at the end of the document, reloaded places equal
		// to old ones reuse the old objects.
		Vector oldList=new Vector();
		
		for (int i=0;i<listPlaces.size();i++) oldList.addElement(listPlaces.elementAt(i));
		clear();
		
		int num=0;
		try {
			boolean inItem=false;
			boolean cont=true;
			boolean inLineString=false;
			boolean inWpt=false;
			boolean inIconStyle=false;
			boolean inLink=false;
			boolean inIcon=false;
			
			
			// Fields of the current item; the item's end tag copies the ones that are set onto its
			// OneLoc and then resets them.
			int color=-1;
			int type=-1;
			String lon="",lat="",name="",description="",iconName=null,photoName=null,tel=null;
			String adr=null;
			
			
			OneLoc curLoc=null;
			
			int [] segments=null;
			int nbSegment=0;
			int iconX=0;
			int iconY=0;
			boolean inBlock=false;
			boolean doReload=false;
			
			String urlIcon=null;
			// values collects a values element's attributes for the next item, and styles maps
			// Style ids to the location type built inside that Style.
			Hashtable values=new Hashtable();
			String curStyleName=null;
			Hashtable styles=new Hashtable();
			
			while (cont) {
				int tag=parser.next();
				
				String parserName="";
				
				switch (tag) {
				case KXmlParser.START_TAG:
					parserName=parser.getName().toLowerCase();
					// Inside blocks, only b elements count, each one a rectangle with corners
					// x1,y1 and x2,y2 and text t; any other start tag there is skipped.
					if (inBlock) {
						if (parserName.equals("b")) {
							OneLoc l=new OneLocSquare(UtilMidp.parseFloat(parser.getAttributeValue(null,"x1")),
									UtilMidp.parseFloat(parser.getAttributeValue(null,"y1")),
									UtilMidp.parseFloat(parser.getAttributeValue(null,"x2")),
									UtilMidp.parseFloat(parser.getAttributeValue(null,"y2"))
							);
							l.description=parser.getAttributeValue(null,"t");
							listPlaces.addElement(l);
						}
						break;
					}
					
					if (parserName.equals("link") || parserName.equals("networklink")){
						inLink=true;
						break;
					}
					
					if (parserName.equals("blocks")) {
						inBlock=true;
						break;
					}
					
					// The href text is read as the next event. Inside a link it becomes the URL
					// fetched again at the end of the document; inside an Icon it becomes the icon
					// URL used when the IconStyle ends.
					if (parserName.equals("href")) {
						String url;
						parser.next();
						url=parser.getText();
						if (inLink) {
							m_url=url;
							// A kmz link is fetched through the proxy, with the link URL-encoded
							// as its url parameter.
							if (url.endsWith("kmz")) { 
								m_url="http://kmlproxy.example/tools/kmlProxy.php?url="+UtilMidp.urlEncode(url);
							}
							doReload=true;
						} else if (inIcon) {
							urlIcon=url;
						}
						parser.next();
						break;
					}
					
					// The view format text is appended as a query: with '&' when m_url already
					// contains '?', otherwise with '?', so "a.kml" and "BBOX=1" give
					// "a.kml?BBOX=1".
					if (parserName.equals("viewformat")) {
						String bbox=getNextTextElem(parser);
						m_url=m_url+(m_url.indexOf('?')==-1?'?':'&')+bbox;
						break;
					}
					// The refresh time text is read past and not kept.
					if (parserName.equals("viewrefreshtime")) {
						parser.next();
						parser.getText();
						parser.next();
						break;
					}
					if (parserName.equals("viewrefreshmode")) {
						parser.next();
						String mode=parser.getText();
						parser.next();
						if (mode.equals("onStop")) {
							m_refreshType=REFRESH_MODE_ON_CHANGE;
						}
						break;
					}
					
					if (parserName.equals("item") || parserName.equals("waypoint") || parserName.equals("placemark") || 
							parserName.equals("poi") || parserName.equals("flag") ) {
						inItem=true;
						// an item without a styleUrl of its own has the default look
						m_locType=m_defaultLocType;
						break;
					}
					
					// Outside an item the name names the whole track. Inside a wpt it also names
					// the current location; curLoc is set there because inWpt is set only after
					// curLoc is created.
					if (parserName.equals("name")) {
						parser.next();
						name=parser.getText();
						parser.next();
						if (!inItem) m_name=name;
						if (inWpt) curLoc.name=name;
						break;
					} 
					if (parserName.equals("street") || parserName.equals("address")) {
						parser.next();
						adr=parser.getText();
						parser.next();
						if (!inItem)  m_name=name;
						break;
					}
					// A leading '#' is dropped, so "#red" looks up "red"; an unknown id keeps the
					// current type. Only the text event is consumed here, and the end tag arrives
					// as its own event.
					if (parserName.equals("styleurl")){
						parser.next();
						String styleName=parser.getText();
						if (styleName.charAt(0)=='#') {
							styleName=styleName.substring(1);
						}
						OneLoc cur=(OneLoc)styles.get(styleName);
						if (cur!=null) {
							m_locType=cur;
						}
						break;
					}
					
					// The id is remembered, and the style is stored under it when the Style ends.
					if (parserName.equals("style")) {
						curStyleName=parser.getAttributeValue(null,"id");
						break;
					}
					if (parserName.equals("iconstyle")) {
						inIconStyle=true;
						iconX=0;iconY=0;
						break;
					}
					
					// Compared without lower-casing, so only the exact spelling "hotSpot" matches;
					// x and y become the anchor offset that is passed, negated, to setIconImage.
					if (parser.getName().equals("hotSpot")) {
						String x=parser.getAttributeValue(null,"x");
						String y=parser.getAttributeValue(null,"y");
						if (x!=null) iconX=Integer.parseInt(x);
						if (y!=null) iconY=Integer.parseInt(y);
						break;
					}
					
					
					
					// The attributes go straight onto curLoc once an earlier wpt-like element has
					// set it, and a fresh table is started; otherwise they wait in values for the
					// next item's end.
					if (parserName.equals("values")){
						if (values==null){
							values=new Hashtable();
						}
						for (int i=0;i<parser.getAttributeCount();i++) {
							String attributeName=parser.getAttributeName(i);
							String val=parser.getAttributeValue(i);
							values.put(attributeName,val);
						}	
						
						if (curLoc!=null) {
							curLoc.hash=values;
							values=new Hashtable();
						}
						break;
						
					}
					
					
					// Leaves item mode so that the coordinates that follow become track points
					// instead of an item's position.
					if (parserName.equals("linestring")) {
						inItem=false;
						inLineString=true;
						break;
					}
					
					if (parserName.equals("position")) {
						lon=parser.getAttributeValue(null,"x");
						lat=parser.getAttributeValue(null,"y");
						break;
					}
					
					
					// The text holds "lon,lat[,alt]" tuples apart by white space; each becomes a line,
					// and the line count sizes the array. Two lines give count 2 and an array of 4 ints.
					if (parserName.equals("coordinates")){
						parser.next();
						String coord=parser.getText().trim();
						coord=coord.replace(' ','\n').replace('\t','\n').replace('\r','\n');
						
						int pos=0,count=0;
						while (pos!=-1) {
							pos=coord.indexOf('\n',pos+1);
							count++;
						}
						
						int [] array=new int[count*2];
						count=0;pos=0;
						// Traced with "1.5,2.5,0\n3.5,4.5,0": the first pass reads lon "1.5" and
						// lat "2.5", cut at the altitude comma (index 7) before the newline (index
						// 9), then jumps to that newline. The second pass reads "3.5" and "4.5"
						// and stops because no further newline follows.
						while (true){
							int next1=coord.indexOf(',',pos);
							if (next1==-1) break;
							String localLon=coord.substring(pos,next1).trim();
							// the latitude ends at the altitude's comma or at the end of its line
							int end=coord.indexOf('\n',next1+1);
							if (end==-1) end=coord.length();
							pos=coord.indexOf(',',next1+1);
							if (pos==-1 || pos>end) pos=end;
							String localLat=coord.substring(next1+1,pos);
							// In an item only the last tuple is kept, as the item's position.
							if (inItem) {
								lon=localLon;
								lat=localLat;
							} else {
								// Pairs are stored as the lat-derived y first and the lon-derived
								// x second, the order that getTrack and the exporters read.
								array[count++]=MapCanvas.yFromLat(Float.parseFloat(localLat));
								array[count++]=MapCanvas.xFromLon(Float.parseFloat(localLon));
							}
							if (next1+1>=coord.length()) break;
							pos=coord.indexOf('\n',next1+1);
							if (pos==-1) break;
						}
						// Only a LineString's coordinates become the track; an array built for a
						// point is dropped.
						if (inLineString) {
							segments=array;nbSegment=count;
						}
						parser.next();
						break;
					}
					
					if (parserName.equals("coord")) {
						inItem=true;
						lon=parser.getAttributeValue(null,"lon");
						lat=parser.getAttributeValue(null,"lat");
						break;
					}
					
					
					if (parserName.equals("trkseg") || parserName.equals("rteseg")){
						segments=null;
						nbSegment=0;
						break;
					}
					if (parserName.equals("result")) {
						inItem=true;
						break;
					}
					
					// The buffer grows by 256 ints (128 points) at a time: when 128 points have
					// filled the first 256 ints, the next point copies them into 512. The length
					// and nbSegment both stay even, so the two writes always fit.
					if (parserName.equals("trkpt") || parserName.equals("rtept")){
						float latf=0,lonf=0;
						for (int i=0;i<parser.getAttributeCount();i++) {
							String attributeName=parser.getAttributeName(i);
							String val=parser.getAttributeValue(i);
							if (attributeName.equals("lat")) latf=UtilMidp.parseFloat(val);
							if (attributeName.equals("lon")) lonf=UtilMidp.parseFloat(val);
						}
						if (segments==null) segments=new int[256];
						if (nbSegment>=segments.length) {
							int tmp[]=new int[segments.length+256];
							System.arraycopy(segments,0,tmp,0,segments.length);
							segments=tmp;
						}

						segments[nbSegment++]=MapCanvas.yFromLat(latf);
						segments[nbSegment++]=MapCanvas.xFromLon(lonf);
						break;
					}
					
					// The location is cloned from the current type at the lon and lat attributes
					// and added at once; its child elements are then read by the inWpt branch
					// below. Empty tel, addr and photo values are ignored.
					if (parserName.equals("wpt") || parserName.equals("place") || 
						parserName.equals("blip") || parserName.equals("marker")){
						inWpt=true;
						float latf=0,lonf=0;
						name=null;
						lonf=UtilMidp.parseFloat(parser.getAttributeValue(null,"lon"));
						latf=UtilMidp.parseFloat(parser.getAttributeValue(null,"lat"));
						
						curLoc=m_locType.clone(lonf,latf);
						
						for (int i=0;i<parser.getAttributeCount();i++) {
							String attributeName=parser.getAttributeName(i);
							String val=parser.getAttributeValue(i);
							if (attributeName.equals("name")||attributeName.equals("title")) {
								curLoc.name=val;
							}
							
							if (attributeName.equals("desc")) {
								curLoc.description=val;
							}
							if (attributeName.equals("tel") && !val.equals("")) {
								curLoc.phoneNum=val;
							}
							
							
							if (attributeName.equals("addr") && !val.equals("")) {
								curLoc.address=val;
							}
							if (attributeName.equals("category")){
								// A category that is not a number throws and ends the whole parse
								// through the outer catch.
								curLoc.m_category=Integer.parseInt(val);
							}
							if (attributeName.equals("photo") && !val.equals("")) {
								curLoc.imageName=val;
							}
							
							
							if (attributeName.equals("ais")) {
								String []extracted=UtilMidp.explode(val);
								StringBuffer res=new StringBuffer();
								for (int r=0;r<extracted.length;r++)
									res.append(extracted[r] + "\n");
								description=res.toString();
							}
							
							// Shows progress on the loading alert, when there is one.
							if (m_a!=null) m_a.setString("Read " + description + "(" + listPlaces.size() + ")");
						}
						// add the location
						listPlaces.addElement(curLoc);
						break;
					}
					// Any other child of a wpt is read as one text event plus its end tag; name,
					// cmt and desc set the location and everything else is skipped. Children
					// caught by the checks above, such as name, never reach this branch.
					if (inWpt) {
						String namel=parserName;
						parser.next();
						String val=parser.getText();
						parser.next();
						if (namel.equals("name")) {
							curLoc.name=val;break;
						}
						if (namel.equals("cmt")) {
							curLoc.description=val;break;
						}
						if (namel.equals("desc")) {
							curLoc.description=val;break;
						}
						if (namel.equals("sym")){
							break;
						}
						break;
					}
					
					if (parserName.equals("pubdate")) { // appended to the description
						parser.next();
						if (description==null) description="";
						description=description + "\nPubDate:" + parser.getText();
						break;
					}
					
					// Builds Flickr static-image URLs from the farm, server, id and secret
					// attributes: the _s form becomes the icon and the _m form the image.
					if (parserName.equals("photo")) {
						photoName="http://farm"
							+ parser.getAttributeValue(null,"farm")
							+ ".static.flickr.com/"
							+ parser.getAttributeValue(null,"server")
							+ "/"
							+ parser.getAttributeValue(null,"id")
							+ "_"
							+ parser.getAttributeValue(null,"secret")
							+ "_s.jpg";
					
						OneLoc l=new OneLoc(UtilMidp.parseFloat(parser.getAttributeValue(null,"longitude"))
								,UtilMidp.parseFloat(parser.getAttributeValue(null,"latitude")));
						l.iconName=photoName;
						
						l.imageName="http://farm"
						+ parser.getAttributeValue(null,"farm")
						+ ".static.flickr.com/"
						+ parser.getAttributeValue(null,"server")
						+ "/"
						+ parser.getAttributeValue(null,"id")
						+ "_"
						+ parser.getAttributeValue(null,"secret")
						+ "_m.jpg";
						
						listPlaces.addElement(l);
						break;
					}
					if (parserName.equals("icon")) {
						inIcon=true;
						break;
					}
					
					// An IconStyle's colour is read in a shared Style outside any item too.
					if (!inItem && !inIconStyle) {
						break;
					}
					
					if (parserName.equals("geo:lat") || parserName.equals("lat") || parserName.equals("latitude")) {
						parser.next();
						lat=parser.getText();
						parser.next();
						break;
					} 
					// The georss:point text is "lat lon", separated by one space.
					if (parserName.equals("georss:point")) {
						parser.next();
						String []elems=UtilMidp.explode(parser.getText(),' ');
						lat=elems[0];
						lon=elems[1];
						break;
					}
					if (parserName.equals("georss:line") ||	parserName.equals("georss:polygon")) {
						parser.next();
						UtilMidp.explode(parser.getText().trim(),' ');
						break;
					}
					if (parserName.equals("geo:long") || parserName.equals("geo:lon") || parserName.equals("lng")||parserName.equals("longitude")){
						parser.next();
						lon=parser.getText();
						parser.next();
						break;
					}
					if (parserName.equals("name") || parserName.equals("title")) {
						parser.next();
						name=parser.getText();
						parser.next();
						break;
					}
					if (parserName.equals("link")){
						break;
					}
					// A numeric type sets m_type; any other text becomes the description when none
					// has been set yet.
					if (parserName.equals("type")){
						parser.next();
						String typeS=parser.getText();
						try {
							type=Integer.parseInt(typeS);
						} catch (Exception e) {
							if (description==null || description.length()==0) description=typeS;
						}
						parser.next();
						
						break;
					}
					// Severity picks a colour: values 2 to 5 run from 0xFF6000 to 0xFF0000, and
					// anything else gives 0xFF8080. Text that is not a number throws and ends the
					// parse.
					if (parserName.equals("severity")){
						parser.next();
						int severity=Integer.parseInt(parser.getText());
						switch (severity) {
						case 2 :
							color=0xFF6000;
							break;
						case 3 :
							color=0xFF4000;
							break;
						case 4 :
							color=0xFF2000;
							break;
						case 5 :
							color=0xFF0000;
							break;
						default:
							color=0xFF8080;
							break;
						}
						parser.next();
						break;
					}
					if (parserName.equals("color")){
						parser.next();
						String colS=parser.getText();
						if (inIconStyle) {
							int pos=colS.indexOf('x');
							if (pos!=-1) colS=colS.substring(pos+1);
							// Parsed as a long, then narrowed, so eight hex digits fit: "ff0000ff"
							// is 4278190335, which becomes -16776961 as an int. KML's aabbggrr then
							// turns into the 0xrrggbb of m_col, so "ff0000ff" is red, 0xff0000.
							color=(int)Long.parseLong(colS,16);
							color=swapRedBlue(color);
						}
						parser.next();
						break;
					}
					
					// Trimmed, because the phone number is kept as given.
					if (parserName.equals("tel")) {
						parser.next();
						tel=parser.getText().trim();
						parser.next();
						break;
					}
					if (parserName.equals("photourl")) {
						parser.next();
						photoName=parser.getText();
						parser.next();
						break;
					}
					if (parserName.equals("description") || parserName.equals("desc")) {
						parser.next();
						description=parser.getText();
						parser.next();
						break;
					}
					
					break;
				case KXmlParser.END_TAG:
					parserName=parser.getName().toLowerCase();
					
					// The end of an item builds its location from the current type and every field
					// set since the last item. A Placemark counts only when lon is not null: the
					// end of a LineString sets lon to null, so a Placemark holding a line adds no
					// point.
					if (parserName.equals("item") || 
							parserName.equals("flag") ||
							parserName.equals("poi") ||
							parserName.equals("waypoint") ||
							parserName.equals("result") ||
							(parserName.equals("placemark") && (lon!=null))
					) {
						inItem=false;
						try {
							OneLoc p=m_locType.clone(UtilMidp.parseFloat(lon),UtilMidp.parseFloat(lat)); 
							if (name!=null)p.name=name;
							if (tel!=null)p.phoneNum=tel;
							if (iconName!=null)p.iconName=iconName;
							if (description!=null)p.description=description;
							if (photoName!=null) p.imageName=photoName;
							if (adr!=null) p.address=adr;
							adr=null;
							if (color!=-1) p.m_col=color;
							color=-1;
							if (type!=-1) p.m_type=type;
							type=-1;
							
							// Pending values attributes become the location's values, and the
							// table is emptied for the next item.
							for (Enumeration e=values.keys();e.hasMoreElements();) {
								String key=(String)e.nextElement();
								p.setValue(key,values.get(key));
							}
							values.clear();
							listPlaces.addElement(p);
							if (m_a!=null) m_a.setString("Read " + description + "(" + listPlaces.size() + ")");
						} catch (Exception e) {
							System.out.println(e + "\nWhile trying to create a location");
						}
						// Reset outside the try, so a failed item's fields do not carry over to
						// the next item.
						iconName=null;tel=null;
						photoName=null;
						description=null;name=null;
						
						num++;
						break;
					}
					
				
					if (parserName.equals("link") || parserName.equals("networklink")){
						inLink=false;
						break;
					}
					if (parserName.equals("blocks")) {
						inBlock=false;
						
					} else if (parserName.equals("wpt")) {
						inWpt=false;
					} else if (parserName.equals("trkseg")) {
					} else if (parserName.equals("linestring")){
						inLineString=false;
						lon=null;
					} else if (parserName.equals("style")) {
						// The Style's type is the one that the IconStyle end left in m_locType.
						if (curStyleName!=null) {
							styles.put(curStyleName,m_locType);
						}
					} else if (parserName.equals("icon")) {
						inIcon=false;
						
					} else if (parserName.equals("iconstyle")) {
						// Each IconStyle builds a fresh type cloned from the default. With an
						// icon, a hotspot of 0,0 puts the anchor at half the image width, for
						// example 16 for a 32-wide image; without an icon, the colour read inside
						// the IconStyle is used.
						inIconStyle=false;
						m_locType=m_defaultLocType.clone(m_defaultLocType.m_lon,m_defaultLocType.m_lat);
						if (urlIcon!=null) {
							Image ima=IconPool.getImageFromPool(urlIcon);
							if (iconX==0 && iconY==0) iconX=ima.getWidth()/2;
							m_locType.setIconImage(ima,-iconX,-iconY);
						} else {
							m_locType.m_col=color;
							// the type keeps the colour, so it does not pass on to a later item
							color=-1;
						}
					}
					break;
				case KXmlParser.END_DOCUMENT: {
					System.out.println("end doc...");
					int i=0,j=0;
					
					// Each new place equal to an old one is replaced by the old object, which
					// takes over the new values table.
					for (i=0;i<listPlaces.size();i++) {
						OneLoc l=(OneLoc)listPlaces.elementAt(i);
						
						for (j=0;j<oldList.size();j++) {
							OneLoc old=(OneLoc)oldList.elementAt(j);
							if (l.equals(old)) {
								old.hash=l.hash;
								listPlaces.setElementAt(old,i);
							}
						}
					}
					if (listPlaces!=null) nbWaypoints=listPlaces.size();
					if (segments!=null) {
						// sizeTrack counts points, so 10 ints give a size of 5.
						coordSeg=new int[nbSegment];
						sizeTrack=nbSegment/2;
						System.arraycopy(segments,0,coordSeg,0,nbSegment);
					}
					// Notifications are sent before doReload, so listeners see this document's
					// data before the linked URL is fetched.
					if (m_tn_glob!=null) m_tn_glob.onTrackLoaded(this);
					if (m_tn!=null) m_tn.onTrackLoaded(this);
					loaded=true;
					
					if (doReload) setUrl(m_url,null);
					
					return false;
				}
				default:
					break;
				}
			}
		} catch (Exception e) {
			// On any error a message box is shown and the thread sleeps for a second; the
			// notifications below still run, so listeners stop waiting.
			e.printStackTrace();
		
			UtilMidp.MsgBox("Importing",e.toString(),AlertType.ERROR,Alert.FOREVER);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		if (m_tn_glob!=null) m_tn_glob.onTrackLoaded(this);
		if (m_tn!=null) m_tn.onTrackLoaded(this);
		loaded=true;
		
		return false;
	}
	
	/**
	 * Returns the text between a start tag and its end tag, or "" if reading fails; the parser is
	 * left on the end tag.
	 */
	String getNextTextElem(KXmlParser parser) {
		String res="";
		try {
			parser.next(); // the text
			res=parser.getText();
			parser.next(); // the end tag
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Marks the track loaded and notifies both notifiers, so code waiting for the load continues
	 * after a failed fetch.
	 */
	public void error(int inErrorCode) {
		String theError="Error " + inErrorCode + " while accessing the URL " + m_url + "\n check the URL..";
		System.out.println(theError);
		UtilMidp.MsgBox("Error",theError,AlertType.ERROR,Alert.FOREVER);
		loaded=true;
		if (m_tn_glob!=null) m_tn_glob.onTrackLoaded(this);
		if (m_tn!=null) m_tn.onTrackLoaded(this);
	}
	
	/**
	 * Only sets the flag; parse sends the notifications.
	 */
	public void loaded(URLFetcher f) {
		loaded=true;
	}
	
	public boolean lineRead(URLFetcher f, String inLine) {
		return false;
	}
	
	public static void setGlobalNotifier(TrackNotifier tn) {
		m_tn_glob=tn;
	}
	
	// set the notifier that will be notified when everything is loaded
	public void setNotifier(TrackNotifier tn) {
		// A notifier set after the load is told at once, so the load event is not missed.
		m_tn=tn;
		if (loaded && m_tn!=null) {
			m_tn.onTrackLoaded(this);
		}
	}
	
	
	/**
	 * First makes sure savedTrack holds the record bytes, either by reading the stored record or
	 * by saving this track (which also stores it in "GPSTrack"), then POSTs them byte by byte.
	 * Returns "Sending ok", "error..." with the status, or the exception text, and closes the
	 * connection in every case.
	 */
	public String sendTrack(String theUrl) {
		String res="Sending ok";
		HttpConnection cnx=null;
		try {
			if (m_rmsId!=-1){
				loadTrack();
			} else {
				saveTrack();
			}
				
			System.out.println("the url:" + theUrl);
			int status=-1;
			cnx=(HttpConnection)Connector.open(theUrl,Connector.READ_WRITE);
			cnx.setRequestMethod(HttpConnection.POST);
			
			DataOutputStream dos=cnx.openDataOutputStream();
			System.out.println("open input stream...");
			System.out.println("writing ");
			
			for (int i = 0;i<savedTrack.length;i++) {
				dos.writeByte(savedTrack[i]);
			}
			System.out.println("flush");
			dos.flush();
			dos.close();
			
			System.out.println(cnx.getResponseMessage());
			status=cnx.getResponseCode();
			if (status==HttpConnection.HTTP_OK) {
				// On success the response body is opened and closed without being read.
				cnx.openInputStream().close();
				System.out.println("Loaded..");
			} else {
				System.out.println("error.." + status);
				res="error..." + status;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res=e.toString();
		} finally {
			try { if (cnx!=null) cnx.close(); } catch (Exception e) {}
		}
		
		return res;
	}
	
	public void loadTrack() {
		
		// Reads the whole record only for a stored track that has not been read yet; isInit then
		// marks it as read, so later calls do nothing.
		if (!(isInit || m_rmsId==-1)){
			RecordStore rs;
			try {
				rs = RecordStore.openRecordStore("GPSTrack",true);
				savedTrack=rs.getRecord(m_rmsId);
				isInit=true;
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * the getTrack calls the loadTrack()
	 */
	public int[] getTrack() {
		// On the first call for a stored track, decodes the record: points into coordSeg (y at
		// 2*i, x at 2*i+1) along with times, alts, speeds and courses, then waypoints into
		// listPlaces. In every other case it returns coordSeg as it is, which may be null.
		int res[]=null;
		if (coordSeg==null && m_rmsId!=-1) {
			int maxRead=0;
			loadTrack();
			try {
				if (savedTrack!=null) {
					byte b[]=savedTrack;
					int nbElems=sizeTrack;
					coordSeg=new int[nbElems*2];
					times=new long [nbElems];
					alts=new float [nbElems];
					speeds=new float [nbElems];
					courses=new float [nbElems];
					
					ByteArrayInputStream bi=new ByteArrayInputStream(b);
					DataInputStream dataIn=new DataInputStream(bi);
					byte [] nameb=new byte[64];
					// Skips the 88-byte header: 64 name bytes, two ints and two longs. Point i
					// then starts at byte 88 + 28*i, so the second point starts at byte 116.
					dataIn.read(nameb);
					dataIn.readInt();
					dataIn.readInt();
					dataIn.readLong();
					dataIn.readLong();
					// Each point is five floats (lon, lat, alt, course, speed) followed by a long
					// time stamp, 28 bytes in all, the order that addRecord and saveTrack write.
					for (int i=0;i<nbElems;i++) {
						float lon=dataIn.readFloat();
						float lat=dataIn.readFloat();

						float alt=dataIn.readFloat();
						float dir=dataIn.readFloat();
						float speed=dataIn.readFloat();
						maxRead++;
						long stamp=dataIn.readLong();
						System.out.println("[" + i + "]" + lon + " " + lat + " alt:" + alt
								+ " dir:"
								+ dir
								+ " sp:"
								+ speed
								+ " "
								+ stamp);
						coordSeg[2*i+1]=MapCanvas.xFromLon(lon);
						coordSeg[2*i]=MapCanvas.yFromLat(lat);
						times[i]=stamp;
						alts[i]=alt;
						courses[i]=dir;
						speeds[i]=speed;
					}
					// now, read the waypoints..
					
					res=coordSeg;
					for (int i=0;i<nbWaypoints;i++) {
						// A waypoint is one length byte (0 to 255) followed by that many bytes of
						// text for OneLoc.createFromString, decoded with the platform charset.
						int size=dataIn.read();
						byte descr []=new byte[size];
						dataIn.read(descr);
						String descrS=new String(descr);
						System.out.println(descrS);
						OneLoc l=OneLoc.createFromString(descrS);
						listPlaces.addElement(l);
						
					}
				}
			} catch (Exception e) {
				// A short or broken record stops the decoding; the points read before that stay in
				// the arrays.
				System.out.print("Error, while reading at: maxRead:" + maxRead + " sizeTrack:" + sizeTrack);
				e.printStackTrace();
				
			}
		} else {
			res=coordSeg;
			
		}
		return res;
	}
	
	public Vector getWaypoints() {
		// For a stored track, getTrack fills listPlaces; loadTrack here only reads the raw record.
		loadTrack();
		return listPlaces;
	}
	
	// KML's bbggrr and the 0xrrggbb of m_col differ by the order of red and blue
	private static int swapRedBlue(int col) {
		// Swaps the low and high bytes and drops any bits above 24: 0x112233 gives 0x332211, and
		// 0xff0000ff gives 0xff0000.
		return ((col&0xff)<<16)|(col&0xff00)|((col>>16)&0xff);
	}
	
	// escapes the characters that are special in XML text and attributes
	private static String escapeXml(String in) {
		// null stays null, and "a<b & c" becomes "a&lt;b &amp; c".
		if (in==null) return null;
		StringBuffer sb=new StringBuffer();
		for (int i=0;i<in.length();i++) {
			char c=in.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	protected void sendKML(OutputStream os) {
		
		// Writes the waypoints as Placemarks, each with a point and an icon colour, then the
		// track, when getTrack returns one, as a single LineString of "lon,lat,alt" tuples. The
		// stream is neither flushed nor closed here.
		PrintStream ps=new PrintStream(os);
		
		ps.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		ps.print("<kml xmlns=\"http://earth.google.com/kml/2.0\">\n");
		ps.print("<Folder>\n");
		if (getWaypoints()!=null)
			for (Enumeration e=getWaypoints().elements();e.hasMoreElements();) {
				OneLoc l=(OneLoc)e.nextElement();
				ps.print(" <Placemark>\n");
				if (l.name!=null)
					ps.print("  <name>" + escapeXml(l.name) + "</name>\n");
				if (l.description!=null)
					ps.print("  <description>" + escapeXml(l.description) + "</description>\n");
				ps.print("  <Style>\n");
				// The color is written as KML's aabbggrr: "ff", then blue, green and red, two hex
				// digits each, so 0xFF0000 becomes "ff0000ff".
				ps.print("   <IconStyle><color>ff" + Integer.toHexString(0x1000000|swapRedBlue(l.m_col)).substring(1) + "</color></IconStyle>\n");
				ps.print("  </Style>\n");
				ps.print("  <Point>\n");
				ps.print("   <coordinates>"
						+ l.m_lon
						+ ","
						+ l.m_lat
						+ ","
						+ "0.0" // the altitude is not supported 
						+ "</coordinates>\n");
				ps.print("  </Point>\n");
				ps.print(" </Placemark>\n");
			}
			
		if (this.getTrack()!=null){
			ps.print(" <Placemark>\n");
			ps.print("<styleUrl>root://styles#default+icon=0x307</styleUrl>");
			ps.print("  <LineString>\n");
			ps.print("   <coordinates>\n    ");
			for (int i=0;i<this.coordSeg.length;i+=2) {
				float lat=MapCanvas.convLat(this.coordSeg[i]);
				float lon=MapCanvas.convLon(this.coordSeg[i+1]);
				float alt=0;
				// Only tracks decoded from a record have altitudes; other tracks write 0.
				if (alts!=null) alt=alts[i/2];
				ps.print(lon + "," + lat + "," + alt + " ");
			}
			ps.print("\n   </coordinates>\n");
			ps.print("  </LineString>\n");
			ps.print(" </Placemark>\n");
		}
		ps.print("</Folder>\n");
		ps.print("</kml>");
		ps.print("");
	}
	
	/*
	 * Stores the location in gpx format (a.k.a. GPS Exchange format)
	 * 
	 */
	
	protected  void sendGPX(OutputStream os) {
		
		// Writes GPX 1.0: each waypoint as a wpt with name and desc, then the track as one trk
		// holding one trkseg, adding ele, speed, course and time wherever those arrays exist.
		PrintStream ps=new PrintStream(os);
		
		ps.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		ps.print("<gpx version=\"1.0\" creator=\"J2MEMAP http://mapapp.example\"\n  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"+
    	"    \t\txmlns=\"http://www.topografix.com/GPX/1/0\"\n"+
    	"    \t\txsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\n");
		if (getWaypoints()!=null)
			for (Enumeration e=getWaypoints().elements();e.hasMoreElements();) {
				OneLoc l=(OneLoc)e.nextElement();
				ps.print(" <wpt lat=\"" + l.m_lat + "\" lon=\"" + l.m_lon + "\">\n");
				if (l.name!=null)
					ps.print("  <name>" + escapeXml(l.name) + "</name>\n");
				if (l.description!=null)
					ps.print("  <desc>" + escapeXml(l.description) + "</desc>\n");
				ps.print("  </wpt>\n");
			}
			
		if (this.getTrack()!=null){
			ps.print(" <trk>\n  <trkseg>\n");
			for (int i=0;i<this.coordSeg.length;i+=2) {
				float lat=MapCanvas.convLat(this.coordSeg[i]);
				float lon=MapCanvas.convLon(this.coordSeg[i+1]);
				ps.print("   <trkpt lat=\"" + lat + "\" lon=\"" + lon + "\">\n");
				if (alts!=null) ps.print("    <ele>" + alts[i/2] + "</ele>\n");
				if (speeds!=null) ps.print("    <speed>" + speeds[i/2] + "</speed>\n");
				if (courses!=null) ps.print("    <course>" + courses[i/2] + "</course>\n");
				if (this.times!=null){
					// Time stamps are milliseconds, formatted in GMT as YYYY-MM-DDTHH:MM:SSZ;
					// Calendar months start at 0, hence the +1.
					Calendar cal=Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					cal.setTime(new Date(times[i/2]));
					String times=cal.get(Calendar.YEAR) + "-" + frmt(1+cal.get(Calendar.MONTH),2) + "-" + frmt(cal.get(Calendar.DAY_OF_MONTH),2)
						+ "T" + frmt(cal.get(Calendar.HOUR_OF_DAY),2) + ":" + frmt(cal.get(Calendar.MINUTE),2) + ":" + frmt(cal.get(Calendar.SECOND),2) + "Z";
					ps.print("    <time>" + times + "</time>\n");
				}
				ps.print("   </trkpt>\n");
			
			}
			ps.print(" </trkseg>\n  </trk>\n");
		}
		ps.print("</gpx>\n");
		ps.print("");
	}
	
	
	/**
	 * Pads with leading zeros to inSize digits, or keeps the last inSize digits: frmt(7,2) gives
	 * "07" and frmt(123,2) gives "23".
	 */
	private String frmt(int inVal,int inSize) {
		String res=inVal + "";
		while (res.length()<inSize) {
			res="0" + res;
		}
		if (res.length()>inSize) {
			res=res.substring(res.length()-inSize);
		}
		return res;
	}

	
	
	/**
	 * Stores the track in the "GPSTrack" record store in the layout loadHeader and getTrack read:
	 * the 88-byte header, sizeElem bytes a point, then each waypoint as a length byte and its
	 * saveToString text. A stored track keeps its points, a recording takes them from the
	 * recording stream, any other track writes them from coordSeg.
	 */
	public void saveTrack(){
		try {
			byte[] points;
			// A track that already has record bytes copies its points unchanged, so renaming keeps
			// them.
			if (savedTrack!=null) {
				points=new byte[sizeTrack*sizeElem];
				System.arraycopy(savedTrack,sizeHeader,points,0,points.length);
			} else if (coordSeg==null && bo!=null && bo.size()>0) {
				byte[] stream=bo.toByteArray();
				points=new byte[stream.length-sizeHeader];
				System.arraycopy(stream,sizeHeader,points,0,points.length);
				sizeTrack=points.length/sizeElem;
				timeStamp=readLong(stream,72,8);
				// a recording keeps the name its stream was begun with
				if (m_name.length()==0) m_name=new String(stream,0,64).trim();
			} else {
				// Any other track writes its coordSeg points in the stored layout, with 0 for a
				// missing alt, course, speed or time.
				ByteArrayOutputStream po=new ByteArrayOutputStream();
				DataOutputStream pd=new DataOutputStream(po);
				for (int i=0;coordSeg!=null && i<sizeTrack;i++) {
					pd.writeFloat(MapCanvas.convLon(coordSeg[2*i+1]));
					pd.writeFloat(MapCanvas.convLat(coordSeg[2*i]));
					pd.writeFloat(alts==null?0:alts[i]);
					pd.writeFloat(courses==null?0:courses[i]);
					pd.writeFloat(speeds==null?0:speeds[i]);
					pd.writeLong(times==null?0:times[i]);
				}
				points=po.toByteArray();
				sizeTrack=points.length/sizeElem;
			}
			byte[] header=new byte[sizeHeader];
			// loadHeader reads the name back to its last non-zero byte, trimmed: an empty name
			// is written as one space
			byte[] name=(m_name.length()==0?" ":m_name).getBytes("UTF-8");
			// Names longer than 64 bytes are cut, and the rest of the header stays zero.
			System.arraycopy(name,0,header,0,Math.min(name.length,64));
			nbWaypoints=listPlaces.size();
			writeLong(header,64,1,modeTrack);
			// Three bytes hold at most 16777215 points.
			writeLong(header,65,3,sizeTrack);
			writeLong(header,68,4,nbWaypoints);
			writeLong(header,72,8,timeStamp);
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			out.write(header);
			out.write(points);
			for (int i=0;i<nbWaypoints;i++) {
				byte[] descr=((OneLoc)listPlaces.elementAt(i)).saveToString().getBytes();
				// The length is a single byte, so longer texts are cut to 255 bytes; the text is
				// encoded with the platform default charset.
				int size=Math.min(descr.length,255);
				out.write(size);
				out.write(descr,0,size);
			}
			savedTrack=out.toByteArray();
			isInit=true;
			RecordStore rs=RecordStore.openRecordStore("GPSTrack",true);
			// The first save adds a record and keeps its id, so later saves overwrite that record
			// in place.
			if (m_rmsId==-1) {
				m_rmsId=rs.addRecord(savedTrack,0,savedTrack.length);
			} else {
				rs.setRecord(m_rmsId,savedTrack,0,savedTrack.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Reached only when the save succeeded.
		if (m_tn_glob!=null) m_tn_glob.onTrackSaved(this);
	}

	/**
	 * Increments nbWaypoints alongside the list; saveTrack resets the count from the list size.
	 */
	public void addLoc(	OneLoc newLoc	) {

		listPlaces.addElement(newLoc);
		nbWaypoints++;
	}
	
	
	
	/*
	 * if the stream has not been initialised, then init..
	 */
	
	void checkIfStreamIsInit() {
		try {
			
		
		// The stream is shared by all tracks. A new or emptied stream first gets an 88-byte
		// header: 64 bytes of name, two int counts set to 0, the start time at byte 72 and a zero
		// long.
		if (bo==null) {
			bo = new ByteArrayOutputStream();
			dataOut=new DataOutputStream(bo);
		}
		if (bo.size()==0) {
			// write the header
			byte [] name="newTrack".getBytes();
			byte [] padding=new byte[64-name.length];
			
			dataOut.write(name);
			// Write extra 0
			dataOut.write(padding);
			// number points
			dataOut.writeInt(0);
			// number waypts
			dataOut.writeInt(0);
			// timeStamp...
			long time=System.currentTimeMillis();
			System.out.println("TimeStamp:" + time + " " + new Date(time).toString());
			dataOut.writeLong(time);
			// mode of track
			dataOut.writeLong(0);
			

		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	


	public void addRecord(oneGPSPos newLoc) {
		try {
			// Drops any fix that is not more than m_curRate seconds after the last accepted one:
			// with 5, a fix 5000 ms later is dropped and one 5001 ms later is kept.
			if (newLoc.stamp-lastStamp>(m_curRate*1000)) {
				checkIfStreamIsInit();
				dataOut.writeFloat((float)(newLoc.m_lon));
				dataOut.writeFloat((float)(newLoc.m_lat));
				dataOut.writeFloat((float)(newLoc.m_alt));
				dataOut.writeFloat((float)(newLoc.m_dir));
				dataOut.writeFloat((float)(newLoc.speed));
				dataOut.writeLong(newLoc.stamp);
				
				currRecord++;
				System.out.println("one record added....Total:" + currRecord);
				lastStamp=newLoc.stamp;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// saveTrack runs once a recording, when its counter reaches nb_recordsMax; later
		// records are still appended.
		if (currRecord>=nb_recordsMax) {
			if (currRecord==nb_recordsMax) saveTrack();
		}
	}

	
	
	public void delete() {
		// Removes the record only for a stored track; clearing m_rmsId makes a later saveTrack add
		// a new record.
		if (m_rmsId!=-1)
		try {
			RecordStore rs=RecordStore.openRecordStore("GPSTrack",true);
			rs.deleteRecord(m_rmsId);
			m_rmsId=-1;
			rs.closeRecordStore();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setName(String inName) {
		// A stored track reads its record first, so that saveTrack copies the existing points and
		// rewrites the header with the new name.
		if (m_rmsId!=-1) {
			loadTrack(); // load the old track
			m_name=inName;
			saveTrack();
		} 
		
		m_name=inName;
	}

	public int getSizeTrack() {
		return sizeTrack;
	}
	
	public int getNbWayPoints() {
		return nbWaypoints;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
	
	public static void removeTrack(Track t) {
		// Also deletes the track's stored record, if it has one.
		tracks.removeElement(t);
		t.delete();
	}

	public void refreshTrack(MapCanvas m_map) {
		// Fetches the unmapped m_url again, mapped through the given canvas.
		setUrl(m_url,m_map);
	}

	public void setTrackListener(TrackListener inListener) {
		m_trackListener=inListener;
	}

	public void fireSelected(OneLoc theLoc) {
		if (m_trackListener!=null) m_trackListener.onLocSelected(this,theLoc);
	}

	public boolean fireOpened(OneLoc theLoc) {
		// Returns the listener's answer, or false when no listener is set.
		if (m_trackListener!=null) 
			 return m_trackListener.onLocOpened(this, theLoc);
		return false;
	}
}
