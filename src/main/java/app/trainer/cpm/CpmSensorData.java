package app.trainer.cpm;

public interface CpmSensorData {

    /**
     * MAX_UINT32 must be a long because 0xFFFFFFFF does not fit in a signed int.
     */
    long MAX_UINT32 = 0xFFFFFFFFL;
    int  MAX_UINT16 = 0xFFFF;

    int getPower();
    int getCadence();

    boolean isValid();

    int  getEventCount();
    long getTimestamp();
}
