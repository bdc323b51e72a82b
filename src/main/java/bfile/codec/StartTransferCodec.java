/*
 * Encodes and decodes the messages that begin a file transfer. A request holds a format byte, a
 * flags byte, a null-terminated path and a 32-bit offset. encodeReq splits it into
 * START_TRANSFER_REQ packets, and decodeReq reads the same layout back from a byte array. A
 * response arrives as a standard blob response, whose custom bytes hold a format, flags, a result
 * code and a 32-bit size; decodeRsp reads these into StartTransferRsp. encodeFlags and
 * parseTransferType translate the transfer type and compression choice to and from three bits of
 * one flags byte.
 */
package bfile.codec;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.ByteUtils;
import app.codec.ByteWriter;
import app.codec.Encoder;
import app.log.PrefixLogger;
import app.transport.blob.BlobUtils;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobRsp;

import java.util.List;

public class StartTransferCodec {

    private static @NonNull final PrefixLogger LOG = new PrefixLogger("BFileStartTransferCodec");




    // flags
    private static final int TRANSFER_TYPE_BIT = 0;
    /**
     * These are bit positions in the flags byte: bit 0 selects pull over push, bit 1 marks
     * compression, and bit 2 turns a pull into a delete.
     */
    private static final int ZIP_BIT = 1;
    private static final int DELETE_BIT = 2;


    /** transfer type enum */
    public static enum TransferType {
        /**
         * parseTransferType never returns NONE. decodeRsp uses NONE only for a blob without custom
         * bytes, and encodeFlags writes NONE with bit 0 clear, so it decodes back as PUSH.
         */
        NONE,
        PUSH,
        PULL,
        DELETE;

    }

    /**
     * Bit 2 counts only when bit 0 is also set. Flags 5 or 7 decode as DELETE, 1 or 3 as PULL, and
     * 4 alone falls to PUSH because bit 0 is clear.
     */
    private static @NonNull StartTransferCodec.TransferType parseTransferType(int flags) {
        if (ByteUtils.testBit(flags, TRANSFER_TYPE_BIT) &&
                ByteUtils.testBit(flags,DELETE_BIT)) {
            return StartTransferCodec.TransferType.DELETE;
        }
        else if (ByteUtils.testBit(flags,TRANSFER_TYPE_BIT)) {
            return StartTransferCodec.TransferType.PULL;
        }
        else {
            return StartTransferCodec.TransferType.PUSH;
        }
    }
    private static boolean isCompressed(int flags) {
        return ByteUtils.testBit(flags,ZIP_BIT);
    }

    public enum TransferResult {
        SUCCESS(0),
        FILE_NOT_FOUND(1),
        BUSY(2),
        INVALID_OFFSET(3),
        FILE_ACCESS_ERROR(4),
        OFFSET_AT_END(5),
        INVALID_FILE_REQ(6),
        COMPRESSION_FAILED(7),
        UNSPECIFIED_ERROR(8);

        /**
         * This array is cached once, because values() builds a new array on every call.
         */
        public final static @NonNull TransferResult[] VALUES = TransferResult.values();

        /**
         * Maps each wire code to its constant. The static block fills it and throws AssertionError
         * at class load if two constants share a code.
         */
        private static @NonNull SparseArray<TransferResult> CODES = new SparseArray<>();
        static {
            for (TransferResult r : VALUES) {
                if (CODES.indexOfKey(r.code) >= 0) {
                    throw new AssertionError("Non unique code " + r.code);
                }
                CODES.put(r.code,r);
            }
        }

        private final int code;

        TransferResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Codes not listed fall back to UNSPECIFIED_ERROR instead of null. For example,
         * fromCode(42) returns UNSPECIFIED_ERROR.
         */
        public static @NonNull TransferResult fromCode(int code) {
            TransferResult result = CODES.get(code);
            if (result == null) {
                result = UNSPECIFIED_ERROR;
            }
            return result;
        }

        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }

    /**
     * start transfer request
     */
    public static class StartTransferReq extends FilePacket {

        private final @NonNull String path;
        private final long offset;
        private final boolean compressed;
        private final @NonNull TransferType type;

        public StartTransferReq(@NonNull String path, @NonNull TransferType type, boolean compressed, long offset) {
            super(224);
            this.path = path;
            this.compressed = compressed;
            this.offset = offset;
            this.type = type;
        }

        public long getOffset() {
            return offset;
        }

        public @NonNull String getPath() {
            return path;
        }

        public boolean isCompressed() {
            return compressed;
        }

        @Override
        public @NonNull String toString() {
            return "BFileStartTransferCodec.Req [" + type + " " + path + " offset=" + offset + "]";
        }

        public @NonNull TransferType getTransferType() {
            return type;
        }
    }

    public static class StartTransferRsp extends FilePacket {

        private final long size;                                       // total size
        /**
         * Null only when the blob response carried no custom bytes.
         */
        private final @Nullable TransferResult result;
        private final @NonNull StdBlobRsp blob;
        private final boolean compressed;
        private final @NonNull TransferType type;
        /**
         * True when the custom payload's format byte is 1. decodeRsp accepts only 0 or 1.
         */
        private final boolean extended;

