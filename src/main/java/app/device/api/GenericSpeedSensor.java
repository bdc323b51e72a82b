/*
 * Defines a speed source. Its timestamped state holds speed, an acceleration value typed as a
 * Distance, and a wheel angle given as a TimePeriod, and it is fetched with a nullable getter or
 * pushed to listeners.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Distance;
import app.units.Speed;
import app.units.TimePeriod;

public interface GenericSpeedSensor extends BaseDevice {

    public interface SpeedListener {

        void onState(@NonNull SpeedState state);
    }

    public interface SpeedState extends Timestamped {

        @NonNull
        Speed getSpeed();

        @NonNull
        Distance getAcceleration();

        @NonNull
        TimePeriod getWheelAngle();
    }

    void addListener(@NonNull SpeedListener l);

    void removeListener(@NonNull SpeedListener l);

    @Nullable
    SpeedState getState();
}
