package com.ralrevio.crux.sensor;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.CruxPeers;
import com.ralrevio.crux.data_types.CruxBikeRadarTargetData;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxTrackCfgPeer;

import app.config2.StdCfgManager;
import app.fit.session.CalorieHelper;
import app.units.EnergyConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The core's sensor decoder behind CruxSensor. It reads ANT+ data pages (by the sensor's ANT type)
 * and BLE characteristic values (by their 16 bit UUID) of heart rate, speed, cadence, power,
 * running, battery, trainer, shifting and radar sensors, and reports what they carry to the wrapper
 * as instant values, rate and total pairs, and sensor events (the CallbackId protocol); heart rate
 * and cadence go out per second, as the app keeps its rates; power once a value, as a rate with its
 * work where one can be made, else as an instant; calories with power's work and with heart rate, as
 * the app's own processors count them. Trainer targets go out as FE-C pages (ANT) or fitness machine
 * control point writes (BLE); spin down and zero offset calibration run through the calibration
 * pages.
 */
public final class CruxSensorCore {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxSensorCore of(long handle) {
        CruxSensorCore peer = com.ralrevio.crux.CruxPeers.get(handle, CruxSensorCore.class);
        if (peer == null) throw new IllegalStateException("no CruxSensorCore for handle " + handle);
        return peer;
    }

    // ANT sensor types (AntSensorType)
    static final int ANT_CADENCE = 0;
    static final int ANT_POWER = 1;
    static final int ANT_SPEED = 2;
    static final int ANT_SPEED_CADENCE = 3;
    static final int ANT_HEARTRATE = 4;
    static final int ANT_FITNESS_EQUIP = 6;
    static final int ANT_SHIMANO_DI2 = 10;
    static final int ANT_RADAR = 13;

    // BLE characteristics
    static final int BLE_BATTERY_LEVEL = 0x2A19;
    static final int BLE_HEART_RATE = 0x2A37;
    static final int BLE_RSC = 0x2A53;
    static final int BLE_CSC = 0x2A5B;
    static final int BLE_CYCLING_POWER = 0x2A63;
    static final int BLE_INDOOR_BIKE_DATA = 0x2AD2;
    static final int BLE_FTMS_CONTROL_POINT = 0x2AD9;

    static final double DEFAULT_WHEEL_CIRC_M = 2.096;
    static final long SPINDOWN_TIMEOUT_MS = 120_000;

    final long trackCfg;
    final int sensorId;
    final int deviceType;

    int connectionState;
    @NonNull final Set<Integer> capabilities = new HashSet<>();
    @NonNull final Map<Integer, Float> trainerValues = new HashMap<>();
    @NonNull final List<CruxBikeRadarTargetData> radarTargets = new ArrayList<>();

    boolean spindownInProgress;
    long spindownStartMs;
    float spindownTargetMps;
    // Manual zero: whether one is running, and the offset (calibration data) of the last success
    boolean manualZeroInProgress;
    int manualZeroOffset;
    boolean radarShutdown;

    // Last counters: {event time (1/1024 s units or ms), count, up time ms}
    @Nullable long[] lastWheel;
    @Nullable long[] lastCrank;
    @Nullable long[] lastBeats;
    @Nullable long[] lastPower;
    // Up time of the last BLE heart rate and cycling power values
    long lastHeartRateMs;
    long lastBlePowerMs;
    // Whether the shifting system has sent its gear counts
    boolean gearCountsKnown;
    // The calories of the heart rate, by the app's rule and the user's profile; made at the first value
    // and again after a workout's start
    @Nullable CalorieHelper heartRateCalories;

    CruxSensorCore(long trackCfg, int sensorId, int deviceType) {
        this.trackCfg = trackCfg;
        this.sensorId = sensorId;
        this.deviceType = deviceType;
    }

    // ---------------------------------------------------------------------------------------------
    // Output

