package app.device;

/**
 * Events of the event, lap and session messages. Codes come from the FIT SDK profile.
 */
public enum FitEvent {
    TIMER(com.garmin.fit.Event.TIMER),
    SESSION(com.garmin.fit.Event.SESSION),
    LAP(com.garmin.fit.Event.LAP),
    ACTIVITY(com.garmin.fit.Event.ACTIVITY),
    USER_MARKER(com.garmin.fit.Event.USER_MARKER),
    FRONT_GEAR_CHANGE(com.garmin.fit.Event.FRONT_GEAR_CHANGE),
    REAR_GEAR_CHANGE(com.garmin.fit.Event.REAR_GEAR_CHANGE);

    protected final short value;

    FitEvent(com.garmin.fit.Event sdkValue) {
        this.value = sdkValue.getValue();
    }
}
