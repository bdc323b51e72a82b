package app.device;

/**
 * Receives each WorkoutMesg that a FitMesgBroadcaster passes on.
 */
public interface WorkoutListener {
    void onWorkout(WorkoutMesg mesg);
}