    private void instant(@NonNull CruxObject out, @NonNull CruxDataType type, long upTimeMs, double value) {
        out.putCruxResponseInteger(CruxSensor.CallbackId.ON_INSTANT_DATA_DATA_TYPE, "type", type.getCode());
        out.putCruxResponseLong(CruxSensor.CallbackId.ON_INSTANT_DATA_UP_TIME_MS, "upTimeMs", upTimeMs);
        out.putCruxResponseDouble(CruxSensor.CallbackId.ON_INSTANT_DATA_VALUE, "value", value);
        // As the app's own processors do, a bike or run value goes out under its general type too
        if (type.getGenericType() != null) instant(out, type.getGenericType(), upTimeMs, value);
    }

    private void rateAccum(@NonNull CruxObject out, @NonNull CruxDataType rateType, @NonNull CruxDataType accumType,
                           long upTimeMs, long deltaMs, double rate, double accum) {
        out.putCruxResponseInteger(CruxSensor.CallbackId.ON_RATE_ACCUM_DATA_RATE_DATA_TYPE, "rateType", rateType.getCode());
        out.putCruxResponseInteger(CruxSensor.CallbackId.ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE, "accumType", accumType.getCode());
        out.putCruxResponseLong(CruxSensor.CallbackId.ON_RATE_ACCUM_DATA_UP_TIME_MS, "upTimeMs", upTimeMs);
        out.putCruxResponseLong(CruxSensor.CallbackId.ON_RATE_ACCUM_DATA_DELTA_MS, "deltaMs", deltaMs);
        out.putCruxResponseDouble(CruxSensor.CallbackId.ON_RATE_ACCUM_DATA_RATE_VALUE, "rate", rate);
        out.putCruxResponseDouble(CruxSensor.CallbackId.ON_RATE_ACCUM_DATA_ACCUM_VALUE, "accum", accum);
        if (rateType.getGenericType() != null && accumType.getGenericType() != null) {
            rateAccum(out, rateType.getGenericType(), accumType.getGenericType(), upTimeMs, deltaMs, rate, accum);
        }
    }

    private static void event(@NonNull CruxObject out, int type, double a1, double a2, double a3) {
        out.putCruxResponseDouble4(CruxSensor.CallbackId.ON_SENSOR_EVENT_COMPLETE, type, a1, a2, a3);
    }

    private void capability(@NonNull CruxObject out, int capabilityType) {
        if (capabilities.add(capabilityType)) {
            event(out, CruxSensorEventType.NEW_CAPABILITY, capabilityType, 0, 0);
        }
    }

    private static int u8(@NonNull byte[] b, int i) {
        return b[i] & 0xFF;
    }

    private static int u16(@NonNull byte[] b, int i) {
        return u8(b, i) | (u8(b, i + 1) << 8);
    }

    private static int s16(@NonNull byte[] b, int i) {
        return (short) u16(b, i);
    }

    private static long u32(@NonNull byte[] b, int i) {
        return (u16(b, i) | ((long) u16(b, i + 2) << 16)) & 0xFFFFFFFFL;
    }

    /**
     * The revolutions and time since the last reading of a rolling counter (time in 1/timeUnit s,
     * both wrapping at their bit width); null for the first reading or one without progress.
     */
    @Nullable
    private static long[] delta(@Nullable long[] last, long time, long count, long timeMod, long countMod) {
        if (last == null) return null;
        long dt = (time - last[0] + timeMod) % timeMod;
        long dc = (count - last[1] + countMod) % countMod;
        if (dt == 0) return null;
        return new long[]{dt, dc};
    }

    // ---------------------------------------------------------------------------------------------
    // ANT

