/*
 * Decodes a FIT activity file into a hierarchy of periods (workout, sessions, laps and swim
 * lengths) plus one derived sample per record message, by reacting to the per-message handlers
 * that the superclass decoding pass invokes. The first timer-start event creates the workout and
 * its first session, lap and length, and until then most handlers log and return. Session, lap and
 * length messages only fill the current period and set a pending flag; the next record or sport
 * message opens the replacement periods, so they begin at the timestamp of the following data. A
 * single running timestamp splits elapsed time into timer-running and timer-stopped durations
 * across every open period. When decoding ends, decode() stamps ids and workout type on all
 * periods and hands everything to onWorkoutReady.
 */
package app.fit.session;

import static com.ralrevio.crux.track.CruxAvgType.ACCUM;
import static com.ralrevio.crux.track.CruxAvgType.ACCUM_OVER_TIME;
import static com.ralrevio.crux.track.CruxAvgType.LAST;
import static com.ralrevio.crux.track.CruxDataType.ASCENT;
import static com.ralrevio.crux.track.CruxDataType.DESCENT;
import static com.ralrevio.crux.track.CruxDataType.DURATION_ACTIVE;
import static com.ralrevio.crux.track.CruxDataType.DURATION_SWIM_ACTIVE;
import static com.ralrevio.crux.track.CruxDataType.DURATION_SWIM_IDLE;
import static com.ralrevio.crux.track.CruxDataType.DURATION_TOTAL;
import static com.ralrevio.crux.track.CruxDataType.ELEVATION;
import static com.ralrevio.crux.track.CruxDataType.GEAR_COUNT_FRONT;
import static com.ralrevio.crux.track.CruxDataType.GEAR_COUNT_REAR;
import static com.ralrevio.crux.track.CruxDataType.GEAR_INDEX_FRONT;
import static com.ralrevio.crux.track.CruxDataType.GEAR_INDEX_REAR;
import static com.ralrevio.crux.track.CruxDataType.HEARTRATE;
import static com.ralrevio.crux.track.CruxDataType.LAP_INDEX;
import static com.ralrevio.crux.track.CruxDataType.LENGTH_ACTIVE_INDEX;
import static com.ralrevio.crux.track.CruxDataType.LENGTH_INDEX;
import static com.ralrevio.crux.track.CruxDataType.LEV_TRAVEL_ASSIST_LEVEL;
import static com.ralrevio.crux.track.CruxDataType.POWER;
import static com.ralrevio.crux.track.CruxDataType.POWER_BIKE;
import static com.ralrevio.crux.track.CruxDataType.SESSION_INDEX;
import static com.ralrevio.crux.track.CruxDataType.SPEED;
import static com.ralrevio.crux.track.CruxDataType.SWIM_STROKES;
import static com.ralrevio.crux.track.CruxDataType.VERT_SPEED;
import static com.ralrevio.crux.track.CruxDataType.WORK;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.CallSuper;
import androidx.annotation.WorkerThread;

import app.averaging.MultiWindowAverager;
import app.device.DistanceUnit;
import app.device.api.GearProvider;
import app.log.Log2;
import app.log.LogFormat;
import app.sensor.processor.DataTypeUtil;
import app.sensor.processor.PowerMetricsProcessor;
import app.units.Rate;
import app.util2.SafeList;

import com.ralrevio.crux.derived_data.processors.CruxDerivedDataProcessorAscent;
import com.ralrevio.crux.fit.ICruxFitActivityMesg;
import com.ralrevio.crux.fit.ICruxFitDeviceInfoMesg;
import com.ralrevio.crux.fit.ICruxFitEventMesg;
import com.ralrevio.crux.fit.ICruxFitHrZoneMesg;
import com.ralrevio.crux.fit.ICruxFitLapMesg;
import com.ralrevio.crux.fit.ICruxFitLengthMesg;
import com.ralrevio.crux.fit.ICruxFitPowerZoneMesg;
import com.ralrevio.crux.fit.ICruxFitRecordMesg;
import com.ralrevio.crux.fit.ICruxFitSessionMesg;
import com.ralrevio.crux.fit.ICruxFitSpeedZoneMesg;
import com.ralrevio.crux.fit.ICruxFitSportMesg;
import com.ralrevio.crux.fit.ICruxFitWahooIdMesg;
import com.ralrevio.crux.fit.ICruxFitWorkoutMesg;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses receive results through the protected on* hooks; the fields below accumulate across
 * handler calls and nothing here resets them.
 */
public class StdFitWorkoutDecoder extends FitFileDecoder {

    @NonNull
    private static final String TAG = "StdFitWorkoutDecoder";

    /**
     * Timer time from the activity message in ms; decode() only compares it against the workout's
     * own total duration and logs a mismatch.
     */
    private long totalDurationMs;

    @Nullable
    private StdPeriodGen workout;

    /**
     * Sample built from the preceding record, used as the left endpoint when integrating rates in
     * accumulateRate.
     */
    @Nullable
    private SampleGen previousSample;

    /**
     * Handler name of the last accepted timestamp, logged alongside any backwards-time warning.
     */
    @Nullable
    private String lastSource;

    /**
     * Chooses whether elapsed time counts as running or stopped time, and whether record messages
     * advance the clock at all.
     */
    private boolean timerRunning;

    private int backwardsTimeCount;

    /**
     * Number of length messages seen; if it stays zero, decode() discards every length period.
     */
    private int swimLengthCount;

    /**
     * The last element is always the current session; getLastNonNull calls rely on the
     * workout-start handler having added one.
     */
    @NonNull
    private final SafeList<StdPeriodGen> sessions = new SafeList<>();

    @NonNull
    private final SafeList<StdPeriodGen> laps = new SafeList<>();

    @NonNull
    private final SafeList<StdPeriodGen> lengths = new SafeList<>();

    @NonNull
    private final CruxDerivedDataProcessorAscent ascentProcessor = new CruxDerivedDataProcessorAscent();

    /**
     * Fed with cumulative WORK values and queried for one windowed average per entry of
     * PowerMetricsProcessor.POWER_PERIODS.
     */
    @NonNull
    private final MultiWindowAverager movingAverages = DataTypeUtil.createSampler(PowerMetricsProcessor.POWER_PERIODS);

