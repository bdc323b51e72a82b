/*
 * Reads a workout FIT file on parseAll and answers queries about it: the summary's identity and
 * period handles, values named by CruxDefn codes, device info fields, the number of out-of-order
 * records and the activity's UTC offset. Until parseAll has run, the getters return their empty
 * answers: "", -1, 0 or the caller's default. parseAll keeps three things from one read: the raw
 * messages, a summary built without track config or pool length, and the device info messages in
 * file order. Device indexes count those messages in file order.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmin.fit.Mesg;
import com.ralrevio.crux.CruxPeers;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDefnCodec;
import com.ralrevio.crux.track.CruxPeriodDefn;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.crux.workout.CruxWorkoutPeriodPeer;
import com.ralrevio.crux.workout.CruxWorkoutSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The core's workout details parser: the summary of a workout FIT file (workout and sessions),
 * its identity (app token, number, name) and its devices' battery, serial and software version.
 */
final class CruxFitWorkoutDetailsPeer {

    @NonNull
    private final String path;
    @Nullable
    private CruxFitFileData data;
    @Nullable
    private CruxWorkoutSummary summary;
    @NonNull
    private List<Mesg> deviceInfos = new ArrayList<>();

    CruxFitWorkoutDetailsPeer(@NonNull String path) {
        this.path = path;
    }

    @Nullable
    static CruxFitWorkoutDetailsPeer get(long handle) {
        return CruxPeers.get(handle, CruxFitWorkoutDetailsPeer.class);
    }

    void parseAll() {
        // The previous summary is released first, so calling parseAll again does not keep the old
        // one held.
        release();
        data = CruxFitFileData.read(path);
        summary = CruxWorkoutSummary.build(data.mesgs, null, null);
        deviceInfos = data.all(CruxFitFileData.MESG_DEVICE_INFO);
    }

    void release() {
        if (summary != null) {
            summary.release();
        }
    }

    @NonNull
    String getAppToken() {
        return (summary != null && summary.appToken != null) ? summary.appToken : "";
    }

    @NonNull
    String getWorkoutName() {
        return (summary != null && summary.workoutName != null) ? summary.workoutName : "";
    }

    int getWorkoutNum() {
        // The summary's workout number is narrowed to int.
        return (summary != null) ? (int) summary.workoutNum : -1;
    }

    int getFtp() {
        return (summary != null && summary.thresholdPower != null) ? summary.thresholdPower : -1;
    }

    long getWorkout() {
        // A handle of 0 means there is no workout period.
        return (summary != null && summary.workout != null) ? summary.workout.handle() : 0;
    }

    int getSessionCount() {
        return (summary != null) ? summary.sessions.size() : 0;
    }

    long getSession(int index) {
        return (summary != null && index >= 0 && index < summary.sessions.size()) ? summary.sessions.get(index).handle() : 0;
    }

    /** Records whose time stamp is earlier than the record before them. */
    int getOutOfOrderMesgCount() {
        int count = 0;
        // Starting at Long.MIN_VALUE keeps the first stamped record from counting. Because last
        // holds the running maximum, each record below any earlier stamp counts: stamps 10, 20,
        // 15, 16 give 2.
        long last = Long.MIN_VALUE;
        if (data != null) {
            for (Mesg m : data.all(CruxFitFileData.MESG_RECORD)) {
                Long t = CruxFitFileData.longValue(m, CruxFitFileData.FIELD_TIMESTAMP);
                if (t != null) {
                    count += (t < last) ? 1 : 0;
                    last = Math.max(last, t);
                }
            }
        }
        return count;
    }

    /** The seconds local time runs ahead of UTC, from the activity message. */
    int getUtcOffsetSec() {
        Mesg activity = (data == null) ? null : data.first(CruxFitFileData.MESG_ACTIVITY);
        Long utc = CruxFitFileData.longValue(activity, CruxFitFileData.FIELD_TIMESTAMP);
        // The offset is field 5 minus the time stamp, for example 4600 - 1000 = 3600. Without both
        // values it is 0.
        Long local = CruxFitFileData.longValue(activity, 5);
        return (utc != null && local != null) ? (int) (local - utc) : 0;
    }

