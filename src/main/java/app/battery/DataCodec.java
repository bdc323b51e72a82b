package app.battery;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksum and hash of a block of data sent to a device: a 16-bit CRC and a 32-byte SHA-256
 * digest.
 */
public class DataCodec {

    public static int checksum(@NonNull byte[] data) {
        return ByteUtils.crc16(data);
    }

    @NonNull
    public static byte[] encode(@NonNull byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new AssertionError(e);
        }
    }
}