    /**
     * Every session message so far, kept so workout totals and sessionSize can be recomputed from
     * the full set each time one arrives.
     */
    @NonNull
    private final SafeList<ICruxFitSessionMesg> sessionMesgs = new SafeList<>();

    /**
     * Replaced only by a device-info message whose device type code matches; the last such message
     * wins.
     */
    int manufacturerCode = 0xffff;

    /**
     * Zero-based index handed to onSampleReady, advanced for every record that reaches a sample,
     * active or not.
     */
    private int sampleIndex = 0;

    /**
     * Filled from the id message, or from the first device-info descriptor if still unset; becomes
     * "" in decode() when nothing supplied it.
     */
    @Nullable
    private String appToken = null;

    /**
     * -1 means no id message or setter supplied a number; decode() only warns and still builds the
     * id with it.
     */
    private int workoutNum = -1;

    @Nullable
    private String workoutName = null;

    @Nullable
    private Float poolLength;

    @Nullable
    private DistanceUnit poolLengthUnit;

    /**
     * Taken from the most recent session message; decode() also stores it as the index of the
     * workout and its sessions.
     */
    @Nullable
    private Integer thresholdPower;

    /**
     * Upper bounds appended in message order; decode() drops the array unless it has exactly 5
     * entries.
     */
    @Nullable
    private int[] hrZones = null;

    /**
     * Kept by decode() only with 6 to 8 entries.
     */
    @Nullable
    private int[] pwrZones = null;

    /**
     * Not length-checked in decode().
     */
    @Nullable
    private int[] speedZones = null;

    /**
     * Latest gear state from gear-change events, stamped onto every following record sample until
     * replaced.
     */
    @Nullable
    private GearProvider.GearStatus frontGear;

    @Nullable
    private GearProvider.GearStatus rearGear;

    // 255 means no assist level has been reported
    private int assistLevel = 255;

    /**
     * Count of fields present across all session messages; 7 is also the value reported when
     * decoding fails.
     */
    private int sessionSize = 7;

    /**
     * When set, decode() uses it instead of building an id from appToken and workoutNum.
     */
    private WorkoutId workoutIdOverride;

    /**
     * Running ascent total in metres from active samples only; written to every sample, so it
     * never decreases.
     */
    private double ascentM = 0;

    private double descentM = 0;

    /**
     * Last accepted timestamp, -1 until the first one; new periods start at it and callbacks
     * report it as the event time.
     */
    private long timeBaseMs = -1;

    /**
     * Set by a session message and consumed by flushPending, which then opens a new session, lap
     * and length.
     */
    private boolean sessionPending = false;

    private boolean lapPending = false;

    private boolean lengthPending = false;

    // ---------------------------------------------------------------------------------------------

    public StdFitWorkoutDecoder(@NonNull File file) {
        // Without streamMode the decoder works in the non-streaming mode of the superclass.
        super(file, false /* streamMode */);
    }

    public StdFitWorkoutDecoder(@NonNull File file, boolean streamMode) {
        super(file, streamMode);
    }

    // -------------------------------------------------------------------------------------------------
    // Overridables
    // -------------------------------------------------------------------------------------------------

    /**
     * Override to react when the workout is finished.
     */
    protected void onWorkoutReady(@Nullable StdPeriod workout,
                                  @NonNull List<StdPeriod> sessions,
                                  @NonNull List<StdPeriod> laps,
                                  @NonNull List<StdPeriod> lengths,
                                  @NonNull String name,
                                  @Nullable int[] hrZones,
                                  @Nullable int[] pwrZones,
                                  @Nullable int[] speedZones,
                                  int manCode,
                                  int sessionSize,
                                  @Nullable Float poolLength,
                                  @Nullable DistanceUnit poolLengthUnit) {
    }

    /**
     * Override to react when the gear changes.
     */
    protected void onGearChanged(long timeMs,
                                 @NonNull GearProvider.GearStatus status) {

    }

    /**
     * Each sample is ready to be displayed.
     */
    protected void onSampleReady(int index, @NonNull DataSnapshot sample) {
    }

    /**
     * A lap has ended.
     */
    protected void onLapEnded(long timeMs,
                              @NonNull StdPeriod lap) {
    }

    /**
     * A length has ended.
     */
    protected void onLengthEnded(long timeMs,
                                 @NonNull StdPeriodGen length) {
    }

    /**
     * The timer has been stopped.
     */
    protected void onTimerStopped(long timeMs, boolean automatic) {
    }

    /**
     * The timer has been started.
     */
    protected void onTimerStarted(long timeMs, boolean automatic) {
    }

    /**
     * The workout has started.
     */
    protected void onWorkoutStarted(long timeMs) {
    }

    /**
     * All timers have been stopped.
     */
    protected void onTimerStopAll(long timeMs) {
    }

    // -------------------------------------------------------------------------------------------------
    // FitFileDecoder Methods
    // -------------------------------------------------------------------------------------------------

