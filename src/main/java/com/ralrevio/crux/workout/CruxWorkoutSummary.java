/*
 * Turns a workout FIT file's decoded messages into period peers for the workout, its sessions,
 * laps and pool lengths, and fills each peer with statistics. The constructor first reads records
 * into time-sorted Samples. It then derives the timer's active ranges from events, records or
 * session timer times, marks each sample active and gives it a time weight, and runs the ascent
 * processor before building periods. Session and lap spans are clipped to the workout span, and
 * laps and lengths are tied to sessions through sessionAt. fill() then computes each period's
 * values from the samples in its span, falling back to that period's FIT message where the records
 * lack a value. Zones and threshold power come from the track config and the first session.
 */
package com.ralrevio.crux.workout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmin.fit.Mesg;
import com.ralrevio.crux.derived_data.processors.CruxAscentCalc;
import com.ralrevio.crux.fit.CruxFitCustomMesg;
import com.ralrevio.crux.fit.CruxFitFileData;
import com.ralrevio.crux.fit.CruxFitMesgs;
import com.ralrevio.crux.processors.CruxRelativeEffortCalc;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.crux.track.CruxTrackCfgPeer;
import com.ralrevio.crux.track.CruxWorkoutType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Summarises the messages of a workout FIT file into its periods: the workout, its sessions, laps
 * and pool lengths. Every value is computed from the records (time weighted, over the time the
 * timer ran) where the records hold it; the lap and session messages fill in what the records
 * lack. Zones come from the track config's zone ceilings.
 */
public final class CruxWorkoutSummary {

    /** A record further from the one before it than this counts as one second long. */
    private static final long MAX_SAMPLE_MS = 10_000;
    /**
     * The weight given to an active record that follows no active record, or whose gap to the one
     * before is zero, negative or above MAX_SAMPLE_MS.
     */
    private static final long FIRST_SAMPLE_MS = 1_000;

    /**
     * Null only when the messages hold no timed record, active range or session range, so no span
     * could be found. The period lists are then left empty.
     */
    @Nullable
    public final CruxWorkoutPeriodPeer workout;
    @NonNull
    public final List<CruxWorkoutPeriodPeer> sessions = new ArrayList<>();
    @NonNull
    public final List<CruxWorkoutPeriodPeer> laps = new ArrayList<>();
    @NonNull
    public final List<CruxWorkoutPeriodPeer> lengths = new ArrayList<>();

    public final int workoutType;
    @Nullable
    public final String appToken;
    /** The workout number of the file's vendor id message, or -1. */
    public final long workoutNum;
    /**
     * The workout message's wkt_name, trimmed; null when the message or name is absent or the name
     * is blank.
     */
    @Nullable
    public final String workoutName;
    /**
     * The caller's override when given, else the first session's pool_length. Without either, no
     * swim distance is derived in fill.
     */
    @Nullable
    public final Float poolLengthM;
    /**
     * The first session's threshold_power. When positive, fill prefers it over the config's FTP
     * for intensity and training-stress values.
     */
    @Nullable
    public final Integer thresholdPower;

    /** The active (timer running) time ranges, in epoch ms. */
    @NonNull
    final List<long[]> activeRanges;

    /** One record, scaled to SI units; null where the record lacks the value. */
    static final class Sample {
        long timeMs;
        /**
         * Starts as whether the message was a running record rather than a paused one; markActive
         * then clears it for records outside every active range.
         */
        boolean active;
        /**
         * The time weight that markActive sets; it stays zero for inactive samples, which never
         * feed the weighted statistics.
         */
        long dtMs;
        Double speed;
        Double distance;
        Double bpm;
        Double rpm;
        Double power;
        Double altitude;
        Double gradePct;
        Double temperature;
        Double lat;
        Double lon;
        Double lrLeftPct;
        Double calories;
        /**
         * This record's share of ascent and descent from CruxAscentCalc. It is zero when the
         * record has no altitude or the processor returned no result.
         */
        double ascent;
        double descent;
        /**
         * Grade from the ascent processor, used by fill only where the record carries no grade of
         * its own.
         */
        Double derivedGradeDeg;
    }

    @NonNull
    private final List<Sample> samples;

