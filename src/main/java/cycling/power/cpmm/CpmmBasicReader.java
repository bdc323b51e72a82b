/*
 * Parses a basic power measurement record: a 16-bit flags word, a signed power value, then up to
 * four optional groups read in a fixed order. Each group is read only when its flag bit (0 to 3)
 * is set. The reads must keep this order because the reader is sequential, and a skipped read
 * would shift every later field.
 */
package cycling.power.cpmm;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.device.api.Drivetrain;

public class CpmmBasicReader {
    @NonNull
    public static CpmmPacket read(@NonNull ByteReader reader) {
        CpmmPacket packet = new CpmmPacket();

        int flags = reader.readUnsignedShort();
        boolean hasBalance = (flags & 1<<0) > 0;
        boolean hasAccumulatedTorque = (flags & 1<<1) > 0;
        boolean hasWheel = (flags & 1<<2) > 0;
        boolean hasCrank = (flags & 1<<3) > 0;

        packet.setPower(reader.readShort());
        if (hasBalance) {
            // The raw byte is halved, so 101 becomes 50.5. The side flag is always true in this
            // reader, because the basic flags carry no side bit.
            packet.setBalance(true, ((float) reader.readUnsignedByte()) / 2);
        }
        if (hasAccumulatedTorque) {
            // The torque source is UNKNOWN because no flag here says where the torque came from.
            packet.setTorque32(reader.readUnsignedShort(), Drivetrain.SpeedSource.UNKNOWN);
        }
        if (hasWheel) {
            // The first argument comes from a 32-bit read and the second from a 16-bit read. The
            // constants 32000 and 2048 match what this reader also passes for crank data.
            packet.setWheel(reader.readUnsignedInt32(), reader.readUnsignedShort(), 32000, 2048);
        }
        if (hasCrank) {
            packet.setCrank(reader.readUnsignedShort(), reader.readUnsignedShort(), 32000, 2048);
        }
        return packet;
    }
}
