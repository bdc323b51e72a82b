package app.ble.queue.adapter;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import java.util.Set;

/**
 * Adapter over the calls to android.bluetooth.BluetoothAdapter.
 */
public interface BluetoothAdapterApi {

    /**
     * The Android implementation returns 255 when the platform call throws. The factory's
     * no-adapter implementation returns 0.
     */
    int getState();

    @NonNull
    Set<WriteRequest> getBondedDevices();

    @RequiresPermission(anyOf = {Manifest.permission.BLUETOOTH_ADMIN})
    boolean disable();

    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    GattServerLifecycle getBluetoothLeAdvertiser(@NonNull AdvertiserCallback callback);

    /**
     * Never null. Implementations return a StubBluetoothDevice for the address when no platform
     * device can be obtained.
     */
    @NonNull
    WriteRequest getRemoteDevice(@NonNull String macAddress);

    boolean isLocationServiceEnabled(@NonNull Context context);

    @RequiresPermission(anyOf = {Manifest.permission.BLUETOOTH_ADMIN})
    boolean enable();

    @Nullable
    String getName();

    @RequiresPermission(anyOf = {Manifest.permission.BLUETOOTH_ADMIN})
    boolean setName(@NonNull String name);

    /**
     * With no adapter, the factory returns a no-op connection that reports HARDWARE_NOT_SUPPORTED.
     */
    @NonNull
    GattConnection createScanner(@NonNull final Context context, @NonNull ScanResultListener callback);

    boolean isEnabled();

    /**
     * Opens a {@link GattTransport}
     *
     * @param context       the context used to open the gatt
     * @param gattListener  the callback listener
     * @return {@link GattTransport} if the gatt was opened or {@code null} if it could not be opened
     */
    @Nullable
    GattTransport openGattServer(@NonNull Context context, @NonNull GattServerListener gattListener);

    /**
     * Returns the Bluetooth hardware status.
     */
    int getBluetoothHardwareStatus(@NonNull Context context);

    /**
     * Retrieves the connected GATT devices.
     *
     * @param context the context
     * @return Set of the connected {@link WriteRequest}s
     */
    @NonNull
    Set<WriteRequest> getConnectedGattDevices(@NonNull Context context);
}
