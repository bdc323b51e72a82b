/*
 * Runs Bluetooth LE discovery through the platform BluetoothLeScanner and turns each usable
 * advertisement into an onDeviceFound call on the ScanResultListener given at construction.
 * create() picks one of three nested implementations by SDK level. Each startDiscovery checks the
 * adapter before registering its ScanCallback; on SDK 23 and later it also checks the location
 * permission and the location service. stopDiscovery passes the same callback instance that
 * startDiscovery registered, which is how the platform matches a scan to stop. Advertisements with
 * a recognised service UUID are parsed by ServiceUuidParser; other named devices may still be
 * reported through notifyNameOnly.
 */
package app.ble.queue.adapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util.PermissionHelper;
import app.discovery.DiscoveryResult;
import hardware.connector.DeviceConstants.DeviceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Delegator for scanning for peripherals using SDK-specific APIs.
 */
abstract class BleScanner implements GattConnection {
    /**
     * Read only through getContext(), for the permission and location-service checks in the SDK 23
     * and SDK 26 startDiscovery paths.
     */
    @NonNull
    private final Context context;

    /**
     * Receives every device report; the scan callbacks and notifyNameOnly reach it through
     * getCallback().
     */
    @NonNull
    private final ScanResultListener callback;

    /**
     * Base log tag, used directly by getAdapter and notifyNameOnly; each implementation appends
     * its own suffix to it.
     */
    @NonNull
    private static final String TAG = "BluetoothLeScannerAndroid";

    /**
     * Creates a SDK-specific delegate scanner.
     */
    @NonNull
    public static BleScanner create(
            @NonNull final Context context,
            @NonNull final ScanResultListener callback) {
        // Tested from newest to oldest so each device gets the newest implementation it supports;
        // for example SDK_INT 24 fails the first test and passes the second, giving Sdk23Scanner,
        // while SDK_INT 22 falls through to Sdk21Scanner.
        if (Build.VERSION.SDK_INT >= 26) {
            return new Sdk26Scanner(context, callback);
        } else if (Build.VERSION.SDK_INT >= 23) {
            return new Sdk23Scanner(context, callback);
        } else {
            return new Sdk21Scanner(context, callback);
        }
    }

    /**
     * Runs two scans at once, one with no filters and one with the filters from buildScanFilters,
     * and both feed handleScanResult; an advertisement that matches a filter can therefore arrive
     * once through each callback.
     */
    private static class Sdk26Scanner
            extends BleScanner {

        /** Tag for easier logging. */
        @NonNull
        private static final String TAG26 = TAG + ".Sdk26";

        /**
         * Receives all scan results, without filters.
         */
        @NonNull
        private final ScanCallback unfilteredCallback = new ScanCallback() {
            @Override
            public void onScanResult(final int callbackType, final ScanResult rxResult) {
                // The hint only labels log lines; both callbacks share the same handling.
                handleScanResult(callbackType, rxResult, "NoFilter");
            }

            @Override
            public void onScanFailed(final int errorCode) {
                // Stops both scans through stopDiscovery() and starts them again through
                // startDiscovery(). The status of the restart is discarded, so a failed
                // restart shows only in the log. Other error codes are logged and nothing retries.
                if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                    Log2.info(TAG26, "onScanFailed", errorName(errorCode), "restarting");
                    stopDiscovery();
                    startDiscovery();
                } else {
                    Log2.error(TAG26, "onScanFailed", errorName(errorCode));
                }
            }
        };

        /**
         * Receives the scan results that match the service UUID filters.
         */
        @NonNull
        private final ScanCallback filteredCallback = new ScanCallback() {
            // Results here get exactly the same handling as unfiltered ones; only the log hint
            // differs.
            @Override
            public void onScanResult(final int callbackType, final ScanResult rxResult) {
                handleScanResult(callbackType, rxResult, "WithFilter");
            }

            @Override
            public void onScanFailed(final int errorCode) {
            }
        };

