/*
 * Emulates a Bluetooth adapter with no hardware: the state is a plain int (0 off, 1 turning off, 2
 * on, 3 turning on), and enable and disable move it through timed steps on a main-looper handler.
 * Each state change is broadcast through AdapterStateReceiver and then pushed to every live
 * emulated GATT client. Clients join the clients list when a device made by createDevice opens a
 * connection, and they leave it on close. At most one emulated GATT server exists at a time. A
 * broadcast receiver lets shell broadcasts set the state, connect the BACA peer, or inject packets
 * into that server.
 */
package bluetooth.emulator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.env.NamedHandler;
import app.log.Log2;
import app.receiver.SimpleReceiver;
import app.ble.queue.adapter.AdapterStateReceiver;
import app.ble.queue.adapter.AdvertiserCallback;
import app.ble.queue.adapter.WriteRequest;
import app.ble.queue.adapter.BluetoothAdapterApi;
import app.ble.queue.adapter.BluetoothState;
import app.ble.queue.adapter.GattClient;
import app.ble.queue.adapter.GattClientListener;
import app.ble.queue.adapter.GattConnection;
import app.ble.queue.adapter.GattServerLifecycle;
import app.ble.queue.adapter.GattServerListener;
import app.ble.queue.adapter.GattTransport;
import app.ble.queue.adapter.ScanResultListener;
import app.sensor.model.DeviceType;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An implementation of Bluetooth Adapter that emulates devices without real hardware.
 * <p>
 * adb shell am broadcast -a {PREFIX}SET_ADAPTER_STATE --ei adapterState 0
 * <ul>
 * <li>0 = Bluetooth OFF
 * <li>1 = Bluetooth TURNING_OFF
 * <li>2 = Bluetooth ON
 * <li>3 = Bluetooth TURNING_ON
 * </ul>
 * <p>
 * adb shell am broadcast -a {PREFIX}BACA_CONNECT --ei connect 1
 * <ul>
 * <li>0 = disconnect BACA
 * <li>non-zero = connect BACA
 * </ul>
 *
 * @see BluetoothEmulatorUtils
 */
public class BluetoothEmulatorAdapter implements BluetoothAdapterApi {

    @NonNull
    private static final String TAG = "StdBluetoothEmulatorAdapter";

    @NonNull
    private final Context context;

    /**
     * enable and disable post their delayed state steps here, and each of those calls first clears
     * whatever is still queued.
     */
    @NonNull
    private final NamedHandler handler = NamedHandler.createOnMainLooper(TAG);

    /**
     * A copy-on-write list, so setAdapterState iterates over a snapshot and a client that closes
     * and removes itself during that loop does not cause a ConcurrentModificationException.
     */
    @NonNull
    private final CopyOnWriteArrayList<BluetoothEmulatorGattClient> clients = new CopyOnWriteArrayList<>();

    /**
     * Starts as on (2), and the constructor broadcasts this value.
     */
    private int adapterState = 2; // on

    /**
     * Null until openGattServer runs, and set back to null by the server's close override. The
     * BACA actions only log a failure while it is null.
     */
    @Nullable
    private BluetoothEmulatorGattServer gattServer;

