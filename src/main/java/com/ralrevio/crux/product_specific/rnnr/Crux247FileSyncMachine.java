/*
 * Drives one all-day file sync as a state machine: wait for connect, a pre-start delay, wait for
 * file infos, then pull files one by one. start and connect may come in either order; the second
 * of them begins the run, provided no workout is live. poll advances the delay and enforces
 * timeouts, while fileInfos, pullProgress and filePulled feed responses in. Each request and
 * report is written as named fields on the given CruxObject, closed by a void entry. finish is the
 * single exit: it cancels any pending request, returns to waiting and reports the result.
 */
package com.ralrevio.crux.product_specific.rnnr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.product_specific.rnnr.Crux247FileSyncSm.Crux247FileSyncResult;
import com.ralrevio.crux.product_specific.rnnr.Crux247FileSyncSm.Crux247FileSyncState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The core's all-day (24/7) file sync behind Crux247FileSyncSm. Started and connected, it waits a
 * short delay, asks for the files under the sync path, and pulls those it does not hold yet (a file
 * of that name and size in the local folder, the partial file path) one after another. It reports
 * progress and ends with a Crux247FileSyncResult; a lost connection, a live workout, a failure or a
 * timeout ends it early.
 */
final class Crux247FileSyncMachine {

    /**
     * Measured from the moment begin runs.
     */
    static final long PRE_START_DELAY_MS = 2_000;
    /**
     * The timeout for each step; it restarts on every pull progress report and on each new file.
     */
    static final long STEP_TIMEOUT_MS = 60_000;

    @NonNull final String partialFilePath;
    @NonNull final String syncPath;

    int state = Crux247FileSyncState._01_WAIT_CONNECT;
    int result = Crux247FileSyncResult.NONE;
    /**
     * finish clears started but keeps connected, so only disconnect drops the connection flag.
     */
    boolean started;
    boolean connected;
    boolean workoutLive;
    /**
     * The reference time for both the pre-start delay and the step timeouts.
     */
    long stepStartMs;

    /**
     * Filled by fileInfos; index points at the file currently being pulled.
     */
    @NonNull final List<Crux247FileSyncSm.FileEntry> toPull = new ArrayList<>();
    int index;

    Crux247FileSyncMachine(@NonNull String partialFilePath, @NonNull String syncPath) {
        this.partialFilePath = partialFilePath;
        this.syncPath = syncPath;
    }

    boolean start(@NonNull CruxObject out, long nowMs) {
        started = true;
        // Clears the previous run's result before a new one begins.
        result = Crux247FileSyncResult.NONE;
        return begin(out, nowMs);
    }

    boolean connect(@NonNull CruxObject out, long nowMs) {
        connected = true;
        return begin(out, nowMs);
    }

    private boolean begin(@NonNull CruxObject out, long nowMs) {
        // A run begins only when started, connected, no workout is live and the machine is idle. A
        // run already in progress is never restarted.
        if (!started || !connected || workoutLive || state != Crux247FileSyncState._01_WAIT_CONNECT) return false;
        state = Crux247FileSyncState._02_PRE_START_DELAY;
        stepStartMs = nowMs;
        progress(out, "starting", 0, true);
        return true;
    }

    boolean disconnect(@NonNull CruxObject out) {
        connected = false;
        // If the machine is idle and not started, finish sends no report; otherwise the run ends
        // with CONNECTION_LOST.
        return finish(out, Crux247FileSyncResult.CONNECTION_LOST);
    }

    boolean workoutLive(@NonNull CruxObject out, boolean live) {
        workoutLive = live;
        // Clearing the flag just records it and returns true; setting it ends any run, and a live
        // workout also blocks begin.
        return !live || finish(out, Crux247FileSyncResult.WORKOUT_STARTED);
    }

