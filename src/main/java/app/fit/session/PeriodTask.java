/*
 * Builds a synthetic cycling workout by stepping a simulated clock from startTime to endTime in
 * fixed intervalMs slices, recording each slice into a StdSessionWorkout. Heart rate, speed,
 * cadence, power and calories come from Integrator-wrapped curves, and the remaining channels are
 * read straight from Curve.valueAt. Session, lap, pause and resume markers registered through the
 * add* builders before the task runs fire when the elapsed offset matches exactly. Once the loop
 * ends, the workout is committed and the single matching FIT file is loaded back as a WorkoutFit.
 * That result can optionally be exported in every format and is then returned from the background
 * call.
 */
package app.fit.session;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.averaging.MultiWindowAverager;
import app.averaging.ZoneSet;
import app.cloud.CloudId;
import app.config2.FileManager;
import app.config2.StdDatabase;
import app.config2.StdDatabaseManager;
import app.config2.StdDeviceIdManager;
import app.device.api.DeviceInformation;
import app.device.api.ValueSource;
import app.export.Exporter;
import app.geo.LocationSample;
import app.log.Log2;
import app.mocklocation.curve.Curve;
import app.mocklocation.curve.Integrator;
import app.mocklocation.curve.SineCurve;
import app.sensor.std.SensorProfile;
import app.units.AngularSpeed;
import app.units.Distance;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.units.Weight;
import app.util.TimedAsyncTask;
import com.ralrevio.crux.data_types.CruxAutoLapCfg;
import com.ralrevio.crux.data_types.CruxElvaRexCfg;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import hardware.connector.DeviceConstants;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates a Workout within the specified time period.
 */
public class PeriodTask extends TimedAsyncTask<Void, Void, Workout> {

    /**
     * Sentinel for "no previous elevation yet": the loop starts previousElevationM at this value
     * so the first slice records no ascent or descent.
     */
    private static final double MAX_DOUBLE = Double.MAX_VALUE;

    @NonNull
    private final static String TAG = "StdWorkoutGeneratorTask";

    /**
     * Moving-average channels emitted each slice; the window for each is taken from
     * getMaPeriodMs() and looked up in the averager, so every entry needs a matching window there.
     */
    @NonNull
    private static final CruxDataType[] POWER_AVG_TYPES = {
            CruxDataType.POWER_03S,
            CruxDataType.POWER_05S,
            CruxDataType.POWER_20S,
            CruxDataType.POWER_30S,
            CruxDataType.POWER_60S,
            CruxDataType.POWER_05M,
            CruxDataType.POWER_20M,
            CruxDataType.POWER_30M,
            CruxDataType.POWER_60M,
    };

    /**
     * Held for the task's lifetime and handed out through the workout config's getContext().
     */
    @NonNull
    @SuppressLint("StaticFieldLeak")
    private final Context context;

    // keyed by relative time
    @SuppressLint("UseSparseArrays")
    @NonNull
    private final Map<Long, Integer> sessionTimes = new HashMap<>();

    // relative to start time.
    // Note that laps and pause-resume time CANNOT match any other time type!
    @NonNull
    private final Set<Long> lapTimes = new HashSet<>();

    // relative to start time.
    // Note that laps and pause-resume time CANNOT match any other time type!
    @NonNull
    private final Set<Long> pauseTimes = new HashSet<>();

    // relative to start time.
    // Note that laps and pause-resume time CANNOT match any other time type!
    @NonNull
    private final Set<Long> resumeTimes = new HashSet<>();

    /**
     * Nine windows given in seconds (3 s up to 60 min), matching the nine POWER_AVG_TYPES entries
     * one for one; it is fed power work deltas in the loop.
     */
    @NonNull
    private final MultiWindowAverager averager = MultiWindowAverager.ofSeconds(3, 5, 20, 30, 60, 300, 20 * 60, 30 * 60, 60 * 60);

    @NonNull
    private final LocationSample startLocation;

    @NonNull
    private final TimeInstant startTime;

    @NonNull
    private final TimeInstant endTime;

    /**
     * Step size of the simulated clock; it must be positive, otherwise atomicNowMs never advances
     * and the loop never reaches endTime.
     */
    private final long intervalMs;

    /**
     * When true (the default), generate() also writes every export format into a temporary
     * subdirectory.
     */
    private boolean exportAllFormats = true;

