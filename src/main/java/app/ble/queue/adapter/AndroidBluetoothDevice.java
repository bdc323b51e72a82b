/*
 * Wraps a platform BluetoothDevice behind the WriteRequest interface, turning platform constants
 * into the app's own codes and catching platform exceptions so that most calls return a fallback
 * value. Bonding goes through createBond, and unbonding calls removeBond by reflection.
 * createConnection passes the wrapped device to a new AndroidGattClient. Equality and hash code
 * both come from the wrapped device, so two wrappers of the same device behave as one key in
 * hashed collections.
 */
package app.ble.queue.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import java.lang.reflect.Method;
import java.util.Objects;

/**
 * Adapter from the platform BluetoothDevice to WriteRequest. Equality and hash code follow the
 * wrapped device only.
 */
public class AndroidBluetoothDevice implements WriteRequest {

    /**
     * Set once in the constructor and never reassigned. Every method, equals and hashCode read the
     * device through this field.
     */
    @NonNull
    private final BluetoothDevice device;
    @NonNull
    private static final String TAG = "BluetoothDeviceAndroid";

    public AndroidBluetoothDevice(@NonNull final BluetoothDevice device) {
        this.device = device;
    }

    @Override
    @NonNull
    public String getBtAddress() {
        // A null address from the platform becomes "", and so does an exception, which keeps the
        // @NonNull promise to callers.
        final String address;
        try {
            final String s = this.device.getAddress();
            address = (s != null) ? s : "";
        } catch (Exception e) {
            Log2.error(TAG, "getAddress Exception", e);
            e.printStackTrace();
            return "";
        }
        return address;
    }

    @Override
    public int getType() {
        // This call sits outside any try, so a platform exception reaches the caller, unlike in
        // the neighbouring methods.
        final int t = this.device.getType();

        final int u;
        // Each platform device type maps to a TransportTypes code, for example DEVICE_TYPE_LE
        // gives TYPE_LE (2).
        switch (t) {
        case BluetoothDevice.DEVICE_TYPE_CLASSIC:
            u = TransportTypes.TYPE_CLASSIC;
            break;
        case BluetoothDevice.DEVICE_TYPE_LE:
            u = TransportTypes.TYPE_LE;
            break;
        case BluetoothDevice.DEVICE_TYPE_DUAL:
            u = TransportTypes.TYPE_DUAL;
            break;
        // Any platform value not listed above is reported as TYPE_UNKNOWN (0).
        default:
            u = TransportTypes.TYPE_UNKNOWN;
            break;
        }

        return u;
    }

    // removeBond is not public API, so it is called by reflection
    @Override
    public void disconnect() {
        // getMethod looks up a public method named removeBond that takes no arguments. The value
        // returned by invoke is discarded, and any failure (lookup, access or the call itself) is
        // only logged, so callers get no signal either way.
        try {
            final Class<?> c = this.device.getClass();
            final Method m = c.getMethod("removeBond");
            m.invoke(this.device);
            Log2.verbose(TAG, "removeBond OK");
        } catch (Exception e) {
            Log2.error(TAG, "removeBond Exception", e);
            e.printStackTrace();
        }
    }

    @Override
    public boolean isConnected() {
        boolean b;
        try {
            // The result is whatever createBond returns, meaning whether the platform accepted the
            // bond request, and not a live connection state.
            b = this.device.createBond();
        } catch (Exception e) {
            Log2.error(TAG, "createBond Exception", e);
            e.printStackTrace();
            b = false;
        }
        return b;
    }

    // bond state: 0 bonded, 1 bonding, 2 not bonded, 3 unknown
    @Override
    public int getState() {
        int state;
        try {
            final int bondState = this.device.getBondState();
            switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                state = 2;
                break;
            case BluetoothDevice.BOND_BONDING:
                state = 1;
                break;
            case BluetoothDevice.BOND_BONDED:
                state = 0;
                break;
            default:
                state = 3;
                break;
            }
        } catch (Exception e) {
            Log2.error(TAG, "getBondState Exception", e);
            e.printStackTrace();
            // An exception from getBondState reports the same value 3 as an unrecognised bond
            // state.
            state = 3;
        }

        return state;
    }

    @Override
    @Nullable
    public GattClient createConnection(
            @NonNull final Context context,
            @NonNull final Handler uiHandler,
            @NonNull final GattClientListener connectionListener,
            @NonNull final String lbPrefix) {
        final GattClient client;
        try {
            // Any exception thrown while building the client is logged and turned into null, which
            // is why the method is @Nullable.
            client = new AndroidGattClient(context, uiHandler, this.device, connectionListener, lbPrefix);
        } catch (Exception e) {
            Log2.error(TAG, "connectGattClient Exception", e);
            e.printStackTrace();
            return null;
        }
        return client;
    }

    @Override
    @Nullable
    public String getName() {
        // Passed straight through from the platform, so this may be null.
        return this.device.getName();
    }

    /**
     * Only an exact AndroidBluetoothDevice can match, never a subclass or another WriteRequest such
     * as the stub. The wrapped devices decide equality.
     */
    @Override
    public boolean equals(@Nullable final Object o) {
        boolean b;
        if (this == o) {
            b = true;
        } else if ((o != null) && (AndroidBluetoothDevice.class.equals(o.getClass()))) {
            final AndroidBluetoothDevice that = (AndroidBluetoothDevice) o;
            b = this.device.equals(that.device);
        } else {
            b = false;
        }
        return b;
    }

    @Override
    public int hashCode() {
        // Hashes only the wrapped device, which keeps this consistent with equals.
        return Objects.hash(this.device);
    }

    @NonNull
    BluetoothDevice getDevice() {
        return this.device;
    }

    @NonNull
    @Override
    public String toString() {
        final String s = this.device.getName();

        // A device without a name prints as "BluetoothDeviceAndroid [no-name]".
        return "BluetoothDeviceAndroid [" + ((s == null) ? "no-name" : s) + "]";
    }

}
