/*
 * Collects the firmware revision (type 37) and hardware revision (type 38) packets from the
 * device. Once both are known and a product type has been set, it creates a single FirmwareChecker
 * to look for an upgrade. When the checker reports one, the upgrade version is stored for
 * getUpdateVersion and listeners are told. Listeners are called directly on the calling thread,
 * without a handler. The general info getters return an empty map or null.
 */
package app.device.helper;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.deviceinfo.FirmwareRevisionPacket;
import app.ble.deviceinfo.HardwareRevisionPacket;
import app.device.api.Capability;
import app.device.api.DeviceInfoKey;
import app.device.api.SensorInfo;
import app.firmware.FirmwareChecker;
import app.log.Log2;
import app.packet.Packet;
import app.sensor.model.DeviceType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tracks the firmware and hardware version reported by the device.
 * From the versions it checks if an upgrade is required and notifies a listener.
 */
public class FirmwareVersionHelper extends CharacteristicHelper
    implements SensorInfo {

    @NonNull
    private static final String TAG = "FirmwareVersionHelper";

    /**
     * hardwareVersion is -1 until a revision parses. A non-null checker means the check has
     * started, and it runs at most once per helper.
     */
    private static class FirmwareState {
        DeviceType productType;

        @Nullable
        String firmwareVersion = null;
        int hardwareVersion = -1;

        @Nullable
        FirmwareChecker checker;

        String updateVersion;
    }

    @NonNull
    private final FirmwareState state = new FirmwareState();

    @NonNull
    private final CopyOnWriteArraySet<SensorInfo.InfoChangeListener> listeners
            = new CopyOnWriteArraySet<>();

    @NonNull
    private final Context context;

    public FirmwareVersionHelper(@NonNull Context context, @NonNull Host host) {
        super(host);
        this.context = context;
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * Runs when either revision arrives; callers already hold the state lock, which is reentrant.
     * setProductType does not call this, so the product type must be set before the last revision
     * arrives, or the check waits for another revision packet.
     */
    private void checkFirmware() {
        synchronized(state) {
            if (state.checker != null) {
                // already done
                return;
            }
            if (state.firmwareVersion == null) {
                Log2.verbose(TAG, "checkFirmware waiting on firmwareVersion");
                return;
            }
            if (state.hardwareVersion == -1) {
                Log2.verbose(TAG, "checkFirmware waiting on hardwareVersion");
                return;
            }
            if (state.productType == null) {
                Log2.warn(TAG, "checkFirmware forgot to set productType");
                return;
            }
            Log2.verbose(TAG, "checkFirmware", state.productType, "fw="+state.firmwareVersion, "hw="+state.hardwareVersion);

            Log2.verbose(TAG, ">> FirmwareChecker2 checkFirmwareUsingDeviceInfo in checkFirmware");
            // The override stores the upgrade version under the lock but notifies listeners
            // outside it.
            state.checker = new FirmwareChecker(context, state.productType) {
                @Override
                protected void onUpgradeAvailable(String currentVersion, final String upgradeVersion) {
                    Log2.verbose(TAG, "<< FirmwareChecker2 onFirmwareUpdateRequired in checkFirmware",currentVersion, upgradeVersion);
                    synchronized(state) {
                        // This is the value getUpdateVersion returns.
                        state.updateVersion = upgradeVersion;
                    }
                    notifyUpgradeRequired(currentVersion, upgradeVersion);
                }
            };
            // The checker is stored before the check begins, so any reentrant call to
            // checkFirmware returns at the first test.
            state.checker.checkFromHardwareVersion(state.firmwareVersion, state.hardwareVersion);
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case 37: {
                synchronized(state) {
                    FirmwareRevisionPacket p = (FirmwareRevisionPacket)packet;
                    state.firmwareVersion = p.getName();
                    // Listeners hear about the firmware version before the upgrade check is
                    // attempted.
                    notifyFirmwareVersion(state.firmwareVersion);
                    checkFirmware();
                }
            } break;

            case 38: {
                synchronized(state) {
                    HardwareRevisionPacket p = (HardwareRevisionPacket)packet;
                    final String revision = p.getRevision();
                    try {
                        // A revision such as "3" becomes 3. A non-numeric one is logged, and break
                        // leaves the switch, keeping the previous value and skipping the check.
                        state.hardwareVersion = Integer.parseInt(revision);
                    } catch (NumberFormatException e) {
                        Log2.warn(TAG, "unparsable hardware revision", revision);
                        break;
                    }
                    checkFirmware();
                }
            } break;

            default:
                break;
        }
    }


    /**
     * Unlike the other helpers, this calls onInfoAdded synchronously on the caller's thread.
     */
    private void notifyUpgradeRequired(@NonNull final String currentVersion, @NonNull final String upgradeVersion) {
        Log2.verbose(TAG, "notifyFirmwareUpgradeRequired", currentVersion, upgradeVersion);
        if (listeners.isEmpty()) {
            return;
        }
        for (InfoChangeListener l : listeners) {
            l.onInfoAdded(currentVersion, upgradeVersion);
        }
    }

    private void notifyFirmwareVersion(@NonNull final String firmwareVersion) {
        Log2.verbose(TAG, "notifyFirmwareVersion", firmwareVersion);
        if (listeners.isEmpty()) {
            return;
        }
        for (InfoChangeListener l : listeners) {
            // Each firmware revision packet is delivered through onInfoRemoved with the version
            // string.
            l.onInfoRemoved(firmwareVersion);
        }
    }

    @NonNull
    @Override
    public Map<DeviceInfoKey, String> getAllInfo() {
        // A new empty map on each call; this helper keeps no general device info.
        return new HashMap<>();
    }

    @Nullable
    @Override
    public String getInfoFor(@NonNull DeviceInfoKey key) {
        return null;
    }

    @Nullable
    @Override
    public String getNameOf(String key) {
        return null;
    }

    @Override
    public void addInfoListener(@NonNull InfoChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeInfoListener(@NonNull InfoChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * @return The firmware version of the device
     */
    @Nullable
    @Override
    public String getFirmwareVersion() {
        synchronized(state) {
            return state.firmwareVersion;
        }
    }


    /**
     * Check if we can update the firmware for this device.
     * See {@link #checkFirmware()}
     */
    @Override
    public boolean isUpdateAvailable() {
        // Asks the checker afresh with the current version rather than reading updateVersion, and
        // returns false before both the checker and the version exist.
        synchronized(state) {
            if (state.checker == null) {
                return false;
            }
            if (state.firmwareVersion == null) {
                return false;
            }
            return state.checker.getUpgradeVersion(state.firmwareVersion) != null;
        }
    }



    /**
     * @return the firmware version to which the device can be updated to or
     *          null if none.
     */
    @Nullable
    @Override
    public String getUpdateVersion() {
        synchronized(state) {
            // Null until the checker's onUpgradeAvailable callback has run.
            return state.updateVersion;
        }
    }


    /**
     * Sets the type of the device
     * Mandatory for the firmware check to run
     */
    public void setProductType(@NonNull DeviceType productType) {
        // Must happen before the firmware check can run; a null product type only logs a warning
        // in checkFirmware.
        Log2.verbose(TAG, "setProductType", productType);
        synchronized(state) {
            this.state.productType = productType;
        }
    }

    /**
     * Only registers the capability; no request is sent to the device here.
     */
    @Override
    protected void onConnected() {
        // create the capability
        registerCapability(Capability.CapabilityType.FirmwareVersion);
    }







}
