package app.device;

/**
 * The type that EntryCallback receives; nothing implements or calls that listener.
 */
public class EntryData {
}