    @NonNull
    private final SimpleReceiver receiver = new SimpleReceiver() {

        static final String PREFIX = "com.ralrevio.support.bluetooth.emulator.StdBluetoothEmulatorAdapter.";

        static final String ACTION_SET_ADAPTER_STATE = PREFIX + "SET_ADAPTER_STATE";

        static final String ACTION_BACA_CONNECT = PREFIX + "BACA_CONNECT";

        static final String ACTION_BACA_SEND_PACKET = PREFIX + "BACA_SEND_PACKET";

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            Log2.warn(TAG, "<< ADB onReceive", action);
            switch (action) {
                case ACTION_SET_ADAPTER_STATE: {
                    // A missing extra reads as 0 (off). The value is not range-checked, so any int
                    // is stored, broadcast and passed to clients.
                    int adapterState = intent.getIntExtra("adapterState", 0);
                    setAdapterState(adapterState, true);
                    break;
                }
                case ACTION_BACA_CONNECT:
                    if (gattServer == null) {
                        Log2.error(TAG, "onReceive action FAILED", action);
                    } else {
                        int connect = intent.getIntExtra("connect", 0);
                        // Only positive values connect; 0 and negative values disconnect.
                        gattServer.connectBaca(connect > 0);
                    }
                    break;
                case ACTION_BACA_SEND_PACKET:
                    if (gattServer == null) {
                        Log2.error(TAG, "onReceive action FAILED", action);
                    } else {
                        // The extra may be absent; the server's sendPacket logs null and returns
                        // without sending.
                        String packet = intent.getStringExtra("packet");
                        gattServer.sendPacket(packet);
                    }
                    break;

                default:
                    Log2.error(TAG, "onReceive action FAILED", action);
                    break;
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            // A new action needs both an entry here and a case in onIntentReceived. An action
            // added in only one of the two places is either never delivered or falls to the
            // default error.
            filter.addAction(ACTION_SET_ADAPTER_STATE);
            filter.addAction(ACTION_BACA_CONNECT);
            filter.addAction(ACTION_BACA_SEND_PACKET);
        }
    };

    @NonNull
    private String name = "StdBluetoothEmulatorAdapter";

    public BluetoothEmulatorAdapter(@NonNull Context context) {
        this.context = context;
        // The receiver is attached before the first state broadcast, so shell commands work as
        // soon as the adapter exists.
        receiver.attach(context);
        // Broadcasts the initial state. The clients list is still empty here, so only the
        // broadcast has an effect.
        setAdapterState(adapterState, true);
    }

    /**
     * Stores the state, optionally broadcasts it, then notifies each client in registration order.
     * Every call site shown passes true.
     */
    private void setAdapterState(int adapterState, boolean sendBroadcast) {
        Log2.debug(TAG, "setBluetoothAdapterState", BluetoothState.stateName(adapterState), "sendIntent=" + sendBroadcast);

        this.adapterState = adapterState;

        if (sendBroadcast) {
            AdapterStateReceiver.sendAdapterState(context, adapterState);
        }

        for (BluetoothEmulatorGattClient client : clients) {
            client.onAdapterStateChanged(adapterState);
        }
    }

    @Override
    public int getState() {
        return adapterState;
    }

    @Override
    public boolean isEnabled() {
        // Only state 2 counts as enabled; turning on (3) does not.
        return adapterState == 2;
    }

