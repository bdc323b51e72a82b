/*
 * Callback interface whose single method is handed a MesgEvent.
 */
package app.device;

public interface MesgEventListener {
    void onMesgEvent(MesgEvent mesgEvent);
}