        /**
         * Handles a scan result from either callback; the hint tells which one delivered it.
         */
        private void handleScanResult(int callbackType, @Nullable final ScanResult rxResult, @NonNull String hint) {
            // The checks run in a fixed order, and any missing result, record, name or device ends
            // the call with nothing reported, so a device that advertises no name is never passed
            // on.
            if (rxResult == null) {
                Log2.error(TAG26, "onScanResult no result", hint);
                return;
            }

            ScanRecord scanRecord = rxResult.getScanRecord();
            if (scanRecord == null) {
                Log2.error(TAG26, "onScanResult no scanRecord", rxResult, hint);
                return;
            }

            // A missing advertised name returns silently, unlike the other missing fields, which
            // are logged.
            String advName = scanRecord.getDeviceName();
            if (advName == null) {
                return;
            }

            BluetoothDevice device = rxResult.getDevice();
            if (device == null) {
                Log2.error(TAG26, "onScanResult no device", rxResult, hint);
                return;
            }

            final int rssi = rxResult.getRssi();

            // Without a service UUID list, the name alone may still identify the device through
            // notifyNameOnly, which reports it with null advertisement data.
            List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
            if (serviceUuids == null) {
                Log2.verbose(TAG26, "onScanResult no serviceUuids", rxResult, hint);
                notifyNameOnly(getCallback(), device, advName, rssi);
                return;
            }

            // A null type means none of the advertised UUIDs was recognised; the same name-only
            // fallback then applies.
            DeviceType deviceType = ServiceUuidParser.findServiceTypeFromUuids(serviceUuids);
            if (deviceType == null) {
                notifyNameOnly(getCallback(), device, advName, rssi);
                return;
            }

            // advData stays null when the record has no raw bytes, and the device is still
            // reported, just with null data.
            BtleAdvData advData = null;
            final byte[] scanRecordBytes = scanRecord.getBytes();
            if (scanRecordBytes != null) {
                advData = ServiceUuidParser.parseServiceData(deviceType, scanRecordBytes);
            }

            // Only the full parse path reaches this check; the name-only reports above return
            // before it, so they are sent whatever the callback type is. The settings built in
            // startDiscovery leave the callback type at its platform default of all matches.
            if (callbackType != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                Log2.error(TAG26, "onScanResult unexpected callbackType", callbackType, hint);
                return;
            }

            Log2.verbose(TAG26, "onScanResult ALL_MATCHES", advName, rssi, hint);

            // The listener's first parameter is typed WriteRequest, and the wrapped device is
            // passed in that role.
            AndroidBluetoothDevice bleDevice = new AndroidBluetoothDevice(device);
            getCallback().onDeviceFound(bleDevice, deviceType, advName, rssi, advData);
        }

        /**
         * Returns the first failing check as a status: no adapter or adapter off gives
         * HARDWARE_NOT_ENABLED, no location permission gives INSUFFICIENT_PERMISSIONS, location
         * service off gives LOCATION_SERVICES_DISABLED, and no scanner or an exception from
         * startScan gives FAILED; SUCCESS only after both startScan calls return.
         */
        @Override
        @NonNull
        public DiscoveryResult.DiscoveryStatus startDiscovery() {
            Log2.info(TAG26, "startDiscovery");

            // A null adapter, including one whose lookup threw inside getAdapter, is reported the
            // same way as a disabled adapter.
            BluetoothAdapter btAdapter = getAdapter();
            if (btAdapter == null) {
                Log2.error(TAG26, "startDiscovery no btAdapter");
                return DiscoveryResult.DiscoveryStatus.HARDWARE_NOT_ENABLED;
            }

            if (!btAdapter.isEnabled()) {
                Log2.warn(TAG26, "startDiscovery not enabled");
                return DiscoveryResult.DiscoveryStatus.HARDWARE_NOT_ENABLED;
            }

            // create() picks this class only when SDK_INT is at least 26, so the else branch is
            // not reached through create().
            if (Build.VERSION.SDK_INT >= 26) {  // Android 8, O, Oreo
                Context ctx = getContext();
                if (!PermissionHelper.hasAnyPermission(ctx, "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION")) {
                    Log2.error(TAG26, "startDiscovery insufficient permissions");
                    return DiscoveryResult.DiscoveryStatus.INSUFFICIENT_PERMISSIONS;
                }

                // The location service is checked through BluetoothAdapterFactory's adapter, not
                // through the platform btAdapter held here.
                if (!BluetoothAdapterFactory.getAdapter().isLocationServiceEnabled(ctx)) {
                    Log2.error(TAG26, "startDiscovery location services disabled");
                    return DiscoveryResult.DiscoveryStatus.LOCATION_SERVICES_DISABLED;
                }

                // Balanced scan mode; the same settings object is shared by both scans.
                final ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                final ScanSettings scanSettings = scanSettingsBuilder.build();

                BluetoothLeScanner btScanner = btAdapter.getBluetoothLeScanner();
                if (btScanner == null) {
                    Log2.error(TAG26, "startDiscovery no scanner");
                    return DiscoveryResult.DiscoveryStatus.FAILED;
                }

                // An exception from the second startScan leaves the unfiltered scan registered
                // while FAILED is returned; stopDiscovery stops both callbacks in either case.
                try {
                    // one scan without filters, one with the service UUID filters
                    btScanner.startScan(new ArrayList<>(), scanSettings, unfilteredCallback);
                    btScanner.startScan(buildScanFilters(), scanSettings, filteredCallback);
                    return DiscoveryResult.DiscoveryStatus.SUCCESS;
                } catch (Exception ex) {
                    Log2.error(TAG26, "startDiscovery Exception", ex);
                    ex.printStackTrace();
                }
            } else {
                Log2.reportAssertion("SDK="+Build.VERSION.SDK_INT);
            }

            // Reached after a caught exception or from the SDK branch that create() does not use.
            return DiscoveryResult.DiscoveryStatus.FAILED;
        }

