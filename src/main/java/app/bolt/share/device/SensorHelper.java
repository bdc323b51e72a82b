/*
 * Tracks the sensors a connected device knows about and issues discovery, pairing, status and
 * broadcast commands to it. Command methods write an opcode or an encoded request tagged with a
 * packet type; the replies come back through processPacket. processPacket updates the shared
 * SensorState under its lock and posts listener callbacks on the handler. Sensor-status replies
 * arrive in parts keyed by a blob id. One SensorStatusReceiver per id assembles them, stores or
 * removes the decoded status, and then unregisters itself. On transition start, every cached
 * status is reported as changed and the cache is emptied.
 */
package app.bolt.share.device;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ant.queue.DeviceFeatures;
import app.bolt.transfer.BoltSensorManager;
import app.device.api.Capability;
import app.device.helper.ControlPointCommandHelper;
import app.discovery.DiscoveryResult;
import app.log.Log2;
import app.packet.Packet;
import app.transport.blob.Blob;
import app.transport.blob.BlobAssembler;
import app.transport.blob.BlobPacket;
import app.util2.ByteCounter;
import app.util2.SafeList;
import ble.discovery.AngiStatusListPacket;
import ble.discovery.BroadcastRequestPacket;
import ble.discovery.PairSensorPacket;
import ble.discovery.SensorManagerStatusPacket;
import ble.discovery.SensorStatusPacket;
import ble.discovery.StartDiscoveryPacket;
import ble.discovery.StopDiscoveryPacket;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.crux.codecs.bolt.CruxBoltSensorStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

@SuppressLint("UseSparseArrays")
public class SensorHelper extends ControlPointCommandHelper implements BoltSensorManager {

    @NonNull
    private static final String TAG = "BSensorHelper";

    /**
     * Supplies the request id for sendSetAngiStatuses, whose part offsets are derived from it.
     */
    @NonNull
    private final ByteCounter idGenerator = new ByteCounter();

    /**
     * Every read and write of statuses, blobReceivers and managerStatus is done while synchronized
     * on this object. Packet handling and the public getters may run on different threads.
     */
    @NonNull
    private final SensorState state = new SensorState();

    @NonNull
    private final CopyOnWriteArraySet<SensorListener> listeners = new CopyOnWriteArraySet<>();

    public SensorHelper(@NonNull ControlPointProvider host) {
        super(host, 57379);
    }

