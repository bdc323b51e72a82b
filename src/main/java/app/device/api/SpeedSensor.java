/*
 * Declares a speed sensor contract whose timestamped data reports a battery level per
 * DeviceInfoKey, an overall and a worst level, an optional maximum voltage and a count, pushed to
 * registered listeners. BatteryLevel maps numeric codes to levels through a SparseArray filled
 * once when the enum class is initialised. It also offers a low-battery test and a pairwise
 * comparison between two levels.
 */
package app.device.api;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util2.KeyedMap;
import app.util2.ListWrapper;

public interface SpeedSensor extends BaseDevice
{
    public enum BatteryLevel
    {
        CRITICAL(0x00),
        LOW(0x01),
        GOOD(0x02),
        UNKNOWN(0xFF);

        @NonNull
        public static final BatteryLevel[] VALUES = BatteryLevel.values();
        /**
         * Filled by the static block, which appears after both fields in the source, so VALUES and
         * this map are already initialised when it runs.
         */
        @NonNull
        private static SparseArray<BatteryLevel> BY_CODE = new SparseArray<>();
        private final int code;

        private BatteryLevel(final int code)
        {
            this.code = code;
        }

        static
        {
            for (final BatteryLevel transport : VALUES)
            {
                // A duplicate code is only reported, not rejected: put then replaces the earlier
                // entry, so fromCode would return the later constant.
                if (BY_CODE.indexOfKey(transport.code) >= 0)
                {
                    Log2.reportAssertion("Non unique code " + transport.code);
                }
                BY_CODE.put(transport.code, transport);
            }
        }

        @Nullable
        public static BatteryLevel fromCode(int index)
        {
            return BY_CODE.get(index);
        }

        public int getCode()
        {
            return code;
        }

        public boolean isLow()
        {
            return this == LOW || this == CRITICAL;
        }

        public boolean isBetterThan(@NonNull BatteryLevel batteryLevel)
        {
            switch (this)
            {
                default:
                case UNKNOWN:
                {
                    return true;
                }

                case GOOD:
                {
                    switch(batteryLevel)
                    {
                        case UNKNOWN:
                        case GOOD:
                        {
                            break;
                        }

                        default:
                        case LOW:
                        case CRITICAL:
                        {
                            return true;
                        }
                    }
                    break;
                }

                case LOW:
                {
                    if (batteryLevel == CRITICAL)
                    {
                        return true;
                    }
                    break;
                }

                case CRITICAL:
                {
                    break;
                }
            }
            return false;
        }
    }

    interface SpeedData extends BaseDevice.Timestamped
    {
        @NonNull KeyedMap<DeviceInfoKey, BatteryLevel> getLevels();

        @NonNull ListWrapper<DeviceInfoKey> getLevelKeys();

        @NonNull BatteryLevel getLevel();

        @Nullable BatteryLevel getLevelFor(@NonNull DeviceInfoKey key);

        @Nullable Float getMaxVoltage();

        @NonNull BatteryLevel getWorstLevel();

        int getCount();
    }

    interface SpeedListener
    {
        void onSpeedData(@NonNull SpeedData data);
    }

    void addSpeedListener(@NonNull SpeedListener listener);

    boolean isCalibrating();

    void removeSpeedListener(@NonNull SpeedListener listener);

    @Nullable
    SpeedData getSpeedInfo();
}
