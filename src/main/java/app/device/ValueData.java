package app.device;

/**
 * The type that ValueCallback receives; nothing implements or calls that listener.
 */
public class ValueData {
}
