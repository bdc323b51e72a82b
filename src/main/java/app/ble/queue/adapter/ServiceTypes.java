/*
 * Lists GATT service codes, gathers all of them in SERVICE_IDS, and turns a code into a UUID or a
 * name. toUuidString chooses a base string, which is the A026 form for WAHOO_BOLT alone and the
 * Bluetooth base for every other code. It then replaces the XXXX placeholder with the code as four
 * uppercase hex digits, and toUuid parses that string. toName gives the constant's identifier, or
 * "UNKNOWN_" plus the decimal value for an unlisted code.
 */
package app.ble.queue.adapter;

import android.annotation.SuppressLint;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.util2.LocaleUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

public class ServiceTypes {
    /**
     * These four are written in decimal, with the hex value in the trailing comment; for example,
     * 6154 is 0x180A.
     */
    public static final int GENERAL = 6144;                 // 0x1800
    public static final int GENERIC = 6145;                 // 0x1801
    public static final int DEVICE_INFO = 6154;             // 0x180A
    public static final int BATTERY = 6159;                 // 0x180F

    public static final int HEARTRATE = 0x180D;             // 6157
    public static final int TX_POWER = 0x1804;
    public static final int THERMOMETER = 0x1809;
    public static final int BLOOD_PRESSURE = 0x1810;


    public static final int BLOOD_GLUCOSE = 0x1808;
    public static final int CYC_SPEED_CADENCE = 0x1816;// 6166 decimal = 0x1816
    public static final int CYC_POWER_METER = 0x1818;  //6168

    public static final int RUN_SPEED_CADENCE = 0X1814;  // 6164 decimal
                   
    /**
     * Apart from WAHOO_BOLT, the 0xEExx codes still get the Bluetooth base in toUuidString,
     * because only WAHOO_BOLT has its own case there.
     */
    public static final int WAHOO_FIRMWARE = 0xEE01;     // 60929 decimal
    public static final int WAHOO_RFLKT = 0xEE02;        // 60930 decimal
    public static final int WAHOO_DATA_TRANSFER = 0xEE03;// 60931 decimal

    public static final int  WAHOO_ADV_FITNESS_MACHINE = 0xEE0B;  // 60939
    public static final int SCALE = 0x1901;       // 6401
    public static final int NORDIC_DFU = 0x1530;  // 5424 decimal

    public static final int WAHOO_DFU = 0xEE0A;      // 60938 decimal
    public static final int WAHOO_BOLT = 0xEE06;             // 60934 decimal
    public static final int WAHOO_GYM_CONNECT = 0xEE07;      // 60935 decimal

    public static final int FITNESS_MACHINE = 0x1826; // 6182 bluetooth sig fitness machine

