/*
 * Wraps a single GATT characteristic together with the connection it belongs to, and turns reads,
 * notification setup and writes into GATT calls that report back a CommandQueue status. Reads and
 * notification setup always act on the characteristic as discovered. Writes act on a copy built by
 * reflection when the caller marks the characteristic as transmittable, and fall back to the
 * discovered one if the copy can't be made. The outcome of building the copy is sent to the log as
 * OK, FAILED or UNNECESSARY.
 */
package app.ble.queue.adapter;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ant.queue.CommandQueue;
import app.log.Log2;
import app.log.LogFormat;
import app.util2.Pair;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class AndroidGattCharacteristic {

    @NonNull
    private final String TAG;

    @NonNull
    private final BluetoothGatt gatt;
    /**
     * The characteristic as discovered on the connection. Read permission, readCharacteristic and
     * setupNotification all use this object.
     */
    @NonNull
    private final BluetoothGattCharacteristic originalCharacteristic;
    /**
     * Target of writeCharacteristic. It is either a reflective copy or the very same object as
     * originalCharacteristic.
     */
    @NonNull
    private final BluetoothGattCharacteristic activeCharacteristic;


    AndroidGattCharacteristic(
            final int ch,
        @NonNull final BluetoothGattCharacteristic characteristic,
        @NonNull final BluetoothGatt gatt,
        final boolean isTransmittable) {
        this.TAG = "BluetoothGattCharacteristicAndroid-" + CharacteristicTypes.toName(ch);

        this.gatt = gatt;
        this.originalCharacteristic = characteristic;

        String s;
        if (isTransmittable) {
            // writes go through a private copy of the characteristic when it can be made
            final BluetoothGattCharacteristic c = cloneCharacteristic(characteristic);
            if (c != null) {
                this.activeCharacteristic = c;
                s = "OK";
            } else {
                this.activeCharacteristic = this.originalCharacteristic;
                s = "FAILED";
            }
        } else {
            this.activeCharacteristic = characteristic;
            s = "UNNECESSARY";
        }

        {
            final List<Pair<String, String>> pp = new ArrayList<>();

            pp.add(new Pair<>("CloneResult", s));

            Log2.send("BTLE-CloneTxChar", pp);
        }
    }

    // uses the hidden constructor (service, uuid, instanceId, properties, permissions)
    @Nullable
    private BluetoothGattCharacteristic cloneCharacteristic(@NonNull final BluetoothGattCharacteristic characteristic) {
        // The copy is built from these five values only, so its current value and write type start
        // fresh rather than being taken from the source.
        BluetoothGattCharacteristic r;

        final UUID        uuid = characteristic.getUuid();
        final int         p    = characteristic.getProperties();
        final int         ps   = characteristic.getPermissions();
        final int         id   = characteristic.getInstanceId();
        final BluetoothGattService service = characteristic.getService();

        try {
            final Constructor<?> cons = characteristic.getClass().getDeclaredConstructor(
                BluetoothGattService.class,

                UUID.class,

                int.class,

                int.class,

                int.class
            );
            // setAccessible is needed because the constructor is not public, and any exception
            // from lookup or construction makes the method return null.
            cons.setAccessible(true);
            r = (BluetoothGattCharacteristic) cons.newInstance(service, uuid, id, p, ps);
            Log2.verbose(TAG, "cloneChar OK");
        } catch (Exception e) {
            Log2.error(TAG, "cloneChar", e);
            e.printStackTrace();
            r = null;
        }

        return r;
    }


    @NonNull
    static String propertiesToString(final int p) {
        // The flags are checked in a fixed order, and each one found appends its name plus a
        // space. For example, p = 0x12 (READ and NOTIFY) gives "NOTIFY READ". After trim the
        // trailing space is gone, and p = 0 gives "".
        final StringBuilder sb = new StringBuilder();
        if ((p & BluetoothGattCharacteristic.PROPERTY_BROADCAST    ) > 0) sb.append("BROADCAST "    );
        if ((p & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS ) > 0) sb.append("EXT_PROPS "    );
        if ((p & BluetoothGattCharacteristic.PROPERTY_INDICATE     ) > 0) sb.append("INDICATE "     );
        if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY       ) > 0) sb.append("NOTIFY "       );
        if ((p & BluetoothGattCharacteristic.PROPERTY_READ         ) > 0) sb.append("READ "         );
        if ((p & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE ) > 0) sb.append("SIGNED_WRITE " );
        if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE        ) > 0) sb.append("WRITE "        );
        if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) sb.append("WRITE_NO_RSP ");

        return sb.toString().trim();
    }


    public boolean isReadable() {
        return (this.originalCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
    }

    public boolean readCharacteristic() {
        final boolean r = this.gatt.readCharacteristic(this.originalCharacteristic);
        Log2.verboseOrError(TAG, r,
            ">> GATT readCharacteristic",
            LogFormat.okOrFailed(r));
        return r;
    }

    @NonNull
    public CommandQueue.CommandStatus setupNotification(final int nwType) {
        final BluetoothGattCharacteristic ch = this.originalCharacteristic;
        BluetoothGattDescriptor de;
        byte[] enableDescriptorValue;
        boolean b;
        boolean isEnabled;

        // 0x2902: Client Characteristic Configuration descriptor
        de = ch.getDescriptor(DescriptorTypes.toUuid(10498));
        // Without a CCCD the setup can't succeed, so the method returns SEND_FAIL_DONE, while the
        // failures further down return SEND_FAIL.
        if (de == null) {
            Log2.warn(TAG, "setupNotification CCCD not found");
            return CommandQueue.CommandStatus.SEND_FAIL_DONE;
        }

        switch (nwType) {
        case 0:
            isEnabled = true;
            enableDescriptorValue = CccdValues.ENABLE_INDICATE_VALUE;
            break;
        case 1:
            isEnabled = true;
            enableDescriptorValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            break;
        default:
            isEnabled = false;
            enableDescriptorValue = CccdValues.DISABLE_VALUE;
            break;
        }

        // Local enable or disable happens first, and if it fails the descriptor is never written
        // to the remote device.
        b = this.gatt.setCharacteristicNotification(ch, isEnabled);
        if (!b) {
            Log2.errorMessage(TAG, ">> GATT setCharacteristicNotification FAILED");
            return CommandQueue.CommandStatus.SEND_FAIL;
        }

        final boolean ok = de.setValue(enableDescriptorValue);
        if (!ok) {
            Log2.errorMessage(TAG, ">> GATT descriptor.setValue() FAILED");
            return CommandQueue.CommandStatus.SEND_FAIL;
        }

        // the descriptor is written with the default write type, the previous one is restored afterwards
        final int writeType = ch.getWriteType();
        // A write type left as NO_RESPONSE by earlier writes on this characteristic is replaced
        // only for the duration of writeDescriptor.
        ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        final boolean ok2 = this.gatt.writeDescriptor(de);

        // The previous write type is restored before the result is checked, so a failed descriptor
        // write leaves it restored too.
        ch.setWriteType(writeType);

        if (!ok2) {
            Log2.errorMessage(TAG, ">> GATT writeDescriptor FAILED");
            return CommandQueue.CommandStatus.SEND_FAIL;
        }

        return CommandQueue.CommandStatus.SENT_OK;
    }

    @NonNull
    public CommandQueue.CommandStatus writeCharacteristic(@NonNull final byte[] value) {
        final BluetoothGattCharacteristic c = this.activeCharacteristic;
        final int p = c.getProperties();
        // WRITE takes priority when both write properties are set.
        if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            // With neither write property set, the failure is only logged and the write still goes
            // ahead with whatever write type the characteristic already holds.
            final String s = "writeCharacteristic FAILED";
            Log2.errorValues(TAG, s,
                p,
                propertiesToString(p));
        }

        if (!c.setValue(value)) {
            Log2.errorMessage(TAG, ">> GATT writeCharacteristic setValue FAILED");
            return CommandQueue.CommandStatus.SEND_FAIL;
        }

        if (!this.gatt.writeCharacteristic(c)) {
            Log2.errorMessage(TAG, ">> GATT writeCharacteristic FAILED");
            return CommandQueue.CommandStatus.SEND_FAIL;
        }

        // identity check: another array in the characteristic means the value was replaced meanwhile
        if (c.getValue() != value) {
            Log2.errorMessage(TAG, ">> GATT writeCharacteristic REFLECTION");
            Log2.report("BTLE-REFLECTION");
            return CommandQueue.CommandStatus.SEND_OK_BUT_REPEAT;
        }

        Log2.verbose(TAG, ">> GATT writeCharacteristic OK", LogFormat.toHex(value));
        return CommandQueue.CommandStatus.SENT_OK;
    }

}
