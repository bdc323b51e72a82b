package app.bolt.transfer;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import hardware.connector.DeviceStatus;
import app.device.api.BaseDevice;
import app.discovery.DiscoveryResult;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.crux.codecs.bolt.CruxBoltSensorStatus;

import java.util.Map;

/**
 * Bolt sensor pairing and status.
 */
public interface BoltSensorManager extends BaseDevice {

    /** Add a {@link SensorListener} to the device. */
    void addListener(@NonNull SensorListener listener);

    /** Remove a {@link SensorListener} from the device. */
    void removeListener(@NonNull SensorListener listener);

    boolean isEnabled2();

    /**
     * @see #getSensorStatuses()
     */
    boolean isReady();

    boolean isAvailable();

    /** Send a request for the given {@link SensorType}. */
    boolean sendSensorRequest(@NonNull SensorType type, boolean enable);

    /** Is pared sensor with given id connected? */
    boolean isSensorConnected(@NonNull CruxBoltSensorId deviceId);

    /** Is sensor supported */
    boolean isSensorSupported(@NonNull CruxBoltSensorId deviceId);

    /** Get the {@link CruxBoltSensorStatus} for the sensor with given id, or null */
    @Nullable
    CruxBoltSensorStatus getSensorStatus(@NonNull CruxBoltSensorId deviceId);

    /** Get the {@link CruxBoltSensorStatus} for all sensors. */
    @NonNull
    Map<CruxBoltSensorId, CruxBoltSensorStatus> getSensorStatuses();

    boolean isConnected3();

    /** Get the active sensor connection, or null. */
    @Nullable
    SensorConnection getActiveSensor();

    /** Listener for {@link BoltSensorManager} and {@link BoltSensorManager.SensorConnection}. */
    interface SensorListener {

        /** A specific sensor has been paired for the Bolt. */
        void onSensorPaired(@NonNull CruxBoltSensorId id, @NonNull LookupResult result);

        /** A specific sensor has been unpaired for the Bolt. */
        void onSensorUnpaired(@NonNull CruxBoltSensorId id, @NonNull LookupResult result);

        /** The scan for a device was stopped. */
        void onScanStopped();

        /** Sensor data has been received. */
        void onSensorData(@NonNull DiscoveryResult sensorData);

        /** Status received from the bolt sensor. */
        void onStatusUpdate(@NonNull CruxBoltSensorStatus update);

        /** Connection received from the bolt sensor */
        void onSensorConnected(@NonNull SensorConnection status);

        /** Change in status reported from the bolt sensor */
        void onSensorStatusChanged(@NonNull CruxBoltSensorStatus status);

        /** Result of a request made with {@link BoltSensorManager#sendSensorRequest}. */
        void onSensorRequestResult(@NonNull SensorType type, boolean enable, @NonNull BoltResult result);
    }

    /** Session status. */
    @SuppressWarnings("unused")
    interface SensorSession extends BaseDevice.Timestamped {

        /** @return the battery percent. */
        int getBatteryPercent();

        /** Is the battery charging? */
        boolean isCharging();
    }

    /** Generic sensor details. */
    @SuppressWarnings("unused")
    interface SensorDetails {
        @NonNull
        DeviceStatus.ConnectionState getDeviceStatus();

        /** Battery level in percent. */
        int getBatteryPercent();

        /** Signal strength (RSSI) in dBm; 0 when there is no reading. */
        int getRssi();

        /** The sensor id. */
        int getSensorId();

        /** Friendly visual feedback for what device is paired. */
        @NonNull
        String getDisplayName();
    }

    @SuppressWarnings("unused")
    interface SensorConnection {

        /** Battery percent and charging flag. */
        @NonNull
        SensorSession getBatteryData();

        boolean isBtleDiscovering();

        boolean isAntDiscovering();

        @NonNull
        DeviceStatus.HardwareState getBtleState();

        @NonNull
        DeviceStatus.HardwareState getAntState();
    }

    /** Sensor types known to the Bolt. */
    @SuppressWarnings("unused")
    enum SensorType {

        /**
         * Codes must be unique. A duplicate throws AssertionError in the static block, which
         * surfaces as ExceptionInInitializerError the first time the enum is used.
         */
        HEARTRATE(1);

        /**
         * Cached because values() returns a new array copy on every call.
         */
        @NonNull
        public static final SensorType[] VALUES = SensorType.values();

        /**
         * Must stay declared before the static block. Static initializers run in text order, so a
         * later declaration would leave it null inside the loop.
         */
        @NonNull
        private static SparseArray<SensorType> BY_CODE = new SparseArray<>();

        static {
            for (SensorType value : VALUES) {
                // A non-negative index means the code is already present.
                if (BY_CODE.indexOfKey(value.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                BY_CODE.put(value.code, value);
            }
        }

        private final int code;

        SensorType(int code) {
            this.code = code;
        }

        @Nullable
        public static SensorType fromCode(int code) {
            // SparseArray.get returns null for an unknown code, so callers must handle null.
            return BY_CODE.get(code);
        }

        @SuppressWarnings("unused")
        public int getCode() {
            return code;
        }
    }

    /** Result of a sensor lookup. */
    enum LookupResult {
        /**
         * Declaration order differs from code order, so ordinal() does not give the code. Use
         * getCode for the wire value.
         */
        NOT_FOUND(0x01),
        OK(0x00)
        ;

        @NonNull
        public static final LookupResult[] VALUES = LookupResult.values();

        @NonNull
        private static SparseArray<LookupResult> BY_CODE = new SparseArray<>();

        static {
            // Same uniqueness check as SensorType: a duplicate code fails class initialization.
            for (LookupResult value : VALUES) {
                if (BY_CODE.indexOfKey(value.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                BY_CODE.put(value.code, value);
            }
        }

        private final int code;

        LookupResult(int code) {
            this.code = code;
        }

        @Nullable
        public static LookupResult fromCode(int code) {
            return BY_CODE.get(code);
        }

        public int getCode() {
            return code;
        }
    }

    /** Result code reported by the Bolt. */
    enum BoltResult {
        /**
         * Ordinals match these codes only because of declaration order, so use getCode rather than
         * ordinal().
         */
        SUCCESS(0x00),
        FAILED(0x01),
        UNKNOWN_TYPE(0x02);

        @NonNull
        public static final BoltResult[] VALUES = BoltResult.values();

        @NonNull
        private static SparseArray<BoltResult> BY_CODE = new SparseArray<>();

        static {
            for (BoltResult value : VALUES) {
                if (BY_CODE.indexOfKey(value.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                BY_CODE.put(value.code, value);
            }
        }

        private final int code;

        BoltResult(int code) {
            this.code = code;
        }

        @Nullable
        public static BoltResult fromCode(int code) {
            // Returns null for any code other than 0, 1 or 2.
            return BY_CODE.get(code);
        }

        public int getCode() {
            return code;
        }
    }

    /** ANT sensor identification. */
    @SuppressWarnings("unused")
    interface AntSensor {
        /** ANT sensor type code. */
        int getAntSensorType();

        /** The ANT sensor identifier. */
        int getDeviceNumber();
    }

    @SuppressWarnings("unused")
    interface BtSensor {
        /** BTLE name under which the sensor is advertising. */
        @NonNull
        String getAdvertisingName();

        /** BTLE sensor address. */
        @NonNull
        String getBtAddress();
    }
}
