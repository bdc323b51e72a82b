/*
 * Holds the edit jobs a caller registers and applies them to a copy of a workout's messages in a
 * fixed order. The order is: speed and distance scaling, then the period rebuild from a registered
 * period editor or from a trim turned into one, then workout type, pool length, name and app
 * token. The rebuild drops the old sessions and laps, clips timed messages to the kept span and
 * adds timer events. It adds new length, lap and session messages and moves the activity message
 * to the end. It fills the new totals from a CruxWorkoutSummary of the rebuilt list. hasEdits
 * tells whether any job is set, and clear drops them all.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.Field;
import com.garmin.fit.Fit;
import com.garmin.fit.Intensity;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LengthMesg;
import com.garmin.fit.LengthType;
import com.garmin.fit.Mesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;
import com.garmin.fit.TimerTrigger;
import com.garmin.fit.WorkoutMesg;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxTrackCfgPeer;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.workout.CruxWorkoutPeriodEditorPeer;
import com.ralrevio.crux.workout.CruxWorkoutPeriodEditorPeriodType;
import com.ralrevio.crux.workout.CruxWorkoutPeriodPeer;
import com.ralrevio.crux.workout.CruxWorkoutSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * The edit jobs of the workout importer and editor (name, workout type, trim, pool length, period
 * editor, app token, speed and distance scale), and how they rewrite a workout's FIT messages.
 * Trimming and the period editor give the file new sessions, laps and lengths, whose totals are
 * computed from the records that remain.
 */
public final class CruxFitWorkoutJobs {

    /**
     * Written into the vendor id message's VENDOR_ID_DEVICE_ID field by apply. The importer also
     * prefers it over the file's own token.
     */
    @Nullable
    public String appToken;
    @Nullable
    public String workoutName;
    @Nullable
    public Integer workoutType;
    /**
     * Epoch milliseconds, set through registerTrim; null leaves that end of the workout as it is.
     */
    @Nullable
    public Long trimStartMs;
    @Nullable
    public Long trimEndMs;
    /**
     * Applied only when positive. The importer also passes it to the summary build.
     */
    @Nullable
    public Float poolLengthM;
    /**
     * A registered editor takes precedence over any trim.
     */
    @Nullable
    public CruxWorkoutPeriodEditorPeer periodEditor;
    /**
     * Ignored unless positive.
     */
    @Nullable
    public Float speedDistanceScale;

    /**
     * The editor refuses to edit when this is false.
     */
    public boolean hasEdits() {
        return appToken != null || workoutName != null || workoutType != null || trimStartMs != null
                || trimEndMs != null || poolLengthM != null || periodEditor != null || speedDistanceScale != null;
    }

    /**
     * Registers a trim to the time between the bounds (epoch ms); 0 leaves that end as it is.
     * False when neither bound is set or they are in the wrong order.
     */
    public boolean registerTrim(long startMs, long endMs) {
        // (0, 5000) trims only the end, (5000, 5000) is refused, and negative bounds count as
        // unset.
        if ((startMs <= 0 && endMs <= 0) || (startMs > 0 && endMs > 0 && startMs >= endMs)) {
            return false;
        }
        trimStartMs = (startMs > 0) ? startMs : null;
        trimEndMs = (endMs > 0) ? endMs : null;
        return true;
    }

    /** Registers a copy of the period editor as it is now; false when the handle names none. */
    public boolean registerPeriodEditor(long editorHandle) {
        CruxWorkoutPeriodEditorPeer editor = CruxWorkoutPeriodEditorPeer.get(editorHandle);
        // An unknown handle keeps whatever editor was registered before.
        periodEditor = (editor != null) ? editor.copy() : periodEditor;
        return editor != null;
    }

    /** Registers the workout type; false for a type that is not one. */
    public boolean registerWorkoutType(int type) {
        if (!CruxWorkoutType.isValid(type)) {
            return false;
        }
        workoutType = type;
        return true;
    }

