package app.device;

/**
 * The type that MesgHandler receives; nothing implements or calls that listener.
 */
public class FieldEvent {
}
