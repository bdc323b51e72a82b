/*
 * Defines the integer result codes of a firmware file upgrade, from SUCCESS at 0 through
 * CONNECTION_FAILED at 21, plus UNKNOWN at 255. A source-only IntDef lets lint check that an int
 * marked with it holds one of these codes. The static toString turns a code back into its
 * constant's name for logging. The codes are plain ints, so callers compare them with ==, and
 * nothing at runtime stops an unlisted value from being passed.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Firmware file upgrade result.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class CruxFirmwareUpgradeResult {

    public static final int SUCCESS = 0;

    public static final int BUSY = 1;

    public static final int DEVICE_CONNECTION_ERROR = 2;

    public static final int DEVICE_CRC_ERROR = 3;

    public static final int DEVICE_ERROR = 4;

    public static final int DEVICE_NO_DFU_MODE = 5;

    public static final int DEVICE_TIMEOUT = 6;

    public static final int DOWNLOAD_CONNECTION_ERROR = 7;

    public static final int DOWNLOAD_SERVER_ERROR = 8;

    public static final int ENCRYPTED_NOT_SUPPORTED = 9;

    public static final int FIRMWARE_MISSING_ERROR = 10;

    public static final int FIRMWARE_PARSE_ERROR = 11;

    public static final int FIRMWARE_UPGRADE_NOT_SUPPORTED = 12;

    public static final int INVALID_TARGET_LOCATION_AB = 13;

    public static final int NOT_READY = 14;

    public static final int UNRECOGNIZED_DEVICE = 15;

    public static final int UPGRADE_ALREADY_IN_PROGRESS = 16;

    public static final int USER_CANCELLED = 17;

    public static final int FILE_ERROR = 18;

    public static final int INSUFFICIENT_BATTERY = 19;

    public static final int DISCOVERY_FAILED = 20;

    public static final int CONNECTION_FAILED = 21;

    // The gap after 21 leaves room for codes added in sequence. Any new code must also be added to
    // the IntDef below and get a case in toString, or toString will treat it as unlisted.
    public static final int UNKNOWN = 255;

    // Kept only in source, so it costs nothing at runtime. It guides lint on parameters and
    // returns marked with it, but it does not limit the values that can reach toString.
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SUCCESS, BUSY, DEVICE_CONNECTION_ERROR, DEVICE_CRC_ERROR, DEVICE_ERROR, DEVICE_NO_DFU_MODE, DEVICE_TIMEOUT, DOWNLOAD_CONNECTION_ERROR, DOWNLOAD_SERVER_ERROR, ENCRYPTED_NOT_SUPPORTED, FIRMWARE_MISSING_ERROR, FIRMWARE_PARSE_ERROR, FIRMWARE_UPGRADE_NOT_SUPPORTED, INVALID_TARGET_LOCATION_AB, NOT_READY, UNRECOGNIZED_DEVICE, UPGRADE_ALREADY_IN_PROGRESS, USER_CANCELLED, FILE_ERROR, INSUFFICIENT_BATTERY, DISCOVERY_FAILED, CONNECTION_FAILED, UNKNOWN})
    public @interface CruxFirmwareUpgradeResultEnum {
    }

    // Returns the constant's own name for each listed code, so 3 gives "DEVICE_CRC_ERROR" and 255
    // gives "UNKNOWN". A value outside the list falls out of the switch and is reported through
    // Log2.assertFail. It then comes back as "UNKNOWN_" plus the number, so 42 gives "UNKNOWN_42"
    // and the result is never null.
    @NonNull
    public static String toString(@CruxFirmwareUpgradeResultEnum int result) {
        switch (result) {
            case SUCCESS:
                return "SUCCESS";
            case BUSY:
                return "BUSY";
            case DEVICE_CONNECTION_ERROR:
                return "DEVICE_CONNECTION_ERROR";
            case DEVICE_CRC_ERROR:
                return "DEVICE_CRC_ERROR";
            case DEVICE_ERROR:
                return "DEVICE_ERROR";
            case DEVICE_NO_DFU_MODE:
                return "DEVICE_NO_DFU_MODE";
            case DEVICE_TIMEOUT:
                return "DEVICE_TIMEOUT";
            case DOWNLOAD_CONNECTION_ERROR:
                return "DOWNLOAD_CONNECTION_ERROR";
            case DOWNLOAD_SERVER_ERROR:
                return "DOWNLOAD_SERVER_ERROR";
            case ENCRYPTED_NOT_SUPPORTED:
                return "ENCRYPTED_NOT_SUPPORTED";
            case FIRMWARE_MISSING_ERROR:
                return "FIRMWARE_MISSING_ERROR";
            case FIRMWARE_PARSE_ERROR:
                return "FIRMWARE_PARSE_ERROR";
            case FIRMWARE_UPGRADE_NOT_SUPPORTED:
                return "FIRMWARE_UPGRADE_NOT_SUPPORTED";
            case INVALID_TARGET_LOCATION_AB:
                return "INVALID_TARGET_LOCATION_AB";
            case NOT_READY:
                return "NOT_READY";
            case UNRECOGNIZED_DEVICE:
                return "UNRECOGNIZED_DEVICE";
            case UPGRADE_ALREADY_IN_PROGRESS:
                return "UPGRADE_ALREADY_IN_PROGRESS";
            case USER_CANCELLED:
                return "USER_CANCELLED";
            case FILE_ERROR:
                return "FILE_ERROR";
            case INSUFFICIENT_BATTERY:
                return "INSUFFICIENT_BATTERY";
            case DISCOVERY_FAILED:
                return "DISCOVERY_FAILED";
            case CONNECTION_FAILED:
                return "CONNECTION_FAILED";
            case UNKNOWN:
                return "UNKNOWN";
        }
        Log2.assertFail(result);
        return "UNKNOWN_" + result;
    }

}
