/*
 * Represents the bike's reply to a configuration read or write, and builds the byte commands that
 * request or change that configuration. Decoding happens in the constructor, which
 * ResponsePacket.parseResponse reaches after consuming the type, op code and response code bytes,
 * so the reader holds only the payload. Each encoder starts with the read or write op code. Write
 * commands then add one flags byte built from the shared masks, with 0x80 set only for brake
 * location 0, followed by the values the other flags announce. The value 0xFF marks an unknown
 * brake location or shifting type: decoding stores it, and encoders reject it by logging and
 * returning null.
 */
package bike.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.Encoder;
import app.codec.ByteReader;
import app.log.Log2;

import com.ralrevio.crux.data_types.CruxElvaRexCfg;
import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeBrakeLocation;
import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeShiftingCfgType;

public class BikeConfigPacket extends ResponsePacket {

    private static final String TAG = "BCPR_BikeConfigPacket";

    /**
     * Holds 0 or 1 when a payload was present, otherwise the 0xFF unknown marker.
     */
    private final int brakeLocation;
    private final int shiftingCfgType;
    @Nullable private final CruxElvaRexCfg frontGearCfg;
    @Nullable private final CruxElvaRexCfg rearGearCfg;
    
    /**
     * Kept so getEventType can tell a read reply from a write reply.
     */
    private final int opCode;

    protected BikeConfigPacket(int opCode, @ResponseCodes.ResponseCodeDef int responseCode, @NonNull ByteReader br) {
        // 307 is the packet type passed up to Packet; the response code is stored by
        // ResponsePacket.
        super(307, responseCode);

        this.opCode = opCode;

        // A reply with no payload leaves every field at its unknown value instead of reading from
        // an empty reader.
        if (br.remaining() == 0) {
            Log2.debug(TAG, "no config data with response code: " + describeResponse(responseCode));
            brakeLocation = 0xFF;
            shiftingCfgType = 0xFF;
            frontGearCfg = null;
            rearGearCfg = null;
            return;
        }
        
        // The flags byte decides what follows; e.g. 0x81 means a shifting type byte comes next and
        // the brake location is 0, while 0x01 gives the same but with location 1.
        int flags = br.readUnsignedByte();

        final boolean hasShiftingCfgType = (flags & SHIFT_TYPE_FLAG) > 0;
        final boolean hasFrontGear = (flags & FRONT_GEAR_FLAG) > 0;
        final boolean hasRearGear = (flags & REAR_GEAR_FLAG) > 0;
        final boolean unknownLeft = (flags & BRAKE_FLAG) > 0;
        // brake flag set maps to location 0, otherwise location 1
        brakeLocation     = unknownLeft ? 0 : 1;

        // The shifting type is the only value that consumes a further byte here, so it is expected
        // directly after the flags byte.
        if (hasShiftingCfgType) {
            shiftingCfgType = br.readUnsignedByte();
        } else {
            shiftingCfgType = 0xFF;
        }

        if (hasFrontGear) {
            frontGearCfg = null;
        } else {
            frontGearCfg = null;
        }

        if (hasRearGear) {
            rearGearCfg = null;
        } else {
            rearGearCfg = null;
        }
    }


    /**
     * Creates the command to get the brake location.
     */
    public static byte[] encodeGetBrakeLocation() {
        Encoder data = new Encoder();
        // Read requests are two bytes, the read op code and a selector; the selectors 0, 1, 2 and
        // 4 here and below match no flag, the shifting flag, the front flag and the rear flag.
        data.writeUInt8(OpCodes.READ_CONFIG);
        data.writeScaledUInt8(0);
        return data.toByteArray();
    }

    /**
     * Creates the command to get the bikes shifting type.
     */
    public static byte[] encodeGetShiftingCfgType() {
        Encoder data = new Encoder();
        data.writeUInt8(OpCodes.READ_CONFIG);
        data.writeScaledUInt8(1);
        return data.toByteArray();
    }

    /**
     * Creates the command to get the rear gear cfg.
     */
    public static byte[] encodeGetRearGearCfg() {
        Encoder data = new Encoder();
        data.writeUInt8(OpCodes.READ_CONFIG);
        data.writeScaledUInt8(4);
        return data.toByteArray();    
    }

