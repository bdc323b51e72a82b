/*
 * Turns battery packets from a connected device into two published values: a coarse BatteryLevel,
 * exposed through the SpeedSensor side, and a raw percentage, exposed through the CadenceSensor
 * side. processPacket picks a conversion by packet type and by the device type the host reports.
 * It stores the result in the shared BatteryState under its lock, registers the matching
 * capability and posts the value to the listeners of that side. The device-type checks run on
 * first use and are cached in BatteryState. isCalibrating separately asks the GATT state machine,
 * when one was given, to read battery characteristics.
 */
package app.device.helper;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util2.KeyedMap;
import app.util2.KeyedMapImpl;
import app.util2.ListWrapper;
import app.device.api.CadenceSensor;
import app.device.api.Capability;
import app.device.api.DeviceInfoKey;
import app.device.api.SpeedSensor;
import app.device.api.TimestampedValue;
import app.ble.queue.BtleGattStateMachine;
import app.sensor.model.DeviceType;
import app.packet.Packet;
import battery.status.BatteryLevelPacket;
import battery.status.BatteryPercentPacket;
import battery.status.BatteryStatePacket;
import battery.status.LevelStatePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class BatteryHelper extends CharacteristicHelper implements SpeedSensor, CadenceSensor {

    @NonNull
    private static final String TAG = "Batt_Helper";

    /**
     * Lower bounds of the default percent bands: 1–10 is CRITICAL, 11–50 LOW, 51 and above GOOD;
     * anything below 1 has no level.
     */
    private static final int CRITICAL_PERCENT = 1;
    private static final int LOW_PERCENT = 11;
    private static final int GOOD_PERCENT = 51;

    /**
     * Receives BatteryLevel updates wrapped as SpeedData; as a copy-on-write set it lets add and
     * remove run while a posted delivery iterates it, and adding the same listener twice keeps one
     * entry.
     */
    @NonNull
    private final CopyOnWriteArraySet<SpeedListener> levelListeners = new CopyOnWriteArraySet<>();
    /**
     * Receives raw battery percentages wrapped as CadenceData, kept the same way as the level
     * listeners.
     */
    @NonNull
    private final CopyOnWriteArraySet<CadenceListener> percentListeners = new CopyOnWriteArraySet<>();

    /**
     * Holds the latest values and the cached device-type flags; every read and write of its fields
     * synchronises on this object.
     */
    @NonNull
    private final BatteryState state = new BatteryState();

    /**
     * Null when built with the one-argument constructor; then isCalibrating issues no reads and
     * returns false.
     */
    @Nullable
    private final BtleGattStateMachine gatt;

    public BatteryHelper(@NonNull Host authCallback) {
        this(authCallback, null);
    }

    public BatteryHelper(@NonNull Host authCallback, @Nullable BtleGattStateMachine gatt) {
        super(authCallback);
        this.gatt = gatt;
    }

    /**
     * A null flag means not yet checked; the first call asks the host for its connection type and
     * keeps the answer for the life of this helper, so a later change of connection type is not
     * seen.
     */
    private boolean isWahooTickr() {
        synchronized (state) {
            if (state.isWahooTickr == null) {
                DeviceType type = getHost().getConnection();
                state.isWahooTickr = (type == DeviceType.WAHOO_TICKR_FIT);
            }
            return state.isWahooTickr;
        }
    }

    /**
     * True for either the left or the right pedal type; cached like the other device checks.
     */
    private boolean isPowerPedals() {
        synchronized (state) {
            if (state.isPowerPedals == null) {
                DeviceType type = getHost().getConnection();
                if (type != DeviceType.WAHOO_POWER_PEDALS_LEFT && type != DeviceType.WAHOO_POWER_PEDALS_RIGHT) {
                    state.isPowerPedals = false;
                } else {
                    state.isPowerPedals = true;
                }
            }
            return state.isPowerPedals;
        }
    }

    /**
     * True only for the SHIMANO_DI2 type; cached on first use.
     */
    private boolean isShimano() {
        synchronized (state) {
            if (state.isShimano == null) {
                DeviceType type = getHost().getConnection();
                if (type == DeviceType.SHIMANO_DI2) {
                    state.isShimano = true;
                } else {
                    state.isShimano = false;
                }
            }
            return state.isShimano;
        }
    }

    /**
     * True only for the STAGES_POWER type; cached on first use and also consulted by
     * isCalibrating.
     */
    private boolean isStages() {
        synchronized (state) {
            if (state.isStages == null) {
                DeviceType type = getHost().getConnection();
                if (type == DeviceType.STAGES_POWER) {
                    state.isStages = true;
                } else {
                    state.isStages = false;
                }
            }
            return state.isStages;
        }
    }

    /**
     * When true, processPacket ignores every packet, so this helper publishes nothing for such a
     * device.
     */
    private boolean hasNativeLevel() {
        synchronized (state) {
            if (state.hasNativeLevel == null) {
                DeviceType type = getHost().getConnection();
                state.hasNativeLevel = type.isMelnomexOrClimb();
            }
            return state.hasNativeLevel;
        }
    }

    /**
     * One reading with a single entry keyed by DeviceInfoKey.Battery, so getLevel, getWorstLevel
     * and getLevelFor(Battery) all give the same value and getCount is 1.
     */
    private static class BatteryData extends TimestampedValue implements SpeedData {
        @NonNull
        final KeyedMap<DeviceInfoKey, BatteryLevel> levels;

        BatteryData(long timestampMillis, @NonNull BatteryLevel level) {
            super(timestampMillis);
            Map<DeviceInfoKey, BatteryLevel> map = new HashMap<>();
            map.put(DeviceInfoKey.Battery, level);
            levels = new KeyedMapImpl<>(map);
        }

        @NonNull
        @Override
        public KeyedMap<DeviceInfoKey, BatteryLevel> getLevels() {
            return levels;
        }

        @NonNull
        @Override
        public ListWrapper<DeviceInfoKey> getLevelKeys() {
            return levels.keys();
        }

        @NonNull
        @Override
        public BatteryLevel getLevel() {
            // Falls back to UNKNOWN when the map holds no Battery entry, so callers never get null
            // here.
            BatteryLevel level = levels.get(DeviceInfoKey.Battery);
            return (level != null) ? level : BatteryLevel.UNKNOWN;
        }

        @Nullable
        @Override
        public BatteryLevel getLevelFor(@NonNull DeviceInfoKey key) {
            return levels.get(key);
        }

        @NonNull
        @Override
        public BatteryLevel getWorstLevel() {
            return getLevel();
        }

        @NonNull
        @Override
        public String toString() {
            return "BatteryData [" + levels + "]";
        }

        @Nullable
        @Override
        public Float getMaxVoltage() {
            // These readings carry no voltage.
            return null;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }


    private static class BatteryPercentData extends TimestampedValue implements CadenceData {
        /**
         * Raw percentage as received, which may be 0 or another value the level converters reject.
         */
        final int percent;

        BatteryPercentData(long timestampMillis, int percent) {
            super(timestampMillis);
            this.percent = percent;
        }

        @Override
        public int getBatteryPercent() {
            return percent;
        }

        @NonNull
        @Override
        public String toString() {
            return "BatteryPercentData [" + percent + "]";
        }
    }

    /**
     * Returns without posting when nobody listens; otherwise delivery runs later through
     * logger.post and iterates the listener set as it is at that time.
     */
    private void notifyBatteryLevelData(@NonNull final SpeedData batteryData) {
        Log2.verbose(TAG, "notifyBatteryLevelData", batteryData);
        if (levelListeners.isEmpty()) {
            return;
        }
        logger.post(new Runnable() {
            @Override
            public void run() {
                for (SpeedListener mListener : levelListeners) {
                    mListener.onSpeedData(batteryData);
                }
            }
        });
    }

    /**
     * Same posting rule as the level path, for the percent listeners.
     */
    private void notifyBatteryPercentData(@NonNull final CadenceData batteryData) {
        Log2.verbose(TAG, "notifyBatteryPercentData", batteryData);
        if (percentListeners.isEmpty()) {
            return;
        }
        logger.post(new Runnable() {
            @Override
            public void run() {
                for (CadenceListener mListener : percentListeners) {
                    mListener.onCadenceData(batteryData);
                }
            }
        });
    }

    /**
     * Registers the Battery capability, then stores the level before posting it, so getSpeedInfo
     * already returns this value when listeners run.
     */
    private void setBatteryLevel(@NonNull SpeedData data) {
        registerCapability(Capability.CapabilityType.Battery);
        synchronized(state) {
            state.levelData = data;
            notifyBatteryLevelData(data);
        }
    }

    /**
     * Registers the BatteryPercent capability, then stores and posts the percent in the same order
     * as the level path.
     */
    private void setBatteryPercent(@NonNull CadenceData data) {
        registerCapability(Capability.CapabilityType.BatteryPercent);
        synchronized(state) {
            state.percentData = data;
            notifyBatteryPercentData(data);
        }
    }

    /**
     * Requests characteristic reads through the GATT state machine: one characteristic for Stages
     * power meters, otherwise three in this order. Returns true once the requests are issued and
     * false when no state machine was given.
     */
    @Override
    public boolean isCalibrating() {
        if (gatt == null) {
            Log2.error(TAG, "sendReadBatteryData no mBtleGatt");
            return false;
        } else {
            if (isStages()) {
                gatt.readCharacteristic(10779);
            } else {
                gatt.readCharacteristic(10777);
                gatt.readCharacteristic(10779);
                gatt.readCharacteristic(10778);
            }
            return true;
        }
    }

    /**
     * Default bands with inclusive lower bounds: 75 gives GOOD, 30 gives LOW, 5 gives CRITICAL,
     * and 0 or -1 log an error and give null, so callers skip the level update.
     */
    @Nullable
    private static BatteryLevel convertPercentToLevel(int percent) {
        if (percent >= GOOD_PERCENT) {
            return BatteryLevel.GOOD;
        } else if (percent >= LOW_PERCENT) {
            return BatteryLevel.LOW;
        } else if (percent >= CRITICAL_PERCENT) {
            return BatteryLevel.CRITICAL;
        } else {
            Log2.errorValue(TAG, "convertBatteryPercentToLevel invalid percent", percent);
            return null;
        }
    }

    /**
     * Bands with exclusive lower bounds: 16 and above GOOD, 6–15 LOW, 1–5 CRITICAL. For 15 this
     * gives LOW, as the default does, but 40 gives GOOD here and LOW under the default bands.
     */
    @Nullable
    private static BatteryLevel convertPercentToLevelPowerPlay(int percent) {
        if (percent > 15) {
            return BatteryLevel.GOOD;
        } else if (percent > 5) {
            return BatteryLevel.LOW;
        } else if (percent > 0) {
            return BatteryLevel.CRITICAL;
        } else {
            Log2.errorValue(TAG, "convertBatteryPercentToLevelPowerPlayZero invalid percent", percent);
            return null;
        }
    }

    /**
     * GOOD starts at 20 inclusive, 6–19 is LOW and 1–5 CRITICAL, so 19 is LOW here but GOOD under
     * the pedal and Stages bands.
     */
    @Nullable
    private static BatteryLevel convertPercentToLevelShimano(int percent) {
        if (percent >= 20) {
            return BatteryLevel.GOOD;
        } else if (percent > 5) {
            return BatteryLevel.LOW;
        } else if (percent > 0) {
            return BatteryLevel.CRITICAL;
        } else {
            Log2.errorValue(TAG, "convertBatteryPercentToLevelShimano invalid percent", percent);
            return null;
        }
    }

    /**
     * Same bands as convertPercentToLevelPowerPlay: 16 and above GOOD, 6–15 LOW, 1–5 CRITICAL,
     * below 1 null.
     */
    @Nullable
    private static BatteryLevel convertPercentToLevelStages(int percent) {
        if (percent > 15) {
            return BatteryLevel.GOOD;
        } else if (percent > 5) {
            return BatteryLevel.LOW;
        } else if (percent > 0) {
            return BatteryLevel.CRITICAL;
        } else {
            Log2.errorValue(TAG, "convertBatteryPercentToLevelStages invalid percent", percent);
            return null;
        }
    }

    @Override
    public void addCadenceListener(@NonNull CadenceListener listener) {
        percentListeners.add(listener);
    }

    @Override
    protected void clearListeners() {
        levelListeners.clear();
        percentListeners.clear();
    }

    /**
     * Null until the first percent has been stored.
     */
    @Override
    public CadenceData getCadenceData() {
        synchronized(state) {
            return state.percentData;
        }
    }

    @Override
    public void removeCadenceListener(@NonNull CadenceListener listener) {
        percentListeners.remove(listener);
    }

    /**
     * Null until the first level has been stored.
     */
    @Override
    public SpeedData getSpeedInfo() {
        synchronized(state) {
            return state.levelData;
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();
    }

    @Override
    public void removeSpeedListener(@NonNull SpeedListener listener) {
        levelListeners.remove(listener);
    }

    @Override
    public void addSpeedListener(@NonNull SpeedListener listener) {
        levelListeners.add(listener);
    }

    /**
     * Dispatches on packet type; types other than 1, 207, 206 and 41 are ignored.
     */
    @Override
    @SuppressLint("SwitchIntDef")
    public void processPacket(@NonNull Packet packet) {
        // A device whose type reports isMelnomexOrClimb drops every packet here, before any cast.
        if (hasNativeLevel()) {
            return;
        }
        switch (packet.getType()) {
            case 1:
                // Stages power meters are not handled through this packet
                if (!isStages()) {
                    // Tickr devices also publish a percent other than -1 as the raw percentage;
                    // every non-Stages device gets a derived level. Example: 42 gives LOW, while
                    // -1 gives no percent and no level, only the converter's error log.
                    BatteryLevelPacket blp = (BatteryLevelPacket) packet;
                    int percent = blp.getBatteryLevelPercent();
                    if ((percent != -1) && isWahooTickr()) {
                        setBatteryPercent(new BatteryPercentData(packet.getTimeMs(), percent));
                    }
                    BatteryLevel level = convertPercentToLevel(percent);
                    if (level != null) {
                        setBatteryLevel(new BatteryData(packet.getTimeMs(), level));
                    }

                }
                break;
            case 207:
                BatteryPercentPacket bpp = (BatteryPercentPacket) packet;
                int percent = bpp.getBatteryPercent();
                // The raw percent is published first and unconditionally, even when the converter
                // below then rejects it.
                setBatteryPercent(new BatteryPercentData(packet.getTimeMs(), percent));
                BatteryLevel level;
                // Chooses the converter by device type in this order: pedals, Stages, Shimano,
                // then the default bands.
                if (isPowerPedals()) {
                    level = convertPercentToLevelPowerPlay(percent);
                } else if (isStages()) {
                    level = convertPercentToLevelStages(percent);
                } else if (isShimano()) {
                    level = convertPercentToLevelShimano(percent);
                } else {
                    level = convertPercentToLevel(percent);
                }
                if (level != null) {
                    setBatteryLevel(new BatteryData(packet.getTimeMs(), level));
                }
                break;
            case 206:
                // This packet type is stored and posted as the level data itself, without any
                // conversion.
                setBatteryLevel((BatteryStatePacket) packet);
                break;
            case 41:
                LevelStatePacket lsp = (LevelStatePacket) packet;
                // Same choice as type 207 minus the Shimano check, so Shimano devices use the
                // default bands here; no raw percent is published for this type.
                int value = lsp.getLevel();
                BatteryLevel level2;
                if (isPowerPedals()) {
                    level2 = convertPercentToLevelPowerPlay(value);
                } else if (isStages()) {
                    level2 = convertPercentToLevelStages(value);
                } else {
                    level2 = convertPercentToLevel(value);
                }
                if (level2 != null) {
                    setBatteryLevel(new BatteryData(packet.getTimeMs(), level2));
                }
                break;
        }
    }

    /**
     * Each Boolean flag stays null until its check first runs.
     */
    private static class BatteryState {
        SpeedData levelData;
        CadenceData percentData;
        Boolean isWahooTickr;
        Boolean isPowerPedals;
        Boolean isStages;
        Boolean isShimano;
        Boolean hasNativeLevel;
    }
}
