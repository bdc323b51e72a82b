/*
 * Follows one selected workout plan against reported time and distance, and reports each change of
 * interval to an optional output object. Folders added by registerFolder feed query, which lists
 * plan files, optionally filtered by their scheduled day. select loads and explodes a plan and
 * resets all progress. setValue updates the progress totals and then calls advance, which walks
 * past finished intervals; each step goes through enter, which writes events and the new
 * interval's values. The getters read the same state, with interval values falling back to
 * plan-level ones, and every public instance method synchronizes on the run so they share it under
 * one lock.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.track.CruxDataType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The core's plan engine behind CruxPlanManager: the registered plan folders, the selected plan and
 * its progress. Time and distance reported through set_value move the selected plan through its
 * exploded intervals; each change is reported to the wrapper as plan events (response -3, the
 * event code and the interval index) and the new interval's action values (-1 strings, -2
 * numbers), keyed by the action type's code. A run without a wrapper to report to passes null.
 */
public final class CruxPlanRun {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxPlanRun of(long handle) {
        // The lookup is by handle and class, and a null result becomes an exception, so callers
        // never receive null.
        CruxPlanRun peer = com.ralrevio.crux.CruxPeers.get(handle, CruxPlanRun.class);
        if (peer == null) throw new IllegalStateException("no CruxPlanRun for handle " + handle);
        return peer;
    }

    @NonNull
    private static final String TAG = "CruxPlanRun";

    @NonNull
    private final List<File> mFolders = new ArrayList<>();

    /**
     * FTP in watts, used only by power() to turn percent-of-FTP targets into watts; 0 or less
     * turns that conversion off.
     */
    private int mFtp;

    @Nullable
    private String mPath;

    @Nullable
    private CruxPlanData mPlan;

    /**
     * mActive only gates delta reports; mStarted is set once by start or skipToProgressSec;
     * mComplete is set when enter runs past the last interval.
     */
    private boolean mActive;
    private boolean mStarted;
    private boolean mComplete;

    /**
     * Cumulative totals since the run started, reset to 0 by reset().
     */
    private double mProgressSec;
    private double mProgressM;

    /**
     * -1 before the start and the interval count once complete; current() returns null in both
     * states.
     */
    private int mIntervalIdx = -1;
    /**
     * The totals at which the current interval began; subtracting them from the totals gives the
     * progress inside the interval.
     */
    private double mIntervalStartSec;
    private double mIntervalStartM;

    // ---------------------------------------------------------------------------------------------
    // Folders and queries

    public synchronized void registerFolder(@NonNull String path) {
        File folder = new File(path);
        // File equality compares paths, so registering the same path string twice keeps one entry.
        if (!mFolders.contains(folder)) mFolders.add(folder);
    }

