/*
 * Converts workout data between FIT messages and the app's per-period statistics and samples, and
 * builds the FIT messages written for a recorded activity. On the reading side, addPeriodValues
 * and addSessionValues merge lap or session summaries into a DataAvgMinMaxSet, and
 * createRecordSample and createLengthSample turn record and swim-length messages into SampleGen
 * objects. On the writing side, encodeLap and encodeSession call fillSummaryFields, which reads a
 * StdPeriod back out under the same data-type and average-type keys, so both directions must agree
 * on those keys and units. Cadence and heart rate are kept per second here and per minute in FIT.
 * Times pass between Unix milliseconds and FIT-epoch seconds through toFitDateTime, and a final
 * static step rewrites the header of an already written file so its size and CRC match.
 */
package app.fit.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.device.ActivityMesgBase;
import app.device.ClmMessage;
import app.device.Constants;
import app.device.DeveloperDataMesg;
import app.device.DeviceInfoMesg;
import app.device.EventBase;
import app.device.EventMesgAccessor;
import app.device.EventType;
import app.device.FitDateTime;
import app.device.FileIdMesg;
import app.device.FileType;
import app.device.FitEvent;
import app.device.FitCrc;
import app.device.FitException;
import app.device.LapMesg;
import app.device.MesgAux;
import app.device.MultiSportMode;
import app.device.PausedRecordMesg;
import app.device.RecordMesg;
import app.device.PeriodMesgSetter;
import app.device.SegmentEntryMesg;
import app.device.SessionMesg;
import app.device.SegmentLapMesg;
import app.device.SourceType;
import app.device.Sport;
import app.device.SportMesg;
import app.device.SubSport;
import app.device.TimerTrigger;
import app.device.TorqueRecordMesg;
import app.device.WahooIdMesg;
import app.device.WorkoutMesg;

import app.device.api.DeviceInformation;
import app.device.api.SpeedSensor;
import app.device.api.ValueSource;
import app.device.api.sensor.SensorSource;
import c.i.c.g.ant.AntSensor;
import ant.devices.AntSensorType;
import app.sensor.std.SensorProfile;
import app.units.Angle;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.log.Log2;
import app.util2.MathUtils;
import app.util2.SafeList;
import app.util2.TypeConverter;
import hardware.connector.DeviceConstants;
import segments.Segment;
import segments.SegmentId;
import segments.SegmentResult;
import segments.SegmentTarget;
import app.routes2.RoutePoint;

import com.ralrevio.crux.data_types.CruxAutoLapCfg;
import com.ralrevio.crux.fit.CruxFitBatteryStatus;
import com.ralrevio.crux.fit.CruxFitManufacturer;
import com.ralrevio.crux.fit.ICruxFitLengthMesg;
import com.ralrevio.crux.fit.ICruxFitPeriodMesg;
import com.ralrevio.crux.fit.ICruxFitRecordMesg;
import com.ralrevio.crux.fit.ICruxFitSessionMesg;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDataTypeProviderInstant;
import com.ralrevio.crux.track.CruxWorkoutType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Has only static members and no instance state; the static arrays below list the data types that
 * one FIT value is copied into, or read back from, when converting.
 */
public class StdFitUtils {


    @NonNull
    private static final String TAG = "StdFitUtils";

    /**
     * Multiplying a FIT per-minute value by this gives the per-second form stored in samples and
     * sets, e.g. a heart rate of 120 bpm becomes 2.0; the encoders multiply by 60.0 to go back.
     */
    private static final double PER_MINUTE_TO_PER_SECOND = 1.0 / 60.0;

    /**
     * The speed data types.
     */
    private static final CruxDataType[] SPEED_TYPES = new CruxDataType[]{
            CruxDataType.SPEED,
            CruxDataType.SPEED_GPS,
            CruxDataType.SPEED_RUN,
            CruxDataType.SPEED_BIKE,
            CruxDataType.SPEED_SWIM
    };

    /**
     * The distance data types.
     */
    private static final CruxDataType[] DISTANCE_TYPES = new CruxDataType[]{
            CruxDataType.DISTANCE,
            CruxDataType.DISTANCE_GPS,
            CruxDataType.DISTANCE_RUN,
            CruxDataType.DISTANCE_BIKE,
            CruxDataType.DISTANCE_SWIM
    };

    /**
     * The power data types.
     */
    private static final CruxDataType[] POWER_TYPES = new CruxDataType[]{
            CruxDataType.POWER,
            CruxDataType.POWER_BIKE,
    };

    /**
     * The work data types.
     */
    private static final CruxDataType[] WORK_TYPES = new CruxDataType[]{
            CruxDataType.WORK,
            CruxDataType.WORK_BIKE,
    };

    /**
     * Like the arrays above, one altitude read from a FIT message is written to every type listed;
     * fillSummaryFields and encodeInstantRecord read back only the first entry, ELEVATION.
     */
    private static final CruxDataType[] ELEVATION_TYPES = new CruxDataType[]{
            CruxDataType.ELEVATION,
            CruxDataType.ELEVATION_BAROM,
            CruxDataType.ELEVATION_GPS,
    };

    /**
     * One FIT grade fills all three types; fillSummaryFields and encodeInstantRecord read back
     * only GRADE.
     */
    private static final CruxDataType[] GRADE_TYPES = new CruxDataType[]{
            CruxDataType.GRADE,
            CruxDataType.GRADE_BAROM,
            CruxDataType.GRADE_GPS,
    };

    /**
     * Filled with the total ascent of the FIT periods; fillSummaryFields reads ASCENT back and
     * writes total ascent only when DESCENT is also present.
     */
    private static final CruxDataType[] ASCENT_TYPES = new CruxDataType[]{
            CruxDataType.ASCENT,
            CruxDataType.ASCENT_BAROM,
            CruxDataType.ASCENT_GPS,
    };

    /**
     * Filled with the total descent of the FIT periods; fillSummaryFields reads DESCENT back, and
     * only together with ASCENT.
     */
    private static final CruxDataType[] DESCENT_TYPES = new CruxDataType[]{
            CruxDataType.DESCENT,
            CruxDataType.DESCENT_BAROM,
            CruxDataType.DESCENT_GPS,
    };

    /**
     * createRecordSample writes the same converted degrees into both latitude types, while
     * encodeInstantRecord reads LAT_GPS only.
     */
    private static final CruxDataType[] LAT_TYPES = new CruxDataType[]{
            CruxDataType.LAT,
            CruxDataType.LAT_GPS,
    };
    /**
     * createRecordSample writes the same converted degrees into both longitude types, while
     * encodeInstantRecord reads LON_GPS only.
     */
    private static final CruxDataType[] LON_TYPES = new CruxDataType[]{
            CruxDataType.LON,
            CruxDataType.LON_GPS,
    };
    /**
     * createRecordSample copies the FIT GPS accuracy into both types; encodeInstantRecord reads
     * HOR_ACC_GPS and writes it only next to a position.
     */
    private static final CruxDataType[] HOR_ACC_TYPES = new CruxDataType[]{
            CruxDataType.HOR_ACC,
            CruxDataType.HOR_ACC_GPS,
    };

    /**
     * Supplies a FIT message.
     */
    public interface FitMessageSource {


        @Nullable
        EventBase obtain();
    }


    /**
     * Returns Unix epoch milliseconds for a FIT date, or -1 when either the argument or its Date
     * is null, so callers have to read a negative result as no time rather than as a moment before
     * the Unix epoch.
     */
    public static long dateTimeToMillis(@Nullable FitDateTime t) {
        if (t == null) {
            return -1;
        }

        Date date = t.getDate();
        if (date == null) {
            return -1;
        }

        return date.getTime();
    }

    /**
     * Writes the summary fields shared by lap and session messages, reading the same CruxDataType
     * and CruxAvgType keys that addPeriodValues fills, so values round-trip between the two. Most
     * groups are written only when every value they need is present; a missing value leaves the
     * FIT field unset instead of writing zero. Durations and zone times are held in milliseconds
     * and divided by 1000 for FIT seconds.
     */
    private static void fillSummaryFields(
            @NonNull StdPeriod period,
            @NonNull PeriodMesgSetter fitSummary) {
        // The event type is STOP for both callers; the event itself, LAP or SESSION, is set by
        // encodeLap or encodeSession before this method runs.
        fitSummary.setEventType(EventType.STOP);

        long startTimeMs = period.getStartTimeMs();
        long durationMs = period.getDurationTotalMs();

        // The timestamp gets the end time (start + duration), and the start time the period's
        // start, both in FIT seconds.
        fitSummary.setTimestamp(
                toFitDateTime(startTimeMs + durationMs));
        fitSummary.setStartTime(
                toFitDateTime(startTimeMs));
        // Elapsed time uses the total duration while timer time uses only the active duration,
        // e.g. 3,600,000 ms total with 3,300,000 ms active gives 3600 s elapsed and 3300 s timer
        // time.
        fitSummary.setTotalElapsedTime(durationMs / 1000.0f);
        fitSummary.setTotalTimerTime(
                (period.getDurationActive()) / 1000.0f);

        // Distance accumulated over time is the average speed, which is how addPeriodValues stores
        // it, so it becomes the FIT average speed; both speeds are written only when the maximum
        // also exists.
        Double distanceAccum =
                period.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME);
        Double speedMax =
                period.getValue(CruxDataType.SPEED, CruxAvgType.MAX);
        if ((distanceAccum != null) && (speedMax != null)) {
            fitSummary.setAvgSpeed(
                    distanceAccum.floatValue());
            fitSummary.setMaxSpeed(
                    speedMax.floatValue());
        }
        // Total distance falls back to 0 when absent, so this field is written for every period.
        fitSummary.setTotalDistance((float) period.getValue(CruxDataType.DISTANCE,
                CruxAvgType.ACCUM, 0.0));
        Double cadenceBikeMax =
                period.getValue(CruxDataType.CADENCE_BIKE, CruxAvgType.MAX);
        Double cadenceRunMax =
                period.getValue(CruxDataType.CADENCE_RUN, CruxAvgType.MAX);
        // Bike cadence takes precedence and running cadence is used only when no bike maximum
        // exists. Per-second values are multiplied by 60, e.g. a stored maximum of 1.5 rev/s
        // becomes 90 rpm, and the average comes from crank revolutions accumulated over time.
        if ((cadenceBikeMax != null)) {
            double maxActual = 60.0 * cadenceBikeMax;
            // A missing crank-revs value counts as 0, so the average field is written as 0 rather than
            // skipped.
            double cadenceAvg = 60.0 * period.getValue(CruxDataType.CRANK_REVS, CruxAvgType.ACCUM_OVER_TIME, 0.0);
            fitSummary.setAvgCadence(roundToShort(cadenceAvg));
            fitSummary.setMaxCadence(roundToShort(maxActual));

        } else if ((cadenceRunMax != null)) {
            double maxActual = 60.0 * cadenceRunMax;
            double cadenceAvg = 60.0 * period.getValue(CruxDataType.RUN_STRIDES, CruxAvgType.ACCUM_OVER_TIME, 0.0);
            fitSummary.setAvgRunningCadence(roundToShort(cadenceAvg));
            fitSummary.setMaxRunningCadence(roundToShort(maxActual));
        }

