/*
 * Decodes a spindown result from a payload of three little-endian unsigned 16-bit fields: period,
 * temperature and a raw offset value.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;

public class SpindownResultPacket extends TrainerPacket {
    private final int offset;
    private final float temp;
    private final float time;

    public SpindownResultPacket(byte[] bytes) {
        super(49);

        // Needs at least six bytes; a shorter array throws ArrayIndexOutOfBoundsException.
        int fixedPeriod = ByteUtils.unsignedShortLE(bytes[0], bytes[1]);
        int fixedTemp = ByteUtils.unsignedShortLE(bytes[2], bytes[3]);
        int fixedValue = ByteUtils.unsignedShortLE(bytes[4], bytes[5]);

        // The period is divided by 1000 and the temperature by 100 with 300 subtracted, so a raw
        // 32500 gives 325.0 - 300 = 25.0.
        time = (float)(fixedPeriod / 1000.0);
        temp = (float)((float)(fixedTemp / 100.0) - 300.0);
        offset = fixedValue;
    }

    public float getTemp() {
        return temp;
    }

    public float getTime() {
        return time;
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPW_SpindownResultPacket [" +
                "offset=" +this.offset+
                ", temp=" +this.temp+
                ", time=" +this.time+
                "]";
    }

    public int getOffset() {
        return offset;
    }
}
