/*
 * Collects device-information values from incoming packets, saves each under its InfoType name in
 * a SharedPrefs store, and posts every saved value to registered InfoListeners. The values covered
 * are the model, serial, revisions, manufacturer, names and system id. processPacket is the entry
 * point: it casts each known packet type to its class and passes the value to storeDeviceInfo,
 * which writes it and then notifies listeners. Serial numbers take a separate path. The serial and
 * hardware-revision packets are held in a locked holder, and trySaveSerialNumber combines them
 * through buildSerialNumber according to the product type of the connection. When the device
 * connects, reads of the hardware revision and serial are queued through isSupported.
 */
package app.device.helper;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util.SharedPrefs;
import app.util2.LocaleUtils;
import app.util2.TypeConverter;
import app.device.api.Capability;
import app.device.api.DeviceInformation;
import app.ble.queue.BtleDevice;
import app.sensor.model.DeviceType;
import app.packet.Packet;
import device.packets.DeviceNamePacket;
import device.packets.ManufacturerIdPacket;
import app.ble.deviceinfo.FirmwareRevisionPacket;
import app.ble.deviceinfo.HardwareRevisionPacket;
import app.ble.deviceinfo.ManufacturerNamePacket;
import app.ble.deviceinfo.ModelNumberPacket;
import app.ble.deviceinfo.SerialNumberPacket;
import app.ble.deviceinfo.SoftwareRevisionPacket;
import app.ble.deviceinfo.SystemIdPacket;
import app.fcp.response.ReadIdInfoPacket;

import com.ralrevio.crux.fit.CruxFitManufacturer;
import com.ralrevio.crux.sensor.CruxWahooProductTypeDevice;

