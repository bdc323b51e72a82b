package app.device;

/**
 * The type that ListListener receives; nothing implements or calls that listener.
 */
public class ListMessage {
}
