/*
 * Runs one log sync at a time as a state machine driven by handle: each CruxLogSyncSm event either
 * updates the connection and workout flags, starts a sync through requestFileInfo, or advances the
 * current step. Every step writes its request into the given CruxObject. The state field decides
 * which OK and FAIL events are accepted. stepStartMs is set on each step and on pull progress, so
 * the poll event can time a step out. next walks the parsed file list by index, pulling and then
 * deleting each file, and both finishing and abort end in complete, which sends the result.
 */
package com.ralrevio.crux.product_specific.rnnr;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The core's log sync with the watch behind CruxLogSyncSm. Once connected and asked to sync (start,
 * alarm or interaction) with no workout running, it asks for the file list of the watch's log
 * folder, pulls each file into the surrounding folder, deletes it on the watch, and reports the
 * sync complete with a CruxLogSyncResult. A lost connection, a started workout, a failed step or a
 * step that takes too long ends the sync early.
 */
final class CruxLogSyncMachine {

    /**
     * Steps of a sync; IDLE means none is running and is the only state in which a start event is
     * taken.
     */
    static final int IDLE = 0;
    static final int FILE_INFO = 1;
    static final int PULL = 2;
    static final int DELETE = 3;

    static final String REMOTE_PATH = "/logs";
    static final int MAX_DEPTH = 2;
    /**
     * A poll aborts a step once more than this many milliseconds have passed since stepStartMs
     * (the caller's nowMs at the step's start or last pull progress); with a step begun at 1 000,
     * a poll at 121 001 aborts and one at 121 000 does not.
     */
    static final long STEP_TIMEOUT_MS = 120_000;

    /**
     * Local folder the pulled files go to, also sent as local_path in every completion.
     */
    @NonNull final String dirPath;

    int state = IDLE;
    boolean connected;
    boolean workoutActive;
    long stepStartMs;

    /**
     * Remote paths from the last file list; index is the file being pulled or deleted, and total
     * is the list's size, used for the progress percentage.
     */
    @NonNull final List<String> files = new ArrayList<>();
    int index;
    int total;

    CruxLogSyncMachine(@NonNull String dirPath) {
        this.dirPath = dirPath;
    }

    /**
     * Returns false when the event is refused (wrong state, a start that cannot begin, an unknown
     * event) and true otherwise, including when a failure has been turned into an abort.
     */
    boolean handle(@NonNull CruxObject out, long nowMs, int event, int intValue, @NonNull String strValue) {
        switch (event) {
            case CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_ON_ENTRY:
                return true;
            case CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_ON_CONNECT:
                connected = true;
                return true;
            // The flags are set before aborting so a later start sees them; abort only returns
            // true when no sync runs.
            case CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_ON_CONNECT_LOST:
                connected = false;
                return abort(out, CruxLogSyncResult.CONNECTION_LOST);
            case CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_WORKOUT_ACTIVE:
                workoutActive = true;
                return abort(out, CruxLogSyncResult.WORKOUT_STARTED);
            case CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_WORKOUT_NOT_ACTIVE:
                workoutActive = false;
                return true;
            case CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_START_SYNC:
            case CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_ON_INTERACTION:
            case CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_START_TIME_ALARM:
                // A start while a sync runs, while disconnected or during a workout is refused and
                // changes nothing.
                if (state != IDLE || !connected || workoutActive) return false;
                return requestFileInfo(out, nowMs);
            case CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_ON_POLL:
                if (state != IDLE && nowMs - stepStartMs > STEP_TIMEOUT_MS) {
                    return abort(out, state == FILE_INFO ? CruxLogSyncResult.FETCH_FILE_INFOS_RSP_TIMEOUT
                            : state == PULL ? CruxLogSyncResult.PULL_FILE_TIMEOUT : CruxLogSyncResult.DELETE_FILES_TIMEOUT);
                }
                return true;
            case CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_FILE_INFO_OK:
                if (state != FILE_INFO) return false;
                files.clear();
                // Entries are split on ';' and the text after each entry's last comma is dropped,
                // so "/logs/a.txt,120;/logs/b.txt,88" gives /logs/a.txt and /logs/b.txt. An empty
                // list yields no paths, and next then completes at once with SUCCESS and 100
                // percent.
                for (String entry : strValue.split(";")) {
                    int comma = entry.lastIndexOf(',');
                    String path = (comma >= 0 ? entry.substring(0, comma) : entry).trim();
                    if (!path.isEmpty()) files.add(path);
                }
                index = 0;
                total = files.size();
                return next(out, nowMs);
            case CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_FILE_INFO_FAIL:
                return state == FILE_INFO && abort(out, CruxLogSyncResult.FETCH_FILE_INFOS_RSP_FAILED);
            case CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_OK:
                if (state != PULL) return false;
                state = DELETE;
                stepStartMs = nowMs;
                // Progress goes out before index moves on, so the percentage counts only files
                // already deleted.
                progress(out, false);
                if (out.putCruxResponseString(CruxLogSyncSm.DELETE_FILE_REQUEST_ID, "delete", files.get(index)) == 0) {
                    return abort(out, CruxLogSyncResult.DELETE_FILES_REQ_FAILED);
                }
                return true;
            case CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_FAIL:
                return state == PULL && abort(out, CruxLogSyncResult.PULL_FILE_FAILED);
            case CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_DELETE_FILES_OK:
                if (state != DELETE) return false;
                // index moves only after the delete is confirmed, which keeps each file's pull and
                // delete paired.
                index++;
                return next(out, nowMs);
            case CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_DELETE_FILES_FAIL:
                return state == DELETE && abort(out, CruxLogSyncResult.DELETE_FILES_FAILED);
            // Pull progress restarts the step timer, so a long transfer that keeps reporting is
            // not timed out.
            case CruxLogSyncSm.CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_PROGRESS:
                if (state == IDLE) return false;
                stepStartMs = nowMs;
                return true;
            default:
                return false;
        }
    }

