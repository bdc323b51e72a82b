/*
 * Callback interface whose single method is handed a MemoEvent.
 */
package app.device;

public interface MemoGlobalListener {
    void onMemoEvent(MemoEvent memoEvent);
}
