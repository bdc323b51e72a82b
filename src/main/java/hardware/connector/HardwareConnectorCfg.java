/*
 * Stores Bluetooth connection tuning in a named SharedPrefs file and exposes it as a
 * RefreshPolicy: refresh enabled flag, GATT refresh mode and a connection-event delay. Each getter
 * falls back to a default when nothing is stored, so resetConfig returns every value to its
 * default.
 */
package hardware.connector;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import app.util.SharedPrefs;
import app.json.FileUtils;
import app.log.Log2;
import app.ble.queue.RefreshPolicy;

/**
 * Application prefs for {@link HardwareConnector}.
 */
public class HardwareConnectorCfg implements RefreshPolicy {

    @NonNull
    private final SharedPrefs config;

    @NonNull
    private static final String PREFS_NAME = "HardwareConnectorCfg";

    private final static String KEY_LARGE_MTU_SUPPORTED = "isBtleLargeMtuSupported";

    private final static String KEY_PRE_DISCOVERY_REQUIRED = "isBtlePreDiscoveryRequired";

    private final static String KEY_CONNECTION_EVENT_DELAY_MS = "btleConnectionEventDelayMs";

    private final static String KEY_GATT_REFRESH_MODE = "btleGattRefreshMode";

    public HardwareConnectorCfg(@NonNull Context context) {
        config = new SharedPrefs(context, PREFS_NAME);
    }

    // Every manufacturer except one gets the non-zero default delay
    private static boolean isDefaultConnectionEventDelay() {
        String manufacturer = Build.MANUFACTURER;

        switch (manufacturer) {
            case "AcmeSensors":
                return false;

            default:
                return true;
        }
    }

    public boolean isLargeMtuSupported() {
        // The stored value defaults to true, so the marker file on the SD root is checked only
        // after the pref has been set false, and its presence turns the result back to true.
        return config.getBoolean(KEY_LARGE_MTU_SUPPORTED, true) ||
                FileUtils.isSdRootFile("cfg_" + PREFS_NAME + "_BtleLargeMtuSupported");

    }

    @Override
    public boolean isRefreshEnabled() {
        // Backed by the pre-discovery key, so setPreDiscoveryRequired controls this value; it is
        // true until set otherwise.
        return config.getBoolean(KEY_PRE_DISCOVERY_REQUIRED, true);
    }

    @Override
    public @NonNull
    RefreshMode getRefreshMode() {
        // A stored int that no mode matches falls back to REFRESH_ON_DFU_IMMINENT_CONNECT, as does
        // an empty preference.
        return RefreshMode.fromValueOrDefault(config.getInt(KEY_GATT_REFRESH_MODE, RefreshMode.REFRESH_ON_DFU_IMMINENT_CONNECT.getValue()),
                RefreshMode.REFRESH_ON_DFU_IMMINENT_CONNECT);
    }

    @Override
    public int getRefreshValue() {
        // A stored delay overrides the default; otherwise the manufacturer check picks 2000 or 0
        // ms.
        return config.getInt(KEY_CONNECTION_EVENT_DELAY_MS, isDefaultConnectionEventDelay() ? 2000
                : 0);
    }

    public void resetConfig() {
        Log2.info(PREFS_NAME, "reset");
        // After clearing, each getter reports its default again, including the
        // manufacturer-dependent delay.
        config.clear2();
    }

    public void setConnectionEventDelayMs(int delayMs) {
        Log2.infoValue(PREFS_NAME, "setBtleConnectionEventDelayMs", delayMs);
        config.putInt2(KEY_CONNECTION_EVENT_DELAY_MS, delayMs);
    }

    public void setGattRefreshMode(@NonNull RefreshMode mode) {
        Log2.infoValue(PREFS_NAME, "setBtleGattRefreshMode", mode);
        config.putInt2(KEY_GATT_REFRESH_MODE, mode.getValue());
    }

    public void setLargeMtuSupported(boolean b) {
        Log2.infoValue(PREFS_NAME, "setBtleLargeMtuSupported", b);
        config.putBoolean2(KEY_LARGE_MTU_SUPPORTED, b);
    }

    public void setPreDiscoveryRequired(boolean b) {
        Log2.infoValue(PREFS_NAME, "setBtlePreDiscoveryRequired", b);
        config.putBoolean2(KEY_PRE_DISCOVERY_REQUIRED, b);
    }
}
