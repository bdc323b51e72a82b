/*
 * Decodes a FIT file into a StdSessionWorkout by replaying its messages as live workout actions,
 * and reports the result to subclass hooks. decode() lets the base decoder dispatch each message
 * to the callbacks below. The first timer-start event creates the workout, and most other
 * callbacks log and drop their message until it exists. Later start and stop events pause or
 * resume the workout. Record messages become samples whose values feed workout events and
 * accumulated deltas. Lap and session messages fill totals and raise pending flags, which are
 * applied at the next record or sport message. A shared clock, currentTimeMs, only moves forwards
 * and timestamps everything.
 */
package app.fit.session;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.cloud.CloudId;
import app.config2.StdDeviceIdManager;
import app.device.api.GearProvider;
import app.log.Log2;
import app.units.Rate;
import app.util2.SafeList;
import com.ralrevio.crux.derived_data.processors.CruxDerivedDataProcessorAscent;
import com.ralrevio.crux.fit.ICruxFitActivityMesg;
import com.ralrevio.crux.fit.ICruxFitDeviceInfoMesg;
import com.ralrevio.crux.fit.ICruxFitEventMesg;
import com.ralrevio.crux.fit.ICruxFitLapMesg;
import com.ralrevio.crux.fit.ICruxFitMesg;
import com.ralrevio.crux.fit.ICruxFitRecordMesg;
import com.ralrevio.crux.fit.ICruxFitSegmentLapMesg;
import com.ralrevio.crux.fit.ICruxFitSessionMesg;
import com.ralrevio.crux.fit.ICruxFitSportMesg;
import com.ralrevio.crux.fit.ICruxFitWahooIdMesg;
import com.ralrevio.crux.fit.ICruxFitWahooSegmentLeaderboardEntryMesg;
import com.ralrevio.crux.fit.ICruxFitWorkoutMesg;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;

import java.io.File;

/**
 * Subclasses observe progress through the empty protected hooks below, which run inside the
 * synchronized callbacks on the decoding thread.
 */
public class StdFitSessionWorkoutDecoder extends FitFileDecoder {

    @NonNull
    private static final String TAG = StdFitSessionWorkoutDecoder.class.getSimpleName();

    /**
     * When true, decode() turns on committing and commits the workout synchronously before handing
     * it to onWorkoutReady.
     */
    private final boolean commitEnabled;
    /**
     * When true, decode() ends the workout live after the last message has been replayed.
     */
    private final boolean                         endWorkout;

    // INITIALIZED IN CONSTRUCTOR - PERMANENT
    @NonNull
    private final StdSessionWorkout.WorkoutConfig config;
    /**
     * Passed unchanged into the StdSessionWorkout constructor when the first timer start arrives;
     * may be null.
     */
    @Nullable
    private final CloudId cloudId;
    /**
     * Also passed unchanged to the workout constructor; may be null.
     */
    @Nullable
    private final File                            fitFolder;

    // INITIALIZED AT START - SEALED
    @Nullable
    private StdSessionWorkout workout;
    /**
     * Keeps state between calls, so it is fed every record that has both elevation and speed, in
     * record order, including paused ones.
     */
    @NonNull
    private final CruxDerivedDataProcessorAscent ascentProcessor = new CruxDerivedDataProcessorAscent();

    /**
     * 0xFF means no assist level has been seen; records carry LEV_TRAVEL_ASSIST_LEVEL only once
     * onEventValue stores another value.
     */
    private int assistLevel = 0xFF;

    // INITIALIZED WHILE PROCESSING SAMPLES
    private int    sportWorkoutType          = 47;
    /**
     * Both workout types start at 47, which bestWorkoutType treats as not reported.
     */
    private int    wahooWorkoutType          = 47;

