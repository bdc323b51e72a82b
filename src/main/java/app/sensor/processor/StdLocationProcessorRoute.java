/*
 * Caches the latest location fix pushed through update and republishes it as both the plain and
 * the route-specific data types. Each group is published only when its LAT or LAT_ROUTE type is
 * enabled. Queries through create are answered from the same cached values for either group: as
 * fresh results stamped with the fix time, or as waiting results until the first fix arrives.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.TimeInstant;
import app.fit.session.DataResults;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;

public class StdLocationProcessorRoute extends BaseSensorProcessor {

    @NonNull
    private static final String tag = "StdLocationProcessorRoute";

    @NonNull
    private static final CruxDefn headingDefn = CruxDefn.instant(CruxDataType.HEADING_ROUTE);

    @NonNull
    private static final CruxDefn horAccDefn = CruxDefn.instant(CruxDataType.HOR_ACC_ROUTE);

    @NonNull
    private static final CruxDefn latDefn = CruxDefn.instant(CruxDataType.LAT_ROUTE);

    @NonNull
    private static final CruxDefn lonDefn = CruxDefn.instant(CruxDataType.LON_ROUTE);

    // state

    private long timestamp = -1;

    private float heading;

    private int horAcc;

    private float lat;

    private float lon;

    public StdLocationProcessorRoute(@NonNull ProcessorHost host) {
        super(host);
    }

    @NonNull
    private DataResults getHeadingData() {
        // A timestamp of -1 means update has never been called. The four getters share this check,
        // so all four values turn fresh together.
        if (timestamp != -1) {
            return DataResults.createFresh(headingDefn, timestamp, heading);
        } else {
            return DataResults.createWaiting(headingDefn);
        }
    }

    @NonNull
    private DataResults getHorAccData() {
        if (timestamp != -1) {
            return DataResults.createFresh(horAccDefn, timestamp, horAcc);
        } else {
            return DataResults.createWaiting(horAccDefn);
        }
    }

    @NonNull
    private DataResults getLatData() {
        if (timestamp != -1) {
            return DataResults.createFresh(latDefn, timestamp, lat);
        } else {
            return DataResults.createWaiting(latDefn);
        }
    }

    @NonNull
    private DataResults getLonData() {
        if (timestamp != -1) {
            return DataResults.createFresh(lonDefn, timestamp, lon);
        } else {
            return DataResults.createWaiting(lonDefn);
        }
    }

    public void update(@NonNull TimeInstant ts, float lat, float lon, int horAcc, float heading) {
        // All fields are stored before publishing, so the cached values already match each value
        // being published.
        timestamp = ts.getEpochMillis();
        this.lat = lat;
        this.lon = lon;
        this.horAcc = horAcc;
        this.heading = heading;

        // Enabling LAT alone controls publishing of all four plain values; LON, HOR_ACC and
        // HEADING are not checked separately.
        if (isEnabled(CruxDataType.LAT)) {
            publishValue(CruxDataType.LAT, timestamp, lat);
            publishValue(CruxDataType.LON, timestamp, lon);
            publishValue(CruxDataType.HOR_ACC, timestamp, horAcc);
            publishValue(CruxDataType.HEADING, timestamp, heading);
        }

        // LAT_ROUTE likewise gates the four route values, independently of the plain group, so
        // both groups can be published from one update.
        if (isEnabled(CruxDataType.LAT_ROUTE)) {
            publishValue(CruxDataType.LAT_ROUTE, timestamp, lat);
            publishValue(CruxDataType.LON_ROUTE, timestamp, lon);
            publishValue(CruxDataType.HOR_ACC_ROUTE, timestamp, horAcc);
            publishValue(CruxDataType.HEADING_ROUTE, timestamp, heading);
        }
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn defn) {
        // Types outside these eight return null.
        switch (defn.getCruxDataType()) {
            case HEADING:
            case HEADING_ROUTE:
                return getHeadingData();
            case HOR_ACC:
            case HOR_ACC_ROUTE:
                return getHorAccData();
            case LAT:
            case LAT_ROUTE:
                return getLatData();
            case LON:
            case LON_ROUTE:
                return getLonData();
            default:
                return null;
        }
    }

    @NonNull
    @Override
    protected String getName2() {
        return tag;
    }

}
