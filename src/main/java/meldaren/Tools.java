/*
 * Static helpers for a Java ME program, with no mutable state; the only fields are two medium
 * system fonts and a color table. The helpers split text and normalize line breaks, sort
 * "number:text" entries, split a timestamp into zero-padded date fields, and round and pad numbers
 * as text. They convert coordinates between decimal degrees, degree-minute-second text and NMEA
 * form, and percent-encode URL parameters. The geometry helpers rest on the series arcsine:
 * haversine and angle call asin, and direction combines the two into a compass bearing.
 */
package meldaren;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;

public class Tools {
	public static final Font PLAIN = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
	public static final Font BOLD = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
	/**
	 * Seven colors packed as 0xRRGGBB; callers pick by position, so inserting an entry shifts
	 * every later index.
	 */
	public static final int[] COLOR = {
		0xFF00FF,
		0xFF0000,
		0x000000,
		0x228B22,
		0xFF8C00,
		0x48D1CC,
		0x8B4513
	};
	
    /**
     * Delimiters are counted first, so the result always has count+1 entries and keeps empty
     * fields: "a,,b," with ',' gives "a", "", "b", "". A null source gives null.
     */
    public static String[] split(String source, char delim) {
    	if (source == null) return null;
        int count = 0;
        for (int i=0;i<source.length();i++) {
            if (source.charAt(i)==delim) count++;
        }
        
        String result[] = new String[count+1];
        int strpos = 0;
        for (int i=0;i<result.length;i++) {
            int delimpos = source.indexOf(delim,strpos);
            if (delimpos == -1) delimpos = source.length();
            result[i] = source.substring(strpos,delimpos);
            strpos = delimpos + 1;
        }
        return result;
    }
    
    /**
     * The loop deletes the '\r' of each CRLF; count shifts each later index in the original text
     * back by the characters already removed. Any lone '\r' left is then turned into '\n', so
     * "a\r\nb\rc" becomes "a\nb\nc".
     */
    public static String toUnixFormat(String source) {
    	if (source == null) return null;
    	StringBuffer res = new StringBuffer(source);
    	int strlen = source.length();
    	int oldpos = -1, newpos, count = 0;
    	while (oldpos < strlen) {
    		newpos = source.indexOf("\r\n", oldpos+1);
    		if (newpos == -1) break;
    		res.deleteCharAt(newpos-count);
    		count++;
    		oldpos = newpos;
    	}
    	return res.toString().replace('\r', '\n');
    }
    
    /**
     * Replaces each two-character backslash-n sequence with a newline character.
     */
    public static String treatNewLineChars(String source) {
    	if (source == null) return null;
    	StringBuffer res = new StringBuffer(source);
    	int strlen = source.length();
    	int oldpos = -1, newpos, count = 0;
    	while (oldpos < strlen) {
    		newpos = source.indexOf("\\n", oldpos+1);
    		if (newpos == -1) break;
    		// The 'n' is overwritten before the backslash is deleted, because the deletion would
    		// shift the 'n' one place left.
    		res.setCharAt(newpos-count+1,'\n');
    		res.deleteCharAt(newpos-count);
    		count++;
    		oldpos = newpos;
    	}
    	return res.toString();
    }
    
    /**
     * Bubble sort, in place, keyed on the integer before the first ':'. Order is numeric, so
     * "10:x" ends after "2:y", and equal keys are never swapped. An entry without ':' or without a
     * numeric prefix throws.
     */
    public static void sortNumberedItems(String[] list) {
    	boolean fertig = false;
		while (!fertig) { 
			fertig = true;
			for (int y = 0; y < list.length-1; y++) {
				if(Integer.parseInt(list[y].substring(0,list[y].indexOf(":"))) > Integer.parseInt(list[y+1].substring(0,list[y+1].indexOf(":")))) {
					fertig = false;
					String temp = list[y];
					list[y] = list[y+1];
					list[y+1] = temp;
				}
			}
		}
    }
    