    /**
     * Sends the remote folder and depth under the file-info id before the void file_info entry; a
     * zero return from that entry aborts with FETCH_FILE_INFOS_REQ_FAILED, sending the file-info
     * cancel and a completion.
     */
    private boolean requestFileInfo(@NonNull CruxObject out, long nowMs) {
        state = FILE_INFO;
        stepStartMs = nowMs;
        out.putCruxResponseString(CruxLogSyncSm.FILE_INFO_REQUEST_ID, "remote_path", REMOTE_PATH);
        out.putCruxResponseInteger(CruxLogSyncSm.FILE_INFO_REQUEST_ID, "max_depth", MAX_DEPTH);
        if (out.putCruxResponseVoid(CruxLogSyncSm.FILE_INFO_REQUEST_ID, "file_info") == 0) {
            return abort(out, CruxLogSyncResult.FETCH_FILE_INFOS_REQ_FAILED);
        }
        return true;
    }

    /** Pulls the next file, or completes when none is left. */
    private boolean next(@NonNull CruxObject out, long nowMs) {
        // index reaching the list size covers both an empty list and the last delete; state goes
        // IDLE first so the final progress reports no indefinite wait.
        if (index >= files.size()) {
            state = IDLE;
            progress(out, true);
            complete(out, CruxLogSyncResult.SUCCESS);
            return true;
        }
        state = PULL;
        stepStartMs = nowMs;
        progress(out, false);
        String remote = files.get(index);
        // the pull keeps the file's name in the folder that it is given
        if (out.putCruxResponseString(CruxLogSyncSm.PULL_FILE_REQUEST_ID, "pull", dirPath + "=" + remote) == 0) {
            return abort(out, CruxLogSyncResult.PULL_FILE_REQ_FAILED);
        }
        return true;
    }

    private void progress(@NonNull CruxObject out, boolean done) {
        // An empty list counts as 100; otherwise this is integer division, so 1 of 3 files gives
        // 33.
        int percent = total == 0 ? 100 : (100 * index) / total;
        out.putCruxResponseString(CruxLogSyncSm.PROGRESS_REQUEST_ID, "message", done ? "done" : "syncing logs");
        out.putCruxResponseInteger(CruxLogSyncSm.PROGRESS_REQUEST_ID, "percent", percent);
        out.putCruxResponseInteger(CruxLogSyncSm.PROGRESS_REQUEST_ID, "current_step", index);
        out.putCruxResponseInteger(CruxLogSyncSm.PROGRESS_REQUEST_ID, "total_steps", total);
        out.putCruxResponseBoolean(CruxLogSyncSm.PROGRESS_REQUEST_ID, "indefinite_wait", state == FILE_INFO);
        out.putCruxResponseVoid(CruxLogSyncSm.PROGRESS_REQUEST_ID, "progress");
    }

    private boolean abort(@NonNull CruxObject out, int result) {
        // With no step running there is nothing to cancel and no completion to send.
        if (state == IDLE) return true;
        // Any state but FILE_INFO and PULL cancels the delete request.
        int cancelId = state == FILE_INFO ? CruxLogSyncSm.FILE_INFO_CANCEL_REQUEST_ID
                : state == PULL ? CruxLogSyncSm.PULL_FILE_CANCEL_REQUEST_ID : CruxLogSyncSm.DELETE_FILE_CANCEL_REQUEST_ID;
        state = IDLE;
        out.putCruxResponseVoid(cancelId, "cancel");
        complete(out, result);
        return true;
    }

    private void complete(@NonNull CruxObject out, int result) {
        out.putCruxResponseString(CruxLogSyncSm.SYNC_COMPLETE_REQUEST_ID, "local_path", dirPath);
        // sync_type is sent as 0 for every completion.
        out.putCruxResponseInteger(CruxLogSyncSm.SYNC_COMPLETE_REQUEST_ID, "sync_type", 0);
        out.putCruxResponseInteger(CruxLogSyncSm.SYNC_COMPLETE_REQUEST_ID, "result", result);
        out.putCruxResponseVoid(CruxLogSyncSm.SYNC_COMPLETE_REQUEST_ID, "sync_complete");
    }
}