        /**
         * Returns with only a log when no adapter or scanner is available.
         */
        @Override
        public void stopDiscovery() {
            Log2.info(TAG26, "stopDiscovery");

            BluetoothAdapter btAdapter = getAdapter();
            if (btAdapter == null) {
                Log2.error(TAG26, "stopDiscovery no btAdapter");
                return;
            }

            if (Build.VERSION.SDK_INT >= 26) {  // Android 8, O, Oreo
                BluetoothLeScanner btScanner = btAdapter.getBluetoothLeScanner();
                if (btScanner == null) {
                    Log2.error(TAG26, "stopDiscovery no scanner");
                    return;
                }

                try {
                    btScanner.stopScan(unfilteredCallback);
                } catch (Exception ex) {
                    Log2.error(TAG26, "stopDiscovery Exception", ex);
                    ex.printStackTrace();
                }

                // Kept in its own try so an exception while stopping the unfiltered scan still
                // lets the filtered scan be stopped.
                try {
                    btScanner.stopScan(filteredCallback);
                } catch (Exception ex) {
                    Log2.error(TAG26, "stopDiscovery Exception", ex);
                    ex.printStackTrace();
                }
            } else {
                Log2.reportAssertion("SDK="+Build.VERSION.SDK_INT);
            }
        }

