/*
 * Encodes and decodes the sensor manager status message, op code 5. The message is the op code,
 * then a flags byte with BTLE discovering in bit 0 and ANT discovering in bit 1. A BTLE
 * HardwareState code, an ANT HardwareState code and an optional battery byte follow. decodeRsp is
 * called after the op code has been consumed and unpacks these fields into a
 * SensorManagerStatusRsp. Its battery level and charging flag sit in a BatteryData stamped with
 * the time of decoding.
 */
package ble.discovery;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;
import app.units.TimeInstant;
import app.device.api.TimestampedValue;
import app.bolt.transfer.BoltSensorManager.SensorConnection;
import app.bolt.transfer.BoltSensorManager.SensorSession;
import hardware.connector.DeviceStatus.HardwareState;

public abstract class SensorManagerStatusPacket extends SensorPacket {

    /**
     * The interface getters map onto the decoded fields as they stand: getBtleState is the
     * BTLE state, isBtleDiscovering the BTLE discovering flag, getAntState the ANT state,
     * isAntDiscovering the ANT discovering flag, and getBatteryData the battery.
     */
    public static class SensorManagerStatusRsp extends SensorManagerStatusPacket implements SensorConnection {

        @NonNull
        private final HardwareState btleState;
        private boolean btleDiscovering;
        @NonNull
        private final HardwareState antState;
        private boolean antDiscovering;
        /**
         * The battery percent inside is -1 when the level is unknown or the battery byte was
         * absent.
         */
        @NonNull
        private final SensorSession batteryData;

        public SensorManagerStatusRsp(@NonNull HardwareState btleState, boolean isBtleDiscovering, @NonNull HardwareState antState, boolean isAntDiscovering, int batteryPercent, boolean isBatteryCharging) {
            this.btleState = btleState;
            this.btleDiscovering = isBtleDiscovering;
            this.antState = antState;
            this.antDiscovering = isAntDiscovering;
            // The battery snapshot is built here, so its timestamp is the moment this object was
            // created.
            this.batteryData = new BatteryData(batteryPercent, isBatteryCharging);
        }

        @Override
        public @NonNull HardwareState getBtleState() {
            return btleState;
        }

        @Override
        public boolean isBtleDiscovering() {
            return btleDiscovering;
        }

        @Override
        public @NonNull HardwareState getAntState() {
            return antState;
        }

        @Override
        public @NonNull SensorSession getBatteryData() {
            return batteryData;
        }

        @Override
        public boolean isAntDiscovering() {
            return antDiscovering;
        }

        @Override
        public @NonNull String toString() {
            return new StringBuilder("BSensorManagerStatusPacket.Rsp [")
                    .append("btleState=").append(btleState)
                    .append(", isBtleDiscovering=").append(btleDiscovering)
                    .append(", antState=").append(antState)
                    .append(", isAntDiscovering=").append(antDiscovering)
                    .append(", batteryPercent=").append(batteryData.getBatteryPercent())
                    .append(", isBatteryCharging=").append(batteryData.isCharging())
                    .append("]")
                    .toString();
        }
    }

    @NonNull
    private static final String TAG = "BSensorManagerStatusPacket";

    protected SensorManagerStatusPacket() {
        super(172);
    }

    public static @NonNull byte[] encode(@NonNull HardwareState btleState, boolean isBtleDiscovering, @NonNull HardwareState antState, boolean isAntDiscovering,
                                    int batteryPercent, boolean isBatteryCharging) {
        // Example: BTLE discovering with ANT idle gives 0x01, and both discovering gives 0x03.
        int flagsByte = 0x00;
        if (isBtleDiscovering) {
            flagsByte |= 0x01;
        }
        if (isAntDiscovering) {
            flagsByte |= 0x02;
        }

        Encoder encoder = new Encoder();
        encoder.writeUInt8(5); // op code
        encoder.writeUInt8(flagsByte);
        encoder.writeUInt8(btleState.getCode());
        encoder.writeUInt8(antState.getCode());
        // 0x7F marks an unknown battery level, bit 7 is the charging flag
        if (batteryPercent < 0) batteryPercent = 0x7F;
        // Example: 55% while charging becomes 0x80 | 55 = 0xB7, and an unknown level while
        // charging becomes 0xFF.
        if (isBatteryCharging) batteryPercent |= 0x80;
        encoder.writeUInt8(batteryPercent);
        return encoder.toByteArray();
    }

    public static @Nullable SensorManagerStatusRsp decodeRsp(@NonNull ByteReader reader) {
        try {
            // The reads follow the byte order of encode: flags, then BTLE state, then ANT state.
            int flagsByte = reader.readUnsignedByte();
            int btleStateCode = reader.readUnsignedByte();
            int antStateCode = reader.readUnsignedByte();
            boolean isBtleDiscovering = ((flagsByte & 0x01) > 0);
            boolean isAntDiscovering = ((flagsByte & 0x02) > 0);
            // State codes are checked only after all three bytes are read; an unknown code is
            // logged and yields null.
            HardwareState btleState = HardwareState.fromCode(btleStateCode);
            if (btleState == null) {
                Log2.errorArgs(TAG, "decodeRsp invalid btleStateCode", btleStateCode);
                return null;
            }
            HardwareState antState = HardwareState.fromCode(antStateCode);
            if (antState == null) {
                Log2.errorArgs(TAG, "decodeRsp invalid antStateCode", antStateCode);
                return null;
            }
            // The battery byte is optional
            int batteryPercent = -1;
            boolean isBatteryCharging = false;
            // A message without the battery byte decodes as battery -1 and not charging.
            if (reader.remaining() > 0) {
                int byteBattery = reader.readUnsignedByte();
                // The low seven bits give the level and bit 7 gives the charging flag: 0xB7 gives
                // 55% charging, and 0xFF gives -1 charging.
                batteryPercent = byteBattery & 0x7F;
                if (batteryPercent == 0x7F) batteryPercent = -1;
                isBatteryCharging = (byteBattery & 0x80) == 0x80;
            }
            return new SensorManagerStatusRsp(btleState, isBtleDiscovering, antState, isAntDiscovering, batteryPercent, isBatteryCharging);
        } catch (Exception e) {
            Log2.errorArgs(TAG, "decodeRsp Exception", e);
        }
        return null;
    }

    /**
     * Returns 5, the value that encode writes as its first byte.
     */
    public static byte getOpCode() {
        return OpCodes.SENSOR_MANAGER_STATUS;
    }

    /**
     * Immutable battery snapshot; TimestampedValue records TimeInstant.currentMillis at
     * construction.
     */
    private static class BatteryData extends TimestampedValue implements SensorSession {
        final int batteryPercent;
        final boolean charging;

        BatteryData(int batteryPercent, boolean charging) {
            super(TimeInstant.currentMillis());
            this.batteryPercent = batteryPercent;
            this.charging = charging;
        }

        @Override
        public int getBatteryPercent() {
            return batteryPercent;
        }

        @Override
        public boolean isCharging() {
            return charging;
        }

        @Override
        public @NonNull String toString() {
            return "BSensorBatteryDataImplem [" + batteryPercent + "% " + (charging ? "charging" : "not_charging") + "]";
        }
    }
}