    /**
     * Passed to the StdSessionWorkout constructor; stays 0 unless setRiderId is called before the
     * task runs.
     */
    private int riderId = 0;

    /**
     * Only stores the arguments; no work happens until generate() runs, typically via
     * onBackground.
     */
    public PeriodTask(@NonNull String name,
                      @NonNull Context context,
                      @NonNull LocationSample startLocation,
                      @NonNull TimeInstant startTime,
                      @NonNull TimeInstant endTime,
                      long intervalMs) {
        super(name, TAG);
        this.context = context;
        this.startLocation = startLocation;
        this.startTime = startTime;
        this.endTime = endTime;
        this.intervalMs = intervalMs;
    }

    /**
     * Gear index curve passed 0 and the highest index with a five-minute period; callers round its
     * value to a whole gear index.
     */
    private Curve gearIndexRamp(final int i) {
        return new SineCurve(0, i, TimeUnit.MINUTES.toMillis(5));
    }

    /**
     * Returns null if the FIT directory or export directory is unavailable, if the committed
     * workout does not yield exactly one FIT file, or if that file fails to decode. The markers
     * and settings must be configured before this runs, because the loop only reads them.
     */
    @Nullable
    public Workout generate() {
        Log2.debug(TAG, "execSync startTime=" + startTime, "endTime=" + endTime, "deltaMs=" + intervalMs);

        // Only used for the progress percentage; the loop body runs only when start is before end,
        // so this is positive whenever it divides.
        final long durationMs = TimePeriod.differenceOf(startTime, endTime).getMillisValue();

        // Fetched up front; its context is used later to end the live workout.
        final StdDatabase stdDatabase = StdDatabaseManager.getDatabase();
        final File fitDir = FileManager.getInstance().getFitDir();
        if (fitDir == null) {
            Log2.reportAssertion("FS error");
            return null;
        }

        // Workout setup
        final long startTimeMs = startTime.getEpochMillis();
        // Fixed rider and workout settings: zero cadence and zero power samples are counted, all
        // zone lists are empty and auto-lap is off.
        final StdSessionWorkout.WorkoutConfig workoutConfig = new StdSessionWorkout.WorkoutConfig() {
            @Override
            public boolean includeZeroCadence() {
                return true;
            }

            @Override
            public boolean includeZeroPower() {
                return true;
            }

            @Override
            public int getFtp() {
                return 200;
            }

            @Override
            public int getGender() {
                return 0;
            }

            @Override
            public int getMaxHeartRate() {
                return 200;
            }

            @Override
            public int getRestingHeartRate() {
                return 60;
            }

            @Override
            public int getLifestyle() {
                return 4;
            }

            @Override
            public double getRiderWeight() {
                return 10;
            }

            @NonNull
            @Override
            public Context getContext() {
                return context;
            }

            @NonNull
            @Override
            public Distance getHeight() {
                return Distance.fromCentimeters(180);
            }

            @NonNull
            @Override
            public Weight getWeight() {
                return Weight.ofKilograms(10);
            }

            @NonNull
            @Override
            public ZoneSet.ZoneDef[] getPowerZones() {
                return new ZoneSet.ZoneDef[0];
            }

            @NonNull
            @Override
            public ZoneSet.ZoneDef[] getLapZones() {
                return new ZoneSet.ZoneDef[0];
            }

            @NonNull
            @Override
            public ZoneSet.ZoneDef[] getSensorZones() {
                return new ZoneSet.ZoneDef[0];
            }

            @NonNull
            @Override
            public CruxAutoLapCfg getAutoLapCfg() {
                return CruxAutoLapCfg.OFF;
            }
        };

        // Simulated clock shared with the workout through the TimeStamped below. A local captured
        // by an anonymous class must be effectively final, so the AtomicLong serves as a mutable
        // holder.
        final AtomicLong atomicNowMs = new AtomicLong(startTimeMs);

        // The workout reads the time from atomicNowMs rather than the wall clock, so all its
        // timing follows the simulated steps.
        final StdSessionWorkout stdSessionWorkout = new StdSessionWorkout(workoutConfig,
                CloudId.getCurrent(),
                StdDeviceIdManager.getInstance().getAppToken(), null,
                startTimeMs,
                riderId,
                null,
                fitDir,
                null,
                new TimeStamped() {
                    @Override
                    public long getTimeMs() {
                        return atomicNowMs.get();
                    }
                },
                false,
                3);

        // Registers the synthetic bike sensor at the start time before any samples are added.
        stdSessionWorkout.addSensor(startTimeMs, bikeConfig);

        final Integrator heartRate = heartRateCurve();
        final Integrator speed = speedCurve();
        final Integrator power = powerCurve();
        final Integrator cadence = cadenceCurve();
        final Integrator calorie = calorieCurve();
        final Curve balance = balanceRamp();
        final Curve elevation = elevationRamp();
        final Curve latitude = latitudeRamp(startLocation);
        final Curve longitude = longitudeRamp(startLocation);
        final Curve horizontalAccuracy = horizontalAccuracyRamp();
        final Curve temperature = temperatureRamp();
        final Curve hemoglobinSaturation = hemoglobinSaturationRamp();
        final Curve hemoglobinTotal = hemoglobinTotalRamp();

        // Gear counts are read from the bike's front (0) and rear (1) gear configs and reused as
        // the GEAR_COUNT values on every slice.
        final int countF = bikeConfig.getGearConfig(0).getCogCount();
        final int countR = bikeConfig.getGearConfig(1).getCogCount();
        final Curve gearFront = gearIndexRamp(countF - 1);
        final Curve gearRear = gearIndexRamp(countR - 1);

        // Iteration counter, used only to throttle progress logging.
        int i = 0;

        // Elapsed milliseconds since start; every marker lookup and every curve evaluation uses
        // this offset, not the absolute time.
        long intervalMs_ = 0;

        // Starts at the sentinel so that ascent/descent deltas begin only from the second slice.
        double previousElevationM = MAX_DOUBLE;

        // Runs until the clock reaches endTime. For example, with a 10 s span and a 1000 ms
        // interval the body runs for offsets 0 to 9000, which is 10 iterations.
        while (atomicNowMs.get() < endTime.getEpochMillis()) {
            // Logs on iterations 0, 30, 60 and so on. For example, an offset of 15000 in a 60000
            // ms span logs 25%.
            if (i % 30 == 0) { // log progress every 30 iterations
                Log2.trace(TAG, "execSync creating", (100 * intervalMs_ / durationMs), "%");
            }

            // Markers match exact offsets only, so a time that is not a multiple of intervalMs
            // never fires. With 1000 ms steps, addLap(2500) is skipped. The add* methods keep the
            // four kinds disjoint, so at most one branch applies per slice.
            final Integer sessionTypeId = sessionTimes.get(intervalMs_);
            if (sessionTypeId != null) {
                Log2.info(TAG, "execSync SESSION", intervalMs_);
                stdSessionWorkout.liveSessionWithType((int) sessionTypeId);
            } else if (lapTimes.contains(intervalMs_)) {
                Log2.info(TAG, "execSync LAP", intervalMs_);
                stdSessionWorkout.liveLap();
            } else if (pauseTimes.contains(intervalMs_)) {
                Log2.info(TAG, "execSync PAUSE", intervalMs_);
                stdSessionWorkout.livePause(true);
            } else if (resumeTimes.contains(intervalMs_)) {
                Log2.info(TAG, "execSync RESUME", intervalMs_);
                stdSessionWorkout.liveResume(true);
            }

            // The same offset drives every curve below, so all channels stay aligned to the same
            // instant.
            final double elapsedMs = intervalMs_;

            // === USER STUFF
            heartRate.update(elapsedMs);
            // Each Integrator channel records getPreviousValue() as the instantaneous event and
            // getRate() as the per-slice delta spanning intervalMs.
            stdSessionWorkout.addEvent(0, CruxDataType.HEARTRATE, atomicNowMs.get(), heartRate.getPreviousValue());
            stdSessionWorkout.addDelta(0, CruxDataType.HEART_BEATS, atomicNowMs.get(), intervalMs, intervalMs, heartRate.getRate());

            // === SPEED+DIST STUFF
            speed.update(elapsedMs);
            // Speed and bike speed share one value, and distance and bike distance share one
            // delta, so both channel families stay identical.
            final float speedKph = (float) speed.getPreviousValue();
            final float distM = (float) speed.getRate();

            stdSessionWorkout.addEvent(0, CruxDataType.SPEED, atomicNowMs.get(), speedKph);
            stdSessionWorkout.addDelta(0, CruxDataType.DISTANCE, atomicNowMs.get(), intervalMs, intervalMs, distM);
            stdSessionWorkout.addEvent(0, CruxDataType.SPEED_BIKE, atomicNowMs.get(), speedKph);
            stdSessionWorkout.addDelta(0, CruxDataType.DISTANCE_BIKE, atomicNowMs.get(), intervalMs, intervalMs, distM);

            // === CADENCE STUFF
            cadence.update(elapsedMs);
            // Read before power, because the rpm value (after clamping) also feeds the torque
            // calculation.
            float rpm = (float) cadence.getPreviousValue();
            float revsF = (float) cadence.getRate();

            // A negative cadence sample zeroes both rpm and revs for the slice, so the REVS and
            // CRANK_REVS deltas never go negative.
            if (rpm < 0) {
                rpm = 0;
                revsF = 0;
            }

            // cadence in RPM, revs in number of revs per time slice
            stdSessionWorkout.addEvent(0, CruxDataType.CADENCE, atomicNowMs.get(), rpm);
            stdSessionWorkout.addDelta(0, CruxDataType.REVS, atomicNowMs.get(), intervalMs, intervalMs, revsF);
            stdSessionWorkout.addEvent(0, CruxDataType.CADENCE_BIKE, atomicNowMs.get(), rpm);
            stdSessionWorkout.addDelta(0, CruxDataType.CRANK_REVS, atomicNowMs.get(), intervalMs, intervalMs, revsF);

            // === POWER STUFF
            power.update(elapsedMs);
            // Left share in percent; the right share is its complement, so together they always
            // total 100.
            final float percentL = (float) balance.valueAt(elapsedMs);
            final float watts = (float) power.getPreviousValue();
            final float joules = (float) power.getRate();
            final double powerValue = watts;
            // Angular speed derived from the clamped rpm value; it is the divisor for torque.
            final double rad = AngularSpeed.fromRevolutionsPerSecond(rpm).getRadiansPerSecond();
            final float percentR = 100f - percentL;

            stdSessionWorkout.addEvent(0, CruxDataType.POWER, atomicNowMs.get(), powerValue);
            stdSessionWorkout.addDelta(0, CruxDataType.WORK, atomicNowMs.get(), intervalMs, intervalMs, joules);
            stdSessionWorkout.addEvent(0, CruxDataType.POWER_BIKE, atomicNowMs.get(), powerValue);
            stdSessionWorkout.addDelta(0, CruxDataType.WORK_BIKE, atomicNowMs.get(), intervalMs, intervalMs, joules);
            // Torque is power divided by angular speed, and it falls back to 0 when rad is zero so
            // that a stopped crank does not divide by zero.
            stdSessionWorkout.addEvent(0, CruxDataType.TORQUE_BIKE, atomicNowMs.get(), (float) (rad > 0 ? powerValue / rad : 0));
            stdSessionWorkout.addEvent(0, CruxDataType.POWER_BIKE_LR_BALANCE, atomicNowMs.get(), percentL);
            stdSessionWorkout.addEvent(0, CruxDataType.POWER_BIKE_LEFT_PERC, atomicNowMs.get(), percentL);
            stdSessionWorkout.addEvent(0, CruxDataType.POWER_BIKE_RIGHT_PERC, atomicNowMs.get(), percentR);
            // Splits watts by the balance. For example, 200 W at 40% left gives 80 W left and 120
            // W right.
            stdSessionWorkout.addEvent(0, CruxDataType.POWER_BIKE_LEFT, atomicNowMs.get(), watts * percentL / 100f);
            stdSessionWorkout.addEvent(0, CruxDataType.POWER_BIKE_RIGHT, atomicNowMs.get(), watts * percentR / 100f);

            // The first slice seeds the averager with a zero sample at the start time; later
            // slices add the slice's work delta.
            if (!averager.hasSample()) {
                averager.addSample(atomicNowMs.get(), 0);
            } else {
                averager.addValueDelta(atomicNowMs.get(), joules);
            }

            for (final CruxDataType avgType : POWER_AVG_TYPES) {
                final int maPeriodMs = avgType.getMaPeriodMs();

                // Passes -1 as the not-ready value, so a window with too little history yields a
                // negative value and is skipped.
                final float avg = (float) averager.getIfReady(CruxAvgType.ACCUM_OVER_TIME, maPeriodMs, -1);

                if (avg >= 0) {
                    stdSessionWorkout.addEvent(0, avgType, atomicNowMs.get(), avg);
                }
            }

            // === ALTITUDE STUFF
            final double altitudeM = elevation.valueAt(elapsedMs);
            // The same altitude is written to both the general and the barometric elevation
            // channels.
            stdSessionWorkout.addEvent(0, CruxDataType.ELEVATION, atomicNowMs.get(), altitudeM);
            stdSessionWorkout.addEvent(0, CruxDataType.ELEVATION_BAROM, atomicNowMs.get(), altitudeM);
            // Pressure is linear in altitude. For example, 100 m gives 12 × 100 + 101325 = 102525.
            stdSessionWorkout.addEvent(0, CruxDataType.PRESSURE_BAROM, atomicNowMs.get(), (float) (12 * altitudeM) + 101325f);

            // The elevation change is split by sign into ascent or descent, each kept as a
            // positive amount. For example, going from 105 m to 103 m records a descent of 2.
            if (previousElevationM != MAX_DOUBLE) {
                final double diff = altitudeM - previousElevationM;

                if (diff >= 0) {
                    stdSessionWorkout.addDelta(0, CruxDataType.ASCENT, atomicNowMs.get(), intervalMs, intervalMs, diff);
                    stdSessionWorkout.addDelta(0, CruxDataType.ASCENT_BAROM, atomicNowMs.get(), intervalMs, intervalMs, diff);
                } else {
                    stdSessionWorkout.addDelta(0, CruxDataType.DESCENT, atomicNowMs.get(), intervalMs, intervalMs, -diff);
                    stdSessionWorkout.addDelta(0, CruxDataType.DESCENT_BAROM, atomicNowMs.get(), intervalMs, intervalMs, -diff);

                }
            }

            // === GPS STUFF
            final double latValue = latitude.valueAt(elapsedMs);
            // Lat, lon and accuracy are each written twice, to the general and to the GPS-specific
            // channels.
            final double lonValue = longitude.valueAt(elapsedMs);
            final double horAccM = horizontalAccuracy.valueAt(elapsedMs);

            stdSessionWorkout.addEvent(0, CruxDataType.LAT, atomicNowMs.get(), latValue);
            stdSessionWorkout.addEvent(0, CruxDataType.LON, atomicNowMs.get(), lonValue);
            stdSessionWorkout.addEvent(0, CruxDataType.HOR_ACC, atomicNowMs.get(), horAccM);
            stdSessionWorkout.addEvent(0, CruxDataType.LAT_GPS, atomicNowMs.get(), latValue);
            stdSessionWorkout.addEvent(0, CruxDataType.LON_GPS, atomicNowMs.get(), lonValue);
            stdSessionWorkout.addEvent(0, CruxDataType.HOR_ACC_GPS, atomicNowMs.get(), horAccM);

            // === TEMPERATURE
            final double temperatureC = temperature.valueAt(elapsedMs);
            // Temperature is an instantaneous event only; no delta channel is recorded for it.
            stdSessionWorkout.addEvent(0, CruxDataType.TEMPERATURE, atomicNowMs.get(), temperatureC);

            // === CALORIE STUFF
            calorie.update(elapsedMs);
            // Calorie rate and calorie delta come from the integrated constant curve, following
            // the same event/delta pattern as the other integrated channels.
            final double calorieRate = calorie.getPreviousValue();
            final double calorieDelta = calorie.getRate();
            stdSessionWorkout.addEvent(0, CruxDataType.CALORIE_RATE, atomicNowMs.get(), calorieRate);
            stdSessionWorkout.addDelta(0, CruxDataType.CALORIES, atomicNowMs.get(), intervalMs, intervalMs, calorieDelta);

            // === CO-OX STUFF
            final double hemoglobinSaturatedPercentPercent = hemoglobinSaturation.valueAt(elapsedMs);
            // The co-oximetry values are plain curve samples with no integration.
            final double hemoglobinTotalConcentrationGdl = hemoglobinTotal.valueAt(elapsedMs);
            stdSessionWorkout.addEvent(0, CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, atomicNowMs.get(), hemoglobinSaturatedPercentPercent);
            stdSessionWorkout.addEvent(0, CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, atomicNowMs.get(), hemoglobinTotalConcentrationGdl);

            // === SHIMANO DI2 STUFF
            final int shimanoSensor = bikeConfig.getSportType();
            // Gear events are attached under the value from getSportType() rather than the 0 used
            // by every other channel, and each gear curve value is rounded to a whole index.
            stdSessionWorkout.addEvent(shimanoSensor, CruxDataType.GEAR_INDEX_FRONT, atomicNowMs.get(), Math.round(gearFront.valueAt(elapsedMs)));
            stdSessionWorkout.addEvent(shimanoSensor, CruxDataType.GEAR_COUNT_FRONT, atomicNowMs.get(), countF);
            stdSessionWorkout.addEvent(shimanoSensor, CruxDataType.GEAR_INDEX_REAR, atomicNowMs.get(), Math.round(gearRear.valueAt(elapsedMs)));
            stdSessionWorkout.addEvent(shimanoSensor, CruxDataType.GEAR_COUNT_REAR, atomicNowMs.get(), countR);

            // increment
            atomicNowMs.addAndGet(intervalMs);
            // The clock and the offset advance together after all samples for the slice are added,
            // so each sample carries the slice's start time.
            intervalMs_ += intervalMs;
            i++;

            // Called with the already-advanced clock, marking the end of the slice just filled.
            stdSessionWorkout.release(atomicNowMs.get());

            // Saved only after this slice's delta is computed, so the next slice can compare
            // against it.
            previousElevationM = altitudeM;
        }

        // Ends the live workout before committing; commit is enabled only after this, and
        // commitAllSync then writes synchronously.
        stdSessionWorkout.liveEndWorkout(stdDatabase.getContext(), true);

        stdSessionWorkout.setCommitEnabled(true);
        stdSessionWorkout.commitAllSync();

        Log2.info(TAG, "execSync STOP", atomicNowMs.get());

        // Find and load the resulting FIT File
        Log2.verbose(TAG, "execSync checking FIT files...");

        final WorkoutId workoutId = stdSessionWorkout.getStdWorkoutId();
        // Finds the written FIT file by the workout's app token, workout number and start time.
        final List<FitFile> result = FitFile.queryAt(fitDir, workoutId.getAppToken(), workoutId.getWorkoutNum(), stdSessionWorkout.getStartTimeMs());

        // Anything other than exactly one match is reported and ends the run with null.
        if (result.size() != 1) {
            Log2.reportAssertion("Unexpected number of fit file results " + result.size());
            return null;
        }

        final FitFile fitFile = result.get(0);

        Log2.verbose(TAG, "execSync loading StdWorkoutFit...");

        // Decodes the file just written; the returned WorkoutFit, not the live session, is what
        // callers receive.
        final WorkoutFit workoutFit = WorkoutFit.loadWorkout(fitFile);
        if (workoutFit == null) {
            Log2.reportAssertion("Failed to decode FIT");
            return null;
        }

        // Exporting
        final String subdirectory = workoutFit.getStartTime().format2("yyyyMMdd_HHmmss_") + workoutFit.getStdWorkoutId().getWorkoutNum();
        // The subdirectory name is the workout start time in the yyyyMMdd_HHmmss_ pattern followed
        // by the workout number.
        final File exportDirectory = FileManager.getInstance().getTempSubDirectory(subdirectory);
        if (exportDirectory == null) {
            Log2.reportAssertion("FS error");
            return null;
        }

        // The export happens after a successful decode; Exporter.exportAll returns no value, and
        // its output is not checked here.
        if (exportAllFormats) {
            Log2.verbose(TAG, "execSync exporting all formats...");
            Exporter.exportAll(workoutFit, exportDirectory);
        }

        return workoutFit;
    }

