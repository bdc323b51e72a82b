/*
 * Defines the integer result codes that a firmware-update run reports, a lint-only annotation that
 * limits parameters to them, and a toString helper that turns a code into text. The codes reach
 * CruxRnnrFwuSm.onComplete as plain ints through putCruxResponseInteger, so each number, not its
 * name, is what has to match the values the update machine produces.
 */
package com.ralrevio.crux.product_specific.rnnr;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxRnnrFwuResult {
    static {
        // Runs once, when the class is first initialized. The int constants below are compile-time
        // constants that Java inlines where they are used, so reading one does not run this block,
        // but calling toString does.
        CruxObject.checkLoadCrux();
    }

    @NonNull
    public static String toString(@CruxRnnrFwuResultEnum int result) {
        // The text comes from CruxRnnrMachines.fwuResultString, and this class keeps no mapping of
        // its own.
        return CruxRnnrMachines.fwuResultString(result);
    }

    /**
     * SOURCE retention keeps this annotation for lint checks only, so at runtime any int can be
     * passed where CruxRnnrFwuResultEnum is declared.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ NONE, BAD_ARGS, ALLOC_FAILED, FILE_ERROR, CONNECTION_LOST, FETCH_VERSION_REQ_FAILED, FETCH_VERSION_RSP_FAILED, FETCH_VERSION_RSP_DECODE_FAILED, FETCH_VERSION_RSP_TIMEOUT, FETCH_PACKAGE_REQ_FAILED, FETCH_PACKAGE_RSP_FAILED, FETCH_PACKAGE_RSP_TIMEOUT, FETCH_FILE_INFOS_REQ_FAILED, FETCH_FILE_INFOS_RSP_FAILED, FETCH_FILE_INFOS_RSP_TIMEOUT, PUSH_PACKAGE_REQ_FAILED, PUSH_PACKAGE_FAILED, PUSH_PACKAGE_TIMEOUT, DELETE_FILES_REQ_FAILED, DELETE_FILES_FAILED, DELETE_FILES_TIMEOUT, VERIFY_TIMEOUT, VERIFY_FAIL, INSTALL_TIMEOUT, SUCCESS, UP_TO_DATE, WORKOUT_STARTED, RECOVERY_TIMEOUT })
    public @interface CruxRnnrFwuResultEnum {
    }

    public static final int NONE = 0;
    public static final int BAD_ARGS = 1;
    public static final int ALLOC_FAILED = 2;
    public static final int FILE_ERROR = 3;
    public static final int CONNECTION_LOST = 4;

    public static final int FETCH_VERSION_REQ_FAILED = 5;
    public static final int FETCH_VERSION_RSP_FAILED = 6;
    public static final int FETCH_VERSION_RSP_DECODE_FAILED = 7;
    public static final int FETCH_VERSION_RSP_TIMEOUT = 8;
    public static final int FETCH_PACKAGE_REQ_FAILED = 9;
    public static final int FETCH_PACKAGE_RSP_FAILED = 10;
    public static final int FETCH_PACKAGE_RSP_TIMEOUT = 11;
    public static final int FETCH_FILE_INFOS_REQ_FAILED = 12;
    public static final int FETCH_FILE_INFOS_RSP_FAILED = 13;
    public static final int FETCH_FILE_INFOS_RSP_TIMEOUT = 14;
    public static final int PUSH_PACKAGE_REQ_FAILED = 15;
    public static final int PUSH_PACKAGE_FAILED = 16;
    public static final int PUSH_PACKAGE_TIMEOUT = 17;
    public static final int DELETE_FILES_REQ_FAILED = 18;
    public static final int DELETE_FILES_FAILED = 19;
    public static final int DELETE_FILES_TIMEOUT = 20;
    public static final int VERIFY_TIMEOUT = 21;
    public static final int VERIFY_FAIL = 22;
    public static final int INSTALL_TIMEOUT = 23;
    public static final int SUCCESS = 24;
    public static final int UP_TO_DATE = 25;
    public static final int WORKOUT_STARTED = 26;
    public static final int RECOVERY_TIMEOUT = 27;

}
