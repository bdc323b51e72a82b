package app.device;

/**
 * The type that StatusListener receives; nothing implements or calls that listener.
 */
public class StatusEvent {
}
