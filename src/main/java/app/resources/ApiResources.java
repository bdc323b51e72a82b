package app.resources;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.ralrevio.boltcompanion.R;

import hardware.connector.DeviceStatus;

/**
 * Labels for device states and e-bike travel assist levels.
 */
public class ApiResources {

    @StringRes
    public static int getConnectionStateResId(@NonNull DeviceStatus.ConnectionState state) {
        switch (state) {
            case CONNECTED:
                return R.string.Connected;
            case CONNECTING:
                return R.string.Connecting;
            case DISCONNECTING:
                return R.string.Disconnecting;
            case DISCONNECTED:
            default:
                return R.string.Disconnected;
        }
    }

    /**
     * Level 0 is assist off; a device with numberLevels assist levels supports levels 0 to
     * numberLevels.
     */
    public static boolean isSupported(int antPlusManufacturer, int level, int numberLevels) {
        return level >= 0 && level <= numberLevels;
    }

    /**
     * "Off" for level 0, otherwise the level number.
     */
    @NonNull
    public static String getCapitalizedLabel(@NonNull Context context, int antPlusManufacturer, int level, int numberLevels) {
        String label = (level == 0) ? context.getString(R.string.Off) : Integer.toString(level);
        return label.isEmpty() ? label : Character.toUpperCase(label.charAt(0)) + label.substring(1);
    }
}
