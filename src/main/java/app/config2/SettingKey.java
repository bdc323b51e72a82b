/*
 * Lists setting keys, each tied to an integer code, and builds string keys from that code for
 * indexed, per-sensor and update-time entries. A code table built at class load maps codes back to
 * constants.
 */
package app.config2;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;

import java.util.Arrays;

public enum SettingKey {

    /**
     * Codes do not follow declaration order, e.g. this is 1 while WHEEL_CIRC_MM is 0, so lookups
     * must use the code, never the ordinal.
     */
    DISPLAY_NAME(1),

    WHEEL_CIRC_MM(0),

    WHEEL_CIRC_AUTO_CAL(2),

    FRONT_GEAR_CFG(3),

    REAR_GEAR_CFG(4),

    CRANK_LENGTH_M(5),

    SENSOR_LOCATION(6),

    CTF_OFFSET_HZ(7),

    ENABLED_CLM_TYPES(8),

    ODOMETER_M(9),

    CHARGE_COUNT(10),

    CLOUD_DEVICE_ID(11),

    HAS_CLIMB(12),

    HAS_DIRCON(13);

    @NonNull
    public static final SettingKey[] VALUES = SettingKey.values();

    /**
     * Filled once at class load; a repeated code throws AssertionError inside the static
     * initializer, so the enum fails to load at all.
     */
    @NonNull
    private static SparseArray<SettingKey> BY_CODE = new SparseArray<>();
    static {
        for (SettingKey key : VALUES) {
            if (BY_CODE.indexOfKey(key.code) >= 0) {
                throw new AssertionError("Non unique code " + key.code);
            }
            BY_CODE.put(key.code, key);
        }
    }

    /**
     * An unknown code gives null.
     */
    @Nullable
    public static SettingKey fromCode(int code) {
        return BY_CODE.get(code);
    }

    private final int code;

    SettingKey(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * E.g. WHEEL_CIRC_MM with index 3 gives "0-3", and getUpdateTimeKey then gives
     * "0-3-updateTime".
     */
    @NonNull
    public String getKeyForIndex(int index) {
        return code + "-" + index;
    }

    /**
     * Arrays.toString yields bracketed, comma-separated ids, e.g. code 6 with ids 1 and 2 gives
     * "6-[1, 2]".
     */
    @NonNull
    public String getSensorKey(@NonNull CruxBoltSensorId sensorId) {
        return code + "-" + Arrays.toString(sensorId.getSensorIds().toArray());
    }

    @NonNull
    public String getUpdateTimeKey(int index) {
        return getKeyForIndex(index) + "-updateTime";
    }

    @NonNull
    public String getSensorUpdateTimeKey(@NonNull CruxBoltSensorId sensorId) {
        return getSensorKey(sensorId) + "-updateTime";
    }
}
