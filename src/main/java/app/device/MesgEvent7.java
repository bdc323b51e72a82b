package app.device;

/**
 * The type that MesgListener7 receives; nothing implements or calls that listener.
 */
public class MesgEvent7 {
}
