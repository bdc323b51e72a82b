/*
 * Builds one day's summary from FIT files in three steps: register() reads and keeps each file,
 * merge() computes the summary, and summary() returns it. merge() walks the workout files first,
 * so that every session's time range is known before the all-day pass. That pass, mergeAllDay(),
 * then skips any sample that falls inside one of those ranges. Before merge() runs, summary()
 * yields an empty summary for the day.
 */
package com.ralrevio.crux._247;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmin.fit.Mesg;
import com.ralrevio.crux.CruxPeers;
import com.ralrevio.crux.derived_data.processors.CruxAscentCalc;
import com.ralrevio.crux.fit.CruxFitFileData;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.workout.CruxWorkoutPeriodPeer;
import com.ralrevio.crux.workout.CruxWorkoutSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The core's 24/7 merger: it merges one day's FIT files into a day summary. Workout files add each
 * session's share of the day to its activity; the device's all-day files (monitoring messages and
 * records) add what falls outside every workout to OUT_OF_WORKOUT, so no time counts twice.
 */
public final class Crux247FitMergerPeer {

    private final int dayCode;
    /**
     * Lower bound for the result's daySeconds, applied in merge(); 0 unless set.
     */
    private int minDaySec;

    /**
     * A read file with its flag: true feeds the session pass, false the all-day pass.
     */
    private static final class Registered {
        @NonNull
        final CruxFitFileData data;
        final boolean workout;

        Registered(@NonNull CruxFitFileData data, boolean workout) {
            this.data = data;
            this.workout = workout;
        }
    }

    @NonNull
    private final List<Registered> files = new ArrayList<>();
    /**
     * Null until merge() runs, then replaced by each later call.
     */
    @Nullable
    private Crux247DaySummaryPeer result;

    public Crux247FitMergerPeer(int dayCode) {
        this.dayCode = dayCode;
    }

    @Nullable
    public static Crux247FitMergerPeer get(long handle) {
        return CruxPeers.get(handle, Crux247FitMergerPeer.class);
    }

    public void setMinDaySec(int minDaySec) {
        this.minDaySec = minDaySec;
    }

    /** Adds a file; false when it cannot be read as FIT. */
    public boolean register(@NonNull String path, boolean workout) {
        CruxFitFileData data = CruxFitFileData.read(path);
        // Files with no messages are rejected like unreadable ones, so both passes see only files
        // with content.
        if (!data.readable || data.mesgs.isEmpty()) {
            return false;
        }
        files.add(new Registered(data, workout));
        return true;
    }

    @NonNull
    public Crux247DaySummaryPeer summary() {
        // After merge() this returns the same object each time, so callers that change it change
        // the stored result.
        return (result != null) ? result : new Crux247DaySummaryPeer(dayCode);
    }

