/*
 * Sends a network's SSID paired with its id byte under the WIFI_NETWORK_NAME opcode. decodeRsp
 * reads the id and the string after the opcode, and WifiNetworkNameResponse.encodeRsp writes them
 * back, shortening the name to fit the given mtu.
 */
package wifi.protocol;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;

public abstract class WifiNetworkNamePacket extends WifiPacket {

    public final static int MAX_SSID_LENGTH = 255;

    @NonNull private final static PrefixLogger LOG = new PrefixLogger("BWifiNetworkNamePacket");

    private WifiNetworkNamePacket() {
        super(151);
    }

    @Nullable
    public static WifiNetworkNamePacket decodeRsp(@NonNull ByteReader byteReader) {
        try {
            int id = byteReader.readUnsignedByte();
            String ssid = byteReader.readString();
            return new WifiNetworkNameResponse(id, ssid);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
        }
        return null;
    }


    public static class WifiNetworkNameResponse extends WifiNetworkNamePacket {
        private final int id;
        @NonNull private final String ssid;

        public WifiNetworkNameResponse(int id, @NonNull String ssid) {
            this.id = id;
            this.ssid = ssid;
        }

        /**
         * Cuts the SSID to min(mtu - 3, 255) characters: an mtu of 23 allows 20 and an mtu of 300
         * allows 255. The limit counts characters, not encoded bytes. Any mtu below 3 makes the
         * limit negative, so substring throws even for an empty SSID.
         */
        @NonNull
        public byte[] encodeRsp(int mtu) {
            final int maxSsidChars = Math.min(mtu - 3, MAX_SSID_LENGTH);
            String ssid = this.ssid;
            if (ssid.length() > maxSsidChars) {
                ssid = ssid.substring(0, maxSsidChars);
            }
            final Encoder encoder = new Encoder();
            encoder.writeUInt8(Opcode.WIFI_NETWORK_NAME.getCode());
            encoder.writeUInt8(id);
            encoder.writeString(ssid);
            return encoder.toByteArray();
        }

        public int getId() {
            return id;
        }

        @NonNull
        public String getSsid() {
            return ssid;
        }

        @Override
        @NonNull
        public String toString() {
            return "BWifiNetworkNamePacket.Rsp" +
                    " [id=" + id +
                    ", ssid=" + ssid +
                    ']';
        }
    }
}
