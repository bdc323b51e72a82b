/*
 * Runs a local GATT server on the Android Bluetooth stack. The constructor opens the server and
 * starts one handler thread. Each platform callback checks its arguments on the calling thread,
 * maps UUIDs to int types, then posts the work onto that thread. There the GattServerListener
 * produces values and the server sends responses, all in post order. isTracked builds and
 * registers one primary service, sendPacket pushes a characteristic value to a device,
 * getTimestamp reports time since the last characteristic write, and close tears everything down.
 */
package app.ble.queue.adapter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.AnyThread;

import app.env.HandlerThreadPoster;
import app.log.Log2;
import app.log.LogFormat;
import app.units.TimePeriod;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

class AndroidGattServer implements GattTransport {

    @NonNull
    private static final String LOG_TAG = "BluetoothGattServerAndroid";

    @NonNull
    private final BluetoothGattServer gattServer;

    /**
     * Only written inside getOrCreateDevice, which only runs from a runnable on serialExecutor, so
     * the plain HashMap is touched from one thread there.
     */
    @NonNull
    final Map<BluetoothDevice, AndroidBluetoothDevice> devices = new HashMap<>();

    /**
     * The single worker thread on which every listener call and every sendResponse happens, in the
     * order the callbacks posted them.
     */
    @NonNull
    private final HandlerThreadPoster serialExecutor;

    /**
     * Keyed by characteristic type. isTracked fills it, sendPacket reads it and close clears it.
     * Hashtable synchronizes each call.
     */
    @NonNull
    private final Map<Integer, BluetoothGattCharacteristic> characteristics = new Hashtable<>();

    /**
     * -1 means no characteristic write has arrived yet; getTimestamp turns that into
     * Long.MAX_VALUE.
     */
    @NonNull
    private final AtomicLong lastActivityTime = new AtomicLong(-1);

    @NonNull
    private final GattServerListener listener;

    /**
     * gattCallback is a field initializer, so it is already set when openGattServer receives it. A
     * missing BluetoothManager, an exception or a null server all end in the thrown Exception.
     * start2 is reached only after a server was opened.
     */
    public AndroidGattServer(@NonNull Context context, @NonNull GattServerListener listener) throws Exception {
        this.listener = listener;
        serialExecutor = new HandlerThreadPoster(LOG_TAG);

        BluetoothGattServer gattServer = null;
        try {
            BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (btManager != null) {
                gattServer = btManager.openGattServer(context, gattCallback);
            } else {
                Log2.error(LOG_TAG, "BluetoothGattServerAndroid no btManager");
            }

        } catch (Exception e) {
            Log2.errorValue(LOG_TAG, "BluetoothGattServerAndroid Exception", e);
            e.printStackTrace();
        }

        if (gattServer == null) {
            Log2.error(LOG_TAG, "BluetoothGattServerAndroid no gatt");
            throw new Exception("openGattServer FAILED");
        }

        serialExecutor.start2();
        this.gattServer = gattServer;
    }

