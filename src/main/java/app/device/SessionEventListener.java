/*
 * Callback interface whose single method is handed a HrZoneMesg.
 */
package app.device;

public interface SessionEventListener {
    void onSessionEvent(HrZoneMesg hrZoneMesg);
}
