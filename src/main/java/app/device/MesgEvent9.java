package app.device;

/**
 * The type that MesgListener9 receives; nothing implements or calls that listener.
 */
public class MesgEvent9 {
}
