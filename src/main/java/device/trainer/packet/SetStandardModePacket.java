/*
 * Encodes a standard-mode request that carries a one-byte level, and decodes the reply, in which
 * the level byte is optional.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

public class SetStandardModePacket extends CpmPacket {
    /**
     * Level echoed in the reply, or -1 when the reply had no level byte; hasLevel tests for this.
     */
    private final int level;

    public SetStandardModePacket(ResponseCode rspCode,ByteReader reader) {
        super(64, rspCode);

        // optional level
        if(reader.remaining() > 0) {
            level = reader.readUnsignedByte();
        } else {
            level = -1;
        }
    }

    @NonNull
    public static byte[] encode(int level) {
        // The level is cast to a single byte, so only values 0 to 255 are sent unchanged.
        return new byte[] {
            Opcode.TRAINER_SET_STANDARD_MODE.getCode(),   //1 reqType
            (byte)level
    };
    }

    public int getLevel() {
        return level;
    }

    public boolean hasLevel() {
        return level >= 0;
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_SetModeStdPacket [" +
                "level=" + level +
                ", getRspCode()=" + getResponseCode2() +
                "]";
    }
}