    /**
     * Synthetic sensor source used for registration, for the gear counts and for the gear events'
     * sensor value.
     */
    @NonNull
    private final WorkoutSensorSource bikeConfig = new WorkoutSensorSource() {

        // Front and rear gear configs, returned for indices 0 and 1 respectively.
        @NonNull
        final CruxElvaRexCfg front = new CruxElvaRexCfg(true, 3);

        @NonNull
        final CruxElvaRexCfg rear = new CruxElvaRexCfg(false, 11);

        @NonNull
        @Override
        public DeviceConstants.Transport getUnitSystem() {
            return DeviceConstants.Transport.ANT_SHIMANO;
        }

        @Override
        public int getAntSensorType() {
            return 0x0A;
        }

        @NonNull
        @Override
        public String getName() {
            return "ShimanoDi2";
        }

        @Override
        public int getDeviceNumber() {
            return 1234;
        }

        @Nullable
        @Override
        public Float getCrankLengthMm() {
            return null;
        }

        @NonNull
        @Override
        public SensorProfile getDeviceProfile() {
            return SensorProfile.DEFAULT;
        }

        @Override
        public void setFitDeviceIndex(int i) {
        }

        @NonNull
        @Override
        public CruxElvaRexCfg getGearConfig(int index) {
            // Any index other than 0 or 1 is reported and answered with the front config, so
            // callers always receive a non-null config.
            switch (index) {
                case 0:
                    return front;
                case 1:
                    return rear;
                default:
                    Log2.reportAssertion(index);
                    return front;
            }
        }

        @Nullable
        @Override
        public ValueSource.ValueSnapshot getSensorInfo() {
            return null;
        }

        @Nullable
        @Override
        public String getStringFor(@NonNull DeviceInformation.InfoType infoType) {
            return null;
        }

        @Override
        public int getSportType() {
            return 12;
        }
    };

