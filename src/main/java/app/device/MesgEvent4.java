package app.device;

/**
 * The type that MesgListener4 receives; nothing implements or calls that listener.
 */
public class MesgEvent4 {
}
