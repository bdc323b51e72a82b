/*
 * Converts one device setting between three forms: a decoded packet built from a reader, an
 * encoded byte array for sending, and a value kept in CruxPrefs under the setting's numeric code.
 * Each of decode2, encode, saveToPrefs and loadFromPrefs switches on the same groups of
 * DeviceSetting constants, and the group picks the value's Java type: String, Boolean, an integer,
 * Float, byte[], a list, or a time type. The writers cast without checking, so a value given to
 * encode or saveToPrefs must have its group's type or a ClassCastException is thrown. When adding
 * a setting, put it in the matching group in all four switches; a setting left out decodes to a
 * null value, encodes with no payload, is not stored, and loads as null.
 */
package app.protocol.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;

import com.ralrevio.crux.utility.CruxPrefs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Immutable pair of a setting and its decoded value; only decode2 creates instances, since the
 * constructor is private.
 */
public class BoltCfgPacket extends ConfigPacket {

    /**
     * Log tag for the errors reported by decode2 and loadFromPrefs.
     */
    @NonNull
    private static final String TAG = "BBoltCfgPacket";

    /**
     * The setting this packet carries; never null, because decode2 returns null before
     * construction when the code byte is unknown.
     */
    @NonNull
    private final DeviceSetting code;

    /**
     * Decoded payload whose runtime type depends on the group the code falls in; null when no
     * bytes followed the code byte or the setting is in no group.
     */
    @Nullable
    private final Object value;

    private BoltCfgPacket(@NonNull DeviceSetting code, @Nullable Object value) {
        // Every setting passes the same fixed constant to ConfigPacket; the settings are told
        // apart by code, not by this number.
        super(164);
        this.code = code;
        this.value = value;
    }

