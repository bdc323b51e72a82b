/*
 * Defines a cadence source. Its timestamped state holds a cadence rate, an angle given as a
 * TimePeriod, and a sample count, and it is fetched with getState or delivered to listeners.
 */
package app.device.api;

import androidx.annotation.NonNull;

import app.units.Rate;
import app.units.TimePeriod;

public interface GenericCadenceSensor extends BaseDevice {

    public interface CadenceListener {

        void onState(@NonNull CadenceState state);
    }

    public interface CadenceState extends Timestamped {

        @NonNull
        Rate getCadence();

        @NonNull
        TimePeriod getAngle();

        int getSampleCount();
    }

    void addListener(@NonNull GenericCadenceSensor.CadenceListener l);

    CadenceState getState();

    void removeListener(@NonNull GenericCadenceSensor.CadenceListener l);
}
