package app.device.api;

import androidx.annotation.NonNull;

import app.units.Rate;
import app.units.TimePeriod;

public interface RollerSensor extends BaseDevice {

    public interface RollerListener {

        void onReset();

        void onState(@NonNull RollerState state);
    }

    /**
     * Average and current heart rate and start angle and accumulated time are non-null pairs.
     * Diameter, average bpm and bpm are primitives.
     */
    public interface RollerState extends Timestamped {

        float getRollerDiameter();

        int getAverageBpm();

        int getBpm();

        @NonNull
        TimePeriod getStartAngle();

        @NonNull
        TimePeriod getAccumulatedTime();

        @NonNull
        Rate getAverageHeartrate();

        @NonNull
        Rate getHeartrate();

        double getAccumulatedBeats();
    }

    void addListener(@NonNull RollerListener l);

    void removeListener(@NonNull RollerListener l);

    /**
     * Not annotated for null, unlike most state getters here.
     */
    RollerState getState();

    void reset();
}
