/*
 * Builds and parses the broadcast-request message, op code 9 (BROADCAST_REQUEST in
 * SensorPacket.OpCodes). A request carries the op code, a sensor type code and a requested flag,
 * and a response adds one result code. decodeRsp reads a response after SensorPacket.decode has
 * consumed the op code. It returns a StartBroadcastRsp holding the parsed values.
 */
package ble.discovery;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;
import app.bolt.transfer.BoltSensorManager.BoltResult;
import app.bolt.transfer.BoltSensorManager.SensorType;

public abstract class BroadcastRequestPacket extends SensorPacket {

    /**
     * Immutable result of decodeRsp: the sensor type, the requested flag and the result, in the
     * order they appear on the wire.
     */
    public static class StartBroadcastRsp extends BroadcastRequestPacket {

        @NonNull
        private final SensorType broadcastType;
        @NonNull
        private final BoltResult result;
        private final boolean requested;

        public StartBroadcastRsp(@NonNull SensorType boltSensorType, boolean requested, @NonNull BoltResult result) {
            this.broadcastType = boltSensorType;
            this.requested = requested;
            this.result = result;
        }

        public boolean isRequested() {
            return requested;
        }

        public @NonNull SensorType getBroadcastType() {
            return broadcastType;
        }

        public @NonNull BoltResult getResult() {
            return result;
        }

        @Override
        public @NonNull String toString() {
            return "BStartBroadcastPacket.Rsp [type=" + broadcastType
                    + " requested=" + requested
                    + " result=" + result
                    + "]";
        }
    }

    @NonNull
    private static final String TAG = "BBroadcastRequestPacket";

    protected BroadcastRequestPacket() {
        super(330);
    }


    /**
     * The layout is op code, type code, then boolean flag; encodeResponse writes the same prefix
     * and appends the result.
     */
    public static byte[] encodeRequest(@NonNull SensorType broadcastType, boolean requested) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(9); // op code
        encoder.writeUInt8(broadcastType.getCode());
        encoder.writeBoolean(requested);
        return encoder.toByteArray();
    }

    /**
     * This is the form decodeRsp parses, apart from the leading op code that SensorPacket.decode
     * reads first.
     */
    public static @NonNull byte[] encodeResponse(@NonNull SensorType broadcastType, boolean requested, @NonNull BoltResult result) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(9); // op code
        encoder.writeUInt8(broadcastType.getCode());
        encoder.writeBoolean(requested);
        encoder.writeUInt8(result.getCode());
        return encoder.toByteArray();
    }

    /**
     * Reads the type, the flag and the result in the order encodeResponse writes them, starting
     * just after the op code. An unknown type or result code is logged and yields null, as does
     * any exception thrown while reading.
     */
    public static @Nullable StartBroadcastRsp decodeRsp(@NonNull ByteReader reader) {
        try {
            SensorType broadcastType;
            boolean requested;
            BoltResult result;

            int broadcastTypeCode = reader.readUnsignedByte();
            broadcastType = SensorType.fromCode(broadcastTypeCode);
            if (broadcastType == null) {
                Log2.errorArgs(TAG, "decodeRsp invalid broadcastTypeCode", broadcastTypeCode);
                return null;
            }
            
            requested = reader.readBoolean();

            int resultCode = reader.readUnsignedByte();
            result = BoltResult.fromCode(resultCode);
            if (result == null) {
                Log2.errorArgs(TAG, "decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new StartBroadcastRsp(broadcastType, requested, result);
        } catch (Exception e) {
            Log2.errorArgs(TAG, "decodeRsp Exception", e);
            e.printStackTrace();
        }
        return null;
    }
}
