package app.device;

/**
 * The type that ValueListener receives; nothing implements or calls that listener.
 */
public class ValueMessage {
}
