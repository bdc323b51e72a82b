/*
 * Deprecated source of a hemoglobin saturation percentage, exposed as a timestamped state through
 * getState and registered listeners.
 */
package app.device.api;

import androidx.annotation.NonNull;

@Deprecated
public interface HemoglobinSensor extends BaseDevice {

    public interface HemoglobinListener {

        void onState(@NonNull HemoglobinState state);
    }

    public interface HemoglobinState extends Timestamped {

        @Deprecated
        double getSaturatedHemoglobinPercent();
    }

    void addListener(@NonNull HemoglobinListener l);

    HemoglobinState getState();

    void removeListener(@NonNull HemoglobinListener l);
}
