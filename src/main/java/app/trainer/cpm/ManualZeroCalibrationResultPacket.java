/*
 * Packet of type 301 that carries one int result and exposes it as value A of a ValueSnapshot.
 * Values B and C are always -1, because the only constructor fixes them, so callers reading the
 * snapshot get just one meaningful slot.
 */
package app.trainer.cpm;

import androidx.annotation.NonNull;

import app.device.api.ValueSource;
import app.packet.Packet;

public class ManualZeroCalibrationResultPacket extends Packet implements ValueSource.ValueSnapshot{

    // ---------------------------------------------------------------------------------------------
    // ManualZeroCalibrationResultPacket
    // ---------------------------------------------------------------------------------------------

    private final int valueA;
    private final int valueB;
    private final int valueC;

    public ManualZeroCalibrationResultPacket(int valueA)
    {
        super(301);
        this.valueA = valueA;
        this.valueB = -1;
        this.valueC = -1;
    }

    @Override
    public int getValueA() { return valueA; }

    @Override
    public int getValueB() { return valueB; }

    /**
     * Zero counts as calibrated; only a negative result, such as -1, reads as not calibrated.
     */
    public boolean isCalibrated() { return valueA >= 0; }

    @Override
    public int getValueC() { return valueC; }

    @Override
    @NonNull public String toString()
    {
        return "ManualZeroCalibrationResultPacket [" + valueA + "]";
    }


}
