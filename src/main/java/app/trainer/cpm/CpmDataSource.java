package app.trainer.cpm;

public interface CpmDataSource {

    /**
     * Both no-value markers are 0xFFFF, the largest unsigned 16-bit value.
     */
    int NO_VALUE_A = 0xFFFF;
    int NO_VALUE_B = 0xFFFF;

    /** Crank revolution data: the cumulative count and the time of the last crank event. */
    boolean hasCrankRevs();

    int getCrankRevs();

    /** Time of the last crank event, in ticks of 1/getCrankTicksPerSecond() s. */
    int getCrankRevsTicks();

    int getCrankTicksPerSecond();

    /** Largest gap, in ms, that the event time can span before it wraps. */
    int getCrankRevsTicksMax();
}