    @Override
    @SuppressLint("MissingPermission")
    public boolean enable() {
        Log2.debug(TAG, "enable in", BluetoothState.stateName(adapterState));
        // From off, turning off or 255, schedules turning on at 100 ms and on at 1000 ms and
        // returns true. When the state is already on or turning on, it returns true and changes
        // nothing. Any other value returns false.
        switch (adapterState) {
            case 0: // off
            case 1: // turning off
            case 255:

                // Cancels a pending disable sequence. For example, if disable and then enable are
                // called 200 ms apart, the disable's step to 0 at 1000 ms would otherwise land
                // after enable's step to 2 and leave the adapter off.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setAdapterState(3, true);
                    }
                }, 100);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setAdapterState(2, true);
                    }
                }, 1000);
                return true;
            case 2: // on
            case 3: // turning on
                return true;
            default:
                return false;
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public boolean disable() {
        Log2.debug(TAG, "disable in", BluetoothState.stateName(adapterState));
        // Mirrors enable: from on, turning on or 255 it schedules 1 at 100 ms and 0 at 1000 ms,
        // clearing any queued enable steps first.
        switch (adapterState) {
            case 2: // on
            case 3: // turning on
            case 255:

                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setAdapterState(1, true);
                    }
                }, 100);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setAdapterState(0, true);
                    }
                }, 1000);
                return true;
            case 0: // off
            case 1: // turning off
                return true;
            default:
                return false;
        }
    }

    @NonNull
    @Override
    public String getName() {
        return name;
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean setName(@NonNull String name) {
        Log2.debug(TAG, "setName", name);
        // The name is kept only in memory, and the call always reports success.
        this.name = name;
        return true;
    }

    @NonNull
    @Override
    public GattConnection createScanner(@NonNull Context context, @NonNull ScanResultListener callback) {
        Log2.debug(TAG, "createBluetoothLeScanner");
        // Scanned devices are built through this adapter's createDevice, so their connections
        // register in clients and get adapter state changes.
        return new BluetoothEmulatorLeScanner(context, callback) {
            @Override
            protected BluetoothEmulatorDevice createDevice(@NonNull DeviceType type) {
                return BluetoothEmulatorAdapter.this.createDevice(type);
            }
        };
    }

    @Nullable
    @Override
    public GattServerLifecycle getBluetoothLeAdvertiser(@NonNull AdvertiserCallback callback) {
        Log2.debug(TAG, "createBluetoothLeAdvertiser");
        // Each call returns a new, untracked advertiser.
        return new BluetoothEmulatorLeAdvertiser(callback);
    }

    @Nullable
    @Override
    public GattTransport openGattServer(@NonNull Context context, @NonNull GattServerListener callback) {
        // A second open while one server exists returns null. This lasts until the first server's
        // close clears the field.
        if (gattServer != null) {
            Log2.error(TAG, "openGattServer already open");
            return null;
        }
        Log2.debug(TAG, "openGattServer");
        // The close override clears the field so that a later openGattServer succeeds and the BACA
        // actions stop reaching a closed server.
        gattServer = new BluetoothEmulatorGattServer(context, callback) {
            @Override
            public void close() {
                super.close();
                gattServer = null;
            }
        };
        return gattServer;
    }

    @Override
    public int getBluetoothHardwareStatus(@NonNull Context context) {
        // Returns 1 only when the state is 2; off and both transition states give 2.
        return isEnabled() ? 1 : 2;
    }

    @Override
    public boolean isLocationServiceEnabled(@NonNull Context context) {
        return true;
    }

    @NonNull
    @Override
    public Set<WriteRequest> getConnectedGattDevices(@NonNull Context context) {
        // Returns a new empty set on every call.
        return new HashSet<>();
    }

    @NonNull
    @Override
    public Set<WriteRequest> getBondedDevices() {
        return new HashSet<>();
    }

    @NonNull
    @Override
    public WriteRequest getRemoteDevice(@NonNull String address) {
        Log2.debug(TAG, "createBluetoothDevice", address);
        // Malformed or unknown addresses map to GENERIC_HEARTRATE, so a device is always returned.
        DeviceType type = BluetoothEmulatorUtils.getProductType(address);
        return createDevice(type);
    }

    @NonNull
    @Override
    public String toString() {
        return "StdBluetoothEmulatorAdapter []";
    }

    @NonNull
    public BluetoothEmulatorDevice createDevice(@NonNull DeviceType type) {
        Log2.debug(TAG, "createBluetoothDevice", type);

        // The anonymous subclass supplies the createConnection that the abstract device leaves
        // open.
        return new BluetoothEmulatorDevice(type) {

            @NonNull
            @Override
            public GattClient createConnection(@NonNull Context context, @NonNull Handler handler, @NonNull GattClientListener callback, @NonNull String tag) {
                // The close override unregisters the client, so it receives no further adapter
                // state changes.
                BluetoothEmulatorGattClient client = new BluetoothEmulatorGattClient(context, getProductType(), callback, tag) {
                    @Override
                    public void close() {
                        super.close();
                        clients.remove(this);
                    }
                };
                // Registered before it is returned, so a state change right after connecting
                // reaches it. The client itself reports connected 1 s after construction.
                clients.add(client);
                return client;
            }
        };
    }

}