    /**
     * Total timer time from the activity message, used only to log a mismatch against the
     * workout's own total at the end of decode().
     */
    private long   totalDurationMs;
    /**
     * Zero-based position of each record, passed to onSampleReady.
     */
    private int    sampleIndex               = 0;
    /**
     * Null until onWorkout supplies a trimmed name; used when the workout is created and pushed to
     * it if it already exists.
     */
    private String  workoutName               = null;
    /**
     * Running ascent and descent totals written into every record sample.
     */
    private double ascentM                   = 0;
    private double descentM                  = 0;
    /**
     * -1 until the first timestamp arrives; setTimeMs never moves it backwards, and the workout's
     * time source reads it under the decoder lock.
     */
    private long   currentTimeMs             = -1;
    /**
     * Counts timestamps that were earlier than the clock and therefore rejected.
     */
    private int    backwardsTimeCount;
    /**
     * checkPendingSessionLap clears both flags together.
     */
    private boolean                  sessionPending = false;    // true if a session mesg was received
    private boolean                  lapPending     = false;    // true if a lap mesg was received
    /**
     * Label of the callback that supplied the last accepted timestamp, logged when a later one
     * goes backwards.
     */
    private String                   lastSource;
    /**
     * Every session message in arrival order; the whole list is summed again into the session
     * averages whenever a new one arrives.
     */
    @NonNull
    private final SafeList<ICruxFitSessionMesg> sessionMesgs   = new SafeList<>();
    /**
     * Baseline for accumulated deltas. It is null before the first record, so the first record
     * adds events but no deltas.
     */
    @Nullable
    private       SampleGen previousSample;
    /**
     * Latest gear status from gear-change events, copied into every later record.
     */
    @Nullable
    private       GearProvider.GearStatus        rearGear;
    @Nullable
    private GearProvider.GearStatus frontGear;

    /**
     * Only stores configuration; nothing is read until decode() runs.
     */
    public StdFitSessionWorkoutDecoder(@NonNull StdSessionWorkout.WorkoutConfig config, @Nullable CloudId cloudId, @NonNull File fitFile, int defaultUnitsImperial,
                                       @Nullable File fitFolder, boolean endWorkout, boolean commitEnabled) {
        super(fitFile, false);
        this.config = config;
        this.cloudId = cloudId;
        this.fitFolder = fitFolder;
        this.commitEnabled = commitEnabled;
        this.endWorkout = endWorkout;
    }

    /**
     * Only active samples add to the totals, but paused samples still go through the processor so
     * its state follows the track. For example, with ascent at 10 m, an active sample with a 2.5 m
     * delta writes 12.5, and a paused one writes 12.5 unchanged. The totals are written even when
     * elevation or speed is missing.
     */
    private synchronized void updateAscentDescent(@NonNull SampleGen sample) {
        Double elevationM = sample.getValue(CruxDataType.ELEVATION);
        Double speedMps   = sample.getValue(CruxDataType.SPEED);

        if ((elevationM != null) && (speedMps != null)) {
            long timeMs = sample.getTimeMs();
            CruxDerivedDataProcessorAscent.CruxDerivedDataProcessorAscentResult result = ascentProcessor.calculate(timeMs, elevationM, speedMps);
            if (result != null) {
                double deltaAscentM  = 0;
                double deltaDescentM = 0;

                if (sample.isActive()) {
                    deltaAscentM  = result.getDeltaAscentM();
                    deltaDescentM = result.getDeltaDescentM();
                }

                ascentM += deltaAscentM;
                descentM += deltaDescentM;

                sample.putValue(CruxDataType.VERT_SPEED, result.getVertSpeedMps());
            }
        }

        sample.putValue(CruxDataType.ASCENT, ascentM);
        sample.putValue(CruxDataType.DESCENT, descentM);
    }

