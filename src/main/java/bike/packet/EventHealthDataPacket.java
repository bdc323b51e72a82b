package bike.packet;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.device.api.GearControl;

import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeShifterVariant;

/**
 * Health data event packet, carrying one value for each of the shifters 1-3.
 */
public class EventHealthDataPacket extends EventPacket implements GearControl.GearStatusCode {
    
    private final int shifter1;
    private final int shifter2;
    private final int shifter3;
    
    /**
     * Reads exactly three unsigned bytes in shifter order 1, 2, 3, so each value is 0-255. The
     * reader must already be past the type and event code bytes.
     */
    protected EventHealthDataPacket(@EventCodes.EventCodeDef int eventCode, @NonNull ByteReader br) {
        super(312, eventCode);
        
        this.shifter1 = br.readUnsignedByte();
        this.shifter2 = br.readUnsignedByte();
        this.shifter3 = br.readUnsignedByte();
    }
    
    /**
     * Get the value for a specific shifter (1-3)
     * @param shifterNumber which shifter
     * @return shifter value OR 0xFFFF if the shifter number is invalid
     */
    @Override
    public int mapIndex(int shifterNumber) {
        // Shifter numbers start at 1. Any other number, including 0, gives 0xFFFF, which no value
        // read from a single byte can equal.
        switch (shifterNumber) {
            case 1:  return shifter1;
            case 2:  return shifter2;
            case 3:  return shifter3;
            default: return 0xFFFF;
        }
    }

    //-------------------------------------------------------------------------------------------------
    
    @Override
    @NonNull
    public String toString() {
        return "BCPE_HealthDataPacket"
                + " [1: " + CruxMelnomexBikeShifterVariant.toString(shifter1)
                + " 2: "  + CruxMelnomexBikeShifterVariant.toString(shifter2)
                + " 3: "  + CruxMelnomexBikeShifterVariant.toString(shifter3)
                + "]";
    }
}
