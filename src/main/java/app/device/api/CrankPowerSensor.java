/*
 * Defines a crank power source whose timestamped state carries energy, average power, duration,
 * elapsed time, current power and maximum power. Callers read that state with getCrankPowerState,
 * which may return null, or receive it through registered listeners.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Power;
import app.units.TimePeriod;
import app.units.Work;

public interface CrankPowerSensor extends BaseDevice {

    public interface CrankPowerListener {

        void onState(@NonNull CrankPowerState state);
    }

    public interface CrankPowerState extends Timestamped {

        double getEnergyJoules();

        double getAveragePower();

        long getDuration();

        @NonNull
        TimePeriod getElapsedTime();

        /**
         * Deprecated unit-object form of energy; getEnergyJoules offers a plain double instead.
         */
        @Deprecated
        @NonNull
        Work getEnergy();

        @NonNull
        Power getPower();

        @NonNull
        Power getMaxPower();
    }

    void addCrankPowerListener(@NonNull CrankPowerListener l);

    void removeCrankPowerListener(@NonNull CrankPowerListener l);

    @Nullable
    CrankPowerState getCrankPowerState();
}