    /**
     * A time of -1 selects the current time. The result is year, month, day, hour, minute, second
     * and millisecond, all zero-padded except the year.
     */
    public static String[] getDate(long time) {
    	Calendar calendar = Calendar.getInstance();
    	if (time != -1) calendar.setTime(new Date(time));
    	String year = calendar.get(Calendar.YEAR)+"";
    	// Calendar.MONTH counts from 0, hence the +1.
    	String month = calendar.get(Calendar.MONTH)+1+"";
    	if (month.length()==1) month = "0" + month;
    	String day = calendar.get(Calendar.DATE)+"";
    	if (day.length()==1) day = "0" + day;
    	String hour = calendar.get(Calendar.HOUR_OF_DAY)+"";
    	if (hour.length()==1) hour = "0" + hour;
    	String minute = calendar.get(Calendar.MINUTE)+"";
    	if (minute.length()==1) minute = "0" + minute;
    	String second = calendar.get(Calendar.SECOND)+"";
    	if (second.length()==1) second = "0" + second;
    	String msecond = calendar.get(Calendar.MILLISECOND)+"";
    	while (msecond.length()<3) msecond = "0" + msecond;
    	return new String[]{
    		year,
    		month,
    		day,
    		hour,
    		minute,
    		second,
    		msecond
    	};
    }
    
    // Arcsine by power series; for |val| > 0.5 the series is taken around +/-1
    public static double asin(double val) {
    	double res = 0;
    	// Thirty terms of the series sum of (1/2)_i x^(2i+1) / ((2i+1) i!), where prod gives the
    	// rising factorial (1/2)_i.
    	int n = 30;
    	double a;
    	if (Math.abs(val)<=0.5) {
    		for (int i=0;i<n;i++) {
    			a = prod(0.5,i);
    			for (int j=0;j<2*i+1;j++) {
    				a = a*val;
    			}
    			res = res + a/(2*i+1)/fact(i);
    		}
    	} else if (val>0.5) {
    		for (int i=0;i<n;i++) {
    			a = prod(0.5,i);
    			for (int j=0;j<i;j++) {
    				a = a*((1-val)/2);
    			}
    			res = res + a/(2*i+1)/fact(i);
    		}
    		// This branch uses asin(x) = pi/2 - sqrt(2(1-x)) times the same series taken at
    		// t=(1-x)/2. At val=1, t=0, so only the first term counts: res=1, which gives pi/2 - 0
    		// = pi/2.
    		res = 0.5*Math.PI-res*(Math.sqrt(2)*Math.sqrt(1-val));
    	} else {
    		for (int i=0;i<n;i++) {
    			a = prod(0.5,i);
    			for (int j=0;j<i;j++) {
    				a = a*((val+1)/2);
    			}
    			res = res + a/(2*i+1)/fact(i);
    		}
    		// Mirror of the branch above, using asin(x) = -asin(-x).
    		res = res*(Math.sqrt(2)*Math.sqrt(val+1))-0.5*Math.PI;
    	}
    	return res;
    }
    
    /**
     * Rounds half up by adding 0.5 before floor, so round(-2.5,0) is floor(-2.0) = -2. If dplaces
     * is 0 or less, the factor stays 1.
     */
    public static double round(double value, int dplaces) {
    	double fakt = 1;
    	for (int i=0;i<dplaces;i++) fakt = fakt*10;
    	return Math.floor(value*fakt+0.5)/fakt;
    }
    
    /**
     * Returns text with at least pRequired integer digits and exactly dplaces fraction digits. For
     * round(7.0,2,0): "7.0" becomes "07.0", then "07".
     */
    public static String round(double value, int pRequired, int dplaces) {
    	String result = round(value,dplaces)+"";
    	// Below 0.001 the number is written with an exponent (5.0E-4), so its digits are made here.
    	if (result.indexOf('E')>=0) {
    		long fakt = 1;
    		for (int i=0;i<dplaces;i++) fakt = fakt*10;
    		// Adding fakt supplies a leading 1 that substring drops, and this keeps leading zeros.
    		// For 0.0005 with 4 places, 10000+5 gives "10005", so the result is "0.0005".
    		String digits = ""+(fakt+(long)Math.floor(Math.abs(round(value,dplaces))*fakt+0.5));
    		result = (value<0 ? "-" : "")+"0."+digits.substring(1);
    	}
    	boolean neg = false;
    	if (result.charAt(0)=='-') {
    		neg = true;
    		result = result.substring(1);
    	}
    	String intpart = result.substring(0,result.indexOf("."));
    	while (intpart.length()<pRequired) {
    		result = "0" + result;
    		intpart = result.substring(0,result.indexOf("."));
    	}
    	// The sign is put back only after zero padding, so the zeros follow the '-'.
    	if (neg) {
    		result = "-" + result;
    	}
    	String fraction = result.substring(result.indexOf(".")+1);
    	while (fraction.length()<dplaces) {
    		result = result + "0";
    		fraction = result.substring(result.indexOf(".")+1);
    	}
    	
    	// With no fraction digits the text still ends in ".0", so the last two characters are cut.
    	return (dplaces>0 ? result : result.substring(0,result.length()-2));
    }
    
