package app.device;

/**
 * Receives each PausedRecordMesg that a FitMesgBroadcaster passes on.
 */
public interface PausedRecordListener {
    void onPausedRecord(PausedRecordMesg mesg);
}