    int addPacketAnt(@NonNull CruxObject out, int antType, long upTimeMs, @NonNull byte[] p, int len) {
        if (len < 8 || p.length < 8) return -1;
        int page = u8(p, 0) & 0x7F;
        switch (antType) {
            case ANT_HEARTRATE:
                onBeats(out, upTimeMs, u16(p, 4), u8(p, 6), u8(p, 7));
                break;
            case ANT_SPEED:
                onWheel(out, upTimeMs, u16(p, 4), u16(p, 6), 1024, 0x10000);
                break;
            case ANT_CADENCE:
                onCrank(out, upTimeMs, u16(p, 4), u16(p, 6), 1024);
                break;
            case ANT_SPEED_CADENCE:
                onCrank(out, upTimeMs, u16(p, 0), u16(p, 2), 1024);
                onWheel(out, upTimeMs, u16(p, 4), u16(p, 6), 1024, 0x10000);
                return 0;
            case ANT_POWER:
                if (page == 0x10) {
                    capability(out, CruxSensorCapabilityType.MANUAL_ZERO);
                    onPowerPage(out, upTimeMs, u8(p, 1), u8(p, 3), u16(p, 4), u16(p, 6));
                } else if (page == 0x01) {
                    onCalibrationResponse(out, p);
                }
                break;
            case ANT_FITNESS_EQUIP:
                capability(out, CruxSensorCapabilityType.TRAINER);
                capability(out, CruxSensorCapabilityType.SPINDOWN);
                if (page == 0x10) {
                    instant(out, CruxDataType.SPEED_BIKE, upTimeMs, u16(p, 4) / 1000.0);
                    if (u8(p, 6) != 0xFF) instant(out, CruxDataType.HEARTRATE, upTimeMs, u8(p, 6) / 60.0);
                } else if (page == 0x19) {
                    if (u8(p, 2) != 0xFF) instant(out, CruxDataType.CADENCE_BIKE, upTimeMs, u8(p, 2) / 60.0);
                    int power = u16(p, 5) & 0x0FFF;
                    if (power != 0x0FFF) onPowerPage(out, upTimeMs, u8(p, 1), 0xFF, u16(p, 3), power);
                } else if (page == 0x02) {
                    // Calibration in progress: the speed to reach for the spin down.
                    spindownTargetMps = u16(p, 4) / 1000f;
                    event(out, CruxSensorEventType.SPINDOWN, 3, 0, 0);
                } else if (page == 0x01) {
                    onCalibrationResponse(out, p);
                }
                break;
            case ANT_SHIMANO_DI2:
                if (page == 0x11) {
                    // The gear counts, front and rear, sent on request
                    gearCountsKnown = true;
                    instant(out, CruxDataType.GEAR_COUNT_FRONT, upTimeMs, u8(p, 2));
                    instant(out, CruxDataType.GEAR_COUNT_REAR, upTimeMs, u8(p, 3));
                } else if (page == 0x00) {
                    instant(out, CruxDataType.GEAR_INDEX_FRONT, upTimeMs, u8(p, 2));
                    instant(out, CruxDataType.GEAR_INDEX_REAR, upTimeMs, u8(p, 3));
                    if (!gearCountsKnown) {
                        out.putCruxResponseBytes(CruxSensor.CallbackId.ON_SENSOR_SEND_ANT_BROADCAST_DATA, "request",
                                new byte[]{(byte) 0x80, 0x3F, -1, -1, -1, -1, -1, -1});
                    }
                }
                break;
            case ANT_RADAR:
                capability(out, CruxSensorCapabilityType.RADAR);
                if (page == 0x30 || page == 0x31) onRadarTargets(out, p, page == 0x30 ? 0 : 4);
                break;
            default:
                break;
        }
        if (page == 0x52) onBatteryPage(out, p);
        return 0;
    }

    private void onBeats(@NonNull CruxObject out, long upTimeMs, int beatTime, int beatCount, int heartRate) {
        onHeartRate(out, upTimeMs, heartRate);
        long[] d = delta(lastBeats, beatTime, beatCount, 0x10000, 0x100);
        lastBeats = new long[]{beatTime, beatCount};
        if (d != null && d[1] > 0) {
            long dtMs = d[0] * 1000 / 1024;
            rateAccum(out, CruxDataType.HEARTRATE, CruxDataType.HEART_BEATS, upTimeMs, dtMs, heartRate / 60.0, d[1]);
        }
    }

