package app.device;

/**
 * Event types: how an event starts, stops or marks. Codes come from the FIT SDK profile.
 */
public enum EventType {
    START(com.garmin.fit.EventType.START),
    STOP(com.garmin.fit.EventType.STOP),
    CONSECUTIVE_DEPRECIATED(com.garmin.fit.EventType.CONSECUTIVE_DEPRECIATED),
    MARKER(com.garmin.fit.EventType.MARKER),
    STOP_ALL(com.garmin.fit.EventType.STOP_ALL),
    BEGIN_DEPRECIATED(com.garmin.fit.EventType.BEGIN_DEPRECIATED),
    END_DEPRECIATED(com.garmin.fit.EventType.END_DEPRECIATED),
    END_ALL_DEPRECIATED(com.garmin.fit.EventType.END_ALL_DEPRECIATED),
    STOP_DISABLE(com.garmin.fit.EventType.STOP_DISABLE),
    STOP_DISABLE_ALL(com.garmin.fit.EventType.STOP_DISABLE_ALL),
    INVALID(com.garmin.fit.EventType.INVALID);

    protected final short value;

    EventType(com.garmin.fit.EventType sdkValue) {
        this.value = sdkValue.getValue();
    }

    /**
     * Codes without a constant here give INVALID.
     */
    public static EventType fromValue(Short value) {
        for (EventType type : values()) {
            if (value != null && value == type.value) {
                return type;
            }
        }
        return INVALID;
    }
}
