package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface SlopeSensor extends BaseDevice {

    public interface SlopeListener {

        void onState(@NonNull SlopeState state);
    }

    /**
     * Percentages are primitive floats, so there is no null case for missing data.
     */
    public interface SlopeState extends Timestamped {

        float getRightPercent();

        float getLeftPercent();
    }

    void addSlopeListener(@NonNull SlopeListener l);

    void removeSlopeListener(@NonNull SlopeListener l);

    /**
     * Nullable, unlike the state passed to listeners.
     */
    @Nullable
    SlopeState getState();
}