    /**
     * Runs before a record or sport message is handled, so a lap or session closes at the time of
     * the next record rather than when its message arrived. A pending session takes precedence and
     * triggers liveSession alone; a pending lap without a session triggers liveLap.
     */
    private synchronized void checkPendingSessionLap() {
        if (workout == null) {
            Log2.error(TAG, "checkPendingSessionLap no workout");
            return;
        }

        if (sessionPending) {
            workout.liveSession();

            if (!lapPending) {
                Log2.warn(TAG, "checkPendingSessionLap mSessionPending without a mLapPending");
            }
        } else {
            if (lapPending) {
                workout.liveLap();
            }
        }

        sessionPending = false;
        lapPending     = false;
    }


    /**
     * Passes the raw message on, stamped with the current clock; the message is dropped if no
     * workout exists yet.
     */
    private synchronized void forwardFitMesg(@NonNull ICruxFitMesg mesg) {
        if (workout == null) {
            Log2.error(TAG, "forwardFitMesg no workout", mesg);
            return;
        }

        workout.onFitMesg(currentTimeMs, mesg);
    }

    /**
     * Priority order: more than one lap gives 62, then the type from onWahooId, then the sport
     * type, then 0. For example, with one lap, wahooWorkoutType still 47 and a sport type already
     * set, the sport type wins.
     */
    private int bestWorkoutType() {
        // decide the best workout type to use for the whole workout
        if ((workout != null) && (workout.getLapCount() > 1)) {
            return 62;
        } else if (wahooWorkoutType != 47) {
            return wahooWorkoutType;
        } else if (sportWorkoutType != 47) {
            return sportWorkoutType;
        }
        return 0;
    }

    /**
     * Equal timestamps are accepted. For example, with the clock at 5000, a timestamp of 4800
     * gives a delta of -200, so the count rises and the clock stays at 5000; a later 6000 moves it
     * to 6000.
     */
    private synchronized void setTimeMs(@Nullable Long timeMs, @NonNull String source) {
        if (timeMs == null) {
            Log2.error(TAG, "setTimeMs no timeMs");
            return;
        }

        // The first timestamp seeds the clock, so its delta is 0 and it is accepted.
        if (currentTimeMs == -1) {
            currentTimeMs = timeMs;
        }

        long   delta = timeMs - currentTimeMs;
        if (delta < 0) {
            Log2.warn(TAG, "setTimeMs backwards time " + timeMs + " " + currentTimeMs, delta, source, lastSource);
            backwardsTimeCount++;
        } else {
            currentTimeMs = timeMs;
            lastSource    = source;
        }
    }

    //------------------------------------------------------------------------------------------
    // Callbacks
    //------------------------------------------------------------------------------------------

    @WorkerThread
    protected void onWorkoutReady(@Nullable StdSessionWorkout workout) {}

    /**
     * The pause argument of these hooks is true when the event's timer trigger code is not 1, the
     * code this class treats as a user action.
     */
    protected void onWorkoutStarted(long timeMs) {}

    protected void onTimerStarted(long timeMs, boolean pause) {}

    protected void onTimerStopped(long timeMs, boolean pause) {}

    protected void onTimerStopAll(long timeMs) {}

    protected synchronized void onLapEnded(long timeMs, @NonNull StdPeriod lap) {
    }

    /**
     * Receives the sample after gears, assist level, ascent and descent have been added, before it
     * becomes previousSample.
     */
    protected void onSampleReady(int index, @NonNull DataSnapshot sample) {}

    //------------------------------------------------------------------------------------------
    // StdFitSessionWorkoutDecoder
    //------------------------------------------------------------------------------------------

    public synchronized int getBackwardsTimeCount() {return backwardsTimeCount;}

    //------------------------------------------------------------------------------------------
    // FitFileDecoder
    //------------------------------------------------------------------------------------------

