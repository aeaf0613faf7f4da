/*
 * Static file helpers: init returns an empty root string, initBis prints one notice, and both
 * stream getters return null.
 */
package net.fenvatro.map.extra;

import java.io.InputStream;
import java.io.OutputStream;

public class FileManager {

	public static String init(String inRootDir) {
		return "";
	}
	
	public static void initBis() {
		System.out.println(" NO PDA API...");
	}
	
	public static InputStream getInputStream(String inName){
		return null;
	}

	
	public static OutputStream getOutputStream(String inName){
		return null;
	}

}
