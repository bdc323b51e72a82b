/*
 * Declares a counter device contract: listeners learn of each new value with its direction, of
 * resets and of completion, while getters read the counter plainly, as a nullable Integer, by a
 * name string, for a given firmware version, or as its maximum.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.firmware.FirmwareVersion;

public interface SensorCounter extends BaseDevice
{
    public interface CounterListener
    {
        void onCounterChanged(int newValue, boolean isForward);

        void onCounterReset(int newValue);

        void onCounterDone(int newValue, boolean isForward);
    }

    void addCounterListener(CounterListener listener);

    int getCounter();

    int getCounterValue();

    @Nullable
    Integer getCounterOrNull();

    int getCounterByName(@NonNull String kind);

    int getCounterFor(@NonNull FirmwareVersion firmwareVersion);

    int getMaxCounter();

    boolean isCounting();

    void removeCounterListener(CounterListener listener);

    void resetCounter();
}
