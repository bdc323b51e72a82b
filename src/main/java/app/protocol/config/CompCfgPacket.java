/*
 * Converts single profile settings between wire bytes, typed Java values and stored preferences.
 * Each setting is keyed by a ProfileField whose code goes on the wire and also serves as the
 * preference key. decode3 turns bytes that follow the op code into a CompCfgPacket, encode builds
 * the full message including the op code, and saveToPrefs and loadFromPrefs store and reload the
 * same typed values. The four switches have to agree case by case on width and Java type, because
 * a value decoded here is later cast in encode or saveToPrefs by the same key.
 */
package app.protocol.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.transfer.BoltDeviceApi;
import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;
import app.units.TimeInstant;

import com.ralrevio.crux.utility.CruxPrefs;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A decoded setting message: one key, an optional typed value and an optional time stamp.
 * Instances come only from decode3, because the constructor is private.
 */
public class CompCfgPacket extends ConfigPacket {

    /**
     * Used as the log tag and also as the prefix of toString.
     */
    private final @NonNull static String TAG = "BCompCfgPacket";

    /**
     * The profile field this message carries; decode3 rejects codes that fromCode cannot map, so
     * this is never null.
     */
    private final @NonNull BoltDeviceApi.ProfileField key;
    /**
     * Runtime type depends on key and matches the cast that encode and saveToPrefs apply for that
     * key, such as Integer for one- and two-byte numbers, Long for four-byte numbers, Boolean,
     * Float, String or byte[]. It is null when the message held only the key.
     */
    private final @Nullable Object value;
    /**
     * Set only for POWER_FTP, and only when bytes remained after its two-byte value.
     */
    private final @Nullable TimeInstant extra;

    private CompCfgPacket(@NonNull BoltDeviceApi.ProfileField key,
            @Nullable Object value,
            @Nullable TimeInstant extra) {
        // Passes a fixed message id to the Packet base; DisplayCfgCodec subtypes pass 166 instead.
        super(152);
        this.key = key;
        this.value = value;
        this.extra = extra;
    }

    //
    // ENCODE / DECODE
    //

