package app.device;

/**
 * The type that ErrorListener receives; nothing implements or calls that listener.
 */
public class ErrorMessage {
}
