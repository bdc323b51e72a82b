/*
 * Exchanges configuration control-point packets with a connected device and turns them into
 * listener events and cached values. Incoming packets enter processPacket, which dispatches on the
 * packet type code. Some values are stored in the shared HelperState under its lock. Multi-packet
 * blobs are handed to receivers that assemble them and then call a notify method. Every notify
 * method posts a Runnable to the handler, which calls the registered BoltEventListeners. Outgoing
 * requests encode packets and send them with a type code and an offset; replies come back later
 * through processPacket. The getters answer from the cache and return null until a matching reply
 * has been stored.
 */
package app.bolt.share.device;

import android.annotation.SuppressLint;
import android.util.LongSparseArray;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeAction;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.product_specific.bolt.CruxBoltFeature;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.crux.route.CruxRouteResultType;

import app.codec.ByteReader;
import app.log.Log2;
import app.log.PrefixLogger;
import app.units.TimeInstant;
import app.util2.ByteCounter;
import app.util2.SafeList;
import app.util2.TypeConverter;
import app.device.api.Capability;
import app.bolt.transfer.BoltDeviceApi;
import app.ant.queue.DeviceFeatures;
import app.device.helper.CharacteristicHelper;
import app.device.helper.ControlPointCommandHelper;
import app.packet.Packet;
import app.transport.blob.Blob;
import app.transport.blob.BlobAssembler;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobResult;
import app.transport.blob.StdBlobStatus;
import app.protocol.config.BoltCfgPacket;
import app.protocol.config.CompCfgPacket;
import app.protocol.config.CruxBoltPrefsCodec;
import app.protocol.config.DisplayCfgCodec;
import app.protocol.config.GetAppCfgPacketV2;
import app.protocol.config.GetPlanIdReq;
import app.protocol.config.GetPoisPacketV2;
import app.protocol.config.GetRouteInfoReq;
import app.protocol.config.GetRoutesPacketV2;
import app.protocol.config.GetSensorCfgPacketV2;
import app.protocol.config.MapActionCfgPacket;
import app.protocol.config.MapStatusCfgPacket;
import app.protocol.config.PlanIdCodec;
import app.protocol.config.RouteInfoCodec;
import app.protocol.config.SensorCfgPacket;
import app.protocol.config.StorageInfoCfgPacket;
import app.protocol.config.UpgradeActionPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The boltConfig helper takes care of receiving control point commands with boltConfig specific settings.
 */
public class BoltCfgHelper extends ControlPointCommandHelper implements BoltDeviceApi {

    @NonNull
    private static final String TAG = "BCfgHelper";
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * Supplies the values returned by nextRequestId; it is separate from seqCounter, which only
     * numbers map-action writes.
     */
    @NonNull
    private final ByteCounter counter = new ByteCounter();

    /**
     * Combined mutable state of this helper
     */
    private static class HelperState {
        /**
         * Null until a map-action reply with request id 5 carries an Integer payload;
         * getPrideTecVersion returns it as is.
         */
        Integer prideTecVersion;

        /**
         * Holds the last non-null value received in a 164 packet for each setting; getSetting
         * returns null for a setting that has not been received yet.
         */
        @NonNull
        final Map<DeviceSetting, Object> boltCfgValues = new HashMap<>();

        /**
         * Holds the last non-null value received in a 152 packet for each field; it is read back
         * through getProfileValue.
         */
        @NonNull
        final Map<ProfileField, Object> compCfgValues = new HashMap<>();

        /**
         * Holds in-progress display config transfers keyed by blob id. An entry exists only from a
         * seq 0 packet until its receiver calls release.
         */
        @NonNull
        final SparseArray<DisplayCfgReceiver> displayBlobs = new SparseArray<>();

        /**
         * Holds in-progress CruxBoltPrefs transfers keyed by blob id; each receiver removes its
         * own entry when complete runs.
         */
        @NonNull
        final SparseArray<CruxBoltPrefsReceiver> prefsBlobs = new SparseArray<>();

        /**
         * Maps each pack id to its latest status, taken from a 213 packet or from a placeholder
         * set by isDownloadDone or isPackSaved; a new entry replaces the old one.
         */
        @NonNull
        final LongSparseArray<MapTilePackStatus> tilePackStatus = new LongSparseArray<>();

        /**
         * Keeps the whole latest storage packet per partition id, so the free and total byte
         * getters read from the same packet.
         */
        @NonNull
        final SparseArray<StorageInfoCfgPacket> partitionInfo = new SparseArray<>();

        /**
         * Map sync state read by getMapSyncState. The code here sets it to 0, 1 or 2.
         */
        int mapSyncState = 0;

        /**
         * Set by planIdReceiver to the decoded plan id, or to null when the device sends the
         * single zero byte that means no plan.
         */
        @Nullable
        CruxPlanId planId;
    }

    /**
     * Single lock for all mutable state: every read and write of these fields in this class
     * happens inside synchronized (state).
     */
    @NonNull
    private final HelperState state = new HelperState();

    /**
     * Assembles display config packets for one blob id. On success, decode failure or a sequence
     * gap it drops itself from state.displayBlobs, so a later transfer with the same id has to
     * start again at seq 0.
     */
    private class DisplayCfgReceiver extends BlobAssembler {

        @NonNull
        private final PrefixLogger log = new PrefixLogger(TAG + "-DisplayCfgReceiver");

        final int blobId;

        public DisplayCfgReceiver(int blobId) {
            this.blobId = blobId;
        }

        @Override
        @NonNull
        protected String getTag() {
            return log.getTag();
        }

        @Override
        protected void onBlob(@NonNull Blob blob) {
            // Only a fully assembled blob reaches here; its bytes go to listeners tagged with the
            // blob id this receiver was created for.
            byte[] data = blob.getData();

            notifyDisplayCfg(blobId, data);
            release();
        }