    private void onWheel(@NonNull CruxObject out, long upTimeMs, long time, long revs, int timeUnit, long revsMod) {
        long[] d = delta(lastWheel, time, revs, 0x10000, revsMod);
        lastWheel = new long[]{time, revs};
        if (d == null) return;
        double dtSec = d[0] / (double) timeUnit;
        double distance = d[1] * wheelCircM();
        rateAccum(out, CruxDataType.SPEED_BIKE, CruxDataType.DISTANCE_BIKE, upTimeMs, Math.round(dtSec * 1000),
                distance / dtSec, distance);
    }

    private void onCrank(@NonNull CruxObject out, long upTimeMs, long time, long revs, int timeUnit) {
        long[] d = delta(lastCrank, time, revs, 0x10000, 0x10000);
        lastCrank = new long[]{time, revs};
        if (d == null) return;
        double dtSec = d[0] / (double) timeUnit;
        rateAccum(out, CruxDataType.CADENCE_BIKE, CruxDataType.CRANK_REVS, upTimeMs, Math.round(dtSec * 1000),
                d[1] / dtSec, d[1]);
    }

    private void onPowerPage(@NonNull CruxObject out, long upTimeMs, int eventCount, int cadence, int accumPower, int power) {
        if (cadence != 0xFF) instant(out, CruxDataType.CADENCE_BIKE, upTimeMs, cadence / 60.0);
        long[] last = lastPower;
        lastPower = new long[]{eventCount, accumPower, upTimeMs};
        long events = last != null ? (eventCount - last[0] + 0x100) % 0x100 : 0;
        long dtMs = last != null ? upTimeMs - last[2] : 0;
        if (events == 0 || dtMs <= 0) {
            instant(out, CruxDataType.POWER_BIKE, upTimeMs, power);
            return;
        }
        double avg = ((accumPower - last[1] + 0x10000) % 0x10000) / (double) events;
        powerRate(out, upTimeMs, dtMs, avg);
    }

    /** A power value of a BLE sensor, which carries no work: the work since the last value, at this power. */
    private void onBlePower(@NonNull CruxObject out, long upTimeMs, int power) {
        if (lastBlePowerMs > 0 && upTimeMs > lastBlePowerMs) {
            powerRate(out, upTimeMs, upTimeMs - lastBlePowerMs, power);
        } else {
            instant(out, CruxDataType.POWER_BIKE, upTimeMs, power);
        }
        lastBlePowerMs = upTimeMs;
    }

    /** Power with its work, and the calories of that work: a kJ counted as a kcal, as AccumulatingPowerProcessor does. */
    private void powerRate(@NonNull CruxObject out, long upTimeMs, long dtMs, double watts) {
        double joules = watts * dtMs / 1000.0;
        rateAccum(out, CruxDataType.POWER_BIKE, CruxDataType.WORK_BIKE, upTimeMs, dtMs, watts, joules);
        double rateKCal = EnergyConverter.caloriesToKilocalories(watts);
        double kCal = EnergyConverter.caloriesToKilocalories(joules);
        rateAccum(out, CruxDataType.CALORIE_RATE, CruxDataType.CALORIES, upTimeMs, dtMs, rateKCal, kCal);
        rateAccum(out, CruxDataType.CALORIE_RATE_PWR, CruxDataType.CALORIES_PWR, upTimeMs, dtMs, rateKCal, kCal);
    }

    /** A heart rate value, and its calories as HeartrateProcessor counts them. */
    private void onHeartRate(@NonNull CruxObject out, long upTimeMs, int bpm) {
        instant(out, CruxDataType.HEARTRATE, upTimeMs, bpm / 60.0);
        // Read once: a workout's start may drop the helper from another thread
        CalorieHelper calories = heartRateCalories;
        if (calories == null) {
            StdCfgManager cfgMgr = StdCfgManager.getInstance();
            // out is the wrapper that owns this core, the same at every call
            heartRateCalories = calories = new CalorieHelper(cfgMgr.getGender(), cfgMgr.getWeight(), cfgMgr.getAge(),
                    cfgMgr.getHrMax(), cfgMgr.getHeight(), cfgMgr.getLifestyle()) {
                @Override
                protected void onCaloriesBurned(int lapNum, long timeMs, double calPerMin, long elapsedMs, double calSoFar) {
                    rateAccum(out, CruxDataType.CALORIE_RATE, CruxDataType.CALORIES, timeMs, elapsedMs, calPerMin, calSoFar);
                    rateAccum(out, CruxDataType.CALORIE_RATE_HR, CruxDataType.CALORIES_HR, timeMs, elapsedMs, calPerMin, calSoFar);
                }
            };
        }
        calories.addHeartrateSample(sensorId, upTimeMs, bpm);
    }

