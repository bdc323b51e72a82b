package app.device;

/**
 * The type that MesgListener0 receives; nothing implements or calls that listener.
 */
public class MesgEvent0 {
}
