/*
 * Carries a Wi-Fi status snapshot as a four-byte body after the WIFI_STATE opcode: a flag byte
 * holding the scanning and allowed bits, then the hardware state, connection state and level
 * bytes. decodeRsp turns the body into a WifiStatusResponse, and its encodeRsp writes the same
 * layout back, so both must keep the field order and bit values in step.
 */
package wifi.protocol;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;

public abstract class WifiStatusPacket extends WifiPacket {

    /**
     * Only these two bits of the flag byte carry meaning; other bits are dropped on decode and
     * never set on encode.
     */
    private final static int FLAG_SCANNING = 0x01;
    private final static int FLAG_ALLOWED = 0x02;

    @NonNull private final static PrefixLogger LOG = new PrefixLogger("BWifiStatusPacket");

    private WifiStatusPacket() {
        super(148);
    }

    public static byte opcode() {
        return (byte) Opcode.WIFI_STATE.getCode();
    }

    /**
     * Reads the four bytes in encodeRsp's order: flags 0x03 gives allowed and scanning, and 0x02
     * gives allowed only. hwState and connState are kept as raw numbers, and a short buffer is
     * logged and gives null.
     */
    @Nullable public static WifiStatusPacket decodeRsp(@NonNull ByteReader byteReader) {
        try {
            final int flags = byteReader.readUnsignedByte();
            final int hwState = byteReader.readUnsignedByte();
            final int connState = byteReader.readUnsignedByte();
            final int level = byteReader.readUnsignedByte();

            final boolean isAllowed = (flags & FLAG_ALLOWED) > 0;
            final boolean isScanning = (flags & FLAG_SCANNING) > 0;
            return new WifiStatusResponse(isAllowed, hwState, connState, isScanning, level);
        } catch (Exception e) {
            LOG.error("decode Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    public static class WifiStatusResponse extends WifiStatusPacket {

        private final boolean allowed;
        private final int hwState;
        private final int connState;
        private final boolean scanning;
        private final int level;

        public WifiStatusResponse(boolean allowed, int hwState, int connState, boolean scanning, int level) {
            this.allowed = allowed;
            this.hwState = hwState;
            this.connState = connState;
            this.scanning = scanning;
            this.level = level;
        }

        /**
         * Produces five bytes: opcode, flags, hwState, connState and level. Each int is written
         * with writeUInt8, so values must lie in 0..255 to read back unchanged.
         */
        @NonNull
        public byte[] encodeRsp() {
            int flags = 0;
            if (scanning) {
                flags |= FLAG_SCANNING;
            }
            if (allowed) {
                flags |= FLAG_ALLOWED;
            }
            Encoder encoder = new Encoder();
            encoder.writeUInt8(Opcode.WIFI_STATE.getCode());
            encoder.writeUInt8(flags);
            encoder.writeUInt8(hwState);
            encoder.writeUInt8(connState);
            encoder.writeUInt8(level);
            return encoder.toByteArray();
        }

        public int getConnState() {
            return connState;
        }

        public int getHwState() {
            return hwState;
        }

        public boolean isAllowed() {
            return allowed;
        }

        public boolean isScanning() {
            return scanning;
        }

        public int getLevel() {
            return level;
        }

        @Override
        @NonNull
        public String toString() {
            return "BWifiStatusPacket.Rsp" +
                    " [allowed=" + allowed +
                    " connState=" + connState +
                    " hwState=" + hwState +
                    " scanning=" + scanning +
                    " level=" + level +
                    ']';
        }
    }
}