    public boolean merge() {
        long dayStartMs = Crux247Days.startMs(dayCode, Crux247Days.offsetSec(dayCode, TimeZone.getDefault()));
        // The end is the next day's start at its own offset, so a day with a clock change is 23 or
        // 25 hours long.
        long dayEndMs = Crux247Days.startMs(dayCode + 1, Crux247Days.offsetSec(dayCode + 1, TimeZone.getDefault()));
        Crux247DaySummaryPeer day = new Crux247DaySummaryPeer(dayCode);
        // Holds each session's full, unclipped range, because the all-day pass tests sample times
        // against whole workouts.
        List<long[]> workoutRanges = new ArrayList<>();
        // Long.MIN_VALUE marks that no data fell in the day; daySeconds then comes out as 0 before
        // the minDaySec floor.
        long lastMs = Long.MIN_VALUE;

        for (Registered f : files) {
            if (!f.workout) {
                continue;
            }
            CruxWorkoutSummary summary = CruxWorkoutSummary.build(f.data.mesgs, null, null);
            for (CruxWorkoutPeriodPeer s : summary.sessions) {
                long from = Math.max(dayStartMs, s.startTimeMs);
                long to = Math.min(dayEndMs, s.endTimeMs);
                // Skips sessions that do not overlap the day. A zero-length session is kept when
                // its instant lies inside the day.
                if (from >= to && !(s.startTimeMs == s.endTimeMs && s.startTimeMs >= dayStartMs && s.startTimeMs < dayEndMs)) {
                    continue;
                }
                workoutRanges.add(new long[]{s.startTimeMs, s.endTimeMs});
                lastMs = Math.max(lastMs, to);
                // The part of a session inside the day, for example 0.5 for a 2-hour session with
                // 1 hour before midnight. A zero-length session counts whole.
                double share = (s.endTimeMs > s.startTimeMs) ? (double) (to - from) / (s.endTimeMs - s.startTimeMs) : 1.0;
                int activity = Crux247ActivityType.fromWorkoutType(s.workoutType);
                // Only the day on which a session starts counts it, so a session crossing midnight
                // is counted once.
                if (s.startTimeMs >= dayStartMs) {
                    day.addValue(activity, Crux247DataType.SESSION_COUNT, 1);
                }
                day.addValue(activity, Crux247DataType.DURATION_MS, s.durationActiveMs * share);
                day.addValue(activity, Crux247DataType.DISTANCE_M, value(s, CruxDataType.DISTANCE) * share);
                day.addValue(activity, Crux247DataType.CALORIES, value(s, CruxDataType.CALORIES) * share);
                day.addValue(activity, Crux247DataType.STRIDES, value(s, CruxDataType.RUN_STRIDES) * share);
                day.addValue(activity, Crux247DataType.BEATS, value(s, CruxDataType.HEART_BEATS) * share);
                day.addValue(activity, Crux247DataType.ASCENT, value(s, CruxDataType.ASCENT) * share);
            }
            summary.release();
        }

        for (Registered f : files) {
            if (!f.workout) {
                lastMs = Math.max(lastMs, mergeAllDay(f.data, day, dayStartMs, dayEndMs, workoutRanges));
            }
        }

        // Seconds from the day's start to its last data, truncated. For example, last data at
        // 10:30 local gives 37800, capped at 86400 and raised to at least minDaySec.
        int seconds = (lastMs == Long.MIN_VALUE) ? 0 : (int) ((lastMs - dayStartMs) / 1000);
        day.daySeconds = Math.max(minDaySec, Math.min(86_400, seconds));
        result = day;
        return true;
    }

    private static double value(@NonNull CruxWorkoutPeriodPeer p, @NonNull CruxDataType type) {
        // The session's accumulated total; a missing value adds nothing.
        Float v = p.get(type, CruxAvgType.ACCUM);
        return (v != null) ? v : 0;
    }

