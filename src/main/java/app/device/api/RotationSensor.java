/*
 * Defines a rotation source whose timestamped state holds non-null accumulated energy and
 * accumulated time, fetched with a nullable getter or delivered to registered listeners.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Energy;
import app.units.TimePeriod;

public interface RotationSensor extends BaseDevice {

    public interface RotationListener {

        void onState(@NonNull RotationState state);
    }

    public interface RotationState extends Timestamped {

        @NonNull
        Energy getAccumulatedEnergy();

        @NonNull
        TimePeriod getAccumulatedTime();
    }

    void addRotationListener(@NonNull RotationListener l);

    void removeRotationListener(@NonNull RotationListener l);

    @Nullable
    RotationState getRotationState();
}