        @Override
        protected void onDecodeFailed() {
            // still release this blob
            log.error("onBlobDecodeFailed", blobId);
            release();
        }

        /**
         * A gap in the sequence abandons the whole blob, and later packets of that transfer are
         * then dropped by processPacket because their seq is not 0.
         */
        @Override
        protected void onOutOfSequence(app.transport.blob.Packet packet, int expectedSeq) {
            log.error("onOutOfSequence", blobId);
            release();
        }

        /**
         * Runs from addPacket, which processPacket calls while holding the state lock; Java
         * monitors are reentrant, so taking the lock again here does not block.
         */
        void release() {
            synchronized (state) {
                state.displayBlobs.remove(blobId);
            }
        }
    }

    /**
     * One shared receiver takes route info parts for every id, unlike the per-id display and prefs
     * receivers; each finished blob is passed on as raw bytes with its id.
     */
    @NonNull
    private final StdBlobReceiver routeInfoReceiver = new StdBlobReceiver() {

        @NonNull
        private final PrefixLogger log = new PrefixLogger(TAG + "-RouteInfoReceiver");

        @Override
        @NonNull
        protected String getTag() {
            return log.getTag();
        }

        @Override
        @NonNull
        protected StdBlobResult onBlob(int id, int seq, @NonNull Blob blob) {
            notifyRouteInfo(id, blob.getData());
            return StdBlobResult.SUCCESS;
        }

    };

    /**
     * One shared receiver for plan id blobs. It decodes the payload, caches it in state.planId and
     * notifies listeners, or reports a decoding error without touching the cache.
     */
    @NonNull
    private final StdBlobReceiver planIdReceiver = new StdBlobReceiver() {

        @NonNull
        private final PrefixLogger log = new PrefixLogger(TAG + "-PlanIdReceiver");

        @Override
        @NonNull
        protected String getTag() {
            return log.getTag();
        }

        @Override
        @NonNull
        protected StdBlobResult onBlob(int id, int seq, @NonNull Blob blob) {
            byte[] data = blob.getData();
            CruxPlanId planId;

            // A payload of exactly one zero byte means the device has no plan: for example, data
            // {0} gives planId null and listeners get onPlanId(id, null).
            if ((data.length == 1) && (data[0] == 0)) {
                planId = null;
            } else {
                planId = CruxPlanId.decode(new ByteReader(data));
                // A failed decode returns before the cache or the listeners are touched, so the
                // previous plan id stays in state.
                if (planId == null) {
                    log.error("onBlob CruxPlanId.decode FAILED");
                    return StdBlobResult.DECODING_ERROR;
                }
            }

            synchronized (state) {
                state.planId = planId;
            }

            notifyPlanId(id, planId);
            return StdBlobResult.SUCCESS;
        }

    };

    /**
     * Assembles one CruxBoltPrefs transfer, identified by the blob id taken from the first packet.
     */
    private class CruxBoltPrefsReceiver extends StdBlobReceiver {

        @NonNull
        private final PrefixLogger log = new PrefixLogger(TAG + "-CruxBoltPrefsReceiverV2");

        final int blobId;

        public CruxBoltPrefsReceiver(int blobId) {
            this.blobId = blobId;
        }

        @Override
        @NonNull
        protected String getTag() {
            return log.getTag();
        }

        @Override
        @Nullable
        protected StdBlobResult onBlob(int id, int seq, @NonNull Blob blob) {
            byte[] data = blob.getData();
            // A fresh prefs object is filled from the blob; listeners only get it when decode
            // reports success.
            CruxBoltPrefs boltPrefs = new CruxBoltPrefs();
            if (boltPrefs.decode(data)) {
                notifyCruxBoltPrefs(id, boltPrefs);
                return StdBlobResult.SUCCESS;
            }

            log.error("onBlob decode FAILED");
            return StdBlobResult.DECODING_ERROR;
        }

        /**
         * The entry is removed only after super.complete has run; removal uses the id passed in
         * here, not the blobId field.
         */
        @Override
        protected void complete(int id, int seq, @NonNull StdBlobResult result) {
            super.complete(id, seq, result);
            synchronized (state) {
                state.prefsBlobs.remove(id);
            }
        }

    }

    /**
     * Starts at 0, so incrementAndGet gives the first map action the offset 1; every later call
     * adds one.
     */
    @NonNull
    private final AtomicInteger seqCounter = new AtomicInteger(0);

    public BoltCfgHelper(@NonNull Host host) {
        // The value passed to the superclass is kept exactly as it is here.
        super(host, 57369);
    }

    @NonNull
    @Override
    protected Host getHost() {
        // Narrows the provider to Host so that getHelper is available; the constructor only takes
        // a Host.
        return (Host) super.getHost();
    }

