/*
 * Sends phone events (calls, messages, email, live-track issues) to a connected device through
 * boltNotif, tagging each with an 8-bit sequence number. All senders share one SyncState guarded
 * by its own monitor. The call methods reuse the previous sequence when the same call id repeats,
 * so every event of one call carries one number. The message and email senders always take a fresh
 * sequence.
 */
package com.ralrevio.boltcompanion.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.transfer.BoltSessionControl;
import app.log.Log2;
import app.log.LogFormat;
import app.analytics.events.StdAnalyticsEvent;
import app.analytics.events.StdAnalyticsManager;

import com.ralrevio.crux.product_specific.bolt.CruxBoltType;

class BoltNotifProcessor extends BoltManagerBase {

    /**
     * sequence is the last number handed out. lastId and lastSequence remember the most recent
     * call id and the sequence it was given.
     */
    private static class SyncState {
        int sequence = 0;
        int lastId = 0;
        int lastSequence = 0;
    }

    @NonNull
    private final SyncState state = new SyncState();

    @NonNull
    private final String logTag;

    @NonNull
    private final BoltSessionControl boltNotif;

    BoltNotifProcessor(@NonNull BoltSessionControl boltNotif, @NonNull BoltManagerHost host) {
        super(host);
        this.boltNotif = boltNotif;
        this.logTag = "BCProcessorBoltNotif-" + getName();
    }

    @NonNull
    @Override
    protected String getName2() {
        return logTag;
    }

    /**
     * Increments and then masks to 0..255. The first call returns 1, and after 255 the next
     * returns 0 (256 & 0xFF).
     */
    int nextSequence() {
        synchronized (state) { // re-entrent so OK to use synchronized
            state.sequence++;
            state.sequence &= 0xFF;
            return state.sequence;
        }
    }

    boolean sendCallAnswered(int id) {
        final int sequence;
        synchronized (state) { // re-entrent so OK to use synchronized
            // Example: sendCallIncoming(7, ...) takes a fresh sequence, say 12. A later
            // sendCallAnswered(7) reuses 12. Then sendCallEnded(8) takes 13. Since both start at
            // 0, a first call with id 0 reuses sequence 0 without advancing it.
            if (id != state.lastId) {
                sequence = nextSequence();
            } else {
                sequence = state.lastSequence;
            }
            state.lastId = id;
            state.lastSequence = sequence;
        }

        // Passes the call's sequence to boltNotif.hasPermission and returns its result.
        final boolean ok = boltNotif.hasPermission(sequence);
        Log2.debugOrError(logTag, ok, "sendCallAnswered", LogFormat.okOrFailed(ok));
        return ok;
    }

    boolean sendCallEnded(int id) {
        final int sequence;
        synchronized (state) { // re-entrent so OK to use synchronized
            if (id != state.lastId) {
                sequence = nextSequence();
            } else {
                sequence = state.lastSequence;
            }
            state.lastId = id;
            state.lastSequence = sequence;
        }

        final boolean ok = boltNotif.isAuthorized(sequence);
        Log2.debugOrError(logTag, ok, "sendCallEnded", LogFormat.okOrFailed(ok));
        return ok;
    }

    @SuppressWarnings("ConstantConditions")
    boolean sendCallIncoming(int id, @NonNull String number, @Nullable String name) {
        Log2.debug(logTag, "sendCallIncoming", id, number, name);

        // Shows the contact name when known and falls back to the number.
        final String credential = name == null ? number : name;

        final int sequence;
        synchronized (state) { // re-entrent so OK to use synchronized
            if (id != state.lastId) {
                sequence = nextSequence();
            } else {
                sequence = state.lastSequence;
            }
            state.lastId = id;
            state.lastSequence = sequence;
        }

        final boolean ok = boltNotif.setCredential(sequence, credential);
        Log2.debugOrError(logTag, ok, "sendCallIncoming " + id, number, name, LogFormat.okOrFailed(ok));
        return ok;
    }

    boolean sendCallMissed(int id) {
        final int sequence;
        synchronized (state) { // re-entrent so OK to use synchronized
            if (id != state.lastId) {
                sequence = nextSequence();
            } else {
                sequence = state.lastSequence;
            }
            state.lastId = id;
            state.lastSequence = sequence;
        }

        final boolean ok = boltNotif.isFeatureEnabled(sequence);
        Log2.debugOrError(logTag, ok, "sendCallMissed", LogFormat.okOrFailed(ok));
        return ok;
    }

    boolean sendEmailReceived(@NonNull String from, @NonNull String subject, @NonNull String body) {
        // Feature 35 marks the V2 device protocol. Without it the method returns false before
        // taking a sequence number.
        final boolean isV2 = getHost().isEnabled(35);

        if (!isV2) {
            Log2.verbose(logTag, "sendEmailReceived email not supported");
            return false;
        }

        final int sequence = nextSequence();
        final boolean ok = boltNotif.registerDevice(sequence, from, subject, body);
        Log2.debugOrError(logTag, ok, "sendEmailReceived", LogFormat.okOrFailed(ok));
        return ok;
    }

    boolean sendLiveTrackIssue() {
        final int sequence = nextSequence();
        final boolean ok = boltNotif.isSessionActive(sequence);
        Log2.debugOrError(logTag, ok, "sendLiveTrackIssue", LogFormat.okOrFailed(ok));
        return ok;

    }

    boolean sendMsgReceived(@NonNull String from, @NonNull String body) {
        // Takes a sequence before the version check, so one is used on every call.
        final int sequence = nextSequence();

        final boolean isV2 = getHost().isEnabled(35);

        // Sends an analytics event for every message, whatever the send result, with a type such
        // as "<boltType>-V2".
        final StdAnalyticsEvent analyticsEvent = new StdAnalyticsEvent(1, "BoltNotifMsgReceived");
        analyticsEvent.putProperty("type", CruxBoltType.toString(getBoltType()) + "-" + (isV2 ? "V2" : "V1"));
        StdAnalyticsManager.trackEvent(analyticsEvent);

        final boolean ok = boltNotif.startSession(sequence, from, body, isV2);

        Log2.debugOrError(logTag, ok, "sendMsgReceived", LogFormat.okOrFailed(ok));
        return ok;
    }

}