    /**
     * Holds each of the 22 service constants exactly once, the same set as ServiceTypeDef.
     */
    @NonNull
    public static final int[] SERVICE_IDS = new int[]
            {
                WAHOO_ADV_FITNESS_MACHINE,
                BATTERY,
                BLOOD_GLUCOSE,
                BLOOD_PRESSURE,
                WAHOO_BOLT,                       // 60934
                CYC_POWER_METER,                  // 6168 decimal
                CYC_SPEED_CADENCE,                // 6166 decimal
                WAHOO_DATA_TRANSFER,
                DEVICE_INFO,
                WAHOO_RFLKT,
                WAHOO_FIRMWARE,
                FITNESS_MACHINE,
                GENERAL,
                GENERIC,
                WAHOO_GYM_CONNECT,
                HEARTRATE,
                NORDIC_DFU,     // Nordic Device Firmware Update (for nRF and other Nordic chips)
                RUN_SPEED_CADENCE,
                SCALE,
                THERMOMETER,
                TX_POWER,
                WAHOO_DFU,
            };

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NORDIC_DFU, WAHOO_DFU, WAHOO_ADV_FITNESS_MACHINE, BATTERY, BLOOD_GLUCOSE, BLOOD_PRESSURE, 
            WAHOO_BOLT, WAHOO_GYM_CONNECT, CYC_POWER_METER, CYC_SPEED_CADENCE, RUN_SPEED_CADENCE, 
            WAHOO_DATA_TRANSFER, DEVICE_INFO, WAHOO_FIRMWARE, WAHOO_RFLKT, GENERAL, GENERIC, 
            HEARTRATE, FITNESS_MACHINE, SCALE, THERMOMETER, TX_POWER})
    public @interface ServiceTypeDef {}

    public static @NonNull
    UUID toUuid(@ServiceTypes.ServiceTypeDef int typeCode) {
        String uuidString = toUuidString(typeCode);
        return UUID.fromString(uuidString);
    }

    @SuppressLint("SwitchIntDef")
    public static @NonNull
    String toUuidString(@ServiceTypes.ServiceTypeDef int typeCode) {
        // Both bases keep the placeholder at characters 4 to 8, where the characteristic and
        // descriptor parsers read their code.
        final String BT_BASE = "0000XXXX-0000-1000-8000-00805F9B34FB";
        final String WAHOO_BASE = "A026XXXX-0A7D-4AB3-97FA-F1500F9FEB8B";

        StringBuilder uidBuilder = new StringBuilder();
        switch (typeCode) {
            case ServiceTypes.WAHOO_BOLT:
                uidBuilder.append(WAHOO_BASE);
                break;
            default:
                uidBuilder.append(BT_BASE);
                break;
        }
        // indexOf finds the first XXXX, which is at index 4 in either base, so the replacement
        // covers characters 4 to 8.
        int firstIndex = uidBuilder.indexOf("XXXX");
        int lastIndex = firstIndex + "XXXX".length() ;
        // For example, HEARTRATE (0x180D) gives "0000180D-0000-1000-8000-00805F9B34FB", and
        // WAHOO_BOLT (0xEE06) gives "A026EE06-0A7D-4AB3-97FA-F1500F9FEB8B".
        uidBuilder.replace(firstIndex, lastIndex, String.format("%04x", typeCode).toUpperCase(LocaleUtils.FALLBACK_LOCALE));

        return uidBuilder.toString();
    }

    public static @NonNull
    String toName(@ServiceTypes.ServiceTypeDef int typeCode) {
        String name = "UNKNOWN";
        switch(typeCode) {
            case GENERAL: name  = "GENERAL"; break;
            case SCALE: name = "SCALE"; break;
            case NORDIC_DFU: name = "NORDIC_DFU"; break;
            case WAHOO_DFU: name = "WAHOO_DFU"; break;
            case WAHOO_DATA_TRANSFER: name = "WAHOO_DATA_TRANSFER"; break;
            case WAHOO_FIRMWARE: name = "WAHOO_FIRMWARE"; break;
            case WAHOO_RFLKT: name = "WAHOO_RFLKT"; break;
            case CYC_POWER_METER: name = "CYC_POWER_METER"; break;
            case CYC_SPEED_CADENCE: name = "CYC_SPEED_CADENCE"; break;
            case RUN_SPEED_CADENCE: name = "RUN_SPEED_CADENCE"; break;
            case WAHOO_ADV_FITNESS_MACHINE: name = "WAHOO_ADV_FITNESS_MACHINE"; break;
            case FITNESS_MACHINE: name = "FITNESS_MACHINE"; break;
            case BLOOD_GLUCOSE: name = "BLOOD_GLUCOSE"; break;
            case TX_POWER: name = "TX_POWER"; break;
            case THERMOMETER: name = "THERMOMETER"; break;
            case BATTERY: name = "BATTERY"; break;
            case HEARTRATE: name = "HEARTRATE"; break;
            case GENERIC: name = "GENERIC"; break;
            case BLOOD_PRESSURE: name = "BLOOD_PRESSURE"; break;
            case WAHOO_GYM_CONNECT: name = "WAHOO_GYM_CONNECT"; break;
            case WAHOO_BOLT: name = "WAHOO_BOLT"; break;
            case DEVICE_INFO: name = "DEVICE_INFO"; break;
            // Unlike the name lookups in the other type classes, an unlisted code here is not
            // reported as an assertion; it only gets a name such as "UNKNOWN_4660" for 0x1234.
            default: name = "UNKNOWN" + '_' + typeCode;
        }
        return name;
    }
}
