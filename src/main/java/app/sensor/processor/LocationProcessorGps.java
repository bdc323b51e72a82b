/*
 * Turns fixes from a LocationProvider into published position values. On construction and on each
 * onUpdate tick, publishNewFix reads the provider's current fix. If that fix is newer than the
 * last one published, it publishes latitude, longitude and, when present, accuracy and heading.
 * These go out under the generic types, the GPS-specific types, or both, depending on what is
 * enabled. create answers on-demand requests by reading the provider again and returning fresh or
 * waiting results. Session start and stop events switch CSV logging labels on the provider when a
 * config flag is set.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.LocationProvider;
import app.config2.FileManager;
import app.fit.session.StdSessionManager;
import app.fit.session.DataResults;
import app.fit.session.WorkoutId;
import app.log.Log2;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;

import java.io.File;

public class LocationProcessorGps extends BaseSensorProcessor {

    static private final String TAG = "StdLocationProcessorGps";

    /**
     * Last fix that passed the time check and was published. It is null until the first publish
     * and is only used to reject fixes that are not newer.
     */
    @Nullable
    private LocationProvider.LocationState lastFix;

    @NonNull
    private final LocationProvider gpsReceiver;

    public LocationProcessorGps(@NonNull ProcessorHost processorHost,
                                @NonNull LocationProvider gps) {
        super(processorHost);
        this.gpsReceiver = gps;
        // Publishes a fix the provider already holds at construction time, instead of waiting for
        // the first onUpdate.
        publishNewFix();
    }

    private void publishNewFix() {
        LocationProvider.LocationState fix = gpsReceiver.getState();
        if (fix == null) return;
        if (lastFix != null) {
            // Equal times count as stale. For example, if the provider still returns the fix at
            // 1000 ms on the next tick, nothing is published and lastFix is unchanged.
            if (fix.getTimeMs() <= lastFix.getTimeMs()) {
                return;
            }
        }

        long time = fix.getTimeMs();

        // Logs the difference between the fix's timestamp and its time value, in ms.
        Log2.v(TAG, "checkNewData fixDeltaMs", fix.getTimestamp() - fix.getTimeMs());

        double lat = fix.getLatitude();
        double lon = fix.getLongitude();
        // Double.MAX_VALUE is the fallback for a missing accuracy or bearing. The checks below
        // compare against it and skip publishing that value.
        double acc = fix.getAccuracy(Double.MAX_VALUE);
        double heading = fix.getBearing(Double.MAX_VALUE);

        // Only LAT's enabled flag is checked. It gates the whole generic set of LAT, LON, HOR_ACC
        // and HEADING.
        if (isEnabled(CruxDataType.LAT)) {
            publishValue(CruxDataType.LAT, time, lat);
            publishValue(CruxDataType.LON, time, lon);
            if (acc != Double.MAX_VALUE) publishValue(CruxDataType.HOR_ACC, time, acc);
            if (heading != Double.MAX_VALUE) publishValue(CruxDataType.HEADING, time, heading);
        }

        // Publishes the same values under the GPS-specific types. When both LAT and LAT_GPS are
        // enabled, each value is published twice, once per type.
        if (isEnabled(CruxDataType.LAT_GPS)) {
            publishValue(CruxDataType.LAT_GPS, time, lat);
            publishValue(CruxDataType.LON_GPS, time, lon);
            if (acc != Double.MAX_VALUE) publishValue(CruxDataType.HOR_ACC_GPS, time, acc);
            if (heading != Double.MAX_VALUE) publishValue(CruxDataType.HEADING_GPS, time, heading);
        }

        // Reached only when a fix was newer than the previous one, so lastFix's time strictly
        // increases.
        lastFix = fix;
    }

    /**
     * These definitions are shared by create for both generic and GPS requests. A LAT request is
     * therefore answered with a LAT_GPS definition.
     */
    @NonNull
    private static final CruxDefn headingDefn = CruxDefn.instant(CruxDataType.HEADING_GPS);

    @NonNull
    private static final CruxDefn horAccDefn = CruxDefn.instant(CruxDataType.HOR_ACC_GPS);

    @NonNull
    private static final CruxDefn latDefn = CruxDefn.instant(CruxDataType.LAT_GPS);

    @NonNull
    private static final CruxDefn lonDefn = CruxDefn.instant(CruxDataType.LON_GPS);

    /**
     * Returns waiting both when there is no fix and when the fix has no bearing. Otherwise it
     * returns a fresh result stamped with the fix time.
     */
    @NonNull
    private DataResults getHeadingData() {
        LocationProvider.LocationState fix = gpsReceiver.getState();
        if (fix != null) {
            double heading = fix.getBearing(Double.MAX_VALUE);
            if (heading != Double.MAX_VALUE) {
                return DataResults.createFresh(headingDefn, fix.getTimeMs(), heading);
            } else {
                return DataResults.createWaiting(headingDefn);
            }
        } else {
            return DataResults.createWaiting(headingDefn);
        }
    }

    /**
     * Same shape as getHeadingData. Waiting covers both a missing fix and a fix without accuracy.
     */
    @NonNull
    private DataResults getHorAccData() {
        LocationProvider.LocationState fix = gpsReceiver.getState();
        if (fix != null) {
            double acc = fix.getAccuracy(Double.MAX_VALUE);
            if (acc != Double.MAX_VALUE) {
                return DataResults.createFresh(horAccDefn, fix.getTimeMs(), acc);
            } else {
                return DataResults.createWaiting(horAccDefn);
            }
        } else {
            return DataResults.createWaiting(horAccDefn);
        }
    }

    @NonNull
    private DataResults getLatData() {
        // Latitude and longitude have no missing-value check, so only a missing fix yields
        // waiting.
        LocationProvider.LocationState fix = gpsReceiver.getState();
        if (fix != null) {
            return DataResults.createFresh(latDefn, fix.getTimeMs(), fix.getLatitude());
        } else {
            return DataResults.createWaiting(latDefn);
        }
    }

    @NonNull
    private DataResults getLonData() {
        LocationProvider.LocationState fix = gpsReceiver.getState();
        if (fix != null) {
            return DataResults.createFresh(lonDefn, fix.getTimeMs(), fix.getLongitude());
        } else {
            return DataResults.createWaiting(lonDefn);
        }
    }


    //-------------------------------------------------------------------------
    // StdProcessor Overrides
    //-------------------------------------------------------------------------

    @Override
    public void onUpdate(long now) {
        // The base update runs first, then the provider is polled for a newer fix.
        super.onUpdate(now);
        publishNewFix();
    }

    @Override
    public void onDataReceived(@NonNull WorkoutId workoutId, @NonNull StdSessionManager.SessionEvent sourceEvent) {
        switch (sourceEvent) {
            case START:
                // CSV labels are set only at session start and only when the flag is enabled. If
                // getLogFile returns null for a file, a null path is passed for it.
                if (FileManager.isFlagEnabled("cfg_StdLocationProcessorGps_LogToCsv")) {
                    FileManager fileManager = FileManager.getInstance();
                    File gpsFix = fileManager.getLogFile("GPSDevice-fix.csv", true);
                    File gpsSats = fileManager.getLogFile("GPSDevice-sats.csv", true);
                    String fixPath = gpsFix != null ? gpsFix.getAbsolutePath() : null;
                    String satsPath = gpsSats != null ? gpsSats.getAbsolutePath() : null;
                    gpsReceiver.setLabels(fixPath, satsPath);
                }
                break;
            case STOP:
                // Stop clears both labels even if logging was never enabled at start.
                gpsReceiver.setLabels(null, null);
                break;
        }
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        CruxDataType cruxDataType = cruxDefn.getCruxDataType();
        switch (cruxDataType) {
            case LAT_GPS:
            case LAT:
                return getLatData();
            case LON_GPS:
            case LON:
                return getLonData();
            case HEADING_GPS:
            case HEADING:
                return getHeadingData();
            case HOR_ACC_GPS:
            case HOR_ACC:
                return getHorAccData();
            // Any type outside the position set returns null, not a not-sourced result.
            default:
                return null;
        }
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }
}
