/*
 * Drives a log sync through a CruxLogSyncMachine peer held in CruxPeers under a long handle.
 * Callers feed numeric event ids through handleEvent, handleEventWithInteger or
 * handleEventWithString, each stamping raw uptime and calling the peer's single handle method.
 * Requests come back in two shapes: putCruxResponseString carries a string payload, while
 * putCruxResponseVoid reads named fields from the stored CruxResponse for that id. Both switch on
 * request ids 0 to 7 and call the abstract on* callbacks, returning 1 or 0. The peer's state
 * number also serves as the log prefix.
 */
package com.ralrevio.crux.product_specific.rnnr;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;

import app.log.Log2;
import app.log.PrefixLogger;
import app.units.TimePeriod;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Log sync state machine backed by a native Crux object.
 */
public abstract class CruxLogSyncSm extends CruxObject implements PrefixLogger.PrefixSource {
    @NonNull
    private static final String TAG                              = "CruxLogSyncSm";

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    // Event ids.
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_ENTRY                 = 0;
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_POLL                  = 1;
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_CONNECT               = 2;
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_CONNECT_LOST          = 3;
    public static final int CRUX_LOG_SYNC_SM_EVENT_FILE_INFO_OK             = 4;
    public static final int CRUX_LOG_SYNC_SM_EVENT_FILE_INFO_FAIL           = 5;
    public static final int CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_OK            = 6;
    public static final int CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_FAIL          = 7;
    public static final int CRUX_LOG_SYNC_SM_EVENT_DELETE_FILES_OK          = 8;
    public static final int CRUX_LOG_SYNC_SM_EVENT_DELETE_FILES_FAIL        = 9;
    public static final int CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_PROGRESS      = 10;
    public static final int CRUX_LOG_SYNC_SM_EVENT_START_SYNC               = 11;
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_INTERACTION           = 12;
    public static final int CRUX_LOG_SYNC_SM_EVENT_START_TIME_ALARM         = 13;
    public static final int CRUX_LOG_SYNC_SM_EVENT_WORKOUT_NOT_ACTIVE       = 14;
    public static final int CRUX_LOG_SYNC_SM_EVENT_WORKOUT_ACTIVE           = 15;

    /**
     * Source retention lets lint check eventId arguments, but nothing rejects other ints at run
     * time; the handlers pass any id to the peer unchecked.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CRUX_LOG_SYNC_SM_EVENT_ON_ENTRY, CRUX_LOG_SYNC_SM_EVENT_ON_POLL, CRUX_LOG_SYNC_SM_EVENT_ON_CONNECT,
            CRUX_LOG_SYNC_SM_EVENT_ON_CONNECT_LOST, CRUX_LOG_SYNC_SM_EVENT_FILE_INFO_OK,
            CRUX_LOG_SYNC_SM_EVENT_FILE_INFO_FAIL,
            CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_OK, CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_FAIL,
            CRUX_LOG_SYNC_SM_EVENT_DELETE_FILES_OK, CRUX_LOG_SYNC_SM_EVENT_DELETE_FILES_FAIL,
            CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_PROGRESS, CRUX_LOG_SYNC_SM_EVENT_START_SYNC, CRUX_LOG_SYNC_SM_EVENT_ON_INTERACTION,
            CRUX_LOG_SYNC_SM_EVENT_START_TIME_ALARM, CRUX_LOG_SYNC_SM_EVENT_WORKOUT_NOT_ACTIVE, CRUX_LOG_SYNC_SM_EVENT_WORKOUT_ACTIVE})
    public @interface CruxLogSyncEvent {}

    // Request Ids.
    static final int FILE_INFO_REQUEST_ID               = 0;
    /**
     * FILE_INFO, SYNC_COMPLETE and PROGRESS have cases in both response methods. PULL_FILE and
     * DELETE_FILE are handled only with a string payload, and the three cancels only in the void
     * form.
     */
    static final int FILE_INFO_CANCEL_REQUEST_ID        = 1;
    static final int PULL_FILE_REQUEST_ID               = 2;
    static final int PULL_FILE_CANCEL_REQUEST_ID        = 3;
    static final int DELETE_FILE_REQUEST_ID             = 4;
    static final int DELETE_FILE_CANCEL_REQUEST_ID      = 5;
    static final int SYNC_COMPLETE_REQUEST_ID           = 6;
    static final int PROGRESS_REQUEST_ID                = 7;


