package com.ralrevio.crux.workout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmin.fit.Mesg;
import com.ralrevio.crux.CruxPeers;
import com.ralrevio.crux.fit.CruxFitFileData;
import com.ralrevio.crux.track.CruxWorkoutType;

import java.util.ArrayList;
import java.util.List;

/**
 * The core's period editor: the workout's span and its sessions, laps, pool lengths and intervals
 * as back-to-back time ranges in absolute seconds (epoch), which the edit screens split, merge and
 * move. The workout importer and editor rebuild the FIT file's periods from it.
 */
public final class CruxWorkoutPeriodEditorPeer {

    /** One period: start and end in absolute seconds, and its workout type or active flag. */
    public static final class Range {
        public int startSec;
        public int endSec;
        public int workoutType;
        public boolean active = true;

        Range(int startSec, int endSec) {
            this.startSec = startSec;
            this.endSec = endSec;
        }

        @NonNull
        Range copy() {
            return copyRange(startSec, endSec);
        }

        /** A copy of this period's type and flag over another time range. */
        @NonNull
        public Range copyRange(int fromSec, int toSec) {
            Range r = new Range(fromSec, toSec);
            r.workoutType = workoutType;
            r.active = active;
            return r;
        }
    }

    @NonNull
    public final Range workout = new Range(0, 0);

    /** Indexed by CruxWorkoutPeriodEditorPeriodType; WORKOUT (0) holds only the workout itself. */
    @NonNull
    private final List<List<Range>> periods = new ArrayList<>();

    public CruxWorkoutPeriodEditorPeer() {
        for (int i = 0; i <= CruxWorkoutPeriodEditorPeriodType.INTERVAL; i++) {
            periods.add(new ArrayList<>());
        }
        periods.get(CruxWorkoutPeriodEditorPeriodType.WORKOUT).add(workout);
    }

    @Nullable
    public static CruxWorkoutPeriodEditorPeer get(long handle) {
        return CruxPeers.get(handle, CruxWorkoutPeriodEditorPeer.class);
    }

    @NonNull
    public CruxWorkoutPeriodEditorPeer copy() {
        CruxWorkoutPeriodEditorPeer ret = new CruxWorkoutPeriodEditorPeer();
        ret.workout.startSec = workout.startSec;
        ret.workout.endSec = workout.endSec;
        ret.workout.workoutType = workout.workoutType;
        for (int type = CruxWorkoutPeriodEditorPeriodType.SESSION; type < periods.size(); type++) {
            for (Range r : periods.get(type)) {
                ret.periods.get(type).add(r.copy());
            }
        }
        return ret;
    }

    /** Reads the workout's periods from the messages of a FIT file. */
    public boolean build(@NonNull List<Mesg> mesgs) {
        CruxWorkoutSummary summary = CruxWorkoutSummary.build(mesgs, null, null);
        CruxWorkoutPeriodPeer w = summary.workout;
        if (w == null) {
            return false;
        }
        for (int type = CruxWorkoutPeriodEditorPeriodType.SESSION; type < periods.size(); type++) {
            periods.get(type).clear();
        }
        workout.startSec = toSec(w.startTimeMs);
        workout.endSec = toSecUp(w.endTimeMs);
        workout.workoutType = summary.workoutType;
        for (CruxWorkoutPeriodPeer p : summary.sessions) {
            add(CruxWorkoutPeriodEditorPeriodType.SESSION, p).workoutType = p.workoutType;
        }
        for (CruxWorkoutPeriodPeer p : summary.laps) {
            add(CruxWorkoutPeriodEditorPeriodType.LAP, p);
        }
        List<Mesg> lengthMesgs = new ArrayList<>();
        List<Mesg> lapMesgs = new ArrayList<>();
        for (Mesg m : mesgs) {
            if (m.getNum() == CruxFitFileData.MESG_LENGTH && CruxWorkoutSummary.range(m) != null) {
                lengthMesgs.add(m);
            } else if (m.getNum() == CruxFitFileData.MESG_LAP && CruxWorkoutSummary.range(m) != null) {
                lapMesgs.add(m);
            }
        }
        for (int i = 0; i < summary.lengths.size(); i++) {
            Double type = CruxFitFileData.value(lengthMesgs.get(i), "length_type");
            add(CruxWorkoutPeriodEditorPeriodType.LENGTH, summary.lengths.get(i)).active = (type != null && type.intValue() == 1);
        }
        // Intervals are the laps, active unless the lap was a rest (intensity 1)
        for (int i = 0; i < summary.laps.size(); i++) {
            Double intensity = (lapMesgs.size() == summary.laps.size()) ? CruxFitFileData.value(lapMesgs.get(i), "intensity") : null;
            add(CruxWorkoutPeriodEditorPeriodType.INTERVAL, summary.laps.get(i)).active = (intensity == null || intensity.intValue() != 1);
        }
        return true;
    }