    boolean poll(@NonNull CruxObject out, long nowMs) {
        switch (state) {
            case Crux247FileSyncState._02_PRE_START_DELAY:
                // Example: begun at 1000 ms, a poll at 2999 keeps waiting and one at 3000 sends
                // the request.
                if (nowMs - stepStartMs < PRE_START_DELAY_MS) return true;
                state = Crux247FileSyncState._03_WAIT_FILE_INFOS_RSP;
                stepStartMs = nowMs;
                out.putCruxResponseString(Crux247FileSyncSm.RequestId.FILE_INFO_REQUEST_ID, "query_path", syncPath);
                // A zero return from the void entry is treated as a failed send.
                if (out.putCruxResponseVoid(Crux247FileSyncSm.RequestId.FILE_INFO_REQUEST_ID, "file_info") == 0) {
                    return finish(out, Crux247FileSyncResult.FETCH_FILE_INFOS_REQ_FAILED);
                }
                return true;
            case Crux247FileSyncState._03_WAIT_FILE_INFOS_RSP:
                // Within the timeout this returns true; otherwise the run ends with a timeout
                // result.
                return nowMs - stepStartMs < STEP_TIMEOUT_MS || finish(out, Crux247FileSyncResult.FETCH_FILE_INFOS_RSP_TIMEOUT);
            case Crux247FileSyncState._04_PULL_FILE:
                return nowMs - stepStartMs < STEP_TIMEOUT_MS || finish(out, Crux247FileSyncResult.PULL_FILE_TIMEOUT);
            default:
                return true;
        }
    }

    boolean fileInfos(@NonNull CruxObject out, long nowMs, @Nullable Crux247FileSyncSm.FileEntry[] files) {
        // A response outside the waiting state returns false and changes nothing.
        if (state != Crux247FileSyncState._03_WAIT_FILE_INFOS_RSP) return false;
        if (files == null) return finish(out, Crux247FileSyncResult.FETCH_FILE_INFOS_RSP_FAILED);
        toPull.clear();
        for (Crux247FileSyncSm.FileEntry f : files) {
            // Only the last name part of the remote path is looked for in the local folder;
            // "logs/a.fit" is checked as a.fit there.
            File local = new File(partialFilePath, new File(f.getFileName()).getName());
            // A file is pulled when it is missing locally or its size differs.
            if (!local.isFile() || local.length() != f.getFileSize()) toPull.add(f);
        }
        index = 0;
        // When every file is already present, the run ends with NO_FILES.
        if (toPull.isEmpty()) return finish(out, Crux247FileSyncResult.NO_FILES);
        return pullNext(out, nowMs);
    }

    private boolean pullNext(@NonNull CruxObject out, long nowMs) {
        state = Crux247FileSyncState._04_PULL_FILE;
        stepStartMs = nowMs;
        // Reports the share of files done before this one: the second file of four reports 25.
        progress(out, "pulling", (100 * index) / toPull.size(), false);
        // The remote path is the full file name, while the local path is the folder.
        out.putCruxResponseString(Crux247FileSyncSm.RequestId.PULL_FILE_REQUEST_ID, "remote_path",
                toPull.get(index).getFileName());
        out.putCruxResponseString(Crux247FileSyncSm.RequestId.PULL_FILE_REQUEST_ID, "local_path", partialFilePath);
        if (out.putCruxResponseVoid(Crux247FileSyncSm.RequestId.PULL_FILE_REQUEST_ID, "pull") == 0) {
            return finish(out, Crux247FileSyncResult.PULL_FILE_REQ_FAILED);
        }
        return true;
    }

    boolean filePulled(@NonNull CruxObject out, long nowMs, boolean success) {
        if (state != Crux247FileSyncState._04_PULL_FILE) return false;
        if (!success) return finish(out, Crux247FileSyncResult.PULL_FILE_FAILED);
        index++;
        // After the last file the run ends with SUCCESS, which skips the pull cancel in finish.
        if (index >= toPull.size()) return finish(out, Crux247FileSyncResult.SUCCESS);
        return pullNext(out, nowMs);
    }

    boolean pullProgress(@NonNull CruxObject out, long nowMs, int received) {
        if (state != Crux247FileSyncState._04_PULL_FILE) return false;
        // Each progress report restarts the step timeout.
        stepStartMs = nowMs;
        long size = toPull.get(index).getFileSize();
        // Example: the second file of four (index 1) with 500 of 1000 bytes gives 50 percent for
        // the file and (100 + 50) / 4 = 37 overall. A size of zero gives 0, and more bytes than
        // the size cap at 100.
        int filePercent = size > 0 ? (int) Math.min(100, (100L * received) / size) : 0;
        progress(out, "pulling", (100 * index + filePercent) / toPull.size(), false);
        return true;
    }

