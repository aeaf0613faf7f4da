/*
 * Serves tags either from a local file or from a RemoteTagServerX, and the setSource overload
 * called last selects which. Every public method branches on isSourceLocal. For a local source,
 * setPZ and updatePZ do nothing, isFresh is always true, getNbUnsent is -1 and getMessage is null.
 * Local tags are read and written through FileIO, which reports back through the fileRead and
 * fileWritten callbacks and shows the results as alerts.
 */
package wellania;

import meldaren.FileIO;
import meldaren.FileIOListener;
import meldaren.Logger;
import meldaren.Tag;
import meldaren.Tools;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class TagSource implements FileIOListener {

	private Display display;
	private Displayable nextDisplayable;

	private boolean isSourceLocal;
	
	private String filename;
	
	private Vector localTags;

	private RemoteTagServerX remoteTagServer;

	public TagSource(Display display, Displayable nextDisplayable) {
		this.display = display;
		this.nextDisplayable = nextDisplayable;
		localTags = new Vector();
	}

	/** Asynchronously reads a file and stores the content */
	public void setSource(String filename, Displayable nextDisplayable) {
		this.filename = filename;
		// A null argument keeps the screen given earlier as the alert target.
		if (nextDisplayable != null)
			this.nextDisplayable = nextDisplayable;
		isSourceLocal = true;
		// A remote server used before is stopped, as setSource(url) does.
		stop();
		// The list is cleared before the asynchronous read, so get returns nothing until fileRead
		// fills it.
		localTags.removeAllElements();
		FileIO fIO = new FileIO(this);
		fIO.read(filename); // Asynchronous. Calls fileRead
	}

	/**
	 * The remote server is created and connected here; it must exist before any remote branch
	 * below runs.
	 */
	public void setSource(String url) {
		isSourceLocal = false;
		stop();
		remoteTagServer = new RemoteTagServerX();
		remoteTagServer.setURL(url);
		remoteTagServer.initConnection();
	}
	
	public Vector get(double lat, double lon, int dist) {
		if (isSourceLocal) {
			Vector result = new Vector();
			for (int i = 0; i < localTags.size(); i++) {
				Tag tag = (Tag) localTags.elementAt(i);
				// A linear scan that keeps tags strictly closer than dist; a tag at exactly dist
				// is left out.
				if (Tools.haversine(lat, lon, tag.getLat(), tag.getLon()) < dist) {
					result.addElement(tag);
				}
			}
			return result;
		} else
			return remoteTagServer.get(lat, lon, dist);
	}

	public void set(double lat, double lon, String content) {
		if (isSourceLocal)
			localTags.addElement(new Tag(lat, lon, content));
		else
			remoteTagServer.set(lat, lon, content);
	}

	public int nbLocalTags() {
		return localTags.size();
	}

	public void saveTagFile(Displayable nextDisplayable) {
		if (!isSourceLocal)
			return;

		if (nextDisplayable != null)
			this.nextDisplayable = nextDisplayable;

		// Convert tags into multiline string
		StringBuffer buffer = new StringBuffer();
		// Writes one tag per line with no trailing newline, so fileRead gets no empty last line
		// when it splits the text.
		for (int i = 0; i < localTags.size(); i++) {
			buffer.append(localTags.elementAt(i));
			if (i < localTags.size() - 1) {
				buffer.append("\n");
			}
		}

		// Save the multiline string to disk asynchronously
		FileIO fIO = new FileIO(this);
		fIO.write(filename, buffer.toString().getBytes()); // Asynchronous. Calls fileWritten
	}

	public void setPZ(int h, int w, int res) {
		if (isSourceLocal)
			return;
		remoteTagServer.setPZ(h, w, res);
	}

	public void updatePZ() {
		if (isSourceLocal)
			return;
		remoteTagServer.updatePZ();
	}

	// Is PZ up to date?
	public boolean isFresh(double lat, double lon, int dist) {
		if (isSourceLocal)
			return true;
		return remoteTagServer.isFresh(lat, lon, dist, 10);
	}

	public int getNbUnsent() {
		// The -1 lets callers tell a local source from a remote one with nothing unsent.
		if (isSourceLocal)
			return -1;
		else
			return remoteTagServer.getNbUnsent();
	}

	public String getMessage() {
		if (isSourceLocal)
			return null;
		else
			return remoteTagServer.getMessage();
	}

	public void stop() {
		if (remoteTagServer != null) {
			remoteTagServer.stop();
		}
	}

	// Callback method from FileIO
	public void fileRead(int code, byte[] b) {
		if (code != FileIO.STATE_OK) {
			// Deferred behind the screen set with the read, which would cover it.
			display.callSerially(new Runnable() {
				public void run() {
					alert("Could not read the local tags file.", nextDisplayable);
				}
			});
		} else {
			// An empty file adds no tags; otherwise line endings are normalized and each line
			// becomes a Tag built from its text.
			if (b.length > 0) {
				String[] s = Tools.split(Tools.toUnixFormat(new String(b)), '\n');
				for (int i = 0; i < s.length; i++) {
					localTags.addElement(new Tag(s[i]));
				}
			}
			Logger.getInstance().log("Loaded " + localTags.size() + " tags from " + filename);
		}
	}

	// Callback method from FileIO
	public void fileWritten(int code) {
		if (code != FileIO.STATE_OK) {
			// Called from FileIO after the asynchronous write; success is confirmed with a titled
			// OK alert.
			alert("Could not write the local tags file.", nextDisplayable);
		} else {
			Logger.getInstance().log("Saved " + localTags.size() + " tags in " + filename);
			alert("Wrote successfully", nextDisplayable, AlertType.CONFIRMATION, "OK");
		}
	}

	// Callback method from FileIO
	public void fileAppended(int code) {
		/* Nothing */
	}

	private void alert(String message, Displayable nextDisplayable) {
		alert(message, nextDisplayable, AlertType.ERROR, "Error");
	}

	private void alert(String message, Displayable nextDisplayable, AlertType alertType, String title) {
		Alert alert = new Alert(title, message, null, alertType);
		alert.setTimeout(Alert.FOREVER); // Requires user confirmation
		display.setCurrent(alert, nextDisplayable);
	}
}