    /**
     * Clients write without response and receive notifications. The descriptor lets a client
     * switch notifications on.
     */
    @NonNull
    private BluetoothGattCharacteristic createCharacteristic(int ct) {
        UUID uuid = CharacteristicTypes.toUuid(ct);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        // 10498 = 0x2902, the Client Characteristic Configuration descriptor
        characteristic.addDescriptor(new BluetoothGattDescriptor(DescriptorTypes.toUuid(10498), BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        return characteristic;
    }

    /**
     * Creates and caches a wrapper the first time a platform device is seen, so later connection
     * changes hand the listener the same wrapper object.
     */
    @NonNull
    private AndroidBluetoothDevice getOrCreateDevice(@NonNull BluetoothDevice device) {

        AndroidBluetoothDevice androidBluetoothDevice = devices.get(device);
        if (androidBluetoothDevice == null) {
            androidBluetoothDevice = new AndroidBluetoothDevice(device);
            devices.put(device, androidBluetoothDevice);
            Log2.verboseValues(LOG_TAG, "getDevice creating", androidBluetoothDevice, "devices=", devices.size());
        }
        return androidBluetoothDevice;
    }

    /**
     * Shared zero-length response body used whenever the listener returns null.
     */
    @NonNull
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Every handler returns silently on null arguments. Unknown types are logged, and in both
     * cases no response is sent for the request.
     */
    @NonNull
    private final BluetoothGattServerCallback gattCallback = new BluetoothGattServerCallback() {

        @Override
        public final void onCharacteristicReadRequest(final BluetoothDevice device, final int requestId, final int offset, final BluetoothGattCharacteristic characteristic) {

            if (device == null) {
                return;
            }

            if (characteristic == null) {
                return;
            }

            UUID uuid = characteristic.getUuid();
            if (uuid == null) {
                return;
            }

            final int charType = CharacteristicTypes.fromUuid(uuid);
            if (charType == 0) {
                Log2.errorValue(LOG_TAG, "onCharacteristicReadRequest charType UNKNOWN", uuid);
                return;
            }

            // Runs on serialExecutor, so the listener is asked for the value in order with all
            // other posted events.
            serialExecutor.post(new Runnable() {
                @Override
                public void run() {

                    if (characteristic.getUuid() == null) {
                        return;
                    }

                    byte[] value = listener.readCharacteristicValue(charType);

                    if (value == null) {
                        value = EMPTY_BYTES;
                    }

                    // Offset handling, for example with a 10-byte value: offset 4 sends bytes 4 to
                    // 9 (6 bytes) with success; offset 10 sends an empty body with success; offset
                    // 12 sends an empty body with GATT_INVALID_OFFSET. The original offset is
                    // echoed in the response.
                    int status = BluetoothGatt.GATT_SUCCESS;
                    if (offset > value.length) {
                        status = BluetoothGatt.GATT_INVALID_OFFSET;
                        value = EMPTY_BYTES;
                    } else if (offset > 0) {
                        value = Arrays.copyOfRange(value, offset, value.length);
                    }

                    if (!gattServer.sendResponse(device, requestId, status, offset, value)) {
                        Log2.error(LOG_TAG, ">> SVR sendResponse FAILED");
                    }
                }
            });
        }

        @Override
        public final void onCharacteristicWriteRequest(final BluetoothDevice device, final int requestId, final BluetoothGattCharacteristic characteristic, final boolean preparedWrite, final boolean responseNeeded, final int offset, byte[] bytes) {

            if (device == null) {
                return;
            }

            if (characteristic == null) {
                return;
            }

            if (bytes == null) {
                return;
            }

            // Copied before posting so the runnable works on its own array rather than the one the
            // platform passed in.
            final byte[] clone = bytes.clone();

            UUID uuid = characteristic.getUuid();
            if (uuid == null) {
                return;
            }

            final int charType = CharacteristicTypes.fromUuid(uuid);
            if (charType == 0) {
                Log2.errorValue(LOG_TAG, "onCharacteristicWriteRequest charType UNKNOWN", uuid);
                return;
            }

            // Set on the callback thread, before the listener runs, and only for writes whose
            // characteristic type is known.
            lastActivityTime.set(TimePeriod.upTimeMs());

            serialExecutor.post(new Runnable() {
                @Override
                public void run() {
                    final byte[] value = listener.writeCharacteristicValue(charType, clone);

                    // Without responseNeeded the listener's result is discarded. With it, the
                    // status is GATT_SUCCESS whatever the listener returned.
                    if (responseNeeded) {
                        byte[] v = value;
                        if (v == null) {
                            v = EMPTY_BYTES;
                        }
                        if (!gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, v)) {
                            Log2.error(LOG_TAG, ">> SVR sendResponse FAILED");
                        }
                    }
                }
            });
        }

        @Override
        public final void onConnectionStateChange(final BluetoothDevice device, int status, final int newState) {
            if (device == null) {
                return;
            }

            // The platform status is ignored. Any newState other than STATE_CONNECTED, including
            // connecting or disconnecting, is reported as disconnected.
            serialExecutor.post(new Runnable() {
                @Override
                public void run() {
                    AndroidBluetoothDevice btDevice = getOrCreateDevice(device);
                    boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
                    listener.onConnectionStateChanged(btDevice, connected);
                }
            });
        }

        // Both the owning characteristic's type and the descriptor's type must be known. Unlike
        // characteristic reads, the offset is not used to slice the value.
        @Override
        public final void onDescriptorReadRequest(final BluetoothDevice device, final int requestId, final int offset, final BluetoothGattDescriptor descriptor) {

            if (device == null) {
                return;
            }

            if (descriptor == null) {
                return;
            }

            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            if (characteristic == null) {
                return;
            }

            UUID uuid = characteristic.getUuid();
            if (uuid == null) {
                return;
            }

            final int charType = CharacteristicTypes.fromUuid(uuid);
            if (charType == 0) {
                Log2.errorValue(LOG_TAG, "onDescriptorReadRequest charType UNKNOWN", uuid);
                return;
            }

            UUID uuid1 = descriptor.getUuid();
            if (uuid1 == null) {
                return;
            }

            final int descriptorType = DescriptorTypes.fromUuid(uuid1);
            if (descriptorType == 0) {
                Log2.errorValue(LOG_TAG, "onDescriptorReadRequest descriptorType UNKNOWN", uuid1);
                return;
            }

            serialExecutor.post(new Runnable() {
                @Override
                public void run() {
                    byte[] value = listener.readDescriptorValue(charType, descriptorType);
                    if (value == null) {
                        Log2.warn(LOG_TAG, "onDescriptorReadRequest no descriptorValue");
                        value = EMPTY_BYTES;
                    }

                    if (!gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)) {
                        Log2.error(LOG_TAG, ">> SVR sendResponse FAILED");
                    }
                }
            });
        }

        // Mirrors onDescriptorReadRequest, but hands a copy of the written bytes to the listener
        // and only sends a response when one is requested.
        @Override
        public final void onDescriptorWriteRequest(final BluetoothDevice device, final int requestId, final BluetoothGattDescriptor descriptor, final boolean preparedWrite, final boolean responseNeeded, final int offset, byte[] bytes) {

            if (device == null) {
                return;
            }

            if (descriptor == null) {
                return;
            }

            if (bytes == null) {
                return;
            }

            final byte[] clone = bytes.clone();

            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            if (characteristic == null) {
                return;
            }

            UUID uuid = characteristic.getUuid();
            if (uuid == null) {
                return;
            }

            final int charType = CharacteristicTypes.fromUuid(uuid);
            if (charType == 0) {
                Log2.errorValue(LOG_TAG, "onDescriptorReadRequest charType UNKNOWN", uuid);
                return;
            }

            UUID uuid1 = descriptor.getUuid();
            if (uuid1 == null) {
                return;
            }

            final int descriptorType = DescriptorTypes.fromUuid(uuid1);
            if (descriptorType == 0) {
                Log2.errorValue(LOG_TAG, "onDescriptorWriteRequest descriptorType UNKNOWN", uuid1);
                return;
            }

            serialExecutor.post(new Runnable() {
                @Override
                public void run() {
                    byte[] value = listener.writeDescriptorValue(charType, descriptorType, clone);

                    if (responseNeeded) {
                        if (value == null) {
                            Log2.warn(LOG_TAG, "onDescriptorReadRequest no descriptorValue");
                            value = EMPTY_BYTES;
                        }

                        if (!gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)) {
                            Log2.error(LOG_TAG, ">> SVR sendResponse FAILED");
                        }
                    }
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, final int mtu) {
            if (device == null) {
                return;
            }
            String btAddress = device.getAddress();

            if (btAddress == null) {
                return;
            }

            // payload size is the MTU less the 3-byte ATT header
            final int mtu2 = mtu - 3;

            // For example, an MTU of 185 reaches the listener as 182, and the default 23 as 20.
            serialExecutor.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMtuChanged(btAddress, mtu2);
                }
            });
        }