    /**
     * A constant curve returning 0.2 at every time, wrapped in an Integrator to produce the
     * calorie rate and per-slice deltas.
     */
    @NonNull
    protected Integrator calorieCurve() {
        return new Integrator(new Curve() {
            @Override
            public  double valueAt(double t) {
                return 0.2;
            }
        });
    }

    /**
     * The protected curve factories below are called once each at the start of generate(); a
     * subclass can override them to shape any channel.
     */
    @NonNull
    protected Curve temperatureRamp() {
        return new SineCurve(20, 35, TimeUnit.MINUTES.toMillis(20));
    }

    /**
     * Integrated, so the loop uses its value as speed and its rate as the per-slice distance.
     */
    @NonNull
    protected Integrator speedCurve() {
        return new Integrator(new SineCurve(2, 8.33f, TimeUnit.MINUTES.toMillis(8)));
    }

    /**
     * Provides the left-power percentage; its bounds of 40 and 60 keep both sides between those
     * figures.
     */
    @NonNull
    protected Curve balanceRamp() {
        return new SineCurve(40, 60, TimeUnit.MINUTES.toMillis(1));
    }

    /**
     * Elevation curve with a ten-minute period; successive values drive the ascent and descent
     * deltas.
     */
    @NonNull
    protected Curve elevationRamp() {
        return new SineCurve(10, 300, TimeUnit.MINUTES.toMillis(10));
    }

