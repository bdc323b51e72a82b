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
     * Start and end cadence and start and current angle are non-null pairs. Diameter, tick count
     * and revolutions are primitives.
     */
    public interface RollerState extends Timestamped {

        float getRollerDiameter();

        int getTickCount();

        int getRevolutions();

        @NonNull
        TimePeriod getStartAngle();

        @NonNull
        TimePeriod getAngle();

        @NonNull
        Rate getCadenceStart();

        @NonNull
        Rate getCadenceEnd();

        double getRollerSpeed();
    }

    void addListener(@NonNull RollerListener l);

    void removeListener(@NonNull RollerListener l);

    /**
     * Not annotated for null, unlike most state getters here.
     */
    RollerState getState();

    void reset();
}