import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceInfoHelper extends CharacteristicHelper implements DeviceInformation {

    /**
     * A CopyOnWriteArraySet lets listeners be added or removed from any thread while a posted
     * dispatch iterates a snapshot, and adding the same listener twice keeps one entry.
     */
    @NonNull
    private final CopyOnWriteArraySet<InfoListener> listeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final SharedPrefs prefs;

    @NonNull
    private final String tag;

    /**
     * Null when the three-argument constructor is used; isSupported then always returns false and
     * queues no reads.
     */
    @Nullable
    private final BtleDevice device;

    /**
     * Holds the latest serial and hardware-revision packets, guarded by synchronizing on the
     * holder. For some product types the serial can only be built once both have arrived, and they
     * may arrive in either order.
     */
    private static class InfoHolder {

        @Nullable
        SerialNumberPacket serial;

        @Nullable
        HardwareRevisionPacket hardware;
    }

    @NonNull
    private final InfoHolder infoHolder = new InfoHolder();

    public DeviceInfoHelper(@NonNull Context context, @NonNull String prefsName, @NonNull Host host, @Nullable BtleDevice device) {
        super(host);
        // The store name and the log tag share the same prefix plus prefsName, so two helpers with
        // the same prefsName read and overwrite the same saved values.
        this.prefs = new SharedPrefs(context, "DeviceInfo_Helper-" + prefsName);
        this.device = device;
        this.tag = "DeviceInfo_Helper-" + prefsName;
    }

    public DeviceInfoHelper(@NonNull Context context, @NonNull String name, @NonNull Host host) {
        this(context, name, host, null);
    }

    @Override // DeviceInformation
    public boolean isSupported(@NonNull InfoType infoType) {
        if (device == null) {
            return false;
        }

        // An id of 0 means there is no readable characteristic, as for SYSTEM_ID or an unlisted
        // type, so the type is reported unsupported without any read.
        final int characteristicId = toCharacteristicId(infoType);
        if (characteristicId == 0) {
            return false;
        } else {
            return device.queueBtleRead(characteristicId).isSuccess();      // Need to actually request it to verify support
        }
    }

    @Override // DeviceInformation
    public void addListener(@NonNull InfoListener infoListener) {
        listeners.add(infoListener);
    }

    @Override // DeviceInformation
    public void removeListener(@NonNull InfoListener infoListener) {
        listeners.remove(infoListener);
    }

    @Override // DeviceInformation
    @Nullable
    public String getInfo(@NonNull InfoType infoType) {
        // Values come from the saved store, so a value stored in an earlier session is returned
        // before any packet arrives in this one; the result is null only when nothing was ever
        // stored for the type.
        String key = infoType.name();
        return prefs.getStringOrNull(key);
    }

    @NonNull
    @Override
    public String toString() {
        return "DeviceInfo_Helper []";
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    protected void onConnected() {
        super.onConnected();

        registerCapability(Capability.CapabilityType.DeviceInfo);

        // Queue reads of the hardware revision and the serial number
        isSupported(InfoType.HARDWARE_REVISION);
        // The boolean results are ignored; these calls are made only for the reads they queue, and
        // they queue nothing when device is null.
        isSupported(InfoType.SERIAL_NUMBER);
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void processPacket(@NonNull Packet packet) {
        // Packet types not listed fall to default and are ignored. Each case casts to the class
        // that matches its type number, so a packet whose class doesn't match its type would throw
        // ClassCastException.
        switch (packet.getType()) {
            default:
                break;

            case 43: {
                ModelNumberPacket mnPacket = (ModelNumberPacket) packet;
                storeDeviceInfo(InfoType.MODEL_NUMBER, mnPacket.getModelNumber());
                break;
            }

            case 45: {
                SerialNumberPacket snPacket = (SerialNumberPacket) packet;
                synchronized (infoHolder) {
                    // The serial is not stored directly; it is held so that trySaveSerialNumber
                    // can decide whether it can be built yet.
                    infoHolder.serial = snPacket;
                }
                trySaveSerialNumber();
                break;
            }

            case 38: {
                HardwareRevisionPacket hrPacket = (HardwareRevisionPacket) packet;
                // The hardware revision is stored as its own value and also kept for serial
                // building. Its arrival retries the serial build, in case the serial packet came
                // first and was waiting for it.
                storeDeviceInfo(InfoType.HARDWARE_REVISION, hrPacket.getRevision());

                synchronized (infoHolder) {
                    infoHolder.hardware = hrPacket;
                }
                trySaveSerialNumber();
                break;
            }

            case 46: {
                SoftwareRevisionPacket srPacket = (SoftwareRevisionPacket) packet;
                storeDeviceInfo(InfoType.SOFTWARE_REVISION, srPacket.getSoftwareRevision());
                break;
            }

            case 37: {
                FirmwareRevisionPacket frPacket = (FirmwareRevisionPacket) packet;
                storeDeviceInfo(InfoType.FIRMWARE_REVISION, frPacket.getName());
                break;
            }

            case 42: {
                ManufacturerNamePacket mPacket = (ManufacturerNamePacket) packet;
                storeDeviceInfo(InfoType.MANUFACTURER_NAME, mPacket.getManufacturerName());
                break;
            }

            case 47: {
                SystemIdPacket siPacket = (SystemIdPacket) packet;
                // new String(byte[]) decodes the raw id bytes with the platform default charset.
                storeDeviceInfo(InfoType.SYSTEM_ID, new String(siPacket.getSystemId()));
                break;
            }

            case 5: {
                DeviceNamePacket dnPacket = (DeviceNamePacket) packet;
                storeDeviceInfo(InfoType.DEVICE_NAME, dnPacket.getName());
                break;
            }

            case 234: {
                ManufacturerIdPacket miPacket = (ManufacturerIdPacket) packet;

                // Concatenating with "" turns the numeric model and hardware version into strings.
                // These overwrite any values stored from the dedicated packets. If getKey returns
                // null, storeDeviceInfo skips the manufacturer name.
                storeDeviceInfo(InfoType.MODEL_NUMBER, miPacket.getModel() + "");
                storeDeviceInfo(InfoType.HARDWARE_REVISION, miPacket.getHwVersion() + "");
                storeDeviceInfo(InfoType.MANUFACTURER_NAME, CruxFitManufacturer.getKey(miPacket.getManufacturer()));
                break;
            }

            case 308: {
                // Handled only for one DeviceType; for any other connection this packet is
                // ignored.
                if (getHost().getConnection() == DeviceType.WAHOO_ELEMNT_MINI) {

                    ReadIdInfoPacket ridPacket = (ReadIdInfoPacket) packet;

                    Long deviceSerial = ridPacket.getSerial();
                    // A packet with no serial stores nothing.
                    if (deviceSerial != null) {
                        Integer fitPanelNumber = ridPacket.getPanelId();
                        String compatSerial;
                        if (fitPanelNumber != null) {
                            // The serial is split before its last five digits, and the panel id is
                            // put between the two parts, zero-padded to two digits, after a "30"
                            // prefix. Example: serial 1234567 with panel 5 gives left 12 and right
                            // 34567, so the result is "30" + "12" + "05" + "34567" =
                            // "30120534567".
                            long leftDigit = deviceSerial / 100000;
                            int centerDigit = fitPanelNumber;
                            // For a non-negative serial this equals deviceSerial % 100000, so %05d
                            // restores any leading zeros of the low part.
                            long rightDigit = deviceSerial - (leftDigit * 100000);

                            // A fixed locale is passed so that %d formatting does not follow the
                            // device's default locale.
                            compatSerial = String.format(LocaleUtils.FALLBACK_LOCALE, "30%d%02d%05d", leftDigit, centerDigit, rightDigit);
                        } else {
                            // Without a panel id the whole serial follows the prefix, so 1234567
                            // becomes "301234567".
                            compatSerial = "30" + deviceSerial;
                        }

                        storeDeviceInfo(InfoType.SERIAL_NUMBER, compatSerial);
                    }

                }
                break;
            }
        }
    }

    /**
     * Builds and stores the serial from a snapshot of the held packets, and runs after either
     * packet arrives. It returns quietly until a serial packet is held. It also returns while
     * buildSerialNumber still needs a hardware revision, so whichever packet arrives later
     * completes the save.
     */
    private void trySaveSerialNumber() {
        final SerialNumberPacket snPacket;
        final HardwareRevisionPacket hrPacket;

        // The packets are copied under the lock and the build runs outside it, so the DeviceType
        // lookup and the store never run while holding the holder lock.
        synchronized (infoHolder) {
            if (infoHolder.serial == null) {
                return;
            }
            snPacket = infoHolder.serial;
            hrPacket = infoHolder.hardware;
        }

        DeviceType dt = getHost().getConnection();

        String compatSerial = buildSerialNumber(dt, snPacket, hrPacket);
        if (compatSerial == null) {
            return;
        }

        Log2.verbose(tag, "checkSaveSerialNumber", dt, snPacket, hrPacket, compatSerial);

        storeDeviceInfo(InfoType.SERIAL_NUMBER, compatSerial);
    }

    /**
     * Maps an info type to the 16-bit characteristic id that isSupported reads; 0 means no read is
     * issued.
     */
    private static int toCharacteristicId(@NonNull InfoType infoType) {
        switch (infoType) {
            case DEVICE_NAME:
                return 0x2A00;

            case MODEL_NUMBER:
                return 0x2A24;

            case SERIAL_NUMBER:
                return 0x2A25;

            case HARDWARE_REVISION:
                return 0x2A27;

            case SOFTWARE_REVISION:
                return 0x2A28;

            case FIRMWARE_REVISION:
                return 0x2A26;

            case MANUFACTURER_NAME:
                return 0x2A29;

            case SYSTEM_ID:
                return 0;
        }

        // Reached only for an enum constant that the switch does not list.
        Log2.reportAssertion(infoType);
        return 0;
    }

    @Nullable
    private static String buildSerialNumber(@NonNull DeviceType deviceType, @NonNull SerialNumberPacket snPacket, @Nullable HardwareRevisionPacket hrPacket) {
        Integer productType = CruxWahooProductTypeDevice.fromProductType(deviceType);

        // With no product type the raw serial is used unchanged.
        if (productType == null) {
            return snPacket.getSerialNumber();

        } else if (productType == 1 || productType == 16) {
            if (hrPacket == null) {
                return null;

            } else {
                final String hrString = hrPacket.getRevision();
                // For types 1 and 16, these revision strings keep the raw serial, and any other
                // revision adds a prefix. Type 1 gets "01" and type 16 gets "16". Example: serial
                // "A123" with revision "5" and type 1 gives "01A123".
                if (hrString.equals("DX") || hrString.equals("1") || hrString.equals("2") || hrString.equals("3") || hrString.equals("4")) {
                    return snPacket.getSerialNumber();

                } else {
                    return (productType == 1 ? "0" : "") + productType + snPacket.getSerialNumber();
                }
            }

        } else if (productType == 7 || productType == 8) {
            if (hrPacket == null) {
                return null;

            } else {
                // A revision that isn't a number parses to -1, which is below 21, so it keeps the
                // raw serial. Revision "21" with type 7 gives "07" + serial.
                int rev = TypeConverter.parseIntOrDefault(hrPacket.getRevision(), -1);

                if (rev < 21) {
                    return snPacket.getSerialNumber();

                } else {
                    return "0" + productType + snPacket.getSerialNumber();
                }
            }

        } else if (productType < 32) {
            return snPacket.getSerialNumber();

        } else {
            // For types 32 and up, serials of up to nine characters always get the type prefixed,
            // even if they already start with it. Longer serials are prefixed only when they don't
            // already start with the type's digits. Example with type 40: "123456789" becomes
            // "40123456789", while "4012345678" is kept as it is.
            String serial = snPacket.getSerialNumber();

            if (serial.length() <= 9) {
                return productType + serial;

            } else if (serial.startsWith(productType.toString())) {
                return serial;

            } else {
                return productType + serial;
            }
        }
    }

    private void notifyInfoChanged(@NonNull final InfoType infoType, @NonNull final String infoValue) {
        Log2.verbose(tag, "notifyDeviceInfoData", infoType, infoValue);

        // Nothing is posted when no one listens. The posted task iterates the set when it runs, so
        // listeners added in between are also called.
        if (listeners.isEmpty()) {
            return;
        }

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (InfoListener listener : listeners) {
                    listener.onInfoRead(infoType, infoValue);
                }
            }
        });
    }

    /**
     * A null type or value is dropped silently, so a packet with an absent field leaves the
     * earlier saved value in place. Every accepted value is written and then announced, even when
     * it equals what was stored.
     */
    private void storeDeviceInfo(@Nullable final InfoType infoType, @Nullable String infoValue) {
        if (infoType == null || infoValue == null) {
            return;
        }

        final String key = infoType.name();
        prefs.putString(key, infoValue);

        notifyInfoChanged(infoType, infoValue);
    }

}
