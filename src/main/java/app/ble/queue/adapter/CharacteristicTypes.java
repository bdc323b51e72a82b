/*
 * Maps GATT characteristic UUIDs to int type codes and back, and classifies those codes. fromUuid
 * reads four hex digits from the UUID string and keeps the value only if it is a listed constant;
 * otherwise it returns NULL_TYPE. For seven codes, fromUuid also rebuilds the full UUID with
 * toUuid and reports a mismatch once per UUID through a shared static set. The other methods are
 * pure switch tables on a code: isValidFor, isFitnessMachine, isControlPoint and isAllowed answer
 * yes or no, and toName gives a label for logs.
 */
package app.ble.queue.adapter;

import android.annotation.SuppressLint;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;
import app.util2.LocaleUtils;
import app.util2.Pair;
import app.sensor.model.DeviceType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class CharacteristicTypes {
    /**
     * Returned by fromUuid for any UUID whose code is not listed or cannot be parsed; toName maps
     * it to plain "UNKNOWN" without reporting an assertion.
     */
    public static final int NULL_TYPE = 0;

    // Bluetooth SIG Characteristics
    public static final int HR_MEAS       = 0x2A37; // 10807
    public static final int CSC_MEAS      = 0x2A5B; // 10843
    public static final int SENSOR_LOC    = 0x2A5D; // 10845
    public static final int CPM_MEAS      = 0x2A63; // 10851
    public static final int CPM_FEATURE   = 0x2A65; // 10853
    public static final int CPM_CP        = 0x2A66; // 10854
    public static final int RSC_MEAS      = 0x2A53; // 10835

    /**
     * These codes sit in the 0xE0xx range but are read from the same four characters as the SIG
     * codes. fromUuid only checks the full UUID for the B-prefixed group below, so for these codes
     * any UUID with matching digits is accepted.
     */
    public static final int FW_CP         = 0xE002; // 57346
    public static final int SCALE_CP      = 0xE003; // 57347
    public static final int FW_DEBUG      = 0xE004; // 57348
    public static final int CPM_WCP       = 0xE005; // 57349
    public static final int DISP_CP       = 0xE006; // 57350
    public static final int DATA_TRANSFER_CP        = 0xE007; // 57351
    public static final int WAHOO_CONN_CP    = 0xE009; // 57353
    public static final int DISP_WAHOO_ENV  = 0xE00b; // 57355
    public static final int TICKRX_MA_CUM   = 0xE00e; // 57358
    public static final int MA_MEAS         = 0xE010; // 57360
    public static final int TICKRX_CP       = 0xE011; // 57361

    /**
     * These seven are the only codes fromUuid compares against the full toUuid form, and isAllowed
     * returns false for all of them.
     */
    public static final int BWIFI           = 0xE018; // 57368
    public static final int BCFG           = 0xE019; // 57369
    public static final int BSHARE           = 0xE01A; // 57370
    public static final int BWORKOUT           = 0xE01C; // 57372
    public static final int BNOTIF           = 0xE022; // 57378
    public static final int BSENSOR           = 0xE023; // 57379
    public static final int BFILE           = 0xE036; // 57398

    public static final int GYMCONN_FE_SENSOR_MEAS_INPUT    = 0xE016; // 57366
    public static final int GYMCONN_FE_PROGRAM_NAME         = 0xE01B; // 57371
    public static final int GYMCONN_FE_MEAS                 = 0xE01D; // 57373
    public static final int GYMCONN_FE_STATE                = 0xE01E; // 57374
    public static final int GYMCONN_FE_TYPE                 = 0xE01F; // 57375
    public static final int GYMCONN_FE_STATE_NAME           = 0xE020; // 57376
    public static final int GYMCONN_FE_USER_DATA_CP         = 0xE024; // 57380
    public static final int GYMCONN_FE_CP                   = 0xE028; // 57384


    // Generic Services
    public static final int GEN_APPEARANCE    = 0x2A01;
    public static final int GEN_PERIPH_PREF_CP= 0x2A04;
    public static final int SERVICE_CHANGED   = 0x2A05;
    public static final int GEN_DEVICE_NAME = 0x2A00;

    // Apple Notification Center Service
    public static final int ANCS_DATA = 0xC6E9;    // 50921
    public static final int ANCS_CP   = 0xD8F3;    // 55539
    public static final int ANCS_HEADER = 0x120D;  // 4621

    // Fitness machine
    public static final int FTMS_FEATURE = 0x2ACC;     // 10956
    public static final int INDOOR_BIKE_DATA = 0x2AD2; // 10962
    public static final int SUPPORTED_RESIS_LVL_RANGE = 0x2AD6; // 10966
    public static final int WEIGHT = 0x2A98; // 10904
    public static final int SUPPORTED_POWER_RANGE = 0x2AD8; // 10968
    public static final int FTMS_CP = 0x2AD9; // 10969
    public static final int FTMS_STATUS = 0x2ADA; // 10970

    // Device Information
    public static final int SYS_ID = 0x2A23;          // 10787
    public static final int MODEL_NUMBER = 0x2A24;    // 10788
    public static final int SN           = 0x2A25;    // 10789
    public static final int FW_REV       = 0x2A26;    // 10790
    public static final int HW_REV       = 0x2A27;    // 10791
    public static final int SW_REV       = 0x2A28;    // 10792
    public static final int MANUF_NAME   = 0x2A29;    // 10793

    // Battery
    public static final int BATT_LEV       = 0x2A19;    // 10777
    public static final int BATT_PWR_STATE = 0x2A1A;    // 10778
    public static final int BATT_LEV_STATE = 0x2A1B;    // 10779

    // Wahoo DFU
    public static final int  WAHOO_DFU_CP       = 0xE030;   // 57392
    public static final int  WAHOO_DFU_PACKET   = 0xE02f;   // 57391

    // Wahoo advanced fitness machine
    public static final int  WAHOO_ADV_TRAINER_CP   = 0xE037;  // 57399
    public static final int  WAHOO_HEADWIND_CP      = 0xE038;  // 57400
    public static final int  WAHOO_BIKE_CP          = 0xE039;  // 57401
    public static final int  WAHOO_SENSOR_DIAG      = 0xE03b;  // 57403

    // Nordic DFU Service
    public static final int NORDIC_DFU_CP       = 0x1531;   // 5425
    public static final int NORDIC_DFU_PACKET   = 0x1532;   // 5426

    @NonNull
    private static final String TAG = "BTLECharacteristicType";

    /**
     * UUIDs already reported as partial matches. Only fromUuid adds to it and nothing in this
     * class removes entries, so it grows by one for each distinct mismatching UUID for the life of
     * the class.
     */
    @NonNull
    private static final Set<UUID> reportedPartialMatches = new HashSet<>();

    /**
     * Source retention means this is only a lint check. Any int still compiles, and unlisted
     * values reach the default branches below.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NULL_TYPE, HR_MEAS, CSC_MEAS, SENSOR_LOC, CPM_MEAS, CPM_FEATURE, CPM_CP, NORDIC_DFU_CP,
            NORDIC_DFU_PACKET, RSC_MEAS, FW_CP, SCALE_CP, FW_DEBUG, CPM_WCP, DISP_CP, DATA_TRANSFER_CP, WAHOO_CONN_CP,
            WAHOO_DFU_CP, WAHOO_DFU_PACKET, WAHOO_ADV_TRAINER_CP, WAHOO_HEADWIND_CP, WAHOO_BIKE_CP, 
            WAHOO_SENSOR_DIAG,DISP_WAHOO_ENV, TICKRX_CP, TICKRX_MA_CUM, MA_MEAS,
            FTMS_FEATURE, INDOOR_BIKE_DATA, SUPPORTED_RESIS_LVL_RANGE, WEIGHT, SUPPORTED_POWER_RANGE, FTMS_CP, FTMS_STATUS,
            GEN_APPEARANCE, GEN_DEVICE_NAME, GEN_PERIPH_PREF_CP, SERVICE_CHANGED,
            ANCS_CP, ANCS_DATA, ANCS_HEADER,
            SYS_ID, MODEL_NUMBER, SN, FW_REV, HW_REV, SW_REV, MANUF_NAME,
            BATT_LEV, BATT_LEV_STATE, BATT_PWR_STATE,
            BWIFI, BCFG, BWORKOUT, BSENSOR, BFILE, BSHARE, BNOTIF,
            GYMCONN_FE_TYPE, GYMCONN_FE_SENSOR_MEAS_INPUT, GYMCONN_FE_PROGRAM_NAME, GYMCONN_FE_STATE,
            GYMCONN_FE_STATE_NAME, GYMCONN_FE_MEAS, GYMCONN_FE_CP, GYMCONN_FE_USER_DATA_CP})
    public @interface CharacteristicTypeDef {}

    // the type code is the hex group at characters 4..8 of the UUID string; unknown codes give NULL_TYPE
    @CharacteristicTypeDef
    public static int fromUuid(@NonNull UUID uuid) {
        // Starting at 0 means a parse failure falls through both switches and is returned as
        // NULL_TYPE.
        int typeCode = 0;
        try {
            // A UUID's toString is the lowercase 36-character 8-4-4-4-12 form, so the substring is
            // four hex digits worth 0 to 65535. For example,
            // "00002a37-0000-1000-8000-00805f9b34fb" gives "2a37", which is 0x2A37 (10807), or
            // HR_MEAS.
            String str = uuid.toString();
            String hex2bytes = str.substring(4, 8);
            typeCode = Integer.parseInt(hex2bytes, 16);
        } catch (Exception ex) {
            Log2.errorArgs(TAG, "getUuidCode Exception", ex);
            ex.printStackTrace();
        }

        // This switch is an allow-list: listed codes pass through unchanged and any other code
        // becomes 0. For example, a UUID starting "0000180d" gives 0x180D (6157), which is not
        // listed here, so NULL_TYPE is returned.
        switch (typeCode) {
            case NULL_TYPE:
            case HR_MEAS:
            case CSC_MEAS:
            case SENSOR_LOC:
            case CPM_MEAS:
            case CPM_FEATURE:
            case CPM_CP:
            case NORDIC_DFU_CP:
            case NORDIC_DFU_PACKET:
            case RSC_MEAS:
            case FW_CP:
            case SCALE_CP:
            case FW_DEBUG:
            case CPM_WCP:
            case DISP_CP:
            case DATA_TRANSFER_CP:
            case WAHOO_CONN_CP:
            case WAHOO_DFU_CP:
            case WAHOO_DFU_PACKET:
            case WAHOO_ADV_TRAINER_CP:
            case WAHOO_HEADWIND_CP:
            case WAHOO_BIKE_CP:
            case WAHOO_SENSOR_DIAG:
            case DISP_WAHOO_ENV:
            case TICKRX_CP:
            case TICKRX_MA_CUM:
            case MA_MEAS:

            case FTMS_FEATURE:
            case INDOOR_BIKE_DATA:
            case SUPPORTED_RESIS_LVL_RANGE:
            case WEIGHT:
            case SUPPORTED_POWER_RANGE:
            case FTMS_CP:
            case FTMS_STATUS:

            case SERVICE_CHANGED:
            case GEN_APPEARANCE:
            case GEN_DEVICE_NAME:
            case GEN_PERIPH_PREF_CP:

            case ANCS_CP:
            case ANCS_DATA:
            case ANCS_HEADER:

            case SYS_ID:
            case MODEL_NUMBER:
            case SN:
            case FW_REV:
            case HW_REV:
            case SW_REV:
            case MANUF_NAME:

            case BATT_LEV:
            case BATT_LEV_STATE:
            case BATT_PWR_STATE:

            case GYMCONN_FE_TYPE:
            case GYMCONN_FE_SENSOR_MEAS_INPUT:

            case GYMCONN_FE_PROGRAM_NAME:
            case GYMCONN_FE_STATE:
            case GYMCONN_FE_STATE_NAME:
            case GYMCONN_FE_MEAS:
            case GYMCONN_FE_CP:
            case GYMCONN_FE_USER_DATA_CP:

            case BWIFI:
            case BCFG:
            case BWORKOUT:
            case BSENSOR:
            case BFILE:
            case BSHARE:
            case BNOTIF:
                break;
            default:
                typeCode = 0;
                break;
        }

        // After the allow-list, only the seven B-prefixed codes need the full-UUID check; every
        // other code is returned as is.
        switch(typeCode) {
            case BWIFI:
            case BCFG:
            case BSHARE:
            case BWORKOUT:
            case BNOTIF:
            case BSENSOR:
            case BFILE:
                {
                    // report each UUID that matches only by its type code, once
                    UUID compareUuid = CharacteristicTypes.toUuid(typeCode);
                    // UUID equality compares all 128 bits, so only the exact toUuid form counts as
                    // a full match. For example, "0000e018-0000-1000-8000-00805f9b34fb" shares the
                    // digits e018 with toUuid(BWIFI) but differs elsewhere, so it is reported, yet
                    // BWIFI is still returned.
                    if (!uuid.equals(compareUuid)) {
                        if (!reportedPartialMatches.contains(uuid)) {
                            Log2.errorArgs(TAG, "fromUuid partial Wahoo Char match", uuid);
                            // The sent payload is a one-entry list holding a key and the UUID
                            // string.
                            Pair pair = new Pair<>("partialWahooCharMatchUUID",uuid.toString());
                            List ll = new ArrayList<Pair<String,String>>();
                            ll.add(pair);
                            Log2.send(TAG, ll);
                            // The UUID is recorded only after it is sent, so later calls with the
                            // same UUID skip both the error log and the send.
                            reportedPartialMatches.add(uuid);
                        }
                    }
                }
                break;
        }

        return typeCode;
    }


    /**
     * Builds "A026", then the code as four uppercase hex digits, then a fixed tail. For example,
     * 0xE018 gives "A026E018-0A7D-4AB3-97FA-F1500F9FEB8B". Every code, the SIG ones included, gets
     * this same base. UUID.fromString reads hex without regard to case, so the upper-casing does
     * not change the resulting UUID value.
     */
    @NonNull
    public static UUID toUuid(@CharacteristicTypeDef int typeCode) {
        final String WAHOO_MIDDLE ="-0A7D-4AB3-97FA-F1500F9FEB8B";
        StringBuilder uidBuilder = new StringBuilder();

        uidBuilder.append("A026");
        uidBuilder.append(String.format("%04x", typeCode).toUpperCase(LocaleUtils.FALLBACK_LOCALE));
        uidBuilder.append(WAHOO_MIDDLE);

        return UUID.fromString(uidBuilder.toString());
    }


    /**
     * A decision table in which deviceType matters for only one code. NULL_TYPE and every code
     * that falls outside the three explicit lists return false. Any value outside the IntDef set
     * is also reported as an assertion.
     */
    public static boolean isValidFor(@CharacteristicTypeDef int typeCode, @NonNull DeviceType deviceType) {
        boolean isValid = false;
        switch(typeCode) {
            case NULL_TYPE:
                isValid = false;
                break;
            case NORDIC_DFU_CP:
            case NORDIC_DFU_PACKET:
                isValid = true;
                break;
            case GEN_APPEARANCE:
            case GEN_PERIPH_PREF_CP:
            case SERVICE_CHANGED:
                isValid = false;
                break;
            case GEN_DEVICE_NAME:
                isValid = false;
                break;
            case WAHOO_CONN_CP:
                // This is true for exactly one DeviceType value and false for every other device
                // type.
                isValid = (deviceType == DeviceType.TIMEX_M054);
                break;
            case CPM_FEATURE:
                isValid = false;
                break;
            case CPM_CP:
                isValid = false;
                break;
            case DISP_CP:
            case FW_CP:
            case DATA_TRANSFER_CP:
            case MA_MEAS:
            case TICKRX_CP:
            case FTMS_STATUS:
            case HR_MEAS:
            case RSC_MEAS:
            case CSC_MEAS:
            case CPM_MEAS:
            case BSENSOR:
            case BWORKOUT:
            case BCFG:
            case BNOTIF:
            case BFILE:
            case BWIFI:
            case BSHARE:
            case WAHOO_DFU_CP:
            case WAHOO_DFU_PACKET:
            case WAHOO_HEADWIND_CP:
            case WAHOO_BIKE_CP:
            case WAHOO_ADV_TRAINER_CP:
            case DISP_WAHOO_ENV:
            case TICKRX_MA_CUM:
            case INDOOR_BIKE_DATA:
            case WAHOO_SENSOR_DIAG:

            case GYMCONN_FE_TYPE:
            case GYMCONN_FE_USER_DATA_CP:
            case GYMCONN_FE_STATE:
            case GYMCONN_FE_STATE_NAME:
            case GYMCONN_FE_PROGRAM_NAME:
            case GYMCONN_FE_MEAS:
                // The seven B-prefixed codes are valid here even though isAllowed returns false
                // for them; callers that check both will see the two answers differ.
                isValid = true;
                break;

            case WEIGHT:
                isValid = false;
                break;
            case FW_DEBUG:
            case CPM_WCP:
            case ANCS_CP:
            case ANCS_DATA:
            case ANCS_HEADER:
            case SENSOR_LOC:
            case SCALE_CP:
            case SUPPORTED_RESIS_LVL_RANGE:
            case FTMS_FEATURE:
            case SUPPORTED_POWER_RANGE:
            case FTMS_CP:
            case GYMCONN_FE_CP:
            case SYS_ID:
            case MODEL_NUMBER:
            case SN:
            case FW_REV:
            case HW_REV:
            case SW_REV:
            case MANUF_NAME:
            case BATT_LEV:
            case BATT_LEV_STATE:
            case BATT_PWR_STATE:
            case GYMCONN_FE_SENSOR_MEAS_INPUT:
                isValid = false;
                break;
            default:
                // This branch is reached only by values outside the IntDef set, because every
                // listed constant has a case above.
                Log2.reportAssertion(typeCode);
                isValid = false;
        }

        return isValid;
    }

    @SuppressLint("SwitchIntDef")
    public static boolean isFitnessMachine(@CharacteristicTypeDef int typeCode) {
        boolean isFm = false;
        switch(typeCode) {
            case WEIGHT:
            case FTMS_CP:
            case FTMS_FEATURE:
            case INDOOR_BIKE_DATA:
            case FTMS_STATUS:
            case SUPPORTED_RESIS_LVL_RANGE:
            case SUPPORTED_POWER_RANGE:
                isFm = true;
                break;
            default:
                isFm = false;
        }
        return isFm;
    }

    @SuppressLint("SwitchIntDef")
    public static boolean isControlPoint(@CharacteristicTypeDef int typeCode) {
        boolean isCp = false;
        switch(typeCode) {
            case FTMS_CP:
            case CPM_WCP:
            case CPM_CP:
                isCp = true;
                break;
            default:
                isCp = false;
        }
        return isCp;
    }

    @SuppressLint("SwitchIntDef")
    public static boolean isAllowed(@CharacteristicTypeDef  int typeCode) {
        switch(typeCode) {
            case GEN_APPEARANCE:    // 10753
            case GEN_PERIPH_PREF_CP: // 10756
            case BWIFI:             // 57368
            case BCFG:              // 57369
            case BSHARE:            // 57370
            case BWORKOUT:          // 57372
            case BNOTIF:            // 57378
            case BSENSOR:           // 57379
            case BFILE:             // 57398
                return false;
            default:
                break;
        }
        return true;
    }

    @NonNull
    public static String toName(@CharacteristicTypeDef int typeCode) {
        String name = "UNKNOWN";
        switch(typeCode) {
            case HR_MEAS:
                name = "HR_MEAS";
                break;
            case CSC_MEAS:
                name = "CSC_MEAS";
                break;
            case RSC_MEAS:
                name = "RSC_MEAS";
                break;
            case SENSOR_LOC:
                name = "SENSOR_LOC";
                break;
            case CPM_MEAS:
                name = "CPM_MEAS";
                break;
            case CPM_FEATURE:
                name = "CPM_FEATURE";
                break;
            case CPM_CP:
                name = "CPM_CP";
                break;
            case FW_CP:
                name = "FW_CP";
                break;
            case SCALE_CP:
                name = "SCALE_CP";
                break;
            case FW_DEBUG:
                name = "FW_DEBUG";
                break;
            case CPM_WCP:
                name = "CPM_WCP";
                break;
            case DISP_CP:
                name = "DISP_CP";
                break;

            case GYMCONN_FE_SENSOR_MEAS_INPUT:
                name = "GYMCONN_FE_SENSOR_MEAS_INPUT";
                break;
            case GYMCONN_FE_PROGRAM_NAME:
                name = "GYMCONN_FE_PROGRAM_NAME";
                break;
            case GYMCONN_FE_MEAS:
                name = "GYMCONN_FE_MEAS";
                break;
            case GYMCONN_FE_STATE:
                name = "GYMCONN_FE_STATE";
                break;
            case GYMCONN_FE_STATE_NAME:
                name = "GYMCONN_FE_STATE_NAME";
                break;
            case GYMCONN_FE_TYPE:
                name = "GYMCONN_FE_TYPE";
                break;
            case GYMCONN_FE_USER_DATA_CP:
                name = "GYMCONN_FE_USER_DATA_CP";
                break;
            case BWORKOUT:
                name = "BWORKOUT";
                break;
            case BWIFI:
                name = "BWIFI";
                break;
            case BCFG:
                name = "BCFG";
                break;
            case BSHARE:
                name = "BSHARE";
                break;
            case BNOTIF:
                name = "BNOTIF";
                break;
            case  BSENSOR:
                name = "BSENSOR";
                break;
            case BFILE:
                name = "BFILE";
                break;
            case GYMCONN_FE_CP:
                name = "GYMCONN_FE_CP";
                break;

            case DATA_TRANSFER_CP:
                name = "DATA_TRANSFER_CP";
                break;
            case TICKRX_CP:
                name = "TICKRX_CP";
                break;
            case TICKRX_MA_CUM:
                name = "TICKRX_MA_CUM";
                break;
            case MA_MEAS:
                name = "MA_MEAS";
                break;

            case DISP_WAHOO_ENV:
                name = "DISP_WAHOO_ENV";
                break;
            case WAHOO_CONN_CP:
                name = "WAHOO_CONN_CP";
                break;

            case FTMS_FEATURE:
                name = "FTMS_FEATURE";
                break;
            case INDOOR_BIKE_DATA:
                name = "INDOOR_BIKE_DATA";
                break;
            case WEIGHT:
                name = "WEIGHT";
                break;
            case SUPPORTED_RESIS_LVL_RANGE:
                name = "SUPPORTED_RESIS_LVL_RANGE";
                break;
            case SUPPORTED_POWER_RANGE:
                name = "SUPPORTED_POWER_RANGE";
                break;
            case FTMS_CP:
                name = "FTMS_CP";
                break;
            case FTMS_STATUS:
                name = "FTMS_STATUS";
                break;
            case GEN_DEVICE_NAME:
                name = "GEN_DEVICE_NAME";
                break;
            case GEN_PERIPH_PREF_CP:
                name = "GEN_PERIPH_PREF_CP";
                break;
            case GEN_APPEARANCE:
                name = "GEN_APPEARANCE";
                break;
            case SERVICE_CHANGED:
                name = "SERVICE_CHANGED";
                break;

            case ANCS_CP:
                name = "ANCS_CP";
                break;
            case ANCS_DATA:
                name = "ANCS_DATA";
                break;
            case ANCS_HEADER:
                name = "ANCS_HEADER";
                break;
            case NORDIC_DFU_CP:
                name = "NORDIC_DFU_CP";
                break;
            case NORDIC_DFU_PACKET:
                name = "NORDIC_DFU_PACKET";
                break;
            case  WAHOO_DFU_CP:
                name = "WAHOO_DFU_CP";
                break;
            case WAHOO_DFU_PACKET:
                name = "WAHOO_DFU_PACKET";
                break;
            case WAHOO_ADV_TRAINER_CP:
                name = "WAHOO_ADV_TRAINER_CP";
                break;
            case WAHOO_HEADWIND_CP:
                name = "WAHOO_HEADWIND_CP";
                break;
            case WAHOO_BIKE_CP:
                name = "WAHOO_BIKE_CP";
                break;
            case WAHOO_SENSOR_DIAG:
                name = "WAHOO_SENSOR_DIAG";
                break;

            case SYS_ID:
                name = "SYS_ID";
                break;
            case MODEL_NUMBER:
                name = "MODEL_NUMBER";
                break;
            case SN:
                name = "SN";
                break;
            case FW_REV:
                name = "FW_REV";
                break;
            case HW_REV:
                name = "HW_REV";
                break;
            case SW_REV:
                name = "SW_REV";
                break;
            case MANUF_NAME:
                name = "MANUF_NAME";
                break;

            case BATT_LEV:
                name = "BATT_LEV";
                break;
            case BATT_LEV_STATE:
                name = "BATT_LEV_STATE";
                break;
            case BATT_PWR_STATE:
                name = "BATT_PWR_STATE";
                break;

            case 0:
                name = "UNKNOWN";
                break;
            default:
                Log2.reportAssertion(typeCode);
                name = "UNKNOWN" + '_' + typeCode;
        }
        return name;
    }
}
