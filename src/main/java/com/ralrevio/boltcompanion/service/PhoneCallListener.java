/*
 * Turns raw telephony call states into incoming, answered, missed and ended callbacks by comparing
 * each new state with the previous one. start registers this listener with TelephonyManager and
 * stores the context, which marks it as started; onCallStateChanged drops events while no context
 * is stored; stop unregisters and clears it. callCount is passed to every callback and advances
 * only after a call finishes as missed or ended, so all callbacks for one call share a number.
 * Subclasses override the empty hook methods to act on these events.
 */
package com.ralrevio.boltcompanion.service;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.helpers.ContactsHelper;
import app.log.Log2;
import com.ralrevio.boltcompanion.R;

/**
 * Tracks phone call state transitions and reports incoming, answered, missed and ended calls.
 */
public class PhoneCallListener extends PhoneStateListener {

    @NonNull
    private static final String TAG = "BCPhoneStateListener";

    /**
     * Number of the current call; starts at 0 and is not reset by start or stop, so numbering
     * continues across restarts.
     */
    private int callCount = 0;

    /**
     * Non-null exactly while started; it doubles as the started flag checked by start, stop and
     * onCallStateChanged.
     */
    @Nullable
    private Context context;

    /**
     * Compared with each new state to tell which transition happened.
     */
    private int lastState = TelephonyManager.CALL_STATE_IDLE; // previous call state

    /**
     * Transitions map as IDLE to RINGING incoming, RINGING to OFFHOOK answered, RINGING to IDLE
     * missed, and OFFHOOK to IDLE ended. For example RINGING, OFFHOOK, IDLE with callCount 0 gives
     * incoming(0), answered(0), ended(0) and leaves callCount at 1; an outgoing call, IDLE to
     * OFFHOOK to IDLE, reports only ended.
     */
    public void handleCallState(@NonNull Context context, int state, @Nullable String number) {
        switch (lastState) {
            case TelephonyManager.CALL_STATE_IDLE:
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING: {
                        String name;
                        // An empty number becomes the localized unknown text and skips the contact
                        // lookup, so onIncomingCall always receives a non-null number.
                        if (TextUtils.isEmpty(number)) {
                            number = context.getString(R.string.UNKNOWN);
                            name = null;
                        } else {
                            name = ContactsHelper.getContactName(context, number);
                        }

                        Log2.debug(TAG, "onCallStateChanged IDLE > RINGING incoming call", number, name);
                        onIncomingCall(callCount, number, name);

                        break;
                    }
                    case TelephonyManager.CALL_STATE_OFFHOOK: {
                        Log2.debug(TAG, "onCallStateChanged IDLE > OFFHOOK outgoing call");
                        break;
                    }
                    case TelephonyManager.CALL_STATE_IDLE: {
                        Log2.debug(TAG, "onCallStateChanged IDLE > IDLE");
                        break;
                    }
                }
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK: {
                        Log2.debug(TAG, "onCallStateChanged RINGING > OFFHOOK call answered");
                        onCallAnswered(callCount);
                        break;
                    }
                    case TelephonyManager.CALL_STATE_IDLE: {
                        Log2.debug(TAG, "onCallStateChanged RINGING > IDLE call rejected by receiver, cancelled by caller, or timed out (missed)");
                        onCallMissed(callCount);
                        // The count advances after the callback, so the hook still sees the number
                        // of the call that just finished.
                        callCount++;
                        break;
                    }
                    case TelephonyManager.CALL_STATE_RINGING: {
                        Log2.debug(TAG, "onCallStateChanged RINGING > RINGING");
                        break;
                    }
                }
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING: {
                        Log2.error(TAG, "onCallStateChanged OFFHOOK > RINGING unexpected");
                        break;
                    }
                    case TelephonyManager.CALL_STATE_OFFHOOK: {
                        Log2.debug(TAG, "onCallStateChanged OFFHOOK > OFFHOOK");
                        break;
                    }
                    case TelephonyManager.CALL_STATE_IDLE: {
                        Log2.debug(TAG, "onCallStateChanged OFFHOOK > IDLE call ended");
                        onCallEnded(callCount);
                        callCount++;
                        break;
                    }
                }
                break;
        }
        // Stored for every state, including the unexpected OFFHOOK to RINGING, so the next event
        // is judged against the latest state.
        lastState = state;
    }

    public void start(@NonNull Context context) {
        if (this.context != null) {
            Log2.debug(TAG, "start already started");
            return;
        }

        Log2.debug(TAG, "start");
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the context is still stored, so the listener counts as
        // started but receives no events.
        if (tm != null) {
            tm.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            Log2.error(TAG, "start no TelephonyManager");
        }
        this.context = context;
        // Resetting to IDLE means a call already ringing when listening begins is first seen as a
        // fresh transition from IDLE.
        this.lastState = TelephonyManager.CALL_STATE_IDLE;
    }

    public void stop() {
        if (context == null) {
            Log2.debug(TAG, "stop already stopped");
            return;
        }

        Log2.debug(TAG, "stop");
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(this, PhoneStateListener.LISTEN_NONE);
        } else {
            Log2.error(TAG, "stop no TelephonyManager");
        }
        context = null;
        // Reset so a later start does not pair the next event with a state from before stopping.
        this.lastState = TelephonyManager.CALL_STATE_IDLE;
    }

    @Override
    public void onCallStateChanged(int state, @Nullable String number) {
        // A local copy keeps the null check and the use consistent if stop clears the field
        // meanwhile.
        Context context = this.context;
        if (context == null) {
            Log2.error(TAG, "onCallStateChanged no context");
            return;
        }

        handleCallState(context, state, number);
    }

    protected void onIncomingCall(int callCount, @NonNull String number, @Nullable String name) {
    }

    protected void onCallEnded(int callCount) {
    }

    protected void onCallAnswered(int callCount) {
    }

    protected void onCallMissed(int callCount) {
    }

}
