/*
 * Helpers that extract sensor identity from device names and from scanned pairing QR codes.
 * parseHexId reads the last word of a name as a hex number. normalizeName cuts a six-character
 * last word down to four characters. getFullBtleNameFromQr turns a QR string into a device name,
 * either the string itself or the id parameter of a matching URL. getBoltType maps a name to a
 * device type and then to a bolt type code, and none of the methods keep state.
 */
package app.sensor.std;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.sensor.model.DeviceType;

import com.ralrevio.crux.product_specific.bolt.CruxBoltType;

import java.net.MalformedURLException;
import java.net.URL;

public class BCSensorUtils {

    @NonNull
    private static final String TAG = "BCSensorUtils";

    /**
     * Example: "Sensor 1A2B3C" splits into two words and returns 0x1A2B3C, which is 1715004. A
     * one-word or empty name returns 0, and a last word that is not hex makes Long.parseLong throw
     * NumberFormatException.
     */
    public static long parseHexId(@NonNull String fullName) {
        String[] parts = fullName.trim().split(" "); // the last word of the name is a hex id
        if (parts.length >= 2) {
            return Long.parseLong(parts[parts.length - 1], 16);
        } else {
            return 0;
        }
    }

    @NonNull
    public static String normalizeName(@NonNull String name) {
        String[] parts = name.trim().split(" ");

        String lastPart = parts[parts.length - 1];
        // Only a last word of exactly six characters is cut, so "Sensor 1A2B3C" becomes "Sensor
        // 1A2B" while five- or seven-character words are kept; a one-word name of six characters
        // is cut as well.
        if (lastPart.length() == 6) {
            lastPart = lastPart.substring(0, 4); // Trim the last part down to its first four characters
            parts[parts.length - 1] = lastPart;
        }

        StringBuilder returnName = new StringBuilder();
        for (String part : parts) {
            returnName.append(part).append(" ");
        }
        // The trim removes the extra space left after the last word; an empty input comes back as
        // an empty string.
        return returnName.toString().trim();
    }

    @Nullable
    public static Integer getBoltType(@NonNull String fullName) {
        DeviceType deviceType = DeviceType.fromDeviceName(fullName);
        // Null when the name maps to no device type.
        return deviceType != null ? CruxBoltType.fromProductType(deviceType) : null;
    }

    @Nullable
    public static String getFullBtleNameFromQr(@NonNull String qr) {
        DeviceType deviceType = DeviceType.fromDeviceName(qr);
        if (deviceType != null && deviceType.isElemnt()) {
            // The QR code already holds the device name
            return qr;
        }

        try {
            URL url = new URL(qr);
            Log2.info(TAG, "getFullBtleNameFromQr url", url);

            String host = url.getHost();
            // Every failed check below logs and returns null, so a QR string that is neither a
            // known device name nor a URL with the expected host, path and id query yields null.
            if (host != null && host.equals("www.vendor.example")) {

                String urlPath = url.getPath();
                if (urlPath != null && urlPath.equals("/ELEMNT")) {
                    String query = url.getQuery();

                    if (query == null) {
                        Log2.error(TAG, "getFullBtleNameFromQr no query");
                        return null;
                    }

                    String[] split = query.split("=");
                    if (split.length >= 2 && split[0].equals("id")) {

                        // Only the first key=value pair is read and only %20 is decoded, so the
                        // query "id=Name%201A2B" gives "Name 1A2B".
                        return split[1].replaceAll("%20", " ");
                    } else {
                        Log2.errorDetail(TAG, "getFullBtleNameFromQr invalid query", query);
                        return null;
                    }
                } else {
                    Log2.errorDetail(TAG, "getFullBtleNameFromQr invalid path", urlPath);
                    return null;
                }
            } else {
                Log2.errorDetail(TAG, "getFullBtleNameFromQr invalid host", host);
                return null;
            }
        } catch (MalformedURLException e) {
            Log2.errorException(TAG, "getFullBtleNameFromQr MalformedURLException", e, "qr=" + qr);
            return null;
        }
    }

}