    private void onBatteryPage(@NonNull CruxObject out, @NonNull byte[] p) {
        // Coarse voltage and status (bits 4-6 of byte 7: 1 new .. 5 critical) as a percentage.
        int status = (u8(p, 7) >> 4) & 0x07;
        if (status < 1 || status > 5) return;
        int percent = new int[]{100, 80, 50, 20, 5}[status - 1];
        capability(out, CruxSensorCapabilityType.BATTERY);
        event(out, CruxSensorEventType.BATTERY, 1, 0, percent);
    }

    private void onCalibrationResponse(@NonNull CruxObject out, @NonNull byte[] p) {
        int id = u8(p, 1);
        if (spindownInProgress) {
            spindownInProgress = false;
            event(out, CruxSensorEventType.SPINDOWN, (id & 0x80) != 0 ? 4 : 1, 0, 0);
        } else if (manualZeroInProgress) {
            // 0xAC is success, with the offset in bytes 6-7; the event's code is 0 for success.
            manualZeroInProgress = false;
            boolean ok = (id == 0xAC);
            if (ok) manualZeroOffset = s16(p, 6);
            event(out, CruxSensorEventType.MANUAL_ZERO, ok ? 0 : 1, 0, 0);
        }
    }

    /** Four targets a page: threat levels (2 bits each), sides (2 bits each), ranges (6 bits each,
     * 3.125 m) and closing speeds (4 bits each, 3.04 m/s). */
    private void onRadarTargets(@NonNull CruxObject out, @NonNull byte[] p, int first) {
        while (radarTargets.size() < first + 4) radarTargets.add(null);
        int threats = u8(p, 1);
        int sides = u8(p, 2);
        long ranges = u8(p, 3) | (u8(p, 4) << 8) | ((long) u8(p, 5) << 16);
        int speeds = u16(p, 6);
        for (int i = 0; i < 4; i++) {
            int threat = (threats >> (2 * i)) & 3;
            CruxBikeRadarTargetData t = threat == 0 ? null : new CruxBikeRadarTargetData(threat,
                    (sides >> (2 * i)) & 3, ((ranges >> (6 * i)) & 0x3F) * 3.125f, ((speeds >> (4 * i)) & 0xF) * 3.04f);
            radarTargets.set(first + i, t);
        }
        // Code 0: the targets changed (the radar helper reads them back by index).
        event(out, CruxSensorEventType.RADAR, 0, 0, 0);
    }

    // ---------------------------------------------------------------------------------------------
    // BLE

