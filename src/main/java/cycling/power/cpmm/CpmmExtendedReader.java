/*
 * Parses an extended power measurement record. It reads a 16-bit flags word, a signed power value,
 * then up to ten optional groups in fixed order. Each group is read only when its flag bit is set.
 * Unlike the basic reader, bits 1 and 3 here are modifiers: they carry the balance side and the
 * torque source rather than marking a field as present. Flag bits 12 to 15 are never tested.
 */
package cycling.power.cpmm;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.device.api.Drivetrain;

public class CpmmExtendedReader {
    @NonNull
    public static CpmmPacket read(@NonNull ByteReader reader) {
        CpmmPacket packet = new CpmmPacket();

        int flags = reader.readUnsignedShort();
        boolean hasBalance = (flags & 1<<0) > 0;
        boolean balanceLeft = (flags & 1<<1) > 0;
        boolean hasAccumulatedTorque = (flags & 1<<2) > 0;
        boolean torqueFromCrank = (flags & 1<<3) > 0;
        boolean hasWheel = (flags & 1<<4) > 0;
        boolean hasCrank = (flags & 1<<5) > 0;
        boolean hasExtremeForce = (flags & 1<<6) > 0;
        boolean hasExtremeTorque = (flags & 1<<7) > 0;
        boolean hasExtremeAngles = (flags & 1<<8) > 0;
        boolean hasTopDeadSpotAngle = (flags & 1<<9) > 0;
        boolean hasBottomDeadSpotAngle = (flags & 1<<10) > 0;
        boolean hasAccumulatedEnergy = (flags & 1<<11) > 0;

        packet.setPower(reader.readShort());
        if (hasBalance) {
            packet.setBalance(balanceLeft, ((float) reader.readUnsignedByte()) / 2);
        }
        if (hasAccumulatedTorque) {
            // Bit 3 picks the source: set gives CRANK, clear gives WHEEL, so this reader never
            // passes UNKNOWN.
            packet.setTorque32(reader.readUnsignedShort(), torqueFromCrank ? Drivetrain.SpeedSource.CRANK : Drivetrain.SpeedSource.WHEEL);
        }
        if (hasWheel) {
            packet.setWheel(reader.readUnsignedInt32(), reader.readUnsignedShort(), 32000, 2048);
        }
        if (hasCrank) {
            // The crank constants here are 64000 and 1024, while CpmmBasicReader passes 32000 and
            // 2048 for the same call.
            packet.setCrank(reader.readUnsignedShort(), reader.readUnsignedShort(), 64000, 1024);
        }
        if (hasExtremeForce) {
            packet.setExtremeForce(reader.readShort(), reader.readShort());
        }
        if (hasExtremeTorque) {
            // Each raw value is divided by 0x20 (32), so 640 becomes 20.0. The first read goes to
            // max and the second to min.
            packet.setExtremeTorque(((double) reader.readShort() / 0x20), ((double) reader.readShort() / 0x20));
        }
        if (hasExtremeAngles) {
            // low 12 bits hold the maximum angle, the next 12 bits the minimum angle
            long angle = reader.readUnsignedInt24();
            // For example, 0x123456 gives max 0x456 and min 0x123. A 24-bit input shifted right by
            // 12 leaves at most 12 bits, so no mask is needed on the minimum.
            packet.setExtremeAngles((int) (angle & 0x0FFF), (int) (angle >> 12));
        }
        if (hasTopDeadSpotAngle) {
            // Flag bits 9 and 10 feed setForceLimit and setCadenceLimit respectively, each from
            // one unsigned 16-bit read.
            packet.setForceLimit(reader.readUnsignedShort());
        }
        if (hasBottomDeadSpotAngle) {
            packet.setCadenceLimit(reader.readUnsignedShort());
        }
        if (hasAccumulatedEnergy) {
            packet.setEnergy(reader.readUnsignedShort());
        }

        return packet;
    }
}
