package device.protocol.dcpr;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;

/**
 * Command used to set and get the color inversion of the device.
 */
public class InvertedPacket extends Packet {

    private final int inverted;

    /**
     * Byte 2 holds the inversion value. A failed response leaves 0, which reads as not inverted.
     */
    public InvertedPacket(@NonNull byte data[], @NonNull RspCode rspCode) {
        super(79, rspCode);
        int inverted = 0;
        if (isSuccess()) {
            inverted = ByteUtils.unsignedByte(data[2]);
        }
        this.inverted = inverted;
    }

    /**
     * Encodes the get command.
     *
     * @return the encoded packet data
     */
    public static byte[] encodeGet() {
        byte b0 = DcpOpCode.GET_COLOR_INVERTED.getCode();
        return new byte[]{b0};
    }

    /**
     * Encodes the set command.
     *
     * @param inverted whether or not the device color should be inverted
     * @return the encoded packet data
     */
    public static byte[] encodeSet(boolean inverted) {
        byte b0 = DcpOpCode.SET_COLOR_INVERTED.getCode();
        // True is sent as 1, the only value isInverted accepts.
        byte b1 = (byte) (inverted ? 1 : 0);

        return new byte[]{b0, b1};
    }

    public int getInverted() {
        return inverted;
    }

    /**
     * Only exactly 1 counts as inverted. Other nonzero bytes read back false here but stay visible
     * through getInverted.
     */
    public boolean isInverted() {
        return inverted == 1;
    }

    @NonNull
    @Override
    public String toString() {
        return "DCPR_InvertedPacket [inverted=" + inverted + ", getRspCode()=" + getRspCode() + "]";
    }

}
