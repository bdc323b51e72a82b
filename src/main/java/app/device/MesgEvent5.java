package app.device;

/**
 * The type that MesgListener5 receives; nothing implements or calls that listener.
 */
public class MesgEvent5 {
}