    private CruxWorkoutSummary(@NonNull List<Mesg> mesgs, @Nullable CruxTrackCfgPeer cfg, @Nullable Float poolLengthOverrideM) {
        // Samples are read before anything else because activeRanges falls back on them and uses
        // their latest time.
        samples = readSamples(mesgs);

        Mesg vendorId = null;
        Mesg workoutMesg = null;
        Mesg sport = null;
        List<Mesg> sessionMesgs = new ArrayList<>();
        List<Mesg> lapMesgs = new ArrayList<>();
        List<Mesg> lengthMesgs = new ArrayList<>();
        List<Mesg> events = new ArrayList<>();
        for (Mesg m : mesgs) {
            switch (m.getNum()) {
                case CruxFitFileData.MESG_VENDOR_ID:
                    vendorId = m;
                    break;
                case CruxFitFileData.MESG_WORKOUT:
                    workoutMesg = m;
                    break;
                case CruxFitFileData.MESG_SPORT:
                    // Only the first sport message is kept; later ones are ignored.
                    sport = (sport == null) ? m : sport;
                    break;
                case CruxFitFileData.MESG_SESSION:
                    sessionMesgs.add(m);
                    break;
                case CruxFitFileData.MESG_LAP:
                    lapMesgs.add(m);
                    break;
                case CruxFitFileData.MESG_LENGTH:
                    lengthMesgs.add(m);
                    break;
                case CruxFitFileData.MESG_EVENT:
                    events.add(m);
                    break;
            }
        }

        appToken = (vendorId == null) ? null : vendorIdString(vendorId);
        Number num = CruxFitMesgs.number(vendorId, CruxFitCustomMesg.VENDOR_ID_WORKOUT_ID, 0);
        // workoutNum is -1 whenever CruxFitMesgs.number returns no number, including when the file
        // has no vendor id message.
        workoutNum = (num == null) ? -1 : num.longValue();
        String name = (workoutMesg == null) ? null : stringValue(workoutMesg, "wkt_name");
        workoutName = (name == null || name.trim().isEmpty()) ? null : name.trim();

        Mesg firstSession = sessionMesgs.isEmpty() ? null : sessionMesgs.get(0);
        Double pool = CruxFitFileData.value(firstSession, "pool_length");
        poolLengthM = (poolLengthOverrideM != null) ? poolLengthOverrideM : (pool != null ? Float.valueOf(pool.floatValue()) : null);
        Double ftpMesg = CruxFitFileData.value(firstSession, "threshold_power");
        thresholdPower = (ftpMesg != null) ? ftpMesg.intValue() : null;

        // The active ranges must be set before markActive, which reads them through timerOn, and
        // before any fill, which reads them through activeMs.
        activeRanges = activeRanges(events, sessionMesgs);
        markActive();

        // The workout's span
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        // The span is the union of the active ranges, the record times and the session ranges. It
        // stays inverted (start Long.MAX_VALUE, end Long.MIN_VALUE) only when all three are empty.
        for (long[] r : activeRanges) {
            start = Math.min(start, r[0]);
            end = Math.max(end, r[1]);
        }
        for (Sample s : samples) {
            start = Math.min(start, s.timeMs);
            end = Math.max(end, s.timeMs);
        }
        for (Mesg m : sessionMesgs) {
            long[] r = range(m);
            if (r != null) {
                start = Math.min(start, r[0]);
                end = Math.max(end, r[1]);
            }
        }

        // The workout type: the vendor id message's, else the sessions', else the sport message's
        int type = CruxWorkoutType.OTHER;
        Number vendorType = CruxFitMesgs.number(vendorId, CruxFitCustomMesg.VENDOR_ID_STD_WORKOUT_TYPE, 0);
        List<Integer> sessionTypes = new ArrayList<>();
        for (Mesg m : sessionMesgs) {
            sessionTypes.add(fitType(m, "sport", "sub_sport"));
        }
        // The vendor type is used only when CruxWorkoutType.isValid accepts it. Sessions that
        // disagree in type, say A, B, A, give MULTISPORT.
        if (vendorType != null && CruxWorkoutType.isValid(vendorType.intValue())) {
            type = vendorType.intValue();
        } else if (!sessionTypes.isEmpty()) {
            type = sessionTypes.get(0);
            for (int t : sessionTypes) {
                if (t != type) {
                    type = CruxWorkoutType.MULTISPORT;
                }
            }
        } else if (sport != null) {
            type = fitType(sport, "sport", "sub_sport");
        }
        workoutType = type;

        // Every final field is assigned before this early return, so a caller still gets the
        // file's type, name, pool length and token without a workout.
        if (start > end) {
            workout = null;
            return;
        }

        // This must run before fill, which sums each sample's ascent and descent and reads its
        // derived grade.
        CruxAscent.apply(samples);

        workout = new CruxWorkoutPeriodPeer(CruxPeriodType.WORKOUT, 0, start, end);
        workout.workoutType = workoutType;

        // Sessions
        List<long[]> sessionRanges = new ArrayList<>();
        for (Mesg m : sessionMesgs) {
            long[] r = range(m);
            if (r != null) {
                sessionRanges.add(new long[]{Math.max(start, r[0]), Math.min(end, r[1])});
            }
        }
        // With no timed session message, one session spans the whole workout. Clearing
        // sessionMesgs makes the later size checks fail, so that session's type and fill source
        // fall back to the workout's.
        if (sessionRanges.isEmpty()) {
            sessionRanges.add(new long[]{start, end});
            sessionMesgs.clear();
        }
        for (int i = 0; i < sessionRanges.size(); i++) {
            long[] r = sessionRanges.get(i);
            CruxWorkoutPeriodPeer p = new CruxWorkoutPeriodPeer(CruxPeriodType.SESSION, i, r[0], r[1]);
            // A session takes its own message's type only when every session message produced a
            // range, so indexes line up. A lone session takes the workout type unless that is
            // MULTISPORT, so a valid vendor type overrides the session message.
            int sessionType = (i < sessionTypes.size() && sessionMesgs.size() == sessionRanges.size()) ? sessionTypes.get(i) : workoutType;
            p.workoutType = (sessionRanges.size() == 1 && workoutType != CruxWorkoutType.MULTISPORT) ? workoutType : sessionType;
            sessions.add(p);
        }

        // Laps: the lap messages, else one lap a session
        List<long[]> lapRanges = new ArrayList<>();
        List<Mesg> lapSources = new ArrayList<>();
        for (Mesg m : lapMesgs) {
            long[] r = range(m);
            // Laps wholly outside the workout span are dropped and the rest are clipped to it.
            // lapSources stays index-aligned with lapRanges, so fill later gets each lap's own
            // message.
            if (r != null && r[1] >= start && r[0] <= end) {
                lapRanges.add(new long[]{Math.max(start, r[0]), Math.min(end, r[1])});
                lapSources.add(m);
            }
        }
        // Without usable lap messages, each session becomes a lap that has no source message.
        if (lapRanges.isEmpty()) {
            for (CruxWorkoutPeriodPeer s : sessions) {
                lapRanges.add(new long[]{s.startTimeMs, s.endTimeMs});
                lapSources.add(null);
            }
        }
        for (int i = 0; i < lapRanges.size(); i++) {
            long[] r = lapRanges.get(i);
            CruxWorkoutPeriodPeer p = new CruxWorkoutPeriodPeer(CruxPeriodType.LAP, i, r[0], r[1]);
            // A lap belongs to the session holding its midpoint. sessionAt returns the first
            // session that ends after that time, or the last session, so a midpoint past every
            // session falls to the last one.
            CruxWorkoutPeriodPeer s = sessionAt((r[0] + r[1]) / 2);
            p.workoutType = s.workoutType;
            laps.add(p);
        }

        // Pool lengths
        List<Mesg> lengthSources = new ArrayList<>();
        // Lengths are not clipped to the workout span, and each length belongs to the session
        // holding its start.
        for (Mesg m : lengthMesgs) {
            long[] r = range(m);
            if (r != null) {
                CruxWorkoutPeriodPeer p = new CruxWorkoutPeriodPeer(CruxPeriodType.LENGTH, lengths.size(), r[0], r[1]);
                p.workoutType = sessionAt(r[0]).workoutType;
                lengths.add(p);
                lengthSources.add(m);
            }
        }

        // Auto lap: the first lap that the time or the distance ended
        for (Mesg m : lapMesgs) {
            Double trigger = CruxFitFileData.value(m, "lap_trigger");
            // Only the first lap with trigger 1 or 2 sets a value, because both fields must still
            // be zero. A trigger-1 lap with no elapsed time leaves both at zero, so a later lap
            // can still set one.
            if (trigger != null && trigger.intValue() == 1 && workout.autoLapDurationSec == 0 && workout.autoLapDistanceM == 0) {
                Double sec = CruxFitFileData.value(m, "total_elapsed_time");
                workout.autoLapDurationSec = (sec == null) ? 0 : (int) Math.round(sec);
            } else if (trigger != null && trigger.intValue() == 2 && workout.autoLapDurationSec == 0 && workout.autoLapDistanceM == 0) {
                Double m2 = CruxFitFileData.value(m, "total_distance");
                workout.autoLapDistanceM = (m2 == null) ? 0 : (int) Math.round(m2);
            }
        }

        // The workout is filled with includeEnd true and with every length message, so a record
        // stamped exactly at the workout's end is counted.
        Zones zones = new Zones(cfg);
        fill(workout, null, lengthSources, zones, true);
        // On the workout, the index values hold counts: three sessions store SESSION_INDEX 3. Each
        // session, lap and length instead stores its own zero-based index.
        workout.put(CruxDataType.SESSION_INDEX, CruxAvgType.LAST, sessions.size());
        workout.put(CruxDataType.LAP_INDEX, CruxAvgType.LAST, laps.size());
        workout.put(CruxDataType.LENGTH_INDEX, CruxAvgType.LAST, lengths.size());

        for (int i = 0; i < sessions.size(); i++) {
            CruxWorkoutPeriodPeer s = sessions.get(i);
            s.autoLapDurationSec = workout.autoLapDurationSec;
            s.autoLapDistanceM = workout.autoLapDistanceM;
            Mesg source = (sessionMesgs.size() == sessions.size()) ? sessionMesgs.get(i) : null;
            // Only the last session includes a record at its end time. On a shared boundary the
            // record is counted once, in the later period, which starts there.
            fill(s, source, lengthSources, zones, i == sessions.size() - 1);
            s.put(CruxDataType.SESSION_INDEX, CruxAvgType.LAST, i);
            // A session's LAP_INDEX holds the number of laps whose midpoint falls in it, not an
            // index.
            int lapCount = 0;
            for (CruxWorkoutPeriodPeer lap : laps) {
                lapCount += (sessionAt((lap.startTimeMs + lap.endTimeMs) / 2) == s) ? 1 : 0;
            }
            s.put(CruxDataType.LAP_INDEX, CruxAvgType.LAST, lapCount);
        }
        for (int i = 0; i < laps.size(); i++) {
            CruxWorkoutPeriodPeer lap = laps.get(i);
            fill(lap, lapSources.get(i), lengthSources, zones, i == laps.size() - 1);
            lap.put(CruxDataType.LAP_INDEX, CruxAvgType.LAST, i);
            // A lap's SESSION_INDEX is the position of the session holding its midpoint, found the
            // same way laps were assigned their type.
            lap.put(CruxDataType.SESSION_INDEX, CruxAvgType.LAST, sessions.indexOf(sessionAt((lap.startTimeMs + lap.endTimeMs) / 2)));
        }
        for (int i = 0; i < lengths.size(); i++) {
            CruxWorkoutPeriodPeer length = lengths.get(i);
            // Each length gets only its own length message and a null source. Its swim values come
            // from that one message, and its other values come from the records in its span.
            fill(length, null, Collections.singletonList(lengthSources.get(i)), zones, true);
            length.put(CruxDataType.LENGTH_INDEX, CruxAvgType.LAST, i);
            length.put(CruxDataType.SESSION_INDEX, CruxAvgType.LAST, sessions.indexOf(sessionAt(length.startTimeMs)));
        }
    }

