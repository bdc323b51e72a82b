package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Angle;

public interface PedalSensor extends BaseDevice {

    public interface PedalSensorListener {

        void onState(@NonNull PedalState state);
    }

    /**
     * Either dead spot angle may be null, so a state can carry one, both or none.
     */
    public interface PedalState extends Timestamped {

        @Nullable
        Angle getBottomDeadSpotAngle();

        @Nullable
        Angle getTopDeadSpotAngle();
    }

    void addPedalListener(@NonNull PedalSensorListener l);

    void removePedalListener(@NonNull PedalSensorListener l);

    @Nullable
    PedalState getPedalState();
}
