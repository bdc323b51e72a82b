/*
 * Encodes and decodes single-value workout data queries. A query names a workout number, a data
 * type, an averaging type and an optional lap. encodeReq writes the query after the
 * WORKOUT_DATA_V1 opcode, and encodeRsp repeats that same query and appends the value. On receipt,
 * WorkoutPacket.decode strips the opcode and calls decodeRsp, which reuses decodeReq for the query
 * fields and then reads the optional value, so both directions share one field layout.
 */
package app.workout.status;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

public abstract class WorkoutDataV1Codec {

    private static final String TAG = "BWorkoutDataV1Codec";

    /**
     * Decoded query parameters, immutable once built; each response keeps one so its getters can
     * read the query back.
     */
    public static class WorkoutDataV1Req extends WorkoutPacket {


        private final int workoutNum;

        @NonNull
        private final CruxDataType dataType;

        @NonNull
        private final CruxAvgType avgType;

        @Nullable
        private final Integer lapIndex;

        @NonNull
        public CruxDataType getDataType() {
            return dataType;
        }

        @NonNull
        public CruxAvgType getAvgType() {
            return avgType;
        }

        @Nullable
        public Integer getLapIndex() {
            return lapIndex;
        }

        public int getWorkoutNum() {
            return workoutNum;
        }

        /**
         * Having both a lap and an interval index set is reported as an assertion, but
         * construction still continues.
         */
        private WorkoutDataV1Req(int workoutNum, @NonNull CruxDataType dataType,
                                 @NonNull CruxAvgType avgType, @Nullable Integer lapIndex,
                                 @Nullable Integer intervalIndex) {
            super(159);

            if (lapIndex != null && intervalIndex != null) {
                Log2.reportAssertion("lap & interval index cannot both be defined");
            }

            this.workoutNum = workoutNum;
            this.dataType = dataType;
            this.avgType = avgType;
            this.lapIndex = lapIndex;
        }

        @Override
        public @NonNull String toString() {
            return "BWorkoutDataV1Codec.Req [" + dataType + " " + avgType
                    + " workoutNum=" + workoutNum + " lapIndex=" + lapIndex + "]";
        }
    }

    /**
     * Pairs a decoded query with its value; value is null when fewer than four bytes followed the
     * query fields.
     */
    public static class WorkoutDataV1Rsp extends WorkoutPacket {

        @NonNull
        private final WorkoutDataV1Req request;

        @Nullable
        private final Double value;

        @NonNull
        public CruxDataType getDataType() {
            return request.getDataType();
        }

        @NonNull
        public CruxAvgType getAvgType() {
            return request.getAvgType();
        }

        @Nullable
        public Integer getLapIndex() {
            return request.getLapIndex();
        }

        @Nullable
        public Double getValue() {
            return value;
        }

        public int getWorkoutNum() {
            return request.getWorkoutNum();
        }

        private WorkoutDataV1Rsp(@NonNull WorkoutDataV1Req request, @Nullable Double value) {
            super(159);
            this.request = request;
            this.value = value;
        }

        @Override
        public @NonNull String toString() {
            return "BWorkoutDataV1Codec.Rsp [req=" + request + " value=" + value + "]";
        }
    }

