package app.device;

/**
 * Receives each LapMesg that a FitMesgBroadcaster passes on.
 */
public interface LapListener {
    void onLap(LapMesg mesg);
}
