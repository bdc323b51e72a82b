package app.ant.queue;

import androidx.annotation.NonNull;

import java.util.UUID;

public final class ByteUuidUtils {

	/**
	 * @return Convert byte array to a Hex String with each byte separated by a space
	 */
	public static String toHexString(byte[] bytes) {
		// A null array yields an empty string, not an exception.
		if (bytes == null) return "";

		// create a StringBuilder object to hold the hex values
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				builder.append(" ");
				// An extra space after every 8 bytes. For example, 10 bytes print as "00 01 02 03
				// 04 05 06 07  08 09".
				if (i % 8 == 0) {
					builder.append(" ");
				}
			}

			// lop off extra FFFFFF and leave the lower byte. And we need to format as hex with the %x and 2 leading 0's
			builder.append(String.format("%02X", (bytes[i] & 0xFF)));
		}
		return builder.toString();
	}

    /**
     * Reads characters 4 to 7 of the canonical UUID text as hex. "0000abcd-..." gives 0xABCD =
     * 43981. Throws if the text is shorter than 8 characters or not hex there.
     */
    public static int parseShortUuid(@NonNull String uuid) {
        return Integer.parseInt(uuid.substring(4, 8), 16);
    }

    public static int getShortUuid(@NonNull UUID uuid) {
        return parseShortUuid(uuid.toString());
    }

    public static String extractShortUuid(@NonNull String uuid) {
        return uuid.substring(4, 8);
    }

    /**
     * Keeps the low 16 bits, so -1 becomes 65535.
     */
    public static int toUnsignedShort(int i) {
        return i & 0xFFFF;
    }
}
