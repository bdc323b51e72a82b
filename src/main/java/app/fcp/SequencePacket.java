/*
 * Carries the single sequence byte of a SEQUENCE frame, taken from the first payload byte after
 * the outer op code.
 */
package app.fcp;

import androidx.annotation.NonNull;

public class SequencePacket extends FcpPacket {

    protected static final byte DEFAULT_FLAG = (byte) 0x00;

    private final byte sequence;

    /**
     * Requires a non-empty array.
     */
    public SequencePacket(@NonNull byte[] data) {
        super(23);
        this.sequence = data[0];
    }

    @Override
    @NonNull
    public String toString() {
        return "FCP_PacketResponsePacket [" +
                "sequence=" + sequence +
                ']';
    }

    public byte getSequence() {
        return sequence;
    }

}
