package app.device;

import com.garmin.fit.CRC;

/**
 * The CRC-16 of FIT headers and files.
 */
public class FitCrc {

    /**
     * The CRC after one more byte.
     */
    public static int update(int crc, byte value) {
        return CRC.get16(crc, value);
    }
}
