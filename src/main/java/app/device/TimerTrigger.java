package app.device;

/**
 * What started or stopped the timer. Codes come from the FIT SDK profile.
 */
public enum TimerTrigger {
    MANUAL(com.garmin.fit.TimerTrigger.MANUAL),
    AUTO(com.garmin.fit.TimerTrigger.AUTO),
    INVALID(com.garmin.fit.TimerTrigger.INVALID);

    protected final short value;

    TimerTrigger(com.garmin.fit.TimerTrigger sdkValue) {
        this.value = sdkValue.getValue();
    }
}
