/*
 * Groups status enums for the hardware connector: HardwareState for whether the hardware is
 * supported and enabled, ConnectionState for a link's connection life cycle, and BtleError for
 * Bluetooth LE failure kinds. HardwareState stores its code as a byte and finds constants by
 * linear scan. ConnectionState instead uses a SparseArray built at class initialisation that logs
 * a duplicate code rather than throwing.
 */
package hardware.connector;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

public class DeviceStatus
{
    public enum HardwareState
    {
        HARDWARE_READY(0x00),
        HARDWARE_NOT_SUPPORTED(0x01),
        HARDWARE_NOT_ENABLED(0x02);

        @NonNull
        public static final HardwareState[] VALUES = HardwareState.values();
        private final byte code;

        HardwareState(int code)
        {
            // The narrowing cast keeps only the low eight bits; the codes 0x00 to 0x02 fit
            // unchanged.
            this.code = (byte)code;
        }

        @Nullable
        public static HardwareState fromCode(int code)
        {
            for (HardwareState state : VALUES)
            {
                // The byte field widens to int for the comparison, so fromCode(1) returns
                // HARDWARE_NOT_SUPPORTED and fromCode(3) returns null.
                if (state.code == code)
                {
                    return state;
                }
            }
            return null;
        }

        public byte getCode()
        {
            return code;
        }

        public boolean isSupported()
        {
            return this != HARDWARE_NOT_SUPPORTED;
        }

        public boolean isReady()
        {
            return this == HARDWARE_READY;
        }
    }

    public enum ConnectionState
    {
        DISCONNECTED(0x0),
        CONNECTING(0x1),
        CONNECTED(0x2),
        DISCONNECTING(0x03);

        @NonNull
        public static final ConnectionState[] VALUES = ConnectionState.values();
        @NonNull
        private static SparseArray<ConnectionState> BY_CODE = new SparseArray<>();
        private final int code;

        ConnectionState(int code)
        {
            this.code = code;
        }

        @Nullable
        public static ConnectionState fromCode(int code)
        {
            // Returns null for any code outside 0 to 3; for example, fromCode(2) gives CONNECTED.
            return BY_CODE.get(code);
        }

        static
        {
            for (final ConnectionState device : VALUES)
            {
                // A duplicate is only logged; put then replaces the earlier entry, so fromCode
                // would return the later constant.
                if (BY_CODE.indexOfKey(device.code) >= 0)
                {
                    Log2.reportAssertion("Non unique code " +device.code);
                }
                BY_CODE.put(device.code, device);
            }
        }

        public int getCode()
        {
            return code;
        }

        public boolean isConnected()
        {
            return this == CONNECTED;
        }

        public boolean isConnecting()
        {
            return this == CONNECTING;
        }

        public boolean isDisconnected() { return this == DISCONNECTED; }

        public boolean isDisconnecting()
        {
            return this == DISCONNECTING;
        }
    }

    public enum BtleError
    {
        BTLE_CONFIGURE_CHARACTERISTICS_ERROR,
        BTLE_READ_CHARACTERISTICS_ERROR,
        BTLE_WRITE_DESCRIPTOR_ERROR,
        BTLE_DISCOVER_SERVICES_FAILURE,
        BTLE_CONNECT_GATT_TIMEOUT,
        BTLE_DISCOVER_SERVICES_TIMEOUT,
        BTLE_CONNECTION_LOST,
        BTLE_CONNECT_GATT_FAILURE,
        BTLE_CONNECT_GATT_EXCEPTION,
        BTLE_UNEXPECTED_DISCONNECT,
        BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM,
        BTLE_CONNECT_GATT_UNKNOWN_ERROR,
        BTLE_DISABLED,
        BTLE_DESCRIPTOR_SET_VALUE_ERROR,
        BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR,
        BTLE_CHARACTERISTIC_SET_VALUE_ERROR,
        BTLE_INTERUPTED,
        BTLE_UNEXPECTED_DFU_DEVICE,
        BTLE_WRITE_CHARACTERISTICS_ERROR,
        BTLE_REQUEST_MTU_TIMEOUT;

        /**
         * The constants carry no code, so this enum has no fromCode lookup, and its ordinals
         * follow declaration order.
         */
        private BtleError()
        {}
    }
}
