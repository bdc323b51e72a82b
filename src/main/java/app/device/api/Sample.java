package app.device.api;

/**
 * A value with a duration.
 */
public interface Sample {
    /**
     * Pairs an int value with a long duration; units are not fixed here.
     */
    int getValue();
    long getDuration();
}
