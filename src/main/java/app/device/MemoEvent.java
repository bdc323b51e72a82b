package app.device;

/**
 * The type that MemoGlobalListener receives; nothing implements or calls that listener.
 */
public class MemoEvent {
}
