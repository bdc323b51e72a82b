/*
 * Defines a stride length source: each reading is a timestamped AccelerationState that callers can
 * fetch with getState or receive through registered listeners' onState callback.
 */
package app.device.api;

import androidx.annotation.NonNull;

import app.units.Distance;

public interface AccelerationSensor extends BaseDevice {

    public interface AccelerationListener {

        @Deprecated
        void onState(@NonNull AccelerationState state);
    }

    public interface AccelerationState extends Timestamped {

        @NonNull
        Distance getStrideLength();
    }

    void addListener(@NonNull AccelerationSensor.AccelerationListener l);

    AccelerationState getState();

    void removeListener(@NonNull AccelerationSensor.AccelerationListener l);
}
