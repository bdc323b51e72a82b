/*
 * Imports a FIT file into workout periods through a CruxFitWorkoutImporterPeer held behind a
 * CruxPeers handle, built from the source path, a track config and an options value. Callers
 * register edit jobs (app token, name, workout type, trim, pool length, period editor) on the
 * peer's jobs and run executeSync on a worker thread. Period getters and getCfgValueNum read what
 * the peer holds, and getDstFitPath gives the output path. Each private helper looks the peer up
 * by handle and falls back to false, 0, an empty string or a default when it is missing.
 */
package com.ralrevio.crux.fit;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.log.Log2;
import app.units.TimePeriod;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.CruxPeers;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.crux.track.CruxTrackCfg;
import com.ralrevio.crux.track.CruxTrackCfgPeer;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.workout.CruxWorkoutPeriod;
import com.ralrevio.crux.workout.CruxWorkoutPeriodEditor;

/**
 * Imports a fit file so the resulting CruxWorkoutPeriod can be read and edited.
 */
public class CruxFitWorkoutImporter extends CruxObject {

    @NonNull
    private static final String TAG = "CruxFitWorkoutImporter";

    @Override
    @NonNull
    public String toString() {
        return TAG;
    }

    @WorkerThread
    private void import_workout(long cObj) {
        // With no peer the import is silently skipped, and the period getters then return null,
        // because get_period yields 0.
        CruxFitWorkoutImporterPeer peer = CruxFitWorkoutImporterPeer.get(cObj);
        if (peer != null) {
            peer.importWorkout();
        }
    }

    private long get_c_obj(long cObj) {
        // The handle is returned unchanged; no peer lookup happens.
        return cObj;
    }

    private boolean is_src_fit_valid(long cObj) {
        CruxFitWorkoutImporterPeer peer = CruxFitWorkoutImporterPeer.get(cObj);
        // True only when a peer exists and reports its source as valid.
        return (peer != null) && peer.isSrcValid();
    }

    private float get_cfg_value_num(long cObj, int idx, float defaultVal) {
        CruxFitWorkoutImporterPeer peer = CruxFitWorkoutImporterPeer.get(cObj);
        return (peer != null) ? peer.getCfgValue(idx, defaultVal) : defaultVal;
    }

    private long get_period(long cObj, int cruxType, int idx) {
        CruxFitWorkoutImporterPeer peer = CruxFitWorkoutImporterPeer.get(cObj);
        return (peer != null) ? peer.getPeriod(cruxType, idx) : 0;
    }

    /**
     * True only when a peer exists and its jobs report edits.
     */
    private boolean has_edits(long cObj) {
        CruxFitWorkoutImporterPeer peer = CruxFitWorkoutImporterPeer.get(cObj);
        return (peer != null) && peer.jobs.hasEdits();
    }

    @NonNull
    private String get_dst_fit_path(long cObj) {
        CruxFitWorkoutImporterPeer peer = CruxFitWorkoutImporterPeer.get(cObj);
        return (peer != null) ? peer.getDstPath() : "";
    }

    // Edit Methods
    private boolean edit_speed_distance_scale_factor(long cObj, float speedDistanceScaleFactor) {
        CruxFitWorkoutImporterPeer peer = CruxFitWorkoutImporterPeer.get(cObj);
        // The negated comparison rejects zero, negatives and NaN alike, since NaN > 0 is false: a
        // factor of 1.05 is stored, while 0 or NaN returns false.
        if (peer == null || !(speedDistanceScaleFactor > 0)) {
            return false;
        }
        peer.jobs.speedDistanceScale = speedDistanceScaleFactor;
        return true;
    }

    // Edit and register Methods

    private boolean register_edit_job_app_token(long cObj, @NonNull String appToken) {
        CruxFitWorkoutImporterPeer peer = CruxFitWorkoutImporterPeer.get(cObj);
        // Blank tokens are refused: "  " trims to empty and returns false, leaving any earlier
        // token in place.
        if (peer == null || appToken.trim().isEmpty()) {
            return false;
        }
        peer.jobs.appToken = appToken;
        return true;
    }
    private boolean register_edit_job_workout_name(long cObj, @NonNull String newWorkoutName) {
        CruxFitWorkoutImporterPeer peer = CruxFitWorkoutImporterPeer.get(cObj);
        if (peer == null) {
            return false;
        }
        // Unlike the app token, any name is accepted, including an empty one, and it replaces the
        // previous name.
        peer.jobs.workoutName = newWorkoutName;
        return true;
    }
    private void register_edit_job_workout_type(long cObj, int editWorkoutType) {
        CruxFitWorkoutImporterPeer peer = CruxFitWorkoutImporterPeer.get(cObj);
        if (peer != null) {
            peer.jobs.registerWorkoutType(editWorkoutType);
        }
    }
    private boolean register_edit_job_trim_workout(long cObj, long editTrimStartTime, long editTrimEndTime) {
        CruxFitWorkoutImporterPeer peer = CruxFitWorkoutImporterPeer.get(cObj);
        return (peer != null) && peer.jobs.registerTrim(editTrimStartTime, editTrimEndTime);
    }
    private boolean register_edit_job_period_editor(long cObj, long editPeriodEditorObj) {
        CruxFitWorkoutImporterPeer peer = CruxFitWorkoutImporterPeer.get(cObj);
        return (peer != null) && peer.jobs.registerPeriodEditor(editPeriodEditorObj);
    }
    private boolean register_edit_job_pool_length_m(long cObj, float editPoolLengthM) {
        CruxFitWorkoutImporterPeer peer = CruxFitWorkoutImporterPeer.get(cObj);
        // Uses the same positive-number check as the scale factor: 25 is stored, while 0, -25 or
        // NaN return false.
        if (peer == null || !(editPoolLengthM > 0)) {
            return false;
        }
        peer.jobs.poolLengthM = editPoolLengthM;
        return true;
    }

