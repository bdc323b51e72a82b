package device.protocol.dcpr;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;

/**
 * Command used to set and get the current page index of the device.
 */
public class PageIndexPacket extends Packet {

    private final int pageIndex;

    /**
     * index is the position of the page byte in data, and parse passes 2. A failure leaves 0,
     * which looks the same as page 0, so check isSuccess.
     */
    public PageIndexPacket(byte[] data, int index, RspCode rspCode) {
        super(78, rspCode);
        int pageIndex = 0;
        if (isSuccess()) {
            pageIndex = ByteUtils.unsignedByte(data[index]);
        }
        this.pageIndex = pageIndex;
    }

    /**
     * Encodes the get command.
     *
     * @return the encoded packet data
     */
    public static byte[] encodeGet() {
        byte b0 = DcpOpCode.GET_PAGE.getCode();
        return new byte[]{b0};
    }

    /**
     * Encodes the set command.
     *
     * @param pageIndex the new page index that should be displayed by the device
     * @return the encoded packet data
     */
    public static byte[] encodeSet(int pageIndex) {
        byte b0 = DcpOpCode.SET_PAGE.getCode();
        // Only the low byte is sent. The trailing zero is the position byte, so this equals
        // encodeSetWithIndex(pageIndex, 0).
        byte b1 = (byte) pageIndex;
        byte b2 = 0;

        return new byte[]{b0, b1, b2};
    }

    /**
     * Encodes the set command with a position.
     *
     * @param pageIndex the new page index that should be displayed by the device
     * @param position the position byte sent after the page index
     * @return the encoded packet data
     */
    public static byte[] encodeSetWithIndex(int pageIndex, int position) {
        // Same layout as encodeSet, with the caller's position in byte 2, cut to one byte.
        final byte b0 = DcpOpCode.SET_PAGE.getCode();
        final byte b1 = (byte) pageIndex;
        final byte b2 = (byte) position;

        return new byte[]{b0, b1, b2};
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @NonNull
    @Override
    public String toString() {
        return "DCPR_PageIndexPacket [pageIndex=" + pageIndex + ", getRspCode()=" + getRspCode() + "]";
    }

}
