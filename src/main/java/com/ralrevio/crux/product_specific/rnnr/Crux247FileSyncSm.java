/*
 * Runs a file sync through a Crux247FileSyncMachine peer that is registered in CruxPeers and
 * addressed by a long handle. Each public handle* method stamps the current uptime in
 * milliseconds, shifted by timeOffsetMs, and forwards the event to the peer together with this
 * wrapper. Requests arrive in putCruxResponseVoid, which reads the stored CruxResponse for the
 * request id and dispatches to the abstract on* callbacks a subclass implements, turning their
 * boolean into 1 or 0. State and result codes are read straight from the peer's fields, and the
 * handle is released through onDestroyCppObj.
 */
package com.ralrevio.crux.product_specific.rnnr;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;

import app.units.TimePeriod;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * File sync state machine backed by a native Crux object.
 */
public abstract class Crux247FileSyncSm extends CruxObject {
    @NonNull
    private static final String TAG = "Crux247FileSyncSm";

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * State codes 0 to 3 as held in the peer's state field; compare getState against these.
     */
    public static class Crux247FileSyncState {
        public static final int _01_WAIT_CONNECT       = 0;
        public static final int _02_PRE_START_DELAY    = 1;
        public static final int _03_WAIT_FILE_INFOS_RSP= 2;
        public static final int _04_PULL_FILE          = 3;

        @IntDef({_01_WAIT_CONNECT, _02_PRE_START_DELAY, _03_WAIT_FILE_INFOS_RSP,
                _04_PULL_FILE})
        @Retention(RetentionPolicy.SOURCE)
        public @interface Crux247FileSyncStateEnum{}

        /**
         * Static, so a state code can be named without an instance; the text comes from
         * Crux247FileSyncMachine.stateString.
         */
        @NonNull
        public static String toString(@Crux247FileSyncStateEnum int state) {
            return get_state_string(state);
        }
    }

    /**
     * Result codes read by getResult and typed onto onSyncComplete's argument. Codes 11 to 13 are
     * not defined here. The names shared with CruxLogSyncResult carry the same numbers, but 15 is
     * NO_FILES here and RECOVERY_TIMEOUT there, so do not mix the two tables.
     */
    public static class Crux247FileSyncResult {
        public static final int NONE                         = 0;   ///< Nothing to report
        public static final int BAD_ARGS                     = 1;   ///< Invalid arguments
        public static final int ALLOC_FAILED                 = 2;   ///< Allocation failed
        public static final int FILE_ERROR                  = 3;   ///< file I/O error
        public static final int CONNECTION_LOST              = 4;   ///< The connection was lost
        public static final int FETCH_FILE_INFOS_REQ_FAILED = 5;   ///< Failed to send fetch file infos request
        public static final int FETCH_FILE_INFOS_RSP_FAILED = 6;   ///< Failed to process fetch file infos response
        public static final int FETCH_FILE_INFOS_RSP_TIMEOUT  = 7;   ///< Timed out waiting for fetch file infos response
        public static final int PULL_FILE_REQ_FAILED         = 8;   ///< Failed to send pull file request
        public static final int PULL_FILE_FAILED             = 9;   ///< Failed to pull file
        public static final int PULL_FILE_TIMEOUT    = 10;  ///< Timed out waiting for pull file response
        public static final int SUCCESS                      = 14;
        public static final int NO_FILES               = 15;   // terminus of success where no files are pulled
        public static final int WORKOUT_STARTED              = 16;

        @IntDef({NONE, BAD_ARGS, ALLOC_FAILED, FILE_ERROR,
                CONNECTION_LOST,
                FETCH_FILE_INFOS_REQ_FAILED, FETCH_FILE_INFOS_RSP_FAILED, FETCH_FILE_INFOS_RSP_TIMEOUT,
                PULL_FILE_REQ_FAILED, PULL_FILE_FAILED, PULL_FILE_TIMEOUT, SUCCESS, NO_FILES,
                WORKOUT_STARTED})
        @Retention(RetentionPolicy.SOURCE)
        public @interface Crux247FileSyncResultEnum{}

        @NonNull
        public static String toString(@Crux247FileSyncResultEnum int result) {
            return get_result_string(result);
        }
    }

    /**
     * Name and size of one remote file, as handed to handleReceivedFileInfosResponseEvent; both
     * values are set only by the constructor, since the class has no setters.
     */
    public static class FileEntry {
        @NonNull
        private String fileName;
        private long fileSize;

        public FileEntry(@NonNull String fn, long fs) {
            fileName = fn;
            fileSize = fs;
        }

        @NonNull
        public String getFileName() {
            return fileName;
        }

        public long getFileSize() {
            return fileSize;
        }
    }

    // Request Ids.
    static class RequestId {
        //..........................................................................................
        // Crux request ids.

