/*
 * Wraps a firmware-update state machine, held as a CruxRnnrMachines.Fwu peer behind a long handle,
 * and turns its requests into abstract callbacks for a subclass. Callers feed input through the
 * handleEvent overloads, and each event carries the current uptime and this object. Requests come
 * back in through the putCruxResponse methods, which pick a callback by a private request id and
 * return its boolean as 1 or 0. Two requests, file-info fetch and progress, arrive in parts: their
 * integer or string parts go to the CruxObject base, and the later void call for the same id reads
 * the fields back with getCruxResponse before calling the subclass.
 */
package com.ralrevio.crux.product_specific.rnnr;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.TimePeriod;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The subclass does the actual version queries, downloads, pushes and deletions in the abstract
 * callbacks, while this class routes events into the peer and requests out to those callbacks.
 */
public abstract class CruxRnnrFwuSm extends CruxObject {
    @NonNull
    private static final String TAG = "CruxRnnrFwuSm";

    private static long getUpTimeMs() {
        return TimePeriod.upTimeMs();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // CruxObject
    // ///////////////////////////////////////////////////////////////////////////

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    @Override
    @NonNull
    public String toString() {
        return "CruxRnnrFwuSm []";
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Constructor
    // ///////////////////////////////////////////////////////////////////////////

    public CruxRnnrFwuSm(int deviceType, @NonNull String appDir, int overrideVersion) {
        // Hands the key from create_cpp_obj to the CruxObject base through initCppObj, and the
        // methods below look the peer up again from mCppObj on every call.
        initCppObj(create_cpp_obj(getUpTimeMs(), deviceType, appDir, overrideVersion));
    }

    private long create_cpp_obj(long upTimeMs, int deviceType, @NonNull String appDir, int recommendedVersion) {
        // Registers a new Fwu peer in CruxPeers and returns its long key, which destroy_cpp_obj
        // later frees.
        return com.ralrevio.crux.CruxPeers.put(new CruxRnnrMachines.Fwu(deviceType, appDir));
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Methods
    // ///////////////////////////////////////////////////////////////////////////

    public int getUpgradeState() {
        // Reads the peer's upgradeState field directly, without sending any event to the machine.
        return get_upgrade_state(mCppObj);
    }

    /**
     * Each overload reads the uptime at call time and passes it along with the event, and the
     * returned boolean is whatever the peer's handle method returns.
     */
    public boolean handleEvent(@CruxRnnrFwuSmEvent.CruxRnnrFwuSmEventEnum int event) {
        return handle_event(mCppObj, getUpTimeMs(), event);
    }
    public boolean handleEvent(@CruxRnnrFwuSmEvent.CruxRnnrFwuSmEventEnum int event, int intVal) {
        return handle_event_with_integer(mCppObj, getUpTimeMs(), event, intVal);
    }
    public boolean handleEvent(@CruxRnnrFwuSmEvent.CruxRnnrFwuSmEventEnum int event, @NonNull String stringVal) {
        return handle_event_with_string(mCppObj, getUpTimeMs(), event, stringVal);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Native Methods
    // ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDestroyCppObj(long ptr) {
        // Overrides the CruxObject hook that receives the handle to release, and frees its
        // CruxPeers entry.
        destroy_cpp_obj(ptr);
    }

    private void destroy_cpp_obj(long ptr) {
        com.ralrevio.crux.CruxPeers.free(ptr);
    }

    private int get_upgrade_state(long ptr) {
        // Looks the handle up as a Fwu peer, and every helper below repeats this lookup on each
        // call instead of caching the peer.
        return CruxRnnrMachines.peer(ptr, CruxRnnrMachines.Fwu.class).upgradeState;
    }

    private boolean handle_event(long ptr, long upTimeMs, @CruxRnnrFwuSmEvent.CruxRnnrFwuSmEventEnum int event) {
        // Fills the value slots that are not used with 0 and an empty string, so the peer always
        // gets both an int and a string. The int form below sends "" and the string form sends 0
        // in the same way.
        return CruxRnnrMachines.peer(ptr, CruxRnnrMachines.Fwu.class).handle(this, upTimeMs, event, 0, "");
    }
    private boolean handle_event_with_integer(long ptr, long upTimeMs, @CruxRnnrFwuSmEvent.CruxRnnrFwuSmEventEnum int event, int intVal) {
        return CruxRnnrMachines.peer(ptr, CruxRnnrMachines.Fwu.class).handle(this, upTimeMs, event, intVal, "");
    }
    private boolean handle_event_with_string(long ptr, long upTimeMs, @CruxRnnrFwuSmEvent.CruxRnnrFwuSmEventEnum int event, @NonNull String stringVal) {
        return CruxRnnrMachines.peer(ptr, CruxRnnrMachines.Fwu.class).handle(this, upTimeMs, event, 0, stringVal);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Abstract Callbacks
    // ///////////////////////////////////////////////////////////////////////////

    protected abstract boolean onSendVersionQuery();

    /**
     * Every callback's boolean is returned as 1 for true or 0 for false from the putCruxResponse
     * method that called it.
     */
    protected abstract boolean onFetchVersionCancel();

    protected abstract boolean onFetchVersion(@NonNull String cloudPath);

    protected abstract boolean onRecommendedVersion(@NonNull String version);

    protected abstract boolean onSendUpgradeAction(int action);

    /**
     * Receives the result code carried by COMPLETE_REQUEST_ID, for example 24 for SUCCESS.
     */
    protected abstract boolean onComplete(@CruxRnnrFwuResult.CruxRnnrFwuResultEnum int result);

    protected abstract boolean onFetchPackageCancel();

    protected abstract boolean onFetchPackage(@NonNull String localPath);

    protected abstract boolean onPushPackageCancel();

    protected abstract boolean onPushPackage(@NonNull String localPath);

    protected abstract boolean onDeleteFiles(@NonNull String version);

    protected abstract boolean onFetchFileInfosCancel();

    /**
     * Called only from putCruxResponseVoid, once both the "path" and "verificationType" fields are
     * present.
     */
    protected abstract boolean onFetchFileInfos(@NonNull String path, @CruxRnnrFwuFileInfoVerificationType.CruxRnnrFwuFileInfoVerificationTypeEnum int verificationType);

    protected abstract boolean onProgress(int state, int percent);

    protected abstract boolean onNetworkCheck();

    // ///////////////////////////////////////////////////////////////////////////
    // CruxResponses
    // ///////////////////////////////////////////////////////////////////////////

    @Override // CruxObject
    public int putCruxResponseInteger(int requestId, @Nullable String reqStr, int reqInt) {
        // Handles integer-valued requests. For FETCH_FILE_INFOS and PROGRESS the value is one part
        // of a multi-part request, so it goes to the CruxObject base, and putCruxResponseVoid
        // reads the collected fields later. For example, COMPLETE_REQUEST_ID (10) with reqInt 24
        // calls onComplete(SUCCESS) and returns 1 if the subclass returns true.
        switch (requestId) {
            case CruxRnnrFwuSmJniRequestId.FETCH_FILE_INFOS_REQUEST_ID:
            case CruxRnnrFwuSmJniRequestId.PROGRESS_REQUEST_ID:
                return super.putCruxResponseInteger(requestId, reqStr, reqInt);
            case CruxRnnrFwuSmJniRequestId.COMPLETE_REQUEST_ID:
                return onComplete(reqInt) ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.SEND_UPGRADE_ACTION_REQUEST_ID:
                return onSendUpgradeAction(reqInt) ? 1 : 0;
            default:
                // An unknown id is logged and answered with 0, the same value a callback that
                // returns false produces.
                Log2.errorWithInt(TAG, "putCruxResponseInteger unhandled requestId", requestId);
                return 0;
        }
    }

    @Override // CruxObject
    public int putCruxResponseString(int requestId, @Nullable String reqStr, @NonNull String reqStr2) {
        // String payloads arrive in reqStr2. reqStr is read only when it is passed to the base for
        // FETCH_FILE_INFOS.
        switch (requestId) {
            case CruxRnnrFwuSmJniRequestId.FETCH_PACKAGE_REQUEST_ID:
                return onFetchPackage(reqStr2) ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.PUSH_PACKAGE_REQUEST_ID:
                return onPushPackage(reqStr2) ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.FETCH_FILE_INFOS_REQUEST_ID:
                // Handed to the base instead of a callback, because onFetchFileInfos runs only
                // from putCruxResponseVoid.
                return super.putCruxResponseString(requestId, reqStr, reqStr2);
            case CruxRnnrFwuSmJniRequestId.RECOMMENDED_VERSION_REQUEST_ID:
                return onRecommendedVersion(reqStr2) ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.FETCH_VERSION_REQUEST_ID:
                return onFetchVersion(reqStr2) ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.DELETE_FILES_REQUEST_ID:
                return onDeleteFiles(reqStr2) ? 1 : 0;
            default:
                Log2.errorWithInt(TAG, "putCruxResponseString unhandled requestId", requestId);
                return 0;
        }
    }

    @Override // CruxObject
    public int putCruxResponseVoid(int requestId, @Nullable String reqStr) {
        switch (requestId) {
            // Completes a file-info request. The response collected for this id must already hold
            // both the "path" string and the "verificationType" integer; if either is missing, the
            // call logs and returns 0 without calling the subclass.
            case CruxRnnrFwuSmJniRequestId.FETCH_FILE_INFOS_REQUEST_ID: {
                final CruxResponse cruxResponse = getCruxResponse(CruxRnnrFwuSmJniRequestId.FETCH_FILE_INFOS_REQUEST_ID);
                if (cruxResponse == null) {
                    Log2.error(TAG, "putCruxResponseVoid unexpected missing FETCH_FILE_INFOS_REQUEST_ID response");
                    return 0;
                }

                final String path = cruxResponse.getString("path");
                final Integer verificationType = cruxResponse.getInteger("verificationType");

                if ((path == null) || (verificationType == null)) {
                    Log2.errorWithValues(TAG, "putCruxResponseVoid unexpected missing FETCH_FILE_INFOS_REQUEST_ID info", path, verificationType);
                    return 0;
                }

                // verificationType is unboxed here and passed on as it was stored, whether or not
                // it is one of CruxRnnrFwuFileInfoVerificationType's constants.
                return onFetchFileInfos(path, verificationType) ? 1 : 0;
            }
            // Progress follows the same pattern: "state" and "percent" must both be present. For
            // example, state 2 and percent 40 become onProgress(2, 40), while a missing percent
            // returns 0 and skips the callback.
            case CruxRnnrFwuSmJniRequestId.PROGRESS_REQUEST_ID: {
                final CruxResponse cruxResponse = getCruxResponse(CruxRnnrFwuSmJniRequestId.PROGRESS_REQUEST_ID);
                if (cruxResponse == null) {
                    Log2.error(TAG, "putCruxResponseVoid unexpected missing PROGRESS_REQUEST_ID response");
                    return 0;
                }

                final Integer state = cruxResponse.getInteger("state");
                final Integer percent = cruxResponse.getInteger("percent");

                if ((state == null) || (percent == null)) {
                    Log2.errorWithValues(TAG, "putCruxResponseVoid unexpected missing PROGRESS_REQUEST_ID info", state, percent);
                    return 0;
                }
                return onProgress(state, percent) ? 1 : 0;
            }
            // The remaining void requests carry no data, and each one maps to exactly one
            // callback.
            case CruxRnnrFwuSmJniRequestId.FETCH_VERSION_CANCEL_REQUEST_ID:
                return onFetchVersionCancel() ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.FETCH_PACKAGE_CANCEL_REQUEST_ID:
                return onFetchPackageCancel() ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.PUSH_PACKAGE_CANCEL_REQUEST_ID:
                return onPushPackageCancel() ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.FETCH_FILE_INFOS_CANCEL_REQUEST_ID:
                return onFetchFileInfosCancel() ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.SEND_VERSION_QUERY_REQUEST_ID:
                return onSendVersionQuery() ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.NETWORK_CHECK_REQUEST_ID:
                return onNetworkCheck() ? 1 : 0;
            default:
                Log2.errorWithInt(TAG, "putCruxResponseVoid unhandled requestId", requestId);
                return 0;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // CruxRnnrFwuSmJniRequestId
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * <b>private</b>
     */
    private static class CruxRnnrFwuSmJniRequestId {
        /**
         * Ids that the machine uses to name its requests, matched against requestId in the three
         * putCruxResponse methods. Changing a value changes which callback a request reaches. The
         * values run from 0 to 14 with no gaps.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ FETCH_VERSION_REQUEST_ID, FETCH_VERSION_CANCEL_REQUEST_ID, FETCH_PACKAGE_REQUEST_ID, FETCH_PACKAGE_CANCEL_REQUEST_ID, FETCH_FILE_INFOS_REQUEST_ID, FETCH_FILE_INFOS_CANCEL_REQUEST_ID, PUSH_PACKAGE_REQUEST_ID, PUSH_PACKAGE_CANCEL_REQUEST_ID, SEND_UPGRADE_ACTION_REQUEST_ID, SEND_VERSION_QUERY_REQUEST_ID, COMPLETE_REQUEST_ID, NETWORK_CHECK_REQUEST_ID, RECOMMENDED_VERSION_REQUEST_ID, DELETE_FILES_REQUEST_ID, PROGRESS_REQUEST_ID })
        public @interface CruxRnnrFwuSmJniTypeEnum {}

        private static final int FETCH_VERSION_REQUEST_ID = 0;
        private static final int FETCH_VERSION_CANCEL_REQUEST_ID = 1;
        private static final int FETCH_PACKAGE_REQUEST_ID = 2;
        private static final int FETCH_PACKAGE_CANCEL_REQUEST_ID = 3;
        private static final int FETCH_FILE_INFOS_REQUEST_ID = 4;
        private static final int FETCH_FILE_INFOS_CANCEL_REQUEST_ID = 5;
        private static final int PUSH_PACKAGE_REQUEST_ID = 6;
        private static final int PUSH_PACKAGE_CANCEL_REQUEST_ID = 7;
        private static final int SEND_UPGRADE_ACTION_REQUEST_ID = 8;
        private static final int SEND_VERSION_QUERY_REQUEST_ID = 9;
        private static final int COMPLETE_REQUEST_ID = 10;
        private static final int NETWORK_CHECK_REQUEST_ID = 11;
        private static final int RECOMMENDED_VERSION_REQUEST_ID = 12;
        private static final int DELETE_FILES_REQUEST_ID = 13;
        private static final int PROGRESS_REQUEST_ID = 14;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // CruxRnnrFwuSmEvent
    // ///////////////////////////////////////////////////////////////////////////

    public static class CruxRnnrFwuSmEvent {
        /**
         * Event codes for handleEvent, and their numbers do not follow their position. They start
         * at 1, the values 13, 14, 16 and 17 are unassigned, and ON_SW_VERSION (18) is declared
         * before ON_PACKAGE_USER_UPDATE (15), so give any new event an explicit value instead of
         * counting lines.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ ON_CONNECT, ON_CONNECTION_LOST, ON_NW_AVAILABLE, ON_FETCH_VERSION_OK, ON_FETCH_VERSION_FAIL, ON_FETCH_PACKAGES_OK, ON_FETCH_PACKAGES_FAIL, ON_FETCH_FILE_INFOS_OK, ON_FETCH_FILE_INFOS_FAIL, ON_PUSH_PACKAGES_OK, ON_PUSH_PACKAGES_FAIL, ON_POLL, ON_SW_VERSION, ON_PACKAGE_USER_UPDATE, ON_DELETE_FILES_OK, ON_DELETE_FILES_FAIL, ON_FILE_PROGRESS, ON_HW_VERSION, START, ON_APP_PROFILE, ON_RELEASE_CHANNEL, ON_INTERACTION, ON_UPGRADE_STATE, ON_WORKOUT_STOPPED, ON_WORKOUT_STARTED, ON_FETCH_PACKAGES_PROGRESS, ON_PRE_START_DELAY_TIMEOUT, ON_PRE_FETCH_FILE_INFOS_DELAY_TIMEOUT })
        public @interface CruxRnnrFwuSmEventEnum {}

        public static final int ON_CONNECT = 1;
        public static final int ON_CONNECTION_LOST = 2;
        public static final int ON_NW_AVAILABLE = 3;
        public static final int ON_FETCH_VERSION_OK = 4;
        public static final int ON_FETCH_VERSION_FAIL = 5;
        public static final int ON_FETCH_PACKAGES_OK = 6;
        public static final int ON_FETCH_PACKAGES_FAIL = 7;
        public static final int ON_FETCH_FILE_INFOS_OK = 8;
        public static final int ON_FETCH_FILE_INFOS_FAIL = 9;
        public static final int ON_PUSH_PACKAGES_OK = 10;
        public static final int ON_PUSH_PACKAGES_FAIL = 11;
        public static final int ON_POLL = 12;
        public static final int ON_SW_VERSION = 18;
        public static final int ON_PACKAGE_USER_UPDATE = 15;
        public static final int ON_DELETE_FILES_OK = 19;
        public static final int ON_DELETE_FILES_FAIL = 20;
        public static final int ON_FILE_PROGRESS = 21;
        public static final int ON_HW_VERSION = 22;
        public static final int START = 23;
        public static final int ON_APP_PROFILE = 24;
        public static final int ON_RELEASE_CHANNEL = 25;
        public static final int ON_INTERACTION = 26;
        public static final int ON_UPGRADE_STATE = 27;
        public static final int ON_WORKOUT_STOPPED = 28;
        public static final int ON_WORKOUT_STARTED = 29;
        public static final int ON_FETCH_PACKAGES_PROGRESS = 30;
        public static final int ON_PRE_START_DELAY_TIMEOUT = 31;
        public static final int ON_PRE_FETCH_FILE_INFOS_DELAY_TIMEOUT = 32;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // CruxRnnrFwuFileInfoVerificationType
    // ///////////////////////////////////////////////////////////////////////////

    public static class CruxRnnrFwuFileInfoVerificationType {
        /**
         * Values read as "verificationType" in putCruxResponseVoid and handed to onFetchFileInfos.
         * The annotation admits only these three, but the int arrives unchecked.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ NONE, MD5, CRC32 })
        public @interface CruxRnnrFwuFileInfoVerificationTypeEnum {}

        public static final int NONE = 0;
        public static final int MD5 = 1;
        public static final int CRC32 = 2;
    }

}
