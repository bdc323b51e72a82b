/*
 * Deprecated source of an oxygen saturation value, exposed as a timestamped state through getState
 * and registered listeners.
 */
package app.device.api;

import androidx.annotation.NonNull;

@Deprecated
public interface OxygenSensor extends BaseDevice {

    public interface OxygenListener {

        void onState(@NonNull OxygenState state);
    }

    public interface OxygenState extends Timestamped {

        @Deprecated
        double getSaturation();
    }

    void addListener(@NonNull OxygenListener l);

    void removeListener(@NonNull OxygenListener l);

    OxygenState getState();
}
