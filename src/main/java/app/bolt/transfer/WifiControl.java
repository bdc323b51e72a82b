package app.bolt.transfer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.BaseDevice;

import java.util.Map;

/**
 * Wireless network transfer control.
 */
public interface WifiControl extends BaseDevice {

    /**
     * Wireles network transfer op result.
     */
    enum WifiOpStatus {
        FAILED(1),
        OK(0),

        ;

        /**
         * Cached once because values() returns a new copy on every call; fromCode scans this
         * shared array instead.
         */
        @NonNull
        private static final WifiOpStatus[] ALL = values();

        private final byte code;

        WifiOpStatus(int code) {
            // Codes are stored as a signed byte and widened back to int in fromCode. Any code
            // above 127 would be stored as a negative value and never match, so codes must stay
            // within 0 to 127.
            this.code = (byte) code;
        }

        /**
         * Returns null for any code that is not listed, e.g. 2. Callers must handle null before
         * calling isOk.
         */
        @Nullable
        public static WifiOpStatus fromCode(int code) {
            // The lookup goes by code, not by ordinal, so the declaration order of the constants
            // does not matter.
            for (WifiOpStatus status : ALL) {
                if (status.code == code) {
                    return status;
                }
            }
            return null;
        }

        public byte getCode() {
            return code;
        }

        public boolean isOk() {
            return this == OK;
        }
    }

    /**
     * Generic Wi-Fi acknowledge body.
     */
    enum WifiAckCode {
        /**
         * Only code 0 is known, so fromCode returns null for every nonzero acknowledge code.
         */
        OK(0);

        @NonNull
        private static final WifiAckCode[] ALL = values();

        private final byte code;

        WifiAckCode(int code) {
            // This is the same byte narrowing as in WifiOpStatus: a code above 127 would never be
            // found by fromCode.
            this.code = (byte) code;
        }

        @Nullable
        public static WifiAckCode fromCode(int code) {
            for (WifiAckCode status : ALL) {
                if (status.code == code) {
                    return status;
                }
            }
            return null;
        }

        public byte getCode() {
            return code;
        }

        public boolean isOk() {
            return this == OK;
        }
    }

    /**
     * Wifi Security class.
     */
    enum WifiSecurity {

        /**
         * These map to 0, 1 and 2, and any other security code makes fromCode return null.
         * WifiNetwork.getSecurity is declared non-null, so an implementation must pick one of
         * these itself.
         */
        OPEN(0), WEP(1), WPA(2),

        ;

        @NonNull
        private static final WifiSecurity[] ALL = values();

        private final byte code;

        WifiSecurity(int code) {
            this.code = (byte) code;
        }

        @Nullable
        public static WifiSecurity fromCode(int code) {
            for (WifiSecurity error : ALL) {
                if (error.code == code) {
                    return error;
                }
            }
            return null;
        }

        public byte getCode() {
            return code;
        }

        public boolean isOpen() {
            return this == OPEN;
        }

        public boolean isWep() {
            return this == WEP;
        }

        public boolean isWpa() {
            return this == WPA;
        }
    }

    /**
     * WiFi Error Codes.
     */
    enum WifiErrorCode {
        /**
         * Codes 4 and 6 have no constant, so fromCode returns null for them.
         */
        DECODING_ERROR(5), FAILED(3), NOT_FOUND(2), NOT_SCANNING(1), OK(0), OUT_OF_SEQUENCE(7),

        ;

        @NonNull
        public static final WifiErrorCode[] ALL = values();

        private final byte code;

        WifiErrorCode(int code) {
            this.code = (byte) code;
        }