        /** Constructor. */
        private Sdk26Scanner(@NonNull final Context context, @NonNull final ScanResultListener callback) {
            super(context, callback);
        }
    }

    /**
     * Runs a single unfiltered scan; every advertisement goes through scanCallback, with the same
     * checks in the same order as Sdk26Scanner.handleScanResult.
     */
    private static class Sdk23Scanner
            extends BleScanner {

        /** Tag for easier logging. */
        @NonNull
        private static final String TAG23 = TAG + ".Sdk23";

        /**
         * Kept in a field so stopDiscovery can pass the same instance that startDiscovery
         * registered.
         */
        @NonNull
        private final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(final int callbackType, final ScanResult rxResult) {
                if (rxResult == null) {
                    Log2.error(TAG23, "onScanResult result null");
                    return;
                }

                ScanRecord scanRecord = rxResult.getScanRecord();
                if (scanRecord == null) {
                    Log2.error(TAG23, "onScanResult scanRecord null", rxResult);
                    return;
                }

                // No advertised name: dropped without a log.
                String advName = scanRecord.getDeviceName();
                if (advName == null) {
                    return;
                }

                BluetoothDevice device = rxResult.getDevice();
                if (device == null) {
                    Log2.error(TAG23, "onScanResult Device null", rxResult);
                    return;
                }

                final int rssi = rxResult.getRssi();

                List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
                if (serviceUuids == null) {
                    Log2.verbose(TAG23, "onScanResult ServiceUuids null", rxResult);
                    notifyNameOnly(getCallback(), device, advName, rssi);
                    return;
                }

                DeviceType deviceType = ServiceUuidParser.findServiceTypeFromUuids(serviceUuids);
                if (deviceType == null) {
                    notifyNameOnly(getCallback(), device, advName, rssi);
                    return;
                }

                BtleAdvData advData = null;
                final byte[] scanRecordBytes = scanRecord.getBytes();
                if (scanRecordBytes != null) {
                    advData = ServiceUuidParser.parseServiceData(deviceType, scanRecordBytes);
                }

                // The name-only reports above skip this check.
                if (callbackType != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                    Log2.error(TAG23, "onScanResult unexpected callbackType", callbackType);
                    return;
                }

                Log2.verbose(TAG23, "onScanResult ALL_MATCHES", advName, rssi);

                AndroidBluetoothDevice bleDevice = new AndroidBluetoothDevice(device);
                getCallback().onDeviceFound(bleDevice, deviceType, advName, rssi, advData);
            }

            @Override
            public void onScanFailed(final int errorCode) {
                // The restart stops and re-registers this same scanCallback; the status from
                // startDiscovery is discarded, so a failed restart shows only in the log.
                if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                    Log2.info(TAG23, "onScanFailed", errorName(errorCode), "restarting");
                    stopDiscovery();
                    startDiscovery();
                } else {
                    Log2.error(TAG23, "onScanFailed", errorName(errorCode));
                }
            }
        };

        /**
         * Same checks and status order as the SDK 26 version, with one scan instead of two.
         */
        @Override
        @NonNull
        public DiscoveryResult.DiscoveryStatus startDiscovery() {
            Log2.info(TAG23, "startDiscovery");

            BluetoothAdapter btAdapter = getAdapter();
            if (btAdapter == null) {
                Log2.error(TAG23, "startDiscovery no btAdapter");
                return DiscoveryResult.DiscoveryStatus.HARDWARE_NOT_ENABLED;
            }

            if (!btAdapter.isEnabled()) {
                Log2.warn(TAG23, "startDiscovery not enabled");
                return DiscoveryResult.DiscoveryStatus.HARDWARE_NOT_ENABLED;
            }

            // create() chooses this class only for SDK_INT 23 to 25, so this check always passes
            // when the object comes from create().
            if (Build.VERSION.SDK_INT >= 23) {  // Android 6, M, Marshmallow
                Context ctx = getContext();
                if (!PermissionHelper.hasAnyPermission(ctx, "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION")) {
                    Log2.error(TAG23, "startDiscovery insufficient permissions");
                    return DiscoveryResult.DiscoveryStatus.INSUFFICIENT_PERMISSIONS;
                }

                // As in the SDK 26 path, the location service is checked through
                // BluetoothAdapterFactory's adapter.
                if (!BluetoothAdapterFactory.getAdapter().isLocationServiceEnabled(ctx)) {
                    Log2.error(TAG23, "startDiscovery location services disabled");
                    return DiscoveryResult.DiscoveryStatus.LOCATION_SERVICES_DISABLED;
                }

                final ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                final ScanSettings scanSettings = scanSettingsBuilder.build();

                // no filters: all advertisements are reported
                final List<ScanFilter> scanFilters = new ArrayList<>();

                BluetoothLeScanner btScanner = btAdapter.getBluetoothLeScanner();
                if (btScanner == null) {
                    Log2.error(TAG23, "startDiscovery no scanner");
                    return DiscoveryResult.DiscoveryStatus.FAILED;
                }

                // SUCCESS only means startScan returned without throwing; asynchronous failures
                // arrive later in onScanFailed.
                try {
                    btScanner.startScan(scanFilters, scanSettings, scanCallback);
                    return DiscoveryResult.DiscoveryStatus.SUCCESS;
                } catch (Exception ex) {
                    Log2.error(TAG23, "startDiscovery Exception", ex);
                    ex.printStackTrace();
                }
            } else {
                Log2.reportAssertion("SDK="+Build.VERSION.SDK_INT);
            }

            return DiscoveryResult.DiscoveryStatus.FAILED;
        }

        /**
         * Stops the bluetooth scan.
         */
        @Override
        public void stopDiscovery() {
            Log2.info(TAG23, "stopDiscovery");

            BluetoothAdapter btAdapter = getAdapter();
            if (btAdapter == null) {
                Log2.error(TAG23, "stopDiscovery no btAdapter");
                return;
            }

            if (Build.VERSION.SDK_INT >= 23) {  // Android 6, M, Marshmallow
                BluetoothLeScanner btScanner = btAdapter.getBluetoothLeScanner();
                if (btScanner == null) {
                    Log2.error(TAG23, "stopDiscovery no scanner");
                    return;
                }

                // An exception here is logged and swallowed, so callers get no signal that the
                // scan may still be running.
                try {
                    btScanner.stopScan(scanCallback);
                } catch (Exception ex) {
                    Log2.error(TAG23, "stopDiscovery Exception", ex);
                    ex.printStackTrace();
                }
            } else {
                Log2.reportAssertion("SDK="+Build.VERSION.SDK_INT);
            }
        }

        /** Constructor. */
        private Sdk23Scanner(@NonNull final Context context, @NonNull final ScanResultListener callback) {
            super(context, callback);
        }
    }

    /**
     * Used below SDK 23. Unlike the other two implementations it checks neither location
     * permission nor location service, so its startDiscovery never returns
     * INSUFFICIENT_PERMISSIONS or LOCATION_SERVICES_DISABLED.
     */
    private static class Sdk21Scanner
            extends BleScanner {

        /** Tag for easier logging. */
        @NonNull
        private static final String TAG21 = TAG + ".Sdk21";

        @NonNull
        private final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(final int callbackType, final ScanResult rxResult) {
                if (rxResult == null) {
                    Log2.error(TAG21, "onScanResult result null");
                    return;
                }

                ScanRecord scanRecord = rxResult.getScanRecord();
                if (scanRecord == null) {
                    Log2.error(TAG21, "onScanResult no scanRecord", rxResult);
                    return;
                }

                String advName = scanRecord.getDeviceName();
                if (advName == null) {
                    return;
                }

                BluetoothDevice device = rxResult.getDevice();
                if (device == null) {
                    Log2.error(TAG21, "onScanResult no device", rxResult);
                    return;
                }

                final int rssi = rxResult.getRssi();
                // The listener is read once into a local and used for both the name-only and the
                // full report paths.
                ScanResultListener listener = getCallback();

                List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
                if (serviceUuids == null) {
                    Log2.verbose(TAG21, "onScanResult no serviceUuids", rxResult);
                    notifyNameOnly(listener, device, advName, rssi);
                    return;
                }

                DeviceType deviceType = ServiceUuidParser.findServiceTypeFromUuids(serviceUuids);
                if (deviceType == null) {
                    notifyNameOnly(listener, device, advName, rssi);
                    return;
                }

                BtleAdvData advData = null;
                final byte[] scanRecordBytes = scanRecord.getBytes();
                if (scanRecordBytes != null) {
                    advData = ServiceUuidParser.parseServiceData(deviceType, scanRecordBytes);
                }

                if (callbackType != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                    Log2.error(TAG21, "onScanResult unexpected callbackType", callbackType);
                    return;
                }

                Log2.verbose(TAG21, "onScanResult ALL_MATCHES", advName, rssi);

                AndroidBluetoothDevice bleDevice = new AndroidBluetoothDevice(device);
                listener.onDeviceFound(bleDevice, deviceType, advName, rssi, advData);
            }

            @Override
            public void onScanFailed(final int errorCode) {
                // Same restart on ALREADY_STARTED as the other implementations.
                if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                    Log2.info(TAG21, "onScanFailed", errorName(errorCode), "restarting");
                    stopDiscovery();
                    startDiscovery();
                } else {
                    Log2.error(TAG21, "onScanFailed", errorName(errorCode));
                }
            }
        };

        /**
         * Only adapter presence, adapter state and scanner availability are checked before
         * startScan.
         */
        @Override
        @NonNull
        public DiscoveryResult.DiscoveryStatus startDiscovery() {
            Log2.info(TAG21, "startDiscovery");

            BluetoothAdapter btAdapter = getAdapter();
            if (btAdapter == null) {
                Log2.error(TAG21, "startDiscovery no btAdapter");
                return DiscoveryResult.DiscoveryStatus.HARDWARE_NOT_ENABLED;
            }

            if (!btAdapter.isEnabled()) {
                Log2.warn(TAG21, "startDiscovery not enabled");
                return DiscoveryResult.DiscoveryStatus.HARDWARE_NOT_ENABLED;
            }

            // no filters: all advertisements are reported
            final List<ScanFilter> scanFilters = new ArrayList<>();

            final ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            final ScanSettings scanSettings = scanSettingsBuilder.build();

            BluetoothLeScanner btScanner = btAdapter.getBluetoothLeScanner();
            if (btScanner == null) {
                Log2.error(TAG21, "startDiscovery no scanner");
                return DiscoveryResult.DiscoveryStatus.FAILED;
            }

            try {
                btScanner.startScan(scanFilters, scanSettings, scanCallback);
                return DiscoveryResult.DiscoveryStatus.SUCCESS;
            } catch (Exception ex) {
                Log2.error(TAG21, "startDiscovery Exception", ex);
                ex.printStackTrace();
            }

            return DiscoveryResult.DiscoveryStatus.FAILED;
        }

        /**
         * Stops the bluetooth scan.
         */
        @Override
        public void stopDiscovery() {
            // No SDK guard here, unlike the other two stopDiscovery methods.
            Log2.info(TAG21, "stopDiscovery");

            BluetoothAdapter btAdapter = getAdapter();
            if (btAdapter == null) {
                Log2.error(TAG21, "stopDiscovery no btAdapter");
                return;
            }

            BluetoothLeScanner btScanner = btAdapter.getBluetoothLeScanner();
            if (btScanner == null) {
                Log2.error(TAG21, "stopDiscovery no scanner");
                return;
            }

            try {
                btScanner.stopScan(scanCallback);
            } catch (Exception ex) {
                Log2.error(TAG21, "stopDiscovery Exception", ex);
                ex.printStackTrace();
            }
        }

        /** Constructor. */
        private Sdk21Scanner(@NonNull final Context context, @NonNull final ScanResultListener callback) {
            super(context, callback);
        }
    }

    /**
     * Lookup exceptions are logged and turned into null, so every caller handles a failed lookup
     * the same way as a missing adapter.
     */
    @Nullable
    private static BluetoothAdapter getAdapter() {
        try {
            return BluetoothAdapter.getDefaultAdapter();
        } catch (Exception ex) {
            Log2.error(TAG, "getBluetoothAdapter Exception", ex);
            return null;
        }
    }

    /**
     * Maps the four listed ScanCallback failure constants to short log names; any other code, such
     * as 99, gives "UNKNOWN_99".
     */
    @NonNull
    private static String errorName(final int errorCode) {
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return "ALREADY_STARTED";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return "APPLICATION_REGISTRATION_FAILED";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return "INTERNAL_ERROR";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return "FEATURE_UNSUPPORTED";
            default:
                return "UNKNOWN_"+errorCode;
        }
    }

    /**
     * Called only by Sdk26Scanner, for its filtered scan.
     */
    @NonNull
    private static List<ScanFilter> buildScanFilters() {
        // one filter per known service id
        final List<ScanFilter> scanFilters = new ArrayList<>();

        // Only bits set in the mask are compared, which here is the low 16-bit field of the first
        // UUID group; for example, advertised UUIDs 0000ABCD-1111-... and 1234ABCD-0000-... both
        // match a filter whose UUID has ABCD in that place.
        final ParcelUuid ServiceUuidFieldMask = ParcelUuid.fromString("0000FFFF-0000-0000-0000-000000000000");
        // One ScanFilter per id; the platform reports a result that matches any filter in the
        // list.
        for (int serviceId : ServiceTypes.SERVICE_IDS) {
            String serviceUuid = ServiceTypes.toUuidString(serviceId);

            final ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
            scanFilterBuilder.setServiceUuid(ParcelUuid.fromString(serviceUuid), ServiceUuidFieldMask);   // field mask

            ScanFilter scanFilter = scanFilterBuilder.build();
            scanFilters.add(scanFilter);
        }

        return scanFilters;
    }

    /**
     * Reports a device that is known only by its advertised name, without advertisement data.
     */
    private static void notifyNameOnly(
            @NonNull
            final ScanResultListener callback,
            @NonNull
            final BluetoothDevice device,
            @NonNull
            final String name,
            final int rssi
    ) {
        // The advertised name is mapped to a product type; a name it does not recognise gives
        // null, and the device is then dropped without a log.
        final app.sensor.model.DeviceType productType = app.sensor.model.DeviceType.fromDeviceName(name);
        if (productType == null) {
            return;
        }

        // The product type supplies the hardware.connector DeviceType the listener expects; the
        // two DeviceType classes are distinct types.
        final DeviceType sensorType = productType.getSensorType();
        Log2.verbose(TAG, "onScanResultNameOnly", name, rssi);
        final AndroidBluetoothDevice bleDevice = new AndroidBluetoothDevice(device);
        final BtleAdvData btleAdvData = null;   // No advData available.
        callback.onDeviceFound(bleDevice, sensorType, name, rssi, btleAdvData);
    }

    /**
     * Gives the nested scanners access to the private listener field.
     */
    @NonNull
    protected ScanResultListener getCallback() {
        return callback;
    }

    @NonNull
    protected Context getContext() {
        return context;
    }

    /**
     * Private, so only classes nested in BleScanner can extend it; create() is the only caller of
     * their constructors.
     */
    private BleScanner(@NonNull final Context context, @NonNull final ScanResultListener callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Nothing to release here; scans are stopped only through stopDiscovery().
     */
    @Override
    public void close() {
    }
}
