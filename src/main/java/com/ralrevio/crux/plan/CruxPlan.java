/*
 * Represents a workout plan stored in a file and identified by a CruxPlanId. Construction
 * registers a CruxPlanFile peer for the file's absolute path. Action values, the path, trigger
 * values and start go through that peer. Description, distance, duration, scaling, graph points
 * and exploded intervals come from a separate CruxPlanEditor. Within this class only load fills
 * the editor, by reading the peer's path and then exploding the plan, and load must run off the
 * main thread.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.units.TimeInstant;
import app.units.TimePeriod;
import app.log.Log2;
import app.env.ThreadChecker;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;

import java.io.File;

public class CruxPlan extends CruxObject {

    @NonNull
    private static final String TAG = "CruxPlan";

    //*********************************************************************************************
    // Fields
    //*********************************************************************************************

    @NonNull
    private final CruxPlanId mCruxPlanId;

    @NonNull
    private final File mFile;

    /**
     * Each instance gets its own editor, so data loaded into one CruxPlan is not seen by its
     * copies.
     */
    @NonNull
    private final CruxPlanEditor mCruxPlanEditor = new CruxPlanEditor();

    //*********************************************************************************************
    // Constructor
    //*********************************************************************************************

    public CruxPlan(@NonNull CruxPlanId cruxPlanId, @NonNull File file) {
        mCruxPlanId = cruxPlanId;
        mFile = file;

        initCppObj(create_cpp_obj(file.getAbsolutePath()));
    }

    @NonNull
    public CruxPlan copy() {
        // The copy gets a new peer for the same file and an empty editor, so it needs its own load
        // before editor-backed getters reflect the plan.
        return new CruxPlan(mCruxPlanId, mFile);
    }

    //*********************************************************************************************
    // CruxObject Overrides
    //*********************************************************************************************

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @NonNull
    @Override
    public String toString() {
        return "CruxPlan [" + mCruxPlanId + "]";
    }

    //*********************************************************************************************
    // Getters
    //*********************************************************************************************

    @NonNull
    public String getPath() {
        final String path = get_path(mCppObj);
        // A peer with no path yields an empty string, so callers never receive null.
        return path != null ? path : "";
    }

    @WorkerThread
    public void load() {
        // Loading reads the plan file, so the call is rejected on the main thread.
        ThreadChecker.assertNotOnMainThread();

        final long startMs = TimePeriod.upTimeMs();

        // Load plan from disk
        final String path = getPath();
        // The plan must be loaded before explode, because explode works on what load read from the
        // path.
        mCruxPlanEditor.load(path);
        mCruxPlanEditor.explode();

        Log2.v(TAG, "load took", TimePeriod.msSince(startMs), "ms");
    }

    @Nullable
    public String getName() {
        return getActionValueStr(CruxPlanActionType.NAME);
    }

    @NonNull
    public String getNameNonNull() {
        final String name = getActionValueStr(CruxPlanActionType.NAME);
        // When the plan has no NAME action, or it is empty, the file name such as "tempo.plan" is
        // used instead.
        return name != null ? name : mFile.getName();
    }

    @Nullable
    public String getDescription() {
        return mCruxPlanEditor.getDescription();
    }

    public double getDistanceM(boolean scaled) {
        return mCruxPlanEditor.getExplodedDistanceM(scaled);
    }

    public double getDurationSec(boolean scaled) {
        return mCruxPlanEditor.getExplodedDurationSec(scaled);
    }

    /**
     * @return duration in milliseconds, or -1 if the duration in seconds is negative
     */
    public long getDurationMs(boolean scaled) {
        final double durationSec = getDurationSec(scaled);
        // 90.5 s becomes 90500 ms, and the cast truncates any fraction of a millisecond; any
        // negative duration maps to -1.
        return (durationSec < 0) ? -1L : (long) (durationSec * 1000.0);
    }

    public int getScalePercent() {
        return mCruxPlanEditor.getScalePercent();
    }


    @Nullable
    public TimeInstant getScheduledStartTime() {
        return mCruxPlanEditor.getScheduledStartTime();
    }

    @NonNull
    public CruxPlanProgressType getProgressType() {
        return mCruxPlanEditor.getProgressType();
    }

    @NonNull
    public CruxPlanActionType getPrimaryActionType() {
        return mCruxPlanEditor.getPrimaryActionType();
    }

    public int getGraphPointCount() {
        return mCruxPlanEditor.getGraphPointCount();
    }

    @NonNull
    public CruxPlanGraphPoint getGraphPoint(int index) {
        return mCruxPlanEditor.getGraphPoint(index);
    }

    public int getExplodedIntervalCount() {
        return mCruxPlanEditor.getExplodedIntervalCount();
    }

    @Nullable
    public CruxPlanIntervalEditor getExplodedInterval(int index) {
        return mCruxPlanEditor.getExplodedInterval(index);
    }

    @NonNull
    public CruxPlanId getCruxPlanId() {
        return mCruxPlanId;
    }

    public int getCruxPlanProviderType() {
        return mCruxPlanId.getCruxPlanProviderType();
    }

    @NonNull
    public File getFile() {
        return mFile;
    }

    //*********************************************************************************************
    // Setters
    //*********************************************************************************************

    public void setScalePercent(int scalePercent) {
        mCruxPlanEditor.setScalePercent(scalePercent);
    }

    public void setValue(@NonNull CruxTriggerType type, double value) {
        // The peer stores trigger values keyed by the trigger type's integer code.
        set_value(mCppObj, type.getCode(), value);
    }


    public int start() {
        Log2.i(TAG, "start");
        return start(mCppObj);
    }

    //*********************************************************************************************
    // Internals
    //*********************************************************************************************

    @Nullable
    public String getActionValueStr(@NonNull CruxPlanActionType planActionType) {
        final String strMulti = get_action_value_str(mCppObj, planActionType.getCode());
        // Empty strings are treated like missing ones, so callers only have to check for null.
        if (strMulti == null || strMulti.isEmpty())
            return null;

        // For example, stored text "Warm up\nEasy", with a literal backslash and n, comes back as
        // two lines.
        return strMulti.replace("\\n", "\n"); // convert multi line text to newlines chars
    }

    public double getActionValueNum(@NonNull CruxPlanActionType planActionType, double def) {
        // def is passed through as the default for the peer's numeric lookup.
        return get_action_value_num(mCppObj, planActionType.getCode(), def);
    }

    //*********************************************************************************************
    // Native Methods
    //*********************************************************************************************

    private long create_cpp_obj(String planFilePath) {
        return com.ralrevio.crux.CruxPeers.put(new CruxPlanFile(planFilePath));
    }

    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    @Nullable
    private String get_action_value_str(long cppObj, int code) {
        return CruxPlanFile.of(cppObj).data().values.getStr(code);
    }

    private double get_action_value_num(long cppObj, int code, double defaultValue) {
        return CruxPlanFile.of(cppObj).data().values.getNum(code, defaultValue);
    }

    private String get_path(long cppObj) {
        return CruxPlanFile.of(cppObj).path;
    }

    private void set_value(long cppObj, int triggerTypeCode, double value) {
        CruxPlanFile.of(cppObj).setValue(triggerTypeCode, value);
    }

    private int start(long cppObj) {
        // 0 when the plan file loads and has intervals to run, -1 otherwise.
        return CruxPlanFile.of(cppObj).start();
    }

}
