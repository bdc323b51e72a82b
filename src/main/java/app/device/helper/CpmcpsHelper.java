/*
 * Bridges a cycling-power control point to the crank-length and zero-calibration APIs. Caller
 * methods queue write commands and return only whether the queue took them. processPacket later
 * receives the replies, updates the shared State under its lock and posts results to two listener
 * sets. A type-220 feature packet supplies the support flag that setValue checks, and it decides
 * whether ManualZeroCalibration is registered. Crank length is staged: setValue records a pending
 * value that a successful type-92 reply promotes, whereas a type-93 reply overwrites the current
 * value directly.
 */
package app.device.helper;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.queue.QueueResult;
import app.ant.queue.StagedValue;
import app.device.api.Capability.CapabilityType;
import app.device.api.FeatureControl;
import app.device.api.FeatureControl.FeatureListener;
import app.device.api.ValueSource;
import app.device.api.ValueSource.ValueListener;
import app.device.api.ValueSource.ValueSnapshot;
import app.log.Log2;
import app.packet.Packet;
import app.units.Distance;
import cycling.power.cpmcpf.CpmcpfPacket;
import c.i.c.l.g.cpmcontrol.RequestCrankLengthPacket;
import c.i.c.l.g.cpmcontrol.SetCrankLengthPacket;
import c.i.c.l.g.cpmcontrol.StartSensorOffsetPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class CpmcpsHelper extends ControlPointCommandHelper implements ValueSource, FeatureControl {

    private static class State {
        /**
         * setValue stages a length through setPending, the 92 branch calls promotePending, and the
         * 93 branch calls setCurrent directly, all under the state lock.
         */
        @NonNull StagedValue<Distance> crankLength = new StagedValue<>();

        /**
         * Null until the first type-220 packet and filled from its crank-length-adjust flag, not
         * its offset flag; setValue refuses while it is null or false.
         */
        @Nullable Boolean zeroCalibrationSupport;
        /**
         * The last successful type-91 reply packet itself; a failed reply leaves the previous one
         * in place.
         */
        @Nullable ValueSnapshot zeroCalibrationData;
    }

    @NonNull
    private static final String TAG = "CPMCPS_Helper";

    @NonNull
    private final State state = new State();

    /**
     * Copy-on-write so posted notify loops can iterate while other threads add or remove
     * listeners; adding the same listener twice keeps one entry.
     */
    @NonNull
    private final CopyOnWriteArraySet<FeatureListener> crankLengthListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final CopyOnWriteArraySet<ValueListener> zeroCalibrationListeners = new CopyOnWriteArraySet<>();

    public CpmcpsHelper(@NonNull ControlPointProvider host) {
        super(host, 10854);
    }

    /**
     * Each notify method logs, returns early when no listener is registered, and otherwise posts
     * delivery through logger so listeners are not called inside processPacket. Here a failed read
     * sends success false with a null length.
     */
    private void notifyCrankLengthRead(final boolean success, @Nullable final Distance length) {
        Log2.info(TAG, "notifyGetCrankLengthResult", success, length);
        if (crankLengthListeners.isEmpty()) {
            return;
        }
        logger.post(new Runnable() {
            @Override
            public void run() {
                for (FeatureListener l : crankLengthListeners) {
                    l.onValueChanged(success, length);
                }
            }
        });
    }

    private void notifyCrankLengthSet(final boolean success, @Nullable final Distance length) {
        Log2.info(TAG, "notifySetCrankLengthResult", success, length);
        if (crankLengthListeners.isEmpty()) {
            return;
        }
        logger.post(new Runnable() {
            @Override
            public void run() {
                for (FeatureListener l : crankLengthListeners) {
                    l.onValueSet(success, length);
                }
            }
        });
    }

    /**
     * Support is reported as onEnabled to the crank-length listeners, once per type-220 packet
     * even when the flag is unchanged.
     */
    private void notifyCrankLengthSupport(final boolean support) {
        Log2.verbose(TAG, "notifySetCrankLengthSupport", support);
        if (crankLengthListeners.isEmpty()) {
            return;
        }
        logger.post(new Runnable() {
            @Override
            public void run() {
                for (FeatureListener l : crankLengthListeners) {
                    l.onEnabled(support);
                }
            }
        });
    }

    private void notifyZeroCalibrationResult(final boolean success, @Nullable final ValueSnapshot data) {
        Log2.info(TAG, "notifyManualZeroCalibrationResult", success, data);
        if (zeroCalibrationListeners.isEmpty()) {
            return;
        }
        logger.post(new Runnable() {
            @Override
            public void run() {
                for (ValueListener l : zeroCalibrationListeners) {
                    l.onSnapshot(success, data);
                }
            }
        });
    }

    /**
     * The FeatureListener overloads of add and remove act on the crank-length set; the
     * ValueListener overloads act on the zero-calibration set.
     */
    @Override
    public void addListener(@NonNull FeatureListener l) {
        crankLengthListeners.add(l);
    }

    @Override
    public void removeListener(@NonNull ValueListener l) {
        zeroCalibrationListeners.remove(l);
    }

    @Override
    public Boolean getValue() {
        synchronized(this.state) {
            return state.zeroCalibrationSupport;
        }
    }

    /**
     * Returns true only when the command was queued; the device's verdict arrives later as a
     * type-92 packet and reaches listeners through onValueSet.
     */
    @Override
    public boolean setValue(@NonNull Distance value) {
        Log2.debug(TAG, "sendSetCrankLength", value);
        Boolean support = state.zeroCalibrationSupport;
        // Null counts as unsupported, so calls made before the first 220 packet are refused
        // without sending anything.
        if ((support == null) || !support) {
            Log2.warn(TAG, "sendSetCrankLength not allowed");
            return false;
        }
        byte[] payload = SetCrankLengthPacket.buildPayload(value.toMillimeters());
        QueueResult pr = sendWriteCommandDefault(payload, 92);
        // The value is staged only after the queue accepts the command, so a rejected send leaves
        // crankLength untouched.
        if (pr.isOk()) {
            synchronized(this.state) {
                state.crankLength.setPending(value);
            }
            return true;
        }
        return false;
    }

    @Override
    public ValueSnapshot getSnapshot() {
        synchronized (this.state) {
            return state.zeroCalibrationData;
        }
    }

    @Override
    public void addListener(@NonNull ValueListener l) {
        zeroCalibrationListeners.add(l);
    }

    @Override
    protected void clearListeners() {
        zeroCalibrationListeners.clear();
        crankLengthListeners.clear();
    }

    @Override
    public Distance getCurrentValue() {
        synchronized (this.state) {
            return state.crankLength.getCurrent();
        }
    }

    @Override
    public void removeListener(@NonNull FeatureListener l) {
        crankLengthListeners.remove(l);
    }

    /**
     * Queues a request-crank-length command and returns whether it was queued; the length itself
     * comes back through the 93 branch and onValueChanged.
     */
    @Override
    public boolean isEnabled() {
        Log2.debug(TAG, "sendGetCrankLength");
        byte[] p = RequestCrankLengthPacket.requestPayload();
        QueueResult pr = sendWriteCommandDefault(p, 93);
        return pr.isOk();
    }

    /**
     * Queues the start-sensor-offset command while holding the state lock; the outcome arrives
     * through the 91 branch as an onSnapshot call.
     */
    @Override
    public boolean isAvailable() {
        Log2.debug(TAG, "sendStartManualZeroConfiguration");
        synchronized (this.state) {
            byte[] p = StartSensorOffsetPacket.startPayload();
            QueueResult pr = sendWriteCommandDefault(p, 91);
            return pr.isOk();
        }
    }

    /**
     * CrankLength is registered as soon as the connection is up, before support is known;
     * ManualZeroCalibration waits for a 220 packet.
     */
    @Override
    protected void onConnected() {
        super.onConnected();
        registerCapability(CapabilityType.CrankLength);
        sendReadCommand(10853);
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void processPacket(@NonNull Packet p) {
        int ptype = p.getType();
        // Each case casts on the strength of its type number, so a type code must always come with
        // the matching packet class; other types are ignored.
        switch (ptype) {
            case 220:
                CpmcpfPacket fp = (CpmcpfPacket) p;
                boolean crankLengthAdjustSupport = fp.getCrankLengthAdjust();
                synchronized (this.state) {
                    state.zeroCalibrationSupport = crankLengthAdjustSupport;
                }
                notifyCrankLengthSupport(crankLengthAdjustSupport);
                boolean zeroCalibrationSupport = fp.getOffsetComp();
                // The capability is added when offset compensation is flagged; nothing here
                // removes it if a later packet clears the flag.
                if (zeroCalibrationSupport) {
                    registerCapability(CapabilityType.ManualZeroCalibration);
                }
                break;
            case 92:
                SetCrankLengthPacket sp = (SetCrankLengthPacket)p;
                if (sp.isSuccess()) {
                    synchronized(this.state) {
                        state.crankLength.promotePending();
                    }
                    // Listeners receive getCurrent as read after promotePending.
                    notifyCrankLengthSet(true, state.crankLength.getCurrent());
                } else {
                    notifyCrankLengthSet(false, null);
                }
                break;
            case 93:
                RequestCrankLengthPacket rp = (RequestCrankLengthPacket) p;
                if (rp.isSuccess()) {
                    Distance crankLength = Distance.fromMillimeters(rp.getCrankLengthMm());
                    synchronized(this.state) {
                        state.crankLength.setCurrent(crankLength);
                    }
                    notifyCrankLengthRead(true, crankLength);
                } else {
                    notifyCrankLengthRead(false, null);
                }
                break;
            case 91:
                StartSensorOffsetPacket sop = (StartSensorOffsetPacket)p;
                if (sop.isSuccess()) {
                    synchronized(this.state) {
                        // The reply packet is itself the ValueSnapshot handed to getSnapshot and
                        // to listeners.
                        state.zeroCalibrationData = sop;
                    }
                    notifyZeroCalibrationResult(true, sop);
                } else {
                    notifyZeroCalibrationResult(false, null);
                }
                break;
            default:
                break;
        }
    }
}