    @Override
    protected void onConnected() {
        super.onConnected();

        // The capability is registered only when feature 16 is enabled; otherwise it is just
        // logged.
        if (DeviceFeatures.isFeatureEnabled(16)) {
            registerCapability(Capability.CapabilityType.BoltCfg);
        } else {
            LOG.verbose("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }

        if (DeviceFeatures.isFeatureEnabled(24)) {
            // The reply comes back as a 164 packet, and processPacket then runs checkAngiSupported
            // with the version string.
            requestSetting(BoltDeviceApi.DeviceSetting.BOLTAPP_VERSION);
        } else {
            Log2.verbose(TAG, "onDeviceConnected Feature BOLT_SPECIALIZED_ANGI not enabled");
        }
    }

    @Override
    protected void onTransitionStart() {
        super.onTransitionStart();
        // Each transition resets the map sync state to 0 and tells listeners, whatever the
        // previous state was.
        synchronized (state) {
            state.mapSyncState = 0;
            notifyMapSyncStateChanged(state.mapSyncState);
        }
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void processPacket(@NonNull Packet packet) {
        // The type code picks the branch, and each branch casts the packet to the class expected
        // for that code. Codes without a case are ignored.
        final int code = packet.getType();

        switch (code) {
            case 152: { // component config
                CompCfgPacket compCfgPacket = (CompCfgPacket) packet;

                final ProfileField field = compCfgPacket.getKey();
                final Object value = compCfgPacket.getValue();

                // A null value is logged and dropped, so neither the cache nor the listeners see
                // it.
                if (value != null) {
                    synchronized (state) {
                        state.compCfgValues.put(field, value);
                    }
                    notifyCompCfg(field, value, compCfgPacket.getExtra());
                } else {
                    LOG.error("processPacket unexpected null value", field);
                }
                break;
            }

            case 164: { // bolt config
                BoltCfgPacket boltCfgPacket = (BoltCfgPacket) packet;
                final DeviceSetting setting = boltCfgPacket.getCode();
                final Object value = boltCfgPacket.getValue();

                if (value != null) {
                    synchronized (state) {
                        state.boltCfgValues.put(setting, value);
                        // The version check runs while the state lock is held, right after the
                        // version string is cached.
                        if (setting == DeviceSetting.BOLTAPP_VERSION) {
                            checkAngiSupported((String) value);
                        }
                    }

                    // Listeners are notified after the lock is released; the handler delivers the
                    // event later anyway.
                    notifyBoltCfg(setting, value);
                } else {
                    LOG.error("processPacket unexpected null value", setting);
                }
                break;
            }

            case 165: { // sensor config
                SensorCfgPacket sensorCfgPacket = (SensorCfgPacket) packet;
                BikeSetting s = sensorCfgPacket.getSensorCfgCode();
                // The packet's seq is passed on as the extra argument of onBikeSetting; this value
                // is not cached.
                int extra = sensorCfgPacket.getSeq();
                Object o = sensorCfgPacket.getValue();

                if (o != null) {
                    notifySensorCfg(extra, s, o);
                } else {
                    LOG.error("processPacket unexpected null value", s);
                }
                break;
            }

            case 166: { // display config
                // Incoming displayCfg packet during a full display cfg receive process
                if (packet instanceof DisplayCfgCodec.SendPacketReq) {
                    DisplayCfgCodec.SendPacketReq req = (DisplayCfgCodec.SendPacketReq) packet;
                    synchronized (state) {
                        // A part without a blob id can't be matched to a transfer, so it is logged
                        // and dropped.
                        Integer blobId = req.getId();
                        if (blobId == null) {
                            LOG.error("processPacket", code, "missing blob ID");
                            return;
                        }
                        //noinspection ConstantConditions
                        DisplayCfgReceiver receiver = state.displayBlobs.get(blobId);
                        // Parts with a known id go to their receiver, which checks the order. Only
                        // seq 0 may open a new receiver, so a stray middle part, such as seq 4
                        // after its receiver has been released, is dropped.
                        if (receiver != null) {
                            receiver.addPacket(req);
                        } else {
                            // start a new blob receive
                            int seq = req.getSeq();
                            if (seq == 0) {
                                receiver = new DisplayCfgReceiver(blobId);
                                state.displayBlobs.put(blobId, receiver);
                                receiver.addPacket(req);
                            } else {
                                LOG.error("processPacket", code, "new blob transfers must start with seq 0", seq);
                            }
                        }
                    }
                    // Returning here leaves the synchronized block first, and it also skips the
                    // response branch below.
                    return;
                }

                // A response to a write-blob packet we sent earlier
                if (packet instanceof DisplayCfgCodec.StdBlobRsp) {
                    DisplayCfgCodec.StdBlobRsp rsp = (DisplayCfgCodec.StdBlobRsp) packet;
                    // The status code is read with getBlob. Only 0, 2 and 3 are forwarded as
                    // onIntSetting; any other value is silently ignored.
                    int returnCode = rsp.getBlob();
                    switch (returnCode) {
                        case 0:
                        case 2:
                        case 3:
                            notifySetDisplayCfgRsp(rsp.getReqId(), returnCode);
                            break;
                    }
                }
                break;
            }

            case 167: { // CruxBoltPrefs blob
                // Incoming boltCfg packet during a full cfg receive process
                if (packet instanceof CruxBoltPrefsCodec.BoltPrefsBlobPart) {
                    CruxBoltPrefsCodec.BoltPrefsBlobPart part = (CruxBoltPrefsCodec.BoltPrefsBlobPart) packet;
                    synchronized (state) {
                        // Same assembly rules as display config: an id is required, and a new
                        // receiver only starts at seq 0.
                        Integer blobId = part.getId();
                        if (blobId == null) {
                            LOG.error("processPacket", code, "missing blob ID");
                            return;
                        }

                        //noinspection ConstantConditions
                        CruxBoltPrefsReceiver receiver = state.prefsBlobs.get(blobId);
                        // An existing receiver gets every later part, and its complete override
                        // removes the map entry when the transfer ends.
                        if (receiver != null) {
                            receiver.addPacket(part);
                        } else {
                            // start a new blob receive
                            int seq = part.getSeq();
                            if (seq == 0) {
                                receiver = new CruxBoltPrefsReceiver(blobId);
                                state.prefsBlobs.put(blobId, receiver);
                                receiver.addPacket(part);
                            } else {
                                LOG.error("processPacket", code, "new blob transfers must start with seq 0", seq);
                            }
                        }
                    }
                    return;
                }

                // A response to a write-blob packet we sent earlier
                else if (packet instanceof CruxBoltPrefsCodec.BoltPrefsBlobRsp) {
                    CruxBoltPrefsCodec.BoltPrefsBlobRsp rsp = (CruxBoltPrefsCodec.BoltPrefsBlobRsp) packet;
                    // Only return codes 0, 2 and 3 reach listeners as onIntValue; other values are
                    // dropped.
                    int returnCode = rsp.getValue();
                    switch (returnCode) {
                        case 0:
                        case 2:
                        case 3:
                            notifyCruxBoltPrefsRsp(rsp.getReqId(), returnCode);
                            break;
                    }
                }
                break;
            }

            case 229: { // route info response
                RouteInfoCodec.RouteInfoRsp rsp = (RouteInfoCodec.RouteInfoRsp) packet;
                // The transfer status is read from getSeq. Status 0 forwards the device's own
                // route result code, and any other value produces no event.
                int transferRsp = rsp.getSeq();
                switch (transferRsp) {
                    case 0: {
                        int responseCode = rsp.getCode();
                        int planId = rsp.getReqId();
                        notifySetRouteInfoRsp(planId, responseCode);
                        break;
                    }

                    // Statuses 2 and 3 are both reported with the fixed result 7 instead of a code
                    // from the device.
                    case 2:
                    case 3:
                        notifySetRouteInfoRsp(rsp.getReqId(), 7);
                        break;
                }
                break;
            }

            case 228: { // route info blob part
                routeInfoReceiver.addPacket((RouteInfoCodec.RouteInfoReqPart) packet);
                break;
            }

            case 242: { // plan id response
                PlanIdCodec.PlanIdRsp rsp = (PlanIdCodec.PlanIdRsp) packet;
                // Status 0 passes on the plan result; statuses 2 and 3 become FAILED; any other
                // status sends no event.
                int transferRsp = rsp.getResultCode();
                switch (transferRsp) {
                    case 0: {
                        CruxPlanManager.CruxPlanManagerSelectPlanResult result = rsp.getPlanResult();
                        // A status 0 reply without a result is still answered, as FAILED, so a
                        // listener waiting on this plan id gets a reply.
                        if (result != null) {
                            notifySetPlanIdRsp(rsp.getPlanId(), result);
                        } else {
                            LOG.error("processPacket", code, "unexpected missing result");
                            notifySetPlanIdRsp(rsp.getPlanId(), CruxPlanManager.CruxPlanManagerSelectPlanResult.FAILED);
                        }
                        break;
                    }

                    case 2:
                    case 3:
                        notifySetPlanIdRsp(rsp.getPlanId(), CruxPlanManager.CruxPlanManagerSelectPlanResult.FAILED);
                        break;
                }
                break;
            }

            case 241: { // plan id blob part
                planIdReceiver.addPacket((PlanIdCodec.PlanIdReqPart) packet);
                break;
            }

            case 198: { // upgrade action response
                UpgradeActionPacket.UpgradeActionRsp rsp = (UpgradeActionPacket.UpgradeActionRsp) packet;

                notifyUpgradeActionRsp(rsp.getUpgradeAction(), rsp.isSuccess());
                break;
            }

            case 212: { // map action response
                MapActionCfgPacket.MapActionCfgRsp rsp = (MapActionCfgPacket.MapActionCfgRsp) packet;

                // The request id names the map action being answered. Ids 0 and 1 move the sync
                // state to 1 and 2, id 5 carries the version, and other ids are ignored.
                int action = rsp.getRequestId();
                Object data = rsp.getPayload();

                switch (action) {
                    case 0:
                        synchronized (state) {
                            state.mapSyncState = 1;
                            notifyMapSyncStateChanged(state.mapSyncState);
                        }
                        break;

                    case 1:
                        synchronized (state) {
                            state.mapSyncState = 2;
                            notifyMapSyncStateChanged(state.mapSyncState);
                        }
                        break;

                    case 5: // map pack version
                        // Only an Integer payload is accepted, so any other type leaves
                        // prideTecVersion unchanged.
                        if (data instanceof Integer) {
                            synchronized (state) {
                                state.prideTecVersion = (Integer) data;
                                notifyPrideTecVersion(state.prideTecVersion);
                            }
                        } else {
                            LOG.error("processPacket bad data in MAP_PACK_VERSION");
                        }
                        break;
                }
                break;
            }

            case 213: { // map tile pack status
                MapStatusCfgPacket statusCfgPacket = (MapStatusCfgPacket) packet;
                MapTilePackStatus pack = statusCfgPacket.getStatus();
                MapTilePackStatus prevStatus;

                // Reading the old status and storing the new one under a single lock means the
                // prevStatus passed on is exactly the value replaced, or null for a first report
                // of that id.
                synchronized (state) {
                    final long packId = pack.getId();
                    prevStatus = state.tilePackStatus.get(packId);
                    state.tilePackStatus.put(packId, pack);
                }

                notifyMapTilePackStatus(prevStatus, pack);
                break;
            }

            case 211: { // partition info
                StorageInfoCfgPacket storagePacket = (StorageInfoCfgPacket) packet;
                // The latest packet replaces any earlier one for the same partition id.
                int partId = storagePacket.getPartitionId();

                synchronized (state) {
                    state.partitionInfo.put(partId, storagePacket);
                }

                notifyPartitionInfo(partId, storagePacket.getFreeBytes(), storagePacket.getTotalBytes());
                break;
            }
        }
    }

    /**
     * Fire onBikeSetting event via the handler, triggered by receipt of a SENSORCFG response
     *
     * @param extra - sensor key
     * @param type  - cfg type
     * @param value - requested cfg value
     */
    private void notifySensorCfg(final int extra, @NonNull final BoltDeviceApi.BikeSetting type, @NonNull final Object value) {
        LOG.verbose("notifySensorCfg", type, value);
        // Checked when the event is raised: if no listener is registered now, nothing is posted,
        // even if one is added before the handler would have run.
        if (listeners.isEmpty()) return;
        // Listener callbacks run on the handler's thread, not on the thread that delivered the
        // packet.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The CopyOnWriteArraySet is iterated when the Runnable runs, so listeners added
                // or removed in between are taken into account and changes during the loop do not
                // break it.
                for (BoltEventListener listener : listeners) {
                    listener.onBikeSetting(type, extra, value);
                }
            }
        });
    }

