/*
 * Opens an Android BLE GATT connection in the constructor and turns platform callbacks into
 * GattClientListener calls keyed by integer CharacteristicTypes codes, dropping attributes whose
 * UUID maps to code 0. Reads, writes and notification setup look up an AndroidGattCharacteristic
 * in a lazily built cache, which is filled from gatt.getServices() and cleared when
 * onServicesDiscovered fires, so callers should wait for that callback before using
 * characteristics. On API 27 and later, callbacks run on the given Handler and writes are posted
 * to it; below that, writes run on the calling thread. The MTU callback and getMaxPacketSize share
 * the atomic mtuSize.
 */
package app.ble.queue.adapter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ant.queue.CommandQueue.CommandStatus;
import app.log.Log2;
import app.log.LogFormat;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The constructor throws unless connectGatt returned a connection, so every method may use gatt
 * without a null check.
 */
class AndroidGattClient implements GattClient {
    // Maximum packet size, the MTU minus 3 bytes of overhead, at least 20
    @NonNull
    private final AtomicInteger mtuSize = new AtomicInteger(20);

    /**
     * Results of asynchronous requests such as requestMtu, readRssi and discoverServices reach the
     * caller only through this listener.
     */
    @NonNull
    private final GattClientListener listener;
    /**
     * Cache keyed by CharacteristicTypes code. It is filled on first use after discovery and
     * cleared when a discovery completes, so a later rediscovery rebuilds it.
     */
    @NonNull
    private final Map<Integer,AndroidGattCharacteristic>
        characteristics = new Hashtable<>();
    @NonNull
    private final BluetoothGatt gatt;
    /**
     * Log tag built from a fixed prefix and the constructor's logName.
     */
    @NonNull
    private final String tag;
    /**
     * Null below API 27; loadCharacteristics and writeCharacteristic use that null to choose
     * direct execution instead of posting to the handler.
     */
    @Nullable
    private final Handler handler;

    /**
     * autoConnect is false in both branches, so the platform attempts a direct connection. An
     * exception from connectGatt is logged and treated like a null result, which ends in the
     * thrown Exception below.
     */
    public AndroidGattClient(@NonNull final Context ctx,
                      @NonNull final Handler handler,
                      @NonNull final BluetoothDevice rawDevice,
                      @NonNull final GattClientListener listener,
                      @NonNull final String logName) throws Exception {
        this.tag = "BluetoothGattClientAndroid-" + logName;
        this.listener = listener;

        // On API 27 and later, the overload with LE transport, the 1M PHY mask and the handler is
        // used, so callbacks are delivered on that handler's thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            this.handler = handler;
            BluetoothGatt tempGatt = null;
            try {
                tempGatt = rawDevice.connectGatt(
                    ctx, false, this.gattCallback,
                        BluetoothDevice.TRANSPORT_LE,
                        BluetoothDevice.PHY_LE_1M_MASK,
                        handler);
            } catch (Exception ex) {
                Log2.error(tag,"BluetoothGattClientAndroid Exception", ex);
                ex.printStackTrace();
            }
            this.gatt = tempGatt;
        } else {
            this.handler = null;
            BluetoothGatt tempGatt = null;
            try {
                tempGatt = rawDevice.connectGatt(ctx, false, this.gattCallback);
            } catch (Exception ex) {
                Log2.error(tag,"BluetoothGattClientAndroid Exception", ex);
                ex.printStackTrace();
            }
            this.gatt = tempGatt;
        }

