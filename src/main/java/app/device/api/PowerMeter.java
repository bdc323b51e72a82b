/*
 * Defines a power meter whose timestamped state holds energy, average power, duration, elapsed
 * time and current power. Unlike CrankPowerState it has no maximum power, and its unit-object
 * getEnergy is not deprecated.
 */
package app.device.api;

import androidx.annotation.NonNull;

import app.units.Power;
import app.units.TimePeriod;
import app.units.Work;

public interface PowerMeter extends BaseDevice {

    public interface PowerMeterListener {

        void onState(@NonNull PowerMeterState state);
    }

    public interface PowerMeterState extends Timestamped {

        double getEnergyJoules();

        double getAveragePower();

        long getDuration();

        @NonNull
        TimePeriod getElapsedTime();

        @NonNull
        Work getEnergy();

        @NonNull
        Power getPower();
    }

    void addListener(@NonNull PowerMeter.PowerMeterListener l);

    void removeListener(@NonNull PowerMeter.PowerMeterListener l);

    PowerMeterState getState();
}
