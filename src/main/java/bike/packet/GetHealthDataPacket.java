/*
 * Holds the bike's reply to a health data read, one value per shifter for three shifters, and
 * exposes the op code that requests it. ResponsePacket.parseResponse builds it for the health read
 * op code after consuming the op code and response code bytes.
 */
package bike.packet;

import androidx.annotation.NonNull;

import app.device.api.GearControl;
import app.codec.ByteReader;

import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeShifterVariant;

/**
 * Get health data Packet
 */
public class GetHealthDataPacket extends ResponsePacket implements GearControl.GearStatusCode {

    private final int shifter1;
    private final int shifter2;
    private final int shifter3;
    
    protected GetHealthDataPacket(@ResponseCodes.ResponseCodeDef int responseCode, @NonNull ByteReader br) {
        super(311, responseCode);
        
        // The payload is read only on success, one byte per shifter in the order 1, 2, 3; any
        // other response code stores 0xFFFF in all three without touching the reader.
        if (responseCode == ResponseCodes.SUCCESS) {
            this.shifter1 = br.readUnsignedByte();
            this.shifter2 = br.readUnsignedByte();
            this.shifter3 = br.readUnsignedByte();
        } else {
            this.shifter1 = 0xFFFF;
            this.shifter2 = 0xFFFF;
            this.shifter3 = 0xFFFF;            
        }
    }

    /**
     * Get the value for a specific shifter (1-3)
     * @param shifterNumber which shifter
     * @return shifter value OR 0xFFFF if unknown
     */
    @Override
    public int mapIndex(int shifterNumber) {
        // Shifter numbers start at 1; 0 or 4 return 0xFFFF, the same value a failed reply stores,
        // so the result alone cannot tell these cases apart.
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
        return "BCPR_GetHealthDataPacket"
                + " [1: " + CruxMelnomexBikeShifterVariant.toString(shifter1)
                + " 2: "  + CruxMelnomexBikeShifterVariant.toString(shifter2)
                + " 3: "  + CruxMelnomexBikeShifterVariant.toString(shifter3)
                + "]";
    }
    
    public static byte getHealthDataOpCode() {
        // READ_HEALTH is the constant 3, which fits in a byte, so the int constant narrows to the
        // byte return type without a cast.
        return OpCodes.READ_HEALTH;
    }
    
}
