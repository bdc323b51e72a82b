/*
 * Declares a power sensor contract whose timestamped readings carry a smoothness value, an int
 * color and a nested HeartRateSensor.HrData motion record; callers can reset, calibrate, check
 * calibration and attach a SpeedProvider source, which may be null.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface PowerSensor extends BaseDevice
{
    public interface PowerData extends BaseDevice.Timestamped
    {
        double getSmoothness();

        @NonNull
        HeartRateSensor.HrData getRunMotion();

        int getColor();
    }

    public interface PowerListener
    {
        void onPower(@NonNull PowerData data);
    }

    void addPowerListener(@NonNull PowerListener listener);

    @Nullable
    PowerData getPowerData();

    void resetPower();

    void calibratePower();

    boolean isCalibrated();

    void removePowerListener(@NonNull PowerListener listener);

    void setPowerSource(@Nullable SpeedProvider provider);
}
