package app.device;

/**
 * How a device is connected. Codes come from the FIT SDK profile.
 */
public enum SourceType {
    ANTPLUS(com.garmin.fit.SourceType.ANTPLUS),
    BLUETOOTH_LOW_ENERGY(com.garmin.fit.SourceType.BLUETOOTH_LOW_ENERGY);

    protected final short value;

    SourceType(com.garmin.fit.SourceType sdkValue) {
        this.value = sdkValue.getValue();
    }
}
