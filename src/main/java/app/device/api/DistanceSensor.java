/*
 * Defines a source whose DistanceState extends CrankPowerState, so every state carries all the
 * crank power readings plus a pedal power balance percentage. It is read with a nullable getter or
 * delivered to listeners.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface DistanceSensor extends BaseDevice {

    public interface DistanceListener {

        void onState(@NonNull DistanceState state);
    }

    public interface DistanceState extends CrankPowerSensor.CrankPowerState {
        float getPedalPowerBalancePercent();
    }

    void addDistanceListener(@NonNull DistanceListener l);

    void removeDistanceListener(@NonNull DistanceListener l);

    @Nullable
    DistanceState getDistanceState();
}
