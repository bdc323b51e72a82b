/*
 * Hands out the process's BluetoothAdapterApi. That is a platform-backed adapter cached on the
 * first successful lookup, a custom one installed through setAdapter, or, when the device has no
 * Bluetooth adapter, a shared no-op implementation whose methods report off, empty, false or null.
 * Returning the no-op object means callers never need a null check. Because that result is not
 * cached, each getAdapter call retries the platform lookup.
 */
package app.ble.queue.adapter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.discovery.DiscoveryResult.DiscoveryStatus;

import java.util.HashSet;
import java.util.Set;

public class BluetoothAdapterFactory {
    private static final @NonNull String TAG = "BluetoothAdapterFactory";
    /**
     * Scanner handed out by the no-op adapter: discovery always reports HARDWARE_NOT_SUPPORTED,
     * and stopDiscovery and close do nothing.
     */
    private static final @NonNull GattConnection NULL_GATT_CONNECTION = new GattConnection() {
        @Override
        public void stopDiscovery() {

        }

        @NonNull
        @Override
        public DiscoveryStatus startDiscovery() {
            return DiscoveryStatus.HARDWARE_NOT_SUPPORTED;
        }

        @Override
        public void close() {

        }
    };

    private static final BluetoothAdapterApi NULL_ADAPTER = new BluetoothAdapterApi() {
        @Override
        public int getState() {
            return 0;
        }

        @NonNull
        @Override
        public Set<WriteRequest> getBondedDevices() {
            return new HashSet<>();
        }

        @Override
        public boolean disable() {
            return false;
        }

        @Nullable
        @Override
        public GattServerLifecycle getBluetoothLeAdvertiser(@NonNull AdvertiserCallback callback) {
            return null;
        }

        @NonNull
        @Override
        public WriteRequest getRemoteDevice(@NonNull String macAddress) {
            return new StubBluetoothDevice(macAddress);
        }

        @Override
        public boolean isLocationServiceEnabled(@NonNull Context context) {
            return false;
        }

        @Override
        public boolean enable() {
            return false;
        }

        @Nullable
        @Override
        public String getName() {
            return null;
        }

        @Override
        public boolean setName(@NonNull String name) {
            return false;
        }

        @NonNull
        @Override
        public GattConnection createScanner(@NonNull Context context, @NonNull ScanResultListener callback) {
            return NULL_GATT_CONNECTION;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Nullable
        @Override
        public GattTransport openGattServer(@NonNull Context context, @NonNull GattServerListener gattListener) {
            return null;
        }

        @Override
        public int getBluetoothHardwareStatus(@NonNull Context context) {
            return 0;
        }

        @NonNull
        @Override
        public Set<WriteRequest> getConnectedGattDevices(@NonNull Context context) {
            return new HashSet<>();
        }
    };

    /**
     * Null until the first successful platform lookup or a setAdapter call; once non-null it is
     * returned as is, including a custom adapter.
     */
    private static @Nullable BluetoothAdapterApi adapter = null;

    public static @NonNull BluetoothAdapterApi getAdapter() {
        if (adapter != null) {
            return adapter;
        }

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Not cached, so a later getAdapter call looks up the platform adapter again instead of
        // staying on NULL_ADAPTER.
        if (bluetoothAdapter == null) {
            Log2.error(TAG, "getDefaultAdapter no android.bluetooth.BluetoothAdapter");
            return NULL_ADAPTER;
        } else {
            Log2.verbose(TAG, "getDefaultAdapter creating android.bluetooth.BluetoothAdapter");
            adapter = new AndroidBluetoothAdapter(bluetoothAdapter);
            return adapter;
        }
    }

    /**
     * Sets a custom adapter; null makes the next getAdapter() create the default one again
     *
     * @param adapter the adapter to use
     */
    public static void setAdapter(@Nullable BluetoothAdapterApi adapter) {
        Log2.verbose(TAG, "setBluetoothAdapterCustom", adapter);
        // A custom adapter also changes what AndroidBluetoothAdapter.getBluetoothHardwareStatus
        // reports, since that method reads isEnabled through getAdapter.
        BluetoothAdapterFactory.adapter = adapter;
    }
}