    @Override
    @WorkerThread
    public synchronized boolean decode() {
        // A base decode failure still reports to onWorkoutReady, with null.
        if (!super.decode()) {        // Will call onSession etc..
            onWorkoutReady(null);
            return false;
        }

        // Only a timer-start event creates the workout.
        if (workout == null) {        // Must receive a timer start event
            Log2.error(TAG, "decode no workout");
            onWorkoutReady(null);
            return false;
        }

        // A duration mismatch is only logged and does not fail decoding.
        if (workout.getDurationTotalMs() != totalDurationMs) {
            Log2.warn(TAG, "decode TotalDuration mismatch", workout.getDurationTotalMs(), totalDurationMs);
        }

        // The workout is ended before it is committed, and the listener receives it only after
        // both steps.
        if (endWorkout) {
            workout.liveEndWorkout(null, true);
        }

        if (commitEnabled) {
            workout.setCommitEnabled(true);
            workout.commitAllSync();
        }
        
        onWorkoutReady(workout);
        
        return true;
    }

    //------------------------------------------------------------------------------------------
    // FitFileDecoder mesg callbacks
    //------------------------------------------------------------------------------------------

    @Override
    @CallSuper
    protected synchronized void onActivity(@NonNull ICruxFitActivityMesg mesg) {
        // A missing total leaves any earlier value in place.
        Float totalTimerTimeSecs = mesg.getTotalTimerTime();
        if (totalTimerTimeSecs == null) {
            return;
        }

        // Seconds are truncated to whole milliseconds, so 3600.5 s becomes 3600500 ms.
        totalDurationMs = (long) (totalTimerTimeSecs * 1000);
        Log2.verbose(TAG, "onActivityMesg totalDurationMs", totalDurationMs);
    }

    @Override
    @CallSuper
    protected synchronized void onDeviceInfo(@NonNull ICruxFitDeviceInfoMesg mesg) {
        Log2.verbose(TAG, "onDeviceInfoMesg");

        // Messages with a missing or zero device index are skipped; only the others reach the
        // workout.
        Short deviceIndex = mesg.getDeviceIndex();
        if ((deviceIndex == null) || (deviceIndex == 0)) {
            return;
        }

        forwardFitMesg(mesg);
    }

    @Override
    @CallSuper
    protected synchronized void onEventValue(int name, @NonNull ICruxFitEventMesg mesg) {
        // The event's name value is kept as the assist level for every later record until another
        // value event arrives.
        assistLevel = name;
    }

    @Override
    @CallSuper
    protected synchronized void onEventCode(int eventType, @NonNull ICruxFitEventMesg mesg) {
        // Event type 0 updates the front gear and 1 the rear gear. The gear number is one-based,
        // so current becomes a zero-based index, and count is the highest gear number seen so far.
        // For example, rear gears 5, 8 and then 3 leave current at 2 and count at 8.
        switch(eventType) {
        case 0: {    // Front Gear
            Short gearNumber = mesg.getFrontGearNum();
            if (gearNumber == null) {
                Log2.error(TAG, "onEventMesgGearChange missing gearNumber", eventType);
                return;
            }

            int current = gearNumber - 1;
            int count   = gearNumber;

            if (frontGear != null) {
                count = Math.max(count, frontGear.getCount());
            }
            // Each event replaces the status object rather than changing it.
            frontGear = new GearProvider.GearStatus(eventType, current, count);
        }
        break;
        case 1: {
            Short gearNumber = mesg.getRearGearNum();
            if (gearNumber == null) {
                Log2.error(TAG, "onEventMesgGearChange missing gearNumber", eventType);
                return;
            }

            int current = gearNumber - 1;
            int count   = gearNumber;

            if (rearGear != null) {
                count = Math.max(count, rearGear.getCount());
            }
            rearGear = new GearProvider.GearStatus(eventType, current, count);
        }
        break;
        default:
            break;
        }
    }


