package app.device;

/**
 * The type that ElementCallback receives; nothing implements or calls that listener.
 */
public class ElementData {
}
