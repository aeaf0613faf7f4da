package tests;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends text messages through the phone's messaging API (JSR-120).
 */
public class Sender {

	private static Sender instance;

	public static Sender getInstance() {
		if (instance == null) {
			instance = new Sender();
		}
		return instance;
	}

	/**
	 * Sends text to sms://number:port. A failure of the network comes back as a RuntimeException.
	 */
	public void sendMsg(String number, String port, String text) {
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open("sms://" + number + ":" + port);
			TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText(text);
			conn.send(msg);
		} catch (IOException e) {
			// Unchecked, so callers need not catch. Only the text of the cause is kept.
			throw new RuntimeException("Sender.sendMsg: " + e);
		} finally {
			try {
				// Closes even when the send failed.
				if (conn != null) conn.close();
			} catch (IOException e) {
			}
		}
	}
}
