/*
 * Decodes a trainer data page. It reads an event count, cadence, a 16-bit accumulated power, a
 * 16-bit word packing instantaneous power with three flag bits, and a byte packing target-power
 * status and equipment state. Cadence is null on its 0xFF marker. Accumulated power is nulled
 * together with instantaneous power when power carries its 0xFFF marker. Unknown status and state
 * codes become null.
 */
package ant.fec.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.ByteReader;

public class TrainerDataPacket extends FecPacket {

    private final int eventCount;

    @Nullable
    private final Integer cadence;

    @Nullable
    private final Integer accumulatedPower;

    @Nullable
    private final Integer power;

    private final boolean powerCalibrated;
    private final boolean resistanceCalibrated;
    private final boolean userConfigured;

    @Nullable
    private final TargetPowerStatus powerStatus;

    @Nullable
    private final EquipmentState state;

    protected TrainerDataPacket(@NonNull ByteReader br) {
        // Passes 238 to the parent as the packet id.
        super(238);

        eventCount = br.readUnsignedByte();
        int value = br.readUnsignedByte();
        if (value != 0xFF) {
            cadence = value;
        } else {
            cadence = null;
        }

        // Read before the power word because fields are consumed in order, even though keeping it
        // depends on that word.
        int accumulatedPowerValue = br.readUnsignedShort();
        value = br.readUnsignedShort();
        // The low 12 bits are instantaneous power, and 0xFFF marks it unavailable, which also
        // discards the accumulated value. Example: 0x30FA gives power 250.
        int _power = value & 0xFFF;
        if (_power != 0xFFF) {
            accumulatedPower = accumulatedPowerValue;
            power = _power;
        } else {
            accumulatedPower = null;
            power = null;
        }
        // The top 4 bits hold the flags: bit 0 is power calibrated, bit 1 resistance calibrated
        // and bit 2 user configured. For 0x30FA this gives 3, so the first two flags are true.
        value = value >> 12;
        powerCalibrated = ((value & 0x01) == 0x01);
        resistanceCalibrated = ((value & 0x02) == 0x02);
        userConfigured = ((value & 0x04) == 0x04);

        // The low nibble is the target-power status and the high nibble the equipment state.
        // Example: 0x31 gives TOO_LOW and IN_USE, while state 0 leaves the state null.
        value = br.readUnsignedByte();
        powerStatus = TargetPowerStatus.fromCode(value & 0xF);
        state = EquipmentState.fromCode(value >> 4);
    }

    @Nullable
    public Integer getCadence() {
        return cadence;
    }

    @Nullable
    public EquipmentState getState() {
        return state;
    }

    @Nullable
    public TargetPowerStatus getPowerStatus() {
        return powerStatus;
    }

    @Nullable
    public Integer getPower() {
        return power;
    }

    public int getEventCount() {
        return eventCount;
    }

    public boolean isPowerCalibrated() {
        return powerCalibrated;
    }

    public boolean isResistanceCalibrated() {
        return resistanceCalibrated;
    }

    public boolean isUserConfigured() {
        return userConfigured;
    }

    @NonNull
    @Override
    public String toString() {
        return "FECSpecificTrainerDataPacket ["
                + "eventCount=" + eventCount
                + " rpm=" + cadence
                + " accumPwr=" + accumulatedPower
                + " pwr=" + power
                + " pwerCal=" + powerCalibrated
                + " resCal=" + resistanceCalibrated
                + " userCfg=" + userConfigured
                + " " + powerStatus
                + " " + state
                + "]";
    }

    @Nullable
    public Integer getAccumulatedPower() {
        return accumulatedPower;
    }
}