    @Override
    @CallSuper
    protected synchronized void onEventStart(@NonNull ICruxFitEventMesg mesg) {
        Log2.debug(TAG, "onEventMesgTimerStart");
        setTimeMs(mesg.getTimeMs(), "onEventMesgTimerStart");

        // The first timer start creates the workout at the current clock, using the workout type
        // known at that moment; onSport and onWahooId update the type later.
        if (workout == null) {
            Log2.debug(TAG, "onEventMesgTimerStart start workout");

            // Lets the workout read the decoder clock as it advances, under the same lock the
            // callbacks hold.
            TimeStamped timeSource = new TimeStamped() {
                @Override
                public long getTimeMs() {
                    synchronized (StdFitSessionWorkoutDecoder.this) {
                        return currentTimeMs;
                    }
                }
            };

            int    workoutTypeForWorkout = bestWorkoutType();
            String token                 = StdDeviceIdManager.getInstance().getAppToken();

            workout = new StdSessionWorkout(config, cloudId, token, null, currentTimeMs, workoutTypeForWorkout, workoutName,
                                            fitFolder, null, timeSource, false, 3);

            onWorkoutStarted(currentTimeMs);
        } else {
            Log2.debug(TAG, "onEventMesgTimerStart resume workout");
            // A trigger code of 1 counts as a user action; any other code is passed on as an
            // automatic pause or resume.
            boolean user = mesg.getTimerTriggerCode() == 1;
            workout.liveResume(!user);
            onTimerStarted(currentTimeMs, !user);
        }
    }

    @Override
    @CallSuper
    protected synchronized void onEventStop(@NonNull ICruxFitEventMesg mesg) {
        Log2.debug(TAG, "onEventMesgTimerStop is a pause");
        setTimeMs(mesg.getTimeMs(), "onEventMesgTimerStop");

        // Stops that arrive before the first start are dropped.
        if (workout == null) {
            Log2.error(TAG, "onEventMesgTimerStop no workout");
            return;
        }

        boolean user = (mesg.getTimerTriggerCode() == 1);
        workout.livePause(!user);
        onTimerStopped(currentTimeMs, !user);
    }

    @Override
    @CallSuper
    protected synchronized void onEventStopAll(@NonNull ICruxFitEventMesg mesg) {
        Log2.debug(TAG, "onEventMesgTimerStopAll is a stop");
        setTimeMs(mesg.getTimeMs(), "onEventMesgTimerStopAll");

        if (workout == null) {
            Log2.error(TAG, "onEventMesgTimerStopAll no workout");
            return;
        }

        // A stop-all only notifies the hook; the workout itself is left unchanged.
        onTimerStopAll(currentTimeMs);
    }

    @Override
    @CallSuper
    protected synchronized void onLap(@NonNull ICruxFitLapMesg mesg) {
        Log2.debug(TAG, "onLapMesg");
        setTimeMs(mesg.getTimeMs(), "onLapMesg");

        if (workout == null) {
            Log2.error(TAG, "onLapMesg no workout");
            return;
        }

        // Lap totals are folded into the still-open current lap, which liveLap closes at the next
        // record. onLapEnded therefore sees the lap before it is closed.
        SessionLap lap = workout.getCurrentLap();
        StdFitUtils.addPeriodMesg(lap.getCumulative(), mesg);
        lapPending = true;

        onLapEnded(currentTimeMs, lap);
    }

