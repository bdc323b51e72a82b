/*
 * Builds and parses the reply to a get-infos query, which is a list of file entries, and computes
 * the CRC32 and MD5 values those entries may carry. encodeFileInfos writes a header of format byte
 * 0 and the query's two flag bytes, with bit 3 replaced by whether compression succeeded. It then
 * writes a payload of the base path, a 16-bit entry count and one record per entry,
 * gzip-compressed when the query asks for zip, and splits it into INFOS packets. decodeFileInfos
 * takes the reassembled Blob, undoes the compression when bit 3 is set and reads records until the
 * bytes run out. encodeFileInfo and decodeFileInfo define the record layout and must stay in step.
 */
package bfile.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.codec.GzipCodec;
import app.bolt.transfer.FileQuery;
import app.bolt.transfer.BoltFileTransferManager.RemoteFileEntry;
import app.log.Log2;
import app.transport.blob.Blob;
import app.transport.blob.BlobUtils;
import app.transport.blob.Packet;
import app.units.TimeInstant;
import app.util2.SafeList;

import bfile.codec.GetInfosCodec.FileInfoImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.CRC32;

import static app.codec.ByteUtils.testBit;
import static app.codec.ByteWriter.withBitSet;

public class InfosCodec {
    @NonNull
    private final static String TAG = "BFileInfosCodec";

    /**
     * Lets a received reply part be handled as a FilePacket, while every Packet accessor delegates
     * to the wrapped part.
     */
    public static class InfosPart extends FilePacket implements Packet {

        @NonNull
        private final Packet part;

        public InfosPart(@NonNull Packet part) {
            super(223);
            this.part = part;
        }

        @NonNull
        @Override
        public String toString() {
            return "BFileInfosPart [" + getId() + ":" + getSeq() + "]";
        }


        @Nullable
        @Override
        public Integer getId() {
            return part.getId();
        }

        @NonNull
        @Override
        public byte[] getData() {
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
    }

    /**
     * Bit 0 marks a file and bit 2 a CRC. decodeFileInfo reads bit 1 as the presence of an MD5
     * string, and encodeFileInfo passes hasMd5 for it.
     */
    static int encodeFlags(boolean isFile, boolean hasModifyTime, boolean hasCrc) {
        int flags = 0;
        flags = withBitSet(flags, 0, isFile);
        flags = withBitSet(flags, 1, hasModifyTime);
        flags = withBitSet(flags, 2, hasCrc);

        return flags;
    }

    @NonNull
    public static SafeList<byte[]> encodeFileInfos(@NonNull FileQuery query, @NonNull Collection<RemoteFileEntry> entries, int infosRequestId, int maxSize) {
        String basePath = query.getBasePath();
        // The trailing slash ensures stripping the base leaves a relative path, e.g. base /sdcard
        // and entry /sdcard/a.txt give a.txt.
        if (!basePath.endsWith("/")) {
            basePath += '/';
        }

        // encode entries as is
        byte[] unzip;
        Encoder writer1 = new Encoder();
        writer1.writeCString(basePath);
        // The decoder reads this count and discards it, reading records until the data ends
        // instead.
        writer1.writeUInt16(entries.size());
        for (RemoteFileEntry entry : entries) {
            encodeFileInfo(writer1, basePath, entry);
        }
        unzip = writer1.toByteArray();

        byte[] data = unzip;
        boolean zipped = false;
        // If compression fails, the uncompressed payload is sent and zipped stays false, so bit 3
        // reports what was actually done. A 1000-byte payload compressed to 250 logs 25 percent.
        if (query.isZip()) {
            try {
                byte[] zip = GzipCodec.compress(data);
                int percent = (int) (zip.length * 100d / unzip.length);
                Log2.info(TAG, "encodeFileInfosParts compress", unzip.length, zip.length, percent);

                data = zip;
                zipped = true;
            } catch (IOException e) {
                Log2.error(TAG, "encodeFileInfosParts compress IOException", e);
                e.printStackTrace();
            }
        }

        int flags = GetInfosCodec.encodeFlags(query);
        // The query's flags are echoed back with bit 3 overridden by the real zip state;
        // decodeFileInfos uses only that bit.
        flags = withBitSet(flags, 3, zipped);
        int extraFlags = GetInfosCodec.encodeExtraFlags(query);

        Encoder encoder = new Encoder();
        encoder.writeByte(0);
        encoder.writeUInt8(flags);
        encoder.writeUInt8(extraFlags);
        encoder.writeBytes(data);
        byte[] completeData = encoder.toByteArray();

        // Packets carry infosRequestId and the INFOS and INFOS_LAST opcodes, sized by maxSize.
        return BlobUtils.encodeBytesToPackets(
                completeData,
                infosRequestId,
                0,
                FilePacket.OpCodes.INFOS,
                FilePacket.OpCodes.INFOS_LAST, maxSize);
    }

