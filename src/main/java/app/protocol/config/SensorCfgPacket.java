/*
 * Reads, writes and stores single bike settings, each with a value form chosen by its BikeSetting.
 * decodeReqRspV1 and encodeCfgPacket map a setting code, a 16-bit sequence number and an optional
 * typed value to and from bytes. saveToPrefs and loadFromPrefs keep the same value in CruxPrefs,
 * keyed by the setting's numeric code. All four methods switch on the same groups of settings, so
 * a new setting must be added to each switch to be carried over the wire and in storage.
 */
package app.protocol.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;
import app.log.PrefixLogger;
import app.bolt.transfer.BoltDeviceApi.BikeSetting;

import com.ralrevio.crux.utility.CruxPrefs;

/**
 * Used for the reading and writing of sensor configuration.
 */
public class SensorCfgPacket extends ConfigPacket  {
    
    @NonNull
    private static final PrefixLogger log2 = new PrefixLogger("BSensorCfgPacket");
    
    @NonNull
    private final BikeSetting sensorCfgCode;
    
    private final int seq;
    
    /**
     * Boxed value whose type depends on sensorCfgCode. It is null when the packet carried no value
     * bytes, or when the setting has no decode case.
     */
    @Nullable
    private final Object value;

    private SensorCfgPacket(@NonNull BikeSetting sensorCfgCode, int seq, @Nullable Object value) {
        super(165);
        this.sensorCfgCode = sensorCfgCode;
        this.seq = seq;
        this.value = value;
    }
    