    /**
     * The only way to create a summary. The period peers get handles only when handle() is called
     * on them, and release() frees any that were made.
     */
    @NonNull
    public static CruxWorkoutSummary build(@NonNull List<Mesg> mesgs, @Nullable CruxTrackCfgPeer cfg, @Nullable Float poolLengthOverrideM) {
        return new CruxWorkoutSummary(mesgs, cfg, poolLengthOverrideM);
    }

    /** Frees the handles of every period. */
    public void release() {
        if (workout != null) {
            workout.release();
        }
        for (List<CruxWorkoutPeriodPeer> list : java.util.Arrays.asList(sessions, laps, lengths)) {
            for (CruxWorkoutPeriodPeer p : list) {
                p.release();
            }
        }
    }

    /**
     * Requires at least one session, which the constructor always adds once workout is set. The
     * first session ending after the time wins, so the result depends on sessions being in time
     * order.
     */
    @NonNull
    private CruxWorkoutPeriodPeer sessionAt(long timeMs) {
        for (CruxWorkoutPeriodPeer s : sessions) {
            if (timeMs < s.endTimeMs) {
                return s;
            }
        }
        return sessions.get(sessions.size() - 1);
    }

    // ---------------------------------------------------------------------------------------
    // Reading the messages
    // ---------------------------------------------------------------------------------------

    @Nullable
    private static String vendorIdString(@NonNull Mesg vendorId) {
        // Returns the device id field's first raw value only when it is a non-empty String;
        // otherwise null.
        com.garmin.fit.Field f = vendorId.getField(CruxFitCustomMesg.VENDOR_ID_DEVICE_ID);
        Object o = (f == null || f.getNumValues() == 0) ? null : f.getRawValue(0);
        return (o instanceof String && !((String) o).isEmpty()) ? (String) o : null;
    }

    @Nullable
    static String stringValue(@NonNull Mesg mesg, @NonNull String name) {
        com.garmin.fit.Field f = mesg.getField(name, false);
        Object o = (f == null || f.getNumValues() == 0) ? null : f.getRawValue(0);
        return (o instanceof String) ? (String) o : null;
    }

    /**
     * A message with no sport value gives OTHER, and a missing sub sport is passed on as 0.
     */
    private static int fitType(@NonNull Mesg mesg, @NonNull String sportName, @NonNull String subSportName) {
        Double sport = CruxFitFileData.value(mesg, sportName);
        Double subSport = CruxFitFileData.value(mesg, subSportName);
        if (sport == null) {
            return CruxWorkoutType.OTHER;
        }
        return CruxWorkoutType.fromFitSport(sport.intValue(), subSport == null ? 0 : subSport.intValue());
    }

    /** The time range of a lap, session or length message: its start time and elapsed time. */
    @Nullable
    static long[] range(@NonNull Mesg mesg) {
        // When start_time is missing, it is derived as the timestamp minus the elapsed time: a
        // stamp of 100000 ms with 30.5 s elapsed gives the range 69500 to 100000. Without an
        // elapsed time, the end is the timestamp or the start, and the end is never before the
        // start.
        Long startMs = CruxFitFileData.timeMs(mesg, "start_time");
        Long stampMs = CruxFitFileData.timeMs(mesg);
        Double elapsedSec = CruxFitFileData.value(mesg, "total_elapsed_time");
        if (startMs == null && stampMs != null && elapsedSec != null) {
            startMs = stampMs - Math.round(elapsedSec * 1000);
        }
        if (startMs == null) {
            return null;
        }
        long endMs = (elapsedSec != null) ? startMs + Math.round(elapsedSec * 1000) : (stampMs != null ? stampMs : startMs);
        return new long[]{startMs, Math.max(startMs, endMs)};
    }

    /**
     * Reads the field by number and treats the given invalid marker as absent, then applies scale
     * and offset. A raw altitude of 3000 with scale 5 and offset 500 gives 3000 / 5 − 500 = 100 m.
     */
    @Nullable
    private static Double raw(@NonNull Mesg mesg, int fieldNum, double scale, double offset, long invalid) {
        Number n = CruxFitMesgs.number(mesg, fieldNum, 0);
        if (n == null || n.longValue() == invalid) {
            return null;
        }
        return n.doubleValue() / scale - offset;
    }

