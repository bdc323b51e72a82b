// Stand-in for the device's side of the Wi-Fi characteristic: the networks it holds, its joins and forgets, and the count of those it has saved.
package device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.queue.adapter.CharacteristicTypes;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.bolt.transfer.WifiControl.WifiAckCode;
import app.bolt.transfer.WifiControl.WifiErrorCode;
import app.bolt.transfer.WifiControl.WifiOpStatus;
import app.bolt.transfer.WifiControl.WifiScanResult;
import app.bolt.transfer.WifiControl.WifiSecurity;
import app.codec.ByteReader;
import app.log.Log2;
import app.receiver.WifiStateReceiver.NetworkStateCodes;
import app.transport.blob.Blob;
import app.transport.blob.BlobUtils;
import app.transport.blob.Packet;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobResult;
import app.util2.SafeList;

import wifi.protocol.AllowWifiPacket;
import wifi.protocol.ConnectHiddenWifiCodec;
import wifi.protocol.ConnectWifiCodec;
import wifi.protocol.ForgetWifiPacket;
import wifi.protocol.StartWifiScanPacket;
import wifi.protocol.StopWifiScanPacket;
import wifi.protocol.WifiNetworkDataPacket.WifiNetworkDataResponse;
import wifi.protocol.WifiNetworkNamePacket;
import wifi.protocol.WifiNetworkNamePacket.WifiNetworkNameResponse;
import wifi.protocol.WifiPacket.Opcode;
import wifi.protocol.WifiStatusPacket.WifiStatusResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device's side of the Wi-Fi characteristic: it holds a list of networks and
 * whether Wi-Fi is allowed, reports them when the app asks for the status or a scan, and keeps the
 * joins (a listed network or a hidden one named by the app) and forgets that the app sends. Every
 * join succeeds; no radio, no password check. The number of saved networks is the setting
 * WIFI_NW_COUNT, which it tells the app when it changes; the network that a join disconnects is
 * reported again, and a saved network joined again with no password keeps its own.
 */
public class WifiAnswer implements StandInDevice.Answer {

    /** One network that the device holds. */
    public static class Network {
        final int id;
        @NonNull
        public final String ssid;
        @NonNull
        final WifiSecurity security;
        final int level;
        /** False for a hidden network: it is known only once joined. */
        final boolean available;
        public volatile boolean saved;
        public volatile boolean connected;
        @Nullable
        public volatile String password;

        Network(int id, @NonNull String ssid, @NonNull WifiSecurity security, int level, boolean available) {
            this.id = id;
            this.ssid = ssid;
            this.security = security;
            this.level = level;
            this.available = available;
        }
    }

    /** The networks it holds, in the order they were added. */
    @NonNull
    public final List<Network> networks = new CopyOnWriteArrayList<>();

    /** Whether Wi-Fi is allowed on the device. */
    public volatile boolean allowed = true;

    private int nextId;

    @NonNull
    private final SafeList<Packet> connectParts = new SafeList<>();

    @NonNull
    private final StdBlobReceiver hidden = new StdBlobReceiver(Opcode.CONNECT_HIDDEN_RSP.getCode()) {

        /** The network that the join disconnected, or null. */
        @Nullable
        private Network left;

        @NonNull
        @Override
        protected String getTag() {
            return "StandInDevice-WifiHidden";
        }

        @Nullable
        @Override
        protected StdBlobResult onBlob(int id, int seq, @NonNull Blob blob) {
            ConnectHiddenWifiCodec.ConnectHiddenWifiRequest req = ConnectHiddenWifiCodec.decodeReq(blob);
            if (req == null) return StdBlobResult.DECODING_ERROR;
            Network nw = find(req.getFirst());
            if (nw == null) {
                nw = add(req.getFirst(), req.getSecond().isEmpty() ? WifiSecurity.OPEN : WifiSecurity.WPA, 0, false);
            }
            left = join(nw, req.getSecond());
            return ConnectHiddenWifiCodec.encodeRsp(WifiErrorCode.OK);
        }

        @Override
        protected void onResponse(@NonNull byte[] response) {
            send(response);
            if (left != null) sendNetwork(left);
            left = null;
            report();
        }
    };

    @NonNull
    private final StandInDevice device;

    WifiAnswer(@NonNull StandInDevice device) {
        this.device = device;
        device.settings.put(DeviceSetting.WIFI_NW_COUNT, 0);
    }

    /** Adds a network in reach of the device, not saved. */
    @NonNull
    public synchronized Network add(@NonNull String ssid, @NonNull WifiSecurity security, int level) {
        return add(ssid, security, level, true);
    }

    @NonNull
    private synchronized Network add(@NonNull String ssid, @NonNull WifiSecurity security, int level, boolean available) {
        Network nw = new Network(nextId++, ssid, security, level, available);
        networks.add(nw);
        return nw;
    }