    private static boolean inWorkout(long timeMs, @NonNull List<long[]> ranges) {
        for (long[] r : ranges) {
            // The range is open at the start and closed at the end: a sample at a session's first
            // instant counts outside the workout, one at its last instant inside.
            if (timeMs > r[0] && timeMs <= r[1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the all-day data of one file: monitoring messages hold running totals per activity type
     * (their increases count), records hold samples (heart beats, strides, distance, ascent).
     * Returns the time of the last data within the day.
     */
    private static long mergeAllDay(@NonNull CruxFitFileData data, @NonNull Crux247DaySummaryPeer day, long dayStartMs,
                                    long dayEndMs, @NonNull List<long[]> workoutRanges) {
        final int oow = Crux247ActivityType.OUT_OF_WORKOUT;
        long lastMs = Long.MIN_VALUE;
        // Last totals per activity-type key; a message with no activity type is grouped under -1.
        Map<Integer, double[]> previousTotals = new HashMap<>();
        Mesg previousRecord = null;
        long previousRecordMs = 0;
        CruxAscentCalc ascent = new CruxAscentCalc();

        for (Mesg m : data.mesgs) {
            // Messages without a time are skipped entirely and do not become the previous message.
            Long t = CruxFitFileData.timeMs(m);
            if (t == null) {
                continue;
            }
            if (m.getNum() == 55) {
                Double type = CruxFitFileData.value(m, "activity_type");
                int key = (type == null) ? -1 : type.intValue();
                Number cycles = com.ralrevio.crux.fit.CruxFitMesgs.number(m, 3, 0);
                double[] totals = {
                        value0(CruxFitFileData.value(m, "active_time")) * 1000.0,
                        value0(CruxFitFileData.value(m, "distance")),
                        value0(CruxFitFileData.value(m, "calories")),
                        (cycles == null || (key != 1 && key != 6)) ? 0 : cycles.doubleValue() / 2.0,
                        value0(CruxFitFileData.value(m, "ascent"))};
                double[] previous = previousTotals.get(key);
                // The baseline is stored before the day and workout checks. A rise that happens
                // during a workout is therefore never added: totals 100, then 150 inside a
                // workout, then 170 add only 20.
                previousTotals.put(key, totals);
                if (t < dayStartMs || t >= dayEndMs || inWorkout(t, workoutRanges)) {
                    continue;
                }
                int[] dataTypes = {Crux247DataType.DURATION_MS, Crux247DataType.DISTANCE_M, Crux247DataType.CALORIES,
                        Crux247DataType.STRIDES, Crux247DataType.ASCENT};
                for (int i = 0; i < totals.length; i++) {
                    // The first message of a key in a file adds its whole total. A drop from 500
                    // to 30 adds 30.
                    double before = (previous == null) ? 0 : previous[i];
                    // A total that drops has started again from zero
                    day.addValue(oow, dataTypes[i], (totals[i] >= before) ? totals[i] - before : totals[i]);
                }
                lastMs = Math.max(lastMs, t);
            } else if (m.getNum() == CruxFitFileData.MESG_RECORD) {
                Double alt = CruxFitFileData.value(m, "altitude");
                // Every timed record with altitude feeds the ascent calculator, even outside the
                // day, so its running state stays continuous.
                double[] res = (alt == null) ? null : ascent.calculate(t, alt, value0(CruxFitFileData.value(m, "speed")));
                // The first record only sets the baseline; later ones add the interval since the
                // previous record.
                if (previousRecord != null && t >= dayStartMs && t < dayEndMs && !inWorkout(t, workoutRanges)) {
                    long dtMs = t - previousRecordMs;
                    // Intervals longer than 5 minutes or not positive add nothing. For example, 60
                    // bpm over a 30-second gap adds 30 beats.
                    if (dtMs > 0 && dtMs <= 300_000) {
                        Double bpm = CruxFitFileData.value(m, "heart_rate");
                        Double rpm = CruxFitFileData.value(m, "cadence");
                        Double d1 = CruxFitFileData.value(m, "distance");
                        Double d0 = CruxFitFileData.value(previousRecord, "distance");
                        day.addValue(oow, Crux247DataType.BEATS, value0(bpm) * dtMs / 60_000.0);
                        day.addValue(oow, Crux247DataType.STRIDES, value0(rpm) * dtMs / 60_000.0);
                        // Distance is added only when it grew since the previous record.
                        if (d1 != null && d0 != null && d1 > d0) {
                            day.addValue(oow, Crux247DataType.DISTANCE_M, d1 - d0);
                        }
                        // Time counts as active only while cadence is positive.
                        if (rpm != null && rpm > 0) {
                            day.addValue(oow, Crux247DataType.DURATION_MS, dtMs);
                        }
                        if (res != null) {
                            day.addValue(oow, Crux247DataType.ASCENT, res[3]);
                        }
                    }
                    lastMs = Math.max(lastMs, t);
                }
                // Each timed record becomes the next baseline, whether or not it lies in the day
                // or a workout.
                previousRecord = m;
                previousRecordMs = t;
            }
        }
        return lastMs;
    }

    private static double value0(@Nullable Double v) {
        return (v == null) ? 0 : v;
    }
}