    @Override
    @WorkerThread
    public boolean decode() {
        // The superclass pass invokes all the handlers below before returning.
        boolean result = super.decode();

        Log2.verboseOrError(TAG, result, "decode", LogFormat.okOrFailed(result));

        // Every path through this method calls onWorkoutReady exactly once; failure cases pass
        // empty lists, an empty name and the same defaults as the fields.
        if (!result) {
            onWorkoutReady(null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), "", null, null, null, 0xffff, 7, null, null);
            return false;
        }
        if (workout == null) {
            Log2.error(TAG, "decode no workout");
            onWorkoutReady(null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), "", null, null, null, 0xffff, 7, null, null);
            return false;
        }
        if (appToken == null) {
            Log2.warn(TAG, "decode no appToken was found");
            appToken = "";
        }
        if (workoutNum == -1) {
            Log2.warn(TAG, "decode no workoutNum was found");
        }
        if (workoutName == null) {
            Log2.warn(TAG, "decode no workoutName was found");
            workoutName = "";
        }

        // The threshold power, or -1 when no session message carried one, becomes the index of the
        // workout and of every session.
        int index = thresholdPower != null ? thresholdPower : -1;
        // A mismatch is only logged; the period durations built from timestamps are kept as they
        // are.
        if (workout.getDurationTotalMs() != totalDurationMs) {
            Log2.error(TAG, "decode TotalDuration mismatch", workout.getDurationTotalMs(), totalDurationMs);
        }

        if ((hrZones != null) && (hrZones.length != 5)) {
            Log2.error(TAG, "decode HrZones unexpected length ", hrZones.length);
            hrZones = null;
        }

        if ((pwrZones != null) && ((pwrZones.length < 6) || (pwrZones.length > 8))) {
            Log2.error(TAG, "decode PwrZones unexpected length ", pwrZones.length);
            pwrZones = null;
        }

        // Periods were created with a placeholder id of "" and 0; this replaces it on every
        // period.
        WorkoutId workoutId = workoutIdOverride != null ? workoutIdOverride : new WorkoutId(appToken, workoutNum);

        workout.setWorkoutId(workoutId);
        workout.setIndex(index);

        int workoutType = bestWorkoutType();

        Log2.v(TAG, "decode setting workout period workoutType", CruxWorkoutType.toString(workoutType));
        workout.setWorkoutType(workoutType);

        // With one session the session also takes the chosen type; with several, each keeps the
        // type set from its own session or sport message.
        if (sessions.size() == 1) {
            Log2.v(TAG, "decode setting single-session workoutType", CruxWorkoutType.toString(workoutType));
            sessions.getLastNonNull().setWorkoutType(workoutType);
        }

        for (StdPeriodGen session : sessions) {
            session.setWorkoutId(workoutId);
            session.setIndex(index);
        }
        for (StdPeriodGen lap : laps) {
            lap.setWorkoutId(workoutId);
        }
        for (StdPeriodGen length : lengths) {
            length.setWorkoutId(workoutId);
        }

        // Placeholder lengths are created at workout start and at every lap or session boundary,
        // so a file without length messages would otherwise report empty lengths; all are removed
        // and the length counter is reset to 0.
        if (swimLengthCount == 0) {
            Log2.v(TAG, "decode cleaning up length for non-swimming fit file");
            lengths.clear();
            workout.putOverride(LENGTH_INDEX, CruxAvgType.LAST, 0);
            for (StdPeriodGen session : sessions) {
                session.putOverride(LENGTH_INDEX, CruxAvgType.LAST, 0);
            }
            for (StdPeriodGen lap : laps) {
                lap.putOverride(LENGTH_INDEX, CruxAvgType.LAST, 0);
            }
        }

        // The lists passed are new ArrayLists, so a subclass that modifies them does not change
        // the decoder's own lists.
        onWorkoutReady(workout,
                new ArrayList<>(sessions),
                new ArrayList<>(laps),
                new ArrayList<>(lengths),
                workoutName,
                hrZones,
                pwrZones,
                speedZones,
                manufacturerCode,
                sessionSize,
                poolLength,
                poolLengthUnit);
        return true;
    }

    // -------------------------------------------------------------------------------------------------
    // Structure
    // -------------------------------------------------------------------------------------------------

    private void addSession(@NonNull StdPeriodGen session) {
        // Requires workout to be set, as addLast reads its counter.
        sessions.add(session);

        // The workout's SESSION_INDEX counter becomes the number of sessions; subtracting one
        // gives the new session's zero-based position, so the first session gets 0.
        double workoutIndex = addLast(workout, SESSION_INDEX, 1d);

        session.putOverride(SESSION_INDEX, CruxAvgType.LAST, workoutIndex - 1d);
        // Seeds the stroke series with 0 at the period's start time.
        session.addData(SWIM_STROKES, timeBaseMs, 0d);
    }

    private void addLap(@NonNull StdPeriodGen lap) {
        laps.add(lap);

        // Requires a current session; bumps the LAP_INDEX counters of both the session and the
        // workout before the lap receives its overrides.
        double sessionIndex = addLast(sessions.getLastNonNull(), LAP_INDEX, 1d);
        double workoutIndex = addLast(workout, LAP_INDEX, 1d);

        // The first lap of the workout gets LAP_INDEX 0, since the workout counter goes from 0 to
        // 1.
        lap.putOverride(LAP_INDEX, CruxAvgType.LAST, workoutIndex - 1d);
        lap.putOverride(SESSION_INDEX, CruxAvgType.LAST, sessionIndex - 1d);
        lap.addData(SWIM_STROKES, timeBaseMs, 0d);
    }

    /**
     * Treats the LAST value of a data type as a counter that defaults to 0; for a period holding 2
     * it stores 3 and returns 3.
     */
    private static double addLast(@NonNull StdPeriodGen period, @NonNull CruxDataType type, double value) {
        double result = period.getValue(type, LAST, 0d) + value;
        period.putOverride(type, LAST, result);
        return result;
    }

    /**
     * Same pattern on the ACCUM value, used to sum swim durations and strokes into parent periods.
     */
    private static double addAccum(@NonNull StdPeriodGen period, @NonNull CruxDataType type, double value) {
        double result = period.getValue(type, ACCUM, 0d) + value;
        period.putOverride(type, ACCUM, result);
        return result;
    }

    private void addLength(@NonNull StdPeriodGen length) {
        lengths.add(length);

        // Requires a current session and lap; three counters are advanced so the length knows its
        // position in the workout, session and lap.
        double sessionIndex = addLast(sessions.getLastNonNull(), LENGTH_INDEX, 1d);
        double lapIndex = addLast(laps.getLastNonNull(), LENGTH_INDEX, 1d);
        double workoutIndex = addLast(workout, LENGTH_INDEX, 1d);

        length.putOverride(LENGTH_INDEX, CruxAvgType.LAST, workoutIndex - 1d);
        length.putOverride(SESSION_INDEX, CruxAvgType.LAST, sessionIndex - 1d);
        length.putOverride(LAP_INDEX, CruxAvgType.LAST, lapIndex - 1d);
        length.addData(SWIM_STROKES, timeBaseMs, 0d);
    }

    // -------------------------------------------------------------------------------------------------

    private static void accumulateRate(@NonNull CruxDataType type, @Nullable SampleGen previousSample, @NonNull SampleGen sample) {
        // Only the rate types passed by onRecord reach this; any type without an accumulated
        // counterpart throws.
        CruxDataType accumType = type.getAccumType();

        if (accumType == null) {
            throw new IllegalArgumentException("Not a rate type " + type.name());
        }

        // The first record has no predecessor, so its accumulated value is left unset.
        if (previousSample == null) {
            return;
        }

        // A value already present on the record is kept rather than recomputed.
        if (sample.getValue(accumType) != null) {
            return;
        }

        Double previousRate = previousSample.getValue(type);
        Double rate = sample.getValue(type);

        if ((previousRate != null) && (rate != null)) {
            Double accum = previousSample.getValue(accumType);
            // Starts the running total at 0 and writes that 0 back onto the previous sample, so
            // both samples of the first integrated pair carry a value.
            if (accum == null) {
                accum = 0d;
                previousSample.putValue(accumType, 0d);
            }

            double dt = 0d;
            // Inactive samples add nothing, carrying the previous total forward unchanged.
            if (sample.isActive()) {
                double timeMs1 = sample.getTimeMs();
                double timeMs0 = previousSample.getTimeMs();
                // Adds the trapezoid area between the two rates over the interval between the
                // samples.
                dt = Rate.trapezoid(rate, previousRate, timeMs1 - timeMs0);
            }

            sample.putValue(accumType, accum + dt);

        } else if (previousRate != null) {
            Log2.i(TAG, "accumulateRate a rate has disappeared from the stream", type);
        }
    }

    private void accumulateAscent(@NonNull SampleGen sample) {
        Double elevationM = sample.getValue(ELEVATION);
        Double speedMps = sample.getValue(SPEED);

        // Ascent needs both elevation and speed; without either, the sample still receives the
        // unchanged running totals.
        if ((elevationM != null) && (speedMps != null)) {
            long timeMs = sample.getTimeMs();
            CruxDerivedDataProcessorAscent.CruxDerivedDataProcessorAscentResult result = ascentProcessor.calculate(timeMs, elevationM, speedMps);
            if (result != null) {
                double ascentM = this.ascentM;
                double descentM = this.descentM;
                // Only active samples grow the totals, while vertical speed is recorded for any
                // sample the processor returns a result for.
                if (sample.isActive()) {
                    ascentM += result.getDeltaAscentM();
                    descentM += result.getDeltaDescentM();
                    this.ascentM = ascentM;
                    this.descentM = descentM;
                }
                sample.putValue(VERT_SPEED, result.getVertSpeedMps());
            }
        }

        sample.putValue(ASCENT, ascentM);
        sample.putValue(DESCENT, descentM);
    }

    @SuppressWarnings("ConstantConditions")
    private void updateMovingAverages(@NonNull SampleGen sample) {
        Double work = sample.getValue(WORK);
        // Samples without WORK neither feed the averager nor receive window averages.
        if (work == null)
            return;

        long timeMs = sample.getTimeMs();
        movingAverages.addSample(timeMs, work);

        for (CruxDataType period : PowerMetricsProcessor.POWER_PERIODS) {
            int defaultValue = -1;
            // Each window yields -1 until the averager reports it ready.
            double value = movingAverages.getIfReady(ACCUM_OVER_TIME, period.getMaPeriodMs(), defaultValue);
            sample.putValue(period, value);
        }
    }

    @NonNull
    private static int[] appendValue(@Nullable int[] values, int value) {
        // Returns a new array one longer, treating null as empty; appending 7 to {3, 5} gives {3,
        // 5, 7} and leaves the input untouched.
        int[] result;
        if (values == null) {
            result = new int[]{value};
        } else {
            result = new int[values.length + 1];
            System.arraycopy(values, 0, result, 0, values.length);
            result[result.length - 1] = value;
        }
        return result;
    }

    /**
     * Runs at the start of the record and sport handlers, so periods closed by boundary messages
     * are replaced at the time of the next data rather than at the boundary itself.
     */
    private void flushPending() {
        // A pending session opens a new session, a new lap and a new length. A pending lap
        // opens a new lap and a new length. A pending length opens only a new length.
        if (sessionPending) {
            // implies lapPending and lengthPending
            closeLap(true);
            finishLength();
            if (!lapPending) {
                Log2.warn(TAG, "onRecordMesg mSessionPending without a mLapPending");
            }
        } else if (lapPending) {
            // implies lengthPending
            closeLap(false);
            finishLength();
            if (!lengthPending) {
                Log2.warn(TAG, "onRecordMesg mLapPending without a mLengthPending");
            }
        } else if (lengthPending) {
            finishLength();
        }
        // All three flags are cleared whichever branch ran.
        sessionPending = false;
        lapPending = false;
        lengthPending = false;
    }

    private void setTimeMs(@Nullable Long timeMs, @NonNull String source) {
        // A message without a timestamp leaves the clock and every duration unchanged.
        if (timeMs == null) {
            Log2.error(TAG, "setTimeMs no timeMs");
            return;
        }
        // The first timestamp becomes the base, so the first call adds a delta of 0.
        if (timeBaseMs == -1) {
            timeBaseMs = timeMs;
        }
        long dt = timeMs - timeBaseMs;
        // Backwards timestamps are counted and ignored; base and source stay as they were, so the
        // next forward timestamp is measured from the older base.
        if (dt < 0) {
            Log2.warn(TAG, "setTimeMs backwards time " + timeMs + " " + timeBaseMs, dt, source, lastSource);
            backwardsTimeCount++;
            return;
        }

        this.timeBaseMs = timeMs;
        this.lastSource = source;

        // Before the workout exists only the base moves; afterwards session and lap must exist,
        // while the length is checked for null.
        if (workout != null) {
            StdPeriodGen session = sessions.getLastNonNull();
            StdPeriodGen lap = laps.getLastNonNull();
            StdPeriodGen length = lengths.getLast();

            // With base 10000 and a new time of 12500 while the timer runs, 2500 ms go to the
            // first duration argument of each open period; with the timer stopped they go to the
            // second.
            if (timerRunning) {
                workout.updateDurations(dt, 0L);
                session.updateDurations(dt, 0L);
                lap.updateDurations(dt, 0L);
                if (length != null) {
                    length.updateDurations(dt, 0L);
                }
            } else {
                workout.updateDurations(0L, dt);
                session.updateDurations(0L, dt);
                lap.updateDurations(0L, dt);
                if (length != null) {
                    length.updateDurations(0L, dt);
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------------
    // FitFileDecoder Handlers
    // -------------------------------------------------------------------------------------------------

    @Override
    @CallSuper
    protected void onSession(@NonNull ICruxFitSessionMesg mesg) {
        // Time is updated first so the current periods are credited up to the session message.
        setTimeMs(mesg.getTimeMs(), "onSessionMesg");

        sessionMesgs.add(mesg);

        // The session's sport and sub-sport codes are mapped to a workout type, kept as the
        // fallback used by bestWorkoutType.
        int sessionType = CruxWorkoutType.fromFitSport(mesg.getSportCode(), mesg.getSubSportCode());

        Log2.d(TAG, "onSessionMesg", CruxWorkoutType.toString(sessionType));
        sessionWorkoutType = sessionType;

        thresholdPower = mesg.getThresholdPower();
        poolLength = mesg.getPoolLength();
        Short poolLengthUnitCode = mesg.getPoolLengthUnitCode();
        this.poolLengthUnit = poolLengthUnitCode != null ? DistanceUnit.fromCode(poolLengthUnitCode) : null;

        if (workout != null) {
            StdPeriodGen session = sessions.getLastNonNull();
            session.setWorkoutType(sessionType);
            // The message's values go to the current session, while the workout's values are
            // rebuilt from all session messages so far.
            StdFitUtils.addSessionMesg(session.getGenerator(), mesg);
            StdFitUtils.addSessionValues(workout.getGenerator(), sessionMesgs);
            sessionSize = StdFitUtils.countFieldsPresent(sessionMesgs);

            // The replacement session is opened lazily by flushPending.
            sessionPending = true;
        } else {
            Log2.error(TAG, "onSessionMesg mWorkout null");
        }
    }

    @Override
    @CallSuper
    protected void onSport(@NonNull ICruxFitSportMesg mesg) {

        if (workout == null) {
            Log2.error(TAG, "onSportMesg no workout");
            return;
        }
        // Flushing first means the sport type lands on the session opened by a preceding session
        // message, not on the one just closed.
        flushPending();

        int sportType = CruxWorkoutType.fromFitSport(mesg.getSportCode(), mesg.getSubSportCode());
        this.sportWorkoutType = sportType;

        Log2.v(TAG, "onSportMesg", CruxWorkoutType.toString(sportType));
        sessions.getLastNonNull().setWorkoutType(sportType);
    }

    @Override
    @CallSuper
    protected void onWahooId(@NonNull ICruxFitWahooIdMesg mesg) {
        // These values replace any given earlier through the setters or a device-info descriptor.
        String encodedDeviceId = mesg.getDeviceId();
        if (encodedDeviceId != null) {
            Log2.v(TAG, "onWahooIdMesg appToken", encodedDeviceId);
            appToken = encodedDeviceId;
        } else {
            Log2.error(TAG, "onWahooIdMesg missing appToken");
        }

        Integer workoutNum = mesg.getWorkoutId();
        if (workoutNum != null) {
            Log2.v(TAG, "onWahooIdMesg workoutNum", workoutNum);
            this.workoutNum = workoutNum;
        } else {
            Log2.error(TAG, "onWahooIdMesg missing workoutNum");
        }

        // This type takes precedence over sport and session types in bestWorkoutType.
        Integer stdWorkoutType = mesg.getStdWorkoutType();
        if (stdWorkoutType != null) {
            wahooWorkoutType = stdWorkoutType;
            Log2.v(TAG, "onWahooIdMesg", CruxWorkoutType.toString(stdWorkoutType));
        } else {
            Log2.error(TAG, "onWahooIdMesg missing stdWorkoutTypeCode");
        }
    }

    @Override
    @CallSuper
    protected void onWorkout(@NonNull ICruxFitWorkoutMesg mesg) {
        String wkName = mesg.getWktName();
        if ((wkName != null) && !wkName.isEmpty()) {
            Log2.v(TAG, "onWorkoutMesg wkName=", wkName);
            // The trimmed name is kept even when no workout exists yet, but only an existing
            // workout period gets it set as its name.
            this.workoutName = wkName.trim();

            if (workout != null) {
                workout.setName(workoutName);
            }
        } else {
            // A null or empty name leaves any earlier name in place.
            Log2.error(TAG, "onWorkoutMesg invalid wkName=", wkName);
        }
    }

    @Override
    @CallSuper
    protected void onDeviceInfo(@NonNull ICruxFitDeviceInfoMesg mesg) {
        Log2.v(TAG, "onDeviceInfoMesg");
        {
            String descriptor = mesg.getDescriptor();
            if (descriptor != null) {
                // The descriptor fills appToken only when nothing set it before; a later id
                // message still replaces it.
                if (appToken == null) {
                    appToken = descriptor;
                    Log2.v(TAG, "onDeviceInfoMesg using descriptor for deviceId", descriptor);
                } else {
                    Log2.v(TAG, "onDeviceInfoMesg descriptor", descriptor, "found, but already exists", appToken);
                }
            } else {
                Log2.v(TAG, "onDeviceInfoMesg descriptor not found");
            }
        }

        if (mesg.getAntPlusDeviceTypeCode() == 0x14) {
            this.manufacturerCode = mesg.getManufacturerCode();
        }
    }

    @Override
    @CallSuper
    protected void onRecord(@NonNull ICruxFitRecordMesg mesg, boolean active) {
        // Record messages move the clock only while the timer runs; time passed during a pause is
        // credited by the next event or boundary message.
        if (timerRunning) {
            setTimeMs(mesg.getTimeMs(), "onRecordMesg");
        }

        if (workout == null) {
            Log2.error(TAG, "onRecordMesg no workout");
            return;
        }
        {
            // A mismatch is only logged; the record's own active flag still decides aggregation
            // below.
            boolean workoutActive = timerRunning;
            boolean sampleActive = mesg.isActive();
            if (workoutActive != sampleActive) {
                Log2.warn(TAG, "onRecordMesg active mismatch workout", workoutActive, "sample", sampleActive);
            }
        }

        // Flushing before the sample is built puts the sample into the newly opened periods and
        // tags it with their indices.
        flushPending();
        {
            StdPeriodGen session = sessions.getLastNonNull();
            StdPeriodGen lap = laps.getLastNonNull();
            SampleGen sample = StdFitUtils.createRecordSample(mesg, timeBaseMs, session.getSessionIndex(), lap.getLapIndex(), timerRunning);

            if (frontGear != null) {
                sample.putValue(GEAR_INDEX_FRONT, frontGear.getCurrent());
                sample.putValue(GEAR_COUNT_FRONT, frontGear.getCount());
            }
            if (rearGear != null) {
                sample.putValue(GEAR_INDEX_REAR, rearGear.getCurrent());
                sample.putValue(GEAR_COUNT_REAR, rearGear.getCount());
            }
            // 255 is skipped because it marks no reported assist level.
            if (assistLevel != 255) {
                sample.putValue(LEV_TRAVEL_ASSIST_LEVEL, assistLevel);
            }

            // The accumulations run before updateMovingAverages, so it sees any values they add to
            // the sample.
            accumulateRate(HEARTRATE, previousSample, sample);
            accumulateRate(POWER, previousSample, sample);
            accumulateRate(POWER_BIKE, previousSample, sample);
            accumulateAscent(sample);

            updateMovingAverages(sample);

            // Only active records add to period statistics, but every record reaches onSampleReady
            // and becomes the next previousSample.
            if (mesg.isActive()) {
                workout.addDataFrom(sample);
                session.addDataFrom(sample);
                lap.addDataFrom(sample);
            }

            onSampleReady(sampleIndex++, sample);
            previousSample = sample;
        }
    }

    @Override
    @CallSuper
    protected void onLap(@NonNull ICruxFitLapMesg mesg) {
        Log2.i(TAG, "onLapMesg");

        setTimeMs(mesg.getTimeMs(), "onLapMesg");

        if (workout == null) {
            Log2.error(TAG, "onLapMesg no workout");
            return;
        }

        StdPeriodGen lap = laps.getLastNonNull();
        // The lap message's values complete the current lap; the replacement lap opens in
        // flushPending.
        StdFitUtils.addPeriodMesg(lap.getGenerator(), mesg);

        lapPending = true;

        // The callback receives the lap just completed, with the time of the lap message.
        onLapEnded(timeBaseMs, lap);
    }

    @Override
    @CallSuper
    protected void onLength(@NonNull ICruxFitLengthMesg mesg) {
        Log2.v(TAG, "onLengthMesg");

        setTimeMs(mesg.getTimeMs(), "onLengthMesg");

        if (workout == null) {
            Log2.error(TAG, "onLengthMesg no workout");
            return;
        }

        // Fills the length opened earlier by workout start or flushPending, not a new one.
        StdPeriodGen session = sessions.getLastNonNull();
        StdPeriodGen lap = laps.getLastNonNull();
        StdPeriodGen length = lengths.getLastNonNull();

        // Swim durations and active strokes are also summed into the workout and the current
        // session and lap.
        final StdPeriodGen[] periods = new StdPeriodGen[]{workout, session, lap};
        // length type code 1 is an active length
        boolean active = (mesg.getLengthTypeCode()) == 1;
        length.putOverride(LENGTH_ACTIVE_INDEX, LAST, active ? 1 : 0);

        Float lengthDurationSec = mesg.getTotalElapsedTime();
        if (lengthDurationSec != null) {
            // Seconds become milliseconds, truncated: 32.75 s gives 32750 ms; total and active
            // duration both take this value whatever the length type.
            long lengthDurationMs = (long) (lengthDurationSec * 1000);
            length.putOverride(DURATION_TOTAL, ACCUM, lengthDurationMs);
            length.putOverride(DURATION_ACTIVE, ACCUM, lengthDurationMs);
            if (active) {
                length.putOverride(DURATION_SWIM_ACTIVE, ACCUM, lengthDurationMs);
                for (final StdPeriodGen period : periods) {
                    addAccum(period, DURATION_SWIM_ACTIVE, lengthDurationMs);
                }
            } else {
                length.putOverride(DURATION_SWIM_IDLE, ACCUM, lengthDurationMs);
                for (final StdPeriodGen period : periods) {
                    addAccum(period, DURATION_SWIM_IDLE, lengthDurationMs);
                }
            }
        } else {
            Log2.error(TAG, "onLengthMesg no lengthDurationSec");
        }

        Short avgCadence = mesg.getAvgSwimmingCadence();
        if (avgCadence != null) {
            // Cadence per minute becomes strokes per second: 30 gives 0.5.
            double strokeRate = avgCadence / 60d;
            length.putOverride(CruxDataType.SWIM_STROKE_RATE, CruxAvgType.AVG, strokeRate);
            length.putOverride(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM_OVER_TIME, strokeRate);
        }

        Integer strokes = mesg.getTotalStrokes();
        // Every length stores its own stroke count, but only active lengths add strokes to the
        // parent periods.
        if (strokes != null) {
            length.putOverride(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM, strokes);
            if (active) {
                for (final StdPeriodGen period : periods) {
                    addAccum(period, SWIM_STROKES, strokes);
                }
            }
        }

        Float avgSpeed = mesg.getAvgSpeed();
        if (avgSpeed != null) {
            // The average speed serves both as speed and as the rate from which distance
            // accumulates over the length's duration.
            length.putOverride(CruxDataType.SPEED, CruxAvgType.AVG, avgSpeed);
            length.putOverride(CruxDataType.SPEED_SWIM, CruxAvgType.AVG, avgSpeed);
            length.putOverride(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, avgSpeed);
            length.putOverride(CruxDataType.DISTANCE_SWIM, CruxAvgType.ACCUM_OVER_TIME, avgSpeed);
        }

        lengthPending = true;
        // Any length message, active or not, counts toward keeping lengths in decode().
        swimLengthCount++;
        onLengthEnded(timeBaseMs, length);
    }

    private void finishLength() {

        StdPeriodGen session = sessions.getLastNonNull();
        StdPeriodGen lap = laps.getLastNonNull();
        StdPeriodGen priorLength = lengths.getLast();
        int sessionIndex = session.getSessionIndex();
        int lapIndex = lap.getLapIndex();
        // The new length takes the previous length's index plus one, or 1 if none exists.
        int lengthIndex = priorLength != null ? (priorLength.getLengthIndex()) : 0;

        // Placeholder id, replaced for every period in decode().
        WorkoutId workoutId = new WorkoutId("", 0);
        addLength(StdPeriodGen.createLength(workoutId, timeBaseMs, sessionIndex, lapIndex, lengthIndex + 1));
    }

    private void closeLap(boolean sessionEnded) {
        StdPeriodGen session = sessions.getLastNonNull();
        StdPeriodGen lap = laps.getLastNonNull();

        int sessionIndex = session.getSessionIndex();
        int lapIndex = lap.getLapIndex();

        // The lap index is advanced before the session branch, so a lap opened with a new session
        // continues the numbering: closing lap 2 of session 0 with a session end opens session 1
        // and lap 3.
        lapIndex++;

        WorkoutId workoutId = new WorkoutId("", 0);
        if (sessionEnded) {
            int workoutType = session.getCruxWorkoutType();
            // The new session inherits the closing session's workout type and uses 200 when no
            // threshold power is known.
            int sessionThresholdPower = thresholdPower != null ? thresholdPower : 200;
            addSession(StdPeriodGen.createSession(workoutId, timeBaseMs, workoutType, sessionThresholdPower, sessionIndex + 1));
            // The lap must be tagged with the new session's index, so it is read back after the
            // session is added.
            sessionIndex = sessions.getLastNonNull().getSessionIndex();
        }
        addLap(StdPeriodGen.createLap(workoutId, timeBaseMs, sessionIndex, lapIndex));
    }

    @Override
    @CallSuper
    protected void onHrZone(@NonNull ICruxFitHrZoneMesg mesg) {
        // Zones without a high bound are skipped, so later zones shift down in the array.
        Short zoneBpm = mesg.getHighBpm();
        if (zoneBpm != null) {
            hrZones = appendValue(hrZones, zoneBpm);
        }
    }

    @Override
    @CallSuper
    protected void onPowerZone(@NonNull ICruxFitPowerZoneMesg mesg) {
        Integer zone = mesg.getHighValue();
        if (zone != null) {
            pwrZones = appendValue(pwrZones, zone);
        }
    }

    @Override
    @CallSuper
    protected void onSpeedZone(@NonNull ICruxFitSpeedZoneMesg mesg) {
        Float zone = mesg.getHighValue();
        if (zone != null) {
            // The speed bound is truncated to an int: 4.9 becomes 4.
            speedZones = appendValue(speedZones, zone.intValue());
        }
    }

    @Override
    @CallSuper
    protected void onActivity(@NonNull ICruxFitActivityMesg mesg) {
        Float totalTimerTimeSec = mesg.getTotalTimerTime();
        if (totalTimerTimeSec == null) {
            return;
        }
        // Seconds become milliseconds, truncated as in onLength.
        this.totalDurationMs = (long) (totalTimerTimeSec * 1000);
        Log2.v(TAG, "onActivityMesg totalDurationMs", totalDurationMs);
    }

    @Override
    @CallSuper
    protected void onEventStart(@NonNull ICruxFitEventMesg mesg) {
        Log2.v(TAG, "onEventMesgTimerStart");

        // Time is updated before timerRunning is set, so the gap before a restart counts as
        // stopped time.
        setTimeMs(mesg.getTimeMs(), "onEventMesgTimerStart");

        WorkoutId workoutId = new WorkoutId("", 0);
        StdPeriodGen workout;
        // Later start events only resume the timer; the first creates the workout, session 0, lap
        // 0 and length 0 at the start time and reports onWorkoutStarted instead of onTimerStarted.
        if (this.workout != null) {
            // trigger code 1 is a manual (user) action
            boolean userAction = mesg.getTimerTriggerCode() == 1;
            onTimerStarted(timeBaseMs, !userAction);
        } else {
            workout = StdPeriodGen.createWorkout(workoutId, timeBaseMs, null, -1);
            this.workout = workout;

            addSession(StdPeriodGen.createSession(workoutId, timeBaseMs, null, -1, 0));
            addLap(StdPeriodGen.createLap(workoutId, timeBaseMs, 0, 0));
            addLength(StdPeriodGen.createLength(workoutId, timeBaseMs, 0, 0, 0));
            workout.addData(SWIM_STROKES, timeBaseMs, 0d);

            onWorkoutStarted(timeBaseMs);
        }
        timerRunning = true;
    }

    @Override
    @CallSuper
    protected void onEventStop(@NonNull ICruxFitEventMesg mesg) {
        Log2.v(TAG, "onEventMesgTimerStop");

        // Time is updated before timerRunning is cleared, so the interval up to the stop counts as
        // running time.
        setTimeMs(mesg.getTimeMs(), "onEventMesgTimerStop");

        if (workout == null) {
            Log2.error(TAG, "onEventMesgTimerStop no workout");
            return;
        }
        timerRunning = false;
        {
            // The stop counts as automatic unless the trigger code is the manual one.
            boolean userAction = mesg.getTimerTriggerCode() == 1;
            onTimerStopped(timeBaseMs, !userAction);
        }
    }

    @Override
    @CallSuper
    protected void onEventStopAll(@NonNull ICruxFitEventMesg mesg) {
        Log2.v(TAG, "onEventMesgTimerStopAll");

        setTimeMs(mesg.getTimeMs(), "onEventMesgTimerStopAll");
        if (workout == null) {
            Log2.error(TAG, "onEventMesgTimerStopAll no workout");
            return;
        }
        // Only notifies; timerRunning is left as it was.
        onTimerStopAll(timeBaseMs);
    }

    @Override
    @CallSuper
    protected void onEventValue(int value, @NonNull ICruxFitEventMesg mesg) {
        // Any value event replaces the assist level stamped on following records.
        assistLevel = value;
    }

    private void onFrontGearEvent(@NonNull ICruxFitEventMesg mesg, long timeMs) {
        Short gearNumber = mesg.getFrontGearNum();
        Short gear = mesg.getFrontGear();
        if ((gearNumber != null) && (gear != null)) {
            // Gear numbers are 1-based in the message and 0-based here: gear number 3 becomes
            // index 2.
            int index = gearNumber - 1;
            // The first GearStatus argument is 0 for the front gear and 1 for the rear gear.
            frontGear = new GearProvider.GearStatus(0, index, gear);
            onGearChanged(timeMs, frontGear);
        } else {
            Log2.error(TAG, "onEventMesgGearChange missing gearNumber FRONT");
        }
    }

    private void onRearGearEvent(@NonNull ICruxFitEventMesg mesg, long timeMs) {
        Short gearNumber = mesg.getRearGearNum();
        Short gear = mesg.getRearGear();
        if ((gearNumber != null) && (gear != null)) {
            int index = gearNumber - 1;
            rearGear = new GearProvider.GearStatus(1, index, gear);
            onGearChanged(timeMs, rearGear);
        } else {
            Log2.error(TAG, "onEventMesgGearChange missing gearNumber REAR");
        }
    }

    @Override
    @CallSuper
    protected void onEventCode(int data, @NonNull ICruxFitEventMesg mesg) {
        // 0 = front gear change, 1 = rear gear change
        switch (data) {
            case 0:
                // Event times come from timeBaseMs, the last accepted timestamp, not from the
                // event message itself.
                onFrontGearEvent(mesg, timeBaseMs);
                // When the other side has never been seen, it is read from the same message so
                // both gear states are filled from the first gear event.
                if (rearGear == null) {
                    onRearGearEvent(mesg, timeBaseMs);
                }
                break;
            case 1:
                onRearGearEvent(mesg, timeBaseMs);
                if (frontGear == null) {
                    onFrontGearEvent(mesg, timeBaseMs);
                }
                break;
        }
    }

    // -------------------------------------------------------------------------------------------------
    // Getters
    // -------------------------------------------------------------------------------------------------

    @Nullable
    public StdPeriodGen getWorkout() {
        // Null until the first timer-start event.
        return workout;
    }

    @Nullable
    public StdPeriod getLap(int idx) {
        return laps.get(idx);
    }

    @Nullable
    public StdPeriod getLength(int idx) {
        return lengths.get(idx);
    }

    @Nullable
    public StdPeriod getSession(int idx) {
        return sessions.get(idx);
    }

    public int getLapCount() {
        return laps.size();
    }

    /**
     * Includes placeholder lengths until decode() removes them for files without length messages.
     */
    public int getLengthCount() {
        return lengths.size();
    }

    public int getSessionCount() {
        return sessions.size();
    }

    /**
     * Number of timestamps setTimeMs rejected for running backwards.
     */
    public int getBackwardsTimeCount() {
        return backwardsTimeCount;
    }

    @Nullable
    public GearProvider.GearStatus getRearGear() {
        return rearGear;
    }

    @Nullable
    public GearProvider.GearStatus getFrontGear() {
        return frontGear;
    }

    // 47 marks a workout type that has not been set
    private int wahooWorkoutType = 47;

    /**
     * Each session message overwrites this, so the last session's type wins.
     */
    private int sessionWorkoutType = 47;

    /**
     * Each sport message overwrites this, so the last sport's type wins.
     */
    private int sportWorkoutType = 47;

    /**
     * More than one session always yields 62; otherwise the id-message type is preferred, then the
     * sport type, then the session type, and 0 if none was set; a single session with sport and
     * session types set returns the sport type.
     */
    private int bestWorkoutType() {
        if (sessions.size() > 1) {
            int multiSession = 62;
            Log2.v(TAG, "getBestWorkoutTypeForWorkout MULTISPORT");
            return multiSession;
        }
        if (wahooWorkoutType != 47) {
            Log2.v(TAG, "getBestWorkoutTypeForWorkout from WahooIdMesg", CruxWorkoutType.toString(wahooWorkoutType));
            return wahooWorkoutType;
        }
        if (sportWorkoutType != 47) {
            Log2.v(TAG, "getBestWorkoutTypeForWorkout from SportsMesg", CruxWorkoutType.toString(sportWorkoutType));
            return sportWorkoutType;
        }
        if (sessionWorkoutType != 47) {
            Log2.v(TAG, "getBestWorkoutTypeForWorkout from SessionMesg", CruxWorkoutType.toString(sessionWorkoutType));
            return sessionWorkoutType;
        }

        return 0;
    }

    // -------------------------------------------------------------------------------------------------
    // Setters
    // -------------------------------------------------------------------------------------------------

    /**
     * Optional. Provide external knowledge of workoutNum, which may be missing from {@link ICruxFitWahooIdMesg}.
     */
    public void setWorkoutNum(int workoutNum) {
        // A workout number in the id message replaces this value if the message is decoded after
        // the call.
        this.workoutNum = workoutNum;
    }

    /**
     * Optional. Provide external knowledge of appToken, which may be missing from {@link ICruxFitWahooIdMesg}.
     */
    public void setAppToken(@NonNull String appToken) {
        Log2.i(TAG, "setAppToken", appToken);
        // A token in the id message replaces this value if the message is decoded after the call.
        this.appToken = appToken;
    }

    /**
     * Optional. Provide external knowledge of the correct WorkoutId.
     */
    public void setStdWorkoutIdOverride(@NonNull WorkoutId workoutIdOverride) {
        Log2.v(TAG, "setStdWorkoutIdOverride", workoutIdOverride);
        // Once set, appToken and workoutNum no longer affect the id given to the periods.
        this.workoutIdOverride = workoutIdOverride;
    }

}
