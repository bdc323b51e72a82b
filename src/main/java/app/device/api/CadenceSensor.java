/*
 * Declares a cadence sensor contract whose timestamped data carries a battery percentage;
 * listeners are pushed each update, and getCadenceData may return null.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface CadenceSensor extends BaseDevice
{
    public static interface CadenceData extends BaseDevice.Timestamped
    {
        public int getBatteryPercent();
    }

    public static interface CadenceListener
    {
        public void onCadenceData(@NonNull CadenceData data);
    }

    void addCadenceListener(@NonNull CadenceListener listener);

    @Nullable
    CadenceData getCadenceData();

    void removeCadenceListener(@NonNull CadenceListener listener);
}