    /**
     * Plain decimals are parsed directly. Otherwise the text must read D°M'S" followed by a space
     * and a hemisphere letter: 59°30'0" N gives 59.5. An S or W letter negates the value, and any
     * other letter or any parse error gives NaN.
     */
    public static double toDegrees(String degText) {
    	double result;
    	try {
	    	if (degText.indexOf("\u00B0") == -1) {
	    		result = Double.parseDouble(degText);
	    	} else {
	    		String gradText = degText.substring(0,degText.indexOf("\u00B0"));
	    		String minuten = degText.substring(degText.indexOf("\u00B0")+1,degText.indexOf("'"));
	    		String sekunden = degText.substring(degText.indexOf("'")+1,degText.indexOf("\""));
	    		String hemi = degText.substring(degText.indexOf(" ")+1);
	    		
		    	result = Double.parseDouble(gradText) +
		    		Double.parseDouble(minuten)/60.0 +
		    		Double.parseDouble(sekunden)/3600.0;
		    	
				if (hemi.equals("N") || hemi.equals("E")) {
				} else if (hemi.equals("S") || hemi.equals("W")) {
					result = -result;
				} else {
					return Double.NaN;
				}
	    	}
    	} catch (Exception e) {
    		return Double.NaN;
    	}
    	
    	return result;
    }
    
    /**
     * Only the magnitude is formatted, and the caller adds the hemisphere. "59.5" gives
     * 59°30'00.00". A failure to parse, including null, gives null.
     */
    public static String deg2degMinSec(String coord) {
		try {
			double value = Math.abs(Double.parseDouble(coord));
			int intval = (int)value;
			double decimal = 60 * (value - intval);
			int min = (int)decimal;
			double sec = 60 * (decimal - min);
			return (intval+"")+"\u00B0"+round(min,2,0)+"'"+round(sec,2,2)+"\"";
		} catch (Exception e) {
			return null;
		}
		
	}
    
    public static String latToDegMinSec(String latitude) {
		String res = deg2degMinSec(latitude);
		if (res == null) return null;
		if (latitude.startsWith("-")) {
			return res + " S";
		} else {
			return res + " N";
		}
	}
    
    public static String lonToDegMinSec(String longitude) {
		String res = deg2degMinSec(longitude);
		if (res == null) return null;
		if (longitude.startsWith("-")) {
			return res + " W";
		} else {
			return res + " E";
		}
	}
    
    /**
     * Builds NMEA ddmm.mmmm or dddmm.mmmm text with a hemisphere letter. "-12.5" as a longitude
     * gives "01230.0000,W". Text without '.' throws, and the method returns null.
     */
    public static String deg2nmea(String coord, boolean isLongitude) {
		try {
			boolean minus = false;
			if (coord.startsWith("-")) {
				minus = true;
				coord = coord.substring(1);
			}
			String intc = coord.substring(0,coord.indexOf("."));
			while (intc.length() < (isLongitude ? 3 : 2)) {
				intc = "0" + intc;
			}
			double after = (Double.parseDouble(coord)-Double.parseDouble(intc))*60;
			
			double result = after * 10000;
			int intresult = (int)result;
			// Rounds the minutes half up at four decimals.
			if (result-intresult >= 0.5) intresult++;
			String fraction = (((double)intresult/10000.0)+"");
			
			if (fraction.substring(0,fraction.indexOf(".")).length() == 1)
				fraction = "0" + fraction;
			while (fraction.length() < 7) {
				fraction = fraction + "0";
			}
			// Minutes that round up to 60 are clamped to 59.9999 rather than carried into the
			// degrees.
			if (fraction.equals("60.0000"))
				fraction = "59.9999";
			
			if (minus) return intc+fraction+","+(isLongitude ? "W" : "S");
			else return intc+fraction+","+(isLongitude ? "E" : "N");
		} catch (Exception e) {
			return null;
		}
	}
    