    /**
     * Reads one setting: first an unsigned code byte, then, if bytes remain, a payload whose
     * format is chosen by the code's group. Returns null when the code is unknown or any read
     * throws, so callers check for null instead of catching. Example: a boolean setting's code
     * byte followed by one byte yields a packet holding a Boolean; the same code byte with nothing
     * after it yields a packet whose value is null.
     */
    @Nullable
    public static BoltCfgPacket decode2(@NonNull ByteReader reader) {
        try {
            final int boltCfgCode = reader.readUnsignedByte();

            // fromCode gives null for codes DeviceSetting does not know; that case is logged with
            // the raw number and ends decoding.
            DeviceSetting code = DeviceSetting.fromCode(boltCfgCode);
            if (code == null) {
                Log2.error(TAG, "decodeReqRsp failed to decode boltCfgCode", boltCfgCode);
                return null;
            }

            // Everything left in the reader after the code byte is treated as this setting's
            // payload.
            int dl = reader.remaining();
            if (dl > 0) {
                Object value;

                switch (code) {
                    case BOLTAPP_VERSION:
                    case SERIAL_NUMBER:
                    case PROFILE_NAME:
                    case SPECIALIZED_AUTH_KEY:
                    case SPECIALIZED_STAGING_URL:
                    case RELEASE_CHANNEL:
                        // String settings read a single string; how its length is framed is up to
                        // ByteReader.readString.
                        value = reader.readString();
                        break;

                    // Booleans
                    case SEGMENTS_ENABLED:
                    case SEGMENTS_AUTO_PAGE_CHANGE:
                    case SEGMENTS_NOTIF_ON_OTHER_PAGES:
                    case SEGMENTS_LEDS:
                    case SEGMENTS_MUTED:
                    case MELNOMEX_MODE_OVERRIDE_ALLOWED:
                    case AUTO_UPLOAD_ENABLED:
                    case TOP_LED_NOTIF:
                    case TOP_LED_WORKOUT:
                    case TOP_LED_NAV:
                    case BUZZ_NOTIF:
                    case BUZZ_WORKOUT:
                    case BUZZ_NAV:
                    case BUZZ_MARIO:
                    case FOLLOW_WITH_HEADING:
                    case ALERT_PHONE:
                    case ALERT_MSG:
                    case ALERT_EMAIL:
                    case MUTE:
                    case AUTO_UPDATE:
                    case INCLUDE_ZERO_IN_AVG_CADENCE:
                    case INCLUDE_ZERO_IN_AVG_POWER:
                    case PLANS_NOTIF_ON_OTHER_PAGES:
                    case PLANS_BUZZER:
                    case PLANS_LEDS:
                    case PLAN_AUTO_LAP_ON_INTERVAL:
                    case SEGMENTS_DURING_PLAN:
                    case ENABLE_OPTICAL_HR:
                    case AUTO_REROUTE:
                    case AUTO_SET_ENABLED:
                    case GPS_POS_ASSIST_VALID:
                    case GPS_POS_ASSIST_DATA_REQ:
                    case BOLTAPP_WSM_MULTISPORT_ENABLED:
                    case DISPLAY_CFG_HIDE_TITLES:
                        // Yields a Boolean, which encode and saveToPrefs later unbox with a
                        // (boolean) cast.
                        value = reader.readBoolean();
                        break;

                    // 8-bit uint/int (1 byte)
                    case AUTO_LAP_MODE:
                    case UPGRADE_DOWNLOAD_PERCENT:
                    case BOLT_BATTERY:
                    case BOLT_BATTERY_STATUS:
                    case BACKLIGHT_DURATION_SEC:
                    case ZOOM_MIN_LEVEL:
                    case WIFI_NW_COUNT:
                    case USER_OUTDOOR_MODE:
                    case AUTO_SHUTDOWN_DURATION:
                    case LED_MODE:
                    case LED_MODE_OVERRIDE:
                    case THEME_COLOR:
                    case BACKLIGHT:
                    case UPGRADE_STATE:
                    case UPGRADE_STATE_ROM:
                    case GPS_OVERRIDE:
                    case APP_PROFILE:
                    case LOG_LEVEL:
                    case RUNNING_MODE:
                    case FIRST_RUN_STATE:
                    case PMS_SESSION_INDEX:
                    case BODY_POSITION:
                    case ALARM_NOTIF_TYPE:
                    case WORKOUT_PAGE_COLOR_MODE:
                    case BUTTON_SQUEEZE_CONFIG:
                        // Boxed as an Integer, the type that encode's and saveToPrefs's (int)
                        // casts accept back.
                        value = reader.readUnsignedByte();
                        break;

                    // 16-bit uint/int (2 bytes)
                    case AUTO_LAP_DIST:
                    case AUTO_LAP_TIME:
                    case WORKOUT_TYPE:
                    case PROFILE_ID:
                    case PROFILE_ID_NEXT:
                    case POOL_LENGTH_CM:
                    case RACE_LENGTH:
                    case TRACK_LENGTH:
                    case SCHEDULED_DND_START_TIME_MIN:
                    case SCHEDULED_DND_END_TIME_MIN:
                        // Read as one unsigned short; encode writes these back with writeUInt16.
                        value = reader.readUnsignedShort();
                        break;

                    // 32-bit float (4 bytes)
                    case AUTO_PAUSE_SPEED:
                        // AUTO_PAUSE_SPEED is the only float setting; encode casts it back with
                        // (float), so the value must stay a Float.
                        value = reader.readFloat();
                        break;

                    // TimePeriod
                    case DND_INTERVAL:
                        value = reader.readUnsignedInt24Value();
                        break;

                    // TimeInstant
                    case DND_END_TIME:
                    case LAST_INTERACTION_TIME_SEC:
                        value = reader.readUnsignedInt32Value();
                        break;

                    // Special
                    case PROFILE_IDS:
                        // Copied into a new ArrayList so the packet holds its own List, matching
                        // the List cast in encode and saveToPrefs.
                        value = new ArrayList<>(reader.readCountedShortList());
                        break;

                    // Bytes
                    case PAGE_DEFN:
                    case DISPLAY_CFG:
                    case WATCHFACE_CFG:
                    case RADAR_CFG:
                    case PMS_CFG:
                    case ENABLED_CLM_TYPES:
                    case SOUNDS_MASK:
                    case VIBRATIONS_MASK:
                    case DND_MASK:
                    case _247_MASK:
                        // Byte settings take every remaining byte, so their payload must be the
                        // last thing in the reader.
                        value = reader.readBytes(reader.remaining());
                        break;

                    // Settings in no group keep a null value even when payload bytes are present;
                    // those bytes are left unread.
                    default:
                        value = null;
                        break;
                }
                return new BoltCfgPacket(code, value);
            } else {
                // A code byte with nothing after it is accepted and gives a packet whose value is
                // null.
                return new BoltCfgPacket(code, null);
            }
        } catch (Exception e) {
            // Any exception thrown while reading is logged and turned into a null result rather
            // than rethrown.
            Log2.error(TAG, "decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the outgoing bytes: a constant first byte of 1, the setting's code as one byte, then
     * the value in its group's format. Example: encode(BOLT_BATTERY, 80) writes 1, the code of
     * BOLT_BATTERY, then 80 as one unsigned byte, three bytes in all. A null value, or a setting
     * in no group, stops after the two header bytes; a value of the wrong type throws
     * ClassCastException from the cast.
     */
    @NonNull
    public static byte[] encode(@NonNull DeviceSetting code, @Nullable Object value) {
        Encoder encoder = new Encoder();
        // decode2 begins at the code byte, so this leading byte is not part of what it parses.
        encoder.writeUInt8(1);
        encoder.writeUInt8(code.getCode());

        int intValue;
        TimeInstant timeValue;
        TimePeriod periodValue;

        // A null value sends only the header, the same shape that decode2 turns back into a packet
        // with a null value.
        if (value == null) {
            return encoder.toByteArray();
        }

        // Each cast below must match the type decode2 or loadFromPrefs produces for the group;
        // unboxing casts such as (int) throw ClassCastException on another boxed type, for example
        // a Long given for an 8-bit setting.
        switch (code) {
            case BOLTAPP_VERSION:
            case SERIAL_NUMBER:
            case PROFILE_NAME:
            case SPECIALIZED_AUTH_KEY:
            case SPECIALIZED_STAGING_URL:
            case RELEASE_CHANNEL:
                // A non-String value throws here; an empty string is written like any other.
                String stringValue = (String) value;
                encoder.writeString(stringValue);
                break;

            // Booleans
            case SEGMENTS_ENABLED:
            case SEGMENTS_AUTO_PAGE_CHANGE:
            case SEGMENTS_NOTIF_ON_OTHER_PAGES:
            case SEGMENTS_LEDS:
            case SEGMENTS_MUTED:
            case MELNOMEX_MODE_OVERRIDE_ALLOWED:
            case AUTO_UPLOAD_ENABLED:
            case TOP_LED_NOTIF:
            case TOP_LED_WORKOUT:
            case TOP_LED_NAV:
            case BUZZ_NOTIF:
            case BUZZ_WORKOUT:
            case BUZZ_NAV:
            case BUZZ_MARIO:
            case FOLLOW_WITH_HEADING:
            case ALERT_PHONE:
            case ALERT_MSG:
            case ALERT_EMAIL:
            case MUTE:
            case AUTO_UPDATE:
            case INCLUDE_ZERO_IN_AVG_CADENCE:
            case INCLUDE_ZERO_IN_AVG_POWER:
            case PLANS_NOTIF_ON_OTHER_PAGES:
            case PLANS_BUZZER:
            case PLANS_LEDS:
            case PLAN_AUTO_LAP_ON_INTERVAL:
            case SEGMENTS_DURING_PLAN:
            case ENABLE_OPTICAL_HR:
            case AUTO_REROUTE:
            case AUTO_SET_ENABLED:
            case GPS_POS_ASSIST_VALID:
            case GPS_POS_ASSIST_DATA_REQ:
            case BOLTAPP_WSM_MULTISPORT_ENABLED:
            case DISPLAY_CFG_HIDE_TITLES:
                // (boolean) on an Object accepts only a Boolean; an Integer 0 or 1 throws
                // ClassCastException.
                boolean booleanValue = (boolean) value;
                encoder.writeBoolean(booleanValue);
                break;

            // 8-bit uint/int (1 byte)
            case AUTO_LAP_MODE:
            case UPGRADE_DOWNLOAD_PERCENT:
            case BOLT_BATTERY:
            case BOLT_BATTERY_STATUS:
            case BACKLIGHT_DURATION_SEC:
            case ZOOM_MIN_LEVEL:
            case WIFI_NW_COUNT:
            case USER_OUTDOOR_MODE:
            case AUTO_SHUTDOWN_DURATION:
            case LED_MODE:
            case LED_MODE_OVERRIDE:
            case THEME_COLOR:
            case BACKLIGHT:
            case UPGRADE_STATE:
            case UPGRADE_STATE_ROM:
            case GPS_OVERRIDE:
            case APP_PROFILE:
            case LOG_LEVEL:
            case RUNNING_MODE:
            case FIRST_RUN_STATE:
            case PMS_SESSION_INDEX:
            case BODY_POSITION:
            case ALARM_NOTIF_TYPE:
            case WORKOUT_PAGE_COLOR_MODE:
            case BUTTON_SQUEEZE_CONFIG:
                // The int is passed on unchecked; what writeUInt8 does with values outside one
                // byte is up to Encoder.
                intValue = (int) value;
                encoder.writeUInt8(intValue);
                break;

            // 16-bit uint/int (2 bytes)
            case AUTO_LAP_DIST:
            case AUTO_LAP_TIME:
            case WORKOUT_TYPE:
            case PROFILE_ID:
            case PROFILE_ID_NEXT:
            case POOL_LENGTH_CM:
            case RACE_LENGTH:
            case TRACK_LENGTH:
            case SCHEDULED_DND_START_TIME_MIN:
            case SCHEDULED_DND_END_TIME_MIN:
                // Same int unboxing as the 8-bit group, but written through writeUInt16.
                intValue = (int) value;
                encoder.writeUInt16(intValue);
                break;

            // 32-bit float (4 bytes)
            case AUTO_PAUSE_SPEED:
                // (float) on an Object needs a Float; a Double such as 1.5 throws
                // ClassCastException.
                float floatValue = (float) value;
                encoder.writeFloat(floatValue);
                break;

            // TimePeriod
            case DND_INTERVAL:
                periodValue = (TimePeriod) value;
                encoder.writeDuration(periodValue);
                break;

            // TimeInstant
            case DND_END_TIME:
            case LAST_INTERACTION_TIME_SEC:
                timeValue = (TimeInstant) value;
                encoder.writeTimestampSeconds(timeValue);
                break;

            // Special
            case PROFILE_IDS:
                //noinspection unchecked
                List shortList = (List) value;
                // Raw List cast, so element types are not checked here, only by whatever
                // writeSizedIntCollection does with them.
                encoder.writeSizedIntCollection(shortList);
                break;

            // Bytes
            case PAGE_DEFN:
            case DISPLAY_CFG:
            case WATCHFACE_CFG:
            case RADAR_CFG:
            case PMS_CFG:
            case ENABLED_CLM_TYPES:
            case SOUNDS_MASK:
            case VIBRATIONS_MASK:
            case DND_MASK:
            case _247_MASK:
                // No length is written here; decode2 reads byte payloads as all remaining bytes.
                byte[] bytes = (byte[]) value;
                encoder.writeBytes(bytes);
                break;

            // Settings in no group send just the two header bytes.
            default:
                break;
        }

        return encoder.toByteArray();
    }

    /**
     * Stores a value under the setting's numeric code, using the put method that matches the
     * group's type. value must already have the group's Java type; the casts are unguarded, so a
     * wrong type throws out of this method. Settings in no group are reported through
     * Log2.reportAssertion and nothing is stored.
     */
    public static void saveToPrefs(@NonNull CruxPrefs prefs, @NonNull DeviceSetting code, @NonNull Object value) {
        // Keys are the raw setting codes, so any two settings with the same code would share one
        // prefs entry.
        int v = code.getCode();

        switch (code) {
            case BOLTAPP_VERSION:
            case SERIAL_NUMBER:
            case PROFILE_NAME:
            case SPECIALIZED_AUTH_KEY:
            case SPECIALIZED_STAGING_URL:
            case RELEASE_CHANNEL:
                prefs.putStr(v, (String) value);
                break;

            case AUTO_LAP_MODE:
            case UPGRADE_DOWNLOAD_PERCENT:
            case BOLT_BATTERY:
            case BOLT_BATTERY_STATUS:
            case BACKLIGHT_DURATION_SEC:
            case ZOOM_MIN_LEVEL:
            case WIFI_NW_COUNT:
            case USER_OUTDOOR_MODE:
            case AUTO_SHUTDOWN_DURATION:
            case LED_MODE:
            case LED_MODE_OVERRIDE:
            case THEME_COLOR:
            case BACKLIGHT:
            case UPGRADE_STATE:
            case UPGRADE_STATE_ROM:
            case GPS_OVERRIDE:
            case APP_PROFILE:
            case LOG_LEVEL:
            case RUNNING_MODE:
            case FIRST_RUN_STATE:
            case PMS_SESSION_INDEX:
            case BODY_POSITION:
            case ALARM_NOTIF_TYPE:
            case WORKOUT_PAGE_COLOR_MODE:
            case BUTTON_SQUEEZE_CONFIG:
                prefs.putInt8(v, (int) value);
                break;

            case AUTO_LAP_DIST:
            case AUTO_LAP_TIME:
            case WORKOUT_TYPE:
            case PROFILE_ID:
            case PROFILE_ID_NEXT:
            case POOL_LENGTH_CM:
            case RACE_LENGTH:
            case TRACK_LENGTH:
            case SCHEDULED_DND_START_TIME_MIN:
            case SCHEDULED_DND_END_TIME_MIN:
                prefs.putInt16(v, (int) value);
                break;

            case AUTO_PAUSE_SPEED:
                prefs.putFloat(v, (float) value);
                break;

            // Booleans
            case SEGMENTS_ENABLED:
            case SEGMENTS_AUTO_PAGE_CHANGE:
            case SEGMENTS_NOTIF_ON_OTHER_PAGES:
            case SEGMENTS_LEDS:
            case SEGMENTS_MUTED:
            case MELNOMEX_MODE_OVERRIDE_ALLOWED:
            case AUTO_UPLOAD_ENABLED:
            case TOP_LED_NOTIF:
            case TOP_LED_WORKOUT:
            case TOP_LED_NAV:
            case BUZZ_NOTIF:
            case BUZZ_WORKOUT:
            case BUZZ_NAV:
            case BUZZ_MARIO:
            case FOLLOW_WITH_HEADING:
            case ALERT_PHONE:
            case ALERT_MSG:
            case ALERT_EMAIL:
            case MUTE:
            case AUTO_UPDATE:
            case INCLUDE_ZERO_IN_AVG_CADENCE:
            case INCLUDE_ZERO_IN_AVG_POWER:
            case PLANS_NOTIF_ON_OTHER_PAGES:
            case PLANS_BUZZER:
            case PLANS_LEDS:
            case PLAN_AUTO_LAP_ON_INTERVAL:
            case SEGMENTS_DURING_PLAN:
            case ENABLE_OPTICAL_HR:
            case AUTO_REROUTE:
            case AUTO_SET_ENABLED:
            case GPS_POS_ASSIST_VALID:
            case GPS_POS_ASSIST_DATA_REQ:
            case BOLTAPP_WSM_MULTISPORT_ENABLED:
            case DISPLAY_CFG_HIDE_TITLES:
                prefs.putBool(v, (boolean) value);
                break;

            // TimePeriod
            case DND_INTERVAL:
                prefs.putTimePeriod(v, (TimePeriod) value);
                break;

            // TimeInstant
            case DND_END_TIME:
            case LAST_INTERACTION_TIME_SEC:
                prefs.putTimeInstant(v, (TimeInstant) value);
                break;

            // Bytes
            case PAGE_DEFN:
            case DISPLAY_CFG:
            case WATCHFACE_CFG:
            case RADAR_CFG:
            case PMS_CFG:
            case ENABLED_CLM_TYPES:
            case SOUNDS_MASK:
            case VIBRATIONS_MASK:
            case DND_MASK:
            case _247_MASK:
                byte[] bytes = (byte[]) value;
                prefs.putBytes(v, bytes);
                break;

            case PROFILE_IDS:
                //noinspection unchecked
                List shorts = (List) value;
                // Raw List passed straight on; element types are not checked in this method.
                prefs.putUint16List(v, shorts);
                break;
            default:
                // Reports the unhandled setting instead of throwing; the call returns normally
                // with nothing written.
                Log2.reportAssertion(code);
                break;
        }
    }

    /**
     * Reads a setting's stored value using the same grouping and numeric key as saveToPrefs.
     * Returns null for settings in no group, when a getter throws, and whenever the getter itself
     * returns null.
     */
    @Nullable
    public static Object loadFromPrefs(@NonNull CruxPrefs prefs, @NonNull DeviceSetting code) {
        try {
            int v = code.getCode();

            switch (code) {
                case BOLTAPP_VERSION:
                case SERIAL_NUMBER:
                case PROFILE_NAME:
                case SPECIALIZED_AUTH_KEY:
                case SPECIALIZED_STAGING_URL:
                case RELEASE_CHANNEL:
                    return prefs.getStr(v);

                case AUTO_LAP_MODE:
                case UPGRADE_DOWNLOAD_PERCENT:
                case BOLT_BATTERY:
                case BOLT_BATTERY_STATUS:
                case BACKLIGHT_DURATION_SEC:
                case ZOOM_MIN_LEVEL:
                case WIFI_NW_COUNT:
                case USER_OUTDOOR_MODE:
                case AUTO_SHUTDOWN_DURATION:
                case LED_MODE:
                case LED_MODE_OVERRIDE:
                case THEME_COLOR:
                case BACKLIGHT:
                case UPGRADE_STATE:
                case UPGRADE_STATE_ROM:
                case GPS_OVERRIDE:
                case APP_PROFILE:
                case LOG_LEVEL:
                case RUNNING_MODE:
                case FIRST_RUN_STATE:
                case PMS_SESSION_INDEX:
                case BODY_POSITION:
                case ALARM_NOTIF_TYPE:
                case WORKOUT_PAGE_COLOR_MODE:
                case BUTTON_SQUEEZE_CONFIG:
                    return prefs.getUint8(v);

                case AUTO_LAP_DIST:
                case AUTO_LAP_TIME:
                case WORKOUT_TYPE:
                case PROFILE_ID:
                case PROFILE_ID_NEXT:
                case POOL_LENGTH_CM:
                case RACE_LENGTH:
                case TRACK_LENGTH:
                case SCHEDULED_DND_START_TIME_MIN:
                case SCHEDULED_DND_END_TIME_MIN:
                    return prefs.getUint16(v);

                case AUTO_PAUSE_SPEED:
                    return prefs.getFloat(v);

                // Booleans
                case SEGMENTS_ENABLED:
                case SEGMENTS_AUTO_PAGE_CHANGE:
                case SEGMENTS_NOTIF_ON_OTHER_PAGES:
                case SEGMENTS_LEDS:
                case SEGMENTS_MUTED:
                case MELNOMEX_MODE_OVERRIDE_ALLOWED:
                case AUTO_UPLOAD_ENABLED:
                case TOP_LED_NOTIF:
                case TOP_LED_WORKOUT:
                case TOP_LED_NAV:
                case BUZZ_NOTIF:
                case BUZZ_WORKOUT:
                case BUZZ_NAV:
                case BUZZ_MARIO:
                case FOLLOW_WITH_HEADING:
                case ALERT_PHONE:
                case ALERT_MSG:
                case ALERT_EMAIL:
                case MUTE:
                case AUTO_UPDATE:
                case INCLUDE_ZERO_IN_AVG_CADENCE:
                case INCLUDE_ZERO_IN_AVG_POWER:
                case PLANS_NOTIF_ON_OTHER_PAGES:
                case PLANS_BUZZER:
                case PLANS_LEDS:
                case PLAN_AUTO_LAP_ON_INTERVAL:
                case SEGMENTS_DURING_PLAN:
                case ENABLE_OPTICAL_HR:
                case AUTO_REROUTE:
                case AUTO_SET_ENABLED:
                case GPS_POS_ASSIST_VALID:
                case GPS_POS_ASSIST_DATA_REQ:
                case BOLTAPP_WSM_MULTISPORT_ENABLED:
                case DISPLAY_CFG_HIDE_TITLES:
                    return prefs.getBool(v);

                // TimePeriod
                case DND_INTERVAL:
                    return prefs.getTimePeriod(v);

                // TimeInstant
                case DND_END_TIME:
                case LAST_INTERACTION_TIME_SEC:
                    return prefs.getTimeInstant(v);

                // Bytes
                case PAGE_DEFN:
                case DISPLAY_CFG:
                case WATCHFACE_CFG:
                case RADAR_CFG:
                case PMS_CFG:
                case ENABLED_CLM_TYPES:
                case SOUNDS_MASK:
                case VIBRATIONS_MASK:
                case DND_MASK:
                case _247_MASK:
                    // The byte array is returned as the getter gives it; no copy is made here.
                    return prefs.getBytes(v);

                case PROFILE_IDS:
                    Collection<?> shorts = prefs.getUint16List(v);
                    // Copied into a new ArrayList; a missing entry stays null rather than becoming
                    // an empty list.
                    return shorts != null ? new ArrayList<> (shorts) : null;

                default:
                    // Reports the setting, then falls through to the final return null.
                    Log2.reportAssertion(code);
                    break;

            }
        } catch (Exception e) {
            // Any failure while reading prefs yields null, so callers cannot tell a read error
            // from a missing value.
            Log2.error(TAG, "decodeFromCruxPrefs Exception", e);
            e.printStackTrace();
            return null;
        }

        // Reached only from the default branch; every grouped case returns inside the switch.
        return null;
    }

    @NonNull
    public DeviceSetting getCode() {
        return code;
    }

    /**
     * @return value; may be null
     */
    @SuppressWarnings("unused")
    @Nullable
    public Object getValue() {
        return value;
    }

    @NonNull
    @Override
    public String toString() {
        // value is printed with its own toString, so a byte[] payload shows as an array reference,
        // not its contents.
        return "BBoltCfgPacket [" + code + " " + value + "]";
    }
}
