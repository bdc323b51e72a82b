/*
 * Mirrors the start-scan packet for stopping a scan: the request is the STOP_SCAN opcode followed
 * by a WifiAckCode, and the reply is one WifiAckCode byte decoded into a StopWifiScanResponse.
 * Only the nested response can extend the base, whose constructor is private.
 */
package wifi.protocol;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.bolt.transfer.WifiControl.WifiAckCode;

public abstract class StopWifiScanPacket extends WifiPacket {

    @NonNull private final static PrefixLogger LOG = new PrefixLogger("BStopWifiScanPacket");

    private StopWifiScanPacket() {
        super(146);
    }

    /**
     * Narrows the opcode to a byte, matching index 0 of the array that encodeReq builds.
     */
    public static byte opcode() {
        return (byte) Opcode.STOP_SCAN.getCode();
    }

    @NonNull
    public static byte[] encodeReq(@NonNull WifiAckCode status) {
        return new byte[] { (byte) Opcode.STOP_SCAN.getCode(), status.getCode() };
    }

    /**
     * Expects the opcode to be read already; a byte that WifiAckCode.fromCode does not know, or an
     * empty buffer, gives null after logging.
     */
    @Nullable
    public static StopWifiScanResponse decodeRsp(@NonNull ByteReader byteReader) {
        try {
            final int resultCode = byteReader.readUnsignedByte();
            final WifiAckCode result = WifiAckCode.fromCode(resultCode);
            if (result == null) {
                LOG.error("decodeRsp invalid resultCode", resultCode);
                return null;
            }
            return new StopWifiScanResponse(result);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    public static class StopWifiScanResponse extends StopWifiScanPacket {
        @NonNull
        private final WifiAckCode result;

        @NonNull
        public WifiAckCode getResult() {
            return result;
        }

        @Override
        @NonNull
        public String toString() {
            return "BStopWifiScanPacket.Rsp" +
                    " [result=" + result +
                    ']';
        }

        private StopWifiScanResponse(@NonNull WifiAckCode result) {
            this.result = result;
        }
    }
}
