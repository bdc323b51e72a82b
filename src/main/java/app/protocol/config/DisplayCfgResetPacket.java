/*
 * Builds the two-byte display config reset message, a constant leading byte followed by the mode
 * as one unsigned byte, and holds a mode value whose toString renders it through
 * StdBlobStatus.describe.
 */
package app.protocol.config;

import androidx.annotation.NonNull;

import app.codec.Encoder;
import app.transport.blob.StdBlobStatus;

public class DisplayCfgResetPacket extends ConfigPacket {

    private final int mode;

    protected DisplayCfgResetPacket(int mode) {
        super(188);
        this.mode = mode;
    }

    public static byte[] encode(int mode) {
        Encoder encode = new Encoder();
        encode.writeUInt8(7);
        encode.writeUInt8(mode);
        return encode.toByteArray();
    }

    public int getMode() {
        return mode;
    }

    @Override
    @NonNull
    public String toString() {
        return "BDisplayCfgResetPacket [" + StdBlobStatus.describe(mode) + "]";
    }
}
