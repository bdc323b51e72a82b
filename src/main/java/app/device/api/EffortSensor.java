/*
 * Defines an effort source. EffortState extends DistanceState, which in turn extends
 * CrankPowerState, so each state carries crank power readings, pedal balance, peak and average
 * effort, and power at start and end.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Power;

public interface EffortSensor extends BaseDevice {

    public interface EffortListener {

        void onState(@NonNull EffortState state);
    }

    public interface EffortState extends DistanceSensor.DistanceState {

        float getPeakEffort();

        float getAverageEffort();

        @NonNull Power getPowerAtStart();

        @NonNull Power getPowerAtEnd();
    }

    void addEffortListener(@NonNull EffortListener l);

    void removeEffortListener(@NonNull EffortListener l);

    @Nullable
    EffortState getEffortState();
}
