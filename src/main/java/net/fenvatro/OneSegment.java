/*
 * Route segment stored as a location at 0,0, holding a point index, metres, seconds and display
 * strings for distance and time.
 */
package net.fenvatro;

import net.fenvatro.map.OneLoc;

class OneSegment extends  OneLoc {
	int ptIdx;
	int meters;
	int seconds;
	String dist = "";
	String time = "";
	
	public OneSegment() {
		super(0.0F,0.0F);
	}
	public String toString() {
		String res = "Segment....";
		res += "ptIdx:" + ptIdx + "\n";
		res += "..meters:" + meters + "\n";
		res += "..Description:" + description + "\n";
		return res;
		
	}

}