    @Nullable
    public static WorkoutDataV1Req decodeReq(@NonNull ByteReader reader) {
        try {
            // Field order after the opcode is UInt16 workout number, UInt8 data type code, UInt8
            // averaging type code, UInt16 lap index and UInt16 interval index, eight bytes in all.
            int workoutNum = reader.readUnsignedShort();

            int dataTypeCode = reader.readUnsignedByte();
            CruxDataType dataType = CruxDataType.fromCode(dataTypeCode);
            // An unmapped code is turned into an exception so the catch below converts it to a
            // null result.
            if (dataType == null) {
                throw new Exception("Invalid cruxDataType " + dataTypeCode);
            }

            int avgTypeCode = reader.readUnsignedByte();
            CruxAvgType avgType = CruxAvgType.fromCode(avgTypeCode);
            if (avgType == null) {
                throw new Exception("Invalid cruxAvgType " + avgTypeCode);
            }

            Integer lapIndex = reader.readUnsignedShort();
            // 65535 is the "not set" marker for both indices, matching what encodeReq writes when
            // lapIndex is null.
            if (lapIndex == 65535) {
                lapIndex = null;
            }

            Integer intervalIndex = reader.readUnsignedShort();
            if (intervalIndex == 65535) {
                intervalIndex = null;
            }

            // At most one of lap and interval may be given; a frame with both is rejected as a
            // whole.
            if (lapIndex != null && intervalIndex != null) {
                throw new Exception("lap & interval index cannot both be defined");
            }

            return new WorkoutDataV1Req(workoutNum, dataType, avgType, lapIndex, intervalIndex);
        } catch (Exception e) {
            // Any failure, including the exceptions thrown above, is logged with its message and
            // yields null, which decodeRsp treats as a failed response.
            Log2.warn(TAG, "decodeReq Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static WorkoutDataV1Rsp decodeRsp(@NonNull ByteReader reader) {
        try {
            // The response body starts with the same eight query bytes, so decodeReq parses them
            // from this reader and leaves it positioned at the value.
            WorkoutDataV1Req request = decodeReq(reader);
            if (request == null) {
                Log2.error(TAG, "decodeReq failed");
                return null;
            }

            Double value = null;
            // The value is a 4-byte float, and fewer than four remaining bytes leave it null. For
            // TIME, exactly six more bytes mean a 48-bit unsigned integer follows, and it replaces
            // the float. For example, 16777217 is sent as float 16777216 plus integer 16777217,
            // and the exact integer is kept.
            if (reader.remaining() >= 4) {
                value = (double) reader.readFloat();
                if (request.getDataType() == CruxDataType.TIME && reader.remaining() == 6) {
                    value = (double) reader.readUnsignedInt48();
                }
            }

            return new WorkoutDataV1Rsp(request, value);
        } catch (Exception e) {
            Log2.warn(TAG, "decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] encodeReq(int workoutNum,
                                   @NonNull CruxDataType cruxDataType,
                                   @NonNull CruxAvgType cruxAvgType,
                                   @Nullable Integer lapIndex) {
        // The output is nine bytes: opcode, UInt16 workout number, data type code, averaging type
        // code, UInt16 lap index (65535 for none) and UInt16 interval index.
        Encoder w = new Encoder();
        w.writeUInt8(WorkoutPacket.WorkoutOpCode.WORKOUT_DATA_V1);

        w.writeUInt16(workoutNum);
        w.writeUInt8(cruxDataType.getCode());
        w.writeUInt8(cruxAvgType.getCode());
        w.writeUInt16(lapIndex != null ? lapIndex.intValue() : 65535);
        // The interval index is always written as 65535, so requests built here never select an
        // interval.
        w.writeUInt16(65535);                                            // Interval Index

        return w.toByteArray();
    }

    public static byte[] encodeRsp(int workoutNum,
                                   @NonNull CruxDataType cruxDataType,
                                   @NonNull CruxAvgType cruxAvgType,
                                   @Nullable Integer lapIndex,
                                   @Nullable Double value) {
        Encoder w = new Encoder();
        // Reuses the request encoding with its opcode, so a response is the nine request bytes
        // followed by the value.
        w.writeBytes(encodeReq(workoutNum, cruxDataType, cruxAvgType, lapIndex));

        // A null value writes nothing more, which decodeRsp reads back as null. For TIME,
        // longValue drops any fraction, so 12.7 is sent as float 12.7 plus integer 12, and the
        // decoder then returns 12.0.
        if (value != null) {
            w.writeFloat(value.floatValue());
            if (cruxDataType == CruxDataType.TIME) {
                w.writeUInt48(value.longValue());
            }
        }

        return w.toByteArray();
    }
}
