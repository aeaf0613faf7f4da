package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the SMS network: the sms:// protocol for MicroEmulator (JSR-120). Each text message
 * sent to sms://NUMBER:PORT is appended to the outbox file named by the system property
 * "sms.outbox" as one line: number, port and text separated by tabs, the text's line breaks
 * written as \n. Without that property sending fails with an IOException.
 */
public class Connection implements ClosedConnection, MessageConnection {

  private String number;
  private String port;

  public javax.microedition.io.Connection open(String name) throws IOException {
    String address = name.startsWith("sms://") ? name.substring(6) : name;
    int colon = address.indexOf(':');
    number = colon < 0 ? address : address.substring(0, colon);
    port = colon < 0 ? "" : address.substring(colon + 1);
    return this;
  }

  public Message newMessage(String type) {
    return new TextMessage() {
      private String text;

      public void setPayloadText(String text) {
        this.text = text;
      }

      public String getPayloadText() {
        return text;
      }
    };
  }

  public void send(Message msg) throws IOException {
    String outbox = System.getProperty("sms.outbox");
    if (outbox == null) {
      throw new IOException("no SMS network (sms.outbox is not set)");
    }
    String text = ((TextMessage) msg).getPayloadText();
    String line = number + "\t" + port + "\t" + text.replace("\n", "\\n") + "\n";
    synchronized (Connection.class) {
      try (OutputStream out = new FileOutputStream(outbox, true)) {
        out.write(line.getBytes("UTF-8"));
      }
    }
  }

  public void close() {
  }
}
