package app.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The output of compress is a 4-byte little-endian length of the uncompressed input, followed by a
 * standard gzip stream. decompress skips that prefix.
 */
public class GzipCodec {
    private static final PrefixLogger LOG = new PrefixLogger("GZipHelper");

    /**
     * @param bytes bytes to be compressed
     * @return zipped bytes, prefixed with the uncompressed length (4 bytes, little endian)
     */
    @NonNull
    public static byte[] compress(@NonNull final byte[] bytes) throws IOException {
        // Example: a 300-byte input gives the prefix 2C 01 00 00.
        final byte[] bytesLength = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(bytes.length).array();
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(bytes.length);
        final GZIPOutputStream gzip = new GZIPOutputStream(byteArrayOutputStream);
        gzip.write(bytes);
        // Closing the gzip stream finishes the deflate data and writes the gzip trailer. Reading
        // the byte array before this would give a truncated stream.
        gzip.close();
        byteArrayOutputStream.close();
        final byte[] output = new byte[byteArrayOutputStream.toByteArray().length
                + bytesLength.length];
        System.arraycopy(bytesLength, 0, output, 0, bytesLength.length);
        System.arraycopy(byteArrayOutputStream.toByteArray(), 0, output, bytesLength.length,
                byteArrayOutputStream.toByteArray().length);
        return output;
    }

    /**
     * if error return default byte
     *
     * @param bytes        source byte to be compressed
     * @param defaultBytes to be returned on error
     * @return output byte
     */
    @Nullable
    public static byte[] compressOrDefault(@NonNull final byte[] bytes, @Nullable final byte[] defaultBytes) {
        try {
            return compress(bytes);
        } catch (final IOException e) {
            LOG.error("compress IOException", e);
            e.printStackTrace();
            // On failure the caller gets defaultBytes, which may be null.
            return defaultBytes;
        }
    }

    /**
     * @param compressed bytes compressed with {@link #compress(byte[])}
     * @return uncompressed bytes
     */
    @NonNull
    public static byte[] decompress(@NonNull final byte[] compressed) throws IOException {
        // Ignoring first 4 bytes that contain decompressed data length
        if (compressed.length <= 4) {
            throw new IOException("decompress Must be >4 bytes");
        }
        // The prefix is not checked against the decompressed length. The buffer size passed is
        // compressed.length - 4, which the check above keeps at 1 or more; GZIPInputStream rejects
        // a size of 0.
        final GZIPInputStream gzipInputStream = new GZIPInputStream(
                new ByteArrayInputStream(compressed, 4, compressed.length - 4),
                compressed.length - 4);
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int bytesOne = 0;
        // Copies one byte at a time until end of stream. An empty gzip payload yields an empty
        // array.
        try {
            while (bytesOne != -1) {
                bytesOne = gzipInputStream.read();
                if (bytesOne != -1) {
                    byteArrayOutputStream.write(bytesOne);
                }
            }
        } finally {
            gzipInputStream.close();
        }
        byteArrayOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }
}