    public void clear() {
        appToken = null;
        workoutName = null;
        workoutType = null;
        trimStartMs = null;
        trimEndMs = null;
        poolLengthM = null;
        periodEditor = null;
        speedDistanceScale = null;
    }

    /** Applies the jobs to a copy of the messages; the input is left as it was. */
    @NonNull
    public List<Mesg> apply(@NonNull List<Mesg> src, @Nullable CruxTrackCfgPeer cfg) {
        List<Mesg> mesgs = new ArrayList<>();
        for (Mesg m : src) {
            mesgs.add(new Mesg(m));
        }

        // Scaling runs first so the totals recomputed by the rebuild see the scaled distances and
        // speeds.
        if (speedDistanceScale != null && speedDistanceScale > 0) {
            scale(mesgs, speedDistanceScale);
        }

        // A trim is used only when no period editor is registered.
        CruxWorkoutPeriodEditorPeer editor = periodEditor;
        if (editor == null && (trimStartMs != null || trimEndMs != null)) {
            // A trim rebuilds the periods of the workout clipped to the kept time; a missing
            // bound keeps that end of the workout
            editor = new CruxWorkoutPeriodEditorPeer();
            if (editor.build(mesgs)) {
                if (trimStartMs != null) {
                    // floorDiv rounds the start down to a whole second. The end, -floorDiv(-x), is
                    // rounded up: a start of 12999 ms gives 12 s and an end of 12001 ms gives 13
                    // s, so no part of a second at either bound is lost.
                    editor.shiftLhsBoundary(CruxWorkoutPeriodEditorPeriodType.WORKOUT, 0, (int) Math.floorDiv(trimStartMs, 1000L));
                }
                if (trimEndMs != null) {
                    editor.shiftRhsBoundary(CruxWorkoutPeriodEditorPeriodType.WORKOUT, 0, (int) -Math.floorDiv(-trimEndMs, 1000L));
                }
            } else {
                // When the editor cannot be built from the messages, the trim is dropped and no
                // rebuild happens.
                editor = null;
            }
        }
        if (editor != null) {
            mesgs = rebuildPeriods(mesgs, editor, cfg);
        }

        // An explicit type also rewrites the sports of sessions, laps and sport messages. Without
        // one, a rebuild writes only the editor's type into the vendor id.
        if (workoutType != null && CruxWorkoutType.isValid(workoutType)) {
            setWorkoutType(mesgs, workoutType);
        } else if (editor != null) {
            setWorkoutTypeOnly(mesgs, editor.getWorkoutType());
        }
        if (poolLengthM != null && poolLengthM > 0) {
            for (Mesg m : mesgs) {
                if (m.getNum() == CruxFitFileData.MESG_SESSION) {
                    // Every session message gets the same pool length.
                    m.setFieldValue(SessionMesg.PoolLengthFieldNum, poolLengthM);
                    m.setFieldValue(SessionMesg.PoolLengthUnitFieldNum, (short) 0);
                }
            }
        }
        if (workoutName != null) {
            setWorkoutName(mesgs, workoutName);
        }
        if (appToken != null) {
            // vendorId adds the message when the file has none, so the token always has a place.
            Mesg id = vendorId(mesgs);
            id.setFieldValue(CruxFitCustomMesg.VENDOR_ID_DEVICE_ID, appToken);
        }
        return mesgs;
    }

    // ---------------------------------------------------------------------------------------
    // Workout identity: the vendor's id and workout messages
    // ---------------------------------------------------------------------------------------

