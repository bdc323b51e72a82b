/*
 * Decodes a capabilities page. The constructor skips four leading bytes, then reads a 16-bit
 * maximum resistance and a byte of capability bits into fields that the getters expose. toString
 * prints none of these values.
 */
package ant.fec.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.ByteReader;

public class CapabilitiesPacket extends FecPacket {

    private boolean basicResistanceSupported = false;
    private boolean targetPowerSupported = false;
    private boolean simulationSupported = false;

    @Nullable
    private Integer maxResistance;

    protected CapabilitiesPacket(@NonNull ByteReader br) {
        // Passes 239 to the parent as the packet id.
        super(239);

        br.readUnsignedByte();

        br.readUnsignedByte();

        br.readUnsignedByte();

        br.readUnsignedByte();

        // 0xFFFF means not reported and leaves maxResistance null; any other value is stored raw.
        int value = br.readUnsignedShort();
        if (value != 0xFFFF){
            maxResistance = value;
        }

        // Bits 0, 1 and 2 flag basic resistance, target power and simulation. Example: 0x05
        // enables basic resistance and simulation only.
        int bits = br.readUnsignedByte();
        basicResistanceSupported = (bits & 0x01) == 0x01;
        targetPowerSupported = (bits & 0x02) == 0x02;
        simulationSupported = (bits & 0x04) == 0x04;
    }

    public boolean isBasicResistanceSupported() {
        return basicResistanceSupported;
    }

    public boolean isSimulationSupported() {
        return simulationSupported;
    }

    public boolean isTargetPowerSupported() {
        return targetPowerSupported;
    }

    @Nullable
    public Integer getMaxResistance() {
        return maxResistance;
    }

    @NonNull
    @Override
    public String toString() {
        return "FECCapabilitiesPacket []";
    }
}
