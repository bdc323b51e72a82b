package app.device;

/**
 * Receives each WahooIdMesg that a FitMesgBroadcaster passes on.
 */
public interface WahooIdListener {
    void onWahooId(WahooIdMesg mesg);
}
