package app.device.api;

import androidx.annotation.NonNull;

public interface SerialControl extends BaseDevice {

    interface SerialListener {
        @androidx.annotation.MainThread
        void onUtcTimeRequired();
        @androidx.annotation.MainThread
        void onAmbientLightError();
    }

    @androidx.annotation.AnyThread
    void addListener(@NonNull SerialListener listener);

    @androidx.annotation.AnyThread
    void removeListener(@NonNull SerialListener listener);

    /**
     * workoutEvent is a raw int; this interface declares no set of allowed values.
     */
    void handleWorkoutEventChanged(int workoutEvent);
    void setUtcTime();
}
