package device.protocol.dcpr;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;

/**
 * Command sent to play a sound on the device.
 */
public class PlaySoundPacket extends Packet {

    private final int binaryKey;
    private final int source;

    /**
     * A success response carries the key at byte 2 and the source at byte 3. A failure leaves both
     * at 0.
     */
    public PlaySoundPacket(byte[] data, RspCode rspCode) {
        super(83, rspCode);

        int binaryKey = 0;
        int source = 0;
        if (isSuccess()) {
            binaryKey = ByteUtils.unsignedByte(data[2]);
            source = ByteUtils.unsignedByte(data[3]);
        }
        this.binaryKey = binaryKey;
        this.source = source;
    }

    /**
     * Encodes the play command.
     *
     * @param binaryKey The binary key for the audio element to play.
     * @param source    the source of the audio
     * @param options   the last byte of the command
     * @return the encoded packet data
     */
    public static byte[] encodePlay(int binaryKey, int source, int options) {
        // The request has no response-code slot, so key, source and options fill bytes 1 to 3.
        // Each keeps only its low byte, so key 260 is sent as 4.
        byte b0 = DcpOpCode.PLAY_SOUND.getCode();
        byte b1 = (byte) binaryKey;
        byte b2 = (byte) source;
        byte b3 = (byte) options;

        return new byte[]{b0, b1, b2, b3};
    }

    public int getBinaryKey() {
        return binaryKey;
    }

    public int getSource() {
        return source;
    }

    @NonNull
    @Override
    public String toString() {
        return "DCPR_PlaySoundPacket" +
                " [binaryKey=" + binaryKey +
                ", source=" + source +
                ", getRspCode()=" + getRspCode() +
                "]";
    }

}