    /**
     * Fire onProfileValue event via the handler, triggered by receipt of a COMPCFG response
     *
     * @param key  - requested cfg key
     * @param data - requested cfg value
     * @param time - time stamp
     */
    private void notifyCompCfg(@NonNull final ProfileField key, @NonNull final Object data, @Nullable final TimeInstant time) {
        LOG.verbose("notifyCompCfg", key, data);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltEventListener listener : listeners) {
                    listener.onProfileValue(key, data, time);
                }
            }
        });
    }

    /**
     * Fire onSettingValue event via the handler, triggered by receipt of a BOLTCFG response
     *
     * @param type  - cfg type
     * @param value - requested cfg value
     */
    private void notifyBoltCfg(@NonNull final DeviceSetting type, @NonNull final Object value) {
        LOG.verbose("notifyBoltCfg", type, value);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltEventListener listener : listeners) {
                    listener.onSettingValue(type, value);
                }
            }
        });
    }

    /**
     * Fire onPrefs event via the handler, triggered by a completed CruxBoltPrefs blob
     *
     * @param reqId         - request id
     * @param cruxBoltPrefs - received prefs
     */
    private void notifyCruxBoltPrefs(final int reqId, @NonNull final CruxBoltPrefs cruxBoltPrefs) {
        LOG.verbose("notifyCruxBoltPrefs", reqId);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltEventListener listener : listeners) {
                    listener.onPrefs(reqId, cruxBoltPrefs);
                }
            }
        });
    }

    /**
     * Fire onIntValue event via the handler, triggered by receipt of a CruxBoltPrefs write response
     *
     * @param reqId          - request id
     * @param transferStatus - transfer status
     */
    private void notifyCruxBoltPrefsRsp(final int reqId, final int transferStatus) {
        LOG.verbose("notifyCruxBoltPrefsRsp", reqId, StdBlobStatus.describe(transferStatus));
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltEventListener listener : listeners) {
                    listener.onIntValue(reqId, transferStatus);
                }
            }
        });
    }

    /**
     * Fire onPlanSelected event via the handler, triggered by receipt of a PLAN RSP response
     *
     * @param reqId      - request id
     * @param planResult - plan selection result
     */
    private void notifySetPlanIdRsp(final int reqId, @NonNull final CruxPlanManager.CruxPlanManagerSelectPlanResult planResult) {
        LOG.verbose("notifySetPlanIdRsp", reqId, planResult);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltEventListener listener : listeners) {
                    listener.onPlanSelected(reqId, planResult);
                }
            }
        });
    }

    /**
     * Fire onPlanId event via the handler, triggered by a completed PLAN blob
     *
     * @param reqId  - request id
     * @param planId - received plan id, null if none
     */
    private void notifyPlanId(final int reqId, @Nullable final CruxPlanId planId) {
        LOG.verbose("notifyPlanId", reqId, planId);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltEventListener listener : listeners) {
                    listener.onPlanId(reqId, planId);
                }
            }
        });
    }

    /**
     * Fire onPackStatus event via the handler, triggered by receipt of a MAPSTATUS response
     *
     * @param reqId  - previous status, if any
     * @param latest - new status
     */
    private void notifyMapTilePackStatus(@Nullable final MapTilePackStatus reqId, @NonNull final MapTilePackStatus latest) {
        LOG.verbose("notifyMapTilePackStatusRsp", latest);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltEventListener listener : listeners) {
                    listener.onPackStatus(reqId, latest);
                }
            }
        });
    }

    /**
     * Fire onStatus event via the handler when the map sync state changes
     *
     * @param status - map sync state
     */
    private void notifyMapSyncStateChanged(final int status) {
        // The state is turned into text only for the log; listeners get the raw int.
        LOG.verbose("notifyMapSyncStateChanged", SyncStatus.statusToString(status));
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltEventListener listener : listeners) {
                    listener.onStatus(status);
                }
            }
        });
    }

    /**
     * Fire onAck event via the handler, triggered by receipt of a MAPACTION response
     *
     * @param version - map pack version
     */
    private void notifyPrideTecVersion(final int version) {
        LOG.verbose("notifyPrideTecVersion", version);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltEventListener listener : listeners) {
                    listener.onAck(version);
                }
            }
        });
    }

    /**
     * Fire onLongPair event via the handler, triggered by receipt of a STORAGE_INFO response
     *
     * @param field - the partition
     * @param size  - free bytes
     * @param total - total bytes
     */
    private void notifyPartitionInfo(final int field, final long size, final long total) {
        LOG.verbose("notifyPartitionInfoRsp", StorageDir.dirToString(field), size, total);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltEventListener listener : listeners) {
                    listener.onLongPair(field, size, total);
                }
            }
        });
    }

    /**
     * Fire onFileData event via the handler, triggered by a completed DISPCFG blob
     *
     * @param fileId - blob id
     * @param result - display cfg data
     */
    private void notifyDisplayCfg(final int fileId, @NonNull final byte[] result) {
        LOG.verbose("notifyDisplayCfg", fileId, result.length);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltEventListener listener : listeners) {
                    listener.onFileData(fileId, result);
                }
            }
        });
    }

    /**
     * Fire onFileChunk event via the handler, triggered by a completed ROUTE blob
     *
     * @param planId - blob id
     * @param result - route info data
     */
    private void notifyRouteInfo(final int planId, @NonNull final byte[] result) {
        LOG.verbose("notifyRouteInfo", planId, result.length);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltEventListener listener : listeners) {
                    listener.onFileChunk(planId, result);
                }
            }
        });
    }

    /**
     * Fire onRouteResult event via the handler, triggered by receipt of a ROUTE write response
     *
     * @param reqId  - request id
     * @param result - route result type
     */
    private void notifySetRouteInfoRsp(final int reqId, final int result) {
        LOG.verbose("notifySetRouteInfoRsp", reqId, CruxRouteResultType.toString(result));
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltEventListener listener : listeners) {
                    listener.onIntPair(reqId, result);
                }
            }
        });
    }

    /**
     * Fire onIntSetting event via the handler, triggered by receipt of a DISPCFG write response
     *
     * @param reqId  - request id
     * @param result - transfer status
     */
    private void notifySetDisplayCfgRsp(final int reqId, final int result) {
        LOG.verbose("notifySetDisplayCfgRsp", reqId, StdBlobStatus.describe(result));
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltEventListener listener : listeners) {
                    listener.onIntSetting(reqId, result);
                }
            }
        });
    }

    /**
     * Fire onBoolean event via the handler, triggered by receipt of an UPGRADE_ACTION response
     *
     * @param upgradeAction - requested upgrade action
     * @param success       - if true then it succeeded
     */
    private void notifyUpgradeActionRsp(final int upgradeAction, final boolean success) {
        LOG.verbose("notifyUpgradeActionRsp", upgradeAction, success);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltEventListener listener : listeners) {
                    listener.onBoolean(upgradeAction, success);
                }
            }
        });
    }

    private boolean sendMapAction(final int action, long data) {
        LOG.info("sendMapAction", action, data);
        // Each map action uses the next value of seqCounter as its offset, so two actions sent in
        // a row never share an offset.
        return sendWriteCommandWithOffset(MapActionCfgPacket.encodeReq(action, data), 212, seqCounter.incrementAndGet()).succeeded();
    }

    //
    // BoltDeviceApi
    //

    @Override
    public boolean setActivePlan(int planId, @Nullable CruxPlanId metaData) {
        LOG.info("sendSetPlanId", planId, metaData);

        boolean success = true;
        // The plan id data is split into packets no larger than getMaxPacketSize.
        SafeList packets = PlanIdCodec.encodeReq(planId, metaData, getMaxPacketSize());
        int withCount = packets.size();

        for (int i = 0; i < withCount; i++) {
            // Offsets are planId*100 plus the packet index: plan 3 split into three packets uses
            // 300, 301 and 302. Every packet is sent even after a failure, and the result is false
            // if any send failed.
            success &= sendWriteCommandWithOffset((byte[]) packets.get(i), 241, (planId * 100) + i).succeeded();
        }

        return success;
    }

    @Override
    public boolean requestSetting(@NonNull DeviceSetting type) {
        LOG.info("sendGetBoltCfg_V1", type);
        // A read uses the setting code as offset, and a write of the same setting uses its
        // negative, so for any nonzero code the two requests have different offsets.
        return sendWriteCommandWithOffset(BoltCfgPacket.encode(type, null), 164, type.getCode()).succeeded();
    }

    @Override
    public boolean setSetting(@NonNull DeviceSetting type, @NonNull Object value) {
        LOG.info("sendSetBoltCfg_V1", type, value);
        return sendWriteCommandWithOffset(BoltCfgPacket.encode(type, value), 164, type.getCode() * -1).succeeded();
    }

    @Override
    public boolean hasProfileValue(@NonNull ProfileField field) {
        LOG.info("sendGetCompCfg_V1", field);
        // Despite its name this sends a read request for the field; the value arrives later in a
        // 152 packet and can then be read with getProfileValue.
        return sendWriteCommandWithOffset(CompCfgPacket.encode(field, null, null), 152, field.getCode()).succeeded();
    }

    @Override
    @Nullable
    public Object getSetting(@NonNull DeviceSetting type) {
        synchronized (state) {
            // Returns only what has been cached from replies, and sends nothing to the device.
            return state.boltCfgValues.get(type);
        }
    }

    @Override
    @Nullable
    public Object getProfileValue(@NonNull ProfileField field) {
        synchronized (state) {
            return state.compCfgValues.get(field);
        }
    }

    @Override
    public boolean setProfileValue(@NonNull ProfileField field, @NonNull Object value, @Nullable TimeInstant timestamp) {
        LOG.info("sendSetCompCfg_V1", field, value, timestamp);
        // Uses the negative field code, so the offset differs from that of the read in
        // hasProfileValue unless the code is 0.
        return sendWriteCommandWithOffset(CompCfgPacket.encode(field, value, timestamp), 152, field.getCode() * -1).succeeded();
    }

    @Override
    public boolean startMapSync() {
        // Sent before the lock is taken; the state becomes 1 only if the send succeeded and falls
        // back to 0 otherwise, and listeners are told either way.
        boolean result = sendMapAction(0, 0);
        synchronized (state) {
            state.mapSyncState = result ? 1 : 0;
            notifyMapSyncStateChanged(state.mapSyncState);
            return result;
        }
    }

    @Override
    public boolean isDownloadDone(final long packId) {
        boolean result = sendMapAction(2, packId);
        if (result) {
            synchronized (state) {
                // A placeholder status is recorded locally, and only when the command was sent.
                // getPrideTecStatus and getPackIds reflect it before any status packet arrives, and
                // a later 213 packet for the same id replaces it.
                MapTilePackStatus status = new MapTilePackStatus(packId, 100, 0, (byte) 0, null);
                state.tilePackStatus.put(packId, status);
            }
        }

        return result;
    }

    @Override
    public boolean isPackSaved(final long packId) {
        boolean result = sendMapAction(3, packId);
        if (result) {
            synchronized (state) {
                // Works like isDownloadDone but sends action 3 and records a placeholder status
                // with the value 101; nothing is recorded if the send fails.
                MapTilePackStatus status = new MapTilePackStatus(packId, 101, 0, (byte) 0, null);
                state.tilePackStatus.put(packId, status);
            }
        }

        return result;
    }

    @Override
    public int getMapSyncState() {
        synchronized (state) {
            // This is the value last set by onTransitionStart, startMapSync or a map-action reply.
            return state.mapSyncState;
        }
    }

    @Override
    public boolean isConnected2() {
        // Only sends action 5; the answer comes back in a 212 packet and is stored as
        // prideTecVersion.
        return sendMapAction(5, 0);
    }

    @Override
    public Integer getPrideTecVersion() {
        synchronized (state) {
            return state.prideTecVersion;
        }
    }

    @NonNull
    @Override
    public Set<Long> getPackIds() {
        // A new set is built on every call, so callers can change it without affecting the cache.
        Set<Long> result = new HashSet<>();
        synchronized (state) {
            for (int i = 0, iend = state.tilePackStatus.size(); i < iend; i++) {
                long id = state.tilePackStatus.keyAt(i);
                MapTilePackStatus pack = state.tilePackStatus.get(id);

                // Only ids whose stored status is downloadable are included, and placeholders
                // count too.
                if ((pack != null) && (pack.isDownloadable())) {
                    result.add(id);
                }
            }
        }
        return result;
    }

    @Override
    public MapTilePackStatus getPrideTecStatus(long id) {
        synchronized (state) {
            return state.tilePackStatus.get(id);
        }
    }

    @Override
    public boolean setBikeSettingInt(@NonNull BikeSetting type, int key) {
        LOG.info("sendGetSensorCfg_V1", type);
        // The offset combines key and setting code: key 2 with code 5 gives 2005. This method
        // sends a read request without a value.
        return sendWriteCommandWithOffset(SensorCfgPacket.encodeCfgPacket(type, key, null), 165, key * 1000 + type.getCode()).succeeded();
    }

    @Override
    public boolean setBikeSetting(int key, @NonNull BikeSetting type, @NonNull Object value) {
        LOG.info("sendSetSensorCfg_V1", type, value);
        // A write negates the combined offset, so key 2 and code 5 give -2005, which differs from
        // the matching read.
        return sendWriteCommandWithOffset(SensorCfgPacket.encodeCfgPacket(type, key, value), 165, (key * 1000 + type.getCode()) * -1).succeeded();
    }

    @Override
    public boolean sendGetDisplayCfg(int sensorTypeCode) {
        LOG.info("sendGetDisplayCfg_V1", sensorTypeCode);
        return sendWriteCommandDefault(DisplayCfgCodec.encodeGetReq(sensorTypeCode), 166).succeeded();
    }

    @Override
    public boolean writeFile(int sensorTypeCode, @NonNull byte[] values) {
        LOG.info("sendSetDisplayCfg_V1", sensorTypeCode);

        boolean success = true;
        SafeList packets = DisplayCfgCodec.encodeSendPacket(sensorTypeCode, values, getMaxPacketSize());
        int withCount = packets.size();
        for (int i = 0; i < withCount; i++) {
            // Each packet gets sensorTypeCode*100 plus its index as offset, and the loop keeps
            // sending after a failure. The result is true only if every send succeeded.
            success &= sendWriteCommandWithOffset((byte[]) packets.get(i), 166, (sensorTypeCode * 100) + i).succeeded();
        }

        return success;
    }

    @Override
    public boolean setIntValue(int sensorTypeCode, int port) {
        LOG.info("sendGetSensorCfg_V2", sensorTypeCode);
        // One write per sensor: requests for several sensors queued at once would otherwise
        // replace each other, as writes with the same key do.
        return sendWriteCommandWithOffset(GetSensorCfgPacketV2.encodeReq(sensorTypeCode, port), 271, port).succeeded();
    }

    @Override
    public boolean setLongSetting(int settingId, long value) {
        LOG.info("sendGetRoutes_V2", settingId, value);
        return sendWriteCommandDefault(GetRoutesPacketV2.encodeReq(settingId, value), 305).succeeded();
    }

    @Override
    public boolean setLongValue(int routeId, long coordinate) {
        LOG.info("sendGetPois_V2", routeId, coordinate);
        return sendWriteCommandDefault(GetPoisPacketV2.encodeReq(routeId, coordinate), 304).succeeded();
    }

    @Override
    public boolean sendFile(int routeId, @NonNull byte[] prefs) {
        LOG.info("sendSetRouteInfo", routeId, prefs);
        boolean success = true;
        SafeList packets = RouteInfoCodec.encodeReqParts(routeId, prefs, getMaxPacketSize());
        int withCount = packets.size();

        for (int i = 0; i < withCount; i++) {
            // Same offset scheme as the other multi-packet writes: routeId*100 plus the packet
            // index.
            success &= sendWriteCommandWithOffset((byte[]) packets.get(i), 228, (routeId * 100) + i).succeeded();
        }

        return success;
    }

    @Override
    public boolean sendGetAppCfg(int settingId) {
        LOG.info("sendGetAppCfg_V2", settingId);
        return sendWriteCommandDefault(GetAppCfgPacketV2.encodeReq(settingId), 270).succeeded();
    }

    @Override
    public boolean sendGetPlanId(int planId) {
        LOG.info("sendGetPlanId", planId);
        return sendWriteCommandDefault(GetPlanIdReq.encode(planId), 243).succeeded();
    }

    @Override
    public boolean sendGetRouteInfo(int planId) {
        LOG.info("sendGetRouteInfo", planId);
        return sendWriteCommandDefault(GetRouteInfoReq.encode(planId), 230).succeeded();
    }

    @Override
    public boolean sendGetPartitionInfo(int type) {
        LOG.info("sendGetPartitionInfo", StorageDir.dirToString(type));
        return sendWriteCommandDefault(StorageInfoCfgPacket.encodeReq(type), 211).succeeded();
    }

    @Override
    @Nullable
    public Long getPartitionFreeBytes(int type) {
        synchronized (state) {
            StorageInfoCfgPacket packet = state.partitionInfo.get(type);

            // Returns null until a storage reply for this partition has arrived.
            return (packet != null) ? Long.valueOf(packet.getFreeBytes()) : null;
        }
    }

    @Override
    @Nullable
    public Long getLongTotalValue(int type) {
        synchronized (state) {
            StorageInfoCfgPacket packet = state.partitionInfo.get(type);

            // Reads from the same cached packet as getPartitionFreeBytes, so both values come from
            // one reply.
            return (packet != null) ? Long.valueOf(packet.getTotalBytes()) : null;
        }
    }

    @Override
    public int nextRequestId() {
        // The id comes from the ByteCounter and not from seqCounter, so handing out request ids
        // does not change map-action offsets.
        return counter.nextSequence();
    }

    @Override
    public boolean applyPrefs(int boltPrefsId, @NonNull CruxBoltPrefs boltPrefs) {
        LOG.info("sendSetCruxBoltPrefs_V2", boltPrefsId);

        SafeList packets = CruxBoltPrefsCodec.encodePrefsParts(boltPrefsId, boltPrefs, getMaxPacketSize());

        // If encoding fails, nothing is sent and the call returns false.
        if (packets == null) {
            LOG.error("sendSetCruxBoltPrefs_V2 encodeCruxBoltPrefsParts FAILED");
            return false;
        }

        int packetCount = packets.size();

        boolean success = true;
        // The byte total is used only for the verbose log below.
        int total = 0;
        for (int i = 0; i < packetCount; i++) {
            byte[] packet = (byte[]) packets.get(i);
            total += packet.length;

            // Offsets are boltPrefsId*100 plus the packet index. A failed send does not stop the
            // loop, but it makes the result false.
            success &= sendWriteCommandWithOffset(packet, 167, (boltPrefsId * 100) + i).succeeded();
        }

        LOG.verbose("sendSetCruxBoltPrefs_V2", (total), "bytes over", packetCount, "packets");
        return success;
    }

    @Override
    public boolean sendUpgradeAction(int actionCode) {
        LOG.info("sendUpgradeAction", CruxBoltUpgradeAction.toString(actionCode));

        return sendWriteCommandDefault(UpgradeActionPacket.encodeReq(actionCode), 198).succeeded();
    }

    @Override
    public void setListener(@NonNull BoltEventListener listener) {
        // The backing set is a CopyOnWriteArraySet, so adding a listener that is already
        // registered has no effect.
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull BoltEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * Declared last, but as an instance field initializer it is set up before the constructor body
     * runs, like the other fields.
     */
    @NonNull
    private final CopyOnWriteArraySet<BoltEventListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Parses the version code from a Bolt App version string, returning {@code defVersion} if it can't be parsed.
     */
    public static int parseBoltAppVersionCode(@NonNull String version, int defVersion) {
        // With exactly two parts the second must be an integer: "1.2.3-456" gives 456, while
        // "abc-x" returns defVersion at once and never reaches TypeConverter.
        String[] parts = version.split("-");
        if (parts.length == 2) {
            try {
                return Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                LOG.error("parseBoltAppVersionCode unrecognized version", version);
                return defVersion;
            }
        }

        // Strings with no dash, or with two or more dashes, are handed to
        // TypeConverter.parseVersion whole; a null result there also gives defVersion.
        Integer parsed = TypeConverter.parseVersion(version);
        if (parsed != null) return parsed;

        LOG.error("parseBoltAppVersionCode unrecognized version", version);
        return defVersion;
    }

    private void checkAngiSupported(@NonNull String boltAppVersionStr) {
        // Without the other helper nothing is decided and its status is left as it was.
        BoltAngiHelper boltAngiHelper = (BoltAngiHelper) getHost().getHelper(BoltAngiHelper.class);
        if (boltAngiHelper == null) {
            Log2.error(TAG, "checkSetAngiSupported no BAngiHelper");
            return;
        }

        // If no type can be found for the connection, support is set to false rather than left
        // unchanged.
        Integer boltType = CruxBoltType.fromProductType(getHost().getConnection());
        if (boltType == null) {
            Log2.error(TAG, "checkSetAngiSupported not an ELEMNT");
            boltAngiHelper.setAngiStatus(false);
            return;
        }

        // An unparsable version counts as 0 in the feature check.
        int boltAppVersion = parseBoltAppVersionCode(boltAppVersionStr, 0);
        boolean angiSupported = CruxBoltFeature.isSupported(32, boltType, boltAppVersion);

        Log2.verboseArgs(TAG, "checkSetAngiSupported angiSupported=" + angiSupported, boltAppVersionStr);
        boltAngiHelper.setAngiStatus(angiSupported);
    }

    /**
     * The host must provide other characteristic helpers by class, which checkAngiSupported uses
     * to reach BoltAngiHelper.
     */
    public interface Host extends ControlPointCommandHelper.ControlPointProvider {
        @Nullable
        CharacteristicHelper getHelper(Class<? extends CharacteristicHelper> helperClass);
    }

}
