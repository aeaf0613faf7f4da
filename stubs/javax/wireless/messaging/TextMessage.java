package javax.wireless.messaging;

/**
 * Stand-in for JSR-120 (wireless messaging): a text message.
 */
public interface TextMessage extends Message {

  public void setPayloadText(String text);

  public String getPayloadText();
}
