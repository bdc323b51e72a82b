/*
 * Applies edits to a FIT workout file and keeps an undo/redo history through a
 * CruxFitWorkoutEditorPeer addressed by a CruxPeers handle. Edits are first registered onto the
 * peer's jobs (name, workout type, trim range, period editor) and are then carried out by edit().
 * Undo, redo and setUndoQueuePosition move within the peer's queue. Edit, undo and redo report
 * success only in the log and return the file at the peer's current path. Each native helper
 * resolves the peer from the handle and falls back to false, null, 0, a no-position constant or
 * doing nothing when it is gone.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.log.LogFormat;
import app.log.Log2;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.CruxPeers;
import com.ralrevio.crux.track.CruxTrackCfg;
import com.ralrevio.crux.track.CruxTrackCfgPeer;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.workout.CruxWorkoutPeriodEditor;

import java.io.File;

public class CruxFitWorkoutEditor extends CruxObject {

    @NonNull
    private static final String TAG = "StdWorkoutEditor";

    /**
     * The Files are reduced to their paths and the track config to its handle before the peer is
     * built.
     */
    public CruxFitWorkoutEditor(@NonNull CruxTrackCfg trackCfg, @NonNull File srcFitFile, @NonNull File dstFitFile) {
        String srcFitPath = srcFitFile.getPath();
        String dstFitPath = dstFitFile.getPath();
        initCppObj(create(trackCfg.getCObj(), srcFitPath, dstFitPath));
    }

    private long cObj() {
        return mCppObj;
    }

    // Edit Methods

    @WorkerThread
    @SuppressWarnings("UnusedReturnValue")
    @Nullable
    public File edit(@NonNull CruxFitWorkoutImporterEditJobs jobs) {
        // Only jobs with non-null values are registered before edit() runs, so a null field
        // registers nothing for that edit.
        String editWorkoutName = jobs.getEditWorkoutName();
        if (editWorkoutName != null) {
            Log2.verbose(TAG, "executeSync editWorkoutName", editWorkoutName);
            registerEdit_WorkoutName(editWorkoutName);
        }

        Integer editCruxWorkoutType = jobs.getEditCruxWorkoutType();
        if (editCruxWorkoutType != null) {
            Log2.verbose(TAG, "executeSync editWorkoutType", CruxWorkoutType.toString(editCruxWorkoutType));
            registerEdit_WorkoutType(editCruxWorkoutType);
        }

        Long editTrimStartTimeMs = jobs.getEditCruxTrimStartTimeMs();
        Long editTrimEndTimeMs = jobs.getEditCruxTrimEndTimeMs();
        // A trim needs both bounds; if either is null, no trim is registered.
        if (editTrimStartTimeMs != null && editTrimEndTimeMs != null) {
            Log2.verbose(TAG, "executeSync editTrimStartTimeMs ", editTrimStartTimeMs,
                    " editTrimEndTimeMs ", editTrimEndTimeMs);
            registerEdit_TrimWorkout(editTrimStartTimeMs, editTrimEndTimeMs);
        }

        CruxWorkoutPeriodEditor editPeriodEditor = jobs.getEditPeriodEditor();
        if (editPeriodEditor != null) {
            registerEdit_PeriodEditor(editPeriodEditor);
        }

        return edit();
    }

    @SuppressWarnings("UnusedReturnValue")
    public File edit() {
        // The boolean only selects the log level; the file returned is whatever path the peer
        // holds afterwards, or null if it has none.
        boolean ret = edit(cObj());
        Log2.verboseOrError(TAG, ret, "edit", LogFormat.okOrFailed(ret));
        return getCurrentFitFile();
    }

    // Undo Methods

    public boolean canUndo() {
        return can_undo(cObj());
    }

    public int getUndoQueueLength() {
        return get_undo_queue_len(cObj());
    }

    /**
     * @return The queue position, or -1 if N/A
     */
    public int getUndoQueuePosition() {
        int ret = get_undo_queue_position(cObj());
        // 65535, the largest unsigned 16-bit value, is the no-position code and becomes -1; any
        // other value, such as 3, is returned as is.
        return (ret == 65535) ? -1 : ret;
    }

    @AnyThread
    @Nullable
    public File undo() {
        // Undo reports in the same way as edit: the outcome is logged, and the file at the current
        // path is returned either way.
        boolean ret = undo(cObj());
        Log2.verboseOrError(TAG, ret, "undo", LogFormat.okOrFailed(ret));
        return getCurrentFitFile();
    }

    /**
     * Returns false when no peer is found or the peer rejects the position.
     */
    public boolean setUndoQueuePosition(int position) {
        return set_undo_queue_position(cObj(), position);
    }

    // Redo Methods

    public boolean canRedo() {
        return can_redo(cObj());
    }

    @AnyThread
    @Nullable
    public File redo() {
        boolean ret = redo(cObj());
        Log2.verboseOrError(TAG, ret, "redo", LogFormat.okOrFailed(ret));
        return getCurrentFitFile();
    }

    // Get methods

    @Nullable
    public String getCurrentFitPath() {
        return get_current_fit_path(cObj());
    }

    @AnyThread
    @Nullable
    public File getCurrentFitFile() {
        String ret = getCurrentFitPath();

        // A missing path is logged as an error and yields null rather than a File with no path.
        if (ret == null) {
            Log2.error(TAG, "getCurrentFitFile no fitPath");
            return null;
        }

        return new File(ret);
    }

    public void registerEdit_WorkoutName(@NonNull String editWorkoutName) {
        register_edit_job_workout_name(cObj(), editWorkoutName);
    }

    public boolean registerEdit_PeriodEditor(CruxWorkoutPeriodEditor editor) {
        // Only the editor's handle is passed on; the peer's jobs resolve it, and the boolean
        // reports whether they accepted it.
        long cEditor = editor.getCObj();
        return register_edit_job_period_editor(cObj(), cEditor);
    }

    public void registerEdit_WorkoutType(int editWorkoutType) {
        register_edit_job_workout_type(cObj(), editWorkoutType);
    }

    public void registerEdit_TrimWorkout(long editStartMs, long editEndMs) {
        register_edit_job_trim_workout(cObj(), editStartMs, editEndMs);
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
        destroy(cObj);
    }

    // Natives

    private static long create(long cTrackCfgObj, @NonNull String srcFitPath, @NonNull String dstFitPath) {
        // The track config handle is resolved to its peer here, and the new editor peer is stored
        // in CruxPeers, whose returned handle becomes mCppObj.
        return CruxPeers.put(new CruxFitWorkoutEditorPeer(CruxTrackCfgPeer.get(cTrackCfgObj), srcFitPath, dstFitPath));
    }

    private static void destroy(long cObj) {
        CruxPeers.free(cObj);
    }

    private static boolean edit(long cObj) {
        CruxFitWorkoutEditorPeer peer = CruxFitWorkoutEditorPeer.get(cObj);
        // A missing peer counts as failure, and the && keeps peer.edit() from being called on
        // null.
        return (peer != null) && peer.edit();
    }

    // Undo Methods

    private static boolean can_undo(long cObj) {
        CruxFitWorkoutEditorPeer peer = CruxFitWorkoutEditorPeer.get(cObj);
        return (peer != null) && peer.canUndo();
    }

    private static int get_undo_queue_position(long cObj) {
        CruxFitWorkoutEditorPeer peer = CruxFitWorkoutEditorPeer.get(cObj);
        // With no peer, the peer class's NO_POSITION constant is returned instead of a queue
        // position.
        return (peer != null) ? peer.getQueuePosition() : CruxFitWorkoutEditorPeer.NO_POSITION;
    }

    private static int get_undo_queue_len(long cObj) {
        CruxFitWorkoutEditorPeer peer = CruxFitWorkoutEditorPeer.get(cObj);
        return (peer != null) ? peer.getQueueLength() : 0;
    }

    private static boolean undo(long cObj) {
        CruxFitWorkoutEditorPeer peer = CruxFitWorkoutEditorPeer.get(cObj);
        return (peer != null) && peer.undo();
    }

    private static boolean set_undo_queue_position(long cObj, int pos) {
        CruxFitWorkoutEditorPeer peer = CruxFitWorkoutEditorPeer.get(cObj);
        return (peer != null) && peer.setQueuePosition(pos);
    }

    // Redo Methods

    private static boolean can_redo(long cObj) {
        CruxFitWorkoutEditorPeer peer = CruxFitWorkoutEditorPeer.get(cObj);
        return (peer != null) && peer.canRedo();
    }

    private static boolean redo(long cObj) {
        CruxFitWorkoutEditorPeer peer = CruxFitWorkoutEditorPeer.get(cObj);
        return (peer != null) && peer.redo();
    }

    // Get_methods

    @Nullable
    private static String get_current_fit_path(long cObj) {
        CruxFitWorkoutEditorPeer peer = CruxFitWorkoutEditorPeer.get(cObj);
        return (peer != null) ? peer.getCurrentPath() : null;
    }

    // Register Methods

    private static void register_edit_job_workout_name(long cObj, @NonNull String editName) {
        CruxFitWorkoutEditorPeer peer = CruxFitWorkoutEditorPeer.get(cObj);
        if (peer != null) {
            // The name is assigned directly, so a second registration replaces the first.
            peer.jobs.workoutName = editName;
        }
    }

    private static boolean register_edit_job_period_editor(long cObj, long cPeriodEditor) {
        CruxFitWorkoutEditorPeer peer = CruxFitWorkoutEditorPeer.get(cObj);
        return (peer != null) && peer.jobs.registerPeriodEditor(cPeriodEditor);
    }

    private static void register_edit_job_workout_type(long cObj, int editWorkoutType) {
        CruxFitWorkoutEditorPeer peer = CruxFitWorkoutEditorPeer.get(cObj);
        if (peer != null) {
            peer.jobs.registerWorkoutType(editWorkoutType);
        }
    }

    private static void register_edit_job_trim_workout(long cObj, long editStartMs, long editEndMs) {
        CruxFitWorkoutEditorPeer peer = CruxFitWorkoutEditorPeer.get(cObj);
        if (peer != null) {
            // The trim bounds are handed to registerTrim unchanged, in the milliseconds received.
            peer.jobs.registerTrim(editStartMs, editEndMs);
        }
    }

}