    /**
     * The file's vendor id message, added after the file id when there is none; a type that it
     * adds is the invalid marker, so that the sessions' sport still gives the workout's type.
     */
    @NonNull
    public static Mesg vendorId(@NonNull List<Mesg> mesgs) {
        for (Mesg m : mesgs) {
            if (m.getNum() == CruxFitFileData.MESG_VENDOR_ID) {
                if (m.getField(CruxFitCustomMesg.VENDOR_ID_DEVICE_ID) == null) {
                    // Missing fields are taken from a fresh vendor id message, so later
                    // setFieldValue calls find a field to set.
                    m.addField(fieldOf(CruxFitCustomMesg.vendorId("", 0, 0), CruxFitCustomMesg.VENDOR_ID_DEVICE_ID));
                }
                if (m.getField(CruxFitCustomMesg.VENDOR_ID_WORKOUT_ID) == null) {
                    m.addField(fieldOf(CruxFitCustomMesg.vendorId("", 0, 0), CruxFitCustomMesg.VENDOR_ID_WORKOUT_ID));
                }
                if (m.getField(CruxFitCustomMesg.VENDOR_ID_STD_WORKOUT_TYPE) == null) {
                    m.addField(fieldOf(CruxFitCustomMesg.vendorId("", 0, Fit.UINT16_INVALID), CruxFitCustomMesg.VENDOR_ID_STD_WORKOUT_TYPE));
                }
                return m;
            }
        }
        Mesg id = CruxFitCustomMesg.vendorId("", 0, Fit.UINT16_INVALID);
        // The message is inserted right after a leading file id, or at the front otherwise.
        mesgs.add(insertIndex(mesgs), id);
        return id;
    }

    @NonNull
    private static Field fieldOf(@NonNull Mesg mesg, int fieldNum) {
        return mesg.getField(fieldNum);
    }

    private static int insertIndex(@NonNull List<Mesg> mesgs) {
        return (!mesgs.isEmpty() && mesgs.get(0).getNum() == CruxFitFileData.MESG_FILE_ID) ? 1 : 0;
    }

    /** Sets the app token, workout number and type that the file's vendor id message holds. */
    public static void stamp(@NonNull List<Mesg> mesgs, @NonNull String appToken, long workoutNum, int workoutType) {
        Mesg id = vendorId(mesgs);
        id.setFieldValue(CruxFitCustomMesg.VENDOR_ID_DEVICE_ID, appToken);
        id.setFieldValue(CruxFitCustomMesg.VENDOR_ID_WORKOUT_ID, workoutNum);
        id.setFieldValue(CruxFitCustomMesg.VENDOR_ID_STD_WORKOUT_TYPE, workoutType);
    }

    private static void setWorkoutName(@NonNull List<Mesg> mesgs, @NonNull String name) {
        for (Mesg m : mesgs) {
            if (m.getNum() == CruxFitFileData.MESG_WORKOUT) {
                m.setFieldValue(WorkoutMesg.WktNameFieldNum, name.trim());
                return;
            }
        }
        WorkoutMesg workout = new WorkoutMesg();
        workout.setWktName(name.trim());
        // The position is clamped to the list's size. For a list holding only a file id,
        // insertIndex is 1 and 1 + 1 exceeds the size of 1, so the workout message goes at index
        // 1.
        mesgs.add(insertIndex(mesgs) + 1 > mesgs.size() ? mesgs.size() : insertIndex(mesgs) + 1, workout);
    }

    private static void setWorkoutTypeOnly(@NonNull List<Mesg> mesgs, int type) {
        vendorId(mesgs).setFieldValue(CruxFitCustomMesg.VENDOR_ID_STD_WORKOUT_TYPE, type);
    }

