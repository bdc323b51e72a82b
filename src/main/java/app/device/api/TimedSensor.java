/*
 * Declares a timed sensor contract whose timestamped readings give a duration, accumulated
 * distance, average speed and current speed, all as non-null unit objects; listeners receive each
 * reading and a reset notice, and resetTimed requests the reset.
 */
package app.device.api;

import androidx.annotation.NonNull;

import app.units.Distance;
import app.units.Speed;
import app.units.TimePeriod;

public interface TimedSensor extends BaseDevice
{
    public interface TimedData extends BaseDevice.Timestamped
    {
        @NonNull
        TimePeriod getDuration();

        @NonNull
        Distance getAccumDistance();

        @NonNull
        Speed getAvgSpeed();

        @NonNull
        Speed getSpeed();
    }

    public interface TimedListener
    {
        void onTimedReset();

        void onTimedData(@NonNull TimedData data);
    }

    void addTimedListener(@NonNull TimedListener listener);

    TimedData getTimedData();

    void removeTimedListener(@NonNull TimedListener listener);

    void resetTimed();
}