    /**
     * The battery charge in percent of a device: idx counts all device info messages (absIdx) or
     * only those that report a battery. -1 when there is none.
     */
    int getBatteryCharge(int idx, boolean absIdx) {
        // Take device infos A (no battery), B (level 80) and C (level 50). With absIdx, idx 0 is A
        // and the result is -1. Without absIdx, idx 0 is B and the result is 80.
        List<Mesg> list = new ArrayList<>();
        for (Mesg m : deviceInfos) {
            if (absIdx || battery(m) >= 0) {
                list.add(m);
            }
        }
        return (idx >= 0 && idx < list.size()) ? battery(list.get(idx)) : -1;
    }

    private static int battery(@NonNull Mesg m) {
        // A numeric battery_level takes precedence; battery_status is mapped to a rough percentage
        // only when there is no level.
        Double level = CruxFitFileData.value(m, "battery_level");
        if (level != null) {
            return level.intValue();
        }
        Double status = CruxFitFileData.value(m, "battery_status");
        if (status == null) {
            return -1;
        }
        switch (status.intValue()) {
            case CruxFitBatteryStatus.NEW:
                return 100;
            case CruxFitBatteryStatus.GOOD:
                return 80;
            case CruxFitBatteryStatus.OK:
                return 50;
            case CruxFitBatteryStatus.LOW:
                return 20;
            case CruxFitBatteryStatus.CRITICAL:
                return 5;
            default:
                return -1;
        }
    }

    long getSerialNumber(int idx) {
        Mesg m = (idx >= 0 && idx < deviceInfos.size()) ? deviceInfos.get(idx) : null;
        // Field 3 is returned as the serial. The result is 0 for an idx out of range or a message
        // without that field.
        Long serial = CruxFitFileData.longValue(m, 3);
        return (serial != null) ? serial : 0;
    }

    /** The software version as stored (version times 100), or -1. */
    int getSwVersion(int idx) {
        Mesg m = (idx >= 0 && idx < deviceInfos.size()) ? deviceInfos.get(idx) : null;
        Long version = CruxFitFileData.longValue(m, 5);
        return (version != null) ? version.intValue() : -1;
    }

    /** The value a CruxDefn code names, over the workout, a session, lap or length. */
    double getValue(int code, double defaultValue) {
        if (summary == null || summary.workout == null) {
            return defaultValue;
        }
        // The code decodes into four parts. d[0] is passed as the data type, d[1] as the average
        // type, d[2] selects the period list and d[3] is the period index.
        int[] d = CruxDefnCodec.decode(code);
        // An average type of 0xFF falls back to LAST.
        int avg = (d[1] == 0xFF) ? CruxAvgType.LAST.getCode() : d[1];
        List<CruxWorkoutPeriodPeer> list;
        if (d[2] == CruxPeriodType.SESSION.getCode()) {
            list = summary.sessions;
        } else if (d[2] == CruxPeriodType.LAP.getCode()) {
            list = summary.laps;
        } else if (d[2] == CruxPeriodType.LENGTH.getCode()) {
            list = summary.lengths;
        } else {
            // Any other period type code selects the workout alone.
            list = Collections.singletonList(summary.workout);
        }
        if (list.isEmpty()) {
            return defaultValue;
        }
        // The workout (and TOTAL, or no period) is a single period whatever the index
        int index = (list.size() == 1 && list.get(0) == summary.workout) ? 0 : d[3];
        // LOWEST and HIGHEST scan every period and skip those without the value. For session
        // values 3, NaN, 5, HIGHEST gives 5 and LOWEST gives 3.
        if (index == CruxPeriodDefn.LOWEST || index == CruxPeriodDefn.HIGHEST) {
            Float best = null;
            for (CruxWorkoutPeriodPeer p : list) {
                float v = p.get(d[0], avg, Float.NaN);
                if (!Float.isNaN(v) && (best == null || (index == CruxPeriodDefn.LOWEST ? v < best : v > best))) {
                    best = v;
                }
            }
            return (best != null) ? best : defaultValue;
        }
        // A negative index counts from the end, so -1 with four laps selects index 3.
        index = (index < 0) ? list.size() + index : index;
        if (index < 0 || index >= list.size()) {
            return defaultValue;
        }
        float v = list.get(index).get(d[0], avg, Float.NaN);
        // NaN means the period lacks the value, so the caller's default is returned.
        return Float.isNaN(v) ? defaultValue : v;
    }
}