    /**
     * Creates the command to get the front gear cfg.
     */
    public static byte[] encodeGetFrontGearCfg() {
        Encoder data = new Encoder();
        data.writeUInt8(OpCodes.READ_CONFIG);
        data.writeScaledUInt8(2);
        return data.toByteArray();
    }

    /**
     * Creates the command to set the brake location.
     */
    @Nullable
    public static byte[] encodeSetBrakeLocation(int brakeLoc) {
        Encoder data = new Encoder();
        data.writeUInt8(OpCodes.WRITE_CONFIG);

        // The brake location travels only in the flags byte: 0 writes 0x80 and 1 writes 0x00,
        // giving a two-byte command.
        switch (brakeLoc) {
            case 0:
                data.writeUInt8(BRAKE_FLAG);
                break;
            case 1:
                data.writeUInt8(0);
                break;
            // 0xFF is the unknown marker and cannot be written to the bike.
            case 0xFF:
                Log2.error(TAG, "encodeSetBrakeLocation location is unknown");
                return null;
        }

        return data.toByteArray();
    }

    /**
     * Creates the command to set the default shifting configuration values from the front gear cfg.
     */
    @Nullable
    public static byte[] encodeSetFrontProfileData(@NonNull CruxElvaRexCfg frontGearCfg,
                                                   int shiftingCfgType,
                                                   int brakeLoc) {
        Encoder data = new Encoder();
        data.writeUInt8(OpCodes.WRITE_CONFIG);

        final int brakeFlags;
        // Location 0 adds the brake bit, giving flags 0x83; any other known location gives 0x03.
        switch (brakeLoc) {
            case 0:
                brakeFlags = BRAKE_FLAG | SHIFT_TYPE_FLAG | FRONT_GEAR_FLAG;
                break;
            case 0xFF:
                Log2.error(TAG, "encodeSetFrontProfileData location is unknown");
                return null;
            default:
                brakeFlags = SHIFT_TYPE_FLAG | FRONT_GEAR_FLAG;
                break;
        }
        data.writeUInt8(brakeFlags);

        switch (shiftingCfgType) {
            case 0xFF: {
                Log2.error(TAG, "encodeSetFrontProfileData shifting type is unknown");
                return null;
            }
            default: {
                // After the flags come the shifting type and then the front cog tooth counts,
                // padded with zero bytes to three slots; e.g. two cogs give type, tooth0, tooth1,
                // 0.
                data.writeScaledUInt8(shiftingCfgType);
                int count = frontGearCfg.getCogCount();
                for (int i = 0; i < count; i++) {
                    data.writeScaledUInt8(frontGearCfg.getCogToothCount(i));        
                }

                // This padding loop does nothing when the cog count is three or more.
                for (int i = count;  i < 3; ++i) {
                    data.writeUInt8(0);
                }
                break;
            }
        }
        

        return data.toByteArray();
    }

    /**
     * Creates the command to set the front gear cfg values.
     */
    @Nullable
    public static byte[] encodeSetGearCfgFront(@NonNull CruxElvaRexCfg frontGearCfg, int brakeLoc) {
        Encoder data = new Encoder();
        data.writeUInt8(OpCodes.WRITE_CONFIG);

        final int brakeFlags;
        switch (brakeLoc) {
            case 0:
                brakeFlags = BRAKE_FLAG | FRONT_GEAR_FLAG;
                break;
            case 0xFF:
                Log2.error(TAG, "encodeSetGearCfgFront location is unknown");
                return null;
            default:
                brakeFlags = FRONT_GEAR_FLAG;
                break;
        }
        data.writeUInt8(brakeFlags);

        // Same layout as the profile command but without the shifting type byte: flags 0x82 or
        // 0x02, then three tooth-count slots.
        int count = frontGearCfg.getCogCount();
        for (int i = 0; i < count; i++) {
            data.writeScaledUInt8(frontGearCfg.getCogToothCount(i));
        }

        for (int i = count; i < 3; i++ ) {
            data.writeUInt8(0);
        }

        return data.toByteArray();
    }

