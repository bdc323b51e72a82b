package app.ble.queue.adapter;

import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import hardware.connector.DeviceConstants.DeviceType;
import app.ant.queue.DeviceFeatures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class ServiceUuidParser {

    /**
     * Advertisement data element types.
     */
    private static class ServiceTypeIds {
        static final int TYPE_1 = 1;
        static final int TYPE_2 = 2;
        static final int TYPE_3 = 3;
        static final int TYPE_4 = 4;
        static final int TYPE_5 = 5;
        static final int TYPE_6 = 6;
        static final int TYPE_7 = 7;
        static final int TYPE_8 = 8;
        static final int TYPE_9 = 9;
        static final int TYPE_255 = 255;
    }

    /**
     * Given the contents of an advertisement packet and a device type
     * parse out the data, if any, of the first 0xFF data element
     *
     * @param deviceType device type found during Scan
     * @param data       raw bytes of advertisement packet, this may contain multiple data elements
     * @return the parsed data, or null if none was found
     */
    public static @Nullable
    BtleAdvData parseServiceData(@NonNull DeviceType deviceType, @NonNull byte[] data) {
        // Advertising data is a run of elements: a length byte, then that many bytes starting with
        // the type. Example: {3, 0xFF, 0xAA, 0xBB} is one element of length 3 with payload {0xAA,
        // 0xBB}.
        int i = 0;
        while (i < data.length) {
            // The length is a signed byte. A length of 0, any value of 0x80 or more (read as
            // negative), or a length running past the buffer ends the scan.
            final int length = data[i++];
            if (length <= 0 || length > data.length - i) {
                break;
            }
            // Sign extension makes type -1 for 0xFF, which equals (byte) 0xFF.
            int type = data[i];
            if (type == (byte) 0xFF) {
                // The payload leaves out the type byte. Start is just after it and end is
                // exclusive, which gives length - 1 bytes.
                final int start = i + 1;
                final int end = i + length;
                return BtleAdvData.parse(deviceType, Arrays.copyOfRange(data, start, end));
            }
            // else skip past it
            i += length;
        }
        return null;
    }

    /**
     * Matches a list of short service UUIDs to a device type
     *
     * @param serviceType the 16-bit service UUIDs
     * @return the matching device type, or null
     */
    private static @Nullable
    DeviceType findServiceType(@NonNull Collection<Integer> serviceType) {
        // The first match wins, so order matters. If neither feature is on, 0xEE06 gives null even
        // when another listed ID is also present.
        if (serviceType.contains(0xEE06)) {
            // only when one of the two features is enabled
            if (DeviceFeatures.isFeatureEnabled(16)
                    || DeviceFeatures.isFeatureEnabled(24)) {
                return DeviceType.ELEMNT;
            } else {
                return null;
            }
        } else if (serviceType.contains(0x180D)) {
            return DeviceType.HEARTRATE;
        } else if (serviceType.contains(0x1816)) {
            return DeviceType.BIKE_SPEED_CADENCE;
        } else if (serviceType.contains(0x1818)) {
            return DeviceType.BIKE_POWER;
        } else if (serviceType.contains(0xEE02)) {
            return DeviceType.DISPLAY;
        } else if (serviceType.contains(0x1814)) {
            return DeviceType.FOOTPOD;
        } else if (serviceType.contains(0xEE07)) {
            // 0x1826, checked last, also maps to this type.
            return DeviceType.FITNESS_EQUIP;
        } else if (serviceType.contains(0xEE0A)) {
            return DeviceType.DFU;
        } else if (serviceType.contains(0x1826)) {
            return DeviceType.FITNESS_EQUIP;
        }
        return null;
    }

    public static @Nullable DeviceType findServiceTypeFromUuids(@NonNull Collection<ParcelUuid> serviceUuids) {
        List<Integer> intUuids = new ArrayList<>();
        for (ParcelUuid uuid : serviceUuids) {
            intUuids.add(uuidToShortId(uuid.getUuid()));
        }

        return findServiceType(intUuids);
    }

    private static int uuidToShortId(@NonNull UUID uuid) {
        // Characters 4 to 8 of the UUID string are read as hex. Example:
        // "0000180d-0000-1000-8000-00805f9b34fb" gives "180d", i.e. 0x180D. Any UUID yields a
        // number this way, so a full 128-bit UUID can match a listed ID that shares those digits.
        final String shortHex = uuid.toString().substring(4, 8);
        return Integer.parseInt(shortHex, 16);
    }
}