        public StartTransferRsp(
                @NonNull StdBlobRsp blob,
                @Nullable TransferResult result,
                long size,
                @NonNull TransferType type,
                boolean compressed,
                boolean extended) {
            super(225);
            this.blob = blob;
            this.result = result;
            this.size = size;
            this.type = type;
            this.compressed = compressed;
            this.extended = extended;
        }


        public long getSize() {
            return size;
        }

        public @NonNull StdBlobRsp getBlob() {
            return blob;
        }

        public boolean isPull() {
            return type == TransferType.PULL;
        }


        public boolean isExtended() {
            return extended;
        }

        public boolean isCompressed() {
            return compressed;
        }

        @Override
        public @NonNull String toString() {
            return "BFileStartTransferCodec.Rsp [" +
                    blob +
                    " result=" + result +
                    " size=" +size +
                    " zip=" + compressed +
                    "]";
        }

        public @Nullable TransferResult getResult() {
            return result;
        }
    }



    public static @Nullable StartTransferReq decodeReq(@NonNull byte[] bytes) {

        try {

            ByteReader src = new ByteReader(bytes);

            // This matches the leading 0 that encodeReq writes before the flags.
            src.expectFormat(0);
            int flags = src.readUnsignedByte();
            String path = src.readNullTerminatedString();
            // The value is read unsigned into a long, so offsets up to 4294967295 keep their
            // value.
            long offset = src.readUnsignedInt32();

            StartTransferCodec.TransferType type = parseTransferType(flags);
            boolean compressed = isCompressed(flags);

            // The constructor takes path, type, compressed, offset, which differs from the
            // parameter order of encodeReq.
            return new StartTransferReq(path,type,compressed,offset);

        }
        catch (Exception x) {
            // Any exception thrown while reading is logged here and becomes a null result instead
            // of propagating.
            LOG.error("decodeReq Exception", x);
            x.printStackTrace();
            return null;
        }
    }

    public static @Nullable StartTransferRsp decodeRsp(@NonNull ByteReader msg) {

        try {

            StdBlobRsp blobRsp = StdBlobReceiver.decodeRsp(msg);

            if (blobRsp == null) {
                LOG.error("decodeRsp decodeStdBlobRsp FAILED");
                return null;
            }

            byte[] customBytes = blobRsp.getCustom();

            if (customBytes.length == 0) {
                // With an empty custom payload the response has a null result, size 0 and type
                // NONE, so callers of getResult() must handle null.
                return new StartTransferRsp(blobRsp,null,0,TransferType.NONE,false,false);
            }

            ByteReader src = new ByteReader(customBytes);


            // The format value is kept, not just checked. encodeRsp writes 1, so a payload it
            // produced decodes with isExtended() true.
            int customVersion = src.expectFormat(0,1);
            int flags = src.readUnsignedByte();
            int resultNumber = src.readUnsignedByte();
            long size = src.readUnsignedInt32();

            StartTransferCodec.TransferType type = parseTransferType(flags);
            boolean compressed = isCompressed(flags);

            StartTransferCodec.TransferResult result =
                    StartTransferCodec.TransferResult.fromCode(resultNumber);

            return new StartTransferRsp(
                    blobRsp,result,size,type,compressed,customVersion >= 1);

        }
        catch (Exception x) {
            LOG.error("decodeRsp Exception", x);
            x.printStackTrace();
            return null;
        }
    }

    private static int encodeFlags(@NonNull TransferType type, boolean compressed) {
        int result = 0;
        // PULL and DELETE both set bit 0, and only DELETE also sets bit 2. So DELETE with
        // compression gives 1 + 2 + 4 = 7, and PUSH without compression gives 0.
        result = ByteWriter.withBitSet(result, TRANSFER_TYPE_BIT,type == TransferType.PULL || type == TransferType.DELETE);
        result = ByteWriter.withBitSet(result,ZIP_BIT,compressed);
        result = ByteWriter.withBitSet(result,DELETE_BIT,type == TransferType.DELETE);
        return result;
    }

    public static List<byte[]> encodeReq(
            int requestId,
            @NonNull String path,
            long offset,
            @NonNull TransferType type,
            boolean compressed,
            int maxPacketSize) {

        Encoder out = new Encoder();

        // Format byte 0, which decodeReq expects.
        out.writeByte(0);
        out.writeUInt8(encodeFlags(type,compressed));
        out.writeCString(path);
        out.writeUInt32(offset);

        byte[] bytes = out.toByteArray();

        // The request bytes are split into packets of at most maxPacketSize, tagged with
        // requestId. The two op codes mark the non-final packets and the final one.
        return BlobUtils.encodeBytesToPackets(
                bytes,
                requestId,
                0,
                FilePacket.OpCodes.START_TRANSFER_REQ,
                FilePacket.OpCodes.START_TRANSFER_REQ_LAST,
                maxPacketSize);
    }

    /**
     * Returns only the custom payload, with no op-code byte. Its layout is the one decodeRsp reads
     * from a blob response's custom bytes.
     */
    public static byte[] encodeRsp(@NonNull TransferResult result, @NonNull TransferType type, long size, boolean compressed) {

        Encoder out = new Encoder();
        // Format 1 is what makes decodeRsp set the extended flag.
        out.writeByte(1);
        out.writeUInt8(encodeFlags(type,compressed));
        out.writeUInt8(result.getCode());
        out.writeUInt32(size);

        return out.toByteArray();

    }

}
