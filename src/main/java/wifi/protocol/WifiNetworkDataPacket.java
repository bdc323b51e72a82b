/*
 * Carries one network as a fixed record: a flag byte, an id byte, a six-byte BSSID and a level
 * byte, preceded by the WIFI_NETWORK_DATA opcode when encoded. decodeRsp unpacks the flag bits
 * into booleans and a WifiSecurity value, and WifiNetworkDataResponse.encodeRsp packs them back,
 * so the bit constants must stay the same on both sides. Only the nested response type can
 * subclass the base, whose constructor is private.
 */
package wifi.protocol;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;
import app.bolt.transfer.WifiControl.WifiSecurity;

public abstract class WifiNetworkDataPacket extends WifiPacket {

    /**
     * Each flag is one bit in the first body byte; FLAG_SECURED and FLAG_WEP together encode the
     * security type rather than standing alone.
     */
    private final static byte FLAG_CONNECTED = 0x01;
    private final static byte FLAG_SAVED = 0x02;
    private final static byte FLAG_AVAILABLE = 0x04;
    private final static byte FLAG_AUTH_ERROR = 0x08;
    private final static byte FLAG_SECURED = 0x10;
    private final static byte FLAG_WEP = 0x20;

    @NonNull private final static PrefixLogger LOG = new PrefixLogger("BWifiNetworkDataPacket");

    private WifiNetworkDataPacket() {
        super(147);
    }

    /**
     * Reads the body after the opcode has been consumed, in the order encodeRsp writes it; any
     * read failure is logged and returns null.
     */
    @Nullable
    public static WifiNetworkDataPacket decodeRsp(@NonNull ByteReader byteReader) {
        try {
            final int flags = byteReader.readUnsignedByte();
            final int id = byteReader.readUnsignedByte();
            final byte[] bssid = byteReader.readBytes(6);
            final int level = byteReader.readUnsignedByte();


            // A set bit gives a positive masked value, so the > 0 test is a bit test. For example,
            // flags 0x31 yields connected, secured and WEP, with saved, available and auth error
            // all false.
            final boolean isConnected = (flags & FLAG_CONNECTED) > 0;
            final boolean isSaved = (flags & FLAG_SAVED) > 0;
            final boolean isAvailable = (flags & FLAG_AVAILABLE) > 0;
            final boolean hasAuthError = (flags & FLAG_AUTH_ERROR) > 0;

            final boolean isSecured = (flags & FLAG_SECURED) > 0;
            final boolean isWEP = (flags & FLAG_WEP) > 0;
            // Without FLAG_SECURED the network is OPEN and FLAG_WEP is ignored; with it, FLAG_WEP
            // picks WEP and its absence picks WPA, so the 0x31 example decodes as WEP.
            WifiSecurity securityType = WifiSecurity.OPEN;
            if (isSecured) {
                securityType = isWEP ? WifiSecurity.WEP : WifiSecurity.WPA;
            }



            // Checked here so that a short BSSID gives null instead of the AssertionError the
            // constructor throws.
            if (bssid.length != 6) {
                LOG.error("decodeRsp bssid must be length 6");
                return null;
            }
            return new WifiNetworkDataResponse(id, isConnected, isSaved, isAvailable, hasAuthError, securityType, bssid, level);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Immutable apart from the BSSID array, which is stored and returned by reference.
     */
    public static class WifiNetworkDataResponse extends WifiNetworkDataPacket {

        private final int id;
        private final boolean connected;
        private final boolean saved;
        private final boolean available;
        private final boolean authError;

        @NonNull private final WifiSecurity securityType;
        @NonNull private final byte[] bssid;
        private final int level;

        public WifiNetworkDataResponse(int id,
                                       boolean isConnected,
                                       boolean isSaved,
                                       boolean isAvailable,
                                       boolean hasAuthError,
                                       @NonNull WifiSecurity securityType,
                                       @NonNull byte[] bssid,
                                       int level) {
            // A BSSID of any length other than six is a hard failure. An out-of-range id is only
            // logged and clamped: for example, 300 or -1 both become 255, so the id still fits the
            // single id byte.
            if (bssid.length != 6) {
                throw new AssertionError("bssid must be length 6");
            }
            if (id < 0 || id > 255) {
                LOG.error("BWifiNetworkDataPacket.Rsp id must be between 0 & 0xFF", id);
                id = 255;
            }
            this.id = id;
            this.connected = isConnected;
            this.saved = isSaved;
            this.available = isAvailable;
            this.securityType = securityType;
            this.bssid = bssid;
            this.level = level;
            authError = hasAuthError;
        }

        /**
         * Produces 10 bytes: opcode, flags, id, six BSSID bytes and level. A non-open security
         * type sets FLAG_SECURED, and a WEP type also sets FLAG_WEP, the combination that
         * decodeRsp maps back to WEP.
         */
        @NonNull
        public byte[] encodeRsp() {
            int flags = 0;
            if (connected) {
                flags |= FLAG_CONNECTED;
            }
            if (saved) {
                flags |= FLAG_SAVED;
            }
            if (available) {
                flags |= FLAG_AVAILABLE;
            }
            if (!securityType.isOpen()) {
                flags |= FLAG_SECURED;
            }
            if (securityType.isWep()) {
                flags |= FLAG_WEP;
            }
            if (authError) {
                flags |= FLAG_AUTH_ERROR;
            }
            Encoder encoder = new Encoder();
            encoder.writeUInt8(Opcode.WIFI_NETWORK_DATA.getCode());
            encoder.writeUInt8(flags);
            encoder.writeUInt8(id);
            encoder.writeBytes(bssid);
            encoder.writeUInt8(level);
            return encoder.toByteArray();
        }

        @NonNull
        public byte[] getBssid() {
            return bssid;
        }

        public int getId() {
            return id;
        }

        public int getLevel() {
            return level;
        }

        @NonNull
        public WifiSecurity getSecurityType() {
            return securityType;
        }

        public boolean isAuthError() {
            return authError;
        }

        public boolean isAvailable() {
            return available;
        }

        public boolean isConnected() {
            return connected;
        }

        public boolean isSaved() {
            return saved;
        }

        @Override
        @NonNull
        public String toString() {
            return "BWifiNetworkDataPacket.Rsp" +
                    " [id=" + id +
                    ", bssid=" + Arrays.toString(bssid) +
                    ", isConnected=" + connected +
                    ", isSaved=" + saved +
                    ", isAvailable=" + available +
                    ", hasAuthError=" + authError +
                    ", securityType=" + securityType +
                    ", level=" + level +
                    ']';
        }
    }
}
