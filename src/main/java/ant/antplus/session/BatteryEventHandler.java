/*
 * Turns ANT+ battery status events from a plugin controller into BatteryStatePacket updates for a
 * subclass. subscribeBatteryStatus attaches this handler's single listener to a common controller.
 * The listener maps each event to a battery level and records it, plus any voltage, under a
 * per-device key in shared maps. It then hands a packet built from those maps to onBatteryUpdate,
 * so the state keeps growing with every device seen on the handler's channel.
 */
package ant.antplus.session;

import androidx.annotation.NonNull;

import app.device.api.SpeedSensor.BatteryLevel;
import app.device.api.DeviceInfoKey;
import app.util2.KeyedMapImpl;
import app.log.Log2;
import battery.status.BatteryStatePacket;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/** Battery delegate for AntPlus implementation. */
abstract class BatteryEventHandler {
    @NonNull private final BatteryStore batteryStore = new BatteryStore();
    /**
     * Passed with the device number to DeviceMapper.getDeviceGear to form each battery entry's
     * key.
     */
    private final int channel;

    BatteryEventHandler(int channel) {
        this.channel = channel;
    }

    /**
     * Register for battery status updates.
     *
     * @param pcc the plugin controller
     */
    void subscribeBatteryStatus(@NonNull com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc pcc) {
        // Legacy and other controller classes get no battery subscription, only a log line.
        if (pcc instanceof com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc) {
            Log2.verbose(getTag(), ">> PCC AntPlusCommonPcc subscribeBatteryStatusEvent");
            ((com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc) pcc).subscribeBatteryStatusEvent(batteryListener);
        } else {
            Log2.verbose(getTag(), "registerForBatteryUpdates unexpected class", pcc);
        }
    }

    /** @return the tag for instances of this class */
    @NonNull
    protected abstract String getTag();

    /**
     * Battery state change event.
     *
     * @param battery new battery state
     */
    protected abstract void onBatteryUpdate(@NonNull BatteryStatePacket battery);

    @NonNull
    private final com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IBatteryStatusReceiver batteryListener =
            new com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IBatteryStatusReceiver() {
                @Override
                public final void onNewBatteryStatus(
                        final long timestampNs,
                        final EnumSet<com.dsi.ant.plugins.antplus.pcc.defines.EventFlag> flags,
                        final long operatingTime32sNull,
                        final BigDecimal batteryVoltageNull,
                        final com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus batteryStatusNull,
                        final int batteryLevelNull,
                        final int numberOfBatteriesNull,
                        final int deviceNumber) {
                    // Events with no status, or with a status DeviceMapper cannot map, are dropped
                    // before anything is stored, so earlier entries stay as they were.
                    if (batteryStatusNull == null) {
                        Log2.error(getTag(), "<< PCC onNewBatteryStatus batteryStatus null");
                        return;
                    }

                    BatteryLevel batteryLevel = DeviceMapper.toBatteryStatus(batteryStatusNull);

                    if (batteryLevel == null) {
                        Log2.error(getTag(), "<< PCC onNewBatteryStatus invalid batteryStatus", batteryStatusNull);
                        return;
                    }

                    int gear = DeviceMapper.getDeviceGear(channel, deviceNumber);
                    DeviceInfoKey deviceInfoKey = new DeviceInfoKey(gear, deviceNumber);

                    final BatteryStatePacket batteryStatePacket;

                    // Storing and building the packet under one lock keeps concurrent events from
                    // interleaving between the two maps. onBatteryUpdate runs after the lock is
                    // released.
                    synchronized (batteryStore) {
                        batteryStore.batteryStatuses.put(deviceInfoKey, batteryLevel);

                        // A null voltage leaves any earlier voltage for that device in place, so
                        // the map can hold a level that is newer than its voltage.
                        if (batteryVoltageNull != null) {
                            batteryStore.batteryVoltages.put(deviceInfoKey, batteryVoltageNull.floatValue());
                        }

                        batteryStatePacket = new BatteryStatePacket(
                                numberOfBatteriesNull,
                                new KeyedMapImpl<>(batteryStore.batteryStatuses),
                                new KeyedMapImpl<>(batteryStore.batteryVoltages));
                    }

                    Log2.verbose(getTag(), "<< PCC onNewBatteryStatus", batteryStatusNull, batteryLevel, gear);
                    onBatteryUpdate(batteryStatePacket);
                }
            };

    /**
     * Maps keyed by gear and device number. Entries are only added or replaced, never removed.
     */
    private static class BatteryStore {
        @NonNull final Map<DeviceInfoKey, BatteryLevel>  batteryStatuses = new HashMap<>();
        @NonNull final Map<DeviceInfoKey, Float>         batteryVoltages = new HashMap<>();
    }

}