    /**
     * Uses the given location's latitude as the lower bound, or the fixed fallback when loc is
     * null, and adds 0.012 for the upper bound.
     */
    @NonNull
    protected Curve latitudeRamp(@Nullable LocationSample loc) {
        final double sydLat = -27.465452194213867;
        final double south = loc == null ? sydLat : loc.getLatDeg();
        final double north = south + 0.012f;
        return new SineCurve(south, north, TimeUnit.MINUTES.toMillis(10));
    }

    /**
     * Same scheme as latitudeRamp, but for longitude: the offset is 0.03 and the period is twenty
     * minutes.
     */
    @NonNull
    protected Curve longitudeRamp(@Nullable LocationSample loc) {
        final double sydLon = 153.0784454345703;
        final double west = loc == null ? sydLon : loc.getLonDeg();
        final double east = west + 0.03f;
        return new SineCurve(west, east, TimeUnit.MINUTES.toMillis(20));
    }

    /**
     * Horizontal accuracy curve written to both the HOR_ACC and HOR_ACC_GPS channels.
     */
    @NonNull
    protected Curve horizontalAccuracyRamp() {
        return new SineCurve(30, 60, TimeUnit.MINUTES.toMillis(50));
    }

    /**
     * Bounds are per-minute figures divided by 60. For example, 50/60 is about 0.833 and 190/60 is
     * about 3.167.
     */
    @NonNull
    protected Integrator heartRateCurve() {
        return new Integrator(new SineCurve(50 / 60f, 190 / 60f, TimeUnit.MINUTES.toMillis(20)));
    }

