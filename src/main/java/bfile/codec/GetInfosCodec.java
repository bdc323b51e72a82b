/*
 * Encodes and decodes the get-infos request, which says which remote files to list, and defines
 * the file entry and response types used with it. A request is a format byte 0, a flags byte, an
 * extra-flags byte, a null-terminated base path and a depth byte. These are followed by the match
 * name, contained text, regex and reference time, each present only when its flag bit 4 to 7 is
 * set. encodeRequest writes this layout and splits it into packets, and decodeRequest reads it
 * back in the same order. The flag helpers are shared with InfosCodec, which copies the request
 * flags into its reply header.
 */
package bfile.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.bolt.transfer.FileQuery;
import app.bolt.transfer.BoltFileTransferManager.RemoteFileEntry;
import app.log.Log2;
import app.units.TimeInstant;
import app.transport.blob.BlobUtils;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobRsp;

import java.io.File;
import java.util.List;

import static app.codec.ByteUtils.testBit;
import static app.codec.ByteWriter.withBitSet;

public class GetInfosCodec {
    @NonNull
    private final static String TAG = "BFileGetInfosCodec";

    /**
     * Only bit 0 is used, set when a CRC32 per file is requested; e.g. isCrc32 true gives 1.
     */
    static int encodeExtraFlags(@NonNull FileQuery info) {
        int flags = 0;
        flags = withBitSet(flags, 0, info.isCrc32());
        return flags;
    }

    /**
     * InfosCodec.encodeFileInfo reads the md5, crc, isFile value and update time back through the
     * same accessors, so both sides must change together.
     */
    public static class FileInfoImpl implements RemoteFileEntry {
        @NonNull
        private final String path;
        private final boolean isFile;
        @NonNull
        private final TimeInstant updateTime;
        @Nullable
        private final String md5;
        @Nullable
        private final Long crc;
        /**
         * Byte length for a file; when built by fromFile, the number of child entries for a
         * folder.
         */
        private final long size;

        public FileInfoImpl(@NonNull String path,
                            boolean isFile,
                            @NonNull TimeInstant updateTime,
                            @Nullable String md5,
                            @Nullable Long crc,
                            long size) {
            this.path = path;
            this.isFile = isFile;
            this.updateTime = updateTime;
            this.md5 = md5;
            this.crc = crc;
            this.size = size;
        }

        @Nullable
        @Override
        public String getMd5() {
            return md5;
        }

        @NonNull
        @Override
        public String getPath() {
            return path;
        }

        @Nullable
        @Override
        public Long getCrc() {
            return crc;
        }

        @Override
        public boolean isFile() {
            return isFile;
        }

        @NonNull
        @Override
        public File getFile() {
            // A new File is built from the path on every call.
            return new File(getPath());
        }

        @NonNull
        @Override
        public TimeInstant getUpdateTime() {
            return updateTime;
        }

        @Override
        public long getSize() {
            return size;
        }

        @NonNull
        @Override
        public String toString() {
            return "BoltFileInfoImplem [" + path + " isFile=" + isFile + " updateTime=" + updateTime + " md5=" + md5 + " size=" + size + "]";
        }

        @NonNull
        @WorkerThread
        public static FileInfoImpl fromFile(@NonNull File child, boolean computeMd5, boolean computeCrc) {
            String path = child.getAbsolutePath();
            boolean isFile = child.isFile();
            TimeInstant updateTime = TimeInstant.ofEpochMillis(child.lastModified());

            String md5 = null;
            if (isFile && computeMd5) {
                md5 = InfosCodec.computeMd5(child);
            }

            Long crc = null;
            if (isFile && computeCrc) {
                crc = InfosCodec.computeCrc(child);
            }

            long size = 0;
            if (isFile) {
                size = child.length();
            } else {
                String[] ls = child.list();
                if (ls != null) {
                    size = ls.length;
                }
            }

            return new FileInfoImpl(path, isFile, updateTime, md5, crc, size);
        }

    }

    public static class GetInfosRsp extends FilePacket {
        @NonNull
        private final StdBlobRsp rsp;

        public GetInfosRsp(@NonNull StdBlobRsp rsp) {
            super(222);
            this.rsp = rsp;
        }

        @NonNull
        @Override
        public String toString() {
            return "BFileGetInfosRsp [" + this.rsp + "]";
        }

        /**
         * The standard response fields are reinterpreted: the status slot is read as the part
         * count.
         */
        public int getPartCount() {
            return rsp.getStatus();
        }

        /**
         * The request id slot of the response is read as the file count.
         */
        public int getFileCount() {
            return rsp.getReqId();
        }
    }

    /**
     * Tests the CRC32 bit written by encodeExtraFlags.
     */
    static boolean hasExtraFlag0(int flags) {
        return testBit(flags, 0);
    }

    /**
     * Package-private because InfosCodec uses it to tell whether a reply payload is
     * gzip-compressed.
     */
    static boolean hasFlag3(int flags) {
        return testBit(flags, 3);
    }

    private static boolean hasFlag7(int flags) {
        return testBit(flags, 7);
    }

    private static boolean hasFlag6(int flags) {
        return testBit(flags, 6);
    }

    private static boolean hasFlag5(int flags) {
        return testBit(flags, 5);
    }