    /**
     * Decode a received raw packet. 
     */ 
    @Nullable
    public static SensorCfgPacket decodeReqRspV1(@NonNull ByteReader reader) {
        try {
            // Reading starts at the setting code, so any leading byte written by encodeCfgPacket
            // must already have been consumed. An unknown code makes fromCode return null, and the
            // whole packet is rejected.
            int sensorCfg = reader.readUnsignedByte();
            BikeSetting sensorCfgCode = BikeSetting.fromCode(sensorCfg);
            if (sensorCfgCode == null) {
                log2.error("decodeReqRspV1 failed to decode sensorCfgCode", sensorCfg);
                return null;
            }
            
            int seq = reader.readUnsignedShort();
            
            // With no bytes left after seq, the packet is a value-less one and gets a null value.
            // A known setting that has no case below also ends up with a null value, even when
            // bytes remain.
            if (reader.remaining() > 0) {
                Object value = null;
                switch (sensorCfgCode) {
                    case WHEEL_CIRC_MM:
                    case CHARGE_COUNT:
                    case CTF_OFFSET_HZ:
                        value = reader.readUnsignedShort();
                        break;
                    case ODOMETER_M:
                        value = reader.readUnsignedInt32();
                        break;
                    case DISPLAY_NAME:
                        value = reader.readString();
                        break;
                    case WHEEL_CIRC_AUTO_CAL:
                        value = reader.readBoolean();
                        break;
                    case SENSOR_LOCATION:
                        value = reader.readUnsignedByte();
                        break;
                    case FRONT_GEAR_CFG:
                    case REAR_GEAR_CFG:
                        // Gear settings take every byte left in the reader, so their value must be
                        // the last field in the packet.
                        value = reader.readBytes(reader.remaining());
                        break;
                    case CRANK_LENGTH_M:
                        value = reader.readFloat();
                        break;
                }
                return new SensorCfgPacket(sensorCfgCode, seq, value);
            }
            
            return new SensorCfgPacket(sensorCfgCode, seq, null);

        } catch (Exception e) {
            log2.error("decodeReqRspV1 Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Encode a raw packet to be transmitted. 
     */
    @NonNull
    public static byte[] encodeCfgPacket(@NonNull BikeSetting code, int seq, @Nullable Object obj) {
        Encoder encoder = new Encoder();
        // The header is the byte 2, the one-byte setting code and the 16-bit seq. With a null obj,
        // only these bytes are sent, and decodeReqRspV1 reads them back (after the first byte) as
        // a packet with no value.
        encoder.writeUInt8(2);
        encoder.writeUInt8(code.getCode());
        encoder.writeUInt16(seq);
        if (obj == null) {
            return encoder.toByteArray();
        }
        switch (code) {
            case WHEEL_CIRC_MM:
            case CHARGE_COUNT:
            case CTF_OFFSET_HZ:
                // Each cast requires obj to match the setting: an Integer here and for
                // SENSOR_LOCATION, a Long for ODOMETER_M, a String, Boolean, byte[] or Float for
                // the rest. A mismatched boxed type throws ClassCastException. A setting with no
                // case sends only the header.
                encoder.writeUInt16((int)obj);
                break;
            case ODOMETER_M:
                encoder.writeUInt32((long)obj);
                break;
            case DISPLAY_NAME:
                String name = (String)obj;
                // Names longer than 13 characters are cut to their first 13; for example, a
                // 15-character name loses its last 2. Shorter names are written whole.
                String nameToWrite = name.length() > 13 ? name.substring(0, 13) : name;
                encoder.writeString(nameToWrite);
                break;
            case WHEEL_CIRC_AUTO_CAL:
                encoder.writeBoolean((Boolean) obj);
                break;
            case SENSOR_LOCATION:
                encoder.writeUInt8((int) obj);
                break;
            case FRONT_GEAR_CFG:
            case REAR_GEAR_CFG:
                encoder.writeBytes((byte[]) obj);
                break;
            case CRANK_LENGTH_M:
                encoder.writeFloat((Float) obj);
                break;
        }
        return encoder.toByteArray();
    }
    
    
    /**
     * Save a sensor configuration value to local preferences.
     */
    public static void saveToPrefs(@NonNull CruxPrefs cruxPrefs, @NonNull BikeSetting sensorCfgCode, @NonNull Object sensorCfgObj) {
        // The setting's numeric code is the preference key. The same cast rules as in
        // encodeCfgPacket apply, so a value of the wrong boxed type throws. A setting without a
        // case is reported through Log2, and nothing is stored.
        int cfgCode = sensorCfgCode.getCode();
        switch (sensorCfgCode) {
            case WHEEL_CIRC_MM:
            case CHARGE_COUNT:
            case CTF_OFFSET_HZ:
                cruxPrefs.putInt16(cfgCode, (int) sensorCfgObj);
                break;
            case ODOMETER_M:
                cruxPrefs.putInt32(cfgCode, (long) sensorCfgObj);
                break;
            case DISPLAY_NAME:
                cruxPrefs.putStr(cfgCode, (String) sensorCfgObj);
                break;
            case WHEEL_CIRC_AUTO_CAL:
                cruxPrefs.putBool(cfgCode, (Boolean) sensorCfgObj);
                break;
            case SENSOR_LOCATION:
                cruxPrefs.putInt8(cfgCode, (int) sensorCfgObj);
                break;
            case FRONT_GEAR_CFG:
            case REAR_GEAR_CFG:
                cruxPrefs.putBytes(cfgCode, (byte[]) sensorCfgObj);
                break;
            case CRANK_LENGTH_M:
                cruxPrefs.putFloat(cfgCode, (Float) sensorCfgObj);
                break;
            default:
                Log2.reportAssertion(sensorCfgCode);
                break;
        }
    }
    
    /**
     * Load a sensor configuration value from local preferences.
     */
    @Nullable
    public static Object loadFromPrefs(@NonNull CruxPrefs cruxPrefs, @NonNull BikeSetting sensorCfgCode) {
        int cfgCode = sensorCfgCode.getCode();
        // Every case returns directly, so reaching the code after the switch means the setting has
        // no stored form. That case is reported through Log2 and null is returned.
        switch (sensorCfgCode) {
            case WHEEL_CIRC_MM:
            case CHARGE_COUNT:
            case CTF_OFFSET_HZ:
                return cruxPrefs.getUint16(cfgCode);
            case ODOMETER_M:
                return cruxPrefs.getUint32(cfgCode);
            case DISPLAY_NAME:
                return cruxPrefs.getStr(cfgCode);
            case WHEEL_CIRC_AUTO_CAL:
                return cruxPrefs.getBool(cfgCode);
            case SENSOR_LOCATION:
                return cruxPrefs.getUint8(cfgCode);
            case FRONT_GEAR_CFG:
            case REAR_GEAR_CFG:
                return cruxPrefs.getBytes(cfgCode);
            case CRANK_LENGTH_M:
                return cruxPrefs.getFloat(cfgCode);
        }
        Log2.reportAssertion(sensorCfgCode);
        return null;
    }

    @NonNull
    public BikeSetting getSensorCfgCode() {
        return sensorCfgCode;
    }
    
    public int getSeq() {
        return seq;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    @Override
    @NonNull
    public String toString() {
        return "BSensorCfgPacket [" + sensorCfgCode + " " + value + "]";
    }

}