    private void notifySensorConnected(@NonNull final SensorConnection status) {
        Log2.verbose(TAG, "notifySensorManagerStatus", status);

        // The notify methods below share one pattern. They return early when no listener is
        // registered, then post one Runnable that calls each listener on the handler thread.
        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override  public void run() {
                for (SensorListener listener : listeners) {
                    listener.onSensorConnected(status);
                }
            }
        });
    }

    private void notifySensorData(@NonNull final DiscoveryResult result) {
        Log2.verbose(TAG, "notifyStartDiscoveryRsp", result);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override  public void run() {
                for (SensorListener listener : listeners) {
                    listener.onSensorData(result);
                }
            }
        });
    }

    private void notifySensorStatus(@NonNull final CruxBoltSensorStatus status) {
        Log2.verbose(TAG, "notifySensorStatus", status);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override  public void run() {
                for (SensorListener listener : listeners) {
                    listener.onStatusUpdate(status);
                }
            }
        });
    }
    
    private void notifySensorStatusChanged(@NonNull final CruxBoltSensorStatus status) {
        Log2.verbose(TAG, "notifySensorStatusRemoved", status);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override  public void run() {
                for (SensorListener listener : listeners) {
                    listener.onSensorStatusChanged(status);
                }
            }
        });
    }

    private void notifySensorPaired(@NonNull final CruxBoltSensorId sensorId, final boolean pair, @NonNull final LookupResult result) {
        Log2.verbose(TAG, "notifyPairForgetRsp", sensorId, pair);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override  public void run() {
                for (SensorListener listener : listeners) {
                    // One posted Runnable serves both outcomes; the pair flag selects the paired
                    // or unpaired callback for every listener.
                    if (pair) {
                        listener.onSensorPaired(sensorId, result);
                    } else {
                        listener.onSensorUnpaired(sensorId, result);
                    }
                }
            }
        });
    }

    private void notifyScanStopped() {
        Log2.verbose(TAG, "notifyStopDiscoveryRsp");

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override  public void run() {
                for (SensorListener listener : listeners) {
                    listener.onScanStopped();
                }
            }
        });
    }

    private void notifyTransferComplete(@NonNull final SensorType kind, final boolean success, @NonNull final BoltResult result) {
        Log2.verbose(TAG, "notifyBroadcastRequestRsp", kind, success, result);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override  public void run() {
                for (SensorListener listener : listeners) {
                    listener.onSensorRequestResult(kind, success, result);
                }
            }
        });
    }

    @Override  public boolean isReady() {
        Log2.info(TAG, "sendStartDiscovery");
        // Writes the start-discovery opcode. The returned boolean comes from the write result,
        // while the discovery result arrives later as a type-168 packet and reaches listeners
        // through onSensorData.
        return writeByte(StartDiscoveryPacket.getOpCode(), 168).a();
    }

    @Override  public boolean isAvailable() {
        Log2.info(TAG, "sendStopDiscovery");
        // Writes the stop-discovery opcode; the type-169 reply triggers onScanStopped.
        return writeByte(StopDiscoveryPacket.getOpCode(), 169).a();
    }

    @Override  public boolean isConnected3() {
        Log2.info(TAG, "sendGetAllSensorStatus");
        // Requests every sensor status; the replies come back as type-170 parts handled by
        // SensorStatusReceiver.
        return sendWriteCommandDefault(SensorStatusPacket.encodeReq(), 170).a();
    }

    @Override  public boolean isSensorSupported(@NonNull final CruxBoltSensorId sensorId) {
        Integer localSensorId = sensorId.getRemoteOnlySensorId();
        // Sends a forget (pair=false) request. When the sensor id has no remote-only id, nothing
        // is written and false is returned. The type-171 reply reaches listeners as
        // onSensorUnpaired.
        if (localSensorId == null) {
            Log2.error(TAG, "sendForgetSensor remote-remote forget not currently supported ");
            return false;
        } else {
            Log2.info(TAG, "sendForgetSensor", sensorId);
            return sendWriteCommandDefault(PairSensorPacket.encodeReq(localSensorId, false),
                    171).a();
        }
    }

    @Override  public boolean isSensorConnected(@NonNull final CruxBoltSensorId sensorId) {
        Integer localSensorId = sensorId.getRemoteOnlySensorId();
        // Same as isSensorSupported but sends pair=true, so the reply reaches listeners as
        // onSensorPaired.
        if (localSensorId == null) {
            Log2.error(TAG, "sendPairSensor remote-remote pair not currently supported");
            return false;
        } else {
            Log2.info(TAG, "sendPairSensor", sensorId);
            return sendWriteCommandDefault(PairSensorPacket.encodeReq(localSensorId, true),
                    171).a();
        }
    }

    @Override  public boolean sendSensorRequest(@NonNull SensorType kind, boolean broadcast) {
        Log2.info(TAG, "sendBroadcastRequest", kind, broadcast);
        // The reply comes back as type 330 and reaches listeners through onSensorRequestResult.
        return sendWriteCommandDefault(BroadcastRequestPacket.encodeRequest(kind, broadcast), 330).a();
    }

    boolean sendSetAngiStatuses(@NonNull SafeList<BoltSensorManager.SensorDetails> details) {
        Log2.info(TAG, "sendSetAngiStatuses", details.size());

        int reqId = idGenerator.nextSequence();
        // Each call takes a fresh id from idGenerator. For example, id 5 encoded into 2 packets is
        // written with offsets 5000 and 5001; every packet is attempted, and any single failure
        // makes the result false.
        int partId = reqId * 1000;
        SafeList<byte[]> packets = AngiStatusListPacket.encodeList(reqId, details, getMaxPacketSize());

        boolean success = true;
        for (int i = 0, i_max = packets.size(); i < i_max; ++i) {
            byte[] packet = packets.get(i);
            int id = partId + i;
            success &= sendWriteCommandWithOffset(packet, 313, id).a();
        }
        return success;
    }

    @Override  public boolean isEnabled2() {
        Log2.info(TAG, "sendGetSensorManagerStatus");
        return writeByte(SensorManagerStatusPacket.getOpCode(), 172).a();
    }

    @Override  public SensorConnection getActiveSensor() {
        synchronized (state) {
            // Returns null until the first type-172 reply has been stored.
            return state.managerStatus;
        }
    }

    @Override  @NonNull
    public Map<CruxBoltSensorId, CruxBoltSensorStatus> getSensorStatuses() {
        synchronized (state) {
            // Returns a copy made under the lock, so callers can iterate it without holding the
            // lock. The status objects inside are shared with the cache.
            return new HashMap<>(state.statuses);
        }
    }

    @Override  @Nullable
    public CruxBoltSensorStatus getSensorStatus(@NonNull CruxBoltSensorId sensorId) {
        synchronized (state) {
            return state.statuses.get(sensorId);
        }
    }

    @Override  public void addListener(@NonNull SensorListener listener) {
        listeners.add(listener);
    }

    @Override  public void removeListener(@NonNull SensorListener listener) {
        listeners.remove(listener);
    }

    @Override  protected void clearListeners() {
        listeners.clear();
    }

    @Override  protected void onConnected() {
        Log2.info(TAG, "onDeviceConnected");
        super.onConnected();
        if (DeviceFeatures.isFeatureEnabled(16)) {
            registerCapability(Capability.CapabilityType.BoltSensor);
            // Requests all statuses right away so the cache fills after connecting.
            isConnected3();
        } else {
            Log2.error(TAG, "onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @Override  protected void onTransitionStart() {
        Log2.info(TAG, "onDeviceNotConnected");
        super.onTransitionStart();
        // Each removal is reported before the map is cleared. The callbacks run later on the
        // handler, after the lock has been released.
        synchronized (state) {
            for (CruxBoltSensorStatus status : state.statuses.values()) {
                notifySensorStatusChanged(status);
            }
            state.statuses.clear();
        }
    }

@SuppressLint("SwitchIntDef")
    @Override  public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case 168: {
                StartDiscoveryPacket.StartDiscoveryResponse rsp = (StartDiscoveryPacket.StartDiscoveryResponse) packet;
                notifySensorData(rsp.getResult());
                break;
            } case 169: {
                notifyScanStopped();
                break;
            } case 170: {
                SensorStatusPacket.SensorStatusRspPart part = (SensorStatusPacket.SensorStatusRspPart) packet;
                Integer blobId = part.getId();
                // A part without an id cannot be matched to a receiver, so it is logged and
                // dropped.
                if (blobId == null) {
                    Log2.error(TAG, "processPacket", part, "getBlobId returned null");
                } else  {
                    synchronized (state) {
                        // A receiver is created on the first part for a blob id and reused for
                        // later parts with the same id until it releases itself.
                        SensorStatusReceiver receiver = state.blobReceivers.get(blobId);
                        if (receiver == null) {
                            receiver = new SensorStatusReceiver(blobId);
                            state.blobReceivers.put(blobId, receiver);
                        }
                        receiver.addPacket(part);
                    }
                }
                break;
            } case 172: {
                SensorManagerStatusPacket.SensorManagerStatusRsp rsp = (SensorManagerStatusPacket.SensorManagerStatusRsp) packet;
                // Unpaired statuses are purged only when the device reports neither BTLE
                // nor ANT discovering.
                final boolean clear = !rsp.isBtleDiscovering() && !rsp.isAntDiscovering();
                synchronized (state) {
                    state.managerStatus = rsp;
                    if (clear) {
                        // An explicit iterator allows removal during the loop, and paired statuses
                        // are kept. For example, if either radio still reports discovering, clear
                        // is false and nothing is purged.
                        Iterator<Map.Entry<CruxBoltSensorId, CruxBoltSensorStatus>> iterator =
                                state.statuses.entrySet().iterator();
                        while (iterator.hasNext()) {
                            CruxBoltSensorStatus status = iterator.next().getValue();
                            if (status.isPaired()) continue;
                            Log2.info(TAG, "processPacket purging unpaired", status);
                            notifySensorStatusChanged(status);
                            iterator.remove();
                        }
                    }
                }
                // Posted after the lock is released and regardless of whether any statuses were
                // purged.
                notifySensorConnected(rsp);
                break;
            } case 171: {
                PairSensorPacket.PairSensorRsp rsp = (PairSensorPacket.PairSensorRsp) packet;
                // pair selects the paired or unpaired callback in notifySensorPaired.
                notifySensorPaired(rsp.getCruxSensorId(), rsp.isPair(), rsp.getResult());
                break;
            } case 330: {
                BroadcastRequestPacket.StartBroadcastRsp rsp = (BroadcastRequestPacket.StartBroadcastRsp) packet;
                notifyTransferComplete(rsp.getBroadcastType(), rsp.isRequested(), rsp.getResult());
                break;
            }
        }
    }

    private static class SensorState {
        /**
         * Cache of statuses keyed by sensor id.
         */
        @NonNull final Map<CruxBoltSensorId, CruxBoltSensorStatus> statuses = new HashMap<>();
        /**
         * Receivers still assembling parts, keyed by blob id.
         */
        @NonNull final Map<Integer, SensorStatusReceiver> blobReceivers = new HashMap<>();
        SensorConnection managerStatus = null;
    }

    /**
     * This is an inner, non-static class so that it can lock state and call the notify methods of
     * the enclosing helper.
     */
    private class SensorStatusReceiver extends BlobAssembler {

        @NonNull private static final String RECEIVER_TAG = TAG + "-SensorStatusReceiver";

        private final int blobId;

        public SensorStatusReceiver(int blobId) {
            super();
            this.blobId = blobId;
        }

        @NonNull @Override  protected String getTag() {
            return RECEIVER_TAG;
        }

        @Override protected void onBlob(@NonNull Blob blob) {
            CruxBoltSensorStatus status = SensorStatusPacket.decodeStatus(blob);

            if (status == null) {
                Log2.error(RECEIVER_TAG, "onBlob decodeRsp FAILED");
            } else {
                final CruxBoltSensorId sensorId = status.getSensorId();

                synchronized (state) {
                    // A status stays cached only while it is paired or available. Otherwise it is
                    // removed from the cache and reported as changed.
                    if (status.isPaired() || status.isAvailable()) {
                        state.statuses.put(sensorId, status);
                        notifySensorStatus(status);
                    } else {
                        state.statuses.remove(sensorId);
                        notifySensorStatusChanged(status);
                    }
                }
            }

            // The receiver unregisters after every blob, decoded or not, so the next part with
            // this id starts a new receiver.
            releaseReceiver();
        }

        @Override protected void onDecodeFailed() {
            Log2.error(RECEIVER_TAG, "onBlobDecodeFailed");

            releaseReceiver();
        }

        @Override  protected void onOutOfSequence(app.transport.blob.Packet packet, int sequence) {
            Log2.error(RECEIVER_TAG, "onOutOfSequence");

            // The partly assembled blob is abandoned. Later parts with the same id start a new
            // receiver in processPacket.
            releaseReceiver();
        }

        void releaseReceiver() {
            // Locking state is reentrant, so this also works when the same thread already holds
            // the lock.
            synchronized (state) {
                state.blobReceivers.remove(blobId);
            }
        }
    }
}
