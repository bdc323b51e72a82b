package app.fit.session;

/**
 * The state of a workout being recorded.
 */
public enum WorkoutState {
    ACTIVE, PAUSED_USER, PAUSED_AUTO, COMPLETE;

    /**
     * True while the workout is recording, running or paused.
     */
    public boolean isLive() {
        return this != COMPLETE;
    }
}
