// Stand-in for the ANT radio SDK's Rssi (not served; the phone has no ANT radio): the received signal strength in a message's extended data.
package com.dsi.ant.message;

/** Received signal strength of a message: measurement type, value and threshold setting. */
public final class Rssi {

    /** How the value is measured; 0x20 in the message means dBm. */
    public enum MeasurementType {
        DBM,
        UNKNOWN,
    }

    private final int measurementType;
    private final int value;
    private final int threshold;

    public Rssi(int measurementType, int value, int threshold) {
        this.measurementType = measurementType;
        this.value = value;
        this.threshold = threshold;
    }

    /** How the value is measured. */
    public MeasurementType getMeasurementType() {
        return measurementType == 0x20 ? MeasurementType.DBM : MeasurementType.UNKNOWN;
    }

    /** The signal strength. */
    public int getRssiValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Rssi [type=" + getMeasurementType() + " value=" + value + " threshold=" + threshold + "]";
    }
}
