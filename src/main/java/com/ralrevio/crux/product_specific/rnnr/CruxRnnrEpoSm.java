/*
 * Keeps the EPO file flow in a CruxRnnrMachines.Epo peer, created from a copy path and a hardware
 * version and held in CruxPeers under a long handle. Events are posted by numeric id through
 * handleEvent and its int and string variants, each stamped with raw uptime. Helper methods post
 * common events: connect and push success carry wall-clock seconds, and a hardware change carries
 * the new version. Requests come back through three methods chosen by payload shape: a string,
 * nothing, or two doubles. Each method switches on the request ids, calls an abstract callback,
 * and logs and returns 0 for unknown ids.
 */
package com.ralrevio.crux.product_specific.rnnr;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.PrefixLogger;
import app.units.TimeInstant;
import app.units.TimePeriod;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class CruxRnnrEpoSm extends CruxObject implements PrefixLogger.PrefixSource {
    @NonNull
    private static final String TAG = "CruxRnnrEpoSm";

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    private long     create_cpp_obj(long upTimeMs, @NonNull String rnnrEpoCopyPath, int hwVersion) {
        // Builds the peer from the copy path and hardware version and returns its CruxPeers key;
        // upTimeMs is not passed on.
        return com.ralrevio.crux.CruxPeers.put(new CruxRnnrMachines.Epo(rnnrEpoCopyPath, hwVersion));
    }
    private void     destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    private int      get_state(long cppObj) {
        return CruxRnnrMachines.peer(cppObj, CruxRnnrMachines.Epo.class).state;
    }

    private boolean  handle_event(long cppObj, long nowMs, int eventId) {
        // All three helpers call the peer's one handle method, using 0 and "" for whichever value
        // an event doesn't carry.
        return CruxRnnrMachines.peer(cppObj, CruxRnnrMachines.Epo.class).handle(this, nowMs, eventId, 0, "");
    }
    private boolean  handle_event_with_int(long cppObj, long nowMs, int eventId, int integerValue) {
        return CruxRnnrMachines.peer(cppObj, CruxRnnrMachines.Epo.class).handle(this, nowMs, eventId, integerValue, "");
    }
    private boolean  handle_event_with_string(long cppObj, long nowMs, int eventId, @NonNull String strValue) {
        return CruxRnnrMachines.peer(cppObj, CruxRnnrMachines.Epo.class).handle(this, nowMs, eventId, 0, strValue);
    }

    public static class CruxRnnrEpoSmEvent {
        public static final int ON_ENTRY                 = 0;
        public static final int ON_POLL                  = 1;
        public static final int NETWORK_AVAILABLE        = 2;
        public static final int ON_CONNECT               = 3;
        public static final int ON_CONNECT_LOST          = 4;
        public static final int FILE_INFO_OK             = 5;
        public static final int FILE_INFO_FAIL           = 6;
        public static final int FETCH_FILE_OK            = 7;
        public static final int FETCH_FILE_FAIL          = 8;
        public static final int PUSH_EPO_OK              = 9;
        public static final int PUSH_EPO_FAIL            = 10;
        public static final int START_NOW                = 11;
        public static final int DAILY_ALARM              = 12;
        public static final int DELETE_EXPIRED_OK        = 13;
        public static final int DELETE_EXPIRED_FAIL      = 14;
        public static final int ON_FILE_PROGRESS         = 15;
        public static final int ON_HW_VERSION_CHANGED    = 16;

        /**
         * Source retention only; the event handlers accept any int at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ON_ENTRY, ON_POLL, NETWORK_AVAILABLE, ON_CONNECT, ON_CONNECT_LOST,
                FILE_INFO_OK, FILE_INFO_FAIL, FETCH_FILE_OK, FETCH_FILE_FAIL,
                PUSH_EPO_OK, PUSH_EPO_FAIL, START_NOW, DAILY_ALARM,
                DELETE_EXPIRED_OK, DELETE_EXPIRED_FAIL, ON_FILE_PROGRESS, ON_HW_VERSION_CHANGED})
        public @interface CruxRnnrEpoSmEventEnum {}
    }


    // request ids
    static final int NETWORK_CHECK_REQUEST_ID           = 0;

    /**
     * Each request id is followed by its cancel at the next number (file info 1 and 2, fetch 3 and
     * 4, push 5 and 6, delete 7 and 8). NETWORK_CHECK at 0 and UP_TO_DATE at 9 have no cancel.
     */
    static final int FILE_INFO_REQUEST_ID               = 1;
    static final int FILE_INFO_CANCEL_REQUEST_ID        = 2;

    static final int FETCH_EPO_REQUEST_ID               = 3;
    static final int FETCH_EPO_CANCEL_REQUEST_ID        = 4;

    static final int PUSH_FILE_REQUEST_ID               = 5;
    static final int PUSH_FILE_CANCEL_REQUEST_ID        = 6;

    static final int DELETE_EXPIRED_REQUEST_ID          = 7;
    static final int DELETE_EXPIRED_CANCEL_REQUEST_ID   = 8;

    static final int UP_TO_DATE_REQUEST_ID              = 9;


    public CruxRnnrEpoSm(@NonNull String rnnrEpoCopyPath, int hwVersion) {
        // hwVersion reaches the peer only here; later changes go through setHwVersion as an event.
        initCppObj(create_cpp_obj(getUpTimeMs(), rnnrEpoCopyPath, hwVersion));
    }

    @NonNull
    @Override
    public String getLogPrefix() {
        return "" + get_state(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    public int putCruxResponseString(int requestId, @Nullable String requestName, @NonNull String myString) {
        // The four requests that carry a path arrive here, and each passes the string straight to
        // its callback.
        switch (requestId) {
            case FILE_INFO_REQUEST_ID: {
                return onFileInfo(myString) ? 1 : 0;
            }

            case PUSH_FILE_REQUEST_ID: {
                return onPushFile(myString) ? 1 : 0;
            }

            case FETCH_EPO_REQUEST_ID: {
                return onFetchEpo(myString) ? 1 : 0;
            }

            case DELETE_EXPIRED_REQUEST_ID: {
                return onDeleteExpired(myString) ? 1 : 0;
            }

            default:
                Log2.error(TAG, "putCruxResponseString unhandled requestId", requestId);
                return 0;
        }
    }

    @Override
    public int putCruxResponseVoid(int requestId, @Nullable String requestName) {
        // Cancels and the network check carry no data, so they arrive in the void form.
        switch (requestId) {
            case FILE_INFO_CANCEL_REQUEST_ID: {
                return onFileInfoCancel() ? 1 : 0;
            }

            case FETCH_EPO_CANCEL_REQUEST_ID: {
                return onFetchEpoCancel() ? 1 : 0;
            }

            case PUSH_FILE_CANCEL_REQUEST_ID: {
                return onPushFileCancel() ? 1 : 0;
            }

            case DELETE_EXPIRED_CANCEL_REQUEST_ID: {
                return onDeleteExpiredCancel() ? 1 : 0;
            }

            case NETWORK_CHECK_REQUEST_ID: {
                return onNetworkCheck() ? 1 : 0;
            }

            default:
                Log2.error(TAG, "putCruxResponseVoid unhandled requestId", requestId);
                return 0;
        }
    }

    @Override
    public int putCruxResponseDouble2(int requestId, @Nullable String requestName, double val1, double val2) {
        switch (requestId) {
            case UP_TO_DATE_REQUEST_ID: {
                // Each double is narrowed to int by truncation toward zero, so 12.9 becomes 12,
                // and values beyond the int range clamp to its limits; the ints are then boxed for
                // onUpToDate.
                return onUpToDate((int)val1, (int)val2) ? 1 : 0;
            }

            default:
                Log2.error(TAG, "putCruxResponseDouble2 unhandled requestId", requestId);
                return 0;
        }
    }

    // -------------------------------------------------------------------------------------------
    // Callbacks from crux

    protected abstract boolean onNetworkCheck();
    protected abstract boolean onFileInfo(@NonNull String remoteDirectoryPath);
    protected abstract boolean onFileInfoCancel();
    protected abstract boolean onFetchEpo(@NonNull String fetchFilePath);
    protected abstract boolean onFetchEpoCancel();
    protected abstract boolean onPushFile(@NonNull String filepath);
    protected abstract boolean onPushFileCancel();
    protected abstract boolean onDeleteExpired(@NonNull String path);
    protected abstract boolean onDeleteExpiredCancel();
    /**
     * Receives the two UP_TO_DATE values in the order the request gives them.
     */
    protected abstract boolean onUpToDate(@NonNull Integer releaseDateInSeconds, @NonNull Integer tts);

    // -------------------------------------------------------------------------------------------
    // We call this to notify crux of some event

    public boolean handleEvent(int eventId) {
        // Stamps the event with raw uptime; the returned boolean is the peer's.
        return handle_event(mCppObj, getUpTimeMs(), eventId);
    }

    public boolean handleEventWithInt(int eventId, int value) {
        return handle_event_with_int(mCppObj, getUpTimeMs(), eventId, value);
    }

    public boolean handleEventWithString(int eventId, @NonNull String value) {
        return handle_event_with_string(mCppObj, getUpTimeMs(), eventId, value);
    }

    // -------------------------------------------------------------------------------------------
    // Event handlers (ie, notifying crux of some event)

    public void handleOnConnect() {
        // The peer's boolean is discarded. ON_CONNECT carries wall-clock seconds from getTimeSec
        // as its integer, separate from the uptime stamp that handleEventWithInt adds.
        handleEventWithInt(CruxRnnrEpoSmEvent.ON_CONNECT, getTimeSec());
    }

    public void handleOnConnectionLost() {
        handleEvent(CruxRnnrEpoSmEvent.ON_CONNECT_LOST);
    }

    public void handleEventPushEpoOk() {
        // Same pattern as connect: wall-clock seconds as the value, result discarded.
        handleEventWithInt(CruxRnnrEpoSmEvent.PUSH_EPO_OK, getTimeSec());
    }

    public void setHwVersion(int hwVersion) {
        Log2.trace(TAG, "setHwVersion", hwVersion);
        // The new version travels as the event's integer value; the peer decides what changes.
        handleEventWithInt(CruxRnnrEpoSmEvent.ON_HW_VERSION_CHANGED, hwVersion);
    }

    // -------------------------------------------------------------------------------------------

    @NonNull
    @Override
    public String toString() {
        return "CruxRnnrEpoSm []";
    }

    private static int getTimeSec() {
        // The division truncates, so 5999 ms gives 5. The long is then narrowed to int, which
        // keeps only the low 32 bits once the seconds exceed Integer.MAX_VALUE.
        return (int)(TimeInstant.currentMillis()/ 1000);
    }

    private static long getUpTimeMs() {
        // Raw uptime with no offset, the base of every nowMs passed to the peer.
        return TimePeriod.upTimeMs();
    }
}