    /** Records (active 20 and paused 65280) by time, read by field number so both read alike. */
    @NonNull
    private static List<Sample> readSamples(@NonNull List<Mesg> mesgs) {
        // Messages other than the two record kinds, and records with no timestamp, are skipped.
        // The list is sorted by time because markActive and fill depend on order for time weights
        // and distance steps.
        List<Sample> ret = new ArrayList<>();
        for (Mesg m : mesgs) {
            if (m.getNum() != CruxFitFileData.MESG_RECORD && m.getNum() != CruxFitFileData.MESG_PAUSED_RECORD) {
                continue;
            }
            Long t = CruxFitFileData.timeMs(m);
            if (t == null) {
                continue;
            }
            Sample s = new Sample();
            s.timeMs = t;
            s.active = (m.getNum() == CruxFitFileData.MESG_RECORD);
            // A position is kept only when both coordinates are valid. It is converted from
            // semicircles to degrees, so 2^30 semicircles gives 90°.
            Double lat = raw(m, 0, 1, 0, 0x7FFFFFFF);
            Double lon = raw(m, 1, 1, 0, 0x7FFFFFFF);
            if (lat != null && lon != null) {
                s.lat = lat * 180.0 / 2147483648.0;
                s.lon = lon * 180.0 / 2147483648.0;
            }
            // Field 78 is tried first with field 2 as the fallback; both use scale 5 and offset
            // 500 and differ only in their invalid marker.
            s.altitude = raw(m, 78, 5, 500, 0xFFFFFFFFL);
            if (s.altitude == null) {
                s.altitude = raw(m, 2, 5, 500, 0xFFFF);
            }
            s.bpm = raw(m, 3, 1, 0, 0xFF);
            s.rpm = raw(m, 4, 1, 0, 0xFF);
            s.distance = raw(m, 5, 100, 0, 0xFFFFFFFFL);
            // Speed uses scale 1000 to give m/s, with field 73 tried before field 6.
            s.speed = raw(m, 73, 1000, 0, 0xFFFFFFFFL);
            if (s.speed == null) {
                s.speed = raw(m, 6, 1000, 0, 0xFFFF);
            }
            s.power = raw(m, 7, 1, 0, 0xFFFF);
            s.gradePct = raw(m, 9, 100, 0, 0x7FFF);
            s.temperature = raw(m, 13, 1, 0, 0x7F);
            Double lr = raw(m, 30, 1, 0, 0xFF);
            if (lr != null) {
                int v = lr.intValue();
                // With bit 0x80 set, the low seven bits are subtracted from 100, so 0xB5 (0x80 |
                // 53) gives 47. Without that bit, the seven bits are used as they are.
                s.lrLeftPct = ((v & 0x80) != 0) ? 100.0 - (v & 0x7F) : (double) (v & 0x7F);
            }
            s.calories = raw(m, 33, 1, 0, 0xFFFF);
            ret.add(s);
        }
        Collections.sort(ret, (a, b) -> Long.compare(a.timeMs, b.timeMs));
        return ret;
    }

    /**
     * The timer's running ranges from its start and stop events; without timer events, the runs of
     * active records (a gap of a minute ends a run); without records, the sessions' timer time.
     */
    @NonNull
    private List<long[]> activeRanges(@NonNull List<Mesg> events, @NonNull List<Mesg> sessionMesgs) {
        // Timer events are event 0 messages that have both a type and a timestamp. After sorting,
        // type 0 opens a range only when none is open, and types 1, 4, 8 or 9 close an open one,
        // so repeated starts or stops are ignored.
        List<long[]> ranges = new ArrayList<>();
        List<long[]> timer = new ArrayList<>();
        for (Mesg e : events) {
            Double event = CruxFitFileData.value(e, "event");
            Double type = CruxFitFileData.value(e, "event_type");
            Long t = CruxFitFileData.timeMs(e);
            if (event != null && event.intValue() == 0 && type != null && t != null) {
                timer.add(new long[]{t, type.intValue()});
            }
        }
        Collections.sort(timer, (a, b) -> Long.compare(a[0], b[0]));
        Long openMs = null;
        for (long[] e : timer) {
            boolean start = (e[1] == 0);
            boolean stop = (e[1] == 1 || e[1] == 4 || e[1] == 8 || e[1] == 9);
            if (start && openMs == null) {
                openMs = e[0];
            } else if (stop && openMs != null) {
                ranges.add(new long[]{openMs, e[0]});
                openMs = null;
            }
        }
        // A range still open after the last event runs to the latest record, or ends where it
        // began when no record is later.
        if (openMs != null) {
            long end = openMs;
            for (Sample s : samples) {
                end = Math.max(end, s.timeMs);
            }
            ranges.add(new long[]{openMs, end});
        }
        // Any timer event, even one that formed no range, stops the fallbacks, so the result can
        // be empty.
        if (!timer.isEmpty()) {
            return ranges;
        }

        long[] run = null;
        for (Sample s : samples) {
            if (!s.active) {
                run = null;
                continue;
            }
            // Active records up to 60 s apart extend a run, and a paused record ends it. Records
            // at 0, 30 s and 120 s give runs 0–30000 and 120000–120000.
            if (run != null && s.timeMs - run[1] <= 60_000) {
                run[1] = s.timeMs;
            } else {
                run = new long[]{s.timeMs, s.timeMs};
                ranges.add(run);
            }
        }
        if (ranges.isEmpty()) {
            // As a last resort, each session gives a range from its start to start plus
            // total_timer_time, or to its elapsed end when it has no timer time.
            for (Mesg m : sessionMesgs) {
                long[] r = range(m);
                Double timerSec = CruxFitFileData.value(m, "total_timer_time");
                if (r != null) {
                    ranges.add(new long[]{r[0], (timerSec != null) ? r[0] + Math.round(timerSec * 1000) : r[1]});
                }
            }
        }
        return ranges;
    }

    /**
     * Both ends are inclusive, so a record stamped at a stop event's time still counts as active.
     */
    private boolean timerOn(long timeMs) {
        for (long[] r : activeRanges) {
            if (timeMs >= r[0] && timeMs <= r[1]) {
                return true;
            }
        }
        return false;
    }

    /** A record counts as active while the timer runs; each stands for the time since the one before. */
    private void markActive() {
        Sample previous = null;
        for (Sample s : samples) {
            s.active = s.active && timerOn(s.timeMs);
            if (s.active) {
                // The weight is the gap to the previous record only when that record was active.
                // Active records at 0, 1 s, 3 s and 20 s get 1000, 1000, 2000 and 1000 ms, because
                // the 17 s gap exceeds MAX_SAMPLE_MS.
                long dt = (previous != null && previous.active) ? s.timeMs - previous.timeMs : FIRST_SAMPLE_MS;
                s.dtMs = (dt <= 0 || dt > MAX_SAMPLE_MS) ? FIRST_SAMPLE_MS : dt;
            }
            previous = s;
        }
    }

