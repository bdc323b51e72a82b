package app.device;

/**
 * The type that Listener receives; nothing implements or calls that listener.
 */
public class DeveloperEvent {
}
