/*
 * Derives elevation, grade, vertical speed, ascent and descent from a barometric location source,
 * calibrating its pressure-to-elevation mapping against GPS. Each onUpdate first calibrates, then,
 * once the initial GradeEstimator has locked, passes new calibrated elevations to AscentProcessor
 * through onElevation, whose callbacks report both the combined and the barometer-specific values.
 * Calibration begins by pairing the phone's GPS location with the current pressure, and can go on
 * during a workout by correlating GPS elevation samples with barometer fixes. Session start and
 * stop switch optional CSV logging of the source on and off.
 */
package app.sensor.processor;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.autopause.AutoPauseManager;
import app.config2.FileManager;
import app.device.api.LocationSource;
import app.fit.session.StdSessionManager;
import app.fit.session.DataResults;
import app.fit.session.WorkoutId;
import app.geo.StdLocationManager;
import app.log.Log2;
import app.units.Pressure;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;

import java.io.File;

public final class BarometerElevationProcessor extends AscentProcessor {

    @NonNull
    private static final String TAG = "StdElevationProcessorBarom" ;

    /**
     * Host settings; isCalibrateInWorkout chooses whether calibration keeps going against GPS
     * elevation once the initial estimate has locked.
     */
    public interface BarometerSettings extends BaseProcessor.ProcessorHost {


        boolean isCalibrateInWorkout();
    }

    @NonNull
    private final LocationSource locationSource;

    @NonNull
    private final GradeEstimator calibrator = new GradeEstimator();

    @NonNull
    private CorrelationEstimator calibration = new CorrelationEstimator();

    @NonNull
    private static final CruxDefn gpsElevationDefn = CruxDefn.current(CruxDataType.ELEVATION_GPS);


    @NonNull
    private static final CruxDefn gpsHorAccDefn = CruxDefn.current(CruxDataType.HOR_ACC_GPS);


    @NonNull
    private static final CruxDefn gpsLatDefn = CruxDefn.current(CruxDataType.LAT_GPS);

    @NonNull
    private static final CruxDefn gpsLonDefn = CruxDefn.current(CruxDataType.LON_GPS);

    @NonNull
    private static final CruxDefn gpsSpeedDefn = CruxDefn.current(CruxDataType.SPEED_GPS);

    @NonNull
    private static final CruxDefn baromPressureDefn = CruxDefn.instant(CruxDataType.PRESSURE_BAROM);

    @Nullable
    private LocationSource.Fix lastBaromSample;

    public BarometerElevationProcessor(@NonNull BarometerSettings barometerSettings, @NonNull LocationSource locationSource) {
        super(barometerSettings,
                CruxDataType.ELEVATION_BAROM,
                CruxDataType.GRADE_BAROM,
                CruxDataType.VERT_SPEED_BAROM);
        this.locationSource = locationSource;
    }

    private void checkCalibrate() {
        // The constructor takes a BarometerSettings as host, which this cast relies on.
        boolean calibrateInWorkout = ((BarometerSettings) getHost()).isCalibrateInWorkout();
        // Until the calibrator locks, or whenever in-workout calibration is off, the initial
        // estimate is tried again on each update.
        if (calibrator.isLocked() && calibrateInWorkout){
            checkCalibrateInWorkout();
        } else {
            checkCalibrateInitial();

        }
    }

    private void checkCalibrateInWorkout() {
        LocationSource.Fix barometerFix = locationSource.getLastFix();
        if (barometerFix == null){
            Log2.verbose(TAG,"checkCalibrateInWorkout no pressure");
            return;
        }

        // A fix without a calibrated elevation is skipped, because the correlation compares the
        // barometer's current estimate with GPS.
        Double calibratedElevation = barometerFix.getCalibratedElevationMeters();
        if (calibratedElevation == null){
            Log2.verbose(TAG,"checkCalibrateInWorkout calibrated elevation");
            return;
        }


        DataResults.TimedValue gpsAltitude = StdApp.resolveDefn(gpsElevationDefn).asFresh(false);
        if (gpsAltitude == null){
            Log2.verbose(TAG,"checkCalibrateInWorkout no gps elevation");
            return;
        }

        // The moving state may be null and is passed to the estimator unchanged.
        Boolean isMoving = AutoPauseManager.getInstance().getMoving();

        long gpsElevationTime = gpsAltitude.getTimeMs();
        Double gpsElevation = gpsAltitude.getValue();
        // The variables named calibrationLatitude and calibrationLongitude carry the fix's
        // pressure in pascals and its standard elevation in meters.
        double calibrationLatitude = barometerFix.getPressurePascals();
        double calibrationLongitude = barometerFix.getStdElevationMeters();
        long calibrationTime = barometerFix.getTimeMs();

        CalibrationInfo calibrationInfo = calibration.addSample(isMoving, gpsElevationTime, gpsElevation, calibrationTime,calibrationLatitude, calibrationLongitude, calibratedElevation);
        if (calibrationInfo != null) {

            // The boolean from setLocation only picks the log level for the outcome.
            if (locationSource.setLocation(calibrationInfo.getElevation(), calibrationInfo.getPressure())) {
                Log2.info(TAG, "checkCalibrateInWorkout calibrateElevation OK", calibrationInfo);
            } else {
                Log2.error(TAG, "checkCalibrateInWorkout calibrateElevation FAILED", calibrationInfo);
            }
        } else {
            Log2.verbose(TAG,"checkCalibrateInWorkout no new calibration info");
        }
    }

