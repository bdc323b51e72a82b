package device.protocol.dcpr;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;

/**
 * Command used to set and get the backlight of the device.
 */
public class BacklightPacket extends Packet {

    private final int backlightPercent;

    /**
     * The percentage sits at byte 2, after the op code and response code. A failed response leaves
     * it at 0, so isBacklightOn reports false.
     */
    public BacklightPacket(@NonNull byte data[], @NonNull RspCode rspCode) {
        super(75, rspCode);

        int backlightPercent = 0;
        if (isSuccess()) {
            backlightPercent = ByteUtils.unsignedByte(data[2]);
        }
        this.backlightPercent = backlightPercent;
    }

    /**
     * Encodes the get command.
     *
     * @return the encoded packet data
     */
    public static byte[] encodeGet() {
        byte b0 = DcpOpCode.GET_BACKLIGHT.getCode();
        return new byte[]{b0};
    }

    /**
     * Encodes the set command.
     *
     * @param percent the desired backlight percentage
     * @return the encoded packet data
     */
    public static byte[] encodeSet(int percent) {
        byte b0 = DcpOpCode.SET_BACKLIGHT.getCode();
        // No range check is made. Only the low byte is sent, so 300 goes out as 44.
        byte b1 = (byte) percent;

        return new byte[]{b0, b1};
    }

    public int getBacklightPercent() {
        return backlightPercent;
    }

    /**
     * Any nonzero percentage counts as on.
     */
    public boolean isBacklightOn() {
        return (backlightPercent > 0);
    }

    @NonNull
    @Override
    public String toString() {
        return "DCPR_BacklightPacket [backlightPercent=" + backlightPercent + ", getRspCode()=" + getRspCode() + "]";
    }

}
