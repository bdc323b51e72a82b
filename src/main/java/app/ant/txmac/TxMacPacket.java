/*
 * Holds one TxMAC data packet, built either from decoded values or by reading a flag byte and then
 * fields in a fixed order from a ByteReader. Both constructors pass 102 to Packet, and only the
 * first also passes an index and a device id. The three optional fields are kept as nullable
 * Integer, and each getter returns 0 when its field is absent, so callers need the has methods to
 * tell absence from a real zero.
 */
package app.ant.txmac;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.packet.Packet;

/**
 * TxMAC data packet. The gct, tap count and vertical oscillation fields are optional.
 */
public class TxMacPacket extends Packet {

    private final int accelX;
    private final int accelY;
    private final int accelZ;
    private final int motionCount;
    private final int motionCountTime1024;
    @Nullable
    private final Integer gctMs;
    @Nullable
    private final Integer tapCount;
    @Nullable
    private final Integer verticalOsc;

    /**
     * The parameters ax, ay and az go to accelX, accelY and accelZ, and vertOscMm is stored in
     * verticalOsc unchanged.
     */
    public TxMacPacket(long index, long deviceId, int ax, int ay, int az, int motionCount, int motionCountTime1024, @Nullable Integer gctMs, @Nullable Integer tapCount, @Nullable Integer vertOscMm) {
        super(102, index, deviceId);
        this.accelX = ax;
        this.accelY = ay;
        this.accelZ = az;
        this.motionCount = motionCount;
        this.motionCountTime1024 = motionCountTime1024;
        this.gctMs = gctMs;
        this.tapCount = tapCount;
        this.verticalOsc = vertOscMm;
    }

    public TxMacPacket(@NonNull ByteReader buffer) {
        super(102);
        // The reads follow the packet layout: one flag byte, a two-byte motion count time, a
        // one-byte motion count, then three 24-bit acceleration values. Reordering these lines
        // would shift every later field.
        int flags = buffer.readUnsignedByte();
        this.motionCountTime1024 = buffer.readUnsignedShort();
        this.motionCount  = buffer.readUnsignedByte();
        this.accelX = buffer.readUnsignedInt24();
        this.accelY = buffer.readUnsignedInt24();
        this.accelZ = buffer.readUnsignedInt24();

        // optional fields, each present only when its flag bit is set
        if (((flags & 0x01) > 0)) {
            // Each set flag bit consumes its field's bytes in bit order. For flags 0x05 this reads
            // one tap count byte, skips gct and then reads two vertical oscillation bytes.
            tapCount = buffer.readUnsignedByte();
        } else {
            tapCount = null;
        }
        if (((flags & 0x02) > 0)) {
            gctMs = buffer.readUnsignedShort();
        } else {
            gctMs = null;
        }
        if (((flags & 0x04) > 0)) {
            verticalOsc = buffer.readUnsignedShort();
        } else {
            verticalOsc = null;
        }
    }

    public int getAccelX() {
        return accelX;
    }

    public int getAccelY() {
        return accelY;
    }

    public int getAccelZ() {
        return accelZ;
    }

    public int getMotionCount() {
        return motionCount;
    }

    public int getMotionCountTime1024() {
        return motionCountTime1024;
    }

    public int getGctMs() {
        if (gctMs != null) {
            return gctMs.intValue();
        }
        return 0;
    }

    public int getTapCount() {
        if (tapCount != null) {
            return tapCount.intValue();
        }
        return 0;
    }

    public int getVerticalOsc() {
        if (verticalOsc != null) {
            return verticalOsc.intValue();
        }
        return 0;
    }

    public boolean hasGctMs() {
        return gctMs != null;
    }

    public boolean hasTapCount() {
        return tapCount != null;
    }

    public boolean hasVerticalOsc() {
        return verticalOsc != null;
    }

    @NonNull
    @Override
    public String toString() {
        return "TXMAC_Packet [ma_x=" + accelX + ", ma_y=" + accelY + ", ma_z=" + accelZ + ", motionCount=" + motionCount + ", motionCountTime1024=" + motionCountTime1024 + ", gctMs=" + gctMs + ", tapCount=" + tapCount + ", verticalOsc=" + verticalOsc + "]";
    }
}
