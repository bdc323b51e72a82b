package app.device;

/**
 * Receives each SessionMesg that a FitMesgBroadcaster passes on.
 */
public interface SessionListener {
    void onSession(SessionMesg mesg);
}
