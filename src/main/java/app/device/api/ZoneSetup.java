/*
 * Declares a zone contract whose timestamped data holds an accumulated period and distance;
 * listeners receive zone data and reset notices, getZones returns the current data and resetZones
 * requests a reset.
 */
package app.device.api;

import androidx.annotation.NonNull;

import app.units.Distance;
import app.units.TimePeriod;

public interface ZoneSetup extends BaseDevice
{
    public interface ZoneData extends BaseDevice.Timestamped
    {
        @NonNull
        TimePeriod getAccumPeriod();

        @NonNull
        Distance getAccumDistance();
    }

    public interface ZoneListener
    {
        void onZones(@NonNull ZoneData data);
        void onZonesReset();
    }

    void addZoneListener(@NonNull ZoneListener listener);

    ZoneData getZones();

    void removeZoneListener(@NonNull ZoneListener listener);

    void resetZones();
}
