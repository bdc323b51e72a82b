/*
 * Runs one bike's configuration and health-data exchange over a control point. Public methods
 * either encode a get or set request with BikeConfigPacket and send it as packet type 307, or
 * write the health-data opcode as type 311. Replies arrive in processPacket, which merges them
 * into one BikeState under that object's lock and then posts listener callbacks on the inherited
 * handler. Getters read the same state under the same lock, so they report the last merged values,
 * or 255 and null before any reply. onConnected sends each of the five get requests once, and only
 * when feature 22 is enabled.
 */
package app.device.helper;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ant.queue.DeviceFeatures;
import app.device.api.Capability;
import app.device.api.GearControl;
import app.log.Log2;
import app.packet.Packet;
import bike.packet.BikeConfigPacket;
import bike.packet.EventHealthDataPacket;
import bike.packet.GetHealthDataPacket;

import com.ralrevio.crux.data_types.CruxElvaRexCfg;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Helper for the bike's gear configuration and health data commands.
 */

public class MelnomexBikeHelper extends ControlPointCommandHelper implements GearControl {

    @NonNull private static final String LOG_TAG = "MelnomexBike_Helper";

    /**
     * Request codes passed with each 307 write: positive for get requests and negative for set
     * requests. processPacket does not read them.
     */
    private static final int GET_BRAKE_LOCATION   = 1;
    private static final int GET_SHIFTING_CFG     = 2;
    private static final int GET_GEAR_CFG_FRONT   = 3;
    private static final int GET_GEAR_CFG_REAR   = 4;
    private static final int SET_BRAKE_LOCATION = -1;
    private static final int SET_SHIFTING_CFG = -2;
    private static final int SET_CHAINRING_CFG = -3;
    private static final int SET_GEAR_CFG_REAR = -4;
    private static final int SET_GEAR_CFG_FRONT = -5;

    /**
     * Listeners for gear and health data callbacks.
     */
    @NonNull
    private final CopyOnWriteArraySet<GearListener> listeners;

    /**
     * Last known bike state.
     */
    @NonNull
    private final BikeState state;

    /**
     * Starts with no listeners and a BikeState whose indexes are 255 and whose configs and health
     * data are null.
     */
    public MelnomexBikeHelper(@NonNull ControlPointProvider controlPointProvider) {
        super(controlPointProvider, 57401);
        this.state = new BikeState();
        this.listeners = new CopyOnWriteArraySet<>();
    }

    @Override
    protected void clearListeners() {
        // Drops every listener, so later notifications return early without posting.
        listeners.clear();
    }

    //******************* state *******************

    private class BikeState {
        /**
         * 255 marks a value not yet received. processPacket treats 255 in a reply as absent and
         * keeps the stored value, so once set, these fields are never written back to 255.
         */
        int brakeLocation = 255;
        int shiftingCfgType = 255;
        /**
         * The configs and healthData stay null until a reply carries them, and a null in a later
         * reply leaves the earlier value in place.
         */
        @Nullable
        CruxElvaRexCfg gearCfgFront;
        @Nullable
        CruxElvaRexCfg gearCfgRear;
        @Nullable
        GearStatusCode healthData;
    }