    /**
     * Created with an uptime timestamp. Later events are stamped with uptime as well.
     */
    private long     create_cpp_obj(long                 upTimeMs,
                                           @NonNull String surroundingDirPath,
                                           @NonNull String eventHistoryPath) {
        // Builds the peer from surroundingDirPath alone and returns its CruxPeers key as the
        // handle.
        return com.ralrevio.crux.CruxPeers.put(new CruxLogSyncMachine(surroundingDirPath));
    }

    private void     destroy_cpp_obj(long                 cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    private int      get_state(long                 cppObj) {
        return CruxRnnrMachines.peer(cppObj, CruxLogSyncMachine.class).state;
    }

    private boolean  handle_event(                  long                 cppObj,         long           nowMs, int eventId) {
        // All three helpers call the same handle method. The plain form fills the integer with 0
        // and the string with "", and the other two fill whichever value they don't carry.
        return CruxRnnrMachines.peer(cppObj, CruxLogSyncMachine.class).handle(this, nowMs, eventId, 0, "");
    }
    private boolean  handle_event_with_integer(     long                 cppObj,         long           nowMs, int eventId, int i) {
        return CruxRnnrMachines.peer(cppObj, CruxLogSyncMachine.class).handle(this, nowMs, eventId, i, "");
    }
    private boolean  handle_event_with_string(      long                 cppObj,         long           nowMs, int eventId, @NonNull String myString) {
        return CruxRnnrMachines.peer(cppObj, CruxLogSyncMachine.class).handle(this, nowMs, eventId, 0, myString);
    }

    public CruxLogSyncSm(@NonNull String surroundingDirPath,
                         @NonNull String eventHistoryPath) {
        // Raw uptime with no offset, the same base the event handlers use.
        long nowMs = getUpTimeMs();
        initCppObj(create_cpp_obj(nowMs, surroundingDirPath, eventHistoryPath));
    }

    @Override
    public int putCruxResponseString(int requestId, @Nullable String requestName, @NonNull String myString) {
        // Every id is trace-logged before dispatch, including ones that end in the default branch.
        Log2.trace(TAG, "<< putCruxResponseString", requestId);

        switch (requestId) {
            case FILE_INFO_REQUEST_ID: {
                return super.putCruxResponseString(FILE_INFO_REQUEST_ID, requestName, myString) != 0 ? 0 : 1;
            }

            case PULL_FILE_REQUEST_ID: {
                // PULL_FILE and DELETE_FILE carry their path as the string payload and pass it
                // straight to the callback.
                return onPullFile(myString) ? 1 : 0;

            }

            case DELETE_FILE_REQUEST_ID: {
                return onDeleteFile(myString) ? 1 : 0;
            }

            case SYNC_COMPLETE_REQUEST_ID: {
                return super.putCruxResponseString(SYNC_COMPLETE_REQUEST_ID, requestName, myString) != 0 ? 0 : 1;
            }

            case PROGRESS_REQUEST_ID: {
                return super.putCruxResponseString(PROGRESS_REQUEST_ID, requestName, myString) != 0 ? 0 : 1;
            }

            default:
                // Unknown ids are logged as errors and return 0; unlike the file sync wrapper,
                // nothing falls back to the superclass.
                Log2.error(TAG, "putCruxResponseString unhandled requestId", requestId);
                return 0;
        }
    }

    @Override
    public int putCruxResponseVoid(int requestId, @Nullable String requestName) {
        Log2.trace(TAG, "<< putCruxResponseVoid", requestId);

        switch (requestId) {

            case FILE_INFO_REQUEST_ID: {
                // Cases that need data fetch the stored CruxResponse for their id and return 0
                // when none exists.
                CruxResponse cr = getCruxResponse(FILE_INFO_REQUEST_ID);
                if (cr != null) {
                    String remoteDirectoryPath = cr.getString("remote_path");
                    Integer maxDepth = cr.getInteger("max_depth");
                    // remote_path and max_depth become the two arguments of onFileInfo.
                    return onFileInfo(remoteDirectoryPath, maxDepth) ? 1 : 0;
                }
                return 0;
            }

            case FILE_INFO_CANCEL_REQUEST_ID: {
                return onFileInfoCancel() ? 1 : 0;
            }

            case PULL_FILE_CANCEL_REQUEST_ID: {
                return onPullFileCancel() ? 1 : 0;
            }

            case DELETE_FILE_CANCEL_REQUEST_ID: {
                return onDeleteFileCancel() ? 1 : 0;
            }

            case SYNC_COMPLETE_REQUEST_ID: {
                CruxResponse cr = getCruxResponse(SYNC_COMPLETE_REQUEST_ID);
                if (cr != null) {
                    Integer syncType = cr.getInteger("sync_type");
                    Integer syncResult = cr.getInteger("result");
                    String localPath = cr.getString("local_path");
                    // sync_type and result are unboxed into int parameters, so both must be
                    // present. The argument order is type, path, result, which differs from the
                    // read order.
                    return onSyncComplete(syncType, localPath, syncResult) ? 1 : 0;
                }
                return 0;
            }

            case PROGRESS_REQUEST_ID: {
                CruxResponse cr = getCruxResponse(PROGRESS_REQUEST_ID);
                if (cr != null) {
                    String message = cr.getString("message");
                    // Match these by position: percent becomes onProgress's second argument,
                    // current_step its third and total_steps its fourth. All four values are
                    // unboxed, so each must be present.
                    Integer currentFilesCount = cr.getInteger("percent");
                    Integer totalFilesCount = cr.getInteger("current_step");
                    Integer currentFileSize = cr.getInteger("total_steps");
                    Boolean indefiniteWait = cr.getBoolean("indefinite_wait");
                    return onProgress(message, currentFilesCount, totalFilesCount, currentFileSize, indefiniteWait) ? 1 : 0;
                }
                return 0;
            }

           default: {
               Log2.error(TAG, "putCruxResponseVoid unhandled requestId", requestId);
               return 0;
           }
        }
    }

    // -------------------------------------------------------------------------------------------
    // Callbacks from crux.

    @AnyThread
    protected abstract boolean onFileInfo(@NonNull String remotePath, @NonNull Integer maxDepth);

    @AnyThread
    protected abstract boolean onFileInfoCancel();

    @AnyThread
    protected abstract boolean onPullFile(@NonNull String localPathDestinationName);

    @AnyThread
    protected abstract boolean onPullFileCancel();

    @AnyThread
    protected abstract boolean onDeleteFile(@NonNull String localPath);

    @AnyThread
    protected abstract boolean onDeleteFileCancel();

    /**
     * Receives sync_type, local_path and result from a SYNC_COMPLETE response.
     */
    @AnyThread
    protected abstract boolean onSyncComplete(int syncType, @NonNull String localPath, int result);

    /**
     * Receives the PROGRESS response values in the positions fixed by putCruxResponseVoid.
     */
    @AnyThread
    protected abstract boolean onProgress(@NonNull String message, int currentFilesCount, int totalFilesCount, int currentFileSize, boolean indefinite);

    // -------------------------------------------------------------------------------------------
    // Interface handlers (ie, notifying crux of some event).

    @NonNull
    @Override
    public String getLogPrefix() {
        // The peer's state number as decimal text; state 3 gives "3".
        return "" + get_state(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    // -------------------------------------------------------------------------------------------

    @AnyThread
    public boolean handleEvent(int eventId) {
        // Don't log these events.
        if ((eventId != CRUX_LOG_SYNC_SM_EVENT_ON_POLL) && (eventId != CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_PROGRESS)) {
            // Every other event is logged at info level before it is forwarded.
            Log2.info(TAG, "handleEvent", eventId);
        }

        // nowMs here is uptime milliseconds, the same base the native object was created with.
        return handle_event(mCppObj, getUpTimeMs(), eventId);
    }

    public boolean handleEventWithInteger(int eventId, @NonNull Integer number) {
        Log2.verbose(TAG, "handleEventWithInteger", eventId, number);

        // number is unboxed to int here, so a null would throw NullPointerException before the
        // peer is reached.
        return handle_event_with_integer(mCppObj, getUpTimeMs(), eventId, number);
    }

    public boolean handleEventWithString(int eventId, @NonNull String myString) {
        Log2.verbose(TAG, "handleEventWithString", eventId, myString);

        // The string is forwarded as given, with 0 as the integer value.
        return handle_event_with_string(mCppObj, getUpTimeMs(), eventId, myString);
    }

    // -------------------------------------------------------------------------------------------

    private static long getUpTimeMs() {
        // Raw uptime with no offset, unlike Crux247FileSyncSm, which adds timeOffsetMs.
        return TimePeriod.upTimeMs();
    }

    @NonNull
    @Override
    public String toString() {
        // Fixed text that shows no state; getLogPrefix supplies the state number.
        return "CruxLogSyncSm []";
    }
}