    /**
     * Creates the command to set the rear gear cfg values.
     */
    @Nullable
    public static byte[] encodeSetGearCfgRear(@NonNull CruxElvaRexCfg rearGearCfg, int brakeLoc) {
        Encoder data = new Encoder();
        data.writeUInt8(OpCodes.WRITE_CONFIG);

        final int brakeFlags;
        switch(brakeLoc) {
            case 0:
                brakeFlags = BRAKE_FLAG | REAR_GEAR_FLAG;
                break;
            case 0xFF:
                Log2.error(TAG, "encodeSetGearCfgRear location is unknown");
                return null;
            default:
                brakeFlags = REAR_GEAR_FLAG;
                break;
        }

        data.writeUInt8(brakeFlags);

        // The rear command pads to thirteen slots instead of three; e.g. eleven cogs are followed
        // by two zero bytes.
        int count = rearGearCfg.getCogCount();
        for (int i = 0; i < count; i++) {
            data.writeScaledUInt8(rearGearCfg.getCogToothCount(i));        
        }

        for (int i = count; i < 13; i++) {
            data.writeUInt8(0);
        }

        return data.toByteArray();
    }

    /**
     * Creates the command to set the shifting cfg type
     */
    @Nullable
    public static byte[] encodeSetShiftingCfgType(int shiftingCfgType, int brakeLoc) {
        Encoder data = new Encoder();
        data.writeUInt8(OpCodes.WRITE_CONFIG);

        final int brakeFlags;
        switch(brakeLoc) {
            case 0:
                brakeFlags = BRAKE_FLAG | SHIFT_TYPE_FLAG;
                break;
            case 0xFF:
                Log2.error(TAG, "encodeSetShiftingCfgType location is unknown");
                return null;
            default:
                brakeFlags = SHIFT_TYPE_FLAG;
                break;
        }

        data.writeUInt8(brakeFlags);

        // The result is three bytes: the write op code, flags 0x81 or 0x01, and the shifting type.
        switch(shiftingCfgType) {
            case 0xFF: {
                Log2.error(TAG, "encodeSetShiftingCfgType shifting type is unknown");
                return null;
            }
            default: {
                data.writeScaledUInt8(shiftingCfgType);
                break;
            }
        }

        return data.toByteArray();
    }


    /**
     * Get the bikes brake location.
     *
     * @return brake location or unknown
     */
    public int getBrakeLocation() {
        return brakeLocation;
    }

    /**
     * Get the configuration event type, derived from the op code and whether the request succeeded.
     *
     * @return event type, or 0 for an invalid op code
     */
    public int getEventType() {
        // Maps the op code and the outcome to an event number: a successful read gives 3, a failed
        // read 4, a successful write 1 and a failed write 2.
        switch (opCode) {
            case OpCodes.READ_CONFIG:
                return isSuccess() ? 3 : 4;
            case OpCodes.WRITE_CONFIG:
                return isSuccess() ? 1 : 2;
            default:
                Log2.error(TAG, "getEventType invalid opCode");
                return 0;
        }
    }

    /**
     * Get the shifting CFG type enabled on the hub.
     */
    public int getShiftingCfgType() {
        return shiftingCfgType;
    }

    /**
     * Get the front gear cfg.
     *
     * @return cfg
     */
    @Nullable
    public CruxElvaRexCfg getFrontGearCfg() {
        return frontGearCfg;
    }

    /**
     * Get the rear gear cfg.
     *
     * @return cfg
     */
    @Nullable
    public CruxElvaRexCfg getRearGearCfg() {
        return rearGearCfg;
    }

    //-------------------------------------------------------------------------------------------------

    @Override
    @NonNull
    public String toString() {
        return TAG + " ["
                + "brakeLoc="   + CruxMelnomexBikeBrakeLocation.toString(brakeLocation)
                + " shiftType=" + CruxMelnomexBikeShiftingCfgType.toString(shiftingCfgType)
                + " frontGear=" + frontGearCfg
                + " rearGear="  + rearGearCfg
                + " opCode="    + opCode
                + "]";
    }
}
