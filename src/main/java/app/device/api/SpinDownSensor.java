/*
 * Defines a spin-down source whose timestamped state holds an accumulated period and step count.
 * reset() is paired with the listener's onReset callback, and the state is read with
 * getSpinDownState.
 */
package app.device.api;

import androidx.annotation.NonNull;

import app.units.TimePeriod;

public interface SpinDownSensor extends BaseDevice {

    public interface SpinDownListener {

        void onReset();

        void onState(@NonNull SpinDownState state);
    }

    public interface SpinDownState extends Timestamped {

        @NonNull
        TimePeriod getAccumPeriod();

        long getAccumSteps();
    }

    void addSpinDownListener(@NonNull SpinDownSensor.SpinDownListener l);

    void removeSpinDownListener(@NonNull SpinDownSensor.SpinDownListener l);

    void reset();

    SpinDownState getSpinDownState();
}