    /**
     * Letters, digits and . - * _ / ~ pass through unchanged, and a space becomes '+'. Any other
     * character is written as %XX per UTF-8 byte, so 'ä' becomes %C3%A4.
     */
    public static String encodeUrlParam(String source) {
    	StringBuffer res = new StringBuffer();
    	for (int i=0;i<source.length();i++) {
    		char c = source.charAt(i);
    		if ((c>='a'&&c<='z') || (c>='A'&&c<='Z') || (c>='0'&&c<='9') || c=='.' || c=='-' || c=='*' || c=='_' || c=='/' || c=='~') {
    			res.append(c);
    		} else if (c==' ') {
    			res.append('+');
    		} else {
    			// Each byte of the character's UTF-8 form is encoded.
    			byte[] b;
    			try { b = String.valueOf(c).getBytes("UTF-8"); } catch (java.io.UnsupportedEncodingException e) { b = new byte[] {(byte)c}; }
    			for (int j=0;j<b.length;j++) {
    				res.append('%');
    				// Masking with 15 after the shift drops the sign extension of negative bytes.
    				res.append(Integer.toHexString((b[j]>>4)&15).toUpperCase());
    				res.append(Integer.toHexString(b[j]&15).toUpperCase());
    			}
    		}
    	}
    	return res.toString();
    }
    
    public static int getCircleCoordX(double distance, double angle) {
    	// Turns a clockwise-from-north bearing into a counterclockwise-from-x angle. A bearing of
    	// 90 gives (450-90)%360 = 0, so x equals distance. The int cast truncates toward zero.
    	return (int)(distance*Math.cos(Math.toRadians((450.0-angle)%360.0)));
    }
    
    public static int getCircleCoordY(double distance, double angle) {
    	return (int)(distance*Math.sin(Math.toRadians((450.0-angle)%360.0)));
    }
    
    /**
     * Inverse of the circle helpers: it gives the bearing of (x,y), with y pointing north. (1,0)
     * gives 90 and (0,-1) gives 180. Due north gives 360 rather than 0, and the origin gives NaN.
     */
    public static double angle(double x, double y) {
    	if (x==0 && y==0) return Double.NaN;
    	double c = Math.sqrt(x*x+y*y);
    	if (x>0 && y>0) {
			return 90.0-Math.toDegrees(Tools.asin(y/c));
		} else if (x<=0 && y>0) {
			return 270.0+Math.toDegrees(Tools.asin(y/c));
		} else if (x<=0 && y<=0) {
			return 270.0-Math.toDegrees(Tools.asin(-y/c));
		} else {
			return 90.0+Math.abs(Math.toDegrees(Tools.asin(-y/c)));
		}
    }

    /**
     * Great-circle distance in metres on a sphere of radius 6367000. The min(1, ...) keeps asin
     * inside its domain when rounding pushes sqrt(a) just above 1.
     */
    public static double haversine(double lat1,double lon1,double lat2,double lon2) {
    	double R = 6367000;
    	lat1 = Math.toRadians(lat1);
    	lon1 = Math.toRadians(lon1);
    	lat2 = Math.toRadians(lat2);
    	lon2 = Math.toRadians(lon2);
    	double dLat = lat2-lat1;
    	double dLon = lon2-lon1;
    	double a = Math.sin(dLat/2)*Math.sin(dLat/2)+Math.cos(lat1)*Math.cos(lat2)*Math.sin(dLon/2)*Math.sin(dLon/2);
    	double c = 2*Tools.asin(Math.min(1,Math.sqrt(a)));
    	return R*c;
    }
    
    /**
     * Both headings are first reduced modulo 1000, and the smaller way round is returned: 350 and
     * 10 give min(340, 20) = 20.
     */
    public static int headingDiff(int heading1, int heading2) {
    	heading1 = heading1%1000;
    	heading2 = heading2%1000;
    	double diff = Math.abs(heading1-heading2);
    	return (int)Math.min(diff,360-diff);
    }
    
    /**
     * Measures the north-south leg along the mean longitude and the east-west leg along the mean
     * latitude. Each leg takes its sign from the coordinate order, and angle turns the pair into a
     * bearing.
     */
    public static double direction(double lat1, double lon1, double lat2, double lon2) {
    	double midlat = (lat1+lat2)/2.0;
    	double midlon = (lon1+lon2)/2.0;
    	double diffy = haversine(lat1,midlon,lat2,midlon);
    	if (lat1>lat2) diffy = -diffy;
    	double diffx = haversine(midlat,lon1,midlat,lon2);
    	if (lon1>lon2) diffx = -diffx;
    	return Tools.angle(diffx,diffy);
    }
    
    /**
     * Rising factorial s(s+1)...(s+c-1); c=0 gives 1, and prod(0.5,2) gives 0.75.
     */
    private static double prod(double s,int c) {
    	double res = 1;
    	for (int i=0;i<c;i++) res = res * (s+i);
    	return res;
    }
    
    /**
     * n! as a double, with 1 for n of 0 or 1.
     */
    private static double fact(int n) {
    	double res = 1;
    	for (int i=2;i<=n;i++) res = res*i;
    	return res;
    }
}