        final static int FILE_INFO_REQUEST_ID   = 0;
        /**
         * Each id here, with FILE_INFO_REQUEST_ID as 0, selects one case in putCruxResponseVoid;
         * ids outside 0 to 5 fall through to the superclass handler.
         */
        final static int FILE_INFO_CANCEL_REQUEST_ID   = 1;
        final static int PULL_FILE_REQUEST_ID   = 2;
        final static int PULL_FILE_CANCEL_REQUEST_ID   = 3;
        final static int SYNC_COMPLETE_REQUEST_ID   = 4;
        final static int PROGRESS_REQUEST_ID = 5;

        //..........................................................................................

        @IntDef({FILE_INFO_REQUEST_ID, FILE_INFO_CANCEL_REQUEST_ID, PULL_FILE_REQUEST_ID,
                PULL_FILE_CANCEL_REQUEST_ID, SYNC_COMPLETE_REQUEST_ID, PROGRESS_REQUEST_ID
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface Crux247FileSyncRequestId{}
    }

    /**
     * Builds the peer machine from the two paths and returns its CruxPeers key as the handle; the
     * upTimeMs argument is not passed on.
     */
    private long     create_cpp_obj(long upTimeMs, @NonNull String partialFilePath, @NonNull String syncPath) {
        return com.ralrevio.crux.CruxPeers.put(new Crux247FileSyncMachine(partialFilePath, syncPath));
    }
    /**
     * Releases the CruxPeers entry; within this class it is reached only through onDestroyCppObj.
     */
    private void     destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }
    /**
     * Each accessor below resolves the handle with CruxRnnrMachines.peer, typed to
     * Crux247FileSyncMachine, and reads a field of that peer or calls one of its methods.
     */
    private int      get_state(long cppObj) {
        return CruxRnnrMachines.peer(cppObj, Crux247FileSyncMachine.class).state;
    }
    @NonNull
    private static String   get_state_string(int state) {
        return Crux247FileSyncMachine.stateString(state);
    }
    private int      get_result(long cppObj) {
        return CruxRnnrMachines.peer(cppObj, Crux247FileSyncMachine.class).result;
    }
    @NonNull
    private static String   get_result_string(int result) {
        return Crux247FileSyncMachine.resultString(result);
    }

    /**
     * Hands the peer this wrapper along with the timestamp.
     */
    private boolean  handle_start(long cppObj, long nowMs) {
        return CruxRnnrMachines.peer(cppObj, Crux247FileSyncMachine.class).start(this, nowMs);
    }
    private boolean  handle_on_connect(long cppObj, long nowMs) {
        return CruxRnnrMachines.peer(cppObj, Crux247FileSyncMachine.class).connect(this, nowMs);
    }
    /**
     * The peer's disconnect takes no timestamp, so nowMs is dropped here.
     */
    private boolean  handle_on_disconnect(long cppObj, long nowMs) {
        return CruxRnnrMachines.peer(cppObj, Crux247FileSyncMachine.class).disconnect(this);
    }
    private boolean  handle_poll(long cppObj, long nowMs) {
        return CruxRnnrMachines.peer(cppObj, Crux247FileSyncMachine.class).poll(this, nowMs);
    }

    /**
     * Live and not live both go to workoutLive and differ only in the flag; neither passes nowMs
     * on.
     */
    private boolean  handle_workout_live(long cppObj, long nowMs) {
        return CruxRnnrMachines.peer(cppObj, Crux247FileSyncMachine.class).workoutLive(this, true);
    }
    private boolean  handle_workout_not_live(long cppObj, long nowMs) {
        return CruxRnnrMachines.peer(cppObj, Crux247FileSyncMachine.class).workoutLive(this, false);
    }

    /**
     * A null array is the failure form of the file-infos event and a non-null array the success
     * form; the two public callers near the end pick between them.
     */
    private boolean  handle_file_infos(long cppObj, long nowMs, @Nullable FileEntry[] files) {
        return CruxRnnrMachines.peer(cppObj, Crux247FileSyncMachine.class).fileInfos(this, nowMs, files);
    }
    private boolean  handle_file_pulled(long cppObj, long nowMs, boolean success) {
        return CruxRnnrMachines.peer(cppObj, Crux247FileSyncMachine.class).filePulled(this, nowMs, success);
    }
    private boolean  handle_file_pulled_progress(long cppObj, long nowMs, int received) {
        return CruxRnnrMachines.peer(cppObj, Crux247FileSyncMachine.class).pullProgress(this, nowMs, received);
    }

    /**
     * Added to every reading taken by upTimeMs. It is 0 while the constructor runs, so the
     * creation timestamp never includes an offset.
     */
    private long timeOffsetMs = 0;

    public Crux247FileSyncSm(@NonNull String partialFilePath, @NonNull String syncPath) {
        long nowMs = upTimeMs();

        // Registers the peer and gives its handle to initCppObj; the public methods later pass
        // mCppObj as the handle.
        initCppObj(create_cpp_obj(nowMs, partialFilePath, syncPath));
    }