    private long create_cpp_obj(@NonNull String srcFitPath, long cObj, int options) {
        // The config handle is resolved to its peer before the importer peer is built and
        // registered; the handle returned by put becomes mCppObj through the constructor.
        return CruxPeers.put(new CruxFitWorkoutImporterPeer(srcFitPath, CruxTrackCfgPeer.get(cObj), options));
    }
    private void destroy_cpp_obj(long cObj) {
        CruxFitWorkoutImporterPeer peer = CruxFitWorkoutImporterPeer.get(cObj);
        // Release runs while the handle still resolves to the peer, and the CruxPeers slot is
        // freed afterwards.
        if (peer != null) {
            peer.release();
        }
        CruxPeers.free(cObj);
    }

    public CruxFitWorkoutImporter(@NonNull String srcFitPath, @NonNull CruxTrackCfg trackCfg, int options) {
        initCppObj(create_cpp_obj(srcFitPath, trackCfg.getCObj(), options));
    }

    @WorkerThread
    public void executeSync() {
        // Uptime is taken before the import so the verbose log can report how many milliseconds it
        // took.
        long startTimeMs = TimePeriod.upTimeMs();

        Log2.verbose(TAG, "executeSync");

        import_workout(mCppObj);

        Log2.verbose(TAG, "executeSync took", TimePeriod.msSince(startTimeMs), "ms");
    }

    @Nullable
    public String getDstFitPath() {
        String ret = get_dst_fit_path(mCppObj);
        // An empty path, including the fallback for a missing peer, is reported as null.
        return TextUtils.isEmpty(ret) ? null : ret;
    }

    // Accessors

    public boolean isSrcFitValid() {
        return is_src_fit_valid(mCppObj);
    }

    public int getLapCount() {
        CruxWorkoutPeriod workoutPeriod = getWorkoutPeriod();
        if (workoutPeriod == null) {
            Log2.error(TAG, "getLapCount no workoutPeriod");
            return 0;
        }

        // The lap count is the LAST value of LAP_INDEX over the whole workout period, truncated to
        // int: a last value of 4.0 gives 4. Either missing piece is logged and gives 0.
        Float lapValue = workoutPeriod.getValue(CruxDataType.LAP_INDEX, CruxAvgType.LAST);
        if (lapValue == null) {
            Log2.error(TAG, "getLapCount no lapIndex");
            return 0;
        }

        return lapValue.intValue();
    }

    public int getLengthCount() {
        CruxWorkoutPeriod workoutPeriod = getWorkoutPeriod();
        if (workoutPeriod == null) {
            Log2.error(TAG, "getLengthCount no workoutPeriod");
            return 0;
        }

        // Counted the same way from LENGTH_INDEX; 0 when the workout period or the value is
        // absent.
        Float lengthValue = workoutPeriod.getValue(CruxDataType.LENGTH_INDEX, CruxAvgType.LAST);
        if (lengthValue == null) {
            Log2.error(TAG, "getLengthCount no lengthIndex");
            return 0;
        }

        return lengthValue.intValue();
    }


    public int getSessionCount() {
        CruxWorkoutPeriod workoutPeriod = getWorkoutPeriod();
        if (workoutPeriod == null) {
            Log2.error(TAG, "getSessionCount no workoutPeriod");
            return 0;
        }

        // Counted the same way from SESSION_INDEX.
        Float sessionValue = workoutPeriod.getValue(CruxDataType.SESSION_INDEX, CruxAvgType.LAST);
        if (sessionValue == null) {
            Log2.error(TAG, "getSessionCount no sessionIndex");
            return 0;
        }

        return sessionValue.intValue();
    }

    /**
     * Package-private, giving code in this package the raw handle.
     */
    long getCObj() {
        return get_c_obj(mCppObj);
    }

    @Nullable
    public Float getCfgValueNum(int idx) {
        // Without the native library loaded, no lookup is tried and null is returned.
        if (!CruxObject.checkLoadCrux()) return null;

        // Float.MAX_VALUE is passed as the default and becomes null here, like the no-peer
        // fallback; a stored value equal to Float.MAX_VALUE would also read as null.
        float ret = get_cfg_value_num(mCppObj, idx, Float.MAX_VALUE);
        return (ret == Float.MAX_VALUE) ? null : ret;
    }

