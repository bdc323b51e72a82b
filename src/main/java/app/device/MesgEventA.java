package app.device;

/**
 * The type that MesgListenerA receives; nothing implements or calls that listener.
 */
public class MesgEventA {
}