        // The average comes from heart beats accumulated over time, which addPeriodValues fills
        // with the average rate. All three values must be present, and then each is written only
        // when non-zero, e.g. a stored minimum of 0.0 leaves the FIT minimum unset while average
        // and maximum still go out.
        Double heartrateMin = period.getValue(CruxDataType.HEARTRATE, CruxAvgType.MIN);
        Double heartbeats = period.getValue(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME);
        Double heartrateMax = period.getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX);
        if ((heartrateMin != null) && (heartbeats != null) && (heartrateMax != null)) {
            double minActual = 60.0 * heartrateMin;
            double heartrateAvg = 60.0 * heartbeats;
            double maxActual = 60.0 * heartrateMax;
            if (minActual != 0.0) {
                fitSummary.setMinHeartRate(roundToShort(minActual));
            }
            if (heartrateAvg != 0.0) {
                fitSummary.setAvgHeartRate(roundToShort(heartrateAvg));
            }
            if (maxActual != 0.0) {
                fitSummary.setMaxHeartRate(roundToShort(maxActual));
            }
        }

        // A missing zone counts as 0 and milliseconds become seconds, e.g. 90,000 ms gives 90.0 s;
        // the five zones are written together only when their sum is positive, so a period with no
        // zone data writes none of them.
        float hr1 = (float) period.getValue(CruxDataType.TIZ_HR1, CruxAvgType.ACCUM, 0.0) / 1000.f;
        float hr2 = (float) period.getValue(CruxDataType.TIZ_HR2, CruxAvgType.ACCUM, 0.0) / 1000.f;
        float hr3 = (float) period.getValue(CruxDataType.TIZ_HR3, CruxAvgType.ACCUM, 0.0) / 1000.f;
        float hr4 = (float) period.getValue(CruxDataType.TIZ_HR4, CruxAvgType.ACCUM, 0.0) / 1000.f;
        float hr5 = (float) period.getValue(CruxDataType.TIZ_HR5, CruxAvgType.ACCUM, 0.0) / 1000.f;
        if (hr1 + hr2 + hr3 + hr4 + hr5 > 0.0f) {
            fitSummary.setTimeInHrZone(0, hr1);
            fitSummary.setTimeInHrZone(1, hr2);
            fitSummary.setTimeInHrZone(2, hr3);
            fitSummary.setTimeInHrZone(3, hr4);
            fitSummary.setTimeInHrZone(4, hr5);
        }

        // Work accumulated over time is average power, as addPeriodValues stores it, so it is
        // rounded and written as the FIT average power; both it and the maximum must be present.
        Double workBikeAccumOverTime =
                period.getValue(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME);
        Double powerBikeMax =
                period.getValue(CruxDataType.POWER_BIKE, CruxAvgType.MAX);
        if ((workBikeAccumOverTime != null) && (powerBikeMax != null)) {
            int workOverTime = toRoundedInt(workBikeAccumOverTime);
            int powerMax = toRoundedInt(powerBikeMax);
            fitSummary.setAvgPower(workOverTime);
            fitSummary.setMaxPower(powerMax);
        }
        // Balance is written on its own whenever an average exists, rounded to the nearest
        // integer.
        Double powerBikeLrBalanceAvg = period.getValue(CruxDataType.POWER_BIKE_LR_BALANCE, CruxAvgType.AVG);
        if ((powerBikeLrBalanceAvg != null)) {
            int powerBalance = toRoundedInt(powerBikeLrBalanceAvg);
            fitSummary.setLeftRightBalance(powerBalance);
        }

        // The first six power zones follow the same rule as the heart-rate zones: 0 for a missing
        // zone and all six written only when their sum is positive.
        float jp1 = (float) (period.getValue(CruxDataType.TIZ_PWR1, CruxAvgType.ACCUM, 0.0) / 1000);
        float jp2 = (float) period.getValue(CruxDataType.TIZ_PWR2, CruxAvgType.ACCUM, 0.0) / 1000.f;
        float jp3 = (float) period.getValue(CruxDataType.TIZ_PWR3, CruxAvgType.ACCUM, 0.0) / 1000.f;
        float jp4 = (float) period.getValue(CruxDataType.TIZ_PWR4, CruxAvgType.ACCUM, 0.0) / 1000.f;
        float jp5 = (float) period.getValue(CruxDataType.TIZ_PWR5, CruxAvgType.ACCUM, 0.0) / 1000.f;
        float jp6 = (float) period.getValue(CruxDataType.TIZ_PWR6, CruxAvgType.ACCUM, 0.0) / 1000.f;
        if (jp1 + jp2 + jp3 + jp4 + jp5 + jp6 > 0.0f) {
            fitSummary.setTimeInPowerZone(0, jp1);
            fitSummary.setTimeInPowerZone(1, jp2);
            fitSummary.setTimeInPowerZone(2, jp3);
            fitSummary.setTimeInPowerZone(3, jp4);
            fitSummary.setTimeInPowerZone(4, jp5);
            fitSummary.setTimeInPowerZone(5, jp6);
            // Zones 7 and 8 default to -1.0 rather than 0, so an absent zone gives a negative
            // result and is skipped, and zone 8 is checked only after zone 7 was written. For
            // example 45,000 ms in zone 7 writes 45.0 s, while an absent zone 7 gives -0.001 and
            // skips both.
            float jp7 = (float) (period.getValue(CruxDataType.TIZ_PWR7, CruxAvgType.ACCUM, -1.0) / 1000);
            if (jp7 >= 0.0f) {
                fitSummary.setTimeInPowerZone(6, jp7);
                float jp8 = (float) (period.getValue(CruxDataType.TIZ_PWR8, CruxAvgType.ACCUM, -1.0) / 1000);
                if (jp8 >= 0.0f) {
                    fitSummary.setTimeInPowerZone(7, jp8);
                }
            }
        }

        // Total work is truncated by longValue, not rounded, e.g. 152340.8 becomes 152340.
        Double workBikeAccum =
                period.getValue(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM);
        if (workBikeAccum != null) {
            long workAccum = workBikeAccum.longValue();
            fitSummary.setTotalWork(workAccum);
        }

        // Minimum, average and maximum altitude are written only as a complete set of three.
        Double elevationMin =
                period.getValue(CruxDataType.ELEVATION, CruxAvgType.MIN);
        Double elevationAvg =
                period.getValue(CruxDataType.ELEVATION, CruxAvgType.AVG);
        Double elevationMax =
                period.getValue(CruxDataType.ELEVATION, CruxAvgType.MAX);
        if ((elevationMin != null) && (elevationAvg != null) && (elevationMax != null)) {
            fitSummary.setMinAltitude(elevationMin.floatValue());
            fitSummary.setAvgAltitude(elevationAvg.floatValue());
            fitSummary.setMaxAltitude(elevationMax.floatValue());
        }

        // The minimum grade maps to the FIT maximum negative grade and the maximum to the maximum
        // positive grade; all three values must be present.
        Double gradeMin =
                period.getValue(CruxDataType.GRADE, CruxAvgType.MIN);
        Double gradeAvg =
                period.getValue(CruxDataType.GRADE, CruxAvgType.AVG);
        Double gradeMax =
                period.getValue(CruxDataType.GRADE, CruxAvgType.MAX);
        if ((gradeMin != null) && (gradeAvg != null) && (gradeMax != null)) {
            fitSummary.setMaxNegGrade(gradeMin.floatValue());
            fitSummary.setAvgGrade(gradeAvg.floatValue());
            fitSummary.setMaxPosGrade(gradeMax.floatValue());
        }

        // Hemoglobin fields use index 0, matching the single sensor ID that addPeriodValues
        // assumes when reading them.
        Double hbConcAvg =
                period.getValue(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.AVG);
        Double hbConcMax =
                period.getValue(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MAX);
        Double hbConcMin =
                period.getValue(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MIN);
        if ((hbConcAvg != null) && (hbConcMax != null) && (hbConcMin != null)) {
            fitSummary.setAvgTotalHemoglobinConc(0, hbConcAvg.floatValue());
            fitSummary.setMaxTotalHemoglobinConc(0, hbConcMax.floatValue());
            fitSummary.setMinTotalHemoglobinConc(0, hbConcMin.floatValue());
        }

        Double hbSatAvg =
                period.getValue(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.AVG);
        Double hbSatMax =
                period.getValue(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MAX);
        Double hbSatMin =
                period.getValue(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MIN);
        if ((hbSatAvg != null) && (hbSatMax != null) && (hbSatMin != null)) {
            fitSummary.setAvgSaturatedHemoglobinPercent(0, hbSatAvg.floatValue());
            fitSummary.setMaxSaturatedHemoglobinPercent(0, hbSatMax.floatValue());
            fitSummary.setMinSaturatedHemoglobinPercent(0, hbSatMin.floatValue());
        }
        // Calories are rounded to the nearest int before writing.
        Double caloriesAccum =
                period.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM);
        if (caloriesAccum != null) {
            int caloriesInt = toRoundedInt(caloriesAccum);
            fitSummary.setTotalCalories(caloriesInt);
        }

        // Normalized power is read as the LAST value rather than an average, and rounded to an
        // int.
        Double powerBikeNp =
                period.getValue(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST);
        if (powerBikeNp != null) {
            int roundND = toRoundedInt(powerBikeNp);
            fitSummary.setNormalizedPower(roundND);
        }

        // Temperatures round to a byte, e.g. 21.6 becomes 22; both average and maximum must exist.
        Double tempAvg =
                period.getValue(CruxDataType.TEMPERATURE, CruxAvgType.AVG);
        Double tempMax =
                period.getValue(CruxDataType.TEMPERATURE, CruxAvgType.MAX);
        if ((tempAvg != null) && (tempMax != null)) {
            byte avg = roundToByte(tempAvg);
            byte max = roundToByte(tempMax);
            fitSummary.setAvgTemperature(avg);
            fitSummary.setMaxTemperature(max);
        }

        // Ascent and descent are written as a pair, only when both totals are present.
        Double climbAccum =
                period.getValue(CruxDataType.ASCENT, CruxAvgType.ACCUM);
        Double descentAccum =
                period.getValue(CruxDataType.DESCENT, CruxAvgType.ACCUM);
        if ((climbAccum != null) && (descentAccum != null)) {
            int climbInt = toRoundedInt(climbAccum);
            fitSummary.setTotalAscent(climbInt);

            int descentInt = toRoundedInt(descentAccum);
            fitSummary.setTotalDescent(descentInt);
        }
    }

    /**
     * Hands a present value to setOverride under the given key and average type; a null value
     * returns at once, so an absent FIT field leaves the set as it was.
     */
    private static void addValue(
            @NonNull DataAvgMinMaxSet dataAvgMinMaxSet,
            @NonNull CruxDataType key,
            @NonNull CruxAvgType avgType,
            @Nullable Number value) {
        if (value == null) {
            return;
        }

        double val_d = value.doubleValue();
        dataAvgMinMaxSet.setOverride(key, avgType, val_d);
    }

    /**
     * Like addValue, but multiplies by scale first, e.g. a FIT cadence of 90 with
     * PER_MINUTE_TO_PER_SECOND stores 1.5; a null value still writes nothing.
     */
    private static void addScaledValue(
            @NonNull DataAvgMinMaxSet dataAvgMinMaxSet,
            @NonNull CruxDataType key,
            @NonNull CruxAvgType avgType,
            @Nullable Number value,
            double scale) {
        if (value == null) {
            return;
        }

        double val_d = value.doubleValue();
        dataAvgMinMaxSet.setOverride(key, avgType, val_d * scale);
    }

    /**
     * Unlike addScaledValue this always writes: a null value is replaced by defaultValue before
     * scaling, e.g. a missing zone time with default 0.0 stores 0, and 125.5 s with scale 1000
     * stores 125500 ms.
     */
    private static void addScaledValueOrDefault(
            @NonNull DataAvgMinMaxSet dataAvgMinMaxSet,
            @NonNull CruxDataType key,
            @NonNull CruxAvgType avgType,
            @Nullable Number value,
            double defaultValue,
            double scale) {
        double val_d = (value != null) ? value.doubleValue() : defaultValue;
        dataAvgMinMaxSet.setOverride(key, avgType, val_d * scale);
    }

    /**
     * Wraps one period message in a list so that single and multi-period input share
     * addPeriodValues.
     */
    public static void addPeriodMesg(
            @NonNull DataAvgMinMaxSet dataAvgMinMaxSet,
            @NonNull ICruxFitPeriodMesg fitMesg) {

        SafeList<ICruxFitPeriodMesg> fitPeriods = new SafeList<>();
        fitPeriods.add(fitMesg);
        addPeriodValues(dataAvgMinMaxSet, fitPeriods);
    }

    /**
     * Combines one or more lap or session summaries through PeriodStats and stores the results in
     * dataAvgMinMaxSet, undoing the unit changes fillSummaryFields makes: per-minute rates become
     * per second and zone seconds become milliseconds. Any statistic that PeriodStats returns as
     * null is skipped by addValue and addScaledValue, so only zone times are forced to a value.
     */
    public static void addPeriodValues(
            @NonNull DataAvgMinMaxSet dataAvgMinMaxSet,
            @NonNull SafeList<? extends ICruxFitPeriodMesg> fitPeriods) {

        Float speedAvg = PeriodStats.avgSpeed(fitPeriods);
        Float speedMax = PeriodStats.maxSpeed(fitPeriods);
        Float distance = PeriodStats.totalDistance(fitPeriods);
        // The same average and maximum speed are stored under every speed type.
        for (CruxDataType x : SPEED_TYPES) {
            addValue(dataAvgMinMaxSet, x, CruxAvgType.AVG, speedAvg);
            addValue(dataAvgMinMaxSet, x, CruxAvgType.MAX, speedMax);
        }
        // Distance accumulated over time is set to the average speed, which fillSummaryFields
        // later reads back as the FIT average speed.
        for (CruxDataType x : DISTANCE_TYPES) {
            addValue(dataAvgMinMaxSet, x, CruxAvgType.ACCUM_OVER_TIME, speedAvg);
            addValue(dataAvgMinMaxSet, x, CruxAvgType.ACCUM, distance);
        }

        Short cadenceAvg = PeriodStats.avgCadence(fitPeriods);
        Short cadenceRunAvg = PeriodStats.avgRunningCadence(fitPeriods);
        // Bike cadence wins when present; running cadence is used only otherwise. The average also
        // fills REVS and CRANK_REVS, or REVS and RUN_STRIDES, accumulated over time, which is what
        // fillSummaryFields turns back into the FIT average cadence.
        if (cadenceAvg != null) {
            addScaledValue(dataAvgMinMaxSet,
                    CruxDataType.CADENCE,
                    CruxAvgType.AVG,
                    cadenceAvg,
                    PER_MINUTE_TO_PER_SECOND);
            addScaledValue(dataAvgMinMaxSet,
                    CruxDataType.CADENCE_BIKE,
                    CruxAvgType.AVG,
                    cadenceAvg,
                    PER_MINUTE_TO_PER_SECOND);

            // The maximum is fetched only inside this branch; a null maximum is skipped while the
            // averages above stay written.
            Short cadenceMax = PeriodStats.maxCadence(fitPeriods);
            addScaledValue(dataAvgMinMaxSet,
                    CruxDataType.CADENCE,
                    CruxAvgType.MAX,
                    cadenceMax,
                    PER_MINUTE_TO_PER_SECOND);
            addScaledValue(dataAvgMinMaxSet,
                    CruxDataType.CADENCE_BIKE,
                    CruxAvgType.MAX,
                    cadenceMax,
                    PER_MINUTE_TO_PER_SECOND);
            addScaledValue(dataAvgMinMaxSet,
                    CruxDataType.REVS,
                    CruxAvgType.ACCUM_OVER_TIME,
                    cadenceAvg,
                    PER_MINUTE_TO_PER_SECOND);
            addScaledValue(dataAvgMinMaxSet,
                    CruxDataType.CRANK_REVS,
                    CruxAvgType.ACCUM_OVER_TIME,
                    cadenceAvg,
                    PER_MINUTE_TO_PER_SECOND);
        } else if (cadenceRunAvg != null) {
            // Running cadence fills the generic CADENCE type as well as CADENCE_RUN, mirroring the
            // bike branch.
            addScaledValue(dataAvgMinMaxSet,
                    CruxDataType.CADENCE,
                    CruxAvgType.AVG,
                    cadenceRunAvg,
                    PER_MINUTE_TO_PER_SECOND);
            addScaledValue(dataAvgMinMaxSet,
                    CruxDataType.CADENCE_RUN,
                    CruxAvgType.AVG,
                    cadenceRunAvg,
                    PER_MINUTE_TO_PER_SECOND);

            Short cadenceRunMax = PeriodStats.maxRunningCadence(fitPeriods);
            addScaledValue(dataAvgMinMaxSet,
                    CruxDataType.CADENCE,
                    CruxAvgType.MAX,
                    cadenceRunMax,
                    PER_MINUTE_TO_PER_SECOND);
            addScaledValue(dataAvgMinMaxSet,
                    CruxDataType.CADENCE_RUN,
                    CruxAvgType.MAX,
                    cadenceRunMax,
                    PER_MINUTE_TO_PER_SECOND);
            addScaledValue(dataAvgMinMaxSet,
                    CruxDataType.REVS,
                    CruxAvgType.ACCUM_OVER_TIME,
                    cadenceRunAvg,
                    PER_MINUTE_TO_PER_SECOND);
            addScaledValue(dataAvgMinMaxSet,
                    CruxDataType.RUN_STRIDES,
                    CruxAvgType.ACCUM_OVER_TIME,
                    cadenceRunAvg,
                    PER_MINUTE_TO_PER_SECOND);
        }

        // Heart beats accumulated over time are set to the average heart rate, mirroring how
        // fillSummaryFields derives the FIT average from HEART_BEATS.
        Short heartRateMin = PeriodStats.minHeartRate(fitPeriods);
        Short heartRateAvg = PeriodStats.avgHeartRate(fitPeriods);
        Short heartRateMax = PeriodStats.maxHeartRate(fitPeriods);
        addScaledValue(dataAvgMinMaxSet,
                CruxDataType.HEARTRATE,
                CruxAvgType.MIN,
                heartRateMin,
                PER_MINUTE_TO_PER_SECOND);
        addScaledValue(dataAvgMinMaxSet,
                CruxDataType.HEARTRATE,
                CruxAvgType.AVG,
                heartRateAvg,
                PER_MINUTE_TO_PER_SECOND);
        addScaledValue(dataAvgMinMaxSet,
                CruxDataType.HEART_BEATS,
                CruxAvgType.ACCUM_OVER_TIME,
                heartRateAvg,
                PER_MINUTE_TO_PER_SECOND);
        addScaledValue(dataAvgMinMaxSet,
                CruxDataType.HEARTRATE,
                CruxAvgType.MAX,
                heartRateMax,
                PER_MINUTE_TO_PER_SECOND);

        // The heart-rate zones are stored only when some period carries at least five zone
        // entries; then all five are written, 0 for a missing total, scaled from seconds to
        // milliseconds.
        if (PeriodStats.maxNumTimeInHrZone(fitPeriods) >= 5) {
            addScaledValueOrDefault(dataAvgMinMaxSet,
                    CruxDataType.TIZ_HR1,
                    CruxAvgType.ACCUM,
                    PeriodStats.totalTimeInHrZone(fitPeriods, 0),
                    0.0,
                    1000);
            addScaledValueOrDefault(dataAvgMinMaxSet,
                    CruxDataType.TIZ_HR2,
                    CruxAvgType.ACCUM,
                    PeriodStats.totalTimeInHrZone(fitPeriods, 1),
                    0.0,
                    1000);
            addScaledValueOrDefault(dataAvgMinMaxSet,
                    CruxDataType.TIZ_HR3,
                    CruxAvgType.ACCUM,
                    PeriodStats.totalTimeInHrZone(fitPeriods, 2),
                    0.0,
                    1000);
            addScaledValueOrDefault(dataAvgMinMaxSet,
                    CruxDataType.TIZ_HR4,
                    CruxAvgType.ACCUM,
                    PeriodStats.totalTimeInHrZone(fitPeriods, 3),
                    0.0,
                    1000);
            addScaledValueOrDefault(dataAvgMinMaxSet,
                    CruxDataType.TIZ_HR5,
                    CruxAvgType.ACCUM,
                    PeriodStats.totalTimeInHrZone(fitPeriods, 4),
                    0.0,
                    1000);
        }

        // Average power serves both as the AVG of the power types and as WORK accumulated over
        // time, while total work fills the WORK ACCUM entries.
        Integer powerAvg = PeriodStats.avgPower(fitPeriods);
        Integer powerMax = PeriodStats.maxPower(fitPeriods);
        Long workAccum = PeriodStats.totalWork(fitPeriods);
        for (CruxDataType x : POWER_TYPES) {
            addValue(dataAvgMinMaxSet, x, CruxAvgType.AVG, powerAvg);
            addValue(dataAvgMinMaxSet, x, CruxAvgType.MAX, powerMax);
        }
        for (CruxDataType x : WORK_TYPES) {
            addValue(dataAvgMinMaxSet, x, CruxAvgType.ACCUM_OVER_TIME, powerAvg);
            addValue(dataAvgMinMaxSet, x, CruxAvgType.ACCUM, workAccum);
        }

        Integer powerLrBalance = PeriodStats.leftRightBalance(fitPeriods);
        addValue(dataAvgMinMaxSet,
                CruxDataType.POWER_BIKE_LR_BALANCE,
                CruxAvgType.AVG,
                powerLrBalance);

        // Power zones need at least six entries; zones 7 and 8 are added only when some period
        // carries that many, so a six-zone source gets no TIZ_PWR7 or TIZ_PWR8 entry and
        // fillSummaryFields falls back to its -1 default for them.
        int maxNumPowerInZone = PeriodStats.maxNumTimeInPowerZone(fitPeriods);
        if (maxNumPowerInZone >= 6) {
            addScaledValueOrDefault(dataAvgMinMaxSet,
                    CruxDataType.TIZ_PWR1,
                    CruxAvgType.ACCUM,
                    PeriodStats.totalTimeInPowerZone(fitPeriods, 0),
                    0.0,
                    1000);
            addScaledValueOrDefault(dataAvgMinMaxSet,
                    CruxDataType.TIZ_PWR2,
                    CruxAvgType.ACCUM,
                    PeriodStats.totalTimeInPowerZone(fitPeriods, 1),
                    0.0,
                    1000);
            addScaledValueOrDefault(dataAvgMinMaxSet,
                    CruxDataType.TIZ_PWR3,
                    CruxAvgType.ACCUM,
                    PeriodStats.totalTimeInPowerZone(fitPeriods, 2),
                    0.0,
                    1000);
            addScaledValueOrDefault(dataAvgMinMaxSet,
                    CruxDataType.TIZ_PWR4,
                    CruxAvgType.ACCUM,
                    PeriodStats.totalTimeInPowerZone(fitPeriods, 3),
                    0.0,
                    1000);
            addScaledValueOrDefault(dataAvgMinMaxSet,
                    CruxDataType.TIZ_PWR5,
                    CruxAvgType.ACCUM,
                    PeriodStats.totalTimeInPowerZone(fitPeriods, 4),
                    0.0,
                    1000);
            addScaledValueOrDefault(dataAvgMinMaxSet,
                    CruxDataType.TIZ_PWR6,
                    CruxAvgType.ACCUM,
                    PeriodStats.totalTimeInPowerZone(fitPeriods, 5),
                    0.0,
                    1000);

            if (maxNumPowerInZone >= 7) {
                addScaledValueOrDefault(dataAvgMinMaxSet,
                        CruxDataType.TIZ_PWR7,
                        CruxAvgType.ACCUM,
                        PeriodStats.totalTimeInPowerZone(fitPeriods, 6),
                        0.0,
                        1000);

                if (maxNumPowerInZone >= 8) {
                    addScaledValueOrDefault(dataAvgMinMaxSet,
                            CruxDataType.TIZ_PWR8,
                            CruxAvgType.ACCUM,
                            PeriodStats.totalTimeInPowerZone(fitPeriods, 7),
                            0.0,
                            1000);
                }
            }
        }

        // Altitude and grade statistics are copied to every type in their arrays.
        Float altitudeMin = PeriodStats.minAltitude(fitPeriods);
        Float altitudeAvg = PeriodStats.avgAltitude(fitPeriods);
        Float altitudeMax = PeriodStats.maxAltitude(fitPeriods);
        for (CruxDataType x : ELEVATION_TYPES) {
            addValue(dataAvgMinMaxSet, x, CruxAvgType.MIN, altitudeMin);
            addValue(dataAvgMinMaxSet, x, CruxAvgType.AVG, altitudeAvg);
            addValue(dataAvgMinMaxSet, x, CruxAvgType.MAX, altitudeMax);
        }

        // The FIT maximum negative grade becomes the MIN entry and the maximum positive grade the
        // MAX entry, the reverse of the mapping in fillSummaryFields.
        Float gradeMin = PeriodStats.maxNegGrade(fitPeriods);
        Float gradeAvg = PeriodStats.avgGrade(fitPeriods);
        Float gradeMax = PeriodStats.maxPosGrade(fitPeriods);
        for (CruxDataType x : GRADE_TYPES) {
            addValue(dataAvgMinMaxSet, x, CruxAvgType.MIN, gradeMin);
            addValue(dataAvgMinMaxSet, x, CruxAvgType.AVG, gradeAvg);
            addValue(dataAvgMinMaxSet, x, CruxAvgType.MAX, gradeMax);
        }

        // Assume sensor ID of 0 for single value
        addValue(dataAvgMinMaxSet,
                CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION,
                CruxAvgType.AVG,
                PeriodStats.avgTotalHemoglobinConc(fitPeriods, 0));
        addValue(dataAvgMinMaxSet,
                CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION,
                CruxAvgType.MAX,
                PeriodStats.maxTotalHemoglobinConc(fitPeriods, 0));
        addValue(dataAvgMinMaxSet,
                CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION,
                CruxAvgType.MIN,
                PeriodStats.minTotalHemoglobinConc(fitPeriods, 0));

        // Assume sensor ID of 0 for single value
        addValue(dataAvgMinMaxSet,
                CruxDataType.HEMOGLOBIN_SATURATED_PERCENT,
                CruxAvgType.AVG,
                PeriodStats.avgSaturatedHemoglobinPercent(fitPeriods, 0));
        addValue(dataAvgMinMaxSet,
                CruxDataType.HEMOGLOBIN_SATURATED_PERCENT,
                CruxAvgType.MAX,
                PeriodStats.maxSaturatedHemoglobinPercent(fitPeriods, 0));
        addValue(dataAvgMinMaxSet,
                CruxDataType.HEMOGLOBIN_SATURATED_PERCENT,
                CruxAvgType.MIN,
                PeriodStats.minSaturatedHemoglobinPercent(fitPeriods, 0));

        // Calories, normalized power and temperature each go to a single type; normalized power is
        // stored as LAST, the same average type fillSummaryFields reads it with.
        addValue(dataAvgMinMaxSet,
                CruxDataType.CALORIES,
                CruxAvgType.ACCUM,
                PeriodStats.totalCalories(fitPeriods));

        addValue(dataAvgMinMaxSet,
                CruxDataType.POWER_BIKE_NP,
                CruxAvgType.LAST,
                PeriodStats.normalizedPower(fitPeriods));

        addValue(dataAvgMinMaxSet,
                CruxDataType.TEMPERATURE,
                CruxAvgType.AVG,
                PeriodStats.avgTemperature(fitPeriods));
        addValue(dataAvgMinMaxSet,
                CruxDataType.TEMPERATURE,
                CruxAvgType.MAX,
                PeriodStats.maxTemperature(fitPeriods));

        // Total ascent and total descent are each copied to every type in their array.
        Integer elevationGain = PeriodStats.totalAscent(fitPeriods);
        for (CruxDataType x : ASCENT_TYPES) {
            addValue(dataAvgMinMaxSet,
                    x,
                    CruxAvgType.ACCUM,
                    elevationGain);
        }

        Integer elevationLoss = PeriodStats.totalDescent(fitPeriods);
        for (CruxDataType x : DESCENT_TYPES) {
            addValue(dataAvgMinMaxSet,
                    x,
                    CruxAvgType.ACCUM,
                    elevationLoss);
        }
    }

    /**
     * Wraps one session message in a list so the single-session path shares addSessionValues.
     */
    public static void addSessionMesg(
            @NonNull DataAvgMinMaxSet dataAvgMinMaxSet,
            @NonNull ICruxFitSessionMesg fitMesg) {

        SafeList<ICruxFitSessionMesg> fitSessions = new SafeList<>();
        fitSessions.add(fitMesg);
        addSessionValues(dataAvgMinMaxSet, fitSessions);
    }

    /**
     * Adds the shared period values first, then the session-only ones: training stress score,
     * intensity factor and LEV battery use, plus every entry of the time-in-zone map as an
     * accumulated value under its own data type.
     */
    public static void addSessionValues(
            @NonNull DataAvgMinMaxSet dataAvgMinMaxSet,
            @NonNull SafeList<ICruxFitSessionMesg> fitSessions) {
        addPeriodValues(dataAvgMinMaxSet, fitSessions);

        Float sessionTss = PeriodStats.trainingStressScore(fitSessions);
        addValue(dataAvgMinMaxSet,
                CruxDataType.POWER_BIKE_TSS,
                CruxAvgType.LAST,
                sessionTss);

        Float sessionIf = PeriodStats.intensityFactor(fitSessions);
        addValue(dataAvgMinMaxSet,
                CruxDataType.POWER_BIKE_IF,
                CruxAvgType.LAST,
                sessionIf);

        // LEV battery use is stored only under LEV_BATTERY_0_PERC; encodeSession later averages it
        // with LEV_BATTERY_1_PERC when both exist.
        Float levBatteryUsed = PeriodStats.levBatteryConsumption(fitSessions);
        addValue(dataAvgMinMaxSet,
                CruxDataType.LEV_BATTERY_0_PERC,
                CruxAvgType.ACCUM,
                levBatteryUsed);

        // A null map adds nothing, and null values inside it are skipped by addValue.
        Map<CruxDataType, Long> timeInZoneMap = PeriodStats.timeInZones(fitSessions);
        if (timeInZoneMap != null) {
            for (Map.Entry<CruxDataType, Long> x : timeInZoneMap.entrySet()) {
                CruxDataType zoneType = x.getKey();
                Long value = x.getValue();
                addValue(dataAvgMinMaxSet,
                        zoneType,
                        CruxAvgType.ACCUM,
                        value);
            }
        }
    }

    /**
     * Round a double to a byte.
     *
     * @param value a double
     * @return a byte
     */
    private static byte roundToByte(double value) {
        // Math.round gives a long and the cast keeps only its low 8 bits, so inputs outside
        // -128..127 wrap, e.g. 200.0 becomes -56.
        return (byte) Math.round(value);
    }

    /**
     * Convert a time expressed as milliseconds since the Unix epoch to a FIT date time.
     *
     * @param timeMs the time in milliseconds
     * @return the FIT date time holding the number of seconds since the FIT epoch
     * (Dec 31, 1989 00:00:00 UTC)
     */
    @NonNull
    public static FitDateTime toFitDateTime(long timeMs) {
        long fitEpochSeconds = toFitEpochSeconds(timeMs);
        return new FitDateTime(fitEpochSeconds);
    }

    /**
     * Convert a time expressed as milliseconds since the Unix epoch to a FIT time.
     *
     * @param timeMs the time in milliseconds
     * @return the number of seconds since the FIT epoch
     * (Dec 31, 1989 00:00:00 UTC)
     */
    private static long toFitEpochSeconds(long timeMs) {
        // Subtracts the offset between the Unix epoch and the FIT epoch, then drops milliseconds;
        // Java division truncates toward zero, e.g. 631065601500 gives 1 and 631065599500 gives 0,
        // not -1.
        return (timeMs - 631065600000L) / 1000L;
    }

    /**
     * Round a double to an int.
     *
     * @param value a double
     * @return a rounded int
     */
    private static int toRoundedInt(double value) {
        // Math.round rounds halves upward, e.g. 2.5 becomes 3 and -2.5 becomes -2.
        return (int) Math.round(value);
    }

    /**
     * Round a double to a Short.
     *
     * @param value a double
     * @return a short
     */
    private static short roundToShort(double value) {
        // The long from Math.round is cast to short, which keeps its low 16 bits, so 40000.0 wraps
        // to -25536.
        return (short) Math.round(value);
    }

    /**
     * Round and bound a double to a Short.
     *
     * @param value a double
     * @return a short
     */
    private static short roundClampToShort(double value, int min, int max) {
        // Rounds first and then clamps the short result to min..max, e.g. 270.0 with 0..255 gives
        // 255 and -3.0 gives 0.
        short shortValue = roundToShort(value);
        shortValue = (short) MathUtils.clampInt(shortValue, min, max);
        return shortValue;
    }

    /**
     * Round a degree represented as a double to a binary angle integer.
     *
     * @param degrees the angle in degrees.
     * @return the angle represented as a rounded binary angle integer.
     */
    public static int roundCoordinate(double degrees) {
        // The angle is wrapped to a signed range before conversion to binary angle units, then
        // rounded to the nearest int.
        return (int) Math.round(Angle.degreesToBinary(Angle.wrapToSigned(degrees)));
    }

    /**
     * Convert a percent grade represented as a Float to a Double.
     *
     * @param gradePercent the percent grade represented as a Float or null
     * @return the converted grade represented as a Double or null
     */
    @Nullable
    private static Double toNullableDouble(@Nullable Float gradePercent) {
        // Null passes through unchanged; otherwise the FIT grade percent goes through
        // Angle.fromGradePercent, while encodeInstantRecord applies Angle.toGradePercent when
        // writing grade back out.
        return (gradePercent == null)
                ? null
                : Angle.fromGradePercent(gradePercent);
    }

    /**
     * Turns one swim-length message into a sample at timeMs whose quality flag is always true.
     * Length type code 1 marks an active length: its whole elapsed time counts as active swim time
     * with 0 idle, while any other code puts the whole time into idle.
     */
    @NonNull
    public static SampleGen createLengthSample(
            @NonNull ICruxFitLengthMesg fitMesg,
            long timeMs,
            int sessionIndex,
            int altitudeInterval) {
        SampleGen sample = new SampleGen(timeMs, sessionIndex, altitudeInterval, true);

        int lengthType = fitMesg.getLengthTypeCode();

        boolean activeLength = (lengthType == 1);
        double active = (activeLength) ? 1.0 : 0.0;
        sample.putValue(CruxDataType.LENGTH_ACTIVE_INDEX, active);

        // A missing elapsed time is logged and treated as 0, which also gives the distance scaling
        // below a value to unbox. Seconds become milliseconds with truncation, e.g. 32.5 s gives
        // 32500 ms.
        Float totalTimeSec = fitMesg.getTotalElapsedTime();
        {
            if (totalTimeSec == null) {
                Log2.error(TAG, "createStdSample no totalElapsedTimeSec");
                totalTimeSec = 0.0f;
            }
            long totalTimeMs = (long) (totalTimeSec * 1000);
            sample.putValue(CruxDataType.DURATION_TOTAL, totalTimeMs);

            if (activeLength) {
                sample.putValue(CruxDataType.DURATION_SWIM_ACTIVE, totalTimeMs);
                sample.putValue(CruxDataType.DURATION_SWIM_IDLE, 0.0);
            } else {
                sample.putValue(CruxDataType.DURATION_SWIM_ACTIVE, 0.0);
                sample.putValue(CruxDataType.DURATION_SWIM_IDLE, totalTimeMs);
            }
        }

        {
            // Stroke rate arrives per minute and is stored per second, e.g. 30 strokes per minute
            // becomes 0.5.
            Short swimStrokeRatePm = fitMesg.getAvgSwimmingCadence();
            sample.setScaledValue(CruxDataType.SWIM_STROKE_RATE, swimStrokeRatePm, PER_MINUTE_TO_PER_SECOND);
        }

        {
            Integer swimStrokes = fitMesg.getTotalStrokes();
            sample.setValue(CruxDataType.SWIM_STROKES, swimStrokes);
        }

        {
            // Distance is derived as average speed times elapsed seconds, e.g. 1.25 m/s over 32.5
            // s gives 40.625 m.
            Float speedMs = fitMesg.getAvgSpeed();
            sample.setValue(CruxDataType.SPEED, speedMs);
            sample.setScaledValue(CruxDataType.DISTANCE, speedMs, totalTimeSec.floatValue());
        }

        return sample;
    }

    /**
     * Converts one FIT record message into a sample at timeMs, copying each field into its
     * CruxDataType counterparts. Heart rate and cadence are scaled from per minute to per second,
     * and the single FIT cadence is copied into the generic, bike and run cadence types alike.
     */
    @NonNull
    public static SampleGen createRecordSample(
            @NonNull ICruxFitRecordMesg fitMesg,
            long timeMs,
            int sessionIndex,
            int altitudeInterval,
            boolean passesQualityCheck) {
        SampleGen sample = new SampleGen(timeMs, sessionIndex, altitudeInterval, passesQualityCheck);

        {
            // A position is stored only when both latitude and longitude exist; binary angle units
            // are converted to degrees.
            Integer latCall = fitMesg.getPositionLat();
            Integer lonCall = fitMesg.getPositionLong();
            if ((latCall != null) && (lonCall != null)) {
                double lat = Angle.binaryToDegrees(latCall);
                double lon = Angle.binaryToDegrees(lonCall);
                for (CruxDataType latType : LAT_TYPES) {
                    sample.putValue(latType, lat);
                }
                for (CruxDataType lonType : LON_TYPES) {
                    sample.putValue(lonType, lon);
                }
            }
        }

        {
            Short horAcc = fitMesg.getGpsAccuracy();
            for (CruxDataType x : HOR_ACC_TYPES) {
                sample.setValue(x, horAcc);
            }
        }

        {
            // Grade goes through toNullableDouble, so a missing FIT grade stays null for every
            // grade type.
            Double gradePercent = toNullableDouble(fitMesg.getGrade());
            for (CruxDataType x : GRADE_TYPES) {
                sample.setValue(x, gradePercent);
            }
        }

        {
            Float elevationM = fitMesg.getAltitude();
            for (CruxDataType elevation : ELEVATION_TYPES) {
                sample.setValue(elevation, elevationM);
            }
        }

        {
            Short heartRateBpm = fitMesg.getHeartRate();
            sample.setScaledValue(CruxDataType.HEARTRATE, heartRateBpm, PER_MINUTE_TO_PER_SECOND);
        }

        {
            Short cadencePm = fitMesg.getCadence();
            sample.setScaledValue(CruxDataType.CADENCE, cadencePm, PER_MINUTE_TO_PER_SECOND);
            sample.setScaledValue(CruxDataType.CADENCE_BIKE, cadencePm, PER_MINUTE_TO_PER_SECOND);
            sample.setScaledValue(CruxDataType.CADENCE_RUN, cadencePm, PER_MINUTE_TO_PER_SECOND);
        }

        {
            Float speedMs = fitMesg.getSpeed();
            for (CruxDataType x : SPEED_TYPES) {
                sample.setValue(x, speedMs);
            }
        }

        {
            Float distanceM = fitMesg.getDistance();
            for (CruxDataType x : DISTANCE_TYPES) {
                sample.setValue(x, distanceM);
            }
        }

        {
            // The FIT value is divided by 10 to get centimeters.
            Float verticalOscillationMm = fitMesg.getVerticalOscillation();
            Float verticalOscillationCm = (verticalOscillationMm == null)
                    ? null
                    : (verticalOscillationMm / 10.0f);
            sample.setValue(CruxDataType.MA_VERT_OCS_CM, verticalOscillationCm);
        }

        {
            Float stanceTimeMs = fitMesg.getStanceTime();
            sample.setValue(CruxDataType.MA_GCT_MS, stanceTimeMs);
        }

        {
            // Running smoothness is read through a custom field extractor and written only when
            // present.
            Integer runningSmoothPct = CruxFitFields.RecordFields.RunningSmoothnessField
                    .extractRunningSmoothness(fitMesg);
            if (runningSmoothPct != null) {
                sample.setValue(CruxDataType.MA_SMOOTHNESS, runningSmoothPct);
            }
        }

        {
            // The same FIT power is copied to every power type.
            Integer fitPowerWatts = fitMesg.getPower();
            for (CruxDataType x : POWER_TYPES) {
                sample.setValue(x, fitPowerWatts);
            }
        }

        {
            Short fitPowerBalancePct = fitMesg.getLeftRightBalance();
            sample.setValue(CruxDataType.POWER_BIKE_LR_BALANCE, fitPowerBalancePct);
        }
        {
            Float fitSmoothnessCombined = fitMesg.getCombinedPedalSmoothness();
            sample.setValue(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, fitSmoothnessCombined);
        }
        {
            Float fitSmoothnessLeft = fitMesg.getLeftPedalSmoothness();
            sample.setValue(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_LEFT, fitSmoothnessLeft);
        }
        {
            Float fitSmoothnessRight = fitMesg.getRightPedalSmoothness();
            sample.setValue(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT, fitSmoothnessRight);
        }
        {
            Float fitTorqueLeft = fitMesg.getLeftTorqueEffectiveness();
            sample.setValue(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, fitTorqueLeft);
        }
        {
            Float fitTorqueRight = fitMesg.getRightTorqueEffectiveness();
            sample.setValue(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT, fitTorqueRight);
        }

        {
            Float totalHbConcentration = fitMesg.getTotalHemoglobinConc();
            Float percentHbSaturated = fitMesg.getSaturatedHemoglobinPercent();
            sample.setValue(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, totalHbConcentration);
            sample.setValue(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, percentHbSaturated);
        }

        {
            Byte temperatureC = fitMesg.getTemperature();
            sample.setValue(CruxDataType.TEMPERATURE, temperatureC);
        }

        {
            Float remainingBattery = fitMesg.getBatterySoc();
            sample.setValue(CruxDataType.BATTERY_LOCAL, remainingBattery);
        }

        {
            Integer calories = fitMesg.getCalories();
            sample.setValue(CruxDataType.CALORIES, calories);
        }

        return sample;
    }

    /**
     * Creates a FIT activity message.
     *
     * @param lastPeriod the last period of a workout.
     * @return a ActivityMesgBase
     */
    @NonNull
    public static ActivityMesgBase encodeActivity(@NonNull StdPeriod lastPeriod) {
        // The SESSION_INDEX of the last period gives the number of sessions; when it is missing an
        // error is logged and 1 is assumed.
        Double workoutSessionCount =
                lastPeriod.getValue(CruxDataType.SESSION_INDEX);
        if (workoutSessionCount == null) {
            Log2.error(TAG, "encodeActivityMesg no workoutSessionCount");
            workoutSessionCount = 1.0;
        }

        long startTimeMs = lastPeriod.getStartTimeMs();
        long durationMs = lastPeriod.getDurationTotalMs();

        long endTimeMs = (startTimeMs + durationMs);
        FitDateTime endTimeFitDateTime = toFitDateTime(endTimeMs);

        // For activity mesg, the timestamp is the end time.
        long timestampS = endTimeFitDateTime.getTimestamp();

        // The local timestamp adds the default time zone offset at the start time.
        long currentTimeZoneOffsetMs = TimeZone.getDefault().getOffset(startTimeMs);
        // For example, an offset of 3,600,000 ms becomes 3600 s and moves the local timestamp one
        // hour past the FIT timestamp.
        long currentTimeZoneOffsetS = (currentTimeZoneOffsetMs / 1000L);
        long localTimestampS = timestampS + currentTimeZoneOffsetS;

        {
            ActivityMesgBase activityMesg = new ActivityMesgBase();

            // Holds the same value as endTimeFitDateTime.
            activityMesg.setTimestamp(toFitDateTime(endTimeMs));

            activityMesg.setLocalTimestamp(localTimestampS);

            // The stored double session index is truncated to an int.
            activityMesg.setNumSessions(workoutSessionCount.intValue());
            activityMesg.setType(MultiSportMode.MANUAL);
            activityMesg.setEvent(FitEvent.ACTIVITY);
            activityMesg.setEventType(EventType.STOP);
            // Timer time here is the total duration, whereas fillSummaryFields uses the active
            // duration for its timer time.
            activityMesg.setTotalTimerTime(
                    (durationMs) / 1000.0f);
            return activityMesg;
        }
    }

    /**
     * Valid readings become a DeveloperDataMesg and invalid ones a MesgAux; both get the reading's
     * timestamp, the first eight payload bytes, and fields holding the reading time in
     * milliseconds and the device number. The payload must hold at least eight bytes, or the copy
     * loop throws ArrayIndexOutOfBoundsException.
     */
    @NonNull
    public static EventBase encodeRawData(@NonNull SensorSource.SensorReading source) {
        if (source.isValid()) {
            DeveloperDataMesg mesg = new DeveloperDataMesg();
            mesg.setTimestamp(
                    toFitDateTime(source.getTimeMs()));

            byte[] bytes = source.getPayload();
            int deviceNumber = source.getSample().getDeviceNumber();
            for (int i = 0; i < 8; i++) {
                mesg.setDataByte(i, bytes[i]);
            }

            mesg.addField(
                    CruxFitFields.AntFields.AntTimeMsField.newValue(source.getTimeMs())
            );

            mesg.addField(
                    CruxFitFields.AntFields.AntDeviceNumField.newValue(deviceNumber)
            );
            return mesg;
        } else {
            MesgAux mesg = new MesgAux();
            mesg.setTimestamp(toFitDateTime(source.getTimeMs()));

            byte[] bytes = source.getPayload();
            int deviceNumber = source.getSample().getDeviceNumber();
            for (int i = 0; i < 8; i++) {
                mesg.setDataByte(i, bytes[i]);
            }

            mesg.addField(
                    CruxFitFields.AntFields.AntTimeMsField.newValue(source.getTimeMs())
            );

            mesg.addField(
                    CruxFitFields.AntFields.AntDeviceNumField.newValue(deviceNumber)
            );
            return mesg;
        }
    }

    /**
     * Builds a device info message for one sensor at deviceIndex. Each optional string from the
     * sensor's device information is parsed into its FIT type; a missing value is skipped silently
     * and one that fails to parse is logged as a warning and skipped, so the remaining fields are
     * still written.
     */
    @NonNull
    public static DeviceInfoMesg encodeDeviceInfo(
            long timestampMs,
            short deviceIndex,
            @NonNull WorkoutSensorSource sensorSource) {

        String name = sensorSource.getName();
        int antSensorType = sensorSource.getAntSensorType();

        Log2.verboseWithTime(TAG, "encodeDeviceInfoMesg",
                timestampMs,
                "deviceIndex=" + deviceIndex,
                "productTypeName=" + name,
                "antSensorType=" + AntSensorType.getDisplayName(antSensorType));

        DeviceInfoMesg deviceInfo = new DeviceInfoMesg();
        deviceInfo.setTimestamp(
                toFitDateTime(timestampMs));
        deviceInfo.setDeviceIndex(deviceIndex);

        // A sensor type of 65535 leaves the FIT device type unset; any other value is mapped to an
        // ANT device type.
        if (antSensorType != 65535) {
            int antDeviceType = AntSensorType.toAntDeviceType(antSensorType);
            deviceInfo.setDeviceType((short) antDeviceType);
        }

        {
            String manufacturerStr = sensorSource.getStringFor(DeviceInformation.InfoType.MANUFACTURER_NAME);
            if (manufacturerStr != null) {
                // A result of 65535 from fromKey means the manufacturer string has no FIT code, so
                // only a warning is logged.
                int manufacturerFit = CruxFitManufacturer.fromKey(manufacturerStr);
                if (manufacturerFit != 65535) {
                    Log2.verbosePair(TAG, "encodeDeviceInfoMesg manufacturer", manufacturerFit, manufacturerStr);
                    deviceInfo.setManufacturer(manufacturerFit);
                } else {
                    Log2.warn(TAG, "encodeDeviceInfoMesg manufacturer is not FIT compatible", manufacturerStr);
                }
            }
        }

        {
            String serialNumberStr = sensorSource.getStringFor(DeviceInformation.InfoType.SERIAL_NUMBER);
            if (serialNumberStr != null) {
                // The serial number must parse as a long, e.g. "12345" is written while "A1B2"
                // only logs a warning.
                Long serialNumberFit = TypeConverter.parseLong(serialNumberStr);
                if (serialNumberFit != null) {
                    Log2.verbose(TAG, "encodeDeviceInfoMesg serialNumber", serialNumberFit);
                    deviceInfo.setSerialNumber(serialNumberFit);
                } else {
                    Log2.warn(TAG, "encodeDeviceInfoMesg serialNumber is not FIT compatible",
                            serialNumberStr);
                }
            }
        }

        {
            String modelNumberStr = sensorSource.getStringFor(DeviceInformation.InfoType.MODEL_NUMBER);
            if (modelNumberStr != null) {
                Integer modelNumberFit = TypeConverter.parseInteger(modelNumberStr);
                if (modelNumberFit != null) {
                    Log2.verbose(TAG, "encodeDeviceInfoMesg modelNumber", modelNumberFit);
                    deviceInfo.setModelNumber(modelNumberFit);
                } else {
                    Log2.warn(TAG, "encodeDeviceInfoMesg modelNumber is not FIT compatible",
                            modelNumberStr);
                }
            }
        }

        {
            String swVersionStr = sensorSource.getStringFor(DeviceInformation.InfoType.SOFTWARE_REVISION);
            if (swVersionStr != null) {
                Float swVersionFit = TypeConverter.parseFloat(swVersionStr);
                if (swVersionFit != null) {
                    Log2.verbose(TAG, "encodeDeviceInfoMesg swVersion", swVersionFit);
                    deviceInfo.setSoftwareVersion(swVersionFit);
                } else {
                    Log2.warn(TAG, "encodeDeviceInfoMesg swVersion is not FIT compatible",
                            swVersionStr);
                }
            }
        }

        {
            String fitHwVersionStr = sensorSource.getStringFor(DeviceInformation.InfoType.HARDWARE_REVISION);
            if (fitHwVersionStr != null) {
                Short fitHwVersionFit = TypeConverter.parseShort(fitHwVersionStr);
                if (fitHwVersionFit != null) {
                    Log2.verbose(TAG, "encodeDeviceInfoMesg hwVersion", fitHwVersionFit);
                    deviceInfo.setHardwareVersion(fitHwVersionFit);
                } else {
                    Log2.warn(TAG, "encodeDeviceInfoMesg hwVersion is not FIT compatible",
                            fitHwVersionStr);
                }
            }
        }

        SensorProfile sensorProfile = sensorSource.getDeviceProfile();

        {
            // Battery status is written for every level except UNKNOWN.
            SpeedSensor.BatteryLevel batteryLevel = sensorProfile.getBatteryLevel();
            Log2.verbose(TAG, "encodeDeviceInfoMesg batteryLevel", batteryLevel);
            if (batteryLevel != SpeedSensor.BatteryLevel.UNKNOWN) {
                short batteryLevelFit =
                        (short) CruxFitBatteryStatus.fromBatteryLevel(batteryLevel);
                deviceInfo.setBatteryStatus(batteryLevelFit);
            }
        }

        {
            int antId = sensorSource.getDeviceNumber();
            Log2.verbose(TAG, "encodeDeviceInfoMesg antId", antId);
            // A device number of -1 leaves the ANT device number unset.
            if (antId != -1) {
                deviceInfo.setAntDeviceNumber(antId);
            }
        }

        {
            DeviceConstants.Transport networkType = sensorSource.getUnitSystem();
            Log2.verbose(TAG, "encodeDeviceInfoMesg networkType", networkType);
            // The three ANT transports also write battery voltage when known; ANT and BLE both add
            // a battery charge field for a percent in 0..100 inclusive, e.g. 100 is written while
            // -1 and 101 are not. Other transports write none of these fields.
            switch (networkType) {
                case ANT:
                case ANT_SHIMANO:
                case ANT_PIONEER: {
                    deviceInfo.setSourceType(SourceType.ANTPLUS);


                    Float batteryVolts = sensorProfile.getBatteryVoltage();
                    Log2.verbose(TAG, "encodeDeviceInfoMesg batteryVoltage", batteryVolts);
                    if (batteryVolts != null) {
                        deviceInfo.setBatteryVoltage(batteryVolts);
                    }

                    int percent = sensorProfile.getBatteryPercent();
                    Log2.verbose(TAG, "encodeDeviceInfoMesg percent", percent);
                    if ((percent >= 0) && (percent <= 100)) {
                        deviceInfo.addField(CruxFitFields.BikeFields.BatteryChargeField.newValue(percent));
                    }

                    break;
                }
                case BTLE: {
                    deviceInfo.setSourceType(SourceType.BLUETOOTH_LOW_ENERGY);

                    int percent = sensorProfile.getBatteryPercent();
                    Log2.verbose(TAG, "encodeDeviceInfoMesg percent", percent);
                    if ((percent >= 0) && (percent <= 100)) {
                        deviceInfo.addField(CruxFitFields.BikeFields.BatteryChargeField.newValue(percent));
                    }

                    break;
                }
            }
        }

        {
            deviceInfo.setProductName(name);
        }

        ValueSource.ValueSnapshot manualZeroCalibrationResult = sensorSource.getSensorInfo();
        {
            Log2.verbose(TAG, "encodeDeviceInfoMesg manualZeroCalibrationResult",
                    manualZeroCalibrationResult);
            // The A value of the sensor info snapshot is stored as the calibration offset field.
            if (manualZeroCalibrationResult != null) {
                int offset = manualZeroCalibrationResult.getValueA();
                Log2.verbose(TAG, "encodeDeviceInfoMesg torqueOffset", offset);
                deviceInfo.addField(CruxFitFields.BikeFields.CalibrationField.newValue(offset));
            }
        }

        {
            Float crankLengthMm = sensorSource.getCrankLengthMm();
            Log2.verbose(TAG, "encodeDeviceInfoMesg crankLengthMm", crankLengthMm);
            // Crank length is added as a custom field only when the sensor reports one.
            if (crankLengthMm != null) {
                deviceInfo.addField(CruxFitFields.BikeFields.CrankLengthField.newValue(crankLengthMm));
            }
        }

        return deviceInfo;
    }

    /**
     * Builds a minimal event carrying only timestamp, event and event type.
     */
    @NonNull
    public static EventMesgAccessor encodeEvent(
            long timeMs,
            @NonNull FitEvent event,
            @NonNull EventType eventType) {
        EventMesgAccessor eventMesg = new EventMesgAccessor();
        eventMesg.setTimestamp(toFitDateTime(timeMs));
        eventMesg.setEvent(event);
        eventMesg.setEventType(eventType);
        return eventMesg;
    }

    /**
     * @param manufacturerId optional.
     * @param productId      optional.
     */
    @NonNull
    public static FileIdMesg encodeFileId(
            @Nullable Integer manufacturerId,
            @Nullable Long productId) throws FitException {
        FileIdMesg fileIdMesg = new FileIdMesg();
        fileIdMesg.setTimeCreated(toFitDateTime(TimeInstant.currentMillis()));
        fileIdMesg.setType(FileType.ACTIVITY);
        // The manufacturer defaults to 32 and is replaced only when manufacturerId is given; the
        // creation time is the current clock, not the workout time.
        fileIdMesg.setManufacturer(32);
        if (manufacturerId != null) {
            fileIdMesg.setManufacturer(manufacturerId);
        }
        if (productId != null) {
            fileIdMesg.setProduct(productId);
        }
        return fileIdMesg;
    }

    /**
     * Builds a gear change marker. gearChangeType 0 selects the front and 1 the rear event; any
     * other value leaves event and type unset but still writes the timestamp and packed data.
     */
    @NonNull
    public static EventMesgAccessor encodeGearChange(
            long timeMs,
            int gearChangeType,
            int frontGear,
            int rearGear,
            int gearRatioFront,
            int gearRatioRear) {
        EventMesgAccessor eventMesg = new EventMesgAccessor();
        eventMesg.setTimestamp(toFitDateTime(timeMs));
        switch (gearChangeType) {
            case 0: {
                eventMesg.setEvent(FitEvent.FRONT_GEAR_CHANGE);
                eventMesg.setEventType(EventType.MARKER);
                break;
            }
            case 1: {
                eventMesg.setEvent(FitEvent.REAR_GEAR_CHANGE);
                eventMesg.setEventType(EventType.MARKER);
                break;
            }
        }

        // rearGear          - bits 24:31
        // frontGear + 1     - bits 16:23
        // gearRatioRear     - bits 8:15
        // gearRatioFront + 1 - bits 0:7
        //
        // Negative values are stored as 0
        byte f1, rg1;
        // Example: frontGear 1, rearGear 5, gearRatioFront 39 and gearRatioRear 20 give f1 = 2,
        // rg1 = 5, f2 = 40 and rg2 = 20, so data = 0x05021428. The byte casts keep only the low 8
        // bits, so inputs above 255 wrap.
        f1 = (byte) (frontGear >= 0 ? (frontGear + 1) : 0);
        rg1 = (byte) Math.max(rearGear, 0);

        byte f2, rg2;
        f2 = (byte) (gearRatioFront >= 0 ? (gearRatioFront + 1) : 0);
        rg2 = (byte) Math.max(gearRatioRear, 0);

        // Resulting data field value
        long data = 0;
        data = data | ((rg1 & 0xFF) << 24);
        data = data | ((f1 & 0xFF) << 16);
        data = data | ((rg2 & 0xFF) << 8);
        data = data | (f2 & 0xFF);
        eventMesg.setData(data);

        return eventMesg;
    }

    /**
     * Sets the LAP event first, then fillSummaryFields adds the STOP type, times and statistics.
     */
    @NonNull
    public static LapMesg encodeLap(@NonNull StdPeriod lapPeriod) throws FitException {
        LapMesg lapMesg = new LapMesg();
        lapMesg.setEvent(FitEvent.LAP);
        fillSummaryFields(lapPeriod, lapMesg);
        return lapMesg;
    }

    /**
     * Builds a user marker event carrying the travel assist level as a custom field.
     */
    @NonNull
    public static EventMesgAccessor encodeUserMarker(long timeMs, int assistLevel) {
        EventMesgAccessor eventMesg = new EventMesgAccessor();
        eventMesg.setTimestamp(toFitDateTime(timeMs));
        eventMesg.setEvent(FitEvent.USER_MARKER);
        eventMesg.setEventType(EventType.MARKER);
        eventMesg.addField(CruxFitFields.TravelAssistFields.TravelAssistLevelField.newValue(assistLevel));
        return eventMesg;
    }

    /**
     * Copies one torque sample field by field onto a torque record, narrowing the torque value to
     * float.
     */
    public static TorqueRecordMesg encodeTorque(@NonNull AntSensor.Data source) {
        TorqueRecordMesg mesg = new TorqueRecordMesg();
        mesg.setTimestamp(toFitDateTime(source.getTimeMs()));
        mesg.setSequence(source.getSequence());
        mesg.setAngle(source.getAngle());
        mesg.setForce(source.getForce());
        mesg.setTorque((float) source.getTorqueNm());
        mesg.setCadence(source.getCadenceRpm());
        mesg.setEfficiency(source.getEfficiencyPercent());
        return mesg;
    }

    /**
     * Encodes a record from a track point. When gpsValid is false a PausedRecordMesg is created.
     */
    @NonNull
    public static RecordMesg encodeInstantRecord(
            long timeMs,
            @NonNull CruxDataTypeProviderInstant trackPoint,
            boolean gpsValid) {
        // Only the message class depends on gpsValid; every field below is filled the same way for
        // both.
        RecordMesg record;
        if (gpsValid) {
            record = new RecordMesg();
        } else {
            record = new PausedRecordMesg();
        }
        record.setTimestamp(toFitDateTime(timeMs));

        {
            // Only the GPS latitude and longitude types are read; horizontal accuracy is written
            // only together with a position, rounded to a short.
            Double latDegrees = trackPoint.getValue(CruxDataType.LAT_GPS);
            Double lonDegrees = trackPoint.getValue(CruxDataType.LON_GPS);
            if ((latDegrees != null) && (lonDegrees != null)) {
                int lat = toRoundedInt(Angle.degreesToBinary(latDegrees));
                record.setPositionLat(lat);
                int lon = toRoundedInt(Angle.degreesToBinary(lonDegrees));
                record.setPositionLong(lon);

                Double accuracyM = trackPoint.getValue(CruxDataType.HOR_ACC_GPS);
                if (accuracyM != null) {
                    short accuracyMShort = roundToShort(accuracyM);
                    record.setGpsAccuracy(accuracyMShort);
                }
            }
        }

        {
            Double altitudeM = trackPoint.getValue(CruxDataType.ELEVATION);
            if (altitudeM != null) {
                record.setAltitude(
                        altitudeM.floatValue());
            }
        }

        {
            // The stored grade is converted back to a FIT grade percent.
            Double gradePercent = trackPoint.getValue(CruxDataType.GRADE);
            if (gradePercent != null) {
                record.setGrade(
                        (float) Angle.toGradePercent(gradePercent));
            }
        }

        {
            Double distanceM = trackPoint.getValue(CruxDataType.DISTANCE);
            if (distanceM != null) {
                record.setDistance(
                        distanceM.floatValue());
            }
        }

        {
            Double heartrateBps = trackPoint.getValue(CruxDataType.HEARTRATE);
            if (heartrateBps != null) {
                // Per-second heart rate becomes bpm, rounded and clamped to 0..255, e.g. 2.5 gives
                // 150 and 4.5 gives 255.
                short heartrateBpm = roundClampToShort((heartrateBps * 60.0), 0, 255);
                record.setHeartRate(heartrateBpm);
            }
        }

        {
            // Calories are truncated by intValue rather than rounded, e.g. 12.9 gives 12.
            Double caloriesCal = trackPoint.getValue(CruxDataType.CALORIES);
            if (caloriesCal != null) {
                int caloriesCal2 = caloriesCal.intValue();
                record.setCalories(caloriesCal2);
            }
        }

        // Holds the bike cadence in rpm for the power check below; it stays null when only running
        // cadence exists, so running cadence never zeroes power.
        Double cadenceRpm = null;
        {
            Double cadenceRevsPerSec = trackPoint.getValue(CruxDataType.CADENCE_BIKE);
            Double cadenceStridesPerSec = trackPoint.getValue(CruxDataType.CADENCE_RUN);
            // Bike cadence wins over running cadence; either is converted to per minute and
            // clamped to 0..254, e.g. 1.5 rev/s becomes 90.
            if (cadenceRevsPerSec != null) {
                cadenceRpm = (cadenceRevsPerSec * 60.0);
                record.setCadence(roundClampToShort(cadenceRpm, 0, 254));
            } else if (cadenceStridesPerSec != null) {
                record.setCadence(roundClampToShort((cadenceStridesPerSec * 60.0), 0, 254));
            }
        }

        {
            Double speedMs = trackPoint.getValue(CruxDataType.SPEED);
            if (speedMs != null) {
                record.setSpeed(
                        speedMs.floatValue());
            }
        }

        {
            // Centimeters are multiplied by 10 for the FIT field, the reverse of the division by
            // 10 in createRecordSample.
            Double verticalOscillationCm = trackPoint.getValue(CruxDataType.MA_VERT_OCS_CM);
            if (verticalOscillationCm != null) {
                record.setVerticalOscillation(
                        verticalOscillationCm.floatValue() * 10.0f);
            }
        }

        {
            Double stanceTimeMs = trackPoint.getValue(CruxDataType.MA_GCT_MS);
            if (stanceTimeMs != null) {
                record.setStanceTime(
                        stanceTimeMs.floatValue());
            }
        }

        {
            // Running smoothness, glucose and ascent are custom fields, each added only when its
            // value is present.
            Double runningSmoothnessFirstStridePct = trackPoint.getValue(CruxDataType.MA_SMOOTHNESS);
            if (runningSmoothnessFirstStridePct != null) {
                record.addField(
                        CruxFitFields.RecordFields.RunningSmoothnessField.newValue(runningSmoothnessFirstStridePct.floatValue()));
            }
        }

        {
            Double glucoseM = trackPoint.getValue(CruxDataType.GLUCOSE);
            if (glucoseM != null) {
                record.addField(CruxFitFields.RecordFields.GlucoseField.newValue(glucoseM.floatValue()));
            }
        }

        {
            Double ascentM = trackPoint.getValue(CruxDataType.ASCENT);
            if (ascentM != null) {
                record.addField(CruxFitFields.RecordFields.AscentField.newValue(ascentM.floatValue()));
            }
        }

        {
            // Power and every balance, pedal smoothness and torque effectiveness field are written
            // only when bike power exists. Example: 180 W at a bike cadence of 4 rpm is written as
            // 0 W, while 180 W at 6 rpm stays 180.
            Double powerWatts = trackPoint.getValue(CruxDataType.POWER_BIKE);
            if (powerWatts != null) {
                if ((cadenceRpm != null) && (cadenceRpm <= 5.0)) {
                    // Power is recorded as zero at a bike cadence of 5 rpm or less.
                    Log2.verboseTwoValues(TAG, "encodeRecordMesg zeroing power", powerWatts, "low cadence", cadenceRpm);
                    powerWatts = 0.0;
                }
                record.setPower(toRoundedInt(powerWatts));

                Double balancePct = trackPoint.getValue(CruxDataType.POWER_BIKE_LR_BALANCE);
                if (balancePct != null) {
                    record.setLeftRightBalance(roundToShort(balancePct));
                }

                Double pedSmooth = trackPoint.getValue(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED);
                if (pedSmooth != null) {
                    record.setCombinedPedalSmoothness(pedSmooth.floatValue());
                }

                Double pedSmoothL = trackPoint.getValue(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_LEFT);
                if (pedSmoothL != null) {
                    record.setLeftPedalSmoothness(pedSmoothL.floatValue());
                }

                Double pedSmoothR = trackPoint.getValue(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT);
                if (pedSmoothR != null) {
                    record.setRightPedalSmoothness(pedSmoothR.floatValue());
                }

                Double torqueEffectL = trackPoint.getValue(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT);
                if (torqueEffectL != null) {
                    record.setLeftTorqueEffectiveness(torqueEffectL.floatValue());
                }

                Double torqueEffectR = trackPoint.getValue(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT);
                if (torqueEffectR != null) {
                    record.setRightTorqueEffectiveness(torqueEffectR.floatValue());
                }
            }
        }

        {
            // Total concentration and saturation are checked independently, so either can be
            // written without the other.
            Double hbConcg_dl = trackPoint.getValue(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION);
            Double hemoglobinSaturation = trackPoint.getValue(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT);
            if (hbConcg_dl != null) {
                record.setTotalHemoglobinConc(hbConcg_dl.floatValue());
            }
            if (hemoglobinSaturation != null) {
                record.setSaturatedHemoglobinPercent(hemoglobinSaturation.floatValue());
            }
        }


        {
            // Temperature is rounded to a byte, e.g. 21.6 becomes 22.
            Double temperatureC = trackPoint.getValue(CruxDataType.TEMPERATURE);
            if (temperatureC != null) {
                record.setTemperature(roundToByte(temperatureC));
            }
        }

        {
            Double batteryPercent = trackPoint.getValue(CruxDataType.BATTERY_LOCAL);
            if (batteryPercent != null) {
                record.setBatterySoc((batteryPercent).floatValue());
            }
        }

        return record;
    }

    @NonNull
    public static RecordMesg encodeLocationRecord(
            long timeMs,
            @NonNull RoutePoint location) {
        // Builds a plain record from a route point, converting latitude and longitude from degrees
        // to binary angle units and using 0 for a missing altitude.
        RecordMesg record = new RecordMesg();
        record.setTimestamp(toFitDateTime(timeMs));

        {
            int lat = toRoundedInt(Angle.degreesToBinary(location.getLatitude()));
            record.setPositionLat(lat);
            int lon = toRoundedInt(Angle.degreesToBinary(location.getLongitude()));
            record.setPositionLong(lon);
        }

        {
            float altM = (float) location.getAltitudeOr(0.0);
            record.setAltitude(altM);
        }


        {
            float distanceM = (float) location.getFallbackAltitudeOr(0);
            record.setDistance(distanceM);
        }
        return record;
    }

    @NonNull
    public static SegmentLapMesg encodeLapSummary(
            @NonNull Segment segment,
            @NonNull SegmentResult segmentResult) {
        // Describes one segment effort: the UUID is the segment ID key, the start time and
        // timestamp come from the result's start and end instants, and elapsed time is the effort
        // time in seconds.
        SegmentLapMesg segmentLapMesg = new SegmentLapMesg();
        {
            SegmentId segId = segment.getSegmentId();
            segmentLapMesg.setUuid(segId.toKey());
            segmentLapMesg.setName(segment.getName());
            segmentLapMesg.setStartTime(
                    toFitDateTime(segmentResult.getStartTime().getEpochMillis()));
            segmentLapMesg.setTimestamp(
                    toFitDateTime(segmentResult.getEndTime().getEpochMillis()));

            segmentLapMesg.setEvent(FitEvent.LAP);
            segmentLapMesg.setEventType(EventType.STOP);

            float totalTimeSec = (float) (segmentResult.getEffortTime().toSeconds());
            segmentLapMesg.setTotalElapsedTime(totalTimeSec);
        }
        return segmentLapMesg;
    }

    @NonNull
    public static SegmentEntryMesg encodeSplitSummary(
            @NonNull SegmentId segmentId,
            @NonNull SegmentTarget target,
            @NonNull TimePeriod period) {
        // Links one split time, in seconds, and the target value to a segment through its key.
        SegmentEntryMesg segmentEntry = new SegmentEntryMesg();

        segmentEntry.setSegmentId(segmentId.toKey());
        segmentEntry.setElapsedTime((float) (period).toSeconds());
        segmentEntry.setTarget(target.getTargetValue());
        return segmentEntry;
    }

    /**
     * Encodes the session message that summarizes the workout.
     */
    @NonNull
    public static SessionMesg encodeSession(@NonNull StdPeriod period) {
        SessionMesg sessionMesg = new SessionMesg();
        sessionMesg.setEvent(FitEvent.SESSION);

        fillSummaryFields(period, sessionMesg);

        // The workout type maps to FIT sport and sub-sport codes; a code for which Sport.fromValue
        // or SubSport.fromValue returns null falls back to CYCLING or GENERIC.
        int workoutType = period.getCruxWorkoutType();
        int fitSportCode = CruxWorkoutType.getFitSportCode(workoutType);
        int fitSubSportCode = CruxWorkoutType.getFitSubSportCode(workoutType);
        Sport fitSport = Sport.fromValue((short) fitSportCode);
        SubSport fitSubSport = SubSport.fromValue((short) fitSubSportCode);

        sessionMesg.setSport(fitSport != null ? fitSport : Sport.CYCLING);
        sessionMesg.setSubSport(fitSubSport != null ? fitSubSport : SubSport.GENERIC);

        // The LAP_INDEX of the period, default 0, gives the lap count, truncated to an int.
        int lapIndex = (int) period.getValue(CruxDataType.LAP_INDEX, 0.0);
        sessionMesg.setNumLaps(lapIndex);

        int ftp = period.getFtp();
        // An FTP of -1 leaves the threshold power unset.
        if (ftp != -1) {
            sessionMesg.setThresholdPower(ftp);
        }

        Double sessionTss = period.getValue(CruxDataType.POWER_BIKE_TSS, CruxAvgType.LAST);
        if (sessionTss != null) {
            sessionMesg.setTrainingStressScore(sessionTss.floatValue());
        }

        Double sessionIf = period.getValue(CruxDataType.POWER_BIKE_IF, CruxAvgType.LAST);
        if (sessionIf != null) {
            sessionMesg.setIntensityFactor(sessionIf.floatValue());
        }

        {
            // LEV battery use averages both batteries when both exist, otherwise takes whichever
            // is present, and its absolute value is written, e.g. -12 and -8 give 10.
            Float levBatteryUsed = null;

            Double battery0 = period.getValue(CruxDataType.LEV_BATTERY_0_PERC, CruxAvgType.ACCUM);
            Double battery1 = period.getValue(CruxDataType.LEV_BATTERY_1_PERC, CruxAvgType.ACCUM);

            if ((battery0 != null) && (battery1 != null)) {
                levBatteryUsed = (float) ((battery0 + battery1) / 2.0);
            } else if (battery0 != null) {
                levBatteryUsed = battery0.floatValue();
            } else if (battery1 != null) {
                levBatteryUsed = battery1.floatValue();
            }
            if (levBatteryUsed != null) {
                sessionMesg.setLevBatteryConsumption(Math.abs(levBatteryUsed));
            }
        }

        {
            // Eight travel-assist zone times go into one array field. Null or negative entries
            // become Constants.INVALID_VALUE, and the field is added only if at least one entry is
            // valid, e.g. 300, null, 0 and five nulls write 300, INVALID, 0 and five INVALID
            // values.
            List<Double> taTimeInZone = new ArrayList<>();
            taTimeInZone.add(period.getValue(CruxDataType.TIZ_TAL_1, CruxAvgType.ACCUM));
            taTimeInZone.add(period.getValue(CruxDataType.TIZ_TAL_2, CruxAvgType.ACCUM));
            taTimeInZone.add(period.getValue(CruxDataType.TIZ_TAL_3, CruxAvgType.ACCUM));
            taTimeInZone.add(period.getValue(CruxDataType.TIZ_TAL_4, CruxAvgType.ACCUM));
            taTimeInZone.add(period.getValue(CruxDataType.TIZ_TAL_5, CruxAvgType.ACCUM));
            taTimeInZone.add(period.getValue(CruxDataType.TIZ_TAL_6, CruxAvgType.ACCUM));
            taTimeInZone.add(period.getValue(CruxDataType.TIZ_TAL_7, CruxAvgType.ACCUM));
            taTimeInZone.add(period.getValue(CruxDataType.TIZ_TAL_8, CruxAvgType.ACCUM));
            long[] taTimeInZoneArray = new long[8];
            boolean encodeTaTimeInZone = false;
            int i = 0;
            for (Double nextValue : taTimeInZone) {
                if ((nextValue != null) && !(nextValue < 0)) {
                    encodeTaTimeInZone = true;
                    taTimeInZoneArray[i] = nextValue.longValue();
                } else {
                    taTimeInZoneArray[i] = Constants.INVALID_VALUE;
                }
                i++;
            }
            if (encodeTaTimeInZone) {
                sessionMesg.addField(CruxFitFields.LevFields.TravelAssistTimeInZoneField.newValues(taTimeInZoneArray));
            }
        }

        {
            // Auto-lap mode 1 writes the lap distance in meters and mode 2 the lap duration in
            // seconds; any other mode, or a null config, adds neither field.
            CruxAutoLapCfg autoLapCfg = period.getAutoLapCfg();
            if (autoLapCfg != null) {
                int autoLapMode = autoLapCfg.getCruxAutoLapMode();
                switch (autoLapMode) {
                    case 1: {
                        int distanceToLap = autoLapCfg.getDistanceM();
                        sessionMesg.addField(CruxFitFields.LevFields.AutoLapDistanceField.newValue(distanceToLap));
                        break;
                    }
                    case 2: {
                        int durationToLap = autoLapCfg.getDurationSec();
                        sessionMesg.addField(CruxFitFields.LevFields.AutoLapDurationField.newValue(durationToLap));
                        break;
                    }
                }
            }
        }

        return sessionMesg;
    }

    @NonNull
    public static SportMesg encodeSport(int workoutType) throws FitException {
        // Uses the same workout-type mapping and the same CYCLING and GENERIC fallbacks as
        // encodeSession.
        SportMesg sportMesg = new SportMesg();
        int fitSportCode = CruxWorkoutType.getFitSportCode(workoutType);
        int fitSubSportCode = CruxWorkoutType.getFitSubSportCode(workoutType);
        Sport fitSport = Sport.fromValue((short) fitSportCode);
        SubSport fitSubSport = SubSport.fromValue((short) fitSubSportCode);
        sportMesg.setSport(fitSport != null ? fitSport : Sport.CYCLING);
        sportMesg.setSubSport(fitSubSport != null ? fitSubSport : SubSport.GENERIC);
        return sportMesg;
    }

    @NonNull
    public static EventMesgAccessor encodeTimerEvent(
            long timeMs,
            @NonNull EventType typeTimerEvent,
            @Nullable TimerTrigger timerTrigger) {
        EventMesgAccessor timerMesg = new EventMesgAccessor();
        timerMesg.setTimestamp(toFitDateTime(timeMs));
        timerMesg.setEvent(FitEvent.TIMER);
        timerMesg.setEventType(typeTimerEvent);
        // The timer trigger is written only when it is neither null nor INVALID.
        if ((timerTrigger != null) && (timerTrigger != TimerTrigger.INVALID)) {
            timerMesg.setTimerTrigger(timerTrigger);
        }
        return timerMesg;
    }

    public static ClmMessage encodeRawBytes(
            long timestampMs,
            int sourceType,
            @NonNull byte[] rawBytes
    ) {
        // Wraps raw bytes with a timestamp; the sourceType argument is stored as the device index.
        ClmMessage clmMsg = new ClmMessage();
        clmMsg.copyTimestamp(
                toFitDateTime(timestampMs));
        clmMsg.setDeviceIndex(sourceType);
        clmMsg.setClmData(rawBytes);
        return clmMsg;
    }

    @NonNull
    public static WahooIdMesg encodeFieldDescription(
            @NonNull String deviceId,
            int openSourceApiVersionNum,
            int standardWorkoutTypeInt) throws FitException {
        // Builds the ID message straight from the arguments; the workout ID receives
        // openSourceApiVersionNum and the standard workout type receives standardWorkoutTypeInt.
        WahooIdMesg deviceIdMesg = new WahooIdMesg();
        deviceIdMesg.setDeviceId(deviceId);
        deviceIdMesg.setWorkoutId(openSourceApiVersionNum);
        deviceIdMesg.setStdWorkoutType(standardWorkoutTypeInt);
        return deviceIdMesg;
    }

    @NonNull
    public static WorkoutMesg encodeTrimmedString(@NonNull String workoutName) {
        WorkoutMesg workoutMesg = new WorkoutMesg();
        // Leading and trailing whitespace is removed from the name before it is stored.
        workoutMesg.setWktName(workoutName.trim());
        return workoutMesg;
    }

    /**
     * Rewrites the 14-byte FIT file header, including its CRC, to match the current file size.
     */
    @WorkerThread
    public static boolean fixFitHeader(@NonNull File fitFpp) {
        // Overwrites the file from offset 0, where a new RandomAccessFile starts. Twelve header
        // bytes are written and fed to FitCrc, then the two CRC bytes, low byte first. Returns
        // true when every write succeeds; any IOException is logged and gives false, and the file
        // is closed in the finally block either way.
        final int MIN_HEADER_LENGTH = 12;
        final int HEADER_WITH_CRC_LENGTH = MIN_HEADER_LENGTH + 2;
        final int FILE_CRC_LENGTH = 2;
        final int MIN_PROTOCOL_VERSION = Constants.PROTOCOL_VERSION;
        final int MIN_FIT_PROFILE = 235;
        final byte[] DOT_FIT_STRING_ASCII = new byte[]{46, 70, 73, 84};

        RandomAccessFile r = null;
        try {
            r = new RandomAccessFile(fitFpp, "rw");

            long fileSize = fitFpp.length();
            // The data size excludes the header and the trailing file CRC
            long positiveDataSize = fileSize - HEADER_WITH_CRC_LENGTH - FILE_CRC_LENGTH;
            if (positiveDataSize < 0) {
                positiveDataSize = 0;
            }
            int crc = 0;

            int data = 0;
            // Write the header bytes
            for (int i = 0; i < MIN_HEADER_LENGTH; i++) {
                switch (i) {
                    case 0: {
                        // The header length, equal to HEADER_WITH_CRC_LENGTH.
                        data = 14;
                        break;
                    }
                    case 1: {
                        data = MIN_PROTOCOL_VERSION;
                        break;
                    }
                    case 2: {
                        data = MIN_FIT_PROFILE;
                        break;
                    }
                    case 3: {
                        data = 7;
                        break;
                    }
                    case 4: {
                        // Bytes 4 to 7 hold the data size little-endian, e.g. 1000 = 0x3E8 is
                        // written as E8 03 00 00.
                        data = (int) ((positiveDataSize) & 0xFF);
                        break;
                    }
                    case 5: {
                        data = (int) ((positiveDataSize >> 8) & 0xFF);
                        break;
                    }
                    case 6: {
                        data = (int) ((positiveDataSize >> 16) & 0xFF);
                        break;
                    }
                    case 7: {
                        data = (int) ((positiveDataSize >> 24) & 0xFF);
                        break;
                    }
                    case 8: {
                        // Bytes 8 to 11 copy DOT_FIT_STRING_ASCII in order.
                        data = DOT_FIT_STRING_ASCII[0];
                        break;
                    }
                    case 9: {
                        data = DOT_FIT_STRING_ASCII[1];
                        break;
                    }
                    case 10: {
                        data = DOT_FIT_STRING_ASCII[2];
                        break;
                    }
                    case 11: {
                        data = DOT_FIT_STRING_ASCII[3];
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // write(int) stores only the low 8 bits, and the same byte value is fed to the CRC
                // so the checksum matches what was written.
                r.write(data);
                crc = FitCrc.update(crc, (byte) data);
            }

            // Write CRC
            r.write(crc & 0xFF);
            // The high CRC byte follows the low one and completes the 14 header bytes.
            r.write((crc >> 8) & 0xFF);

            return true;
        } catch (IOException e) {
            Log2.errorWithThrowable(TAG, "fixHeader IOException (work)", e);
            e.printStackTrace();
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    Log2.errorWithThrowable(TAG, "fixHeader IOException (close)", e);
                    e.printStackTrace();
                }
            }
        }

        return false;
    }


    /**
     * Scales a raw value by its data type. Types 0, 1, 2, 4, 5, 7 and 15 are divided by 100
     * with integer division; type 7 first drops an offset of 20000000.
     */
    public static float normalizeScaled(int dataType, int value) {
        // Any data type not listed below returns the value unchanged as a float.
        float result = (float) value;

        switch (dataType) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5: {
                // Integer division runs before the float cast, so fractions are dropped, e.g.
                // 12345 gives 123.0, not 123.45.
                result = (float) (value / 100);
                break;
            }
            case 7: {
                int offset = 20000000;

                // The offset is removed only when the value is strictly above it, e.g. 20001234
                // gives 1234 and then 12.0, while 20000000 itself stays and gives 200000.0.
                if (value > offset) {
                    value -= offset;
                }

                result = (float) (value / 100);
                break;
            }
            case 15: {
                result = (float) (value / 100);
                break;
            }
        }

        return result;
    }

    /**
     * Starts from a base of 7 and adds one for each time-in-zone entry that is non-null and
     * non-negative, e.g. entries 1200, null and -1 give 8; a null map leaves the result at 7.
     */
    public static int countFieldsPresent(@NonNull SafeList<ICruxFitSessionMesg> fitSessions) {
        int result = 7;

        Map<CruxDataType, Long> timeInZoneMap = PeriodStats.timeInZones(fitSessions);
        if (timeInZoneMap != null) {
            for (Map.Entry<CruxDataType, Long> x : timeInZoneMap.entrySet()) {
                Long timeInZone = x.getValue();
                if ((timeInZone != null) && (timeInZone >= 0)) {
                    result += 1;
                }
            }
        }

        return result;
    }
}