    /**
     * Plan files in the registered folders whose SCHEDULED day (yyyyMMdd) falls in fromDay..toDay.
     * A bound of 0 is open; when both are 0, plans without a scheduled day are listed too.
     */
    @NonNull
    public synchronized List<String> query(int fromDay, int toDay) {
        List<String> paths = new ArrayList<>();
        for (File folder : mFolders) {
            // listFiles gives null for a path that is not a readable directory; such folders are
            // skipped.
            File[] files = folder.listFiles();
            if (files == null) continue;
            // Files are sorted by path, so each folder's plans come out in name order.
            java.util.Arrays.sort(files);
            for (File f : files) {
                if (!f.isFile() || !f.getName().endsWith(".plan")) continue;
                // With both bounds 0, every .plan file is listed without loading it, which is how
                // unscheduled plans get in.
                if (fromDay == 0 && toDay == 0) {
                    paths.add(f.getPath());
                    continue;
                }
                CruxPlanData plan = new CruxPlanData();
                // A file that fails to load is left out of a filtered query.
                if (!plan.load(f.getPath())) continue;
                String scheduled = plan.values.getStr(CruxPlanActionType.SCHEDULED.getCode());
                int day;
                try {
                    // A scheduled value that does not parse as an integer after trimming drops the
                    // file from a filtered query.
                    day = Integer.parseInt(scheduled.trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                // A bound of 0 is skipped, so fromDay 0 with a nonzero toDay applies only the
                // upper limit.
                if ((fromDay == 0 || day >= fromDay) && (toDay == 0 || day <= toDay)) paths.add(f.getPath());
            }
        }
        return paths;
    }

    // ---------------------------------------------------------------------------------------------
    // Selection

    public synchronized boolean select(@NonNull String path) {
        // The plan loads into a fresh object, so a failed load leaves the current selection and
        // its progress untouched.
        CruxPlanData plan = new CruxPlanData();
        if (!plan.load(path)) return false;
        // The plan is exploded before it is stored, so intervals() sees its exploded list from the
        // first report.
        plan.explode();
        mPlan = plan;
        mPath = path;
        // A new selection starts unstarted at index -1; it needs ACTIVE or a skip to begin.
        reset();
        return true;
    }

    public synchronized boolean deselect() {
        // Reports whether anything was selected; deselecting twice returns false the second time.
        boolean had = mPlan != null;
        mPlan = null;
        mPath = null;
        reset();
        return had;
    }

    @Nullable
    public synchronized String getSelected() {
        return mPath;
    }

    private void reset() {
        mActive = false;
        mStarted = false;
        mComplete = false;
        mProgressSec = 0;
        mProgressM = 0;
        mIntervalIdx = -1;
        mIntervalStartSec = 0;
        mIntervalStartM = 0;
    }

    public synchronized void setFtp(int ftp) {
        mFtp = ftp;
    }

    public synchronized boolean setScalePercent(int pct) {
        // The interval list is rebuilt only when the plan accepts the percent; progress is not
        // reset, so mIntervalIdx then indexes the rebuilt list.
        if (mPlan == null || !mPlan.setScalePercent(pct)) return false;
        mPlan.explode();
        return true;
    }

    public synchronized int getScalePercent() {
        // Without a plan, 100 is reported.
        return mPlan != null ? mPlan.getScalePercent() : 100;
    }

    public synchronized boolean isLive() {
        // Live only between the start and completion.
        return mPlan != null && mStarted && !mComplete;
    }

    // ---------------------------------------------------------------------------------------------
    // Progress

    @NonNull
    private List<CruxPlanData.Interval> intervals() {
        // Without a plan this is an empty list, so current() yields null and enter treats index 0
        // as past the end.
        return mPlan != null ? mPlan.getExploded() : new ArrayList<CruxPlanData.Interval>();
    }

    @Nullable
    private CruxPlanData.Interval current() {
        List<CruxPlanData.Interval> list = intervals();
        return (mIntervalIdx >= 0 && mIntervalIdx < list.size()) ? list.get(mIntervalIdx) : null;
    }

    public synchronized void setValue(@Nullable CruxObject out, int triggerType, double d) {
        if (triggerType == CruxTriggerType.ACTIVE.getCode()) {
            // Any nonzero value means active; only the first activation with a plan selected calls
            // start.
            mActive = d != 0;
            if (mActive && !mStarted && mPlan != null) start(out);
        } else if (triggerType == CruxTriggerType.DELTA_DURATION_SEC.getCode()) {
            // Deltas are dropped while inactive, whereas message values below replace the totals
            // whether active or not.
            if (mActive) mProgressSec += d;
        } else if (triggerType == CruxTriggerType.DELTA_DISTANCE_M.getCode()) {
            if (mActive) mProgressM += d;
        } else if (triggerType == CruxTriggerType.MESG_DURATION_SEC.getCode()) {
            mProgressSec = d;
        } else if (triggerType == CruxTriggerType.MESG_DISTANCE_M.getCode()) {
            mProgressM = d;
        } else {
            // An unknown trigger returns before advance, so it changes nothing.
            Log2.warn(TAG, "setValue unexpected triggerType", triggerType);
            return;
        }
        // advance runs after every recognised report, including ACTIVE, so a run that starts with
        // progress already due moves on at once.
        advance(out);
    }

    private void start(@Nullable CruxObject out) {
        mStarted = true;
        // The two started events carry index 0, and interval 0 is entered right after.
        event(out, CruxPlanEventType.WORKOUT_STARTED, 0);
        event(out, CruxPlanEventType.STREAM_STARTED, 0);
        enter(out, 0);
    }

    /** Moves past every interval whose time or distance has run out. */
    private void advance(@Nullable CruxObject out) {
        // Nothing moves before the start or after completion.
        if (!mStarted || mComplete) return;
        for (CruxPlanData.Interval cur = current(); cur != null; cur = current()) {
            // A missing measure reads as -1. Duration takes precedence, and distance decides only
            // when there is no duration. An interval with neither is never left here. The loop
            // lets one large report pass several intervals.
            double dur = cur.values.getNum(CruxPlanActionType.DURATION_SEC.getCode(), -1);
            double dist = cur.values.getNum(CruxPlanActionType.DISTANCE_M.getCode(), -1);
            boolean done = (dur >= 0 && mProgressSec - mIntervalStartSec >= dur)
                    || (dur < 0 && dist >= 0 && mProgressM - mIntervalStartM >= dist);
            if (!done) return;
            // The next interval starts where this one was due to end, not where the report fell.
            mIntervalStartSec = dur >= 0 ? mIntervalStartSec + dur : mProgressSec;
            // Example: a 60 s interval started at 120 s, with a report of 185 s, is done (65 >=
            // 60). The next interval starts at 180, so the 5 s overshoot counts toward it. The
            // measure not driving the interval restarts at the current total.
            mIntervalStartM = (dur < 0 && dist >= 0) ? mIntervalStartM + dist : mProgressM;
            // The complete event carries the finished index before the next interval is entered.
            event(out, CruxPlanEventType.INTERVAL_COMPLETE, mIntervalIdx);
            enter(out, mIntervalIdx + 1);
        }
    }

    private void enter(@Nullable CruxObject out, int index) {
        List<CruxPlanData.Interval> list = intervals();
        // Running past the end parks the index at the list size and sends both complete events
        // with that index.
        if (index >= list.size()) {
            mIntervalIdx = list.size();
            mComplete = true;
            event(out, CruxPlanEventType.STREAM_COMPLETE, index);
            event(out, CruxPlanEventType.WORKOUT_COMPLETE, index);
            return;
        }
        mIntervalIdx = index;
        event(out, CruxPlanEventType.INTERVAL_STARTED, index);
        // Without an output only the state changes; the interval values are not sent.
        if (out == null) return;
        // Each value goes out keyed by its code as a decimal string: Doubles as response -2
        // numbers, everything else cast to String as response -1.
        for (Map.Entry<Integer, Object> e : list.get(index).values.map.entrySet()) {
            String key = Integer.toString(e.getKey());
            if (e.getValue() instanceof Double) {
                out.putCruxResponseDouble(-2, key, (Double) e.getValue());
            } else {
                out.putCruxResponseString(-1, key, (String) e.getValue());
            }
        }
        // The index and count are sent after the interval's own values on every entry.
        out.putCruxResponseDouble(-2, Integer.toString(CruxPlanActionType.INTERVAL_INDEX.getCode()), index);
        out.putCruxResponseDouble(-2, Integer.toString(CruxPlanActionType.INTERVAL_COUNT.getCode()), list.size());
    }

    private static void event(@Nullable CruxObject out, @NonNull CruxPlanEventType type, int index) {
        // With no output object, events are dropped silently.
        if (out != null) out.putCruxResponseDouble2(-3, "event", type.getCode(), index);
    }

    /** Jumps to the given time into the plan, entering the interval that holds it. */
    public synchronized boolean skipToProgressSec(@Nullable CruxObject out, int progressSec) {
        // No plan or a negative time returns false and changes nothing.
        if (mPlan == null || progressSec < 0) return false;
        // A skip starts the run without touching mActive, so deltas are still ignored until ACTIVE
        // is reported.
        if (!mStarted) {
            mStarted = true;
            event(out, CruxPlanEventType.WORKOUT_STARTED, 0);
            event(out, CruxPlanEventType.STREAM_STARTED, 0);
        }
        // Clearing completion lets a finished run resume from a skip.
        mComplete = false;
        double start = 0;
        List<CruxPlanData.Interval> list = intervals();
        int index = 0;
        for (; index < list.size(); index++) {
            // Only durations count here, with missing or negative ones taken as 0. Example:
            // durations 300 and 600 with a skip to 450 stop at index 1 with start 300, so 150 s
            // have passed in that interval. A skip to 900 or more ends past the list, and enter
            // completes the run.
            double dur = Math.max(0, list.get(index).values.getNum(CruxPlanActionType.DURATION_SEC.getCode(), 0));
            if (progressSec < start + dur) break;
            start += dur;
        }
        mProgressSec = progressSec;
        mIntervalStartSec = start;
        // A distance interval entered by a skip measures its distance from the current total.
        mIntervalStartM = mProgressM;
        enter(out, index);
        return true;
    }

    public synchronized double getProgressSec() {
        return mProgressSec;
    }

    public synchronized double getIntervalDurationRemainingSec() {
        CruxPlanData.Interval cur = current();
        if (cur == null) return -1;
        double dur = cur.values.getNum(CruxPlanActionType.DURATION_SEC.getCode(), -1);
        // -1 when there is no interval or it has no duration; otherwise clamped at 0. Example: 60
        // s with 45 s done gives 15.
        return dur < 0 ? -1 : Math.max(0, dur - (mProgressSec - mIntervalStartSec));
    }

    public synchronized double getIntervalDistanceRemainingM() {
        CruxPlanData.Interval cur = current();
        if (cur == null) return -1;
        double dist = cur.values.getNum(CruxPlanActionType.DISTANCE_M.getCode(), -1);
        return dist < 0 ? -1 : Math.max(0, dist - (mProgressM - mIntervalStartM));
    }

    // ---------------------------------------------------------------------------------------------
    // Values of the current interval

    public synchronized double getActionValueNum(int code, double def) {
        // Count, index and progress type are computed values, answered before any stored value for
        // the same code.
        if (code == CruxPlanActionType.INTERVAL_COUNT.getCode()) return mPlan != null ? intervals().size() : def;
        if (code == CruxPlanActionType.INTERVAL_INDEX.getCode()) return current() != null ? mIntervalIdx : def;
        if (code == CruxPlanActionType.PROGRESS_TYPE.getCode()) {
            return mPlan != null ? mPlan.getProgressType().getCode() : def;
        }
        CruxPlanData.Interval cur = current();
        // A numeric value in the interval wins over the plan-level value of the same code.
        if (cur != null && cur.values.hasNum(code)) return cur.values.getNum(code, def);
        return mPlan != null ? mPlan.values.getNum(code, def) : def;
    }

    public synchronized double getActionValueMid(int code, double def) {
        CruxPlanActionType type = CruxPlanActionType.fromCode(code);
        CruxPlanData.Interval cur = current();
        // An unknown action code or no current interval falls back to the plain numeric lookup;
        // otherwise the interval's values give a midpoint.
        if (type == null || cur == null) return getActionValueNum(code, def);
        return CruxPlanData.midPoint(cur.values, type, def);
    }

    @NonNull
    public synchronized String getActionValueStr(int code) {
        CruxPlanData.Interval cur = current();
        // The interval overrides when it has any entry for the code; without a plan the result is
        // the empty string.
        if (cur != null && cur.values.map.containsKey(code)) return cur.values.getStr(code);
        return mPlan != null ? mPlan.values.getStr(code) : "";
    }

    /** PLAN_* data types of the selected plan; def for other types or when there is no value. */
    public synchronized double getValue(int dataTypeCode, double def) {
        CruxDataType type = CruxDataType.fromCode(dataTypeCode);
        // Codes that are not known data types, and runs without a plan, give def.
        if (type == null || mPlan == null) return def;
        CruxPlanData.Interval cur = current();
        switch (type) {
            case PLAN_TARGET_POWER_LO:
                return power(cur, true, def);
            case PLAN_TARGET_POWER_HI:
                return power(cur, false, def);
            case PLAN_TARGET_CADENCE_LO:
                return cur != null ? cur.values.getNum(CruxPlanActionType.CAD_LO.getCode(), def) : def;
            case PLAN_TARGET_CADENCE_HI:
                return cur != null ? cur.values.getNum(CruxPlanActionType.CAD_HI.getCode(), def) : def;
            case PLAN_TARGET_HEARTRATE_LO:
                return cur != null ? cur.values.getNum(CruxPlanActionType.HR_LO.getCode(), def) : def;
            case PLAN_TARGET_HEARTRATE_HI:
                return cur != null ? cur.values.getNum(CruxPlanActionType.HR_HI.getCode(), def) : def;
            case PLAN_INTERVAL_DURATION_REMAINING: {
                double v = getIntervalDurationRemainingSec();
                return v >= 0 ? v : def;
            }
            case PLAN_INTERVAL_DURATION:
                return cur != null ? cur.values.getNum(CruxPlanActionType.DURATION_SEC.getCode(), def) : def;
            case PLAN_INTERVAL_DISTANCE_REMAINING: {
                double v = getIntervalDistanceRemainingM();
                return v >= 0 ? v : def;
            }
            case PLAN_INTERVAL_DISTANCE:
                return cur != null ? cur.values.getNum(CruxPlanActionType.DISTANCE_M.getCode(), def) : def;
            case PLAN_WORKOUT_DURATION: {
                // A negative measure from the exploded plan means none is available, and def is
                // returned.
                double v = mPlan.getExplodedMeasure(CruxPlanActionType.DURATION_SEC.getCode(), true);
                return v >= 0 ? v : def;
            }
            case PLAN_WORKOUT_DURATION_REMAINING: {
                double v = mPlan.getExplodedMeasure(CruxPlanActionType.DURATION_SEC.getCode(), true);
                // Remaining is the total minus overall progress, clamped at 0.
                return v >= 0 ? Math.max(0, v - mProgressSec) : def;
            }
            case PLAN_WORKOUT_DISTANCE: {
                double v = mPlan.getExplodedMeasure(CruxPlanActionType.DISTANCE_M.getCode(), true);
                return v >= 0 ? v : def;
            }
            case PLAN_WORKOUT_DISTANCE_REMAINING: {
                double v = mPlan.getExplodedMeasure(CruxPlanActionType.DISTANCE_M.getCode(), true);
                return v >= 0 ? Math.max(0, v - mProgressM) : def;
            }
            case PLAN_INTERVAL_INDEX:
                return cur != null ? mIntervalIdx : def;
            case PLAN_INTERVAL_COUNT:
                // The count is returned even when no interval is current, for example before the
                // start.
                return intervals().size();
            default:
                return def;
        }
    }

    /** Watts from PWR_LO/HI, else from PERCENT_FTP_LO/HI and the FTP. */
    private double power(@Nullable CruxPlanData.Interval cur, boolean lo, double def) {
        // The order is explicit watts, then percent of FTP when an FTP is set, then the ERG value,
        // then def. Example: PERCENT_FTP_LO 75 with FTP 200 gives 150 W.
        if (cur == null) return def;
        CruxPlanActionType pwr = lo ? CruxPlanActionType.PWR_LO : CruxPlanActionType.PWR_HI;
        if (cur.values.hasNum(pwr.getCode())) return cur.values.getNum(pwr.getCode(), def);
        CruxPlanActionType pct = lo ? CruxPlanActionType.PERCENT_FTP_LO : CruxPlanActionType.PERCENT_FTP_HI;
        if (cur.values.hasNum(pct.getCode()) && mFtp > 0) return cur.values.getNum(pct.getCode(), 0) * mFtp / 100.0;
        if (cur.values.hasNum(CruxPlanActionType.ERG.getCode())) return cur.values.getNum(CruxPlanActionType.ERG.getCode(), def);
        return def;
    }
}
