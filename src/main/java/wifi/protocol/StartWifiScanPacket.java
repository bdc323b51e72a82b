/*
 * Builds the two-byte start-scan request, the START_SCAN opcode followed by a WifiOpStatus code,
 * and decodes the one-byte reply into a StartWifiScanResponse. The private base constructor limits
 * subclasses to the nested response type.
 */
package wifi.protocol;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.bolt.transfer.WifiControl.WifiOpStatus;

public abstract class StartWifiScanPacket extends WifiPacket {

    @NonNull private final static PrefixLogger LOG = new PrefixLogger("BStartWifiScanPacket");

    private StartWifiScanPacket() {
        super(145);
    }

    /**
     * Narrows the opcode to a byte, the same form encodeReq puts at index 0.
     */
    public static byte opcode() {
        return (byte) Opcode.START_SCAN.getCode();
    }

    @NonNull
    public static byte[] encodeReq(@NonNull WifiOpStatus status) {
        return new byte[] { (byte) Opcode.START_SCAN.getCode(), status.getCode() };
    }

    /**
     * Runs after the opcode byte has been consumed. The single remaining byte must map through
     * WifiOpStatus.fromCode; an unknown code or a short buffer returns null.
     */
    @Nullable
    public static StartWifiScanResponse decodeRsp(@NonNull ByteReader byteReader) {
        try {
            final int resultCode = byteReader.readUnsignedByte();
            final WifiOpStatus result = WifiOpStatus.fromCode(resultCode);
            if (result == null) {
                LOG.error("decodeRsp invalid resultCode", resultCode);
                return null;
            }
            return new StartWifiScanResponse(result);
        } catch (Exception e) {
            LOG.error("decodeReq Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    public static class StartWifiScanResponse extends StartWifiScanPacket {
        @NonNull
        private final WifiOpStatus result;

        @NonNull
        public WifiOpStatus getResult() {
            return result;
        }

        @Override
        @NonNull
        public String toString() {
            return "BStartWifiScanPacket.Rsp" +
                    " [result=" + result +
                    ']';
        }

        private StartWifiScanResponse(@NonNull WifiOpStatus result) {
            this.result = result;
        }
    }
}
