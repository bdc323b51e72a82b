/*
 * Encodes and decodes a map tile pack status message and wraps the decoded fields in a
 * BoltDeviceApi.MapTilePackStatus. The fields travel as a 32-bit id, a version byte, a status
 * byte, a progress byte and an optional trailing 32-bit size. decodeRsp expects the reader past
 * the constant leading byte that encode writes, and it returns null after logging on failure.
 */
package app.protocol.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.transfer.BoltDeviceApi;
import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;

public class MapStatusCfgPacket extends ConfigPacket {

    @NonNull
    private final static PrefixLogger LOG = new PrefixLogger("BMapStatusCfgPacket");

    @NonNull
    private final BoltDeviceApi.MapTilePackStatus status;

    protected MapStatusCfgPacket(long id, int version, int bytesIngested, byte status, @Nullable Long sizeOnDisk) {
        super(213);
        // The argument order here differs from this constructor's own order; bytesIngested is
        // narrowed to a byte, so a value such as 200 becomes -56.
        this.status = new BoltDeviceApi.MapTilePackStatus(id, status, version, (byte) bytesIngested, sizeOnDisk);
    }

    public static byte[] encode(long id, int version, int bytesIngested, byte status, @Nullable Long data) {
        Encoder encode = new Encoder();
        encode.writeUInt8(12);
        encode.writeUInt32(id);                           // map_bin_id
        encode.writeUInt8(version);                       // map_bin_version
        encode.writeUInt8(status);                        // map_status
        encode.writeUInt8(bytesIngested);                 // bytes_ingested
        // The size is appended only when present, and decodeRsp reads it only when bytes remain,
        // so both the shorter and the longer form decode.
        if (data != null) {
            encode.writeUInt32(data);
        }
        return encode.toByteArray();
    }

    @Nullable
    public static MapStatusCfgPacket decodeRsp(@NonNull ByteReader brd) {
        try {
            long id = brd.readUnsignedInt32();                  // map_bin_id
            int version = brd.readUnsignedByte();               // map_bin_version
            byte status = (byte) brd.readUnsignedByte();        // map_status
            int bytesDownloaded = brd.readUnsignedByte();       // bytes_downloaded
            Long sizeOnDisk = null;
            if (brd.remaining() > 0) {
                sizeOnDisk = brd.readUnsignedInt32();           // size_on_disk
            }
            return new MapStatusCfgPacket(id, version, bytesDownloaded, status, sizeOnDisk);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    public BoltDeviceApi.MapTilePackStatus getStatus() {
        return status;
    }

    @Override
    @NonNull
    public String toString() {
        return "BMapStatusCfgPacket [" + status + "]";
    }
}
