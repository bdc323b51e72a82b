/*
 * Sends Wi-Fi commands through the inherited control-point helper and handles the replies that
 * come back. Each public command encodes a request and writes it with a type number. processPacket
 * later receives the replies under the type numbers it switches on, and most of these are the same
 * numbers the commands send. Network data replies (147) and name replies (151) are merged by
 * network id into one shared WifiState. That state also holds the latest status reply and the
 * SSIDs given to addNetwork, and every access to it holds its monitor. Results reach the
 * registered WifiListener objects through Runnables handed to the inherited logger's post method.
 */
package app.bolt.share.device;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.SafeList;
import app.log.PrefixLogger;
import app.receiver.WifiStateReceiver.NetworkStateCodes;
import app.device.api.Capability.CapabilityType;
import app.bolt.transfer.WifiControl;
import app.ant.queue.DeviceFeatures;
import app.device.helper.ControlPointCommandHelper;
import app.packet.Packet;
import app.transport.blob.StdBlobRsp;
import app.transport.blob.StdBlobStatus;
import wifi.protocol.AllowWifiPacket;
import wifi.protocol.ConnectHiddenWifiCodec;
import wifi.protocol.ConnectHiddenWifiCodec.ConnectHiddenWifiResponse;
import wifi.protocol.ConnectWifiCodec;
import wifi.protocol.ConnectWifiCodec.ConnectWifiResponse;
import wifi.protocol.ForgetWifiPacket;
import wifi.protocol.ForgetWifiPacket.ForgetWifiResponse;
import wifi.protocol.StartWifiScanPacket;
import wifi.protocol.StartWifiScanPacket.StartWifiScanResponse;
import wifi.protocol.StopWifiScanPacket;
import wifi.protocol.StopWifiScanPacket.StopWifiScanResponse;
import wifi.protocol.WifiNetworkDataPacket.WifiNetworkDataResponse;
import wifi.protocol.WifiNetworkNamePacket.WifiNetworkNameResponse;
import wifi.protocol.WifiStatusPacket;
import wifi.protocol.WifiStatusPacket.WifiStatusResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps one WifiState as both the reply cache and the lock, plus one listener set that every
 * notify method reads.
 */