    private boolean finish(@NonNull CruxObject out, int syncResult) {
        // With the machine idle and not started there is nothing to end, so no report is sent.
        if (state == Crux247FileSyncState._01_WAIT_CONNECT && !started) return true;
        if (state == Crux247FileSyncState._03_WAIT_FILE_INFOS_RSP) {
            // A pending file-info request is cancelled before the result is reported.
            out.putCruxResponseInteger(Crux247FileSyncSm.RequestId.FILE_INFO_CANCEL_REQUEST_ID, "request", 1);
            out.putCruxResponseVoid(Crux247FileSyncSm.RequestId.FILE_INFO_CANCEL_REQUEST_ID, "cancel");
        } else if (state == Crux247FileSyncState._04_PULL_FILE && syncResult != Crux247FileSyncResult.SUCCESS) {
            // A pull still running is cancelled unless the run ended with SUCCESS.
            out.putCruxResponseInteger(Crux247FileSyncSm.RequestId.PULL_FILE_CANCEL_REQUEST_ID, "request", 3);
            out.putCruxResponseVoid(Crux247FileSyncSm.RequestId.PULL_FILE_CANCEL_REQUEST_ID, "cancel");
        }
        // connected is kept, so a later start can begin at once if the link is still up.
        state = Crux247FileSyncState._01_WAIT_CONNECT;
        started = false;
        result = syncResult;
        out.putCruxResponseInteger(Crux247FileSyncSm.RequestId.SYNC_COMPLETE_REQUEST_ID, "result", syncResult);
        out.putCruxResponseVoid(Crux247FileSyncSm.RequestId.SYNC_COMPLETE_REQUEST_ID, "sync_complete");
        return true;
    }

    private void progress(@NonNull CruxObject out, @NonNull String message, int percent, boolean indefinite) {
        out.putCruxResponseString(Crux247FileSyncSm.RequestId.PROGRESS_REQUEST_ID, "message", message);
        out.putCruxResponseInteger(Crux247FileSyncSm.RequestId.PROGRESS_REQUEST_ID, "percent", percent);
        out.putCruxResponseBoolean(Crux247FileSyncSm.RequestId.PROGRESS_REQUEST_ID, "indefinite_wait_step", indefinite);
        out.putCruxResponseVoid(Crux247FileSyncSm.RequestId.PROGRESS_REQUEST_ID, "progress");
    }

    @NonNull
    static String stateString(int state) {
        switch (state) {
            case Crux247FileSyncState._01_WAIT_CONNECT: return "_01_WAIT_CONNECT";
            case Crux247FileSyncState._02_PRE_START_DELAY: return "_02_PRE_START_DELAY";
            case Crux247FileSyncState._03_WAIT_FILE_INFOS_RSP: return "_03_WAIT_FILE_INFOS_RSP";
            case Crux247FileSyncState._04_PULL_FILE: return "_04_PULL_FILE";
            default: return "UNKNOWN_" + state;
        }
    }

    @NonNull
    static String resultString(int result) {
        switch (result) {
            case Crux247FileSyncResult.NONE: return "NONE";
            case Crux247FileSyncResult.BAD_ARGS: return "BAD_ARGS";
            case Crux247FileSyncResult.ALLOC_FAILED: return "ALLOC_FAILED";
            case Crux247FileSyncResult.FILE_ERROR: return "FILE_ERROR";
            case Crux247FileSyncResult.CONNECTION_LOST: return "CONNECTION_LOST";
            case Crux247FileSyncResult.FETCH_FILE_INFOS_REQ_FAILED: return "FETCH_FILE_INFOS_REQ_FAILED";
            case Crux247FileSyncResult.FETCH_FILE_INFOS_RSP_FAILED: return "FETCH_FILE_INFOS_RSP_FAILED";
            case Crux247FileSyncResult.FETCH_FILE_INFOS_RSP_TIMEOUT: return "FETCH_FILE_INFOS_RSP_TIMEOUT";
            case Crux247FileSyncResult.PULL_FILE_REQ_FAILED: return "PULL_FILE_REQ_FAILED";
            case Crux247FileSyncResult.PULL_FILE_FAILED: return "PULL_FILE_FAILED";
            case Crux247FileSyncResult.PULL_FILE_TIMEOUT: return "PULL_FILE_TIMEOUT";
            case Crux247FileSyncResult.SUCCESS: return "SUCCESS";
            case Crux247FileSyncResult.NO_FILES: return "NO_FILES";
            case Crux247FileSyncResult.WORKOUT_STARTED: return "WORKOUT_STARTED";
            default: return "UNKNOWN_" + result;
        }
    }
}