    /**
     * The lower bound is negative (-1/3) and the upper bound is 2.5/0.6, about 4.167; negative
     * samples are clamped to zero in the loop.
     */
    @NonNull
    protected Integrator cadenceCurve() {
        return new Integrator(new SineCurve(-1 / 3f, 2.5f / .6f, TimeUnit.MINUTES.toMillis(4)));
    }

    /**
     * Power curve whose rate is the per-slice work that feeds the WORK deltas and the averager.
     */
    @NonNull
    protected Integrator powerCurve() {
        return new Integrator(new SineCurve(20, 400, TimeUnit.MINUTES.toMillis(30)));
    }

    /**
     * Both hemoglobin curves use a two-minute period and are written straight through as events.
     */
    @NonNull
    protected Curve hemoglobinSaturationRamp() {
        return new SineCurve(10, 30, TimeUnit.MINUTES.toMillis(2));
    }

    @NonNull
    protected Curve hemoglobinTotalRamp() {
        return new SineCurve(10, 70, TimeUnit.MINUTES.toMillis(2));
    }

    @NonNull
    @Override
    public String toString() {
        return TAG + " [" + startTime + "]";
    }

    /**
     * Rejects a time already used as a session, pause or resume by reporting it and leaving the
     * sets unchanged. A duplicate lap time is simply absorbed by the set. Returns this so calls
     * can be chained.
     */
    @NonNull
    public PeriodTask addLap(long relTimeMs) {
        if (sessionTimes.get(relTimeMs) != null) {
            Log2.reportAssertion("Lap time cannot match a session time");
            return this;
        }

        if (pauseTimes.contains(relTimeMs)) {
            Log2.reportAssertion("Lap time cannot match a pause time");
            return this;
        }

        if (resumeTimes.contains(relTimeMs)) {
            Log2.reportAssertion("Lap time cannot match a resume time");
            return this;
        }

        Log2.info(TAG, "lap", relTimeMs);
        lapTimes.add(relTimeMs);
        return this;
    }