    @Nullable
    private Network find(@NonNull String ssid) {
        for (Network nw : networks) {
            if (nw.ssid.equals(ssid)) return nw;
        }
        return null;
    }

    @Nullable
    private Network find(int id) {
        for (Network nw : networks) {
            if (nw.id == id) return nw;
        }
        return null;
    }

    /** Joins a network, as the app or its rider has it do, and saves it; returns the one it left, or null. */
    @Nullable
    public Network join(@NonNull Network nw, @NonNull String password) {
        Network left = null;
        for (Network other : networks) {
            if (other.connected && other != nw) left = other;
            other.connected = false;
        }
        if (!nw.saved || !password.isEmpty()) nw.password = password;
        nw.saved = true;
        nw.connected = true;
        countSaved();
        return left;
    }

    /** Keeps the number of saved networks as the setting the app reads, and tells the app. */
    private void countSaved() {
        int count = 0;
        for (Network nw : networks) {
            if (nw.saved) count++;
        }
        device.settings.put(DeviceSetting.WIFI_NW_COUNT, count);
        device.report(DeviceSetting.WIFI_NW_COUNT);
    }

    @Override
    public void answer(@NonNull StandInDevice device, @NonNull byte[] request) {
        ByteReader r = new ByteReader(request);
        Opcode op = Opcode.fromCode(r.readUnsignedByte());
        if (op == null) op = Opcode.UNKNOWN_OP_CODE;
        switch (op) {
            case WIFI_STATE:
                report();
                break;
            case ALLOW:
                allowed = r.readBoolean();
                send(AllowWifiPacket.encode(allowed));
                report();
                break;
            case START_SCAN:
                send(StartWifiScanPacket.encodeReq(WifiOpStatus.OK));
                if (allowed) {
                    for (Network nw : networks) {
                        if (nw.available || nw.saved) sendNetwork(nw);
                    }
                }
                report();
                break;
            case STOP_SCAN:
                send(StopWifiScanPacket.encodeReq(WifiAckCode.OK));
                break;
            case CONNECT: {
                Packet part = ConnectWifiCodec.decodeReqPart(r);
                if (part == null) break;
                connectParts.add(part);
                if (!part.isLast()) break;
                Blob blob = BlobUtils.decodeBlobFromPackets(connectParts);
                connectParts.clear();
                ConnectWifiCodec.ConnectWifiRequest req = blob != null ? ConnectWifiCodec.decodeReq(blob) : null;
                Network nw = req != null ? find(req.getWifiId()) : null;
                Network left = nw != null ? join(nw, req.getSsid()) : null;
                send(ConnectWifiCodec.encodeRsp(req != null ? req.getWifiId() : 0, 0,
                        nw != null ? WifiErrorCode.OK : WifiErrorCode.NOT_FOUND));
                if (nw != null) sendNetwork(nw);
                if (left != null) sendNetwork(left);
                report();
                break;
            }
            case CONNECT_HIDDEN:
            case CONNECT_HIDDEN_LAST:
                hidden.addRawPacket(r, op == Opcode.CONNECT_HIDDEN_LAST);
                break;
            case FORGET: {
                int id = r.readUnsignedByte();
                Network nw = find(id);
                if (nw != null) {
                    nw.saved = false;
                    nw.connected = false;
                    nw.password = null;
                    if (!nw.available) networks.remove(nw);
                    countSaved();
                }
                send(ForgetWifiPacket.encodeRsp(id, nw != null ? WifiScanResult.OK : WifiScanResult.NOT_FOUND));
                if (nw != null && nw.available) sendNetwork(nw);
                report();
                break;
            }
            default:
                Log2.warn("StandInDevice-Wifi", "answer not answered", op);
                break;
        }
    }

    /** Sends the status, then the current network's name. */
    private void report() {
        Network current = null;
        for (Network nw : networks) {
            if (nw.connected) current = nw;
        }
        int connState = current != null ? NetworkStateCodes.CONNECTED : NetworkStateCodes.DISCONNECTED;
        send(new WifiStatusResponse(allowed, 0, connState, allowed, current != null ? current.level : 0).encodeRsp());
        if (current != null) send(name(255, current.ssid));
    }

    private void sendNetwork(@NonNull Network nw) {
        send(new WifiNetworkDataResponse(nw.id, nw.connected, nw.saved, nw.available, false, nw.security,
                new byte[]{2, 0, 0, 0, 0, (byte) nw.id}, nw.level).encodeRsp());
        send(name(nw.id, nw.ssid));
    }

    @NonNull
    private static byte[] name(int id, @NonNull String ssid) {
        return new WifiNetworkNameResponse(id, ssid).encodeRsp(WifiNetworkNamePacket.MAX_SSID_LENGTH + 3);
    }

    private void send(@NonNull byte[] bytes) {
        device.send(CharacteristicTypes.BWIFI, bytes);
    }
}
