package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for JSR-120 (wireless messaging): a connection that sends messages.
 */
public interface MessageConnection extends Connection {

  public static final String TEXT_MESSAGE = "text";

  public Message newMessage(String type);

  public void send(Message msg) throws IOException;
}