    /**
     * Passes the raw reply values, not the merged state, so listeners see 255 or null for items
     * the packet lacked.
     */
    private void notifyBikeConfig(final int eventType, final int brakeLocation,
                                  final int shiftingCfgType,
                                  @Nullable final CruxElvaRexCfg gearCfgFront,
                                  @Nullable final CruxElvaRexCfg gearCfgRear) {
        Log2.verbose(LOG_TAG, "notifyBikeConfigDataResponse", brakeLocation, shiftingCfgType, gearCfgFront, gearCfgRear);
        // The listener set is read again inside run. A listener added before the Runnable runs
        // still gets the call, and one removed before then does not.
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // CopyOnWriteArraySet iterates a snapshot, so a callback may add or remove
                // listeners without a ConcurrentModificationException.
                for (GearListener l : listeners) {
                    l.onGearChanged(eventType, brakeLocation, shiftingCfgType, gearCfgFront, gearCfgRear);
                }
            }
        });
    }

    /**
     * processPacket picks requestedBitmap: 3 for a 311 reply with data, 4 with null data for a 311
     * reply marked empty, and 0 for a 312 event.
     */
    private void notifyHealthData(final int requestedBitmap,
                                  final @Nullable GearStatusCode data) {
        Log2.verbose(LOG_TAG, "notifyGetHealthData", requestedBitmap,  data);
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (GearListener l : listeners) {
                    l.onStatusChanged(requestedBitmap, data);
                }
            }
        });
    }

    @Override
    public void addListener(@NonNull GearListener listener) {
        // Adding the same listener twice has no effect because listeners is a set.
        listeners.add(listener);
    }

    /**
     * Encodes cfg, index and tooth with encodeSetFrontProfileData and sends the result tagged
     * SET_GEAR_CFG_FRONT. If the encoder returns null, nothing is sent and the caller is not told.
     */
    @Override
    public void setGearConfig(@NonNull CruxElvaRexCfg cfg, final int index, final int tooth) {
        Log2.debug(LOG_TAG, "sendSetFrontProfileData", index, tooth);
        byte[] data = BikeConfigPacket.encodeSetFrontProfileData(cfg, index, tooth);
        if (data == null) {
            return;
        }
        // 307 is also the packet type that processPacket handles as a BikeConfigPacket.
        this.sendWriteCommandWithOffset(data, 307, SET_GEAR_CFG_FRONT);
    }

    /**
     * Requests the front gear configuration, tagged GET_GEAR_CFG_FRONT. Nothing is returned, and
     * state changes only when a 307 packet reaches processPacket.
     */
    @Override
    public void shiftDown() {
        Log2.debug(LOG_TAG, "sendGetGearCfgFront");
        this.sendWriteCommandWithOffset(BikeConfigPacket.encodeGetFrontGearCfg(), 307, GET_GEAR_CFG_FRONT);
    }

    /**
     * Requests the brake location, tagged GET_BRAKE_LOCATION. It is the first startup request in
     * onConnected.
     */
    @Override
    public void shiftUp() {
        Log2.debug(LOG_TAG, "sendGetBrakeLocation");
        this.sendWriteCommandWithOffset(BikeConfigPacket.encodeGetBrakeLocation(), 307, GET_BRAKE_LOCATION);

    }

    /**
     * Returns gearCfgFront, which processPacket fills from the packet's rear config.
     */
    @Override
    public @Nullable CruxElvaRexCfg getCurrentGear() {
        synchronized (state) {
            return state.gearCfgFront;
        }
    }

    /**
     * Writes only the health-data opcode byte as type 311. The reply is handled by the 311 case of
     * processPacket.
     */
    @Override
    public void reset() {
        Log2.debug(LOG_TAG, "sendGetHealthData");
        this.writeByte(GetHealthDataPacket.getHealthDataOpCode(), 311);
    }

    /**
     * Returns gearCfgRear, which processPacket fills from the packet's front config.
     */
    @Override
    public @Nullable CruxElvaRexCfg getFrontGear() {
        synchronized(state) {
            return state.gearCfgRear;
        }
    }

    @Override
    public void removeListener(@NonNull GearListener listener) {
        listeners.remove(listener);
    }

    /**
     * A 311 reply marked empty does not clear healthData, so the earlier value remains.
     */
    @Override
    public @Nullable GearStatusCode getStatus() {
        synchronized (state) {
            return state.healthData;
        }
    }

    /**
     * Encodes with encodeSetGearCfgRear and sends the result tagged SET_GEAR_CFG_REAR. A null
     * encoding sends nothing.
     */
    @Override
    public void setFrontGear(@NonNull CruxElvaRexCfg cfg,  int input) {
        Log2.debug(LOG_TAG, "sendSetGearCfgRear", cfg , input);
        byte[] data = BikeConfigPacket.encodeSetGearCfgRear(cfg, input);
        if (data == null) {
            return;
        }
        this.sendWriteCommandWithOffset(data, 307, SET_GEAR_CFG_REAR);
    }

    /**
     * Encodes with encodeSetGearCfgFront and sends the result tagged SET_CHAINRING_CFG. A null
     * encoding sends nothing.
     */
    @Override
    public void setRearGear(@NonNull CruxElvaRexCfg cfg, int input) {
        Log2.debug(LOG_TAG, "sendSetChainRingData", cfg, input);
        byte[] data = BikeConfigPacket.encodeSetGearCfgFront(cfg, input);
        if (data == null) {
            return;
        }
        this.sendWriteCommandWithOffset(data, 307, SET_CHAINRING_CFG);
    }

    /**
     * The stored shiftingCfgType changes only when a reply comes back through processPacket.
     */
    @Override
    public void setGearIndex(int type, int value) {
        Log2.debug(LOG_TAG, "sendSetShiftingCfgType", type, value);
        byte[] data = BikeConfigPacket.encodeSetShiftingCfgType(type, value);
        if (data == null) {
            return;
        }
        this.sendWriteCommandWithOffset(data, 307, SET_SHIFTING_CFG);
    }

    /**
     * Without feature 22, nothing is registered or requested, so state keeps 255 and null.
     */
    @Override
    protected void onConnected() {
        super.onConnected();
        if (DeviceFeatures.isFeatureEnabled(22)) {
            registerCapability(Capability.CapabilityType.MelnomexBike);
            // Request the current configuration and health data
            shiftUp();
            // After shiftUp's brake-location request, calibrate asks for the shifting
            // configuration type, shiftDown for the front gear config, stop for the rear gear
            // config, and reset for health data.
            calibrate();
            shiftDown();
            stop();
            reset();
        }
    }

    @Override
    public void calibrate() {
        Log2.debug(LOG_TAG, "sendGetShiftingCfgType");
        this.sendWriteCommandWithOffset(BikeConfigPacket.encodeGetShiftingCfgType(), 307, GET_SHIFTING_CFG );
    }

    /**
     * Returns the shifting configuration type, or 255 until a reply carries one.
     */
    @Override
    public int getRearIndex() {
        synchronized (state) {
            return state.shiftingCfgType;
        }
    }

    /**
     * Returns the brake location, or 255 until a reply carries one.
     */
    @Override
    public int getFrontIndex() {
        synchronized(state) {
            return state.brakeLocation;
        }
    }

    @Override
    public void stop() {
        Log2.debug(LOG_TAG, "sendGetGearCfgRear");
        this.sendWriteCommandWithOffset(BikeConfigPacket.encodeGetRearGearCfg(), 307, GET_GEAR_CFG_REAR);
    }

    /**
     * Sends gearRatio as the new brake location, tagged SET_BRAKE_LOCATION. A null encoding sends
     * nothing.
     */
    @Override
    public void setGearRatio(int gearRatio) {
        Log2.debug(LOG_TAG, "sendSetBrakeLocation", gearRatio);
        byte[] data = BikeConfigPacket.encodeSetBrakeLocation(gearRatio);
        if (data == null) {
            return;
        }
        this.sendWriteCommandWithOffset(data, 307, SET_BRAKE_LOCATION);
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void processPacket(@NonNull Packet packet) {
        // Each case casts to the packet class for its type code, and a mismatched class throws
        // ClassCastException. Other types are ignored.
        switch (packet.getType()) {
            case 307 :
                BikeConfigPacket configPacket = (BikeConfigPacket) packet;
                // Writing under the state lock pairs with the synchronized getters, so the values
                // stored here are visible to getters on other threads.
                synchronized (state) {
                    int brakeLocationEvt = configPacket.getBrakeLocation();
                    int shiftingCfgTypeEvt = configPacket.getShiftingCfgType();

                    // Example: a reply with brake location 3 and shifting type 255 sets
                    // brakeLocation to 3 and keeps the earlier shiftingCfgType.
                    if (brakeLocationEvt != 255) {
                        state.brakeLocation = brakeLocationEvt;
                    }

                    if (shiftingCfgTypeEvt != 255) {
                        state.shiftingCfgType = shiftingCfgTypeEvt;
                    }

                    CruxElvaRexCfg gearCfgEvtFront = configPacket.getFrontGearCfg();
                    CruxElvaRexCfg gearCfgEvtRear = configPacket.getRearGearCfg();

                    // The packet's front config goes into gearCfgRear and its rear config into
                    // gearCfgFront. getFrontGear and getCurrentGear read them in that arrangement.
                    if (gearCfgEvtFront != null) {
                        state.gearCfgRear = gearCfgEvtFront;
                    }

                    if (gearCfgEvtRear != null) {
                        state.gearCfgFront = gearCfgEvtRear;
                    }

                    // notifyBikeConfig only posts to the handler, so listener code does not run
                    // while this lock is held.
                    notifyBikeConfig(configPacket.getEventType(), brakeLocationEvt, shiftingCfgTypeEvt, gearCfgEvtFront, gearCfgEvtRear);
                    break;
                }
            case 311:
                GetHealthDataPacket healthDataPacket = (GetHealthDataPacket) packet;
                // 65535 means no health data is available
                if (healthDataPacket.mapIndex(1) != 65535) {
                    // Only a reply that has data replaces healthData.
                    synchronized (state) {
                        state.healthData = healthDataPacket;
                        notifyHealthData(3, state.healthData);
                    }
                } else {
                    // State is untouched on this path, so no lock is taken, and getStatus keeps
                    // the earlier value.
                    notifyHealthData(4, null);
                }
                break;
            case 312:
                EventHealthDataPacket eventHealthDataPacket = (EventHealthDataPacket) packet;
                synchronized (state) {
                    // An event packet always replaces healthData, with no empty check like the one
                    // in the 311 case.
                    state.healthData = eventHealthDataPacket;
                    notifyHealthData(0, state.healthData);
                }
                break;
        }
    }
}
