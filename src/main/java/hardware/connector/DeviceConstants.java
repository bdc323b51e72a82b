/*
 * Holds two code-mapped enums for the hardware connector: Transport names how a device is reached
 * and DeviceType names its kind. Each builds a SparseArray from its constants' integer codes in a
 * static block when the enum class is first initialised, and throws AssertionError if two
 * constants share a code. fromCode then answers with one map lookup and returns null for any code
 * that has no constant.
 */
package hardware.connector;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

public class DeviceConstants
{
    public enum Transport
    {
        BTLE(0),
        ANT(1),
        GPS(2),
        SIM(3),
        INTERNAL(4),
        ANT_SHIMANO(5),
        ANT_PIONEER(6);

        @NonNull
        public static final Transport[] VALUES = Transport.values();
        @NonNull
        private static SparseArray<Transport> BY_CODE = new SparseArray<>();
        private final int code;

        private Transport(final int code)
        {
            this.code = code;
        }

        static
        {
            for (final Transport transport : VALUES)
            {
                // Throwing here aborts enum initialisation, so a repeated code surfaces as a
                // class-initialisation failure on first use of Transport rather than as an
                // overwritten entry.
                if (BY_CODE.indexOfKey(transport.code) >= 0)
                {
                    throw new AssertionError("Non unique code");
                }
                BY_CODE.put(transport.code, transport);
            }
        }

        @Nullable
        public static Transport fromCode(int index)
        {
            return BY_CODE.get(index);
        }

        public int getCode()
        {
            return code;
        }

        @NonNull
        public String getName()
        {
            switch (this)
            {
                case BTLE:
                    return "BTLE";
                case ANT:
                    return "ANT";
                case GPS:
                    return "GPS";
                case SIM:
                    return "SIM";
                case INTERNAL:
                    return "INTERNAL";
                case ANT_SHIMANO:
                    return "ANT_SHIMANO";
                case ANT_PIONEER:
                    return "PIONEER";
                default:
                    Log2.reportAssertion(this);
                    return "UNKNOWN_" + this;
            }
        }

        public boolean isAnyAnt()
        {
            return this == ANT || this == ANT_SHIMANO || this ==ANT_PIONEER;
        }

        public boolean isAnt()
        {
            return this == ANT;
        }

        public boolean isAntShimano()
        {
            return this == ANT_SHIMANO;
        }

        public boolean isBtle()
        {
            return this == BTLE;
        }

        public boolean isGps()
        {
            return this == GPS;
        }

        public boolean isInternal()
        {
            return this == INTERNAL;
        }

        public boolean isSim()
        {
            return this == SIM;
        }
    }

    public enum DeviceType
    {
        BIKE_POWER(0x01),
        BIKE_SPEED(0x02),
        BIKE_CADENCE(0x03),
        BIKE_SPEED_CADENCE(0x04),
        FOOTPOD(0x05),
        HEARTRATE(0x06),
        DISPLAY(0x07),
        GPS(0x08),
        ELEMNT(0x09),
        BAROM(0x0A),
        TEMP(0x0B),
        ACCEL(0x0C),
        ANCS(0x0D),
        FITNESS_EQUIP(0x0E),
        MUSCLE_OXYGEN(0x0F),
        GEAR_SELECTION(0x10),
        DFU(0x11),
        TYRE_PRESSURE(0x12),
        HEADWIND(0x13),
        BIKE_RADAR(0x14),
        LEV(0x15),
        PPG(0x16),
        PEDOMETER(0x17),
        ENERGY_ESTIMATOR(0x18),
        /**
         * UNKNOWN uses 0xFFFF, well outside the 0x01 to 0x18 run, so it cannot collide with
         * another type's code; no constant has code 0x00, so fromCode(0) returns null.
         */
        UNKNOWN(0xFFFF);

        @NonNull
        public static final DeviceType[] VALUES = DeviceType.values();
        @NonNull
        private static SparseArray<DeviceType> BY_CODE = new SparseArray<>();
        private final int code;

        DeviceType(int code)
        {
            this.code = code;
        }

        static
        {
            for (final DeviceType device : VALUES)
            {
                if (BY_CODE.indexOfKey(device.code) >= 0)
                {
                    throw new AssertionError("Non unique code " + device.code);
                }
                BY_CODE.put(device.code, device);
            }
        }

        @Nullable
        public static DeviceType fromCode(int code)
        {
            return BY_CODE.get(code);
        }

        public int getCode()
        {
            return code;
        }
    }
}
