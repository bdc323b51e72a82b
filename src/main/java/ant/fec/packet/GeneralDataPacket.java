/*
 * Decodes a general data page. It reads, in order, an equipment type, an elapsed-time counter, a
 * distance counter, speed and heart rate. An equipment-type code with no EquipmentType constant
 * makes the constructor throw, and FecPacket.create turns that into null. Speed and heart rate are
 * null when their all-ones marker is sent.
 */
package ant.fec.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.ByteReader;
import app.packet.Packet;

public class GeneralDataPacket extends FecPacket {

    @NonNull
    private final EquipmentType equipmentType;
    private final int elapsedTime;
    private final int distance;
    @Nullable
    private final Double speed;
    @Nullable
    private final Integer heartRate;

    protected GeneralDataPacket(@NonNull final ByteReader br)
            throws Packet.PacketException {

        // Passes 235 to the parent as the packet id.
        super(235);

        int equipmentTypeCode = br.readUnsignedByte();

        EquipmentType equipmentType = EquipmentType.fromCode(equipmentTypeCode);

        // Example: code 0x11 has no EquipmentType constant, so a page carrying it throws here and
        // no packet is built.
        if (equipmentType == null) {
            throw new Packet.PacketException("FECGeneralDataPacket Invalid fecEquipmentTypeCode " + equipmentTypeCode);
        }

        this.equipmentType = equipmentType;
        // Raw one-byte counter that wraps after 255. toString shows it divided by 4 as seconds.
        elapsedTime = br.readUnsignedByte();
        distance = br.readUnsignedByte(); // overflows after 256m
        // The value is in thousandths, so 2500 becomes 2.5, which toString labels mps; 0xFFFF
        // means not available.
        int value = br.readUnsignedShort();
        if (value != 0xFFFF) {
            speed = value / 1000.0;
        } else {
            speed = null;
        }
        // 0xFF means no heart rate; any other value is kept as is and shown as bpm.
        value = br.readUnsignedByte();
        if (value != 0xFF) {
            heartRate = value;
        } else {
            heartRate = null;
        }
    }

    /**
     * Returns the raw counter, not the seconds value that toString prints.
     */
    public int getElapsedTime() {
        return elapsedTime;
    }

    @NonNull
    public EquipmentType getEquipmentType() {
        return equipmentType;
    }

    @Nullable
    public Integer getHeartRate() {
        return heartRate;
    }

    @Nullable
    public Double getSpeed() {
        return speed;
    }

    @NonNull
    @Override
    public String toString() {
        return "FECGeneralDataPacket ["
                + equipmentType + " "
                + (elapsedTime / 4.0) + "sec "
                + distance + "m "
                + speed + "mps "
                + heartRate + "bpm"
                + "]";
    }

    public int getDistance() {
        return distance;
    }
}
