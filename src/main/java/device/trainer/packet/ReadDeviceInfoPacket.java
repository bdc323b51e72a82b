/*
 * Response packet of type 90 that reads a 32-bit serial number and a 16-bit antId, exposing them
 * through the Sample interface.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.device.api.Sample;

public class ReadDeviceInfoPacket extends CpmPacket implements Sample {
    private final long serialNumber;
    private final int antId;

    public ReadDeviceInfoPacket(@NonNull ResponseCode responseCode, @NonNull ByteReader reader) {
        super(90, responseCode);
        this.serialNumber = reader.readUnsignedInt32();
        this.antId = reader.readUnsignedShort();
    }

    @NonNull
    public static byte[] encodeRequest(int currentAntId) {
        byte c = Opcode.READ_DEVICE_INFO.getCode();
        // The current id is sent low byte first: 0x1234 gives 0x34 then 0x12, and bits above 16
        // are dropped.
        return new byte[] { c, (byte)currentAntId, (byte)(currentAntId >> 8) };
    }

    /**
     * Sample's duration slot carries the serial number here, not a time.
     */
    @Override
    public long getDuration() {
        return serialNumber;
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_ReadDeviceInfoPacket [serialNumber=" + serialNumber + ", antId=" + antId + "]";
    }

    /**
     * Sample's value slot carries antId.
     */
    @Override
    public int getValue() {
        return antId;
    }
}
