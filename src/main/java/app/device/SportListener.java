package app.device;

/**
 * Receives each SportMesg that a FitMesgBroadcaster passes on.
 */
public interface SportListener {
    void onSport(SportMesg mesg);
}