    @Nullable
    public CruxWorkoutPeriod getWorkoutPeriod() {
        // The workout is always index 0 of the WORKOUT period type; a handle of 0 or less means
        // none and gives null.
        long periodObj = get_period(mCppObj, CruxPeriodType.WORKOUT.getCode(), 0);
        return (periodObj > 0) ? new CruxWorkoutPeriod(periodObj, false) : null;
    }

    @Nullable
    public CruxWorkoutPeriod getLapPeriod(int idx) {
        // idx picks the lap; the lap, length and session getters differ only in the period type
        // code they pass.
        long periodObj = get_period(mCppObj, CruxPeriodType.LAP.getCode(), idx);
        return (periodObj > 0) ? new CruxWorkoutPeriod(periodObj, false) : null;
    }

    @Nullable
    public CruxWorkoutPeriod getLengthPeriod(int idx) {
        long periodObj = get_period(mCppObj, CruxPeriodType.LENGTH.getCode(), idx);
        return (periodObj > 0) ? new CruxWorkoutPeriod(periodObj, false) : null;
    }

    @Nullable
    public CruxWorkoutPeriod getSessionPeriod(int idx) {
        long periodObj = get_period(mCppObj, CruxPeriodType.SESSION.getCode(), idx);
        return (periodObj > 0) ? new CruxWorkoutPeriod(periodObj, false) : null;
    }

    // Registration methods

    public void registerEditJobs(@NonNull CruxFitWorkoutImporterEditJobs jobs) {
        // Registers only non-null jobs, like CruxFitWorkoutEditor.edit(jobs), and adds pool
        // length, but runs nothing itself; the import happens in executeSync.
        String editWorkoutName = jobs.getEditWorkoutName();
        if (editWorkoutName != null) {
            Log2.verbose(TAG, "registerEditJobs registerEdit_WorkoutName", editWorkoutName);
            registerEdit_WorkoutName(editWorkoutName);
        }

        Integer editCruxWorkoutType = jobs.getEditCruxWorkoutType();
        if (editCruxWorkoutType != null) {
            Log2.verbose(TAG, "registerEditJobs registerEdit_WorkoutType", CruxWorkoutType.toString(editCruxWorkoutType));
            registerEdit_WorkoutType(editCruxWorkoutType);
        }

        Long editCruxTrimStartTimeMs = jobs.getEditCruxTrimStartTimeMs();
        Long editCruxTrimEndTimeMs = jobs.getEditCruxTrimEndTimeMs();
        // Trim is registered only when both bounds are set.
        if (editCruxTrimStartTimeMs != null && editCruxTrimEndTimeMs != null) {
            Log2.verbose(TAG, "registerEditJobs registerEdit_TrimWorkout ", editCruxTrimStartTimeMs, " ", editCruxTrimEndTimeMs);
            registerEdit_TrimWorkout(editCruxTrimStartTimeMs, editCruxTrimEndTimeMs);
        }

        Float editPoolLengthM = jobs.getEditPoolLengthM();
        if (editPoolLengthM != null) {
            Log2.verbose(TAG, "registerEditJobs registerEdit_PoolLengthM", editPoolLengthM);
            registerEdit_PoolLengthM(editPoolLengthM.floatValue());
        }

        CruxWorkoutPeriodEditor editPeriodEditor = jobs.getEditPeriodEditor();
        if (editPeriodEditor != null) {
            Log2.verbose(TAG, "registerEditJobs registerEdit_PeriodEditor");
            registerEdit_PeriodEditor(editPeriodEditor);
        }
    }

    public void registerEdit_AppToken(@NonNull String name) {
        register_edit_job_app_token(mCppObj, name);
    }

    public void registerEdit_WorkoutName(@NonNull String name) {
        register_edit_job_workout_name(mCppObj, name);
    }

    public void registerEdit_WorkoutType(int type) {
        register_edit_job_workout_type(mCppObj, type);
    }

    public boolean registerEdit_TrimWorkout(@Nullable Long startTimeMs, @Nullable Long endTimeMs) {
        // A null bound is passed on as 0; whether 0 is accepted is up to registerTrim, whose
        // result is returned.
        long c_startTimeMs = startTimeMs == null ? 0 : startTimeMs;
        long c_endTimeMs = endTimeMs == null ? 0 : endTimeMs;
        return register_edit_job_trim_workout(mCppObj, c_startTimeMs, c_endTimeMs);
    }

    public boolean registerEdit_PoolLengthM(float poolLengthM) {
        return register_edit_job_pool_length_m(mCppObj, poolLengthM);
    }

    /**
     * Only the editor's handle reaches the peer, which resolves it in registerPeriodEditor.
     */
    public boolean registerEdit_PeriodEditor(@NonNull CruxWorkoutPeriodEditor editor) {
        long c_editorObj = editor.getCObj();
        return register_edit_job_period_editor(mCppObj, c_editorObj);
    }

    // ICruxObject

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    // CruxObject

    @Override
    protected void onDestroyCppObj(long cObj) {
        destroy_cpp_obj(mCppObj);
    }

}
