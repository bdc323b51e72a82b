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
     * The three jerk averages are plain doubles, while vertical oscillation, ground contact time,
     * step rate and device time are non-null unit objects.
     */
    interface HrData extends BaseDevice.Timestamped
    {
        double getJerkY();

        @NonNull
        Distance getVerticalOscillation();

        double getJerkX();

        @NonNull
        TimePeriod getGroundContactTime();

        @NonNull
        Rate getStepRate();

        @NonNull
        TimeInstant getDeviceTime();

        double getJerkZ();

        long getMotionCount();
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
