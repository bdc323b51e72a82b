package app.device;

/**
 * An on/off setting. Codes come from the FIT SDK profile.
 */
public enum EnabledState {
    OFF(com.garmin.fit.Switch.OFF),
    ON(com.garmin.fit.Switch.ON),
    AUTO(com.garmin.fit.Switch.AUTO),
    INVALID(com.garmin.fit.Switch.INVALID);

    protected final short value;

    EnabledState(com.garmin.fit.Switch sdkValue) {
        this.value = sdkValue.getValue();
    }

    /**
     * Codes without a constant here give INVALID.
     */
    public static EnabledState fromValue(Short value) {
        for (EnabledState state : values()) {
            if (value != null && value == state.value) {
                return state;
            }
        }
        return INVALID;
    }
}
