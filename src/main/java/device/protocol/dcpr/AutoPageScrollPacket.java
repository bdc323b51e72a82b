package device.protocol.dcpr;

import androidx.annotation.NonNull;

/**
 * Command used to set the auto page scroll interval of the device.
 */
public class AutoPageScrollPacket extends Packet {

    public AutoPageScrollPacket(byte data[], RspCode rspCode) {
        super(81, rspCode);
    }

    /**
     * Encodes the set command.
     *
     * @param autoPageScroll the desired auto page scroll setting anywhere between 0 and 65535 inclusive
     * @return the encoded packet data
     */
    public static byte[] encode(int autoPageScroll) {
        // Values outside 0..0xFFFF throw instead of being cut down to two bytes.
        if (autoPageScroll < 0 || autoPageScroll > 0xFFFF) {
            throw new IllegalArgumentException("arg must be between 0 and 0xFFFF");
        }

        byte b0 = DcpOpCode.SET_AUTO_PAGE_SCROLL.getCode();
        byte b1 = 0;
        // The interval goes little-endian after a zero byte. For example, 300 (0x012C) is sent as
        // 0x2C then 0x01.
        byte b2 = (byte) (autoPageScroll);
        byte b3 = (byte) (autoPageScroll >> 8);

        return new byte[]{b0, b1, b2, b3};
    }

    @NonNull
    @Override
    public String toString() {
        return "DCPR_AutoPageScrollPacket [getRspCode()=" + getRspCode() + "]";
    }
}