    /**
     * Same disjointness checks as addLap, applied against sessions, laps and resumes.
     */
    @NonNull
    public PeriodTask addPause(long relTimeMs) {
        if (sessionTimes.get(relTimeMs) != null) {
            Log2.reportAssertion("Pause time cannot match a session time");
            return this;
        }

        if (lapTimes.contains(relTimeMs)) {
            Log2.reportAssertion("Pause time cannot match a lap time");
            return this;
        }

        if (resumeTimes.contains(relTimeMs)) {
            Log2.reportAssertion("Pause time cannot match a resume time");
            return this;
        }

        Log2.info(TAG, "pause", relTimeMs);
        pauseTimes.add(relTimeMs);
        return this;
    }

    /**
     * Same disjointness checks as addLap, applied against sessions, laps and pauses; pauses and
     * resumes are not paired or ordered here.
     */
    @NonNull
    public PeriodTask addResume(long relTimeMs) {
        if (sessionTimes.get(relTimeMs) != null) {
            Log2.reportAssertion("Resume time cannot match a session time");
            return this;
        }

        if (lapTimes.contains(relTimeMs)) {
            Log2.reportAssertion("Resume time cannot match a lap time");
            return this;
        }

        if (pauseTimes.contains(relTimeMs)) {
            Log2.reportAssertion("Resume time cannot match a pause time");
            return this;
        }

        Log2.info(TAG, "resume", relTimeMs);
        resumeTimes.add(relTimeMs);
        return this;
    }

