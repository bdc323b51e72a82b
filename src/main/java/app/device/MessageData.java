package app.device;

/**
 * The type that ClmMessageCallback receives; nothing implements or calls that listener.
 */
public class MessageData {
}
