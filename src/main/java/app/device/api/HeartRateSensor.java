package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Distance;
import app.units.Rate;
import app.units.TimeInstant;
import app.units.TimePeriod;

public interface HeartRateSensor extends BaseDevice
{
    /**
     * Min, average and max are plain doubles, while zone, range, stats and trend are non-null unit
     * objects.
     */
    interface HrData extends BaseDevice.Timestamped
    {
        double getMaxHr();

        @NonNull
        Distance getHrZone();

        double getAvgHr();

        @NonNull
        TimePeriod getHrRange();

        @NonNull
        Rate getHrStats();

        @NonNull
        TimeInstant getHrTrend();

        double getMinHr();

        long getHrTimestamp();
    }

    /**
     * onHrReset carries no data; onHrData always receives non-null data.
     */
    interface HrListener
    {
        void onHrReset();

        void onHrData(@NonNull HrData data);
    }

    void addHrListener(@NonNull HrListener listener);

    @Nullable
    HrData getHrData();

    void removeHrListener(@NonNull HrListener listener);

    void resetHr();
}
