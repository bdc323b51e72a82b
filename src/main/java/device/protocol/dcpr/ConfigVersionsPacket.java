/*
 * Parses a response listing configuration version numbers and encodes the one-byte request for it.
 * On success, the byte at index 2 gives the count and each following byte is one unsigned version.
 * On failure, the list is empty. Callers read one entry by index, the count, or a copy of the
 * whole array.
 */
package device.protocol.dcpr;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;

import java.util.Arrays;

/**
 * Command used to get the version numbers of the device configurations.
 */
public class ConfigVersionsPacket extends Packet {

    private final int[] versions;

    public ConfigVersionsPacket(byte[] data, RspCode rspCode) {
        super(80, rspCode);
        if (isSuccess()) {
            // Bytes 0 and 1 hold the op code and response code, so the payload starts at index 2.
            // For example, {op, 1, 2, 5, 7} gives a count of 2 and versions [5, 7]. The count can
            // reach 255, so the buffer needs count + 3 bytes.
            int count = ByteUtils.unsignedByte(data[2]);
            versions = new int[count];
            for (int i = 0; i < count; i++) {
                int bufIndex = i + 3;
                versions[i] = ByteUtils.unsignedByte(data[bufIndex]);
            }
        } else {
            // An empty array keeps getVersionCount at 0 and getVersions non-null after a failed
            // response.
            versions = new int[0];
        }
    }

    /**
     * Encodes the get command.
     *
     * @return the encoded packet data
     */
    public static byte[] encodeGet() {
        byte b0 = DcpOpCode.GET_CONFIG_VERSIONS.getCode();
        return new byte[]{b0};
    }

    public int getVersion(int index) {
        // The index must be below getVersionCount, or the array access throws.
        return versions[index];
    }

    public int[] getVersions() {
        // Returns a new array, so callers cannot change the stored versions.
        return Arrays.copyOf(versions, versions.length);
    }

    public int getVersionCount() {
        return versions.length;
    }

    @NonNull
    @Override
    public String toString() {
        return "DCPR_ConfigVersionsPacket [" +
                "versions=" + Arrays.toString(versions) +
                ", getRspCode()=" + getRspCode() +
                "]";
    }

}
