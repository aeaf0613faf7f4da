package javax.wireless.messaging;

/**
 * Stand-in for JSR-120 (wireless messaging): a message.
 */
public interface Message {
}
