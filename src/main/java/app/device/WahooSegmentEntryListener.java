package app.device;

/**
 * Receives each SegmentEntryMesg that a FitMesgBroadcaster passes on.
 */
public interface WahooSegmentEntryListener {
    void onSegmentLeaderboardEntry(SegmentEntryMesg mesg);
}
