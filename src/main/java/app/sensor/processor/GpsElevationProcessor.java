/*
 * Feeds GPS altitude into AscentProcessor and republishes its elevation, ascent, descent and grade
 * results under both the generic and the GPS-specific data types. Each onUpdate polls the
 * provider's latest state, passes any newer altitude to onElevation, and then lets the base class
 * handle the tick.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;

import app.device.api.LocationProvider;
import app.geo.StdLocationManager;
import com.ralrevio.crux.track.CruxDataType;

/**
 * A Processor that converts GPS data into elevation, ascent & grade.
 */
public class GpsElevationProcessor extends AscentProcessor {

    @NonNull
    private static final String TAG = "StdElevationProcessorGps";

    @NonNull
    private final LocationProvider gpsSensor;

    /**
     * Latest state already examined; only states with a newer time get past the check in
     * updateGpsElevation.
     */
    private LocationProvider.LocationState lastGpsSample;

    public GpsElevationProcessor(@NonNull BaseProcessor.ProcessorHost host, @NonNull LocationProvider gpsSensor) {
        super(host, CruxDataType.ELEVATION_GPS, CruxDataType.GRADE_GPS, CruxDataType.VERT_SPEED_GPS);
        this.gpsSensor = gpsSensor;

        // Seeds an elevation from whatever state the provider already holds before the location
        // listener is attached.
        updateGpsElevation();

        gpsSensor.setLocationListener(StdLocationManager.getInstance().getLocationListener());
    }

    private void updateGpsElevation() {
        LocationProvider.LocationState lastGpsSample = gpsSensor.getState();

        if (lastGpsSample == null) {
            return;
        }

        // Don't log the same GPS sample twice.
        if ((this.lastGpsSample != null) && (lastGpsSample.getTimeMs() <= this.lastGpsSample.getTimeMs())) {
            return;
        }

        long timeMs = lastGpsSample.getTimeMs();
        // Double.MAX_VALUE is the fallback for a missing altitude and marks the sample as having
        // none.
        double elevation = lastGpsSample.getAltitude(Double.MAX_VALUE);
        if (elevation != Double.MAX_VALUE) {
            onElevation(timeMs,elevation);
        }

        // The state is remembered even when it had no altitude, so it is not examined again.
        this.lastGpsSample = lastGpsSample;
    }

    @Override
    public void onUpdate(long elapsedRealtime) {
        // Any new sample is passed in before the tick goes to AscentProcessor.
        updateGpsElevation();

        super.onUpdate(elapsedRealtime);
    }

    @Override
    protected void onElevationSample(long timeMs, long upTimeMs, double elevation) {
        reportValue(CruxDataType.ELEVATION,timeMs,elevation);
        reportValue(CruxDataType.ELEVATION_GPS,timeMs,elevation);
    }

    @Override
    protected void onAscentSample(long timeMs, long upTimeMs, double totalAscent, double totalDescent) {
        if (isEnabled(CruxDataType.ASCENT)) {
            // ASCENT and ASCENT_GPS are gated separately, each publishing its descent alongside
            // its ascent.
            publishRate(CruxDataType.ASCENT, timeMs, upTimeMs, upTimeMs, totalAscent);
            publishRate(CruxDataType.DESCENT, timeMs, upTimeMs, upTimeMs, totalDescent);
        }

        if (isEnabled(CruxDataType.ASCENT_GPS)) {
            publishRate(CruxDataType.ASCENT_GPS, timeMs, upTimeMs, upTimeMs, totalAscent);
            publishRate(CruxDataType.DESCENT_GPS, timeMs, upTimeMs, upTimeMs, totalDescent);
        }
    }

    @Override
    protected void onGradeSample(long timeMs, double grade) {
        // Grade is reported under both the generic and the GPS-specific type.
        reportValue(CruxDataType.GRADE, timeMs, grade);
        reportValue(CruxDataType.GRADE_GPS, timeMs, grade);
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }
}
