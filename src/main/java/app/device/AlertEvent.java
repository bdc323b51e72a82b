package app.device;

/**
 * The type that AlertListener receives; nothing implements or calls that listener.
 */
public class AlertEvent {
}
