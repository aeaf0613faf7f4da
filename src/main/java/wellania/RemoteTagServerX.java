package wellania;

import meldaren.RemoteTagServer;
import meldaren.Tag;
import meldaren.Tools;

import java.util.Vector;

/**
 * The tag server client that TagSource uses when the tags come from a server.
 *
 * Protocol, over HTTP GET on the server's URL; each answer starts with a status line, "OK" or a
 * message that TagDisp shows: "KO...", "ERR\t<text>", "INF\t<text>" or "PUB\t<text>".
 * - URL (no parameters): greeting, at initConnection. The answer is the status line.
 * - URL?lat=<lat>&lon=<lon>&r=<meters>: the tags of the zone of r meters around lat/lon. After
 *   an OK, one tag per line in the Tag text form "lat\tlon\tcontent".
 * - URL?set=<tag in the Tag text form, URL-encoded>: a new tag. The answer is the status line.
 */
public class RemoteTagServerX extends RemoteTagServer {

	// HttpNet ids: a zone request has a negative id, so repeats waiting in the queue collapse
	private static final int ID_HELLO = 0;
	private static final int ID_ZONE = -1;

	/**
	 * Set ids start at 1, so they never clash with ID_HELLO (0) or ID_ZONE (-1), and msgArrived
	 * can count each answer with id > 0 as one sent tag.
	 */
	private int nextSetId = 1;
	private int nbUnsent;
	private String message;
	// centre of the zone request waiting for its answer; a repeat meanwhile is dropped by HttpNet
	private boolean zoneRequested;
	private double requestLat;
	private double requestLon;

	public void initConnection() {
		httpNet.doGet(ID_HELLO, url);
	}

	public void requestTags(double lat, double lon) {
		// Only one zone request is in flight at a time; a call meanwhile is dropped, not queued.
		if (zoneRequested) {
			return;
		}
		zoneRequested = true;
		// The answer is stored with the centre it was asked for, not with wherever the caller is
		// when it arrives.
		requestLat = lat;
		requestLon = lon;
		httpNet.doGet(ID_ZONE, url + separator() + "lat=" + lat + "&lon=" + lon + "&r=" + radiusOut);
	}

	public void set(double lat, double lon, String content) {
		nbUnsent++;
		httpNet.doGet(nextSetId++, url + separator() + "set="
				+ Tools.encodeUrlParam(new Tag(lat, lon, content).toString()));
	}

	public int getNbUnsent() {
		return nbUnsent;
	}

	/** The last message of the server, once; null when there is none. */
	public String getMessage() {
		String m = message;
		message = null;
		return m;
	}

	public void msgArrived(int id, String data) {
		String[] lines = Tools.split(Tools.toUnixFormat(data), '\n');
		String status = lines[0];
		if (!status.equals("OK")) {
			message = status;
		}
		if (id == ID_ZONE) {
			if (status.equals("OK")) {
				Vector tags = new Vector();
				for (int i = 1; i < lines.length; i++) {
					if (lines[i].length() > 0) {
						tags.addElement(new Tag(lines[i]));
					}
				}
				pzTags = tags;
				pzLat = requestLat;
				pzLon = requestLon;
				lastUpdate = System.currentTimeMillis();
				fresh = true;
			}
			// Both flags are cleared after a failed answer as well, so the next requestTags sends
			// again.
			pzUpdating = false;
			zoneRequested = false;
		} else if (id > 0) {
			// An answer of any status ends the wait, so an ERR answer also lowers the count.
			nbUnsent--;
		}
	}

	private String separator() {
		return url.indexOf('?') == -1 ? "?" : "&";
	}
}
