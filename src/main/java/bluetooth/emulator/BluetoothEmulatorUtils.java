/*
 * Maps device types to emulated addresses, advertised names and attribute-handle sets. An address
 * puts the type code, as two hex digits, after a fixed "00:00:00:00:00:" prefix, and
 * getProductType reverses that mapping.
 */
package bluetooth.emulator;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.util2.TypeConverter;
import app.sensor.model.DeviceType;

import java.util.HashSet;
import java.util.Set;

public class BluetoothEmulatorUtils {

    @NonNull
    private static final String TAG = "StdBluetoothEmulatorUtils";

    @NonNull
    public static String toBtAddress(@NonNull DeviceType productType) {
        // For example, code 10 gives "00:00:00:00:00:0A".
        return String.format("00:00:00:00:00:%02X", productType.getCode());
    }

    @NonNull
    public static DeviceType getProductType(@NonNull String btAddress) {
        // Each of the three checks falls back to GENERIC_HEARTRATE, so the result is never null.
        if (!btAddress.startsWith("00:00:00:00:00:")) {
            Log2.error(TAG, "getProductType invalid btAddress", btAddress);
            return DeviceType.GENERIC_HEARTRATE;
        }
        byte[] bytes = TypeConverter.parseMac(btAddress);
        // Needs exactly six parsed bytes, so the sixth byte can be read as the code.
        if (bytes.length != 6) {
            Log2.error(TAG, "getProductType invalid btAddress", btAddress);
            return DeviceType.GENERIC_HEARTRATE;
        }
        // the last address byte carries the product type code
        DeviceType productType = DeviceType.fromCode(bytes[5]);
        if (productType == null) {
            Log2.error(TAG, "getProductType invalid btAddress", btAddress);
            return DeviceType.GENERIC_HEARTRATE;
        }
        return productType;
    }

    @NonNull
    public static String getAdvName(@NonNull DeviceType productType) {
        // Only one type has a name; every other type logs an error and gets "UNKNOWN".
        switch (productType) {
            case WAHOO_ELEMNT_RIVAL:
                return "ELEMNT RIVAL ABCD01";
        }

        Log2.error(TAG, "getBtAdvName please add", productType);
        return "UNKNOWN";
    }

    @NonNull
    public static Set<Integer> getCharacteristics(@NonNull DeviceType productType) {
        Set<Integer> attrHandles = new HashSet<>();
        // Any other type gets an empty set. A new set is built on each call, so callers may change
        // it.
        switch (productType) {
            case WAHOO_ELEMNT_RIVAL:
                attrHandles.add(0xE036);
                attrHandles.add(0xE01A);
                attrHandles.add(0xE019);
                attrHandles.add(0xE022);
                attrHandles.add(0xE023);
                attrHandles.add(0xE018);
                attrHandles.add(0xE01C);
                break;
        }
        return attrHandles;
    }

}