    private void checkCalibrateInitial() {
        // The first calibration pairs the phone's last GPS fix with the barometer's pressure.
        Location location = StdLocationManager.getInstance().getLocation();
        LocationSource.Fix baromSample = locationSource.getLastFix();
        if (location == null || baromSample == null) {
            return;
        }
        // Pressure is converted from pascals to hectopascals for the estimator, e.g. 101325 Pa
        // becomes 1013.25 hPa.
        CalibrationInfo calibrationInfo = calibrator.estimate(location, Pressure.pascalsToHectopascals(baromSample.getPressurePascals()));
        if (calibrationInfo != null) {
            locationSource.setLocation(calibrationInfo.getElevation(), calibrationInfo.getPressure());
        }
    }

    private void recordBaromElevation() {
        LocationSource.Fix baromSample = locationSource.getLastFix();
        if (baromSample == null) {
            return;
        }

        // Don't log the same sample twice.
        if ((lastBaromSample != null) && (baromSample.getTimeMs() <= lastBaromSample.getTimeMs())) {
            return;
        }

        long timeMs = baromSample.getTimeMs();

        Double altitude = baromSample.getCalibratedElevationMeters();
        // lastBaromSample is not advanced on this path, so the same fix is looked at again on the
        // next update.
        if (altitude == null) {
            return;
        }

        onElevation(timeMs,altitude);
        lastBaromSample = baromSample;
    }

    private DataResults getPressureValue() {
        LocationSource.Fix baromSample = locationSource.getLastFix();
        if (baromSample != null){
            // With a fix the result is fresh and carries the fix's own time; with none it reports
            // waiting instead of null.
            return DataResults.createFresh(baromPressureDefn,baromSample.getTimeMs(), baromSample.getPressurePascals());
        } else {
            return DataResults.createWaiting(baromPressureDefn);
        }
    }

    @Override
    public void onUpdate(long elapsedRealtime) {
        checkCalibrate();
        // Elevation is recorded only after the initial calibration locks, so uncalibrated readings
        // never reach onElevation.
        if (calibrator.isLocked()){
            recordBaromElevation();
        }

        LocationSource.Fix baromSample = locationSource.getLastFix();
        if (baromSample != null){
            // Pressure is reported from the latest fix on each update, even if that fix was
            // already reported.
            reportValue(CruxDataType.PRESSURE_BAROM,baromSample.getTimeMs(), baromSample.getPressurePascals());
        }


        // The base update runs last, after any new elevation has been passed in.
        super.onUpdate(elapsedRealtime);
    }

    @Override
    public void onDataReceived(@NonNull WorkoutId workoutId, @NonNull StdSessionManager.SessionEvent event) {
        switch (event){
            case START:
                // CSV logging is opt-in by flag; if no log file can be had, the source name is set
                // to null.
                if (FileManager.isFlagEnabled("cfg_StdElevationProcessorBarom_LogToCsv")) {
                    String logFileName = null;
                    File file = FileManager.getInstance().getLogFile("BaromDevice.csv", true);
                    if (file != null) {
                        logFileName = file.getAbsolutePath();
                    }
                    locationSource.setSourceName(logFileName);
                }
                break;
            case STOP:
                // Clearing the name on STOP ends logging whether or not it was turned on.
                locationSource.setSourceName(null);
                break;
        }

    }

    @Override
    protected void onElevationSample(long timeMs, long upTimeMs, double smoothedAlt) {
        LocationSource.Fix baromSample = locationSource.getLastFix();
        // The smoothed value is reported only while the source still has a fix; without one the
        // sample is logged as an error and dropped.
        if (baromSample != null){
            reportValue(CruxDataType.ELEVATION,timeMs,smoothedAlt);
            reportValue(CruxDataType.ELEVATION_BAROM,timeMs,smoothedAlt);
        } else {
            Log2.error(TAG,"checkAddElevation unexpected missing data");
        }
    }

    @Override
    protected void onAscentSample(long timeMs, long upTimeMs, double totalAscent, double totalDescent) {
        // The combined ASCENT and the barometer-specific ASCENT_BAROM are gated separately, so
        // either pair, both or neither may be published, each with the same totals.
        if (isEnabled(CruxDataType.ASCENT)) {
            publishRate(CruxDataType.ASCENT, timeMs, upTimeMs, upTimeMs, totalAscent);
            publishRate(CruxDataType.DESCENT, timeMs, upTimeMs, upTimeMs, totalDescent);
        }

        if (isEnabled(CruxDataType.ASCENT_BAROM)) {
            publishRate(CruxDataType.ASCENT_BAROM, timeMs, upTimeMs, upTimeMs, totalAscent);
            publishRate(CruxDataType.DESCENT_BAROM, timeMs, upTimeMs, upTimeMs, totalDescent);
        }
    }

    @Override
    protected void onGradeSample(long timeMs, double grade) {
        // Grade is reported under both the generic and the barometer-specific type.
        reportValue(CruxDataType.GRADE,timeMs,grade);
        reportValue(CruxDataType.GRADE_BAROM,timeMs,grade);
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG ;
    }

    @Override
    public DataResults create(@NonNull CruxDefn defn) {
        CruxDataType dataType = defn.getCruxDataType();


        switch (dataType) {
            // Pressure is built here from the live fix; every other type falls through to
            // AscentProcessor.
            case PRESSURE_BAROM:
                return getPressureValue();
            default:
                return super.create(defn);
        }
    }
}
