/*
 * Encodes and decodes the visible-network connect exchange. The request is an SSID followed by a
 * terminating zero, split into packets that all carry the CONNECT opcode. The response is three
 * single bytes giving the network id, an extra value and a WifiErrorCode. On the receiving side
 * decodeReqPart validates each incoming packet and decodeReq turns the reassembled blob into a
 * request; on the sending side encodeRsp produces the reply that decodeRsp parses after
 * WifiPacket.decode has read the opcode.
 */
package wifi.protocol;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;
import app.transport.blob.Blob;
import app.transport.blob.BlobUtils;
import app.transport.blob.Packet;
import app.util2.SafeList;
import wifi.protocol.WifiPacket.Opcode;
import app.bolt.transfer.WifiControl.WifiErrorCode;

public abstract class ConnectWifiCodec {

    private final static PrefixLogger LOG = new PrefixLogger("BConnectWifiPacket");

    /**
     * The blob id becomes the request's wifiId, so a blob without one is rejected. The SSID bytes
     * are decoded with the platform default charset, the same charset the getBytes call in
     * encodeReq uses.
     */
    @Nullable public static ConnectWifiRequest decodeReq(@NonNull Blob blob) {
        final Integer id = blob.getId();
        if (id == null) {
            LOG.error("decodeReq missing ID");
            return null;
        }
        final String ssid = new String(blob.getData());
        return new ConnectWifiRequest(id, ssid);
    }

    /**
     * Checks one incoming request packet: BlobUtils decodes it, and a packet that fails to decode
     * or lacks an id yields null, since decodeReq cannot build a request without an id.
     */
    @Nullable public static Packet decodeReqPart(@NonNull ByteReader byteReader) {
        final Packet packet = BlobUtils.decodeBlobPacketStr(byteReader, true);
        if (packet == null) {
            LOG.error("decodeReqPart decodeNullTerminatedPacket FAILED");
            return null;
        }
        if (packet.getId() == null) {
            LOG.error("decodeReqPart missing ID");
            return null;
        }
        return packet;
    }

    @Nullable
    public static ConnectWifiResponse decodeRsp(@NonNull ByteReader byteReader) {
        try {
            // Reads the fields in the order encodeRsp writes them, one unsigned byte each, so
            // every value is in 0..255; a short buffer throws, which is logged and returns null.
            final int wifiId = byteReader.readUnsignedByte();
            final int extra = byteReader.readUnsignedByte();
            final int connectResultCode = byteReader.readUnsignedByte();
            final WifiErrorCode connectResult = WifiErrorCode.fromCode(connectResultCode);
            if (connectResult == null) {
                LOG.error("decodeRsp invalid connectResultCode", connectResultCode);
                return null;
            }
            return new ConnectWifiResponse(wifiId, extra, connectResult);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Both opcode arguments are CONNECT, so the first and the last packets carry the same opcode,
     * unlike the hidden-network request.
     */
    public static SafeList<byte[]> encodeReq(int id, @NonNull String ssid, int maxPacketSize) {
        final Encoder encoder = new Encoder();
        encoder.writeBytes(ssid.getBytes());
        encoder.writeUInt8(0); // terminating zero after the ssid
        final byte[] typeAndData = encoder.toByteArray();

        return BlobUtils.encodeBytesToPackets(typeAndData, id, 0,
                Opcode.CONNECT.getCode(),
                Opcode.CONNECT.getCode(),
                maxPacketSize);
    }

    public static byte[] encodeRsp(int wifiId, int extra, @NonNull WifiErrorCode connectResult) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(Opcode.CONNECT.getCode());
        // The byte cast keeps only the low eight bits of wifiId before it is written.
        encoder.writeUInt8((byte) wifiId);
        encoder.writeUInt8(extra);
        encoder.writeUInt8(connectResult.getCode());
        return encoder.toByteArray();
    }


    public static class ConnectWifiRequest {
        private final int wifiId;
        @NonNull
        private final String ssid;

        public ConnectWifiRequest(int wifiId, @NonNull String ssid) {
            this.wifiId = wifiId;
            this.ssid = ssid;
        }

        @NonNull
        public String getSsid() {
            return ssid;
        }

        public int getWifiId() {
            return wifiId;
        }

        @Override
        public String toString() {
            return "BConnectWifiPacket.Req" +
                    " [wifiId=" + wifiId +
                    ']';
        }
    }

    public static class ConnectWifiResponse extends WifiPacket {
        private final int wifiId;
        private final int extra;
        @NonNull
        private final WifiErrorCode result;

        public int getWifiId() {
            return wifiId;
        }

        public int getExtra() {
            return extra;
        }

        @Override
        @NonNull
        public String toString() {
            return "BConnectWifiPacket.Rsp" +
                    " [wifiId=" + wifiId +
                    ", result=" + result +
                    ']';
        }

        @NonNull
        public WifiErrorCode getResult() {
            return result;
        }

        private ConnectWifiResponse(int wifiId, int extra, @NonNull WifiErrorCode result) {
            super(149);
            this.wifiId = wifiId;
            this.extra = extra;
            this.result = result;
        }
    }
}
