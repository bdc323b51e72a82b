package app.trainer.cpm;

public interface CpmDataSource {

    /**
     * Both no-value markers are 0xFFFF, the largest unsigned 16-bit value.
     */
    int NO_VALUE_A = 0xFFFF;
    int NO_VALUE_B = 0xFFFF;

    int getEventCount();
    int getTimestamp();

    int getPower();
    int getCadence();

    boolean isValid();
}
