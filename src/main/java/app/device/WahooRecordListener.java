package app.device;

/**
 * Receives each TorqueRecordMesg that a FitMesgBroadcaster passes on.
 */
public interface WahooRecordListener {
    void onWahooRecord(TorqueRecordMesg mesg);
}