    private static boolean hasFlag4(int flags) {
        return testBit(flags, 4);
    }

    private static boolean hasFlag2(int flags) {
        return testBit(flags, 2);
    }

    private static boolean hasFlag1(int flags) {
        return testBit(flags, 1);
    }

    private static boolean hasFlag0(int flags) {
        return testBit(flags, 0);
    }

    /**
     * Fields must be read in exactly the order encodeRequest writes them, because optional strings
     * appear only when their flag bit is set. Any exception from the reader is logged and yields
     * null.
     */
    @Nullable
    public static FileQuery decodeRequest(@NonNull byte[] data) {
        try {
            ByteReader reader = new ByteReader(data);
            reader.expectFormat(0);

            // e.g. flags 0x05 sets bits 0 and 2, giving files only, with MD5 and no optional
            // strings.
            int flags = reader.readUnsignedByte();
            boolean includeFiles = hasFlag0(flags);
            boolean includeFolders = hasFlag1(flags);
            boolean md5 = hasFlag2(flags);
            boolean zip = hasFlag3(flags);
            boolean matchName = hasFlag4(flags);
            boolean containsText = hasFlag5(flags);
            boolean regex = hasFlag6(flags);
            boolean reference = hasFlag7(flags);

            flags = reader.readUnsignedByte();
            boolean crc32 = hasExtraFlag0(flags);

            String basePath = reader.readNullTerminatedString();
            // Depth is a single unsigned byte, so it ranges from 0 to 255.
            int depth = reader.readUnsignedByte();

            FileQuery info = new FileQuery(basePath, includeFiles, includeFolders);
            info.setDepth(depth);

            if (matchName) {
                info.setMatchName(reader.readNullTerminatedString());
            }

            if (containsText) {
                info.setContainsText(reader.readNullTerminatedString());
            }

            if (regex) {
                info.setRegex(reader.readNullTerminatedString());
            }

            if (reference) {
                info.setReference(reader.readUnsignedInt32Value());
            }

            if (md5) {
                info.withMd5();
            }

            // Zip is always taken from its bit, while MD5 and CRC32 are only ever switched on,
            // never off.
            info.setZip(zip);

            if (crc32) {
                info.withCrc32();
            }

            return info;
        } catch (Exception e) {
            Log2.error(TAG, "decodeReq Exception", e);
            return null;
        }
    }

    /**
     * A failed decode is logged here before null is returned.
     */
    @Nullable
    public static GetInfosRsp decodeGetInfosRsp(@NonNull ByteReader reader) {
        StdBlobRsp rsp = StdBlobReceiver.decodeRsp(reader);
        if (rsp != null) {
            return new GetInfosRsp(rsp);
        }

        Log2.error(TAG, "decodeGetFileInfosRsp decodeStdBlobRsp FAILED");
        return null;
    }

    /**
     * Bits 0 to 3 copy query options, and bits 4 to 7 record which optional fields follow. For
     * example, files with a match name and a regex give 1 + 16 + 64 = 0x51.
     */
    static int encodeFlags(@NonNull FileQuery info) {
        int flags = 0;
        flags = withBitSet(flags, 0, info.isIncludeFiles());
        flags = withBitSet(flags, 1, info.isIncludeFolders());
        flags = withBitSet(flags, 2, info.isMd5());
        flags = withBitSet(flags, 3, info.isZip());
        flags = withBitSet(flags, 4, info.getMatchName() != null);
        flags = withBitSet(flags, 5, info.getContainsText() != null);
        flags = withBitSet(flags, 6, info.getRegex() != null);
        flags = withBitSet(flags, 7, info.getReference() != null);
        return flags;
    }

    @NonNull
    public static List<byte[]> encodeRequest(int id, @NonNull FileQuery info, int maxPacketSize) {
        String basePath = info.getBasePath();

        int flags = encodeFlags(info);
        int extraFlags = encodeExtraFlags(info);

        int depth = info.getDepth();
        String matchName = info.getMatchName();
        String containsText = info.getContainsText();
        String regex = info.getRegex();
        TimeInstant reference = info.getReference();

        Encoder writer = new Encoder();
        // The leading 0 is the format byte that decodeRequest expects. The optional fields below
        // are written in the same order as bits 4 to 7, so the decoder reads only those present.
        writer.writeByte(0);
        writer.writeUInt8(flags);
        writer.writeUInt8(extraFlags);
        writer.writeCString(basePath);
        writer.writeUInt8(depth);

        if (matchName != null) {
            writer.writeCString(matchName);
        }

        if (containsText != null) {
            writer.writeCString(containsText);
        }

        if (regex != null) {
            writer.writeCString(regex);
        }

        if (reference != null) {
            // Written as a seconds timestamp and read back with readUnsignedInt32Value.
            writer.writeTimestampSeconds(reference);
        }

        byte[] data = writer.toByteArray();

        // The request is split into packets tagged with id and the GET_INFOS_REQ and
        // GET_INFOS_REQ_LAST opcodes, sized by maxPacketSize.
        return BlobUtils.encodeBytesToPackets(data, id, 0, FilePacket.OpCodes.GET_INFOS_REQ, FilePacket.OpCodes.GET_INFOS_REQ_LAST, maxPacketSize);
    }

}
