package app.device;

/**
 * Receives each RecordMesg that a FitMesgBroadcaster passes on.
 */
public interface RecordListener {
    void onRecord(RecordMesg mesg);
}
