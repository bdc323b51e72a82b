/*
 * Encodes and decodes a storage query for one partition and its reply with free and total sizes. A
 * request is just the partition byte, and a reply adds two unsigned 32-bit values. decodeReq fills
 * the sizes with zero, while decodeReqRsp reads all three fields. Both decoders expect the reader
 * past the constant leading byte the encoders write, and they return null after logging on
 * failure.
 */
package app.protocol.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;

public class StorageInfoCfgPacket extends ConfigPacket {

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("BStorageInfoCfgPacket");

    private final long freeBytes;
    private final int  partitionId;
    private final long totalBytes;

    /**
     * Used for requests, which carry no sizes.
     */
    private StorageInfoCfgPacket(int partitionId) {
        this(partitionId, 0, 0);
    }

    private StorageInfoCfgPacket(int partitionId, long freeBytes, long totalBytes) {
        super(211);
        this.partitionId = partitionId;
        this.freeBytes = freeBytes;
        this.totalBytes = totalBytes;
    }

    @Nullable
    public static StorageInfoCfgPacket decodeReqRsp(@NonNull ByteReader brd) {
        try {
            int partitionId = brd.readUnsignedByte();
            long freeMb = brd.readUnsignedInt32();
            // Both sizes are stored in the byte fields as read, with no scaling.
            long totalMb = brd.readUnsignedInt32();
            return new StorageInfoCfgPacket(partitionId, freeMb, totalMb);
        } catch (Exception e) {
            LOG.error("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] encodeReq(int partitionId) {
        Encoder encode = new Encoder();
        encode.writeUInt8(10);
        encode.writeUInt8(partitionId);
        return encode.toByteArray();
    }

    public static byte[] encodeRsp(int partitionId, long free, long total) {
        Encoder encode = new Encoder();
        encode.writeUInt8(10);
        encode.writeUInt8(partitionId);
        // Negative sizes are clamped to 0 before writing because the field is unsigned; -5, for
        // example, goes out as 0.
        encode.writeUInt32(Math.max(free, 0));
        encode.writeUInt32(Math.max(total, 0));
        return encode.toByteArray();
    }

    @Nullable
    public static StorageInfoCfgPacket decodeReq(@NonNull ByteReader brd) {
        try {
            int partitionId = brd.readUnsignedByte();
            return new StorageInfoCfgPacket(partitionId);
        } catch (Exception e) {
            LOG.error("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public long getFreeBytes() {
        return freeBytes;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    @Override
    @NonNull
    public String toString() {
        // Integer division by 1000000 turns bytes into whole megabytes, so 2500000 prints as 2.
        return "BPartitionInfoCfgPacket [" + partitionId + " totalMb=" + totalBytes / 1000000 + "freeMb=" + freeBytes / 1000000 + "]";
    }
}
