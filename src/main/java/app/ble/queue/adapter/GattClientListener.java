/*
 * Receives GATT results that AndroidGattClient forwards from its platform callback, with types
 * given as CharacteristicTypes codes and gattOk true only for GATT_SUCCESS.
 */
package app.ble.queue.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

public interface GattClientListener {

    @WorkerThread void onServicesDiscovered(boolean gattOk);
    /**
     * The mtu argument receives the maximum packet size, the negotiated MTU minus 3, and this
     * method is called only when that size is at least 20.
     */
    @WorkerThread void onMtuChanged(final boolean gattOk, final int mtu);
    @WorkerThread void onRssiRead(final boolean gattOk, final int signal);
    @WorkerThread void onCharacteristicChanged(int type,
                                     @NonNull final byte[] resp);
    @WorkerThread void onCharacteristicWrite(final boolean gattOk, final int type);
    @WorkerThread void onCharacteristicRead(final boolean gattOk,
                                  final int type,
                                  @NonNull final byte[] resp);
    @WorkerThread void onConnectionStateChanged(final boolean gattOk, final boolean connected);
    @WorkerThread void onDescriptorWrite(final boolean gattOk, final int charType, final int descrType);
}
