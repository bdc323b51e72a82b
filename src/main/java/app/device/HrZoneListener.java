package app.device;

/**
 * Receives each HrZoneMesg that a FitMesgBroadcaster passes on.
 */
public interface HrZoneListener {
    void onHrZone(HrZoneMesg mesg);
}
