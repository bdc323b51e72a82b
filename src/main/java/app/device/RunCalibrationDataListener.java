package app.device;

/**
 * Receives each DeveloperDataMesg that a FitMesgBroadcaster passes on.
 */
public interface RunCalibrationDataListener {
    void onRunCalibrationData(DeveloperDataMesg mesg);
}
