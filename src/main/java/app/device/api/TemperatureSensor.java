/*
 * Defines a temperature source whose timestamped state holds a non-null Temperature, fetched with
 * a nullable getter or delivered to registered listeners.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Temperature;

public interface TemperatureSensor extends BaseDevice {

    public interface TemperatureListener {

        void onState(@NonNull TemperatureState state);
    }

    public interface TemperatureState extends Timestamped {

        long getTimestamp();

        @NonNull
        Temperature getTemperature();
    }

    void addListener(@NonNull TemperatureSensor.TemperatureListener l);

    void removeListener(@NonNull TemperatureSensor.TemperatureListener l);

    @Nullable
    TemperatureSensor.TemperatureState getState();
}
