/*
 * Encodes and decodes pair messages, op code 4 (PAIR_SENSOR). A request holds a 16-bit sensor id
 * and a pair flag, and a response repeats both and adds a LookupResult code. The decode methods
 * start after the op code, which SensorPacket.decode consumes first. They return PairSensorReq or
 * PairSensorRsp holders.
 */
package ble.discovery;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;
import app.bolt.transfer.BoltSensorManager.LookupResult;

public abstract class PairSensorPacket extends SensorPacket {

    /**
     * Parsed response: the sensor id, the pair flag and the lookup result, in wire order.
     */
    public static class PairSensorRsp extends PairSensorPacket {

        private final int sensorId;
        private final boolean pair;
        @NonNull
        private final LookupResult result;

        public PairSensorRsp(int sensorId, boolean pair, @NonNull LookupResult result) {
            this.sensorId = sensorId;
            this.pair = pair;
            this.result = result;
        }

        public @NonNull LookupResult getResult() {
            return result;
        }

        /**
         * Builds a new CruxBoltSensorId from the stored id on each call.
         */
        public @NonNull CruxBoltSensorId getCruxSensorId() {
            return new CruxBoltSensorId(sensorId);
        }

        public boolean isPair() {
            return pair;
        }

        @Override
        public @NonNull String toString() {
            return "BPairSensorPacket.Rsp [sensorId=" + sensorId + ", pair=" + pair + ", result=" + result + "]";
        }
    }

    /**
     * Parsed request: the sensor id and the pair flag, as written by encodeReq.
     */
    public static class PairSensorReq extends PairSensorPacket {

        private final int sensorId;
        private final boolean pair;

        public PairSensorReq(int sensorId, boolean pair) {
            this.sensorId = sensorId;
            this.pair = pair;
        }

        public int getSensorId() {
            return sensorId;
        }

        public boolean isPair() {
            return pair;
        }

        @Override
        public @NonNull String toString() {
            return "BPairSensorPacket.Req [sensorId=" + sensorId + ", pair=" + pair + "]";
        }
    }

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("BPairSensorPacket");

    protected PairSensorPacket() {
        super(171);
    }

    /**
     * Reads the id, the flag and the result code; an unknown result code or any exception while
     * reading yields null.
     */
    public static @Nullable PairSensorRsp decodeRsp(@NonNull ByteReader reader) {
        try {
            int sensorId = reader.readUnsignedShort();
            boolean pair = reader.readBoolean();
            LookupResult result;
            {
                int resultCode = reader.readUnsignedByte();
                result = LookupResult.fromCode(resultCode);
                if (result == null) {
                    LOG.error("decodeRsp invalid resultCode", resultCode);
                    return null;
                }
            }
            return new PairSensorRsp(sensorId, pair, result);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
        }
        return null;
    }

    public static @NonNull byte[] encodeReq(int sensorId, boolean pair) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(4);
        // Masking keeps only the low 16 bits: an id of 70000 is written as 4464, and the two-byte
        // value is what decodeReq and decodeRsp read back.
        encoder.writeUInt16(sensorId & 0xFFFF);
        encoder.writeBoolean(pair);
        return encoder.toByteArray();
    }

    /**
     * Same layout as encodeReq with the result code appended, which is the form decodeRsp reads.
     */
    public static @NonNull byte[] encodeRsp(int sensorId, boolean pair, @NonNull LookupResult result) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(4);
        encoder.writeUInt16(sensorId & 0xFFFF);
        encoder.writeBoolean(pair);
        encoder.writeUInt8(result.getCode());
        return encoder.toByteArray();
    }

    /**
     * Reads only the id and the flag, and any exception while reading yields null.
     */
    public static @Nullable PairSensorReq decodeReq(@NonNull ByteReader reader) {
        try {
            int sensorId = reader.readUnsignedShort();
            boolean pair = reader.readBoolean();
            return new PairSensorReq(sensorId, pair);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
        }
        return null;
    }
}