        // Failed notifications are logged at verbose level only. The listener gets the success
        // flag and the device address, read on the worker thread; a device with no address is
        // dropped.
        @Override
        public final void onNotificationSent(final BluetoothDevice device, final int status) {

            if (device == null) {
                return;
            }

            serialExecutor.post(new Runnable() {
                @Override
                public void run() {
                    boolean ok = status == BluetoothGatt.GATT_SUCCESS;
                    if (!ok) {
                        Log2.verbose(LOG_TAG, "<< BluetoothGattServerCallback onNotificationSent", device, GattStatus.describe(status), status);
                    }

                    String btAddress = device.getAddress();
                    if (btAddress == null) {
                        Log2.errorValue(LOG_TAG, "<< BluetoothGattServerCallback onNotificationSent no btAddress", device);
                        return;
                    }

                    listener.onNotificationSent(ok, btAddress);
                }
            });
        }

    };

    /**
     * Returns milliseconds since the last characteristic write. When there was none it returns
     * Long.MAX_VALUE, which compares as the longest possible idle time.
     */
    @Override
    @AnyThread
    public long getTimestamp() {
        long val = lastActivityTime.get();

        if (val == -1) {
            return Long.MAX_VALUE;
        }

        return TimePeriod.msSince(val);
    }

    /**
     * Builds one primary service for st containing a characteristic per type in charTypes, then
     * registers it. Each characteristic is stored in the map even if addCharacteristic returned
     * false. Existing entries only cause a warning, and a repeated type overwrites the old entry.
     * An empty set registers a service with no characteristics. The result is addService's return
     * value.
     */
    @Override
    public boolean isTracked(int st, @NonNull Set<Integer> charTypes) {

        if (!characteristics.isEmpty()) {
            Log2.warn(LOG_TAG, "addCharacteristics rawChars already exist");
        }

        UUID serviceUuid = ServiceTypes.toUuid(st);
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        for (int characteristicType : charTypes) {
            BluetoothGattCharacteristic characteristic = createCharacteristic(characteristicType);
            boolean added = service.addCharacteristic(characteristic);
            Log2.verboseOrError(LOG_TAG, added, "addCharacteristic", CharacteristicTypes.toName(characteristicType), LogFormat.okOrFailed(added));
            characteristics.put(characteristicType, characteristic);
        }


        boolean added = gattServer.addService(service);
        Log2.verbose(LOG_TAG, ">> SVR addCharacteristics");
        return added;
    }

    /**
     * Returns false when isTracked has not registered charType, when the device is not an
     * AndroidBluetoothDevice (after an assertion report), when setting the value fails, or when
     * the notify call throws.
     */
    @Override
    public boolean sendPacket(@NonNull WriteRequest device, int charType, boolean expectACK, @NonNull byte[] payload) {
        BluetoothGattCharacteristic rawChar = characteristics.get(charType);
        if (rawChar == null) {
            Log2.errorValue(LOG_TAG, ">> SVR notifyCharacteristicChanged no rawChar", CharacteristicTypes.toName(charType));
            return false;
        }

        if (device instanceof AndroidBluetoothDevice) {

            BluetoothDevice rawDevice = ((AndroidBluetoothDevice) device).getDevice();

            // The value lives on the characteristic object shared by all devices, so it is set
            // immediately before the notify. expectACK is passed as the platform's confirm flag,
            // which selects an indication over a notification.
            if (!rawChar.setValue(payload)) {
                Log2.errorValue(LOG_TAG, ">> SVR notifyCharacteristicChanged setValue FAILED", LogFormat.bytesPreview(payload));
                return false;
            }

            boolean notified = false;
            try {
                notified = gattServer.notifyCharacteristicChanged(rawDevice, rawChar, expectACK);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log2.debugOrError(LOG_TAG, notified, ">> SVR notifyCharacteristicChanged", LogFormat.okOrFailed(notified));
            return notified;
        }

        Log2.reportAssertion();
        return false;
    }

    /**
     * Steps run in a fixed order: clear services, empty the map (so a later sendPacket fails with
     * no rawChar), close the server, stop the thread. Each platform call has its own try, so one
     * failure does not skip the steps after it.
     */
    @Override
    public void close() {
        Log2.verbose(LOG_TAG, ">> SVR clearServices");
        try {
            gattServer.clearServices();
        } catch (Exception e) {
            Log2.errorValue(LOG_TAG, ">> SVR close Exception", e);
            e.printStackTrace();
        }

        characteristics.clear();

        try {
            Log2.verbose(LOG_TAG, ">> SVR close");
            gattServer.close();
        } catch (Exception e) {
            Log2.errorValue(LOG_TAG, ">> SVR close Exception", e);
            e.printStackTrace();
        }

        Log2.verbose(LOG_TAG, ">> SVR stop thread");
        serialExecutor.stop();
    }
}
