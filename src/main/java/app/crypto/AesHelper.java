/*
 * Encrypts and decrypts strings with AES keys and carries the ciphertext as uppercase hex text.
 * encrypt turns the string's default-charset bytes into hex through bytesToHex, and decrypt
 * reverses this through hexToBytes, so both need the same key and charset. Keys come from
 * generateKey, or from loadOrCreateKey, which stores a 256-bit key's raw bytes in an app-private
 * file and reuses them on later calls.
 */
package app.crypto;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesHelper {

    /**
     * Writes two hex digits per byte, with a leading zero below 0x10. Byte 0x0A becomes "0A", and
     * byte -1 masks to 255 and becomes "FF".
     */
    private static String bytesToHex(@NonNull byte[] bytes) {
        final int length = bytes.length;
        final StringBuilder sb = new StringBuilder(length * 2);
        for (final byte b : bytes) {
            // Masking with 0xFF maps negative bytes to 128..255, so toHexString gives two digits
            // rather than a sign-extended eight.
            final int x = b & 0xFF;
            // Append leading zero
            if (x < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(x));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Creates a new random 256-bit AES key. Throws AssertionError if the platform has no AES key
     * generator.
     */
    @NonNull
    public static SecretKey generateKey() {
        try {
            final SecureRandom rand = new SecureRandom();
            final KeyGenerator gen = KeyGenerator.getInstance("AES");
            gen.init(256, rand);
            return gen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    /**
     * Expects the uppercase or lowercase hex produced by encrypt under the same key. A wrong key
     * or altered text usually fails with BadPaddingException.
     */
    @NonNull
    public static String decrypt(@NonNull SecretKey key, @NonNull String encrypted) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        final byte[] decrypted = cipher.doFinal(hexToBytes(encrypted));
        return new String(decrypted);
    }

    /**
     * PKCS5 padding rounds up to whole 16-byte blocks, so a 5-byte string gives 16 bytes of
     * ciphertext, which is 32 hex characters.
     */
    public static String encrypt(@NonNull SecretKey key, @NonNull String data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        final byte[] codes = data.getBytes();
        final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        final byte[] encrypted = cipher.doFinal(codes);
        return bytesToHex(encrypted);
    }

    /**
     * Reads the whole file as raw key bytes. Only a missing file triggers generating and saving a
     * new key; other I/O errors propagate. The stored bytes are used as they are, so a file of the
     * wrong length fails later, at Cipher.init, with InvalidKeyException.
     */
    @NonNull
    public static SecretKey loadOrCreateKey(@NonNull Context context, @NonNull String filename) throws NoSuchAlgorithmException, IOException {
        try {
            final FileInputStream stream = context.openFileInput(filename);
            final ByteArrayOutputStream b = new ByteArrayOutputStream();
            final byte[] buf = new byte[1024];
            while (true) {
                final int n = stream.read(buf);
                if (n == -1)
                    break;
                b.write(buf, 0, n);
            }
            stream.close();
            final byte[] out = b.toByteArray();
            b.close();
            return new SecretKeySpec(out, "AES");
        } catch (final FileNotFoundException error) {
            final SecureRandom rand = new SecureRandom();
            final KeyGenerator gen = KeyGenerator.getInstance("AES");
            gen.init(256, rand);
            final SecretKey key = gen.generateKey();
            final FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            stream.write(key.getEncoded());
            stream.close();
            return key;
        }
    }

    /**
     * Parses pairs of hex digits in either case. An odd trailing character is ignored, and a
     * non-hex pair throws NumberFormatException. The byte cast maps "FF" (255) back to -1.
     */
    private static byte[] hexToBytes(@NonNull String encoded) {
        final int length = encoded.length() / 2;
        final byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            final int offset = i * 2;
            bytes[i] = (byte) Integer.parseInt(encoded.substring(offset, offset + 2), 16);
        }
        return bytes;
    }

}
