package app.device;

/**
 * Receives each SegmentLapMesg that a FitMesgBroadcaster passes on.
 */
public interface SegmentLapListener {
    void onSegmentLap(SegmentLapMesg mesg);
}
