package app.device;

/**
 * Receives each DeviceInfoMesg that a FitMesgBroadcaster passes on.
 */
public interface DeviceInfoListener {
    void onDeviceInfo(DeviceInfoMesg mesg);
}