    @NonNull
    protected static FileInfoImpl decodeFileInfo(@NonNull ByteReader reader, @NonNull String basePath) {

        int flags = reader.readUnsignedByte();
        boolean isFile = hasFlag0(flags);
        boolean hasMd5 = hasFlag1(flags);
        boolean hasCrc = hasFlag2(flags);

        String relPath = reader.readNullTerminatedString();
        String path = basePath + "/" + relPath;

        TimeInstant updateTime = reader.readUnsignedInt32Value();
        long size = reader.readUnsignedInt32();

        String md5 = null;
        if (hasMd5) {
            md5 = reader.readNullTerminatedString();
        }

        Long crc = null;
        if (hasCrc) {
            crc = reader.readUnsignedInt32();
        }

        // Joining adds a slash even though the encoded base already ends in one, and this replace
        // collapses the doubled slashes, e.g. /sdcard/ + / + a.txt gives /sdcard//a.txt, then
        // /sdcard/a.txt.
        path = path.replaceAll("//", "/");

        return new FileInfoImpl(path, isFile, updateTime, md5, crc, size);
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
     * An entry outside the base path is reported through an assertion and written with its full
     * path unchanged.
     */
    private static void encodeFileInfo(@NonNull Encoder writer, @NonNull String basePath, @NonNull RemoteFileEntry info) {

        String path = info.getPath();

        if (path.startsWith(basePath)) {
            path = path.substring(basePath.length());
        } else {
            Log2.reportAssertion(basePath, "not found in", path);
        }

        boolean isFile = info.isFile();
        TimeInstant updateTime = info.getUpdateTime();
        long size = info.getSize();

        String md5 = info.getMd5();
        boolean hasMd5 = md5 != null;

        Long crc = info.getCrc();
        boolean hasCrc = crc != null;

        int flags = encodeFlags(isFile, hasMd5, hasCrc);

        writer.writeUInt8(flags);

        writer.writeCString(path);

        writer.writeTimestampSeconds(updateTime);
        // Size is written as an unsigned 32-bit value, matching readUnsignedInt32 in the decoder.
        writer.writeUInt32(size);

        if (hasMd5) {
            writer.writeCString(md5);
        }

        if (hasCrc) {
            writer.writeUInt32(crc);
        }
    }

    @Nullable
    public static FilePacket decodeInfosPart(@NonNull ByteReader reader, boolean inline) {
        // The inline flag is forwarded as the third argument of decodeBlobPacket, and a null
        // result is passed on as null.
        Packet part = BlobUtils.decodeBlobPacket(reader, true, inline);
        if (part != null) {
            return new InfosPart(part);
        }

        return null;
    }

    /**
     * Any failure, including a single bad record, discards the whole list and returns null.
     */
    @Nullable
    public static Collection<RemoteFileEntry> decodeFileInfos(@NonNull Blob blob) {
        try {

            ByteReader reader = new ByteReader(blob.getData());
            reader.expectFormat(0);

            int flags = reader.readUnsignedByte();
            // The extra-flags byte is read only to move past it.
            reader.readUnsignedByte();

            boolean isZip = GetInfosCodec.hasFlag3(flags);

            if (isZip) {
                // Compression covers everything after the three header bytes, so the reader is
                // replaced by one over the decompressed payload.
                byte[] decrypt = reader.readRemainingBytes();
                byte[] unzip = GzipCodec.decompress(decrypt);
                reader = new ByteReader(unzip);
            }

            // read whatever decoded that stage
            String basePath = reader.readNullTerminatedString();

            // number of entries
            reader.readUnsignedShort();

            List<RemoteFileEntry> out = new ArrayList<>();

            // Records are read until no bytes remain.
            while (reader.remaining() > 0) {
                try {
                    FileInfoImpl entry = decodeFileInfo(reader, basePath);
                    out.add(entry);
                } catch (Exception e) {
                    Log2.error(TAG, "decodeFileInfosFromBlob Exception", e);
                    return null;
                }
            }

            return out;

        } catch (Exception e) {
            Log2.error(TAG, "decodeFileInfosFromBlob Exception", e);
            return null;
        }
    }

    @Nullable
    @WorkerThread
    public static Long computeCrc(@NonNull File file) {
        FileInputStream is = null;

        try {
            CRC32 crc = new CRC32();
            is = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                crc.update(buffer, 0, read);
            }
            return crc.getValue();
        } catch (Exception e) {
            Log2.error(TAG, "crc Exception", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                     e.printStackTrace();
                }
            }
        }

        return null;
    }

    @Nullable
    @WorkerThread
    public static String computeMd5(@NonNull File file) {
        FileInputStream is = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (md == null) {
                Log2.error(TAG, "md5 getInstance FAILED");
                return null;
            }

            is = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
            byte[] digest = md.digest();
            if (digest == null) {
                Log2.error(TAG, "md5 digest FAILED");
                return null;
            }

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Adding 0x100 forces three hex digits, and dropping the first keeps a leading
                // zero, e.g. byte 0x0a gives 10a, then 0a. The 16 digest bytes therefore become 32
                // characters.
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();

        } catch (Exception e) {
            Log2.error(TAG, "md5 Exception", e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                     e.printStackTrace();
                }
            }
        }
    }

}