    @Override
    @CallSuper
    protected synchronized void onRecord(@NonNull ICruxFitRecordMesg mesg, boolean active) {
        // Only active records advance the clock; paused records are stamped with the current
        // clock.
        if (active) {
            setTimeMs(mesg.getTimeMs(), "onRecordMesg");
        }

        if (workout == null) {
            Log2.error(TAG, "onRecordMesg no workout");
            return;
        }
        // A mismatch is only logged; the sample keeps the flag from the record.
        if (workout.isActive() != active) {
            Log2.warn(TAG, "onRecordMesg active mismatch sample=", active);
        }

        // Pending laps and sessions are applied first, so this sample belongs to the new period.
        checkPendingSessionLap();

        int          index  = sampleIndex++;
        SampleGen    sample = StdFitUtils.createRecordSample(mesg, currentTimeMs, 0, 0, active);

        if (frontGear != null) {
            sample.putValue(CruxDataType.GEAR_INDEX_FRONT, (double) frontGear.getCurrent());
            sample.putValue(CruxDataType.GEAR_COUNT_FRONT, (double) frontGear.getCount());
        }
        if (rearGear != null) {
            sample.putValue(CruxDataType.GEAR_INDEX_REAR, (double) rearGear.getCurrent());
            sample.putValue(CruxDataType.GEAR_COUNT_REAR, (double) rearGear.getCount());
        }
        if (assistLevel != 0xFF) {
            sample.putValue(CruxDataType.LEV_TRAVEL_ASSIST_LEVEL, (double) assistLevel);
        }

        updateAscentDescent(sample);

        // Accum values are skipped in the loop and reach the workout only through a rate type
        // whose getAccumType names them, so a zero rate is added to give the calories total a rate
        // entry.
        if ((sample.getValue(CruxDataType.CALORIES) != null) && (sample.getValue(CruxDataType.CALORIE_RATE) == null)) {
            sample.putValue(CruxDataType.CALORIE_RATE, 0.0);
        }

        // Each rate value becomes an event plus a delta of its accum type, each accum value is
        // skipped, and every other value becomes an event.
        for (CruxDataType dataType : sample.getDataTypes()) {
            Double value = sample.getValue(dataType);
            if (value == null) {
                Log2.error(TAG, "onRecordMesg no value", dataType);
                continue;
            }

            if (dataType.isRate()) {
                workout.addEvent(0, dataType, currentTimeMs, value);

                CruxDataType accumType = dataType.getAccumType();
                if (accumType == null) {
                    Log2.error(TAG, "onRecordMesg missing accumType for", dataType);
                } else if (previousSample == null) {    // No delta
                    ;
                } else {
                    long deltaMs = currentTimeMs - previousSample.getTimeMs();
                    // Deltas are skipped when the gap is negative or longer than 10 s. For
                    // example, a 1000 ms gap is accumulated, but a 15000 ms gap adds nothing for
                    // that step.
                    if ((deltaMs < 0) || (deltaMs > 10_000)) {
                        Log2.warn(TAG, "onRecordMesg invalid deltaMs, skip accum", deltaMs);
                    } else {
                        // The recorded accum is preferred: distance readings of 1200 and then 1205
                        // give a delta of 5. Without a baseline, continue moves straight on to the
                        // next data type, since nothing else remains for this one.
                        Double accumValue = sample.getValue(accumType);

                        double deltaVal;
                        if (accumValue != null) {
                            Double previousAccum = previousSample.getValue(accumType);
                            if (previousAccum == null) {    // No delta
                                continue;
                            } else {
                                deltaVal = accumValue - previousAccum;
                            }
                        } else {
                            Double previousValue = previousSample.getValue(dataType);
                            if (previousValue == null) {    // No delta
                                continue;
                            } else {
                                // With no recorded accum, the amount is derived from the current
                                // and previous rate over deltaMs via Rate.trapezoid.
                                deltaVal = Rate.trapezoid(value, previousValue, deltaMs);
                            }
                        }

                        workout.addDelta(0, accumType, currentTimeMs, deltaMs, deltaMs, deltaVal);
                    }
                }
            } else if (dataType.isAccum()) {
                ;    // Ignore accum values, they were handled by the rate handling code above
            } else {
                workout.addEvent(0, dataType, currentTimeMs, value);
            }
        }

        // The hook runs before previousSample is replaced, so this sample becomes the baseline
        // only afterwards.
        onSampleReady(index, sample);

        previousSample = sample;

        workout.release(currentTimeMs);
    }

    //--------------------------------------------------------------------------------------------
    // FitFileDecoder CALLBACKS received FIT mesgs
    //--------------------------------------------------------------------------------------------