    @Override
    public int putCruxResponseVoid(int requestId, @Nullable String requestName) {
        // When no response is stored for this id, the method returns 0 at once, even for ids the
        // superclass would otherwise handle.
        CruxResponse cr = getCruxResponse(requestId);
        if (cr == null) {
            return 0;
        }

        switch (requestId) {

            case RequestId.FILE_INFO_REQUEST_ID: {
                // query_path from the response becomes the argument of onRequestFileInfos.
                String queryPath = cr.getString("query_path");
                return onRequestFileInfos(queryPath) ? 1 : 0;
            }

            case RequestId.FILE_INFO_CANCEL_REQUEST_ID: {
                return onCancelFileInfos() ? 1 : 0;
            }

            case RequestId.PULL_FILE_REQUEST_ID: {
                // remote_path becomes the first argument of onRequestPullFile and local_path the
                // second.
                String remotePath = cr.getString("remote_path");
                String localPath = cr.getString("local_path");
                return onRequestPullFile(remotePath, localPath) ? 1 : 0;
            }

            case RequestId.PULL_FILE_CANCEL_REQUEST_ID: {
                return onCancelPullFile() ? 1 : 0;
            }

            case RequestId.SYNC_COMPLETE_REQUEST_ID: {
                // result is unboxed into onSyncComplete's int parameter, so the response must
                // contain it; a missing value would throw NullPointerException.
                Integer syncResult = cr.getInteger("result");
                return onSyncComplete(syncResult) ? 1 : 0;
            }

            case RequestId.PROGRESS_REQUEST_ID: {
                String message = cr.getString("message");
                // percent and indefinite_wait_step are unboxed the same way and must both be
                // present.
                Integer percent = cr.getInteger("percent");
                Boolean indefiniteWaitStep = cr.getBoolean("indefinite_wait_step");
                return onProgress(message, percent, indefiniteWaitStep) ? 1 : 0;
            }

        }

        // Reached only for ids not matched above, and only after a response was found.
        return super.putCruxResponseVoid(requestId, requestName);
    }

    // -------------------------------------------------------------------------------------------
    // Callbacks from crux.

    @AnyThread
    protected abstract boolean onRequestFileInfos(@NonNull String syncPath);

    @AnyThread
    protected abstract boolean onCancelFileInfos();

    @AnyThread
    protected abstract boolean onRequestPullFile(@NonNull String remotePath, @NonNull String partialFilePath);

    @AnyThread
    protected abstract boolean onCancelPullFile();

    /**
     * Receives the result field of a SYNC_COMPLETE response.
     */
    @AnyThread
    protected abstract boolean onSyncComplete(@Crux247FileSyncResult.Crux247FileSyncResultEnum int result);

    @AnyThread
    protected abstract boolean onProgress(@NonNull String message, int percent, boolean indefiniteWaitStep);


    // -------------------------------------------------------------------------------------------
    // Interface handlers (ie notifying crux of some event).

    public void setTimeOffsetMs(long timeOffsetMs) {
        // Affects only timestamps taken after this call; with an offset of 5000 and an uptime of
        // 120000, the peer receives 125000.
        this.timeOffsetMs = timeOffsetMs;
    }

    public int getState() {
        // Reads the peer's state code; Crux247FileSyncState.toString turns it into text.
        return get_state(mCppObj);
    }

    public int getResult() {
        // Reads the peer's result code; Crux247FileSyncResult.toString turns it into text.
        return get_result(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    // -------------------------------------------------------------------------------------------

    private long upTimeMs() {
        // A negative offset moves every later timestamp backward by that amount.
        return TimePeriod.upTimeMs() + timeOffsetMs;
    }

    public boolean startSync() {
        // This and every public handler below return the peer's boolean unchanged.
        return handle_start(mCppObj, upTimeMs());
    }

    public boolean handleOnConnect() {
        return handle_on_connect(mCppObj, upTimeMs());
    }

    public boolean handleOnConnectLost() {
        return handle_on_disconnect(mCppObj, upTimeMs());
    }

    public boolean handlePoll() {
        return handle_poll(mCppObj, upTimeMs());
    }

    public boolean handleWorkoutLive() {
        return handle_workout_live(mCppObj,  upTimeMs());
    }

    public boolean handleWorkoutNotLive() {
        return handle_workout_not_live(mCppObj, upTimeMs());
    }

    public boolean handleReceivedFileInfosResponseFailure() {
        // A null list is the failure form of the file-infos event.
        return handle_file_infos(mCppObj, upTimeMs(), null);
    }

    public boolean handleReceivedFileInfosResponseEvent(@NonNull FileEntry[] files) {
        // Same call as the failure case but with the list; an empty array is still the success
        // form, since only null marks failure.
        return handle_file_infos(mCppObj, upTimeMs(), files);
    }

    // called when a file pull fails
    public boolean handleFilePullFailed() {
        // The success flag is false here and true in the next handler; both go to the same peer
        // method.
        return handle_file_pulled(mCppObj, upTimeMs(), false);
    }

    public boolean handleFilePulledSuccessfully() {
        return handle_file_pulled(mCppObj, upTimeMs(), true);
    }

    // called as the file is being pulled
    public boolean handleFilePullProgress(int received) {
        // received is passed through unchanged as the peer's progress value.
        return handle_file_pulled_progress(mCppObj, upTimeMs(), received);
    }
}