    /**
     * Sums the overlap of start–end with each active range: a period from 0 to 10 s with ranges
     * 2–4 s and 8–20 s gives 2 + 2 = 4 s.
     */
    private long activeMs(long start, long end) {
        long ret = 0;
        for (long[] r : activeRanges) {
            ret += Math.max(0, Math.min(end, r[1]) - Math.max(start, r[0]));
        }
        return ret;
    }

    // ---------------------------------------------------------------------------------------
    // Zones
    // ---------------------------------------------------------------------------------------

    /** Zone ceilings (bpm and watts) from the track config. */
    static final class Zones {
        @NonNull
        final List<Double> hrCeilings = new ArrayList<>();
        @NonNull
        final List<Double> powerCeilings = new ArrayList<>();
        @Nullable
        final Float ftp;
        @Nullable
        final Float maxHr;
        final boolean includeZeroCadence;
        final boolean includeZeroPower;

        /**
         * Missing or non-positive config values count as absent; with a null config, every value
         * is absent.
         */
        Zones(@Nullable CruxTrackCfgPeer cfg) {
            ftp = positive(cfg, CruxTrackCfgPeer.FTP);
            maxHr = positive(cfg, CruxTrackCfgPeer.HR_MAX);
            Float zeroCadence = (cfg == null) ? null : cfg.num(CruxTrackCfgPeer.INCLUDE_ZERO_CADENCE);
            Float zeroPower = (cfg == null) ? null : cfg.num(CruxTrackCfgPeer.INCLUDE_ZERO_POWER);
            // Zero cadence and zero power are included unless the config sets the flag to 0;
            // without a config both are included.
            includeZeroCadence = (zeroCadence == null) || (zeroCadence != 0);
            includeZeroPower = (zeroPower == null) || (zeroPower != 0);

            // Up to four HR ceilings are read in order. Reading stops at the first missing ceiling
            // or one of 0xFFFF or more, so ceilings after such a gap are ignored.
            for (int i = 0; i < 4; i++) {
                Float c = positive(cfg, CruxTrackCfgPeer.HR_ZONE_1_CEIL + i);
                if (c == null || c >= 0xFFFF) {
                    break;
                }
                hrCeilings.add((double) c);
            }
            // Without configured ceilings, a max HR of 200 gives ceilings 120, 140, 160 and 180
            // bpm, which makes five zones.
            if (hrCeilings.isEmpty() && maxHr != null) {
                for (double f : new double[]{0.6, 0.7, 0.8, 0.9}) {
                    hrCeilings.add(f * maxHr);
                }
            }
            Float count = positive(cfg, CruxTrackCfgPeer.PWR_ZONE_COUNT);
            // A zone count n gives n − 1 ceilings, capped at seven, so a count of 5 reads four
            // ceilings. Without a count, up to seven are read.
            int ceilings = (count == null) ? 7 : Math.min(7, count.intValue() - 1);
            for (int i = 0; i < ceilings; i++) {
                Float c = positive(cfg, CruxTrackCfgPeer.PWR_ZONE_1_CEIL + i);
                if (c == null || c >= 0xFFFF) {
                    break;
                }
                powerCeilings.add((double) c);
            }
            // Without configured ceilings, an FTP of 250 gives 137.5, 187.5, 225, 262.5, 300 and
            // 375 W, which makes seven zones.
            if (powerCeilings.isEmpty() && ftp != null) {
                for (double f : new double[]{0.55, 0.75, 0.9, 1.05, 1.2, 1.5}) {
                    powerCeilings.add(f * ftp);
                }
            }
        }

        @Nullable
        private static Float positive(@Nullable CruxTrackCfgPeer cfg, int id) {
            Float v = (cfg == null) ? null : cfg.num(id);
            return (v != null && v > 0) ? v : null;
        }

