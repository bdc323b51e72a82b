/*
 * Recognises one descriptor type, the Client Characteristic Configuration (0x2902), from a UUID
 * and builds its UUID on the Bluetooth base. fromUuid reads the same four characters used for
 * characteristics. Any code other than CCCD, and any parse failure, gives NONE, and isClientConfig
 * compares against that result.
 */
package app.ble.queue.adapter;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;
import app.util2.LocaleUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

public class DescriptorTypes {
    public static final int NONE = 0;
    public static final int CCCD = 0x2902; // 10498

    @NonNull
    private static final String TAG = "BluetoothDescriptorType";

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NONE, CCCD})
    public @interface DescriptorTypeDef {}

    @DescriptorTypeDef
    public static int fromUuid(@NonNull UUID uuid) {
        int typeCode = 0;
        try {
            String str = uuid.toString();
            String hex2bytes = str.substring(4, 8);
            typeCode = Integer.parseInt(hex2bytes, 16);
        } catch(Exception ex) {
            Log2.errorArgs(TAG, "fromUuid Exception", ex);
            ex.printStackTrace();
            return NONE;
        }

        // Only the four digits are checked, so any UUID with "2902" at characters 4 to 8 counts as
        // CCCD whatever its other digits are.
        switch (typeCode) {
            case CCCD:
                return typeCode;
        }

        return NONE;
    }

    public static @NonNull
    UUID toUuid(@DescriptorTypeDef int typeCode) {

        StringBuilder uidBuilder = new StringBuilder();
        // Puts the code into the Bluetooth base UUID, so CCCD gives
        // "00002902-0000-1000-8000-00805f9b34fb".
        uidBuilder.append("0000");
        uidBuilder.append(String.format("%04x", typeCode).toUpperCase(LocaleUtils.FALLBACK_LOCALE));
        uidBuilder.append("-0000-1000-8000-00805f9b34fb");

        return UUID.fromString(uidBuilder.toString());
    }

    public static boolean isClientConfig(@NonNull UUID uuid) {
        return DescriptorTypes.fromUuid(uuid) == DescriptorTypes.CCCD;
    }

}
