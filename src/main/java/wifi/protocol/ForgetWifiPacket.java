/*
 * Encodes and decodes the forget-network exchange, in which both directions identify the network
 * by a single id byte and the reply adds a WifiScanResult code. Request and response subclasses
 * share the id stored in the abstract base. Each decoder expects the opcode byte to have been read
 * already, as WifiPacket.decode does for responses.
 */
package wifi.protocol;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;
import app.bolt.transfer.WifiControl;
import app.bolt.transfer.WifiControl.WifiScanResult;

public abstract class ForgetWifiPacket extends WifiPacket {

    @NonNull private final static PrefixLogger LOG = new PrefixLogger("BForgetWifiPacket");

    private final int wifiNetworkId;

    protected ForgetWifiPacket(int wifiNetworkId) {
        super(150);
        this.wifiNetworkId = wifiNetworkId;
    }

    /**
     * Reads the id and then the result code, in the order encodeRsp writes them; an unrecognised
     * code or a short buffer yields null after logging.
     */
    @Nullable
    public static ForgetWifiResponse decodeRsp(@NonNull ByteReader byteReader) {
        try {
            final int wifiNetworkId = byteReader.readUnsignedByte();
            final int resultCode = byteReader.readUnsignedByte();
            final WifiScanResult result = WifiScanResult.fromCode(resultCode);
            if (result == null) {
                LOG.error("decodeRsp invalid resultCode", resultCode);
                return null;
            }
            return new ForgetWifiResponse(wifiNetworkId, result);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Two bytes: the FORGET opcode and then the id, which must fit in 0..255 to come back
     * unchanged through readUnsignedByte.
     */
    public static byte[] encodeReq(int wifiNetworkId) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(Opcode.FORGET.getCode());
        encoder.writeUInt8(wifiNetworkId);
        return encoder.toByteArray();
    }

    /**
     * Writes FORGET, the id and the result code, three bytes in the order decodeRsp reads them
     * after the opcode.
     */
    public static byte[] encodeRsp(int wifiNetworkId, @NonNull WifiScanResult result) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(Opcode.FORGET.getCode());
        encoder.writeUInt8(wifiNetworkId);
        encoder.writeUInt8(result.getCode());
        return encoder.toByteArray();
    }

    /**
     * Reads only the id byte, so the caller must have consumed the FORGET opcode first; a short
     * buffer is logged and gives null.
     */
    @Nullable
    public static ForgetWifiRequest decodeReq(@NonNull ByteReader byteReader) {
        try {
            final int wifiNetworkId = byteReader.readUnsignedByte();
            return new ForgetWifiRequest(wifiNetworkId);
        } catch (Exception e) {
            LOG.error("decodeReq Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    public int getWifiNetworkId() {
        return wifiNetworkId;
    }

    public static class ForgetWifiRequest extends ForgetWifiPacket {

        public ForgetWifiRequest(int wifiNetworkId) {
            super(wifiNetworkId);
        }

        @Override
        @NonNull
        public String toString() {
            return "BForgetWifiPacket.Req" +
                    " [wifiNetworkId=" + getWifiNetworkId() +
                    ']';
        }
    }

    /**
     * Adds the result to the shared id; its private constructor is reached only from code inside
     * ForgetWifiPacket, such as decodeRsp.
     */
    public static class ForgetWifiResponse extends ForgetWifiPacket {
        @NonNull
        private final WifiControl.WifiScanResult result;

        @NonNull
        public WifiScanResult getResult() {
            return result;
        }

        @Override
        @NonNull
        public String toString() {
            return "BForgetWifiPacket.Rsp" +
                    " [wifiNetworkId=" + getWifiNetworkId() +
                    ", result=" + result +
                    ']';
        }

        private ForgetWifiResponse(int wifiNetworkId,
                                   @NonNull WifiScanResult result) {
            super(wifiNetworkId);
            this.result = result;
        }
    }
}
