package app.trainer.cpm;

public interface CpmSensorData {

    /**
     * MAX_UINT32 must be a long because 0xFFFFFFFF does not fit in a signed int.
     */
    long MAX_UINT32 = 0xFFFFFFFFL;
    int  MAX_UINT16 = 0xFFFF;

    /** Wheel revolution data: the cumulative count and the time of the last wheel event. */
    boolean hasWheelRevs();

    long getWheelRevs();

    /** Time of the last wheel event, in ticks of 1/getWheelTicksPerSecond() s. */
    int getWheelRevsTicks();

    int getWheelTicksPerSecond();

    /** Largest gap, in ms, that the event time can span before it wraps. */
    int getWheelRevsTicksMax();
}
