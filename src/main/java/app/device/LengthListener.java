package app.device;

/**
 * Receives each LengthMesg that a FitMesgBroadcaster passes on.
 */
public interface LengthListener {
    void onLength(LengthMesg mesg);
}