        @Nullable
        public static WifiErrorCode fromCode(int code) {
            for (WifiErrorCode error : ALL) {
                if (error.code == code) {
                    return error;
                }
            }
            return null;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * WiFi Connect status codes
     */
    enum WifiScanResult {
        /**
         * This shares codes 0 to 3 with WifiErrorCode but is a separate type. WifiErrorCode values
         * 5 and 7 have no counterpart here.
         */
        FAILED(3), NOT_FOUND(2), NOT_SCANNING(1), OK(0),

        ;

        @NonNull
        public static final WifiScanResult[] ALL = values();

        private final byte code;

        WifiScanResult(int code) {
            this.code = (byte) code;
        }

        @Nullable
        public static WifiScanResult fromCode(int code) {
            for (WifiScanResult error : ALL) {
                if (error.code == code) {
                    return error;
                }
            }
            return null;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * Information about a network.
     */
    interface WifiNetwork {
        /**
         * SSID.
         * @return SSID
         */
        @NonNull
        String getSsid();

        /**
         * Signal strength.
         * @return Signal strength
         */
        int getSignalStrength();

        /**
         * Returns true if currently connected to the network.
         *
         * @return Current connected network flag
         */
        boolean isConnected();

        /**
         * Returns true if the network is available.
         *
         * @return Network visibility flag
         */
        boolean isAvailable();

        /**
         * Returns true if the network is hidden.
         *
         * @return Network hidden flag
         */
        boolean isHidden();

        /**
         * Returns the security rule.
         *
         * @return Security rule
         */
        @NonNull
        WifiSecurity getSecurity();

        /**
         * Returns true if the network is in the saved networks list.
         *
         * @return Saved network flag
         */
        boolean isSaved();

        /**
         * Returns the unique ID of the network.
         *
         * @return ID of the network
         */
        int getId();

        /**
         * Returns the bytes of the mac address of the network.
         *
         * @return Bytes of the mac address of the network
         */
        byte[] getMacAddress();
    }

    /**
     * Listener for getting network add messages.
     */
    interface WifiListener {

        /**
         * Notifies that an ACK has been received.
         * @param ack Ack that has been received
         */
        void onAckReceived(@NonNull WifiAckCode ack);

        /**
         * Notifies that an method has been called.
         * @param opStatus Op that has been invoked
         */
        void onOpResult(@NonNull WifiOpStatus opStatus);

        /**
         * Notifies that scanning for Wi-Fi networks has been invoked.
         * @param status Current status of the scanner
         */
        void onScanStatus(@NonNull WifiScanStatus status);

        /**
         * Notifies that the scanner state has changed.
         * @param scanning True if the scanner has been turned on
         */
        void onScanStateChanged(boolean scanning);

        /**
         * Notifies that a new network has been found while scanning.
         * @param network New network
         */
        void onNetworkAdded(@NonNull WifiNetwork network);

        /**
         * Notifies that network addition/update has finished with success or failure.
         *
         * @param errorCode Error code of the operation
         * @param failedNetworkSSID SSID of the failed network
         * @param errorMessage Message of the failure
         */
        void onNetworkResult(
                int errorCode, @NonNull String failedNetworkSSID, @NonNull WifiErrorCode errorMessage);

        /**
         * Result of the Connect to Network request.
         *
         * @param network The network that the connection request was attempted
         * @param result Result of the Connect operation
         */
        void onConnectResult(@NonNull WifiNetwork network, @NonNull WifiScanResult result);

        /**
         * Error connecting to the network.
         *
         * @param network The network that the connection request was attempted
         * @param errorCode Error code received from Connect operation
         */
        void onConnectError(@NonNull WifiNetwork network, @NonNull WifiErrorCode errorCode);
    }

    /**
     * Scanning statuses.
     */
    interface WifiScanStatus {

        /**
         * Indicates scanning state.
         * @return Is currently scanning
         */
        boolean isScanning();

        /**
         * Returns current scanning progress.
         * @return Progress of the scan
         */
        int getProgress();

        /**
         * Returns number of networks found so far.
         * @return Number of networks found
         */
        int getFoundCount();

        /**
         * Returns current SSID being scanned.
         * @return SSID being scanned
         */
        @Nullable
        String getCurrentSsid();

        /**
         * Current state of the scan process.
         * @return Scanning state
         */
        int getState();

        /**
         * Indicates full completion of the scan.
         * @return Full completion of the scan
         */
        boolean isComplete();
    }

    /**
     * Retrieves a map of networks found so far.
     * @return Map of all found networks
     */
    @NonNull
    Map<Integer, WifiNetwork> getNetworks();

    /**
     * Retrieves last scanning progress, if it has been invoked.
     * @return Last scanning progress
     */
    @Nullable
    WifiScanStatus getScanStatus();

    /**
     * Add a listener.
     *
     * @param listener Listener to add
     */
    void addListener(@NonNull WifiListener listener);

    /**
     * Removes a listener.
     *
     * @param listener Listener to remove
     */
    void removeListener(@NonNull WifiListener listener);

    /**
     * Enables or disables Wifi on the target.
     *
     * @param enabled - A boolean to signal the required state
     * @return True if the request is issued; false otherwise.
     */
    boolean setEnabled(boolean enabled);

    /**
     * Starts Wifi network scanning in the target. Listen for events using {@link
     * WifiListener} interface, use {@link WifiControl#stopScan()} to stop scanning.
     *
     * @return True if the request is issues; false otherwise.
     */
    boolean startScan();

    /**
     * Cancels Wifi network scanning in the target.
     *
     * @return True if the request is issues; false otherwise.
     */
    boolean stopScan();

    /**
     * Sends the Wi-Fi stop-scan request to the target.
     *
     * @return Result of the request
     */
    boolean isScanning();

    /**
     * Adds a network given using SSID and password.
     *
     * @param id Unique id of the network
     * @param ssid SSID of the network
     * @param password Password of the network
     * @return True if operation was accepted
     */
    boolean addNetwork(int id, @NonNull String ssid, @NonNull String password);

    /**
     * Issues a connect command.
     *
     * @param network Network to connect
     * @return True if operation was accepted
     */
    boolean connect(@NonNull WifiNetwork network);

    /**
     * Adds a network given on the {@link WifiNetwork} record and connects to it.
     *
     * @param network Network to add and connect
     * @param password Password for the network
     * @return True if operation was accepted
     */
    boolean connectWithPassword(@NonNull WifiNetwork network, @NonNull String password);
}
