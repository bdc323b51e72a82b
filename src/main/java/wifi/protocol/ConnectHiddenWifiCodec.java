/*
 * Splits a hidden-network connect request, two null-terminated strings, into transport packets and
 * rebuilds it from a reassembled blob; the reply travels as a standard blob response whose custom
 * bytes carry one result code. Requests go out through BlobUtils.encodeBytesToPackets and are read
 * back with decodeReq. Replies are built by encodeRsp and parsed by decodeRsp after
 * WifiPacket.decode has consumed the CONNECT_HIDDEN_RSP opcode. The class is abstract and has only
 * static methods; the nested request and response types carry the decoded values.
 */
package wifi.protocol;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;
import app.transport.blob.Blob;
import app.transport.blob.BlobUtils;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobResult;
import app.transport.blob.StdBlobRsp;
import app.transport.blob.StdBlobStatus;
import app.bolt.transfer.WifiControl.WifiErrorCode;
import app.util2.SafeList;
import wifi.protocol.WifiPacket.Opcode;

public abstract class ConnectHiddenWifiCodec {

    private final static PrefixLogger LOG = new PrefixLogger("BConnectHiddenWifiCodec");

    /**
     * Reads the two strings in the order encodeReq wrote them; a missing terminator or short data
     * raises inside the reader, which is logged and turned into null.
     */
    @Nullable public static ConnectHiddenWifiRequest decodeReq(@NonNull Blob blob) {
        try {
            ByteReader byteReader = new ByteReader(blob.getData());

            String first = byteReader.readNullTerminatedString();
            String second = byteReader.readNullTerminatedString();
            return new ConnectHiddenWifiRequest(first, second);
        } catch (Exception e) {
            LOG.error("decodeReq Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the standard blob response first, and only a success status carries the result byte,
     * so any other status returns a response with a null connectResult rather than failing. A
     * result byte that WifiErrorCode.fromCode does not recognise yields null.
     */
    @Nullable
    public static ConnectHiddenWifiResponse decodeRsp(@NonNull ByteReader byteReader) {
        final StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeRsp(byteReader);
        if (stdBlobRsp == null) {
            LOG.error("decodeRsp decodeStdBlobRsp FAILED");
            return null;
        }
        WifiErrorCode connectResult = null;
        if (StdBlobStatus.isSuccess(stdBlobRsp.getStatus())) {
            ByteReader customData = new ByteReader(stdBlobRsp.getCustom());

            final int connectResultCode = customData.readUnsignedByte();
            connectResult = WifiErrorCode.fromCode(connectResultCode);
            if (connectResult == null) {
                LOG.error("decodeRsp invalid connectResultCode", connectResultCode);
                return null;
            }
        }
        return new ConnectHiddenWifiResponse(stdBlobRsp, connectResult);
    }

    /**
     * The payload has no opcode of its own: CONNECT_HIDDEN and CONNECT_HIDDEN_LAST are handed to
     * BlobUtils together with id and maxPacketSize, and the returned list holds the encoded
     * packets.
     */
    @NonNull
    public static SafeList<byte[]> encodeReq(int id,
                                                @NonNull String first,
                                                @NonNull String second,
                                                int maxPacketSize) {
        final Encoder encoder = new Encoder();
        encoder.writeCString(first);
        encoder.writeCString(second);
        final byte[] typeAndData = encoder.toByteArray();

        return BlobUtils.encodeBytesToPackets(typeAndData, id, 0,
                Opcode.CONNECT_HIDDEN.getCode(),
                Opcode.CONNECT_HIDDEN_LAST.getCode(),
                maxPacketSize);
    }

    /**
     * Wraps the single result byte as the custom data of a StdBlobResult, the part that decodeRsp
     * reads back when the status is a success.
     */
    @NonNull
    public static StdBlobResult encodeRsp(@NonNull WifiErrorCode connectResult) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(connectResult.getCode());
        return new StdBlobResult(0, encoder.toByteArray());
    }

    public static class ConnectHiddenWifiRequest {

        @NonNull private final String first;
        @NonNull private final String second;

        public ConnectHiddenWifiRequest(@NonNull String first,
                                        @NonNull String second) {
            this.first = first;
            this.second = second;
        }

        @NonNull
        public String getSecond() {
            return second;
        }

        @NonNull
        public String getFirst() {
            return first;
        }

        @Override
        public String toString() {
            return "BConnectHiddenWifiCodec.Req" +
                    " [" + first + ']';
        }
    }

    /**
     * Holds the full blob response alongside the result, which decodeRsp leaves null when the blob
     * status is not a success.
     */
    public static class ConnectHiddenWifiResponse extends WifiPacket {
        @NonNull private final StdBlobRsp stdBlobRsp;
        @Nullable
        private final WifiErrorCode connectResult;

        public ConnectHiddenWifiResponse(@NonNull StdBlobRsp stdBlobRsp,
                                         @Nullable WifiErrorCode connectResult) {
            super(219);
            this.stdBlobRsp = stdBlobRsp;
            this.connectResult = connectResult;
        }

        @NonNull
        public StdBlobRsp getStdBlobRsp() {
            return stdBlobRsp;
        }

        @Override
        @NonNull
        public String toString() {
            return "BConnectHiddenWifiCodec.Rsp" +
                    " [stdBlobRsp=" + stdBlobRsp +
                    " connectResult=" + connectResult +
                    ']';
        }

        @Nullable
        public WifiErrorCode getConnectResult() {
            return connectResult;
        }
    }
}