@SuppressLint("UseSparseArrays")
public class WifiService
        extends ControlPointCommandHelper
        implements WifiControl {
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("BWifiHelper");
    /**
     * Single lock for the network map, the status and the hidden SSIDs; every method here that
     * touches them synchronizes on this object.
     */
    @NonNull
    private final WifiState state = new WifiState();
    /**
     * Copy-on-write set: adding the same listener twice keeps one entry, and loops iterate a
     * snapshot, so addListener or removeListener during a callback does not disturb the loop in
     * progress.
     */
    @NonNull
    private final CopyOnWriteArraySet<WifiListener> listeners = new CopyOnWriteArraySet<>();

    public WifiService(@NonNull final ControlPointProvider cpProvider) {
        super(cpProvider, 57368);
    }

    /**
     * Every notify method follows this pattern: log, skip posting entirely when no listener is
     * registered, otherwise post a Runnable that walks the set when it runs. The listeners called
     * are therefore those registered at run time, not at post time.
     */
    private void notifyAllowed(final boolean allowed) {
        LOG.verbose("notifyAllowedRsp", allowed);
        if (this.listeners.isEmpty()) {
            return;
        }
        this.logger.post(new Runnable() {
            @Override
            public void run() {
                for (WifiListener l : WifiService.this.listeners) {
                    l.onScanStateChanged(allowed);
                }
            }
        });
    }

    /**
     * Reports a hidden-network result under the id and SSID that addNetwork recorded in
     * state.ssids.
     */
    private void notifyConnectHiddenWifi(final int wifiId,
                                         @NonNull final String ssid,
                                         @NonNull final WifiErrorCode result) {
        LOG.verbose("notifyConnectHiddenWifiRsp", wifiId, result);
        if (this.listeners.isEmpty()) {
            return;
        }

        this.logger.post(new Runnable() {
            @Override
            public void run() {
                for (WifiListener l : WifiService.this.listeners) {
                    l.onNetworkResult(wifiId, ssid, result);
                }
            }
        });
    }

    /**
     * Passes the live WifiNetworkImpl, so listeners read whatever fields later packets have
     * written into it by the time the Runnable runs.
     */
    private void notifyConnect(@NonNull final WifiNetwork nw, @NonNull final WifiErrorCode result) {
        LOG.verbose("notifyConnectRsp", result);
        if (this.listeners.isEmpty()) {
            return;
        }
        this.logger.post(new Runnable() {
            @Override
            public void run() {
                for (WifiListener l : WifiService.this.listeners) {
                    l.onConnectError(nw, result);
                }
            }
        });
    }

    /**
     * Fed by the type-150 reply; its result object goes to onConnectResult.
     */
    private void notifyForget(@NonNull final WifiNetwork nw, @NonNull final WifiScanResult result) {
        LOG.verbose("notifyForgetRsp", result);
        if (this.listeners.isEmpty()) {
            return;
        }
        this.logger.post(new Runnable() {
            @Override
            public void run() {
                for (WifiListener l : WifiService.this.listeners) {
                    l.onConnectResult(nw, result);
                }
            }
        });
    }

    private void notifyStartWifiScan(@NonNull final WifiOpStatus status) {
        LOG.verbose("notifyStartWifiScanRsp", status);
        if (this.listeners.isEmpty()) {
            return;
        }
        this.logger.post(new Runnable() {
            @Override
            public void run() {
                for (WifiListener l : WifiService.this.listeners) {
                    l.onOpResult(status);
                }
            }
        });
    }

    private void notifyStopWifiScan(@NonNull final WifiAckCode ack) {
        LOG.verbose("notifyStopWifiScanRsp", ack);
        if (this.listeners.isEmpty()) {
            return;
        }
        this.logger.post(new Runnable() {
            @Override
            public void run() {
                for (WifiListener l : WifiService.this.listeners) {
                    l.onAckReceived(ack);
                }
            }
        });
    }

    /**
     * Called only once a network holds both its data packet and its name packet.
     */
    private void notifyNetworkUpdated(@NonNull final WifiNetwork nw) {
        LOG.verbose("notifyUpdateWifiNetwork", nw);
        if (this.listeners.isEmpty()) {
            return;
        }
        this.logger.post(new Runnable() {
            @Override
            public void run() {
                for (WifiListener l : WifiService.this.listeners) {
                    l.onNetworkAdded(nw);
                }
            }
        });
    }

    /**
     * Hands listeners the shared WifiStatusImpl itself, so a later status reply or
     * onTransitionStart changes what they read from it.
     */
    private void notifyWifiStatus(@NonNull final WifiScanStatus status) {
        LOG.verbose("notifyWifiStatus", status);
        if (this.listeners.isEmpty()) {
            return;
        }
        this.logger.post(new Runnable() {
            @Override
            public void run() {
                for (WifiListener l : WifiService.this.listeners) {
                    l.onScanStatus(status);
                }
            }
        });
    }

    @Override
    public boolean isScanning() {
        LOG.info("sendStopWifiScan");
        // Writes the single-byte StopWifiScanPacket opcode with type 146. True only means the
        // write succeeded; the reply arrives later in case 146, which empties the network cache.
        return writeByte(StopWifiScanPacket.opcode(), 146).isSuccess();
    }

    @Override
    public boolean connect(@NonNull final WifiNetwork nw) {
        LOG.info("sendForgetWifi", nw);
        // Sends a ForgetWifiPacket for the network id with type 150; the outcome returns through
        // case 150 and notifyForget.
        return this.sendWriteCommandDefault(ForgetWifiPacket.encodeReq(nw.getId()), 150).isSuccess();
    }

    @Override
    public boolean connectWithPassword(@NonNull final WifiNetwork nw, @NonNull final String password) {
        LOG.info("sendConnectWifi", nw);
        int id = nw.getId();
        // The codec splits the request into chunks no larger than getMaxPacketSize, so a long
        // password can yield several packets.
        SafeList<byte[]> packets = ConnectWifiCodec.encodeReq(id,
                                                              password,
                                                              getMaxPacketSize());
        boolean result = true;
        // Each chunk gets its own offset id*100+offset; for id 3 and three chunks the offsets are
        // 300, 301 and 302. The non-short-circuit & keeps writing the remaining chunks after a
        // failed one, yet the method still returns false if any write failed.
        for (int offset = 0, size = packets.size(); offset < size; offset++) {
            result = result & this.sendWriteCommandWithOffset(packets.get(offset),
                                                              149,
                                                              id * 100 + offset).isSuccess();
        }
        return result;
    }

    @Override
    public boolean addNetwork(int id, @NonNull final String ssid, @NonNull final String password) {
        LOG.info("sendConnectHiddenWifi", ssid);
        SafeList<byte[]> packets = ConnectHiddenWifiCodec.encodeReq(id,
                                                                    ssid,
                                                                    password,
                                                                    getMaxPacketSize());
        boolean result = true;
        for (int offset = 0, size = packets.size(); offset < size; offset++) {
            // Same chunking and offset scheme as connectWithPassword, written with type 218; the
            // matching reply is handled under type 219.
            result = result & this.sendWriteCommandWithOffset(packets.get(offset), 218, id * 100 + offset).isSuccess();
        }
        // The SSID is stored only when every chunk was written, because the type-219 reply carries
        // just a request id and processPacket needs this SSID to notify. If a write failed,
        // nothing is stored and a later reply is only logged as an error.
        if (result) {
            synchronized (state) {
                state.ssids.put(id, ssid);
            }
        }
        return result;
    }

    @Override
    public void removeListener(@NonNull final WifiListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public boolean stopScan() {
        LOG.info("sendStartWifiScan");
        // Writes the StartWifiScanPacket opcode with type 145; case 145 forwards the reply's
        // result to onOpResult.
        return this.writeByte(StartWifiScanPacket.opcode(), 145).isSuccess();
    }

    @Override
    public boolean setEnabled(final boolean allowed) {
        LOG.info("sendAllowWifi", allowed);
        // Encodes the flag and sends it with type 155; an AllowWifiPacket arriving under 155 is
        // forwarded to onScanStateChanged.
        return this.sendWriteCommandDefault(AllowWifiPacket.encode(allowed), 155).isSuccess();
    }

    @Override
    protected void clearListeners() {
        // Runnables already posted iterate the set when they run, so after this they reach no
        // listener.
        this.listeners.clear();
    }

    @Override
    public boolean startScan() {
        LOG.info("sendGetWifiStatus");
        // Writes the WifiStatusPacket opcode with type 148; that reply replaces the cached status
        // and may empty the network list.
        return this.writeByte(WifiStatusPacket.opcode(), 148).isSuccess();
    }

    @Override
    public void addListener(@NonNull final WifiListener listener) {
        this.listeners.add(listener);
    }

    @Override
    protected void onConnected() {
        LOG.info("onDeviceConnected");
        // The base-class handling runs before capability registration and the status request.
        super.onConnected();
        // The capability is registered only when feature 16 is enabled, but the startScan call
        // below sends the status request either way.
        if (DeviceFeatures.isFeatureEnabled(16)) {
            registerCapability(CapabilityType.BoltWifi);
        } else {
            LOG.error("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }

        startScan();
    }

    @Override
    @NonNull
    public Map<Integer, WifiNetwork> getNetworks() {
        synchronized (this.state) {
            // Builds a new map on each call holding only networks with both halves present, so
            // half-filled entries stay hidden. The values are the cached WifiNetworkImpl objects,
            // which later packets keep changing.
            Map<Integer, WifiNetwork> result = new HashMap<>();
            for (WifiNetworkImpl impl : state.networks.values()) {
                if (impl.dataPacket != null && impl.namePacket != null) {
                    result.put(impl.id, impl);
                }
            }
            return result;
        }
    }

    @Override
    public WifiScanStatus getScanStatus() {
        synchronized (state) {
            // Null until the first type-148 reply, and null again after onTransitionStart;
            // otherwise this is the shared live status object.
            if (state.wifiStatus.hasStatus()) {
                return state.wifiStatus;
            }
            else {
                return null;
            }
        }
    }

    @Override
    protected void onTransitionStart() {
        super.onTransitionStart();
        synchronized (state) {
            // Drops the status packet and current SSID so getScanStatus returns null until a fresh
            // status reply; the network map is kept as is.
            state.wifiStatus.wifiStatusPacket = null;
            state.wifiStatus.ssid = null;
        }
    }

    @Override
    public void processPacket(@NonNull final Packet packet) {
        // Each case casts the packet to the reply class paired with its type; any type not listed
        // falls through the switch and is ignored.
        int type = packet.getType();
        switch (type) {
            case 155: {
                notifyAllowed(((AllowWifiPacket) packet).isAllowed());
                break;
            }
            case 151: {
                WifiNetworkNameResponse rsp = (WifiNetworkNameResponse) packet;
                synchronized (state) {
                    int id = rsp.getId();
                    if (id == 255) {
                        // id 255 carries the name of the current network
                        state.wifiStatus.ssid = rsp.getSsid();
                        // A current-network name is reported only once a status packet exists,
                        // since listeners receive the combined status object.
                        if (state.wifiStatus.hasStatus()) {
                            notifyWifiStatus(state.wifiStatus);
                        }
                    } else {
                        // Creates the entry the first time an id is seen. Whichever of the name or
                        // data packet arrives second triggers notification, and every later packet
                        // of either kind for a complete entry notifies again.
                        WifiNetworkImpl nw = state.networks.get(id);
                        if (nw == null) {
                            nw = new WifiNetworkImpl(id);
                            state.networks.put(id, nw);
                        }
                        nw.namePacket = rsp;
                        if (nw.dataPacket != null) {
                            notifyNetworkUpdated(nw);
                        }
                    }
                }
                break;
            }
            case 150: {
                ForgetWifiResponse rsp = (ForgetWifiResponse) packet;
                int id = rsp.getWifiNetworkId();
                synchronized (state) {
                    WifiNetworkImpl nw = state.networks.get(id);
                    // A reply whose id is not cached, for example after a stop-scan reply emptied
                    // the map, is only logged.
                    if (nw != null) {
                        notifyForget(nw, rsp.getResult());
                    } else {
                        LOG.error("processPacket BForgetWifiPacket nw not found", id);
                    }
                }
                break;
            }
            case 149: {
                ConnectWifiResponse rsp = (ConnectWifiResponse) packet;
                int id = rsp.getWifiId();
                synchronized (state) {
                    WifiNetworkImpl nw = state.networks.get(id);
                    if (nw != null) {
                        notifyConnect(nw, rsp.getResult());
                    } else {
                        LOG.error("processPacket BConnectWifiPacket nw not found", id);
                    }
                }
                break;
            }
            case 148: {
                WifiStatusResponse rsp = (WifiStatusResponse) packet;
                synchronized (state) {
                    state.wifiStatus.wifiStatusPacket = rsp;
                    // The SSID is cleared when the reported connection state is not connected, and
                    // the network map is emptied when the reply's isScanning flag is false.
                    if (!NetworkStateCodes.isConnected(rsp.getConnState())) {
                        state.wifiStatus.ssid = null;
                    }
                    if (!rsp.isScanning()) {
                        state.networks.clear();
                    }
                    // Status replies always notify, unlike the id-255 name case, which waits for a
                    // status to exist.
                    notifyWifiStatus(state.wifiStatus);
                }
                break;
            }
            case 147: {
                WifiNetworkDataResponse rsp = (WifiNetworkDataResponse) packet;
                synchronized (state) {
                    int id = rsp.getId();
                    WifiNetworkImpl nw = state.networks.get(id);
                    if (nw == null) {
                        nw = new WifiNetworkImpl(id);
                        state.networks.put(id, nw);
                    }
                    nw.dataPacket = rsp;
                    // Mirror of the name case: notification waits until the name half is present
                    // too.
                    if (nw.namePacket != null) {
                        notifyNetworkUpdated(nw);
                    }
                }
                break;
            }
            case 146: {
                StopWifiScanResponse rsp = (StopWifiScanResponse) packet;
                synchronized (state) {
                    // The map is cleared under the lock and listeners are notified outside it;
                    // getNetworks returns empty until new data and name packets arrive.
                    state.networks.clear();
                }
                notifyStopWifiScan(rsp.getResult());
                break;
            }
            case 145: {
                StartWifiScanResponse rsp = (StartWifiScanResponse) packet;
                notifyStartWifiScan(rsp.getResult());
                break;
            }
            case 219: {
                ConnectHiddenWifiResponse rsp = (ConnectHiddenWifiResponse) packet;
                StdBlobRsp stdBlobRsp = rsp.getStdBlobRsp();
                // Replies whose blob status marks them as duplicates are skipped without
                // notifying.
                if (StdBlobStatus.isNotDuplicate(stdBlobRsp.getStatus())) {
                    synchronized (state) {
                        int wifiId = stdBlobRsp.getReqId();
                        // The blob request id is the key into ssids, which addNetwork fills with
                        // its id; a missing SSID or a null result is logged instead.
                        String ssid = state.ssids.get(wifiId);
                        WifiErrorCode code = rsp.getConnectResult();
                        if (ssid != null && code != null) {
                            notifyConnectHiddenWifi(wifiId, ssid, code);
                        } else {
                            LOG.error("processPacket",
                                      type,
                                      "bad ssid/connectResult",
                                      ssid,
                                      code);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Status view backed by the latest type-148 reply plus the SSID from the id-255 name reply.
     * isScanning returns the packet's allowed flag, getFoundCount its connection state, and
     * isComplete its scanning flag. With no packet held, getState falls back to 1 and the other
     * getters to false or 0.
     */
    private static class WifiStatusImpl
            implements WifiScanStatus {
        @Nullable
        WifiStatusResponse wifiStatusPacket;
        @Nullable
        String ssid;

        @Override
        public boolean isScanning() {
            if (wifiStatusPacket != null) {
                return wifiStatusPacket.isAllowed();
            } else {
                return false;
            }
        }

        @Override
        public int getState() {
            if (wifiStatusPacket != null) {
                return wifiStatusPacket.getHwState();
            } else {
                return 1;
            }
        }

        @Override
        @Nullable
        public String getCurrentSsid() {
            return ssid;
        }

        @Override
        public int getFoundCount() {
            if (wifiStatusPacket != null) {
                return wifiStatusPacket.getConnState();
            } else {
                return 0;
            }
        }

        @Override
        public int getProgress() {
            if (wifiStatusPacket != null) {
                return wifiStatusPacket.getLevel();
            } else {
                return 0;
            }
        }

        @Override
        public boolean isComplete() {
            if (wifiStatusPacket != null) {
                return wifiStatusPacket.isScanning();
            } else {
                return false;
            }
        }

        /**
         * Used by the class as the test for whether a status is ready to report or return at all.
         */
        boolean hasStatus() {
            return wifiStatusPacket != null;
        }

        @NonNull
        @Override
        public String toString() {
            return "WifiStatusImplem [ssid=" + ssid + " " + wifiStatusPacket + "]";
        }
    }

    /**
     * One cached network assembled from a data reply and a name reply that share an id. While a
     * half is missing, getters fall back to an empty SSID, zero signal, false flags and OPEN
     * security.
     */
    private static class WifiNetworkImpl
            implements WifiNetwork {
        final int id;
        @Nullable
        WifiNetworkDataResponse dataPacket;
        @Nullable
        WifiNetworkNameResponse namePacket;

        public WifiNetworkImpl(int id) {
            this.id = id;
        }

        @NonNull
        @Override
        public String getSsid() {
            if (namePacket != null) {
                return namePacket.getSsid();
            } else {
                return "";
            }
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public int getSignalStrength() {
            if (dataPacket != null) {
                return dataPacket.getLevel();
            } else {
                return 0;
            }
        }

        /**
         * With no data packet, a new zero-filled 6-byte array is returned on each call.
         */
        @Override
        public byte[] getMacAddress() {
            if (dataPacket != null) {
                return dataPacket.getBssid();
            } else {
                return new byte[6];
            }
        }

        @Override
        public boolean isAvailable() {
            if (dataPacket != null) {
                return dataPacket.isAvailable();
            } else {
                return false;
            }
        }

        /**
         * Reports the data packet's auth-error flag.
         */
        @Override
        public boolean isHidden() {
            if (dataPacket != null) {
                return dataPacket.isAuthError();
            } else {
                return false;
            }
        }

        @Override
        public boolean isConnected() {
            if (dataPacket != null) {
                return dataPacket.isConnected();
            } else {
                return false;
            }
        }

        @Override
        @NonNull
        public WifiSecurity getSecurity() {
            if (dataPacket != null) {
                return dataPacket.getSecurityType();
            } else {
                return WifiSecurity.OPEN;
            }
        }

        @Override
        public boolean isSaved() {
            if (dataPacket != null) {
                return dataPacket.isSaved();
            } else {
                return false;
            }
        }

        @NonNull
        @Override
        public String toString() {
            return "WifiNetworkImplem [id=" +
                    id +
                    ", dataPacket=" +
                    dataPacket +
                    ", namePacket=" +
                    namePacket +
                    ']';
        }
    }

    /**
     * Holder whose monitor guards all three fields. networks is keyed by network id, and ssids
     * maps the ids given to addNetwork to their SSIDs so the type-219 reply can be reported with a
     * name.
     */
    private static class WifiState {
        @NonNull
        final Map<Integer, WifiNetworkImpl> networks;
        @NonNull
        final WifiStatusImpl wifiStatus;
        @NonNull
        final SparseArray<String> ssids;

        WifiState() {
            networks = new HashMap<>();
            wifiStatus = new WifiStatusImpl();
            ssids = new SparseArray<>();
        }
    }
}
