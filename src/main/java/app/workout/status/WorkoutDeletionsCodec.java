/*
 * Sends lists of deleted workout ids as a blob transfer and handles the reply. encodeReqParts
 * packs a format byte 0, a request id, a count and the ids as 16-bit values, then splits the bytes
 * into packets under the SEND_DELETIONS opcodes. decodeReqPart wraps each incoming part, and
 * decodeReq parses a full payload with the same layout. decodeRsp reads a count from the reply's
 * custom bytes, and encodeAck builds a reply body that carries a request id.
 */
package app.workout.status;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;
import app.transport.blob.BlobUtils;
import app.transport.blob.Packet;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobResult;
import app.transport.blob.StdBlobRsp;
import app.util2.SafeList;

import java.util.Arrays;

public class WorkoutDeletionsCodec {

    private static final PrefixLogger LOG = new PrefixLogger("BWorkoutDeletionsCodec");

    /**
     * A parsed deletion list: the request id and the ids in wire order.
     */
    public static class WorkoutDeletionsReq {

        public final int requestId;

        @NonNull
        public final int[] deletedWorkoutIds;

        public WorkoutDeletionsReq(int requestId, @NonNull int[] deletedWorkoutIds) {
            this.requestId = requestId;
            this.deletedWorkoutIds = deletedWorkoutIds;
        }

        @Override
        public String toString() {
            return "BWorkoutDeletionsReq [requestId=" + requestId + ", deletedWorkoutIds="
                    + Arrays.toString(deletedWorkoutIds) + "]";
        }
    }

    /**
     * Forwards every Packet method to the wrapped part, so it can be handled as a plain blob
     * packet while also being a WorkoutPacket.
     */
    public static class WorkoutDeletionsReqPart extends WorkoutPacket implements Packet {

        @NonNull
        private final Packet part;

        public WorkoutDeletionsReqPart(@NonNull Packet part) {
            super(216);
            this.part = part;
        }

        @Override
        public @Nullable Integer getId() {
            return part.getId();
        }

        @Override
        public @NonNull byte[] getData() {
            return part.getData();
        }

        @Override
        public boolean isLast() {
            return part.isLast();
        }

        @Override
        public int getSeq() {
            return part.getSeq();
        }

        @Override
        public @NonNull String toString() {
            return "BWorkoutDeletionsReqPart [" + part + "]";
        }
    }

    public static class WorkoutDeletionsRsp extends WorkoutPacket {

        @NonNull
        private final StdBlobRsp packet;

        /**
         * The first UInt16 of the reply's custom bytes.
         */
        private final int count;

        public WorkoutDeletionsRsp(@NonNull StdBlobRsp packet, int count) {
            super(217);
            this.packet = packet;
            this.count = count;
        }

        public @NonNull StdBlobRsp getPacket() {
            return packet;
        }

        public int getCount() {
            return count;
        }

        @Override
        public @NonNull String toString() {
            return "BWorkoutDeletionsRsp []";
        }
    }

    @Nullable
    public static WorkoutDeletionsReq decodeReq(@NonNull byte[] data) {
        try {
            ByteReader reader = new ByteReader(data);

            // The layout is a format marker checked by expectFormat(0), a UInt16 request id, a
            // UInt16 count, then that many UInt16 ids. Two ids take 1 + 2 + 2 + 4 = 9 bytes.
            reader.expectFormat(0);
            int requestId = reader.readUnsignedShort();

            int length = reader.readUnsignedShort();
            // The count read from the data sizes the array, so it holds at most 65535 entries.
            int[] deletedWorkoutIds = new int[length];
            for (int i = 0; i < length; i++) {
                deletedWorkoutIds[i] = reader.readUnsignedShort();
            }

            return new WorkoutDeletionsReq(requestId, deletedWorkoutIds);
        } catch (Exception e) {
            LOG.error("decodeDeletionsReq Exception", e);
            e.printStackTrace();
            return null;
        }

    }

    @Nullable
    public static WorkoutDeletionsReqPart decodeReqPart(@NonNull ByteReader reader, boolean isLast) {
        Packet packet = BlobUtils.decodeBlobPacket(reader, true, isLast);
        if (packet == null) {
            LOG.error("decodeReqPart decodePacketFromRaw FAILED");
            return null;
        }

        return new WorkoutDeletionsReqPart(packet);
    }

    @Nullable
    public static WorkoutDeletionsRsp decodeRsp(@NonNull ByteReader reader) {

        // The count is the first UInt16 of the decoded reply's custom bytes. The local reader is
        // replaced, so this read does not advance the frame reader.
        StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeRsp(reader);
        if (stdBlobRsp != null) {

            byte[] custom = stdBlobRsp.getCustom();

            reader = new ByteReader(custom);

            int count = reader.readUnsignedShort();

            return new WorkoutDeletionsRsp(stdBlobRsp, count);
        } else {
            LOG.error("decodeRsp decodeStdBlobRsp FAILED");
            return null;
        }
    }

    public static SafeList<byte[]> encodeReqParts(int id, @NonNull int[] deletedWorkoutIds, int mtu) {
        Encoder w = new Encoder();

        // Ids above 255 keep only their low 8 bits, so 300 becomes 44. The result is still written
        // as a UInt16 and passed to BlobUtils.
        if (id > 255) {

            LOG.error("encodeReqParts invalid requestId", id);
            id = id & 0xff;                    // Clamp down to byte
        }

        int length = deletedWorkoutIds.length;
        // A count must fit a UInt16, so with more than 65535 ids only the first 65535 are sent.
        if (length > 65535) {
            LOG.error("encodeReqParts invalid length", length);
            length = 65535;
        }

        // This format byte is the one decodeReq checks with expectFormat(0).
        w.writeByte(0);

        w.writeUInt16(id);

        w.writeUInt16(length);

        for (int i = 0; i < length; i++) {
            int deletedWorkoutId = deletedWorkoutIds[i];
            // An id outside 0 to 65535 is logged and sent as 65535. For example, {3, 70000} is
            // encoded as 3 and 65535, and the list keeps its length.
            if (deletedWorkoutId < 0 || deletedWorkoutId > 65535) {
                LOG.error("encodeReqParts invalid deletedWorkoutId", deletedWorkoutId);
                deletedWorkoutId = 65535;
            }

            w.writeUInt16(deletedWorkoutId);
        }

        return BlobUtils.encodeBytesToPackets(w.toByteArray(), id, 0,
                WorkoutPacket.WorkoutOpCode.SEND_DELETIONS, WorkoutPacket.WorkoutOpCode.SEND_DELETIONS_LAST, mtu);
    }

    /**
     * Builds a StdBlobResult from 0 and custom bytes holding the request id as a UInt16, the same
     * two-byte shape decodeRsp reads its count from.
     */
    @NonNull
    public static StdBlobResult encodeAck(int requestId) {
        Encoder w = new Encoder();
        w.writeUInt16(requestId);
        return new StdBlobResult(0, w.toByteArray());
    }
}
