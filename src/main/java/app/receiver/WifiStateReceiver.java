/*
 * Listens for framework Wi-Fi broadcasts and turns each one into a call to a protected hook that
 * subclasses override; every hook does nothing by default. configureFilter registers the seven
 * actions that onIntentReceived switches on. Network state and supplicant state are remembered
 * between broadcasts in two fields, so their change hooks fire only when the value differs from
 * the last one seen. The first event of each kind is reported against UNKNOWN or UNINITIALIZED.
 * The nested code classes map framework states to small integer codes and readable names.
 */
package app.receiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class WifiStateReceiver extends SimpleReceiver {

    private static final PrefixLogger LOG = new PrefixLogger("WifiIntentListener");

    // Holds a NetworkStateCodes value and stays null until the first STATE_CHANGE broadcast.
    private Integer lastNetworkState = null;
    // Holds the last supplicant state reported and stays null until the first supplicant
    // STATE_CHANGE broadcast.
    private SupplicantState supplicantState;

    // Final, so subclasses react through the hooks below rather than by replacing the dispatch.
    @Override
    @SuppressLint("MissingPermission")
    protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
        switch (action) {
            case "android.net.wifi.STATE_CHANGE": {
                NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
                if (networkInfo == null) {
                    break;
                }
                NetworkInfo.State state = networkInfo.getState();
                if (state == null) {
                    break;
                }
                // Only CONNECTED goes to onConnected; every other state, including CONNECTING and
                // UNKNOWN, goes to onDisconnected on each broadcast, whether or not it changed.
                switch (state) {
                    case CONNECTED: {
                        String bssid = intent.getStringExtra("bssid");
                        WifiInfo wifiInfo = intent.getParcelableExtra("wifiInfo");
                        onConnected(networkInfo, bssid, wifiInfo);
                        break;
                    }
                    default: {
                        onDisconnected(networkInfo);
                        break;
                    }
                }
                // SUSPENDED collapses into DISCONNECTED here, so a move between those two states
                // is not reported as a change.
                final Integer lastState = NetworkStateCodes.toNetworkStateCode(state);

                // only report actual state changes
                if (lastNetworkState == null || !lastNetworkState.equals(lastState)) {
                    // Example: the first broadcast carries CONNECTED, so the field is null,
                    // becomes UNKNOWN (4), onNetworkStateChanged(2, 4) runs and 2 is stored; a
                    // second CONNECTED broadcast equals 2 and is skipped.
                    if (lastNetworkState == null) {
                        lastNetworkState = NetworkStateCodes.UNKNOWN;
                    }
                    onNetworkStateChanged(lastState, lastNetworkState);
                    // The field is updated after the callback, so the hook still sees the previous
                    // value in prevState.
                    lastNetworkState = lastState;
                }
                break;
            }
            case "android.net.wifi.supplicant.STATE_CHANGE": {

                SupplicantState supState = intent.getParcelableExtra("newState");
                if (supState == null) {
                    break;
                }

                // True only when the error extra equals the authentication error code; a broadcast
                // without the extra reads as -1 and gives false.
                boolean hasProblem = intent.getIntExtra("supplicantError", -1) == //
                        WifiManager.ERROR_AUTHENTICATING;

                // only report actual state changes
                if (supplicantState == null || supplicantState != supState) {
                    if (supplicantState == null) {
                        supplicantState = SupplicantState.UNINITIALIZED;
                    }
                    onSupplicantStateChanged(supState, supplicantState, hasProblem);
                    supplicantState = supState;
                }
                break;
            }
            case "android.net.wifi.NETWORK_IDS_CHANGED": {
                onNetworkIdsChanged();
                break;
            }
            case "android.net.wifi.WIFI_STATE_CHANGED": {

                // -1 marks a missing extra; after logging, it is replaced with
                // WifiStateCodes.UNKNOWN (4), so the hook always receives a code from that class.
                int wifiState = intent.getIntExtra("wifi_state", -1);
                if (wifiState == -1) {
                    LOG.error("onReceive WIFI_STATE_CHANGED_ACTION invalid stateCode", wifiState);
                    wifiState = WifiStateCodes.UNKNOWN;
                }
                int prev = intent.getIntExtra("previous_wifi_state", -1);
                if (prev == -1) {
                    LOG.error("onReceive WIFI_STATE_CHANGED_ACTION invalid prevStateCode", prev);
                    prev = WifiStateCodes.UNKNOWN;
                }
                onWifiStateChanged(wifiState, prev);
                break;
            }

            case "android.net.wifi.RSSI_CHANGED": {
                // A broadcast without the extra reports an RSSI of 0.
                int newRssi = intent.getIntExtra("newRssi", 0);
                onRssiChanged(newRssi);
                break;
            }
            case "android.net.wifi.SCAN_RESULTS": {
                // Each lookup below that yields null ends the case, so onScanResults runs only
                // with a non-null list.
                Context context = getContext();
                if (context == null) {
                    break;
                }
                Context appContext = context.getApplicationContext();
                if (appContext == null) {
                    break;
                }
                WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    break;
                }
                List<ScanResult> scanResults = null;
                // Any exception from the framework call is printed and then handled like a null
                // result, which skips the hook.
                try {
                    scanResults = wifiManager.getScanResults();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (scanResults == null) {
                    break;
                }
                onScanResults(scanResults);
                break;
            }
            case "android.net.wifi.supplicant.CONNECTION_CHANGE": {
                // The boolean extra is passed through unchanged and defaults to false when absent.
                boolean connectError = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                onSupplicantConnectionChanged(connectError);
                break;
            }
            default:
                // no-op
                break;
        }
    }

    @Override
    protected final void configureFilter(@NonNull IntentFilter filter) {
        // These are exactly the actions handled in onIntentReceived; handling a new action needs
        // an entry both here and in that switch.
        filter.addAction("android.net.wifi.NETWORK_IDS_CHANGED"); // any wifi config changes
        filter.addAction("android.net.wifi.STATE_CHANGE"); // = WifiManager.NETWORK_STATE_CHANGED_ACTION
        filter.addAction("android.net.wifi.RSSI_CHANGED"); // strength of signal
        filter.addAction("android.net.wifi.SCAN_RESULTS");
        filter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
        filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
    }

    protected void onSupplicantConnectionChanged(boolean status) {
    }

    protected void onSupplicantStateChanged(@NonNull SupplicantState newState, @NonNull SupplicantState prevState,
            boolean hasProblem) {
    }

    // Both arguments are NetworkStateCodes values, and prevState is UNKNOWN on the first report.
    protected void onNetworkStateChanged(int newState, int prevState) {
    }

    // Both arguments are raw framework codes, or WifiStateCodes.UNKNOWN where the extra was
    // missing.
    protected void onWifiStateChanged(int newState, int prevState) {
    }

    // bssid and wifiInfo are null whenever the broadcast lacks those extras.
    protected void onConnected(@NonNull NetworkInfo networkInfo, @Nullable String bssid, @Nullable WifiInfo wifiInfo) {
    }

    protected void onNetworkIdsChanged() {
        // the list of saved networks may have changed
    }

    // Called for every STATE_CHANGE broadcast whose state is anything other than CONNECTED.
    protected void onDisconnected(NetworkInfo networkInfo) {
    }

    protected void onRssiChanged(int newRssi) {
    }

    protected void onScanResults(@NonNull List<ScanResult> scanResults) {
    }

    // Gives the receiver its own integer codes for network states, independent of the framework
    // enum.
    public static class NetworkStateCodes {

        public static final int DISCONNECTED = 0x0;
        public static final int CONNECTING = 0x1;
        public static final int CONNECTED = 0x2;
        public static final int DISCONNECTING = 0x3;
        public static final int UNKNOWN = 0x4;

        public static boolean isDisconnected(int netState) {
            return netState == DISCONNECTED;
        }

        public boolean isConnecting(int netState) {
            return netState == CONNECTING;
        }

        public static boolean isConnected(int netState) {
            return netState == CONNECTED;
        }

        /**
         * Any code outside the five constants is logged and yields an empty string.
         */
        public static String toNetworkStateName(int netState) {
            switch (netState) {
                case DISCONNECTED:
                    return "DISCONNECTED";
                case CONNECTING:
                    return "CONNECTING";
                case CONNECTED:
                    return "CONNECTED";
                case DISCONNECTING:
                    return "DISCONNECTING";
                case UNKNOWN:
                    return "UNKNOWN";
                default:
                    PrefixLogger.logStatic(netState);
                    return "";
            }
        }

        /**
         * Each listed enum constant has its own case; any constant not listed is logged and
         * treated as UNKNOWN.
         */
        public static int toNetworkStateCode(@NonNull NetworkInfo.State netState) {
            switch (netState) {
                case DISCONNECTED:
                    return DISCONNECTED;
                case CONNECTING:
                    return CONNECTING;
                case CONNECTED:
                    return CONNECTED;
                case DISCONNECTING:
                    return DISCONNECTING;
                case SUSPENDED:
                    return DISCONNECTED;
                case UNKNOWN:
                    return UNKNOWN;
                default:
                    PrefixLogger.logStatic(netState);
                    return UNKNOWN;
            }
        }

        /**
         * Source retention keeps this annotation out of compiled classes.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface NetworkStateDef {
        }
    }

    // The values equal WifiManager's WIFI_STATE_* constants, so raw WIFI_STATE_CHANGED extras
    // compare directly against them.
    public static class WifiStateCodes {

        public static final int DISABLED = 0x1;
        public static final int DISABLING = 0x0;
        public static final int ENABLED = 0x3;
        public static final int ENABLING = 0x2;
        public static final int UNKNOWN = 0x4;

        public static boolean isWifiEnabled(int wifiState) {
            return wifiState == ENABLED;
        }

        /**
         * Any code outside the five constants is logged and yields "ERR".
         */
        @NonNull
        public static String toWifiStateName(int wifiState) {
            switch (wifiState) {
                case DISABLED:
                    return "DISABLED";
                case DISABLING:
                    return "DISABLING";
                case ENABLED:
                    return "ENABLED";
                case ENABLING:
                    return "ENABLING";
                case UNKNOWN:
                    return "UNKNOWN";
                default: {
                    PrefixLogger.logStatic(wifiState);
                    return "ERR";
                }
            }
        }

        /**
         * Source retention keeps this annotation out of compiled classes.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface WifiStateDef {
        }
    }
}
