package app.device;

/**
 * Receives each PowerZoneMesg that a FitMesgBroadcaster passes on.
 */
public interface PowerZoneListener {
    void onPowerZone(PowerZoneMesg mesg);
}