    @NonNull
    private Range add(int type, @NonNull CruxWorkoutPeriodPeer p) {
        Range r = new Range(Math.max(workout.startSec, toSec(p.startTimeMs)), Math.min(workout.endSec, toSecUp(p.endTimeMs)));
        r.workoutType = p.workoutType;
        periods.get(type).add(r);
        return r;
    }

    private static int toSec(long ms) {
        return (int) Math.floorDiv(ms, 1000L);
    }

    private static int toSecUp(long ms) {
        return (int) -Math.floorDiv(-ms, 1000L);
    }

    @NonNull
    public List<Range> list(int periodType) {
        return (periodType >= 0 && periodType < periods.size()) ? periods.get(periodType) : new ArrayList<>();
    }

    @Nullable
    public Range at(int periodType, int index) {
        List<Range> list = list(periodType);
        return (index >= 0 && index < list.size()) ? list.get(index) : null;
    }

    /** The workout's type: the sessions' one type, MULTISPORT when they differ. */
    public int getWorkoutType() {
        List<Range> sessions = list(CruxWorkoutPeriodEditorPeriodType.SESSION);
        if (sessions.isEmpty()) {
            return workout.workoutType;
        }
        int type = sessions.get(0).workoutType;
        for (Range r : sessions) {
            if (r.workoutType != type) {
                return CruxWorkoutType.MULTISPORT;
            }
        }
        return type;
    }

    /** Splits the period that holds the time into two at that time. */
    public boolean insertBoundaryAt(int periodType, int timeSec) {
        List<Range> list = list(periodType);
        if (periodType == CruxWorkoutPeriodEditorPeriodType.WORKOUT) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            Range r = list.get(i);
            if (timeSec > r.startSec && timeSec < r.endSec) {
                Range right = r.copy();
                right.startSec = timeSec;
                r.endSec = timeSec;
                list.add(i + 1, right);
                return true;
            }
        }
        return false;
    }

    /** Merges the period with the one after it. */
    public boolean deleteRhsBoundary(int periodType, int index) {
        List<Range> list = list(periodType);
        if (periodType == CruxWorkoutPeriodEditorPeriodType.WORKOUT || index < 0 || index + 1 >= list.size()) {
            return false;
        }
        Range r = list.get(index);
        Range next = list.remove(index + 1);
        r.endSec = next.endSec;
        r.active |= next.active;
        return true;
    }

    /** Moves the period's start; the period before it ends there, or the workout starts there. */
    public boolean shiftLhsBoundary(int periodType, int index, int timeSec) {
        Range r = at(periodType, index);
        if (r == null || timeSec >= r.endSec) {
            return false;
        }
        if (periodType == CruxWorkoutPeriodEditorPeriodType.WORKOUT || index == 0) {
            return trim(timeSec, workout.endSec);
        }
        Range before = list(periodType).get(index - 1);
        if (timeSec <= before.startSec) {
            return false;
        }
        before.endSec = timeSec;
        r.startSec = timeSec;
        return true;
    }

    /** Moves the period's end; the period after it starts there, or the workout ends there. */
    public boolean shiftRhsBoundary(int periodType, int index, int timeSec) {
        Range r = at(periodType, index);
        if (r == null || timeSec <= r.startSec) {
            return false;
        }
        List<Range> list = list(periodType);
        if (periodType == CruxWorkoutPeriodEditorPeriodType.WORKOUT || index == list.size() - 1) {
            return trim(workout.startSec, timeSec);
        }
        Range after = list.get(index + 1);
        if (timeSec >= after.endSec) {
            return false;
        }
        after.startSec = timeSec;
        r.endSec = timeSec;
        return true;
    }

    /** Sets the workout's span, dropping what falls outside it and clipping what crosses it. */
    private boolean trim(int startSec, int endSec) {
        if (startSec >= endSec) {
            return false;
        }
        workout.startSec = startSec;
        workout.endSec = endSec;
        for (int type = CruxWorkoutPeriodEditorPeriodType.SESSION; type < periods.size(); type++) {
            List<Range> list = periods.get(type);
            for (int i = list.size() - 1; i >= 0; i--) {
                Range r = list.get(i);
                r.startSec = Math.max(r.startSec, startSec);
                r.endSec = Math.min(r.endSec, endSec);
                if (r.startSec >= r.endSec) {
                    list.remove(i);
                }
            }
            if (!list.isEmpty() && type != CruxWorkoutPeriodEditorPeriodType.LENGTH) {
                list.get(0).startSec = startSec;
                list.get(list.size() - 1).endSec = endSec;
            }
        }
        return true;
    }
}
