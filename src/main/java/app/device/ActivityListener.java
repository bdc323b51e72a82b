package app.device;

/**
 * Receives each ActivityMesgBase that a FitMesgBroadcaster passes on.
 */
public interface ActivityListener {
    void onActivity(ActivityMesgBase mesg);
}
