package app.device;

/**
 * The type that MesgEventListener receives; nothing implements or calls that listener.
 */
public class MesgEvent {
}
