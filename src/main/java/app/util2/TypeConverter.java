package app.util2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

/**
 * Handles parsing from strings to values.
 */
public class TypeConverter {

    @NonNull
    private static final String TAG = "Convert";

    /**
     * Converts number to hex string, with leading zeros.
     * E.g. b=14, returns "0E".
     */
    public static @NonNull String toHex(byte b) {
        // Negative bytes print as their unsigned value, e.g. -1 gives "FF", so the result is
        // always two digits.
        return String.format("%02X", b);
    }

    /**
     * @param bytes bytes to display
     * @return comma separated list of bytes, in hex.
     */
    public static String toDisplayString(@NonNull byte[] bytes) {
        // Example: {1, 2} gives "01,02," because join adds the separator after every byte,
        // including the last.
        return join(bytes, "", ",");
    }

    public static String join(byte[] bytes, String prefix, String byteSep) {
        // A null array gives the text "null"; an empty array gives "".
        if (bytes==null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(prefix);
            sb.append(toHex(b));
            sb.append(byteSep);
        }
        return sb.toString();
    }

    /**
     * Parses a string representation of a mac address (i.e. MAC6+HEX separated by colons) to byte[].
     */
    public static @NonNull byte[] parseMac(@NonNull String macStr) {
        // Needs at least six colon-separated parts. Fewer parts throw
        // ArrayIndexOutOfBoundsException, non-hex text throws NumberFormatException, and extra
        // parts are ignored.
        String[] macArr = macStr.split(":");
        byte[] macBytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            // byteValue keeps the low 8 bits, so "FF" is stored as -1.
            macBytes[i] = Integer.valueOf(Integer.parseInt(macArr[i], 16)).byteValue();
        }
        return macBytes;
    }

    public static @Nullable Double parseCircumferenceM(@NonNull String circumferenceStr) {
        // Example: "2,5m" becomes "2.5" and parses as 2.5. Every "m" is removed, not only a
        // trailing one.
        circumferenceStr = circumferenceStr.replace(",", ".");
        circumferenceStr = circumferenceStr.replace("m", "");
        try {
            return Double.parseDouble(circumferenceStr);
        } catch (NumberFormatException e) {
            Log2.error(TAG, "parseCircumferenceMFromStr NumberFormatException", e);
            return null;
        }
    }

    public static @Nullable Double parseDouble(@NonNull String str) {
        try {
            // Example: "1,5" gives 1.5, but "1,234.5" becomes "1.234.5" and gives null.
            str = str.replace(',', '.');    // accept a comma as decimal separator
            return Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static @Nullable Float parseFloat(@NonNull String str) {
        try {
            // Unlike parseDouble, a comma here is not accepted and gives null.
            return Float.parseFloat(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parse an int, returning an error default if there was a problem.
     * @param str The string to parse
     * @param errDefault The default value in case the string doesn't parse as an int
     */
    public static int parseIntOrDefault(@NonNull String str, int errDefault) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return errDefault;
        }
    }

    public static @Nullable Integer parseInteger(@NonNull String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parses an int, returning null in case of any errors.
     * @param str For a non-null string, returns a parsed value, or null if parsing fails.
     *            For an empty string, null is returned.
     *            For a null string, null is returned.
     * @return null if parsing fails, or if the string is empty (or null).
     */
    public static @Nullable Integer parseIntegerOrNull(@Nullable String str) {
        if (str==null) {
            return null;
        }
        if (str.isEmpty()) {
            return null;
        }
        return parseInteger(str);
    }

    public static @Nullable Long parseLong(@NonNull String str) {
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The result is always a Double or null.
     */
    public static @Nullable Number parseNumber(@NonNull String str) {
        return parseDouble(str);
    }

    public static @Nullable Short parseShort(@NonNull String str) {
        try {
            return Short.parseShort(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Converts a version string to a comparable integer.
     * We assume version is a.b.c.d, and each a..d (assuming a too is non-zero) is <1000.
     *
     * @return The integer representing the given version.
     */
    public static @Nullable Integer parseVersion(@Nullable String versionStr) {
        if (versionStr==null) {
            return null;
        }

        // Each part is weighted by 1000 to the power of its position from the right. Example:
        // "1.2.3" gives 1*1000000 + 2*1000 + 3 = 1002003. Results only compare in order when the
        // versions have the same number of parts, e.g. "1.2" gives 1002.
        int base = 1000;

        // lazy parsing.
        String[] vs = versionStr.split("\\.");
        int v = 0;
        for (int i = vs.length-1; i>=0; i--) {
            String s = vs[i];
            try {
                int cur = Integer.parseInt(s);
                v += (cur * Math.pow(base, (vs.length-i-1)));
            } catch (Exception e) {
                // Any empty or non-numeric part, e.g. in "1..2" or "1.2b", makes the whole result
                // null.
                return null;
            }
        }
        return v;
    }

}
