/*
 * Implements BluetoothAdapterApi over a platform BluetoothAdapter. Most calls catch a platform
 * exception, log it and return a fallback (false, null, an empty set, 255 or a stub device), so
 * the exception does not reach the caller. Bonded and connected devices are each wrapped in
 * AndroidBluetoothDevice, and the advertiser, scanner and GATT server objects come from the app's
 * own wrapper classes. getBluetoothHardwareStatus reads the enabled state back through
 * BluetoothAdapterFactory, so it follows whichever adapter that factory currently hands out.
 */
package app.ble.queue.adapter;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import app.log.Log2;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AndroidBluetoothAdapter implements BluetoothAdapterApi {

    private static final @NonNull String TAG = "BluetoothAdapterAndroid";
    /**
     * The platform adapter that every call delegates to; it is set once, at construction.
     */
    private final @NonNull
    BluetoothAdapter adapter;

    AndroidBluetoothAdapter(@NonNull BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getState() {
        try {
            // Any exception from the platform call or from the state conversion yields 255 instead
            // of propagating.
            return BluetoothState.fromPlatform(adapter.getState());
        } catch (Exception e) {
            Log2.error(TAG, "getState Exception", e);
            e.printStackTrace();
            return 255;
        }
    }

    @Override
    public @NonNull
    Set<WriteRequest> getBondedDevices() {
        try {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            // A null set from the platform is treated as no bonded devices, so every path returns
            // a non-null set.
            if (bondedDevices == null) {
                return new HashSet<>();
            }

            Set<WriteRequest> outDevices = new HashSet<>();
            // Each platform device is wrapped, so callers only ever see the WriteRequest
            // interface.
            for (BluetoothDevice device : bondedDevices) {
                outDevices.add(new AndroidBluetoothDevice(device));
            }
            return outDevices;
        } catch (Exception e) {
            Log2.error(TAG, "getBondedDevices Exception", e);
            e.printStackTrace();
            return new HashSet<>();
        }
    }

    @RequiresPermission(anyOf = {Manifest.permission.BLUETOOTH_ADMIN})
    @Override
    public boolean disable() {
        try {
            return adapter.disable();
        } catch (Exception e) {
            Log2.error(TAG, "disable Exception", e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public @Nullable
    GattServerLifecycle getBluetoothLeAdvertiser(@NonNull AdvertiserCallback callback) {
        try {
            final BluetoothLeAdvertiser rawBleAdvertiser = adapter.getBluetoothLeAdvertiser();
            // A null platform advertiser is returned as null rather than wrapped, so callers must
            // check the result before advertising.
            if (rawBleAdvertiser == null) {
                Log2.error(TAG, "getBluetoothLeAdvertiser no rawBluetoothLeAdvertiser");
                return null;
            }
            return new BleAdvertiser(rawBleAdvertiser, callback);
        } catch (Exception e) {
            Log2.error(TAG, "getBluetoothLeAdvertiser Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    @Override
    public WriteRequest getRemoteDevice(@NonNull String remoteMacAddr) {
        try {
            final BluetoothDevice rawBluetoothDevice = adapter.getRemoteDevice(remoteMacAddr);
            // Whether the lookup returns null or throws, for example the IllegalArgumentException
            // the platform raises for a malformed address, the caller still gets a non-null
            // StubBluetoothDevice carrying the requested address.
            if (rawBluetoothDevice == null) {
                Log2.error(TAG, "createBluetoothDevice getRemoteDevice FAILED");
                return new StubBluetoothDevice(remoteMacAddr);
            }
            return new AndroidBluetoothDevice(rawBluetoothDevice);
        } catch (Exception e) {
            Log2.error(TAG, "getRemoteDevice Exception", e);
            e.printStackTrace();
            return new StubBluetoothDevice(remoteMacAddr);
        }
    }

    @Override
    public boolean isLocationServiceEnabled(@NonNull Context context) {
        // Returns true if either the GPS or the network location provider is on. Each provider is
        // checked in its own try, so an exception from the GPS check still lets the network check
        // run. For example, GPS off and network on gives true, and a missing LocationManager gives
        // false.
        LocationManager gpsService = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (gpsService == null) {
            Log2.error(TAG, "isLocationServiceForBtleOk no LocationManager");
            return false;
        }
        // do we have GPS anywhere and is it on
        try {
            if (gpsService.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        } catch (Exception e) {
            Log2.error(TAG, "isLocationServiceForBtleOk Exception (GPS)", e);
            e.printStackTrace();
        }
        // do we have network anywhere and is it on
        try {
            if (gpsService.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return true;
            }
        } catch (Exception e) {
            Log2.error(TAG, "isLocationServiceForBtleOk Exception (NETWORK)", e);
            e.printStackTrace();
        }
        return false;
    }

    @RequiresPermission(anyOf = {Manifest.permission.BLUETOOTH_ADMIN})
    @Override
    public boolean enable() {
        try {
            return adapter.enable();
        } catch (Exception e) {
            Log2.error(TAG, "enable Exception", e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public @Nullable
    String getName() {
        try {
            return adapter.getName();
        } catch (Exception e) {
            Log2.error(TAG, "getName Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @RequiresPermission(anyOf = {Manifest.permission.BLUETOOTH_ADMIN})
    @Override
    public boolean setName(@NonNull String name) {
        try {
            return adapter.setName(name);
        } catch (Exception e) {
            Log2.error(TAG, "setName Exception", e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public @NonNull
    GattConnection createScanner(@NonNull Context context, @NonNull ScanResultListener callback) {
        // This call has no try around it, so an exception from BleScanner.create reaches the
        // caller.
        return BleScanner.create(context, callback);
    }

    @Override
    public boolean isEnabled() {
        try {
            return adapter.isEnabled();
        } catch (Exception e) {
            Log2.error(TAG, "isEnabled Exception", e);
            e.printStackTrace();
            return false;
        }
    }

    @Nullable
    @Override
    public GattTransport openGattServer(@NonNull Context context, @NonNull GattServerListener gattListener) {
        try {
            // A failure while constructing AndroidGattServer is logged and reported as null, the
            // interface's result for a server that could not be opened.
            return new AndroidGattServer(context, gattListener);
        } catch (Exception e) {
            Log2.error(TAG, "openGattServer Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    // 1: on, 2: off, 3: no BLE feature or error
    @Override
    public int getBluetoothHardwareStatus(@NonNull Context context) {
        // Checks the BLE system feature first, then the enabled state through the factory's
        // current adapter rather than this instance. For example, feature present and adapter
        // disabled gives 2; feature absent, or any exception, gives 3.
        try {
            final PackageManager pm = context.getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                if (BluetoothAdapterFactory.getAdapter().isEnabled()) {
                    return 1;
                } else {
                    return 2;
                }
            }
        } catch (Exception e) {
            Log2.error(TAG, "getBluetoothHardwareStatus Exception", e);
        }
        return 3;
    }

    @NonNull
    @Override
    public Set<WriteRequest> getConnectedGattDevices(@NonNull Context context) {
        // Returns early when Bluetooth is off or isEnabled failed, so BluetoothManager is only
        // queried while the adapter reports enabled.
        if (!isEnabled()) {
            return new HashSet<>();
        }

        final BluetoothManager btManager = getBluetoothManager(context);
        if (btManager == null) {
            Log2.error(TAG, "getConnectedGattDevices no btManager");
            return new HashSet<>();
        }

        // Unlike most queries here, this call has no try around it, so an exception from
        // getConnectedDevices reaches the caller.
        final List<BluetoothDevice> devices = btManager.getConnectedDevices(BluetoothProfile.GATT);
        if (devices == null) {
            return new HashSet<>();
        }

        Set<WriteRequest> outDevices = new HashSet<>();
        for (BluetoothDevice device : devices) {
            outDevices.add(new AndroidBluetoothDevice(device));
        }
        return outDevices;
    }

    private @Nullable BluetoothManager getBluetoothManager(@NonNull Context context) {
        // getSystemService can return null when the system has no Bluetooth service; the caller
        // checks for that.
        final String service = Context.BLUETOOTH_SERVICE;
        return (BluetoothManager) context.getSystemService(service);
    }
}
