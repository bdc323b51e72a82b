package com.ralrevio.crux.codecs.clm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.TimeInstant;

import com.ralrevio.crux.CruxObject;

/**
 * Encodes a byte array as a timestamped line of space separated hex characters prefixed with "CLM:".
 */
public class CruxClmHexEncoder {

    static {
        // Loads the native library before encode_line can be reached.
        CruxObject.checkLoadCrux();
    }

    private static String encode_line(@NonNull byte[] data, int count) {
        return CruxClmTypeListData.hexLine(data, count);
    }

    // =============================================================================================

    /**
     * @param data the bytes to encode
     * @return the current time, " CLM:" and each byte as two uppercase hex digits, separated by spaces
     */
    public static @NonNull
    String encodedHexStringFromByteArray(@NonNull byte[] data) {
        // Built in Java and independent of the native encode_line. For example, {0x0A, (byte)
        // 0xFF} gives the time followed by " CLM:0A FF", and an empty array gives the prefix
        // alone.
        @NonNull String hexString = TimeInstant.now().format2("yyyy.MM.dd H:m:s.SSSS+z") + " CLM:";
        StringBuilder strBldr = new StringBuilder(hexString);

        for (int index = 0; index < data.length; ++index) {
            if (index > 0) {
                strBldr.append(" ");
            }
            // %02X on a byte prints its unsigned form, so -1 becomes "FF" and never a sign.
            strBldr.append(String.format("%02X", data[index]));
        }
        return strBldr.toString();
    }

    /**
     * @return the line encoded by native code, or null
     */
    public static @Nullable
    String encodeLine(@NonNull byte[] data) {
        return encode_line(data, data.length);
    }
}