        // Throwing here means no half-built client is returned, so the caller has no object to
        // close.
        if (this.gatt == null) {
            Log2.error(tag,"BluetoothGattClientAndroid no gatt");
            throw new Exception("connectGatt FAILED");
        }
    }

    /**
     * Instance field initializers run before the constructor body in Java, so this callback
     * already exists when the constructor passes it to connectGatt, even though it is declared
     * below.
     */
    @NonNull
    private final BluetoothGattCallback
    gattCallback = new BluetoothGattCallback() {

        @Override
        public final void onCharacteristicChanged(final BluetoothGatt gatt,
                                                  final BluetoothGattCharacteristic rawCharacteristic) {
            if (gatt == null || rawCharacteristic == null) {
                return;
            }
            byte[] charVal = rawCharacteristic.getValue();
            if (charVal == null) {
                return;
            }
            // The clone gives the listener its own array, so a later value stored on the same
            // characteristic object cannot change bytes the listener already holds.
            final byte[] copy = charVal.clone();

            final UUID charUuid = rawCharacteristic.getUuid();
            if (charUuid == null) {
                return;
            }

            final int charType = CharacteristicTypes.fromUuid(charUuid);
            // Code 0 means CharacteristicTypes has no mapping for this UUID; such notifications
            // are logged and not forwarded.
            if (charType == 0) {
                Log2.error(tag, "<< GATT onCharacteristicChanged charType UNKNOWN", charUuid);
                return;
            }

            listener.onCharacteristicChanged(charType, copy);
        }

        @Override
        public final void onCharacteristicRead(final BluetoothGatt gatt,
                                               final BluetoothGattCharacteristic rawCharacteristic,
                                               final int gattStatus) {
            if (gatt == null || rawCharacteristic == null) {
                return;
            }
            byte[] charVal = rawCharacteristic.getValue();
            if (charVal == null) {
                return;
            }
            final byte[] copy = charVal.clone();

            final UUID charUuid = rawCharacteristic.getUuid();
            if (charUuid == null) {
                return;
            }

            final int charType = CharacteristicTypes.fromUuid(charUuid);
            if (charType == 0) {
                Log2.error(tag, "<< GATT onCharacteristicRead charType UNKNOWN", charUuid);
                return;
            }

            // A failed status is still forwarded with ok false, but a null value or unknown UUID
            // returns before the listener hears anything, so a read can end without any listener
            // call.
            final boolean ok = (gattStatus == BluetoothGatt.GATT_SUCCESS);
            if (!ok) {
                Log2.error(tag, "<< GATT onCharacteristicRead", GattStatus.describe(gattStatus), gattStatus);
            }
            listener.onCharacteristicRead(ok, charType, copy);
        }

        @Override
        public final void onCharacteristicWrite(final BluetoothGatt gatt,
                                                final BluetoothGattCharacteristic rawCharacteristic,
                                                final int gattStatus) {
            if (gatt == null || rawCharacteristic == null) {
                return;
            }

            final UUID charUuid = rawCharacteristic.getUuid();
            if (charUuid == null) {
                return;
            }

            final int charType = CharacteristicTypes.fromUuid(charUuid);
            if (charType == 0) {
                Log2.error(tag, "<< GATT onCharacteristicWrite charType UNKNOWN", charUuid);
                return;
            }

            // Unlike the read path, no value is needed here, so only a null UUID or an unknown
            // type stops the report.
            final boolean ok = (gattStatus == BluetoothGatt.GATT_SUCCESS);
            if (!ok) {
                Log2.error(tag, "<< GATT onCharacteristicWrite", GattStatus.describe(gattStatus), gattStatus);
            }
            listener.onCharacteristicWrite(ok, charType);
        }

        @Override
        public final void onConnectionStateChange(final BluetoothGatt gatt,
                                                  final int gattStatus,
                                                  final int newState) {
            if (gatt == null) {
                return;
            }

            // Only STATE_CONNECTED counts as connected; connecting and disconnecting states are
            // reported as false. Failures are logged at verbose level rather than as errors, and
            // are still forwarded.
            final boolean connected = (newState == BluetoothProfile.STATE_CONNECTED);
            final boolean ok = (gattStatus == BluetoothGatt.GATT_SUCCESS);
            if (!ok) {
                Log2.verbose(tag,
                        "<< GATT onConnectionStateChange", GattStatus.describe(gattStatus), gattStatus,
                        "connected=" + connected);
            }
            listener.onConnectionStateChanged(ok, connected);
        }

        @Override
        public final void onDescriptorWrite(final BluetoothGatt gatt,
                                            final BluetoothGattDescriptor descriptor,
                                            final int gattStatus) {
            if (gatt == null || descriptor == null) {
                return;
            }

            final BluetoothGattCharacteristic characteristic =
                    descriptor.getCharacteristic();
            if (characteristic == null) {
                return;
            }

            final UUID charUuid = characteristic.getUuid();
            if (charUuid == null) {
                return;
            }

            final int charType = CharacteristicTypes.fromUuid(charUuid);
            if (charType == 0) {
                Log2.verbose(tag, "<< GATT onDescriptorWrite charType UNKNOWN", charUuid);
                return;
            }

            final UUID descUuid = descriptor.getUuid();
            if (descUuid == null) {
                return;
            }

            // Unlike the characteristic type, the descriptor type is not checked for 0, so an
            // unrecognized descriptor is still forwarded with whatever code fromUuid returns.
            final int descType = DescriptorTypes.fromUuid(descUuid);
            final boolean ok = (gattStatus == BluetoothGatt.GATT_SUCCESS);

            if (!ok) {
                Log2.error(tag, "<< GATT onDescriptorWrite", GattStatus.describe(gattStatus), gattStatus);
            }
            listener.onDescriptorWrite(ok, charType, descType);
        }

        @Override
        public final void onMtuChanged(final BluetoothGatt gatt,
                                       final int mtu, final int gattStatus) {
            if (gatt == null) {
                return;
            }

            final boolean ok = (gattStatus == BluetoothGatt.GATT_SUCCESS);
            if (!ok) {
                Log2.error(tag, "<< GATT onMtuChanged", GattStatus.describe(gattStatus), gattStatus);
            }

            // This can have 3 extra bytes for overhead
            final int maxPacketSize = mtu - 3;

            Log2.verbose(tag, "<< GATT onMtuChanged mtu=", mtu, "maxPacketSize=" + maxPacketSize);

            // This is just a sanity check, at least 20 bytes
            if (maxPacketSize < 20) {
                // Example: mtu 23 gives 20 and is accepted; mtu 22 gives 19 and is rejected, which
                // leaves mtuSize unchanged and the listener uncalled.
                Log2.error(tag, "<< GATT onMtuChanged too small mtu=" + mtu,
                        "maxPacketSize=" + maxPacketSize);
                return;
            }

            // Only the size check decides whether mtuSize changes; a non-success status still
            // stores the size and reaches the listener as ok false. The listener receives the
            // packet size, not the raw MTU.
            mtuSize.set(maxPacketSize);
            listener.onMtuChanged(ok, maxPacketSize);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            // Only logs; the status and PHY values are neither stored nor forwarded, so the
            // outcome of setPreferredPhy1M shows up only in the log.
            Log2.verbose(tag, "<< GATT onPhyUpdate txPhy=" + txPhy,
                    "rxPhy=" + rxPhy);
        }

        @Override
        public final void onReadRemoteRssi(final BluetoothGatt gatt,
                                           final int rssi, final int gattStatus) {
            if (gatt == null) {
                return;
            }

            final boolean ok = (gattStatus == BluetoothGatt.GATT_SUCCESS);
            if (!ok) {
                Log2.error(tag, "<< GATT onReadRemoteRssi", GattStatus.describe(gattStatus), gattStatus);
            }
            listener.onRssiRead(ok, rssi);
        }

        @Override
        public final void onServicesDiscovered(final BluetoothGatt gatt,
                                               final int gattStatus) {
            if (gatt == null) {
                return;
            }

            final boolean ok = (gattStatus == BluetoothGatt.GATT_SUCCESS);
            if (!ok) {
                Log2.error(tag, "<< GATT onServicesDiscovered", GattStatus.describe(gattStatus), gattStatus);
            }
            // Cleared before notifying, even when discovery failed, so any characteristic lookup
            // made from the listener rebuilds the cache from the new service list.
            characteristics.clear();
            listener.onServicesDiscovered(ok);
        }
    };

    /**
     * Returns the live cache when it holds anything; otherwise it scans every service and keeps
     * each characteristic whose UUID maps to a nonzero type. When no supported characteristic is
     * found, the cache stays empty and each later call rescans. If two characteristics map to one
     * type, the one visited last replaces the earlier entry.
     */
    @NonNull
    private Map<Integer,AndroidGattCharacteristic> loadCharacteristics() {

        if(!characteristics.isEmpty()) {
            return characteristics;
        }

        Log2.verbose(tag, "getChars repopulating cached characteristics");

        final List<BluetoothGattService> rawServices =
                gatt.getServices();
        if (rawServices == null) {
            Log2.warn(tag,"getChars no rawServices");
            // A fresh empty map is returned instead of the cache, so the caller gets no entries
            // and nothing is cached.
            return new Hashtable<>();
        }

        // Each wrapper is told whether callbacks run directly, which is the case when no handler
        // was kept (below API 27).
        final boolean isDirectCallback = (handler == null);
        for (final BluetoothGattService rawService : rawServices) {

            final List<BluetoothGattCharacteristic> rawChars =
                    rawService.getCharacteristics();
            if (rawChars == null) {
                continue;
            }

            for (final BluetoothGattCharacteristic rawChar : rawChars) {

                final UUID charUuid = rawChar.getUuid();
                if (charUuid == null) {
                    Log2.error(tag, "getChars no charUuid");
                    continue;
                }

                final int charType = CharacteristicTypes.fromUuid(charUuid);
                if (charType == 0) {
                    Log2.verbose(tag, "getChars not supported", charUuid);
                    continue;
                }

                final int rawProps = rawChar.getProperties();
                Log2.verbose(tag, "getChars",
                        CharacteristicTypes.toName(charType),
                        AndroidGattCharacteristic.propertiesToString(rawProps));

                characteristics.put(
                        charType,
                        new AndroidGattCharacteristic(
                                charType, rawChar, gatt, isDirectCallback));
            }
        }

        Log2.verbose(tag, "getChars", characteristics.size(), "characteristics found");

        return characteristics;
    }

    // Calls the hidden BluetoothGatt.refresh() through reflection
    private boolean refreshGatt() {
 
        // Returns true only when refresh was found, invoked and returned Boolean true; an
        // exception or a null return leaves gattOk null or false, which yields false.
        boolean ok = false;
        Boolean gattOk = null;

        try {
            final Method method = gatt.getClass().getMethod("refresh");
            if (method != null) {
                gattOk = (Boolean) method.invoke(gatt);
            }
            if (gattOk == null) {
                gattOk = false;
            }
            Log2.verboseOrError(tag, gattOk, ">> GATT refresh", LogFormat.okOrFailed(gattOk));
        } catch (Exception ex) {
            Log2.error(tag, ">> GATT refresh Exception", ex);
            ex.printStackTrace();
        }

        ok = (gattOk != null && gattOk);
        return ok;
    }

    @Override
    public void setPreferredPhy1M() {
        
        // The request asks for 1M on both transmit and receive, and it only starts the change; the
        // outcome arrives in onPhyUpdate. Below API 26 nothing is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log2.verbose(tag, ">> GATT setPreferredPhy1M");
            try {
                gatt.setPreferredPhy(BluetoothDevice.PHY_LE_1M_MASK,
                            BluetoothDevice.PHY_LE_1M_MASK,
                            BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                } catch (Exception ex) {
                Log2.error(tag, ">> GATT setPreferredPhy1M Exception", ex);
                ex.printStackTrace();
            }
        } else {
            Log2.verbose(tag, ">> GATT setPreferredPhy1M not required");
        }
    }

    /**
     * Runs on the calling thread even when a handler exists, unlike writeCharacteristic. Returns
     * false when the type is not in the cache, for example when discovery has not yet found it.
     */
    @Override
    public boolean readCharacteristic(int charType) {

        final AndroidGattCharacteristic chari =
                loadCharacteristics().get(charType);
        if (chari == null) {
            Log2.error(tag, ">> GATT readCharacteristic no char",
                    CharacteristicTypes.toName(charType));
            return false;
        }

        return chari.readCharacteristic();
    }

    /**
     * True only means the request was started; the negotiated size arrives later through
     * onMtuChanged, which updates mtuSize.
     */
    @Override
    public boolean requestMtu(int requestedMtu) {

        boolean ok;
        try {
            ok = gatt.requestMtu(requestedMtu);
            Log2.verboseOrError(tag, ok, ">> GATT requestMtu", requestedMtu,
                LogFormat.okOrFailed(ok));
        } catch (Exception ex) {
            Log2.error(tag, ">> GATT requestMtu Exception", ex);
            ex.printStackTrace();
            ok = false;
        }
        return ok;
    }

    /**
     * Exceptions are logged, not thrown; the cache and mtuSize are left as they are.
     */
    @Override
    public void close() {
        try {
            Log2.verbose(tag, ">> GATT close");
            gatt.close();
        } catch (Exception ex) {
            Log2.error(tag, ">> GATT close Exception", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Returns SEND_FAIL_DONE without touching the platform when the type is not cached; otherwise
     * it returns the wrapper's own status for charMode.
     */
    @NonNull
    @Override
    public CommandStatus setupNotification(final int charType,
                                            final int charMode) {

        Log2.verbose(tag, ">> GATT setupNotification",
                CharacteristicTypes.toName(charType),
                CccdValues.getModeName(charMode));

        final AndroidGattCharacteristic rawChar =
                loadCharacteristics().get(charType);
        if (rawChar == null) {
            Log2.error(tag, "setupNotification no rawChar",
                    CharacteristicTypes.toName(charType));
            return CommandStatus.SEND_FAIL_DONE;
        }

        return rawChar.setupNotification(charMode);
    }

    /**
     * Only starts the disconnect; the outcome arrives through onConnectionStateChange.
     */
    @Override
    public void disconnect() {
        try {
            Log2.verbose(tag, ">> GATT disconnect");
            gatt.disconnect();
        } catch (Exception ex) {
            Log2.error(tag, ">> GATT disconnect Exception", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Stays at 20 until onMtuChanged accepts a packet size of at least 20.
     */
    @Override
    public int getMaxPacketSize() {
        return mtuSize.get();
    }

    /**
     * With a handler, the write is posted and SENT_OK is returned at once, and the status the
     * wrapper returns inside the posted run is not used. val is captured, not copied, so the
     * caller must leave it unchanged until the post runs. Without a handler, the wrapper's status
     * is returned directly.
     */
    @NonNull
    @Override
    public CommandStatus writeCharacteristic(int charType,
                                              @NonNull final byte[] val) {

        final AndroidGattCharacteristic rawChar =
                loadCharacteristics().get(charType);
        if (rawChar == null) {
            Log2.error(tag, ">> GATT writeCharacteristic no rawChar",
                    CharacteristicTypes.toName(charType));
            return CommandStatus.SEND_FAIL_DONE;
        }

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    rawChar.writeCharacteristic(val);
                }
            });
            return CommandStatus.SENT_OK;
        } else {
            return rawChar.writeCharacteristic(val);
        }
    }

    /**
     * True means the read was started; the value arrives through onReadRemoteRssi and is forwarded
     * as onRssiRead.
     */
    @Override
    public boolean readRssi() {
        
        boolean ok;
        try {
            ok = gatt.readRemoteRssi();
            Log2.verboseOrError(tag, ok, ">> GATT readRemoteRssi", LogFormat.okOrFailed(ok));
        } catch (Exception ex) {
            Log2.error(tag, ">> GATT readRemoteRssi Exception", ex);
            ex.printStackTrace();
            ok = false;
        }
        return ok;
    }

    /**
     * Returns false both when the type is not cached and when the wrapper reports it as not
     * readable.
     */
    @Override
    public boolean supportsRead(int charType) {

        final AndroidGattCharacteristic rawChar =
                loadCharacteristics().get(charType);
        if (rawChar == null) {
            Log2.error(tag, "supportsRead no rawChar",
                    CharacteristicTypes.toName(charType));
            return false;
        }

        return rawChar.isReadable();
    }

    /**
     * When refresh is true, the cache refresh is attempted first. In every case discoverServices
     * is then called. The characteristic cache is cleared when the discovery completes.
     */
    @Override
    public boolean discoverServices(boolean refresh) {

        // Example: refresh true, refreshGatt false and discoverServices true returns true, because
        // the refresh result is only logged and then overwritten.
        Log2.verbose(tag, "discoverServices refresh=" + refresh);

        boolean discoverOk = false;
        if (refresh) {
            discoverOk = refreshGatt();
            if (!discoverOk) {
                Log2.error(tag, "discoverServices refresh FAILED, revert to discoverServices");
            }
        }

        try {
            discoverOk = gatt.discoverServices();
            Log2.verboseOrError(tag, discoverOk, ">> GATT discoverServices", LogFormat.okOrFailed(discoverOk));
        } catch (Exception ex) {
            Log2.error(tag, ">> GATT discoverServices Exception", ex);
            ex.printStackTrace();
            discoverOk = false;
        }
        return discoverOk;
    }

    /**
     * Returns the key set view of the live cache, so the set holds CharacteristicTypes codes and
     * changes when onServicesDiscovered clears the cache; removing a code from it removes that
     * cache entry.
     */
    @NonNull
    @Override
    public Set<Integer> getAttributeHandles() {
        final Map<Integer,AndroidGattCharacteristic> chars =
                loadCharacteristics();
        return chars.keySet();
    }
}
