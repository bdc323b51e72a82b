/*
 * Callback interface whose single method is handed a MemoGlobalMesg.
 */
package app.device;

/**
 * Receives MemoGlobalMesg messages.
 */
public interface MemoGlobalMesgListener {
    void onMemoGlobalMesg(MemoGlobalMesg memoGlobalMesg);
}