    @Override
    @CallSuper
    protected synchronized void onSession(@NonNull ICruxFitSessionMesg mesg) {
        // The workout type computed here is only logged, and the message's threshold power is
        // deliberately ignored.
        Log2.verbose(TAG, "onSessionMesg");
        setTimeMs(mesg.getTimeMs(), "onSessionMesg");

        // The message is kept even without a workout, so later session averages include it.
        sessionMesgs.add(mesg);

        int cruxWorkoutType = CruxWorkoutType.fromFitSport(mesg.getSportCode(), mesg.getSubSportCode());
        Log2.v(TAG, "onSessionMesg", CruxWorkoutType.toString(cruxWorkoutType));
        Log2.v(TAG, "onSessionMesg ignoring ftp", mesg.getThresholdPower());

        if (workout != null) {
            StdFitUtils.addSessionMesg(workout.getCurrentSegment().getTimer(), mesg);
            StdFitUtils.addSessionValues(workout.getSessionAverages(), sessionMesgs);
            // liveSession is applied at the next record or sport message.
            sessionPending = true;
        } else {
            Log2.error(TAG, "onSessionMesg mWorkout null");
        }
    }

    @Override
    @CallSuper
    protected synchronized void onSport(@NonNull ICruxFitSportMesg mesg) {
        if (workout == null) {
            Log2.error(TAG, "onSportMesg no workout");
            return;
        }

        // Pending laps and sessions are applied before the type changes, so they close under the
        // previous type.
        checkPendingSessionLap();

        sportWorkoutType = CruxWorkoutType.fromFitSport(mesg.getSportCode(), mesg.getSubSportCode());

        int workoutTypeForWorkout = bestWorkoutType();
        Log2.verbose(TAG, "onSportMesg", CruxWorkoutType.toString(sportWorkoutType), "workout=" + CruxWorkoutType.toString(workoutTypeForWorkout));

        if (workout != null) {
            workout.setWorkoutTypeForWorkout(workoutTypeForWorkout);
            // The session takes the sport type directly, while the whole workout takes the best
            // type across all sources.
            workout.setWorkoutTypeForSession(sportWorkoutType);
        } else {
            Log2.warn(TAG, "onSportMesg no workout");
        }
    }

    @Override
    @CallSuper
    protected synchronized void onWahooId(@NonNull ICruxFitWahooIdMesg mesg) {
        Integer stdWorkoutType = mesg.getStdWorkoutType();
        if (stdWorkoutType == null) {
            Log2.error(TAG, "onWahooIdMesg missing stdWorkoutTypeCode");
            return;
        }

        // The value is stored even before the workout exists and is used when the workout is
        // created.
        this.wahooWorkoutType = stdWorkoutType;

        int workoutTypeForWorkout = bestWorkoutType();
        Log2.verbose(TAG, "onWahooIdMesg", CruxWorkoutType.toString(stdWorkoutType), "workout=" + CruxWorkoutType.toString(workoutTypeForWorkout));

        if (workout != null) {
            workout.setWorkoutTypeForWorkout(workoutTypeForWorkout);
        } else {
            Log2.warn(TAG, "onWahooIdMesg no workout");
        }
    }

    @Override
    @CallSuper
    protected synchronized void onSegmentLeaderboardEntry(@NonNull ICruxFitWahooSegmentLeaderboardEntryMesg mesg) {
        forwardFitMesg(mesg);
    }

    @Override
    @CallSuper
    protected synchronized void onSegmentLap(@NonNull ICruxFitSegmentLapMesg mesg) {
        forwardFitMesg(mesg);
    }

    @Override
    @CallSuper
    protected synchronized void onWorkout(@NonNull ICruxFitWorkoutMesg mesg) {
        String wktName = mesg.getWktName();
        if ((wktName == null) || wktName.isEmpty()) {
            Log2.error(TAG, "onWorkoutMesg invalid wkName=", wktName);
            return;
        }

        Log2.verbose(TAG, "onWorkoutMesg wkName=", wktName);

        // A name that arrives before the workout exists is stored and passed to the constructor; a
        // later one is pushed to the workout as well.
        workoutName = wktName.trim();
        if (workout != null) {
            workout.setName(workoutName);
        }
    }
}