    /** The vendor id message's type, and the sport of the sessions and sport messages when it names one. */
    private static void setWorkoutType(@NonNull List<Mesg> mesgs, int type) {
        setWorkoutTypeOnly(mesgs, type);
        // A multisport type leaves each session's sport as it is.
        if (type == CruxWorkoutType.MULTISPORT) {
            return;
        }
        short sport = (short) CruxWorkoutType.getFitSportCode(type);
        short subSport = (short) CruxWorkoutType.getFitSubSportCode(type);
        for (Mesg m : mesgs) {
            int num = m.getNum();
            if (num == CruxFitFileData.MESG_SESSION || num == CruxFitFileData.MESG_LAP || num == CruxFitFileData.MESG_SPORT) {
                m.setFieldValue("sport", sport);
                m.setFieldValue("sub_sport", subSport);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Speed and distance scale
    // ---------------------------------------------------------------------------------------

    private static void scale(@NonNull List<Mesg> mesgs, float factor) {
        for (Mesg m : mesgs) {
            // Only the first value of each field is scaled, in stored units. A raw distance of
            // 123456 with factor 1.05 becomes 129628.8, stored as 129629.
            for (String name : new String[]{"distance", "speed", "enhanced_speed", "total_distance", "avg_speed",
                    "max_speed", "enhanced_avg_speed", "enhanced_max_speed"}) {
                Field f = m.getField(name, false);
                if (f != null && f.getNumValues() > 0 && f.getRawValue(0) instanceof Number) {
                    double v = ((Number) f.getRawValue(0)).doubleValue() * factor;
                    // Integer raw values stay Integer. Other numbers become the Long that
                    // Math.round(double) returns.
                    Object raw = (f.getRawValue(0) instanceof Integer) ? (Object) (int) Math.round(v) : (Object) Math.round(v);
                    f.setRawValue(0, raw);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Periods rebuilt from a period editor
    // ---------------------------------------------------------------------------------------

    @NonNull
    private static List<Mesg> rebuildPeriods(@NonNull List<Mesg> mesgs, @NonNull CruxWorkoutPeriodEditorPeer editor,
                                             @Nullable CruxTrackCfgPeer cfg) {
        // Editor times are in seconds; they are turned into milliseconds and then FIT seconds to
        // compare with message stamps.
        long startMs = editor.workout.startSec * 1000L;
        long endMs = editor.workout.endSec * 1000L;
        long startFit = CruxFitFileData.toFitSeconds(startMs);
        long endFit = CruxFitFileData.toFitSeconds(endMs);

        List<Mesg> oldLengths = new ArrayList<>();
        List<Mesg> kept = new ArrayList<>();
        Mesg activity = null;
        // Whether the timer runs at the kept start: it does unless the last timer event before
        // then stopped it
        boolean runningAtStart = true;
        for (Mesg m : mesgs) {
            int num = m.getNum();
            Long stamp = CruxFitFileData.longValue(m, CruxFitFileData.FIELD_TIMESTAMP);
            switch (num) {
                case CruxFitFileData.MESG_SESSION:
                case CruxFitFileData.MESG_LAP:
                    continue;
                case CruxFitFileData.MESG_LENGTH:
                    oldLengths.add(m);
                    continue;
                case CruxFitFileData.MESG_ACTIVITY:
                    activity = m;
                    continue;
                case CruxFitFileData.MESG_EVENT:
                    // The last timer event at or before the start decides: only an event_type of 0
                    // leaves the timer running.
                    if (stamp != null && isTimer(m) && stamp <= startFit) {
                        Double type = CruxFitFileData.value(m, "event_type");
                        runningAtStart = (type != null && type.intValue() == 0);
                    }
                    // Timer events at or beyond either bound are dropped, because new START and
                    // STOP_ALL events are added at the bounds.
                    if (stamp != null && isTimer(m) && (stamp <= startFit || stamp >= endFit)) {
                        continue;
                    }
                    break;
                default:
                    break;
            }
            boolean timed = (num == CruxFitFileData.MESG_RECORD || num == CruxFitFileData.MESG_PAUSED_RECORD
                    || num == CruxFitFileData.MESG_EVENT || num >= 0xFF00);
            // Both bounds are inclusive; all other messages are kept whatever their stamp.
            if (timed && stamp != null && (stamp < startFit || stamp > endFit)) {
                continue;
            }
            kept.add(m);
        }

        // The kept time starts with the timer as it was then, and ends with the timer stopped
        List<Mesg> ret = new ArrayList<>();
        // When the timer was stopped at the start, no START is inserted. Otherwise one is placed
        // at startFit just before the first stamped record, paused record or event.
        boolean started = !runningAtStart;
        for (Mesg m : kept) {
            Long stamp = CruxFitFileData.longValue(m, CruxFitFileData.FIELD_TIMESTAMP);
            if (!started && stamp != null && (m.getNum() == CruxFitFileData.MESG_RECORD
                    || m.getNum() == CruxFitFileData.MESG_EVENT || m.getNum() == CruxFitFileData.MESG_PAUSED_RECORD)) {
                ret.add(timerEvent(startFit, EventType.START));
                started = true;
            }
            ret.add(m);
        }
        if (!started) {
            // When no kept message qualified, the START still goes in, after all kept messages.
            ret.add(timerEvent(startFit, EventType.START));
        }

        // New lengths from the old ones that overlap each range
        List<CruxWorkoutPeriodEditorPeer.Range> lengthRanges = editor.list(CruxWorkoutPeriodEditorPeriodType.LENGTH);
        // Each length takes its times from the editor's range. Its strokes are shared out from the
        // old lengths by overlap: an old length of 0 to 20 s with 10 strokes and a new range of 10
        // to 30 s overlap by 10 s, giving 10 * 10 / 20 = 5 strokes.
        for (int i = 0; i < lengthRanges.size(); i++) {
            CruxWorkoutPeriodEditorPeer.Range r = lengthRanges.get(i);
            LengthMesg length = new LengthMesg();
            length.setMessageIndex(i);
            length.setStartTime(new DateTime(CruxFitFileData.toFitSeconds(r.startSec * 1000L)));
            length.setTimestamp(new DateTime(CruxFitFileData.toFitSeconds(r.endSec * 1000L)));
            length.setTotalElapsedTime((float) (r.endSec - r.startSec));
            length.setTotalTimerTime((float) (r.endSec - r.startSec));
            length.setEvent(Event.LENGTH);
            length.setEventType(EventType.STOP);
            length.setLengthType(r.active ? LengthType.ACTIVE : LengthType.IDLE);
            if (r.active) {
                double strokes = 0;
                for (Mesg old : oldLengths) {
                    // An old length without a start, an elapsed time or a positive span
                    // contributes nothing.
                    long[] o = range(old);
                    Double s = CruxFitFileData.value(old, "total_strokes");
                    if (o != null && s != null && o[1] > o[0]) {
                        long overlap = Math.min(o[1], r.endSec * 1000L) - Math.max(o[0], r.startSec * 1000L);
                        strokes += (overlap > 0) ? s * overlap / (o[1] - o[0]) : 0;
                    }
                }
                length.setTotalStrokes((int) Math.round(strokes));
            }
            ret.add(length);
        }

        // Sessions and laps: times first, then their totals from the summary of the new file
        List<CruxWorkoutPeriodEditorPeer.Range> sessionRanges = editor.list(CruxWorkoutPeriodEditorPeriodType.SESSION);
        // Without session ranges, the whole workout becomes the single session.
        if (sessionRanges.isEmpty()) {
            sessionRanges = editor.list(CruxWorkoutPeriodEditorPeriodType.WORKOUT);
        }
        List<CruxWorkoutPeriodEditorPeer.Range> lapRanges = new ArrayList<>();
        for (CruxWorkoutPeriodEditorPeer.Range s : sessionRanges) {
            boolean any = false;
            // Each lap is clipped to every session it overlaps, so a lap crossing a session
            // boundary splits. Lap 0 to 100 s with sessions 0 to 60 and 60 to 120 gives laps 0 to
            // 60 and 60 to 100. A session no lap overlaps gets one lap of its own.
            for (CruxWorkoutPeriodEditorPeer.Range lap : editor.list(CruxWorkoutPeriodEditorPeriodType.LAP)) {
                int from = Math.max(lap.startSec, s.startSec);
                int to = Math.min(lap.endSec, s.endSec);
                if (from < to) {
                    CruxWorkoutPeriodEditorPeer.Range clipped = lap.copyRange(from, to);
                    lapRanges.add(clipped);
                    any = true;
                }
            }
            if (!any) {
                lapRanges.add(s.copyRange(s.startSec, s.endSec));
            }
        }
        List<CruxWorkoutPeriodEditorPeer.Range> intervals = editor.list(CruxWorkoutPeriodEditorPeriodType.INTERVAL);

        List<Mesg> laps = new ArrayList<>();
        for (int i = 0; i < lapRanges.size(); i++) {
            CruxWorkoutPeriodEditorPeer.Range r = lapRanges.get(i);
            LapMesg lap = new LapMesg();
            lap.setMessageIndex(i);
            lap.setEvent(Event.LAP);
            lap.setEventType(EventType.STOP);
            setTimes(lap, r, LapMesg.StartTimeFieldNum, LapMesg.TotalElapsedTimeFieldNum);
            boolean active = true;
            for (CruxWorkoutPeriodEditorPeer.Range in : intervals) {
                // The last interval containing the lap's start decides its intensity; a lap in no
                // interval is active.
                if (in.startSec <= r.startSec && r.startSec < in.endSec) {
                    active = in.active;
                }
            }
            lap.setIntensity(active ? Intensity.ACTIVE : Intensity.REST);
            laps.add(lap);
        }
        List<Mesg> sessions = new ArrayList<>();
        for (int i = 0; i < sessionRanges.size(); i++) {
            CruxWorkoutPeriodEditorPeer.Range r = sessionRanges.get(i);
            SessionMesg session = new SessionMesg();
            session.setMessageIndex(i);
            session.setEvent(Event.SESSION);
            session.setEventType(EventType.STOP);
            setTimes(session, r, SessionMesg.StartTimeFieldNum, SessionMesg.TotalElapsedTimeFieldNum);
            // A single session takes the editor's workout type; with several, each takes its own
            // range's type. Multisport or invalid types leave the sport unset.
            int type = (sessionRanges.size() == 1) ? editor.getWorkoutType() : r.workoutType;
            if (type != CruxWorkoutType.MULTISPORT && CruxWorkoutType.isValid(type)) {
                session.setSport(Sport.getByValue((short) CruxWorkoutType.getFitSportCode(type)));
                session.setSubSport(SubSport.getByValue((short) CruxWorkoutType.getFitSubSportCode(type)));
            }
            sessions.add(session);
        }
        // The messages are appended in this order: kept messages, START, lengths, STOP_ALL, laps,
        // sessions, activity.
        ret.add(timerEvent(endFit, EventType.STOP_ALL));
        ret.addAll(laps);
        ret.addAll(sessions);
        if (activity != null) {
            // The activity is stamped at the kept end and given the new session count.
            activity.setFieldValue(CruxFitFileData.FIELD_TIMESTAMP, endFit);
            activity.setFieldValue("num_sessions", sessions.size());
            ret.add(activity);
        }

        // Fill in the totals of the new periods
        Mesg id = vendorIdOrNull(ret);
        if (id != null) {
            // The editor's workout type goes into the vendor id before the summary is built from
            // ret.
            id.setFieldValue(CruxFitCustomMesg.VENDOR_ID_STD_WORKOUT_TYPE, editor.getWorkoutType());
        }
        // Summary periods are matched to the new laps and sessions by position; any surplus on
        // either side is skipped by the loop bounds.
        CruxWorkoutSummary summary = CruxWorkoutSummary.build(ret, cfg, null);
        for (int i = 0; i < laps.size() && i < summary.laps.size(); i++) {
            fillTotals(laps.get(i), summary.laps.get(i), false);
        }
        for (int i = 0; i < sessions.size() && i < summary.sessions.size(); i++) {
            fillTotals(sessions.get(i), summary.sessions.get(i), true);
            int first = 0;
            int count = 0;
            for (int l = 0; l < summary.laps.size(); l++) {
                // A lap belongs to session i when its SESSION_INDEX equals i. Laps with session
                // indexes 0, 0, 1, 1, 1 give session 1 a first_lap_index of 2 and a num_laps of 3.
                Float s = summary.laps.get(l).get(CruxDataType.SESSION_INDEX, CruxAvgType.LAST);
                if (s != null && s.intValue() == i) {
                    first = (count == 0) ? l : first;
                    count++;
                }
            }
            sessions.get(i).setFieldValue("first_lap_index", first);
            sessions.get(i).setFieldValue("num_laps", count);
        }
        summary.release();
        return ret;
    }

    @Nullable
    private static Mesg vendorIdOrNull(@NonNull List<Mesg> mesgs) {
        for (Mesg m : mesgs) {
            if (m.getNum() == CruxFitFileData.MESG_VENDOR_ID) {
                return m;
            }
        }
        return null;
    }

    @Nullable
    private static long[] range(@NonNull Mesg m) {
        Long start = CruxFitFileData.timeMs(m, "start_time");
        Double sec = CruxFitFileData.value(m, "total_elapsed_time");
        // The end is the start plus the elapsed time rounded to milliseconds: start 5000 ms and
        // 12.3456 s give 17346.
        return (start == null || sec == null) ? null : new long[]{start, start + Math.round(sec * 1000)};
    }

    private static boolean isTimer(@NonNull Mesg m) {
        Double event = CruxFitFileData.value(m, "event");
        return event != null && event.intValue() == 0;
    }

    @NonNull
    private static EventMesg timerEvent(long fitSeconds, @NonNull EventType type) {
        EventMesg e = new EventMesg();
        e.setTimestamp(new DateTime(fitSeconds));
        e.setEvent(Event.TIMER);
        e.setEventType(type);
        // Every added timer event is marked with a manual trigger.
        e.setTimerTrigger(TimerTrigger.MANUAL);
        return e;
    }

    private static void setTimes(@NonNull Mesg m, @NonNull CruxWorkoutPeriodEditorPeer.Range r, int startField, int elapsedField) {
        // The stamp is the range's end, the start field its start and the elapsed field its span
        // in seconds.
        m.setFieldValue(CruxFitFileData.FIELD_TIMESTAMP, CruxFitFileData.toFitSeconds(r.endSec * 1000L));
        m.setFieldValue(startField, CruxFitFileData.toFitSeconds(r.startSec * 1000L));
        m.setFieldValue(elapsedField, (float) (r.endSec - r.startSec));
    }

    /** Writes a period's totals into a lap or session message, in FIT's units. */
    static void fillTotals(@NonNull Mesg m, @NonNull CruxWorkoutPeriodPeer p, boolean session) {
        // The timer time comes from the period's active duration, converted from milliseconds to
        // seconds.
        m.setFieldValue("total_timer_time", p.durationActiveMs / 1000f);
        set(m, "total_distance", p.get(CruxDataType.DISTANCE, CruxAvgType.ACCUM), 1);
        set(m, "avg_speed", p.get(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME), 1);
        set(m, "max_speed", p.get(CruxDataType.SPEED, CruxAvgType.MAX), 1);
        // Heart rate and cadence values are multiplied by 60 and rounded to short, so 2.5 becomes
        // 150.
        setShort(m, "avg_heart_rate", p.get(CruxDataType.HEARTRATE, CruxAvgType.AVG), 60);
        setShort(m, "max_heart_rate", p.get(CruxDataType.HEARTRATE, CruxAvgType.MAX), 60);
        setShort(m, "min_heart_rate", p.get(CruxDataType.HEARTRATE, CruxAvgType.MIN), 60);
        setShort(m, "avg_cadence", p.get(CruxDataType.CADENCE, CruxAvgType.AVG), 60);
        setShort(m, "max_cadence", p.get(CruxDataType.CADENCE, CruxAvgType.MAX), 60);
        // Average power is taken from accumulated work over time, not from the power samples.
        setInt(m, "avg_power", p.get(CruxDataType.WORK, CruxAvgType.ACCUM_OVER_TIME));
        setInt(m, "max_power", p.get(CruxDataType.POWER, CruxAvgType.MAX));
        setInt(m, "normalized_power", p.get(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST));
        Float work = p.get(CruxDataType.WORK, CruxAvgType.ACCUM);
        if (work != null) {
            m.setFieldValue("total_work", (long) Math.round(work));
        }
        setInt(m, "total_ascent", p.get(CruxDataType.ASCENT, CruxAvgType.ACCUM));
        setInt(m, "total_descent", p.get(CruxDataType.DESCENT, CruxAvgType.ACCUM));
        setInt(m, "total_calories", p.get(CruxDataType.CALORIES, CruxAvgType.ACCUM));
        set(m, "avg_altitude", p.get(CruxDataType.ELEVATION, CruxAvgType.AVG), 1);
        set(m, "min_altitude", p.get(CruxDataType.ELEVATION, CruxAvgType.MIN), 1);
        set(m, "max_altitude", p.get(CruxDataType.ELEVATION, CruxAvgType.MAX), 1);
        Float temperature = p.get(CruxDataType.TEMPERATURE, CruxAvgType.AVG);
        if (temperature != null) {
            // The average temperature is rounded and narrowed to a byte.
            m.setFieldValue("avg_temperature", (byte) Math.round(temperature));
        }
        CruxDataType[] hrZones = {CruxDataType.TIZ_HR1, CruxDataType.TIZ_HR2, CruxDataType.TIZ_HR3, CruxDataType.TIZ_HR4, CruxDataType.TIZ_HR5};
        setZones(m, session ? SessionMesg.TimeInHrZoneFieldNum : LapMesg.TimeInHrZoneFieldNum, p, hrZones);
        // Eight power zones come from getPwrZone(0..7), against five heart rate zones.
        CruxDataType[] powerZones = new CruxDataType[8];
        for (int i = 0; i < powerZones.length; i++) {
            powerZones[i] = CruxDataType.getPwrZone(i);
        }
        setZones(m, session ? SessionMesg.TimeInPowerZoneFieldNum : LapMesg.TimeInPowerZoneFieldNum, p, powerZones);
    }

    /** Zone times in seconds, every index up to the last zone the period has (FIT arrays have no gaps). */
    private static void setZones(@NonNull Mesg m, int fieldNum, @NonNull CruxWorkoutPeriodPeer p, @NonNull CruxDataType[] zones) {
        int last = -1;
        for (int i = 0; i < zones.length; i++) {
            // The last zone with data sets how many entries are written. With data in zones 0 and
            // 2, indexes 0 to 2 are written and index 1 gets 0 s.
            last = (p.get(zones[i], CruxAvgType.ACCUM) != null) ? i : last;
        }
        for (int i = 0; i <= last; i++) {
            Float ms = p.get(zones[i], CruxAvgType.ACCUM);
            // Zone times are stored in milliseconds and written in seconds.
            m.setFieldValue(fieldNum, i, (ms == null) ? 0f : ms / 1000f);
        }
    }

    private static void set(@NonNull Mesg m, @NonNull String name, @Nullable Float v, float scale) {
        if (v != null) {
            m.setFieldValue(name, v * scale);
        }
    }

    private static void setShort(@NonNull Mesg m, @NonNull String name, @Nullable Float v, float scale) {
        if (v != null) {
            m.setFieldValue(name, (short) Math.round(v * scale));
        }
    }

    private static void setInt(@NonNull Mesg m, @NonNull String name, @Nullable Float v) {
        if (v != null) {
            // Math.round of a float yields an int.
            m.setFieldValue(name, Math.round(v));
        }
    }
}