        /**
         * Returns the index of the first ceiling above the value, so a value equal to a ceiling
         * lands in the next zone. With ceilings 120 and 140, 119 gives 0, 140 gives 2, and any
         * value at or above the last ceiling gives ceilings.size().
         */
        static int zoneOf(@NonNull List<Double> ceilings, double value) {
            for (int i = 0; i < ceilings.size(); i++) {
                if (value < ceilings.get(i)) {
                    return i;
                }
            }
            return ceilings.size();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Period values
    // ---------------------------------------------------------------------------------------

    /** Time-weighted statistics of one value. */
    private static final class Stat {
        /**
         * Sum of value × weight in ms. Min, max, first and last are unweighted.
         */
        double weighted;
        long weightMs;
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        Double last;
        Double first;

        void add(@Nullable Double v, long dtMs) {
            if (v == null) {
                return;
            }
            weighted += v * dtMs;
            weightMs += dtMs;
            min = Math.min(min, v);
            max = Math.max(max, v);
            last = v;
            first = (first == null) ? v : first;
        }

        /**
         * Any value at all was added exactly when last is set.
         */
        boolean any() {
            return last != null;
        }

        /**
         * The weight is floored at 1 ms to avoid dividing by zero: 100 W for 1000 ms and 200 W for
         * 3000 ms average 700000 / 4000 = 175 W.
         */
        double avg() {
            return weighted / Math.max(1, weightMs);
        }

        /**
         * Stores AVG, MIN, MAX and LAST multiplied by scale, where 1/60 turns per-minute values
         * into per-second ones. Nothing is stored when no value was added.
         */
        void put(@NonNull CruxWorkoutPeriodPeer p, @NonNull CruxDataType type, double scale) {
            if (!any()) {
                return;
            }
            p.put(type, CruxAvgType.AVG, avg() * scale);
            p.put(type, CruxAvgType.MIN, min * scale);
            p.put(type, CruxAvgType.MAX, max * scale);
            p.put(type, CruxAvgType.LAST, last * scale);
        }
    }

    /**
     * Fills one period from the samples from its start up to but not including its end, plus the
     * end itself when includeEnd is set. It falls back on fields of source, the period's FIT
     * message or null, where the records lack a kind of value. Records in the span feed distance,
     * position and calories whether or not they are active. Only active records feed the
     * time-weighted statistics, zones, power series, effort and ascent.
     */
    private void fill(@NonNull CruxWorkoutPeriodPeer p, @Nullable Mesg source, @NonNull List<Mesg> lengthSources,
                      @NonNull Zones zones, boolean includeEnd) {
        long start = p.startTimeMs;
        long end = p.endTimeMs;
        // The paused duration is the span minus its overlap with the active ranges, so a span with
        // no active range counts as wholly paused.
        p.durationActiveMs = activeMs(start, end);
        long totalMs = end - start;
        p.put(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM, totalMs);
        p.put(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, p.durationActiveMs);
        p.put(CruxDataType.DURATION_PAUSED, CruxAvgType.ACCUM, totalMs - p.durationActiveMs);
        p.put(CruxDataType.WORKOUT_TYPE, CruxAvgType.FIRST, p.workoutType);
        p.put(CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST, p.workoutType);
        double activeSec = p.durationActiveMs / 1000.0;
        boolean bike = CruxWorkoutType.isBike(p.workoutType);
        boolean runWalk = CruxWorkoutType.isRunOrWalk(p.workoutType);

        Stat speed = new Stat();
        Stat hr = new Stat();
        Stat cadence = new Stat();
        Stat power = new Stat();
        Stat elevation = new Stat();
        Stat grade = new Stat();
        Stat temperature = new Stat();
        Stat balance = new Stat();
        double distanceFromRecords = 0;
        boolean hasRecordDistance = false;
        double distanceFromSpeed = 0;
        double beats = 0;
        double revs = 0;
        long revsMs = 0;
        double work = 0;
        long workMs = 0;
        double ascent = 0;
        double descent = 0;
        boolean hasElevation = false;
        Double firstCalories = null;
        Double lastCalories = null;
        Double firstLat = null;
        Double firstLon = null;
        Double lastLat = null;
        Double lastLon = null;
        long[] hrZoneMs = new long[zones.hrCeilings.size() + 1];
        long[] powerZoneMs = new long[zones.powerCeilings.size() + 1];
        List<Double> powerSeries = new ArrayList<>();
        // Relative effort needs a max HR. Without one, effortValue stays -1 and no effort is
        // stored.
        CruxRelativeEffortCalc effort = (zones.maxHr != null) ? new CruxRelativeEffortCalc(zones.maxHr.intValue(), bike) : null;
        int effortValue = -1;
        // Holds the last record distance seen before the span, so the first record inside counts
        // the distance covered since then: 1000 m before and 1250 m at the first inside record
        // adds 250 m.
        Double previousDistance = null;

        for (Sample s : samples) {
            boolean inside = s.timeMs >= start && (s.timeMs < end || (includeEnd && s.timeMs == end));
            if (!inside) {
                if (s.timeMs < start && s.distance != null) {
                    previousDistance = s.distance;
                }
                continue;
            }
            if (s.distance != null) {
                if (previousDistance != null) {
                    // A step where the distance falls adds nothing.
                    distanceFromRecords += Math.max(0, s.distance - previousDistance);
                }
                previousDistance = s.distance;
                hasRecordDistance = true;
            }
            if (s.lat != null) {
                firstLat = (firstLat == null) ? s.lat : firstLat;
                firstLon = (firstLon == null) ? s.lon : firstLon;
                lastLat = s.lat;
                lastLon = s.lon;
            }
            if (s.calories != null) {
                firstCalories = (firstCalories == null) ? s.calories : firstCalories;
                lastCalories = s.calories;
            }
            if (!s.active) {
                continue;
            }
            long dt = s.dtMs;
            speed.add(s.speed, dt);
            if (s.speed != null) {
                // Speed in m/s times the weight in ms over 1000 gives metres. This total is used
                // only when no record in the span carries a distance.
                distanceFromSpeed += s.speed * dt / 1000.0;
            }
            hr.add(s.bpm, dt);
            if (s.bpm != null) {
                // bpm / 60 × seconds gives beats: 120 bpm over a 1000 ms weight adds 2 beats.
                beats += s.bpm / 60.0 * dt / 1000.0;
                if (!zones.hrCeilings.isEmpty()) {
                    hrZoneMs[Zones.zoneOf(zones.hrCeilings, s.bpm)] += dt;
                }
                if (effort != null) {
                    effortValue = effort.add(dt, s.bpm / 60.0);
                }
            }
            // When the config excludes zero cadence, a zero reading is skipped for the average and
            // the revolution count alike.
            if (s.rpm != null && (s.rpm != 0 || zones.includeZeroCadence)) {
                cadence.add(s.rpm, dt);
                revs += s.rpm / 60.0 * dt / 1000.0;
                revsMs += dt;
            }
            if (s.power != null) {
                // Keeps the series at about one entry a second by repeating each value round(dt /
                // 1000) times, at least once. A 2.4 s weight adds it twice and a 0.3 s weight
                // once, and normalizedPower and bestAverage treat the series as 1 Hz.
                for (long k = 0; k < Math.max(1, Math.round(dt / 1000.0)); k++) {
                    powerSeries.add(s.power);
                }
                // Zero power still counts in the power zones and the 1 Hz series even when the
                // config leaves it out of the averages and work.
                if (!zones.powerCeilings.isEmpty()) {
                    powerZoneMs[Zones.zoneOf(zones.powerCeilings, s.power)] += dt;
                }
                if (s.power != 0 || zones.includeZeroPower) {
                    power.add(s.power, dt);
                    // Watts times seconds gives joules of work.
                    work += s.power * dt / 1000.0;
                    workMs += dt;
                }
            }
            if (s.altitude != null) {
                hasElevation = true;
                elevation.add(s.altitude, dt);
                ascent += s.ascent;
                descent += s.descent;
            }
            if (s.gradePct != null) {
                // Record grade in percent becomes degrees, so 10 % gives atan(0.1) ≈ 5.7°.
                // Otherwise the ascent processor's grade is used, and a null there adds nothing.
                grade.add(Math.toDegrees(Math.atan(s.gradePct / 100.0)), dt);
            } else {
                grade.add(s.derivedGradeDeg, dt);
            }
            temperature.add(s.temperature, dt);
            balance.add(s.lrLeftPct, dt);
        }

        // Distance and speed
        Double distance = hasRecordDistance ? Double.valueOf(distanceFromRecords)
                : speed.any() ? Double.valueOf(distanceFromSpeed) : CruxFitFileData.value(source, "total_distance");
        // Distance comes from record distance steps, else from speed integrated over time, else
        // from the source's total_distance. Swim values come only from length messages starting in
        // the span. With a pool length, active lengths × pool length replace a missing or zero
        // distance, so 40 lengths of 25 m give 1000 m.
        Swim swim = swim(start, end, includeEnd, lengthSources);
        if (swim != null) {
            p.put(CruxDataType.LENGTH_ACTIVE_INDEX, CruxAvgType.ACCUM, swim.activeLengths);
            p.put(CruxDataType.LENGTH_IDLE_INDEX, CruxAvgType.ACCUM, swim.idleLengths);
            p.put(CruxDataType.DURATION_SWIM_ACTIVE, CruxAvgType.ACCUM, swim.activeMs);
            p.put(CruxDataType.DURATION_SWIM_IDLE, CruxAvgType.ACCUM, swim.idleMs);
            p.put(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM, swim.strokes);
            if (swim.activeMs > 0) {
                // Strokes per second of active swim time: 600 strokes over 600000 ms gives 1 a
                // second.
                p.put(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM_OVER_TIME, swim.strokes * 1000.0 / swim.activeMs);
                p.put(CruxDataType.SWIM_STROKE_RATE, CruxAvgType.AVG, swim.strokes * 1000.0 / swim.activeMs);
            }
            if (poolLengthM != null) {
                double swimDistance = swim.activeLengths * poolLengthM;
                p.put(CruxDataType.DISTANCE_SWIM, CruxAvgType.ACCUM, swimDistance);
                if (swim.activeMs > 0) {
                    p.put(CruxDataType.SPEED_SWIM, CruxAvgType.AVG, swimDistance * 1000.0 / swim.activeMs);
                }
                distance = (distance == null || distance == 0) ? Double.valueOf(swimDistance) : distance;
            }
        }
        if (distance != null) {
            p.put(CruxDataType.DISTANCE, CruxAvgType.ACCUM, distance);
            // ACCUM_OVER_TIME is distance over active seconds, so paused time does not lower it.
            if (activeSec > 0) {
                p.put(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, distance / activeSec);
            }
        }
        if (speed.any()) {
            speed.put(p, CruxDataType.SPEED, 1.0);
        } else if (distance != null && activeSec > 0) {
            p.put(CruxDataType.SPEED, CruxAvgType.AVG, distance / activeSec);
            p.put(CruxDataType.SPEED, CruxAvgType.MAX, CruxFitFileData.value(source, "max_speed"));
        }

        // Heart rate, in beats a second
        if (hr.any()) {
            hr.put(p, CruxDataType.HEARTRATE, 1.0 / 60.0);
            p.put(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM, beats);
            // Beats over the time weighted by HR records: 300 beats over 180000 ms gives about
            // 1.67 a second.
            p.put(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME, beats * 1000.0 / Math.max(1, hr.weightMs));
        } else {
            Double avg = CruxFitFileData.value(source, "avg_heart_rate");
            Double max = CruxFitFileData.value(source, "max_heart_rate");
            if (avg != null) {
                // The message's average bpm gives both rates, and the beat count is that rate
                // times the active seconds: 150 bpm over 600 s gives 1500 beats.
                p.put(CruxDataType.HEARTRATE, CruxAvgType.AVG, avg / 60.0);
                p.put(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME, avg / 60.0);
                p.put(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM, avg / 60.0 * activeSec);
            }
            if (max != null) {
                p.put(CruxDataType.HEARTRATE, CruxAvgType.MAX, max / 60.0);
            }
        }

        // Cadence, in revolutions a second
        if (cadence.any()) {
            cadence.put(p, CruxDataType.CADENCE, 1.0 / 60.0);
            p.put(CruxDataType.REVS, CruxAvgType.ACCUM, revs);
            p.put(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME, revs * 1000.0 / Math.max(1, revsMs));
            // Cadence is stored again under bike or run types according to the period's workout
            // type; any other type keeps only the generic values.
            if (bike) {
                cadence.put(p, CruxDataType.CADENCE_BIKE, 1.0 / 60.0);
                p.put(CruxDataType.CRANK_REVS, CruxAvgType.ACCUM, revs);
                p.put(CruxDataType.CRANK_REVS, CruxAvgType.ACCUM_OVER_TIME, revs * 1000.0 / Math.max(1, revsMs));
            } else if (runWalk) {
                cadence.put(p, CruxDataType.CADENCE_RUN, 1.0 / 60.0);
                p.put(CruxDataType.RUN_STRIDES, CruxAvgType.ACCUM, revs);
                p.put(CruxDataType.RUN_STRIDES, CruxAvgType.ACCUM_OVER_TIME, revs * 1000.0 / Math.max(1, revsMs));
            }
        }

        // Power and work
        if (power.any()) {
            power.put(p, CruxDataType.POWER, 1.0);
            power.put(p, CruxDataType.POWER_BIKE, 1.0);
            // Work in joules over the seconds in which power was counted gives average watts.
            double avgPower = work * 1000.0 / Math.max(1, workMs);
            p.put(CruxDataType.WORK, CruxAvgType.ACCUM, work);
            p.put(CruxDataType.WORK, CruxAvgType.ACCUM_OVER_TIME, avgPower);
            p.put(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM, work);
            p.put(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME, avgPower);
            Double np = normalizedPower(powerSeries);
            // The file's threshold power takes precedence over the config's FTP.
            Float ftp = (thresholdPower != null && thresholdPower > 0) ? Float.valueOf(thresholdPower) : zones.ftp;
            if (np != null) {
                p.put(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST, np);
                if (avgPower > 0) {
                    p.put(CruxDataType.POWER_BIKE_VI, CruxAvgType.LAST, np / avgPower);
                }
                if (ftp != null) {
                    double intensity = np / ftp;
                    p.put(CruxDataType.POWER_BIKE_IF, CruxAvgType.LAST, intensity);
                    // TSS is active seconds × NP × IF / (FTP × 3600) × 100. An hour at NP 200 with
                    // FTP 250 gives IF 0.8 and 3600 × 200 × 0.8 / 900000 × 100 = 64.
                    p.put(CruxDataType.POWER_BIKE_TSS, CruxAvgType.LAST, activeSec * np * intensity / (ftp * 3600.0) * 100.0);
                }
            }
            CruxDataType[] peaks = {CruxDataType.POWER_03S, CruxDataType.POWER_05S, CruxDataType.POWER_20S,
                    CruxDataType.POWER_30S, CruxDataType.POWER_60S, CruxDataType.POWER_05M, CruxDataType.POWER_20M,
                    CruxDataType.POWER_30M, CruxDataType.POWER_60M};
            for (CruxDataType peak : peaks) {
                // Each peak uses its moving-average period in whole seconds as the window over the
                // 1 Hz series. bestAverage returns null for a shorter series, and put then stores
                // nothing.
                p.put(peak, CruxAvgType.MAX, bestAverage(powerSeries, peak.getMaPeriodMs() / 1000));
            }
        } else {
            // Without power records, the message's totals are used. put skips the nulls, so only
            // the fields the message carries are stored.
            Double avg = CruxFitFileData.value(source, "avg_power");
            Double total = CruxFitFileData.value(source, "total_work");
            if (avg != null) {
                p.put(CruxDataType.POWER, CruxAvgType.AVG, avg);
                p.put(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME, avg);
            }
            p.put(CruxDataType.POWER, CruxAvgType.MAX, CruxFitFileData.value(source, "max_power"));
            p.put(CruxDataType.WORK, CruxAvgType.ACCUM, total);
            p.put(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM, total);
            p.put(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST, CruxFitFileData.value(source, "normalized_power"));
        }
        if (balance.any()) {
            // Left–right balance stores only its time-weighted average.
            p.put(CruxDataType.POWER_BIKE_LR_BALANCE, CruxAvgType.AVG, balance.avg());
        }

        // Elevation, grade (degrees) and temperature
        if (hasElevation) {
            // Ascent and descent are the sums of each active record's share from the ascent
            // processor. Without altitude records, they come from the message totals instead.
            elevation.put(p, CruxDataType.ELEVATION, 1.0);
            p.put(CruxDataType.ASCENT, CruxAvgType.ACCUM, ascent);
            p.put(CruxDataType.DESCENT, CruxAvgType.ACCUM, descent);
        } else {
            p.put(CruxDataType.ASCENT, CruxAvgType.ACCUM, CruxFitFileData.value(source, "total_ascent"));
            p.put(CruxDataType.DESCENT, CruxAvgType.ACCUM, CruxFitFileData.value(source, "total_descent"));
        }
        // Grade and temperature come only from the records and have no message fallback.
        grade.put(p, CruxDataType.GRADE, 1.0);
        temperature.put(p, CruxDataType.TEMPERATURE, 1.0);

        // Calories: the records' running count, else the message's, else from the work
        Double calories = (firstCalories != null) ? Double.valueOf(lastCalories - firstCalories) : null;
        // When the running count did not rise, or no record in the span carries calories, the
        // message's total_calories is used.
        if (calories == null || calories <= 0) {
            calories = CruxFitFileData.value(source, "total_calories");
        }
        if (calories == null && work > 0) {
            // About a quarter of the energy burnt turns into work: 1 kJ of work is about 1 kcal.
            calories = work / 1000.0;
        }
        // put ignores a null, so nothing is stored when every calorie source is missing.
        p.put(CruxDataType.CALORIES, CruxAvgType.ACCUM, calories);
        if (calories != null && activeSec > 0) {
            p.put(CruxDataType.CALORIES, CruxAvgType.ACCUM_OVER_TIME, calories / activeSec);
        }

        // Time in zones, in ms
        CruxDataType[] hrTiz = {CruxDataType.TIZ_HR1, CruxDataType.TIZ_HR2, CruxDataType.TIZ_HR3, CruxDataType.TIZ_HR4, CruxDataType.TIZ_HR5};
        // Four HR ceilings give five zones whose milliseconds go to TIZ_HR1 through TIZ_HR5.
        // Without HR records or ceilings, the source's time_in_hr_zone seconds are converted to
        // ms.
        if (hr.any() && !zones.hrCeilings.isEmpty()) {
            for (int i = 0; i < hrZoneMs.length && i < hrTiz.length; i++) {
                p.put(hrTiz[i], CruxAvgType.ACCUM, hrZoneMs[i]);
            }
        } else if (source != null) {
            for (int i = 0; i < hrTiz.length; i++) {
                Double sec = CruxFitFileData.value(source, "time_in_hr_zone", i);
                if (sec != null) {
                    p.put(hrTiz[i], CruxAvgType.ACCUM, sec * 1000.0);
                }
            }
        }
        if (power.any() && !zones.powerCeilings.isEmpty()) {
            // At most eight power zones are stored, one more than the seven-ceiling cap. There is
            // no message fallback for power zones.
            for (int i = 0; i < powerZoneMs.length && i < 8; i++) {
                p.put(CruxDataType.getPwrZone(i), CruxAvgType.ACCUM, powerZoneMs[i]);
            }
        }
        if (effortValue >= 0) {
            p.put(CruxDataType.RELATIVE_EFFORT, CruxAvgType.LAST, effortValue);
        }

        // Positions
        if (firstLat != null) {
            // The first and last positions come from records inside the span, whether or not they
            // were active.
            p.put(CruxDataType.LAT, CruxAvgType.FIRST, firstLat);
            p.put(CruxDataType.LON, CruxAvgType.FIRST, firstLon);
            p.put(CruxDataType.LAT, CruxAvgType.LAST, lastLat);
            p.put(CruxDataType.LON, CruxAvgType.LAST, lastLon);
        }
    }

    /** Normalized power: the fourth-power mean of the 30 s rolling average of 1 Hz power. */
    @Nullable
    static Double normalizedPower(@NonNull List<Double> series) {
        // Needs at least 30 one-second values. Each window sums the last 30 values, so n values
        // give n − 29 rolling averages, and the result is the fourth root of the mean of their
        // fourth powers. A steady 200 W therefore gives 200.
        if (series.size() < 30) {
            return null;
        }
        double window = 0;
        double sum4 = 0;
        int n = 0;
        for (int i = 0; i < series.size(); i++) {
            window += series.get(i);
            if (i >= 30) {
                window -= series.get(i - 30);
            }
            if (i >= 29) {
                double avg = window / 30.0;
                sum4 += avg * avg * avg * avg;
                n++;
            }
        }
        return Math.pow(sum4 / n, 0.25);
    }

    /** The best average over any window of the given seconds, or null when the series is shorter. */
    @Nullable
    static Double bestAverage(@NonNull List<Double> series, int seconds) {
        // Slides a sum over the last seconds values: the series 100, 300, 200 with a 2 s window
        // gives max(200, 250) = 250.
        if (seconds <= 0 || series.size() < seconds) {
            return null;
        }
        double window = 0;
        double best = -Double.MAX_VALUE;
        for (int i = 0; i < series.size(); i++) {
            window += series.get(i);
            if (i >= seconds) {
                window -= series.get(i - seconds);
            }
            if (i >= seconds - 1) {
                best = Math.max(best, window / seconds);
            }
        }
        return best;
    }

    private static final class Swim {
        int activeLengths;
        int idleLengths;
        long activeMs;
        long idleMs;
        long strokes;
    }

    /**
     * Counts lengths whose start lies from start to end, leaving out end unless includeEnd is set.
     * length_type 1 counts as active, with its strokes; any other type, or none, counts as idle.
     * Returns null when no length starts in the span, and fill then stores no swim values.
     */
    @Nullable
    private static Swim swim(long start, long end, boolean includeEnd, @NonNull List<Mesg> lengthSources) {
        Swim swim = null;
        for (Mesg m : lengthSources) {
            long[] r = range(m);
            if (r == null || r[0] < start || r[0] > end || (r[0] == end && !includeEnd)) {
                continue;
            }
            swim = (swim == null) ? new Swim() : swim;
            Double type = CruxFitFileData.value(m, "length_type");
            long ms = r[1] - r[0];
            if (type != null && type.intValue() == 1) {
                swim.activeLengths++;
                swim.activeMs += ms;
                Double strokes = CruxFitFileData.value(m, "total_strokes");
                swim.strokes += (strokes == null) ? 0 : strokes.longValue();
            } else {
                swim.idleLengths++;
                swim.idleMs += ms;
            }
        }
        return swim;
    }

    /** Runs the ascent processor over the records and keeps each record's share. */
    private static final class CruxAscent {
        /**
         * Feeds altitude records to the processor in time order, with speed 0 when missing. From
         * each result it keeps index 0 as derivedGradeDeg and indexes 3 and 4 as ascent and
         * descent.
         */
        static void apply(@NonNull List<Sample> samples) {
            CruxAscentCalc calc = new CruxAscentCalc();
            for (Sample s : samples) {
                if (s.altitude == null) {
                    continue;
                }
                double[] res = calc.calculate(s.timeMs, s.altitude, s.speed == null ? 0 : s.speed);
                if (res != null) {
                    s.derivedGradeDeg = res[0];
                    s.ascent = res[3];
                    s.descent = res[4];
                }
            }
        }
    }
}
