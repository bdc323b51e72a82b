package app.device;

/**
 * Receives each SpeedZoneMesg that a FitMesgBroadcaster passes on.
 */
public interface SpeedZoneListener {
    void onSpeedZone(SpeedZoneMesg mesg);
}