    /**
     * Checks laps, pauses and resumes but not existing sessions, so repeating a time replaces its
     * earlier session type id.
     */
    @NonNull
    public PeriodTask addSession(long relTimeMs, int sessionTypeId) {
        if (lapTimes.contains(relTimeMs)) {
            Log2.reportAssertion("Session time cannot match a lap time");
            return this;
        }

        if (pauseTimes.contains(relTimeMs)) {
            Log2.reportAssertion("Session time cannot match a pause time");
            return this;
        }

        if (resumeTimes.contains(relTimeMs)) {
            Log2.reportAssertion("Session time cannot match a resume time");
            return this;
        }

        Log2.info(TAG, "session", relTimeMs);
        sessionTimes.put(relTimeMs, sessionTypeId);
        return this;
    }

    /**
     * The background entry point delegates straight to generate(), so the null-return cases pass
     * through unchanged.
     */
    @Nullable
    @Override
    protected Workout onBackground(@NonNull Void[] voids) {
        return generate();
    }

    /**
     * Takes effect only if called before the task runs.
     */
    public void setExportAllFormats(boolean exportAllFormats) {
        this.exportAllFormats = exportAllFormats;
    }

    /**
     * Takes effect only if called before the task runs; the value is read once, when the
     * StdSessionWorkout is created.
     */
    public void setRiderId(int riderId) {
        this.riderId = riderId;
    }
}