    public static @Nullable CompCfgPacket decode3(@NonNull ByteReader reader) {
        // Any exception thrown while reading or parsing is caught below, so truncated input ends
        // in null, the same result as an unknown key.
        try {
            // The reader is already past the COMP_CFG_V1 op byte, which ConfigPacket.decode
            // consumed to route here, so the first byte is the key code.
            int keyCode = reader.readUnsignedByte();
            BoltDeviceApi.ProfileField pf = BoltDeviceApi.ProfileField.fromCode(keyCode);
            // An unmapped code cannot be given a typed value, so the whole message is dropped
            // instead of being kept with a guessed key.
            if (pf == null) {
                Log2.error(TAG, "decodeReqRsp failed to decode", keyCode);
                return null;
            }

            Object value = null;
            TimeInstant extra = null;
            // With nothing after the key the switch is skipped, and the packet is built with a
            // null value and a null extra.
            if (reader.remaining() > 0) {
                switch (pf) {
                    case DOB:
                        // The date of birth travels as text; if parseDob yields null the null
                        // check below drops the message.
                        value = ConfigValueCodec.parseDob(reader.readString());
                        break;
                    case HEIGHT_CM:
                        // One unsigned byte, so values range from 0 to 255; encode writes the same
                        // width with writeUInt8.
                        value = reader.readUnsignedByte();
                        break;
                    case WEIGHT_HG:
                        // Two unsigned bytes, range 0 to 65535, paired with writeUInt16 in encode.
                        value = reader.readUnsignedShort();
                        break;
                    case GENDER:
                        value = reader.readUnsignedByte();
                        break;
                    case MALE:
                        value = reader.readBoolean();
                        break;
                    // FTP is the only key with a second field: a two-byte value followed by an
                    // optional four-byte time stamp.
                    case POWER_FTP:
                        value = reader.readUnsignedShort();
                        // an optional time stamp may follow the value
                        if (reader.remaining() > 0) {
                            // Three bytes after the key, for example, give the value only, while
                            // seven bytes give both the value and the time stamp.
                            extra = reader.readUnsignedInt32Value();
                        }
                        break;
                    case HR_MAX:
                        value = reader.readUnsignedByte();
                        break;
                    case HR_RESTING:
                        value = reader.readUnsignedByte();
                        break;
                    case PHONE_BATTERY:
                        value = reader.readUnsignedByte();
                        break;
                    case FIRST_DAY_OF_WEEK:
                        value = reader.readUnsignedByte();
                        break;
                    case BOLT_TIME:
                        // Device time also travels as text and is turned into a TimeInstant by
                        // ConfigValueCodec.
                        value = ConfigValueCodec.parseBoltTime(reader.readString());
                        break;
                    case TIME_FMT:
                        value = reader.readString();
                        break;
                    case BOLT_TIME_ZONE:
                        // The zone is sent as a two-byte numeric code, and ConfigValueCodec maps
                        // it back to a TimeZone.
                        value = ConfigValueCodec.timeZoneFromCode(reader.readUnsignedShort());
                        break;
                    case BOLT_TIME_INFO:
                        // ConfigValueCodec reads this value straight from the reader, so it
                        // decides how many bytes the field takes.
                        value = ConfigValueCodec.readTimeInfo(reader);
                        break;
                    case LOCATION_LAT:
                        value = reader.readFloat();
                        break;
                    case LOCATION_LON:
                        value = reader.readFloat();
                        break;
                    case LOCALE:
                        value = ConfigValueCodec.parseLocale(reader.readString());
                        break;
                    // The seven power zone ceilings share one layout of two unsigned bytes each.
                    case PWR_ZONE_1_CEIL:
                    case PWR_ZONE_2_CEIL:
                    case PWR_ZONE_3_CEIL:
                    case PWR_ZONE_4_CEIL:
                    case PWR_ZONE_5_CEIL:
                    case PWR_ZONE_6_CEIL:
                    case PWR_ZONE_7_CEIL:
                        value = reader.readUnsignedShort();
                        break;
                    case PWR_ZONE_COUNT:
                        value = reader.readUnsignedByte();
                        break;
                    // Heart-rate zone ceilings take one byte each, unlike the two-byte power
                    // ceilings.
                    case HR_ZONE_1_CEIL:
                    case HR_ZONE_2_CEIL:
                    case HR_ZONE_3_CEIL:
                    case HR_ZONE_4_CEIL:
                        value = reader.readUnsignedByte();
                        break;
                    // Speed zone ceilings are floats, the same type as the location coordinates.
                    case SPD_ZONE_1_CEIL:
                    case SPD_ZONE_2_CEIL:
                    case SPD_ZONE_3_CEIL:
                    case SPD_ZONE_4_CEIL:
                        value = reader.readFloat();
                        break;
                    case AUTO_RIVAL_DATA_BROADCAST:
                        value = reader.readBoolean();
                        break;
                    case METRIC_SPEED_DISTANCE:
                        value = reader.readBoolean();
                        break;
                    case METRIC_ELEVATION:
                        value = reader.readBoolean();
                        break;
                    case METRIC_TEMPERATURE:
                        value = reader.readBoolean();
                        break;
                    case METRIC_WEIGHT:
                        value = reader.readBoolean();
                        break;
                    case HR_BURN_RATE:
                        value = reader.readUnsignedByte();
                        break;
                    case HR_BURST_RATE:
                        value = reader.readUnsignedByte();
                        break;
                    case LIFESTYLE:
                        value = reader.readUnsignedByte();
                        break;
                    case TARGET_DAILY_CALORIES:
                        value = reader.readUnsignedShort();
                        break;
                    case TARGET_WEEKLY_CALORIES:
                        value = reader.readUnsignedShort();
                        break;
                    case TARGET_WEEKLY_BIKE_DISTANCE:
                        // Four unsigned bytes; encode and saveToPrefs cast these distance and step
                        // targets to Long, because the range can exceed int.
                        value = reader.readUnsignedInt32();
                        break;
                    case TARGET_WEEKLY_SWIM_DISTANCE:
                        value = reader.readUnsignedInt32();
                        break;
                    case TARGET_WEEKLY_RUN_DISTANCE:
                        value = reader.readUnsignedInt32();
                        break;
                    case TARGET_WEEKLY_ACTIVE_TIME:
                        value = reader.readUnsignedShort();
                        break;
                    case TARGET_DAILY_STEPS:
                        value = reader.readUnsignedInt32();
                        break;
                    case TODAYS_PLAN_WORLD_TOUR:
                        value = reader.readBoolean();
                        break;
                    case PAIRED_ELEMNT_CFG:
                        // Byte-blob keys have no length of their own and take every remaining
                        // byte, so nothing can follow them in a message.
                        value = reader.readBytes(reader.remaining());
                        break;
                    case AUTO_UPLOAD_MASK:
                        value = reader.readBytes(reader.remaining());
                        break;
                    case _247_WEEK_SUMMARY:
                        value = reader.readBytes(reader.remaining());
                        break;
                    case LOCATION:
                        value = reader.readBytes(reader.remaining());
                        break;
                }
                // Also reached for any key that has no case in the switch, because value is then
                // still null, so only listed keys decode when a payload is present.
                if (value == null) {
                    Log2.observe(TAG, "decodeReqRsp failed to decode value");
                    return null;
                }
            }

            // Reached both for a fully decoded value and for a key-only message whose value is
            // null.
            return new CompCfgPacket(pf, value, extra);

        } catch (Exception e) {
            // The stack trace is printed in addition to the log entry, and null goes back to
            // ConfigPacket.decode as a failed decode.
            Log2.error(TAG, "decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the complete message: op byte, key byte, then the value laid out exactly as decode3
     * reads it. With a null value the result is just the two bytes COMP_CFG_V1 (0) and the key
     * code, which decode3 turns into a key-only packet.
     */
    public static @NonNull byte[] encode(@NonNull BoltDeviceApi.ProfileField key,
            @Nullable Object value,
            @Nullable TimeInstant extra) {
        Encoder encoder = new Encoder();
        // Unlike decode3, which starts after the op code, the output here includes it so
        // ConfigPacket.decode can route the message on the other side.
        encoder.writeUInt8(OpCodes.COMP_CFG_V1);
        encoder.writeUInt8(key.getCode());
        // Each cast below must match the runtime type of value for the key; a mismatch, such as an
        // Integer given for a Long key, throws ClassCastException, which is not caught here.
        if (value != null) {
            switch (key) {
                case DOB:
                    ConfigValueCodec.writeDob(encoder, (TimeInstant)value);
                    break;
                case HEIGHT_CM:
                    // HEIGHT_CM with 180, for example, gives three bytes: op code 0, the key code,
                    // then the single byte 180.
                    encoder.writeUInt8((Integer)value);
                    break;
                case WEIGHT_HG:
                    encoder.writeUInt16((Integer)value);
                    break;
                case GENDER:
                    encoder.writeUInt8((Integer)value);
                    break;
                case MALE:
                    encoder.writeBoolean((Boolean)value);
                    break;
                case POWER_FTP:
                    encoder.writeUInt16((Integer)value);
                    // The time stamp is written only after the FTP value, and only when one is
                    // given, which matches the optional read in decode3.
                    if (extra != null) {
                        encoder.writeTimestampSeconds(extra);
                    }
                    break;
                case HR_MAX:
                    encoder.writeUInt8((Integer)value);
                    break;
                case HR_RESTING:
                    encoder.writeUInt8((Integer)value);
                    break;
                case PHONE_BATTERY:
                    encoder.writeUInt8((Integer)value);
                    break;
                case FIRST_DAY_OF_WEEK:
                    encoder.writeUInt8((Integer)value);
                    break;
                case BOLT_TIME:
                    ConfigValueCodec.writeBoltTime(encoder, (TimeInstant)value);
                    break;
                case TIME_FMT:
                    encoder.writeString((String)value);
                    break;
                case BOLT_TIME_ZONE:
                    encoder.writeUInt16(ConfigValueCodec.timeZoneCode((TimeZone)value));
                    break;
                case BOLT_TIME_INFO:
                    // The same ConfigValueCodec writer is used by saveToPrefs, so stored bytes and
                    // wire bytes for this key share one layout.
                    ConfigValueCodec.writeTimeInfo(encoder, (BoltDeviceApi.ClockSource)value);
                    break;
                case LOCATION_LAT:
                    encoder.writeFloat((Float)value);
                    break;
                case LOCATION_LON:
                    encoder.writeFloat((Float)value);
                    break;
                case LOCALE:
                    ConfigValueCodec.writeLocale(encoder, (Locale)value);
                    break;
                case PWR_ZONE_1_CEIL:
                case PWR_ZONE_2_CEIL:
                case PWR_ZONE_3_CEIL:
                case PWR_ZONE_4_CEIL:
                case PWR_ZONE_5_CEIL:
                case PWR_ZONE_6_CEIL:
                case PWR_ZONE_7_CEIL:
                    encoder.writeUInt16((Integer)value);
                    break;
                case PWR_ZONE_COUNT:
                    encoder.writeUInt8((Integer)value);
                    break;
                case HR_ZONE_1_CEIL:
                case HR_ZONE_2_CEIL:
                case HR_ZONE_3_CEIL:
                case HR_ZONE_4_CEIL:
                    encoder.writeUInt8((Integer)value);
                    break;
                case SPD_ZONE_1_CEIL:
                case SPD_ZONE_2_CEIL:
                case SPD_ZONE_3_CEIL:
                case SPD_ZONE_4_CEIL:
                    encoder.writeFloat((Float)value);
                    break;
                case AUTO_RIVAL_DATA_BROADCAST:
                    encoder.writeBoolean((Boolean)value);
                    break;
                case METRIC_SPEED_DISTANCE:
                    encoder.writeBoolean((Boolean)value);
                    break;
                case METRIC_ELEVATION:
                    encoder.writeBoolean((Boolean)value);
                    break;
                case METRIC_TEMPERATURE:
                    encoder.writeBoolean((Boolean)value);
                    break;
                case METRIC_WEIGHT:
                    encoder.writeBoolean((Boolean)value);
                    break;
                case HR_BURST_RATE:
                    encoder.writeUInt8((Integer)value);
                    break;
                case HR_BURN_RATE:
                    encoder.writeUInt8((Integer)value);
                    break;
                case LIFESTYLE:
                    encoder.writeUInt8((Integer)value);
                    break;
                case TARGET_DAILY_CALORIES:
                    encoder.writeUInt16((Integer)value);
                    break;
                case TARGET_WEEKLY_CALORIES:
                    encoder.writeUInt16((Integer)value);
                    break;
                case TARGET_WEEKLY_BIKE_DISTANCE:
                    // Four-byte targets need a Long, which matches the type decode3 and
                    // loadFromPrefs are expected to produce for these keys.
                    encoder.writeUInt32((Long)value);
                    break;
                case TARGET_WEEKLY_SWIM_DISTANCE:
                    encoder.writeUInt32((Long)value);
                    break;
                case TARGET_WEEKLY_RUN_DISTANCE:
                    encoder.writeUInt32((Long)value);
                    break;
                case TARGET_WEEKLY_ACTIVE_TIME:
                    encoder.writeUInt16((Integer)value);
                    break;
                case TARGET_DAILY_STEPS:
                    encoder.writeUInt32((Long)value);
                    break;
                case TODAYS_PLAN_WORLD_TOUR:
                    encoder.writeBoolean((Boolean)value);
                    break;
                case PAIRED_ELEMNT_CFG:
                    // Raw bytes go last; decode3 reads them back by taking all remaining bytes.
                    encoder.writeBytes((byte[])value);
                    break;
                case AUTO_UPLOAD_MASK:
                    encoder.writeBytes((byte[])value);
                    break;
                case _247_WEEK_SUMMARY:
                    encoder.writeBytes((byte[])value);
                    break;
                case LOCATION:
                    encoder.writeBytes((byte[])value);
                    break;
            }
        }
        // A key missing from the switch still produces the op byte and the key byte, just with no
        // value after them.
        return encoder.toByteArray();
    }

    //
    // PREFS
    //

    public static void saveToPrefs(@NonNull CruxPrefs prefs,
            @NonNull BoltDeviceApi.ProfileField key,
            @NonNull Object value) {

        // The wire code of the field doubles as the preference key, so each field has exactly one
        // stored slot.
        final int k = key.getCode();
        switch (key) {
            case DOB:
                // Dates, device time and locale are stored as strings through ConfigValueCodec and
                // parsed again in loadFromPrefs.
                prefs.putStr(k, ConfigValueCodec.formatDob((TimeInstant)value));
                break;
            case HEIGHT_CM:
                prefs.putInt8(k, (Integer)value);
                break;
            case WEIGHT_HG:
                prefs.putInt16(k, (Integer)value);
                break;
            case GENDER:
                prefs.putInt8(k, (Integer)value);
                break;
            case MALE:
                prefs.putBool(k, (Boolean)value);
                break;
            // Only the FTP value is stored; the optional time stamp carried in extra has no slot
            // in preferences.
            case POWER_FTP:
                prefs.putInt16(k, (Integer)value);
                break;
            case HR_MAX:
                prefs.putInt8(k, (Integer)value);
                break;
            case HR_RESTING:
                prefs.putInt8(k, (Integer)value);
                break;
            case PHONE_BATTERY:
                prefs.putInt8(k, (Integer)value);
                break;
            case FIRST_DAY_OF_WEEK:
                prefs.putInt8(k, (Integer)value);
                break;
            case BOLT_TIME:
                prefs.putStr(k, ConfigValueCodec.formatBoltTime((TimeInstant)value));
                break;
            case TIME_FMT:
                prefs.putStr(k, (String) value);
                break;
            case BOLT_TIME_ZONE:
                // The zone is stored as its two-byte numeric code, the same code sent on the wire.
                prefs.putInt16(k, ConfigValueCodec.timeZoneCode((TimeZone)value));
                break;
            // Braces scope the local encoder; the bytes stored are the wire form of the clock
            // source, which loadFromPrefs reads back with readTimeInfo.
            case BOLT_TIME_INFO: {
                Encoder encoder = new Encoder();
                ConfigValueCodec.writeTimeInfo(encoder, (BoltDeviceApi.ClockSource)value);
                prefs.putBytes(k, encoder.toByteArray());
                break;
            }
            case LOCATION_LAT:
                prefs.putFloat(k, (Float)value);
                break;
            case LOCATION_LON:
                prefs.putFloat(k, (Float)value);
                break;
            case LOCALE:
                prefs.putStr(k, ConfigValueCodec.formatLocale((Locale)value));
                break;
            case PWR_ZONE_1_CEIL:
            case PWR_ZONE_2_CEIL:
            case PWR_ZONE_3_CEIL:
            case PWR_ZONE_4_CEIL:
            case PWR_ZONE_5_CEIL:
            case PWR_ZONE_6_CEIL:
            case PWR_ZONE_7_CEIL:
                prefs.putInt16(k, (Integer)value);
                break;
            case PWR_ZONE_COUNT:
                prefs.putInt8(k, (Integer)value);
                break;
            case HR_ZONE_1_CEIL:
            case HR_ZONE_2_CEIL:
            case HR_ZONE_3_CEIL:
            case HR_ZONE_4_CEIL:
                prefs.putInt8(k, (Integer)value);
                break;
            case SPD_ZONE_1_CEIL:
            case SPD_ZONE_2_CEIL:
            case SPD_ZONE_3_CEIL:
            case SPD_ZONE_4_CEIL:
                prefs.putFloat(k, (Float)value);
                break;
            case AUTO_RIVAL_DATA_BROADCAST:
                prefs.putBool(k, (Boolean)value);
                break;
            case METRIC_SPEED_DISTANCE:
                prefs.putBool(k, (Boolean)value);
                break;
            case METRIC_ELEVATION:
                prefs.putBool(k, (Boolean)value);
                break;
            case METRIC_TEMPERATURE:
                prefs.putBool(k, (Boolean)value);
                break;
            case METRIC_WEIGHT:
                prefs.putBool(k, (Boolean)value);
                break;
            case HR_BURST_RATE:
                prefs.putInt8(k, (Integer)value);
                break;
            case HR_BURN_RATE:
                prefs.putInt8(k, (Integer)value);
                break;
            case LIFESTYLE:
                prefs.putInt8(k, (Integer)value);
                break;
            case TARGET_DAILY_CALORIES:
                prefs.putInt16(k, (Integer)value);
                break;
            case TARGET_WEEKLY_CALORIES:
                prefs.putInt16(k, (Integer)value);
                break;
            case TARGET_WEEKLY_BIKE_DISTANCE:
                // Four-byte fields are stored with putInt32 from a Long, so value must be a Long
                // here as in encode.
                prefs.putInt32(k, (Long)value);
                break;
            case TARGET_WEEKLY_SWIM_DISTANCE:
                prefs.putInt32(k, (Long)value);
                break;
            case TARGET_WEEKLY_RUN_DISTANCE:
                prefs.putInt32(k, (Long)value);
                break;
            case TARGET_WEEKLY_ACTIVE_TIME:
                prefs.putInt16(k, (Integer)value);
                break;
            case TARGET_DAILY_STEPS:
                prefs.putInt32(k, (Long)value);
                break;
            case TODAYS_PLAN_WORLD_TOUR:
                prefs.putBool(k, (Boolean)value);
                break;
            case PAIRED_ELEMNT_CFG:
                prefs.putBytes(k, (byte[])value);
                break;
            case AUTO_UPLOAD_MASK:
                prefs.putBytes(k, (byte[])value);
                break;
            case _247_WEEK_SUMMARY:
                prefs.putBytes(k, (byte[])value);
                break;
            case LOCATION:
                prefs.putBytes(k, (byte[])value);
                break;
            // A field with no storage rule is reported as an assertion and nothing is written.
            default:
                Log2.reportAssertion(key);
                break;
        }
    }

    /**
     * Reads back what saveToPrefs stored for key, using the same width per field. Text, zone and
     * clock-source fields give null when nothing is stored; booleans fall back to false, speed
     * ceilings to 0f and coordinates to Float.MAX_VALUE.
     */
    public static @Nullable Object loadFromPrefs(@NonNull CruxPrefs prefs, @NonNull BoltDeviceApi.ProfileField key) {

        switch (key) {
            case DOB: {
                // A missing string means nothing was saved, so null is returned before parsing is
                // attempted.
                String dob = prefs.getStr(key.getCode());
                if (dob == null) {
                    return null;
                }
                return ConfigValueCodec.parseDob(dob);
            }
            case HEIGHT_CM:
                return prefs.getUint8(key.getCode());
            case WEIGHT_HG:
                return prefs.getUint16(key.getCode());
            case GENDER:
                return prefs.getUint8(key.getCode());
            case MALE:
                // A missing flag reads as false, so an unset value cannot be told apart from a
                // stored false.
                return prefs.getBool(key.getCode(), false);
            case POWER_FTP:
                return prefs.getUint16(key.getCode());
            case HR_MAX:
                return prefs.getUint8(key.getCode());
            case HR_RESTING:
                return prefs.getUint8(key.getCode());
            case PHONE_BATTERY:
                return prefs.getUint8(key.getCode());
            case FIRST_DAY_OF_WEEK:
                return prefs.getUint8(key.getCode());
            case BOLT_TIME:
                String btstr = prefs.getStr(key.getCode());
                if (btstr == null) {
                    return null;
                }
                return ConfigValueCodec.parseBoltTime(btstr);
            case TIME_FMT:
                return prefs.getStr(key.getCode());
            case BOLT_TIME_ZONE:
                // The stored code is read as a nullable Integer; a missing code returns null
                // instead of being mapped to a zone.
                Integer tzCode = prefs.getUint16(key.getCode());
                if (tzCode == null) {
                    return null;
                }
                return ConfigValueCodec.timeZoneFromCode(tzCode);
            case BOLT_TIME_INFO: {
                byte[] bytes = prefs.getBytes(key.getCode());
                if (bytes == null) {
                    return null;
                }
                // The stored bytes are wrapped in a fresh reader and decoded the same way as on
                // the wire.
                ByteReader reader = new ByteReader(bytes);
                return ConfigValueCodec.readTimeInfo(reader);
            }
            case LOCATION_LAT:
                // An unset coordinate comes back as Float.MAX_VALUE, not as the 0f default the
                // speed ceilings use below.
                return prefs.getFloat(key.getCode(), Float.MAX_VALUE);
            case LOCATION_LON:
                return prefs.getFloat(key.getCode(), Float.MAX_VALUE);
            case LOCALE: {
                String localeStr = prefs.getStr(key.getCode());
                if (localeStr == null) {
                    return null;
                }
                return ConfigValueCodec.parseLocale(localeStr);
            }
            case PWR_ZONE_1_CEIL:
            case PWR_ZONE_2_CEIL:
            case PWR_ZONE_3_CEIL:
            case PWR_ZONE_4_CEIL:
            case PWR_ZONE_5_CEIL:
            case PWR_ZONE_6_CEIL:
            case PWR_ZONE_7_CEIL:
                return prefs.getUint16(key.getCode());
            case PWR_ZONE_COUNT:
                return prefs.getUint8(key.getCode());
            case HR_ZONE_1_CEIL:
            case HR_ZONE_2_CEIL:
            case HR_ZONE_3_CEIL:
            case HR_ZONE_4_CEIL:
                return prefs.getUint8(key.getCode());
            case SPD_ZONE_1_CEIL:
            case SPD_ZONE_2_CEIL:
            case SPD_ZONE_3_CEIL:
            case SPD_ZONE_4_CEIL:
                return prefs.getFloat(key.getCode(), 0f);
            case AUTO_RIVAL_DATA_BROADCAST:
                return prefs.getBool(key.getCode(), false);
            case METRIC_SPEED_DISTANCE:
                return prefs.getBool(key.getCode(), false);
            case METRIC_ELEVATION:
                return prefs.getBool(key.getCode(), false);
            case METRIC_TEMPERATURE:
                return prefs.getBool(key.getCode(), false);
            case METRIC_WEIGHT:
                return prefs.getBool(key.getCode(), false);
            case HR_BURST_RATE:
                return prefs.getUint8(key.getCode());
            case HR_BURN_RATE:
                return prefs.getUint8(key.getCode());
            case LIFESTYLE:
                return prefs.getUint8(key.getCode());
            case TARGET_DAILY_CALORIES:
                return prefs.getUint16(key.getCode());
            case TARGET_WEEKLY_CALORIES:
                return prefs.getUint16(key.getCode());
            case TARGET_WEEKLY_BIKE_DISTANCE:
                return prefs.getUint32(key.getCode());
            case TARGET_WEEKLY_SWIM_DISTANCE:
                return prefs.getUint32(key.getCode());
            case TARGET_WEEKLY_RUN_DISTANCE:
                return prefs.getUint32(key.getCode());
            case TARGET_WEEKLY_ACTIVE_TIME:
                return prefs.getUint16(key.getCode());
            case TARGET_DAILY_STEPS:
                return prefs.getUint32(key.getCode());
            case TODAYS_PLAN_WORLD_TOUR:
                return prefs.getBool(key.getCode(), false);
            case PAIRED_ELEMNT_CFG: {
                return prefs.getBytes(key.getCode());
            }
            case AUTO_UPLOAD_MASK: {
                return prefs.getBytes(key.getCode());
            }
            case _247_WEEK_SUMMARY: {
                return prefs.getBytes(key.getCode());
            }
            case LOCATION: {
                return prefs.getBytes(key.getCode());
            }
        }
        // Reached only by fields with no case above; they are reported and give null.
        Log2.reportAssertion(key);
        return null;
    }


    //
    // ACCESSORS
    //

    public @NonNull BoltDeviceApi.ProfileField getKey() {
        // Always set, because decode3 drops messages whose key code does not map.
        return this.key;
    }

    /**
     * Non-null only for a POWER_FTP message that carried the optional time stamp.
     */
    public @Nullable TimeInstant getExtra() {
        return this.extra;
    }

    /**
     * Null for a key-only message; otherwise typed as described on the value field.
     */
    public @Nullable Object getValue() {
        return this.value;
    }

    @Override
    public @NonNull String toString() {
        // For example a decoded height of 180 prints as "BCompCfgPacket [HEIGHT_CM 180 null]".
        return TAG + " [" + this.key + " " + this.value + " " + this.extra + "]";
    }
}
