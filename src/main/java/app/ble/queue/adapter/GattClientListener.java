package app.ble.queue.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.y0;

/**
 * Receives events from AndroidGattClient. Byte arrays are copies owned by the receiver, and type
 * is never 0. The mtu value is the packet size, MTU minus 3, at least 20.
 */
public interface GattClientListener {

    @y0 void onServicesDiscovered(boolean gattOk);
    @y0 void onMtuChanged(final boolean gattOk, final int mtu);
    @y0 void onRssiRead(final boolean gattOk, final int signal);
    @y0 void onCharacteristicChanged(int type,
                                     @NonNull final byte[] resp);
    @y0 void onCharacteristicWrite(final boolean gattOk, final int type);
    @y0 void onCharacteristicRead(final boolean gattOk,
                                  final int type,
                                  @NonNull final byte[] resp);
    @y0 void onConnectionStateChanged(final boolean gattOk, final boolean connected);
    @y0 void onDescriptorWrite(final boolean gattOk, final int charType, final int descrType);
}
