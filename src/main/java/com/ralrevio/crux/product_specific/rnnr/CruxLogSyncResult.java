package com.ralrevio.crux.product_specific.rnnr;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Java wrapper for the CruxLogSyncResult class.
 * NOTE: Some of the methods in this class use native code, so we must load Crux.
 */
public class CruxLogSyncResult {

    static { CruxObject.checkLoadCrux(); }

    /**
     * Source-retained, so lint checks the values but any int passes at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NONE, BAD_ARGS, ALLOC_FAILED, FILE_ERROR,
            CONNECTION_LOST,
            FETCH_FILE_INFOS_REQ_FAILED, FETCH_FILE_INFOS_RSP_FAILED, FETCH_FILE_INFOS_RSP_TIMEOUT,
            PULL_FILE_REQ_FAILED, PULL_FILE_FAILED, PULL_FILE_TIMEOUT,
            DELETE_FILES_REQ_FAILED, DELETE_FILES_FAILED, DELETE_FILES_TIMEOUT,
            SUCCESS,
            RECOVERY_TIMEOUT, WORKOUT_STARTED})
    public @interface CruxLogSyncResultEnum{}

    public static final int NONE = 0;   ///< Nothing to report
    public static final int BAD_ARGS = 1;   ///< Invalid arguments
    public static final int ALLOC_FAILED = 2;   ///< Allocation failed
    public static final int FILE_ERROR = 3;   ///< file I/O error
    public static final int CONNECTION_LOST = 4;   ///< The connection was lost
    public static final int FETCH_FILE_INFOS_REQ_FAILED = 5;   ///< Failed to send fetch file infos request
    public static final int FETCH_FILE_INFOS_RSP_FAILED = 6;   ///< Failed to process fetch file infos response
    public static final int FETCH_FILE_INFOS_RSP_TIMEOUT = 7;   ///< Timed out receiving a response for files infos
    public static final int PULL_FILE_REQ_FAILED = 8;   ///< Failed to send pull file request
    public static final int PULL_FILE_FAILED = 9;   ///< Failed to pull file
    public static final int PULL_FILE_TIMEOUT = 10;   ///< Timed out pulling a file
    /**
     * 11-13 cover the delete step, which Crux247FileSyncResult does not have.
     */
    public static final int DELETE_FILES_REQ_FAILED = 11;   ///< Failed to send delete files request
    public static final int DELETE_FILES_FAILED = 12;   ///< Failed to delete files
    public static final int DELETE_FILES_TIMEOUT = 13;   ///< Timed out deleting files
    public static final int SUCCESS = 14;   ///< The sync was successful
    /**
     * 15 means NO_FILES in Crux247FileSyncResult, so don't compare the two result types by value.
     */
    public static final int RECOVERY_TIMEOUT = 15;   ///< Recovery timed out
    public static final int WORKOUT_STARTED = 16;   ///< Workout started.

    /**
     * Native, so it depends on the static block above. Without checkLoadCrux, the first call
     * throws UnsatisfiedLinkError.
     */
    @NonNull
    public static String toString(@CruxLogSyncResultEnum int result) {
        return CruxRnnrMachines.logSyncResultString(result);
    }
}