    void addPacketBtle(@NonNull CruxObject out, long upTimeMs, int charType, @NonNull byte[] p, int len) {
        if (len <= 0 || len > p.length) return;
        try {
            switch (charType) {
                case BLE_HEART_RATE: {
                    int flags = u8(p, 0);
                    int hr = (flags & 1) != 0 ? u16(p, 1) : u8(p, 1);
                    onHeartRate(out, upTimeMs, hr);
                    // As the ANT pages do, the beats since the last value, at this rate
                    if (lastHeartRateMs > 0 && upTimeMs > lastHeartRateMs) {
                        long dtMs = upTimeMs - lastHeartRateMs;
                        rateAccum(out, CruxDataType.HEARTRATE, CruxDataType.HEART_BEATS, upTimeMs, dtMs, hr / 60.0, hr * dtMs / 60000.0);
                    }
                    lastHeartRateMs = upTimeMs;
                    break;
                }
                case BLE_CSC: {
                    int flags = u8(p, 0);
                    int i = 1;
                    if ((flags & 1) != 0) {
                        onWheel(out, upTimeMs, u16(p, i + 4), u32(p, i), 1024, 0x100000000L);
                        i += 6;
                    }
                    if ((flags & 2) != 0) onCrank(out, upTimeMs, u16(p, i + 2), u16(p, i), 1024);
                    break;
                }
                case BLE_CYCLING_POWER: {
                    int flags = u16(p, 0);
                    capability(out, CruxSensorCapabilityType.MANUAL_ZERO);
                    onBlePower(out, upTimeMs, s16(p, 2));
                    int i = 4;
                    if ((flags & 0x01) != 0) i += 1;
                    if ((flags & 0x04) != 0) i += 2;
                    if ((flags & 0x10) != 0) {
                        onWheel(out, upTimeMs, u16(p, i + 4), u32(p, i), 2048, 0x100000000L);
                        i += 6;
                    }
                    if ((flags & 0x20) != 0) onCrank(out, upTimeMs, u16(p, i + 2), u16(p, i), 1024);
                    break;
                }
                case BLE_RSC: {
                    instant(out, CruxDataType.SPEED_RUN, upTimeMs, u16(p, 1) / 256.0);
                    instant(out, CruxDataType.CADENCE_RUN, upTimeMs, u8(p, 3) / 60.0);
                    break;
                }
                case BLE_BATTERY_LEVEL:
                    capability(out, CruxSensorCapabilityType.BATTERY);
                    event(out, CruxSensorEventType.BATTERY, 1, 0, u8(p, 0));
                    break;
                case BLE_INDOOR_BIKE_DATA: {
                    capability(out, CruxSensorCapabilityType.TRAINER);
                    int flags = u16(p, 0);
                    int i = 2;
                    if ((flags & 0x01) == 0) {
                        instant(out, CruxDataType.SPEED_BIKE, upTimeMs, u16(p, i) / 360.0);
                        i += 2;
                    }
                    if ((flags & 0x02) != 0) i += 2;
                    if ((flags & 0x04) != 0) {
                        instant(out, CruxDataType.CADENCE_BIKE, upTimeMs, u16(p, i) / 120.0);
                        i += 2;
                    }
                    if ((flags & 0x08) != 0) i += 2;
                    if ((flags & 0x10) != 0) i += 3;
                    if ((flags & 0x20) != 0) i += 2;
                    if ((flags & 0x40) != 0) onBlePower(out, upTimeMs, s16(p, i));
                    break;
                }
                default:
                    break;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // A value shorter than its flags say is dropped.
        }
    }

    private double wheelCircM() {
        Float mm = trainerValues.get(CruxSensorTrainerDataType.SIM_MODE_WHEEL_CIRC_MM);
        if (mm != null && mm > 0) return mm / 1000.0;
        // Else the wheel size set for this sensor in the track config, in metres.
        CruxTrackCfgPeer cfg = CruxTrackCfgPeer.get(trackCfg);
        float m = (cfg != null) ? cfg.getValueNum(sensorId, CruxTrackCfgPeer.WHEEL_CIRC_M) : Float.MAX_VALUE;
        return (m > 0 && m < Float.MAX_VALUE) ? m : DEFAULT_WHEEL_CIRC_M;
    }

    // ---------------------------------------------------------------------------------------------
    // Control

    private boolean isAnt() {
        return deviceType != 0xFFFF;
    }

    private boolean send(@NonNull CruxObject out, @NonNull byte[] antPage, @NonNull byte[] bleWrite) {
        if (isAnt()) {
            out.putCruxResponseBytes(CruxSensor.CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA, "ack", antPage);
        } else {
            out.putCruxResponseBytes(BLE_FTMS_CONTROL_POINT, "write", bleWrite);
        }
        return true;
    }

    boolean applyTrainerValues(@NonNull CruxObject out) {
        Float mode = trainerValues.get(CruxSensorTrainerDataType.MODE);
        Float erg = trainerValues.get(CruxSensorTrainerDataType.ERG_MODE_POWER_WATTS);
        Float res = trainerValues.get(CruxSensorTrainerDataType.RES_MODE_RES_PERC);
        Float grade = trainerValues.get(CruxSensorTrainerDataType.SIM_MODE_GRADE_PERC);
        int m = mode != null ? mode.intValue() : (erg != null ? 1 : res != null ? 2 : grade != null ? 4 : -1);
        if (m == 1 && erg != null) {
            int quarterWatts = Math.round(erg * 4);
            int watts = Math.round(erg);
            return send(out, new byte[]{0x31, -1, -1, -1, -1, -1, (byte) quarterWatts, (byte) (quarterWatts >> 8)},
                    new byte[]{0x05, (byte) watts, (byte) (watts >> 8)});
        }
        if (m == 2 && res != null) {
            int half = Math.round(res * 2);
            int tenths = Math.round(res * 10);
            return send(out, new byte[]{0x30, -1, -1, -1, -1, -1, -1, (byte) half},
                    new byte[]{0x04, (byte) tenths});
        }
        if (grade != null) {
            Float crr = trainerValues.get(CruxSensorTrainerDataType.SIM_MODE_ROLL_RESIS_COEF);
            Float wind = trainerValues.get(CruxSensorTrainerDataType.SIM_MODE_WIND_SPEED_MPS);
            Float cw = trainerValues.get(CruxSensorTrainerDataType.SIM_MODE_WIND_RESIS_COEF);
            int antGrade = Math.round((grade + 200) * 100);
            int bleGrade = Math.round(grade * 100);
            int antCrr = crr != null ? Math.round(crr / 5e-5f) : 0xFF;
            int bleCrr = crr != null ? Math.round(crr / 1e-4f) : 0;
            int windMm = wind != null ? Math.round(wind * 1000) : 0;
            int cwU = cw != null ? Math.round(cw * 100) : 51;
            return send(out, new byte[]{0x33, -1, -1, -1, -1, (byte) antGrade, (byte) (antGrade >> 8), (byte) antCrr},
                    new byte[]{0x11, (byte) windMm, (byte) (windMm >> 8), (byte) bleGrade, (byte) (bleGrade >> 8),
                            (byte) bleCrr, (byte) cwU});
        }
        return false;
    }

    boolean startSpindown(@NonNull CruxObject out) {
        long now = SystemClock.uptimeMillis();
        if (spindownInProgress && now - spindownStartMs < SPINDOWN_TIMEOUT_MS) return false;
        spindownInProgress = true;
        spindownStartMs = now;
        event(out, CruxSensorEventType.SPINDOWN, 0, 0, 0);
        return send(out, new byte[]{0x01, (byte) 0x80, 0, 0, 0, 0, 0, 0}, new byte[]{0x13, 0x01});
    }

    boolean abortSpindown(@NonNull CruxObject out) {
        if (!spindownInProgress) return false;
        spindownInProgress = false;
        event(out, CruxSensorEventType.SPINDOWN, 1, 0, 0);
        return true;
    }

    boolean startManualZero(@NonNull CruxObject out) {
        manualZeroInProgress = true;
        out.putCruxResponseBytes(isAnt() ? CruxSensor.CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA : 0x2A66, "zero",
                isAnt() ? new byte[]{0x01, (byte) 0xAA, -1, -1, -1, -1, -1, -1} : new byte[]{0x0C});
        return true;
    }

    @Nullable
    CruxBikeRadarTargetData radarTarget(int index) {
        int n = 0;
        for (CruxBikeRadarTargetData t : radarTargets) {
            if (t == null) continue;
            if (n++ == index) return t;
        }
        return null;
    }

    /** The handle of a copy of the target at index, 0 when there is none. */
    long cloneRadarTarget(int index) {
        CruxBikeRadarTargetData t = radarTarget(index);
        return t != null ? CruxPeers.put(t.copy()) : 0;
    }
}
