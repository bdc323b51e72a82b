/*
 * Subclasses supply a value through getZoneValue; getZone wraps it with Speed.fromMps,
 * getZoneIndex finds the first configured speed zone containing it, and create answers SPD_ZONE
 * with that index while passing other types to SmoothedProcessor.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.track.CruxDefn;

import app.averaging.ZoneSet;
import app.config2.StdCfgManager;
import app.fit.session.DataResults;
import app.units.Speed;

/**
 * Maps a speed value onto the configured speed zones.
 */
public abstract class ZoneProcessor extends SmoothedProcessor {

    public ZoneProcessor(@NonNull ConnectableProcessorHost host) {
        super(host);
    }

    @Nullable
    public abstract Double getZoneValue();

    @Nullable
    public final Speed getZone() {
        Double zoneValue = getZoneValue();
        return (zoneValue == null) ? null : Speed.fromMps(zoneValue);
    }

    @Nullable
    public Double getZoneIndex() {
        Double zoneValue = getZoneValue();

        if (zoneValue == null) {
            return null;
        }

        ZoneSet.ZoneDef[] zones = StdCfgManager.getInstance().getSpdZones();

        int zoneNum = -1;  // zone index starting from 0, -1 if no zone matches

        // First match wins, so a value in overlapping zones 1 and 2 gives 1.0; no match or an
        // empty zone array gives -1.0, while a missing value gives null.
        for (int i = 0; i < zones.length; i++) {
            ZoneSet.ZoneDef zone = zones[i];
            if (zone.contains(zoneValue)) {
                zoneNum = i;
                break;
            }
        }

        return (double) zoneNum;
    }

    @Override
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        switch (cruxDefn.getCruxDataType()) {
            case SPD_ZONE:
                // A null index is passed to createData as is.
                return createData(cruxDefn, getZoneIndex());
            default:
                return super.create(cruxDefn);
        }
    }
}
