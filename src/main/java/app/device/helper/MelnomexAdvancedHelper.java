/*
 * Controls a trainer's tilt, wheel base, hub height and zero tilt offset through a control point,
 * and keeps the last known value of each in one shared TrainerState. The public set and query
 * methods only send packets: setters encode a Set packet, the no-argument methods write a Get
 * opcode, and each returns just whether that write succeeded. Replies and device-pushed change
 * packets arrive later in processPacket, which updates the cache under the state lock and posts
 * listener callbacks through handler. onConnected issues every read once so the cache fills, and
 * the getters return cached values, null until known.
 */
package app.device.helper;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability;
import app.device.api.DataResults;
import app.log.Log2;
import app.packet.Packet;
import atcp.GetHubHeightPacket;
import atcp.GetTargetTiltPacket;
import atcp.GetTiltLimitsPacket;
import atcp.GetTiltModePacket;
import atcp.GetTiltPacket;
import atcp.GetWheelBasePacket;
import atcp.GetZeroTiltOffsetPacket;
import atcp.HubHeightChangedPacket;
import atcp.SetHubHeightPacket;
import atcp.SetTargetTiltPacket;
import atcp.SetWheelBasePacket;
import atcp.SetZeroTiltOffsetPacket;
import atcp.TargetTiltChangedPacket;
import atcp.TiltChangedPacket;
import atcp.TiltLimitsAvailablePacket;
import atcp.TiltLimitsChangedPacket;
import atcp.TiltModeChangedPacket;
import atcp.WheelBaseChangedPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class MelnomexAdvancedHelper extends ControlPointCommandHelper implements DataResults {
    public MelnomexAdvancedHelper(@NonNull ControlPointProvider cp) {
        super(cp, 57399);
    }

    @NonNull
    private static final String TAG = "MelnomexAdvanced_Helper";

    /**
     * Copy-on-write set: each posted runnable iterates a snapshot, so a listener may add or remove
     * listeners during a callback without a ConcurrentModificationException. Adding the same
     * listener twice registers it once.
     */
    private final @NonNull CopyOnWriteArraySet<SettingListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Sends the value as a SetWheelBasePacket; 257 is the same type processPacket handles as the
     * SetWheelBasePacket reply. The cache is not touched here and changes only when that reply
     * reports success, so true means the write went out, not that the device accepted the value.
     */
    @Override
    public boolean setInt(int wheelCircumferencenUm1000) {
        Log2.debug(TAG, "sendSetWheelBase", wheelCircumferencenUm1000);
        return sendWriteCommandDefault(SetWheelBasePacket.encode(wheelCircumferencenUm1000), 257).success();
    }

    /**
     * Same pattern for the zero tilt offset; the confirmed value reaches the cache through the 309
     * reply.
     */
    @Override
    public boolean setFloat(float zeroTiltOffset) {
        Log2.debug(TAG, "sendSetZeroTiltOffset", zeroTiltOffset);
        return sendWriteCommandDefault(SetZeroTiltOffsetPacket.encode(zeroTiltOffset), 309).success();
    }

    /**
     * Sends the target tilt; state.targetTilt changes only on a successful 259 reply or a pushed
     * 265 change.
     */
    @Override
    public boolean setDouble(double targetTilt) {
        Log2.debug(TAG, "sendSetTargetTilt", targetTilt);
        return sendWriteCommandDefault(SetTargetTiltPacket.encode(targetTilt), 259).success();
    }

    /**
     * Writes a SetHubHeightPacket with the given value; the 255 reply updates state.hubHeight on
     * success.
     */
    @Override
    public boolean isSupported(int value) {
        Log2.debug(TAG, "sendSetHubHeight", value);
        return sendWriteCommandDefault(SetHubHeightPacket.encode(value), 255).success();
    }

    /**
     * The reads write a single opcode byte instead of an encoded packet; this one asks for the
     * tilt limits, which come back as type 261.
     */
    @Override
    public boolean isReadable() {
        Log2.debug(TAG, "sendGetTiltLimits");
        return writeByte(GetTiltLimitsPacket.getOpcode(), 261).success();
    }

    /**
     * Requests the hub height; the 254 reply fills state.hubHeight.
     */
    @Override
    public boolean isLocked() {
        Log2.debug(TAG, "sendGetHubHeight");
        return writeByte(GetHubHeightPacket.getOpcode(), 254).success();
    }

    /**
     * Requests the wheel base; the 256 reply fills state.wheelBase.
     */
    @Override
    public boolean isDataConnected() {
        Log2.debug(TAG, "sendGetWheelBase");
        return writeByte(GetWheelBasePacket.getOpcode(), 256).success();
    }

    /**
     * Requests the current tilt; the 260 reply fills state.tilt.
     */
    @Override
    public boolean isBusy() {
        Log2.debug(TAG, "sendGetTilt");
        return writeByte(GetTiltPacket.getOpcode(), 260).success();
    }

    public boolean isSupported() {
        Log2.debug(TAG, "sendGetTargetTilt");
        return writeByte(GetTargetTiltPacket.getOpcode(), 258).success();
    }

    /**
     * Requests the tilt mode (reply 262), which can also clear the cached target tilt.
     */
    @Override
    public boolean isReady() {
        Log2.debug(TAG, "sendGetTiltMode");
        return writeByte(GetTiltModePacket.getOpcode(), 262).success();
    }

    /**
     * Requests the zero tilt offset (reply 310).
     */
    @Override
    public boolean isWritable() {
        Log2.debug(TAG, "sendGetZeroTiltOffset");
        return writeByte(GetZeroTiltOffsetPacket.getOpcode(), 310).success();
    }

    /**
     * Base setup runs first, then the capability is registered, then the seven reads go out. Each
     * read only sends a request and the values arrive later through processPacket, so the getters
     * can still return null right after this returns.
     */
    @Override
    protected void onConnected() {
        super.onConnected();

        registerCapability(Capability.CapabilityType.MelnomexAdvanced);

        // read characteristics to have them cached;
        isReady();
        isLocked();
        isSupported();
        isBusy();
        isDataConnected();
        isReadable();
        isWritable();
    }

    /**
     * Cache of the last known device values. Every field starts null, and only processPacket sets
     * a field back to null, when it sees an UNKNOWN tilt mode. The outer instance also uses this
     * object as its one lock for cache access and listener changes.
     */
    private static class TrainerState {
        @Nullable
        Integer wheelBase;
        @Nullable
        Integer hubHeight;
        @Nullable
        Double targetTilt;
        @Nullable
        Double tilt;
        @Nullable
        Double tiltMin;
        @Nullable
        Double tiltMax;
        @Nullable
        Float zeroTiltOffset;
        @Nullable
        LockState tiltMode;
    }
    private final @NonNull TrainerState state = new TrainerState();

    /**
     * Each notify method does nothing when no listener is registered. Otherwise it posts one
     * runnable to handler that calls every listener with the values captured at call time.
     * processPacket often calls it while holding the state lock, but the listeners run later
     * without that lock, so the cache may already hold a newer value than the one they receive.
     */
    private void notifyWheelBase(int status, @Nullable Integer wheelBase) {
        Log2.verbose(TAG, "notifyWheelBase", status, wheelBase);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<SettingListener> itr =
                        listeners.iterator();
                while (itr.hasNext()) {
                    SettingListener listener = itr.next();
                    listener.onWheelBase(status, wheelBase);
                }
            }
        });
    }

    /**
     * Same pattern as notifyWheelBase, for hub height.
     */
    private void notifyHubHeight(int status, @Nullable Integer hubHeightMM) {
        Log2.verbose(TAG, "notifyHubHeight", status, hubHeightMM);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<SettingListener> itr =
                        listeners.iterator();
                while (itr.hasNext()) {
                    SettingListener listener = itr.next();
                    listener.onHubHeight(status, hubHeightMM);
                }
            }
        });
    }

    /**
     * Same pattern, for target tilt; a null value reaches listeners after an UNKNOWN tilt mode
     * cleared it.
     */
    private void notifyTargetTilt(int status,
                                  @Nullable Double targetTiltDegrees) {
        Log2.verbose(TAG, "notifyTargetTilt", status, targetTiltDegrees);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<SettingListener> itr =
                        listeners.iterator();
                while (itr.hasNext()) {
                    SettingListener listener = itr.next();
                    listener.onTargetTilt(status, targetTiltDegrees);
                }
            }
        });
    }

    private void notifyTilt(int status,
                            @Nullable Double tilt) {
        Log2.verbose(TAG, "notifyTilt", status, tilt);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<SettingListener> itr =
                        listeners.iterator();
                while (itr.hasNext()) {
                    SettingListener listener = itr.next();
                    listener.onTilt(status, tilt);
                }
            }
        });
    }

    /**
     * The 261 case passes the raw packet values here, so listeners can receive 0 and 0 even though
     * the cache kept its earlier limits.
     */
    private void notifyTiltLimits(int status,
                                  @Nullable Double minTiltDegrees,
                                  @Nullable Double maxTiltDegrees) {
        Log2.verbose(TAG, "notifyTiltLimits", status, minTiltDegrees, maxTiltDegrees);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<SettingListener> itr =
                        listeners.iterator();
                while (itr.hasNext()) {
                    SettingListener listener = itr.next();
                    listener.onTiltLimits(status, maxTiltDegrees, minTiltDegrees);
                }
            }
        });
    }

    private void notifyTiltMode(int status, @Nullable LockState tiltMode) {
        Log2.verbose(TAG, "notifyTiltMode", status, tiltMode);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<SettingListener> itr =
                        listeners.iterator();
                while (itr.hasNext()) {
                    SettingListener listener = itr.next();
                    listener.onTiltMode(status, tiltMode);
                }
            }
        });
    }

    private void notifyZeroTiltOffset(int status, @Nullable Float zeroTiltOffset) {
        Log2.verbose(TAG, "notifyZeroTiltOffset", status, zeroTiltOffset);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<SettingListener> itr =
                        listeners.iterator();
                while (itr.hasNext()) {
                    SettingListener listener = itr.next();
                    listener.onZeroTiltOffset(status, zeroTiltOffset);
                }
            }
        });
    }

    // Status codes: 0 = pushed by the device, 1/2 = set succeeded/failed, 3/4 = get succeeded/failed
    @SuppressLint("SwitchIntDef")
    @Override
    public void processPacket(@NonNull Packet packet) {
        // Dispatches on packet type; each case casts to the packet class for that type, and any
        // type not listed is ignored. The cache is overwritten only on success. Most cases then
        // pass the cached value to listeners, so a failed read of a field never read before
        // reports null.
        int status;
        switch (packet.getType()) {
            case 256:
                synchronized (state) {
                    GetWheelBasePacket getWheelBasePacket = (GetWheelBasePacket)packet;
                    status = getWheelBasePacket.isSuccess() ?
                            3 :
                            4;
                    // On status 4 the old wheel base stays cached and is sent again, so listeners
                    // see the failure together with the last known value.
                    if (status == 3) {
                        state.wheelBase = getWheelBasePacket.getWheelBase();
                    }
                    notifyWheelBase(status, state.wheelBase);
                }
                break;
            case 257:
                synchronized (state) {
                    SetWheelBasePacket setWheelBasePacket = (SetWheelBasePacket)packet;
                    status = setWheelBasePacket.isSuccess() ?
                            1 :
                            2;
                    // Stores the value echoed back in the reply packet, not the argument that was
                    // given to setInt.
                    if (status == 1) {
                        state.wheelBase = setWheelBasePacket.getWheelBase();
                    }
                    notifyWheelBase(status, state.wheelBase);
                }
                break;
            case 254:
                synchronized (state) {
                    GetHubHeightPacket getHubHeightPacket = (GetHubHeightPacket)packet;
                    status = getHubHeightPacket.isSuccess() ?
                            3 :
                            4;
                    if (status == 3) {
                        state.hubHeight = getHubHeightPacket.getHubHeight();
                    }
                    notifyHubHeight(status, state.hubHeight);
                }
                break;
            case 255:
                synchronized (state) {
                    SetHubHeightPacket setHubHeightPacket = (SetHubHeightPacket)packet;
                    status = setHubHeightPacket.isSuccess() ?
                            1 :
                            2;
                    if (status == 1) {
                        state.hubHeight = setHubHeightPacket.getHubHeight();
                    }
                    notifyHubHeight(status, state.hubHeight);
                }
                break;
            case 258:
                synchronized (state) {
                    GetTargetTiltPacket getTargetTiltPacket = (GetTargetTiltPacket)packet;
                    status = getTargetTiltPacket.isSuccess() ?
                            3 :
                            4;
                    if (status == 3) {
                        state.targetTilt = getTargetTiltPacket.getTargetTilt();
                    }
                    notifyTargetTilt(status, state.targetTilt);
                }
                break;
            case 259:
                synchronized (state) {
                    SetTargetTiltPacket setTargetTiltPacket = (SetTargetTiltPacket)packet;
                    status = setTargetTiltPacket.isSuccess() ?
                            1 :
                            2;
                    if (status == 1) {
                        state.targetTilt = setTargetTiltPacket.getTargetTilt();
                    }
                    notifyTargetTilt(status, state.targetTilt);
                }
                break;
            case 260:
                synchronized (state) {
                    GetTiltPacket getTiltPacket = (GetTiltPacket)packet;
                    status = getTiltPacket.isSuccess() ?
                            3 :
                            4;
                    if (status == 3) {
                        state.tilt = getTiltPacket.getTilt();
                    }
                    notifyTilt(status, state.tilt);
                }
                break;
            case 261:
                synchronized (state) {
                    GetTiltLimitsPacket getTiltLimitsPacket = (GetTiltLimitsPacket)packet;
                    status = getTiltLimitsPacket.isSuccess() ?
                            3 :
                            4;
                    // Min and max are read even when the reply failed, and they are passed to
                    // listeners unchanged.
                    double min = getTiltLimitsPacket.getMinTilt();
                    double max = getTiltLimitsPacket.getMaxTilt();
                    if (status == 3) {
                        // Both zero counts as no usable limits. A successful reply with min 0 and
                        // max 0 leaves tiltMin and tiltMax as they were; min -10 and max 20
                        // replaces both.
                        if (min == 0 && max == 0) {
                            Log2.info(TAG, "processPacket ATCPR_GetTiltLimitsPacket both min and max are 0");
                        }
                        else {
                            state.tiltMin = min;
                            state.tiltMax = max;
                        }
                    }
                    notifyTiltLimits(status, min, max);
                }
                break;
            case 267:
                synchronized (state) {
                    TiltLimitsChangedPacket tiltLimitsChangedPacket = (TiltLimitsChangedPacket)packet;
                    double min = tiltLimitsChangedPacket.getMinTilt();
                    double max = tiltLimitsChangedPacket.getMaxTilt();
                    // Pushed limit change: a pair with at least one non-zero value, such as 0 and
                    // 15, is stored and announced with status 0. A pair of 0 and 0 is only logged
                    // and produces no callback.
                    if (min != 0 || max != 0) {
                        state.tiltMin = min;
                        state.tiltMax = max;
                        notifyTiltLimits(0, state.tiltMin, state.tiltMax);
                    }
                    else {
                        Log2.info(TAG, "processPacket ATCPE_TiltLimitsChangedPacket both min and max are 0");
                    }
                }
                break;
            case 268:
                synchronized (state) {
                    TiltLimitsAvailablePacket tiltLimitsAvailablePacket = (TiltLimitsAvailablePacket)packet;
                    double min = tiltLimitsAvailablePacket.getMinTilt();
                    double max = tiltLimitsAvailablePacket.getMaxTilt();
                    // Same rule as the 267 case, for the limits-available event.
                    if (min != 0 || max != 0) {
                        state.tiltMin = min;
                        state.tiltMax = max;
                        notifyTiltLimits(0, state.tiltMin, state.tiltMax);
                    }
                    else {
                        Log2.info(TAG, "processPacket ATCPE_TiltLimitsAvailablePacket both min and max are 0");
                    }
                }
                break;
            case 262:
                synchronized (state) {
                    GetTiltModePacket getTiltModePacket = (GetTiltModePacket)packet;
                    status = getTiltModePacket.isSuccess() ?
                            3 :
                            4;
                    if (status == 3) {
                        state.tiltMode = getTiltModePacket.getTiltMode();
                        // A successful read that reports UNKNOWN drops only the target tilt; a
                        // pushed mode change in the 269 case also drops the tilt and both limits.
                        if (state.tiltMode == LockState.UNKNOWN) {
                            state.targetTilt = null;
                        }
                    }
                    notifyTiltMode(status, state.tiltMode);
                }
                break;
            case 269:
                // The mode is read before taking the lock, and the notification is sent after the
                // lock is released, using this local copy.
                TiltModeChangedPacket tiltModeChangedPacket = (TiltModeChangedPacket)packet;
                LockState tiltMode = tiltModeChangedPacket.getTiltMode();
                synchronized (state) {
                    state.tiltMode = tiltModeChangedPacket.getTiltMode();
                    if (state.tiltMode == LockState.UNKNOWN) {
                        state.targetTilt = null;
                        state.tilt = null;
                        state.tiltMin = null;
                        state.tiltMax = null;
                    }
                }
                notifyTiltMode(0, tiltMode);
                break;
            case 310:
                synchronized (state) {
                    GetZeroTiltOffsetPacket getZeroTiltOffsetPacket = (GetZeroTiltOffsetPacket)packet;
                    status = getZeroTiltOffsetPacket.isSuccess() ?
                            3 :
                            4;
                    if (status == 3) {
                        state.zeroTiltOffset = getZeroTiltOffsetPacket.getZeroTiltOffset();
                    }
                    notifyZeroTiltOffset(status, state.zeroTiltOffset);
                }
                break;
            case 309:
                synchronized (state) {
                    SetZeroTiltOffsetPacket setZeroTiltOffsetPacket = (SetZeroTiltOffsetPacket)packet;
                    status = setZeroTiltOffsetPacket.isSuccess() ?
                            1 :
                            2;
                    if (status == 1) {
                        state.zeroTiltOffset = setZeroTiltOffsetPacket.getZeroTiltOffset();
                    }
                    notifyZeroTiltOffset(status, state.zeroTiltOffset);
                }
                break;
            case 264:
                // Pushed value changes are stored under the lock and announced with status 0
                // outside it. They pass the packet's value rather than reading the cache again.
                WheelBaseChangedPacket wheelBaseChangedPacket = (WheelBaseChangedPacket)packet;
                int wheelBase = wheelBaseChangedPacket.getWheelBase();
                synchronized (state) {
                    state.wheelBase = wheelBase;
                }
                notifyWheelBase(0, wheelBase);
                break;
            case 263:
                HubHeightChangedPacket hubHeightChangedPacket = (HubHeightChangedPacket)packet;
                int hubHeight = hubHeightChangedPacket.getHubHeight();
                synchronized (state) {
                    state.hubHeight = hubHeight;
                }
                notifyHubHeight(0, hubHeight);
                break;
            case 265:
                TargetTiltChangedPacket targetTiltChangedPacket = (TargetTiltChangedPacket)packet;
                double targetTilt = targetTiltChangedPacket.getTargetTilt();
                synchronized (state) {
                    state.targetTilt = targetTilt;
                }
                notifyTargetTilt(0, targetTilt);
                break;
            case 266:
                TiltChangedPacket tiltChangedPacket = (TiltChangedPacket)packet;
                double tilt = tiltChangedPacket.getTilt();
                synchronized (state) {
                    state.tilt = tilt;
                }
                notifyTilt(0, tilt);
                break;
        }
    }

    @Override
    public void addListener(@NonNull SettingListener listener) {
        // Takes the same lock that processPacket holds while updating the cache, so a listener
        // change is ordered against the handling of each packet.
        synchronized (state) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(@NonNull SettingListener listener) {
        synchronized (state) {
            listeners.remove(listener);
        }
    }

    /**
     * Posted runnables read the set only when they run, so after this call, callbacks already
     * queued reach no listener.
     */
    @Override
    protected void clearListeners() {
        synchronized (state) {
            listeners.clear();
        }
    }

    /**
     * Each getter returns a cached value under the lock, null until a successful read, a
     * successful set or a pushed change provides one. This one returns the wheel base.
     */
    @Override
    @Nullable
    public Integer getIntA() {
        synchronized (state) {
            return state.wheelBase;
        }
    }

    /**
     * Cached hub height.
     */
    @Override
    @Nullable
    public Integer getIntB() {
        synchronized (state) {
            return state.hubHeight;
        }
    }

    /**
     * Cached target tilt; null again after an UNKNOWN tilt mode.
     */
    @Override
    @Nullable
    public Double getDoubleA() {
        synchronized (state) {
            return state.targetTilt;
        }
    }

    /**
     * Returns the upper tilt limit, state.tiltMax.
     */
    @Override
    @Nullable
    public Double getDoubleB() {
        synchronized (state) {
            return state.tiltMax;
        }
    }

    /**
     * Cached current tilt; cleared by a pushed UNKNOWN tilt mode.
     */
    @Override
    @Nullable
    public Double getDoubleC() {
        synchronized (state) {
            return state.tilt;
        }
    }

    /**
     * Returns the lower tilt limit, state.tiltMin.
     */
    @Override
    @Nullable
    public Double getDoubleD() {
        synchronized (state) {
            return state.tiltMin;
        }
    }

    /**
     * Cached zero tilt offset.
     */
    @Override
    @Nullable
    public Float getFloat() {
        synchronized (state) {
            return state.zeroTiltOffset;
        }
    }

    /**
     * Tilt mode as last read or pushed.
     */
    @Override
    @Nullable
    public LockState getLockState() {
        synchronized (state) {
            return state.tiltMode;
        }
    }

    /**
     * Fixed text; it includes none of the cached values.
     */
    @Override
    @NonNull
    public String toString() {
        return "MelnomexAdvanced_Helper []";
    }
}
