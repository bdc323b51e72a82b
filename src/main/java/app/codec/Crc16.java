package app.codec;

/**
 * Computes the CRC16 Checksum on the given bytes.
 */
public class Crc16 {

    // Current value of the CRC
    private int crc = 0xFFFF;

    /**
     * Updates the CRC16 value with the given byte value.
     *
     * @param bytes bytes to update crc with
     * @return this crc
     */
    public Crc16 update(byte[] bytes) {

        // Bytes are folded in one at a time, in the bit-by-bit form of the 0x1021 polynomial,
        // starting from 0xFFFF; an empty array leaves 0xFFFF.
        for (byte b : bytes) {
            // Masking stops a negative byte's sign extension from setting the high bits of the
            // CRC.
            int crcb = b & 0xFF;

            crc = (((crc << 8) | (crc >>> 8)) & 0xFFFF);
            crc ^= crcb;
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }

        return this;
    }

    /**
     * Returns the CRC value.
     */
    public int getCrc() {
        return crc & 0xFFFF;
    }

}
