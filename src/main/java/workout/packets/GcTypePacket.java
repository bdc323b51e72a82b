/*
 * Maps a one-byte equipment code to an EquipmentType and wraps it. decode returns null when
 * fromCode finds no match, so a null result means an unknown code rather than a read failure. The
 * constructor accepts only a type that is already known.
 */
package workout.packets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;

import app.device.machine.EquipmentControl;

import app.packet.Packet;

public class GcTypePacket extends Packet {

    @NonNull
    private final EquipmentControl.EquipmentType type;

    public GcTypePacket(@NonNull EquipmentControl.EquipmentType type) {
        super(174);
        this.type = type;
    }

    @Nullable
    public static GcTypePacket decode(@NonNull ByteReader byteReader) {
        // Unlike the other decoders here, this one catches no exception, so a reader failure
        // propagates to the caller instead of becoming null.
        @Nullable EquipmentControl.EquipmentType type = EquipmentControl.EquipmentType.fromCode(byteReader.readUnsignedByte());
        if (type == null) {
            return null;
        }
        return new GcTypePacket(type);
    }

    @NonNull
    @Override
    public String toString() {
        return "GCTypePacket [typeCode=" + type.toString() + "]";
    }

    @NonNull
    public EquipmentControl.EquipmentType getEquipmentType() {
        return type;
    }
}
