/*
 * Builds a synthetic FIT activity from FIT SDK message objects, writes it to disk, and supplies an
 * in-memory track config for the importer and editor tests. ride assembles the messages in file
 * order: a file id and a timer start, then one record per second with timer stop and start events
 * around a pause, then both laps and the session. write encodes any such list. trackCfg answers
 * config lookups from a map that its own setter also writes into.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.LapMesg;
import com.garmin.fit.Mesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;
import com.ralrevio.crux.track.CruxTrackCfg;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test FIT files made with the FIT SDK's encoder, and a track config with fixed settings. */
public final class CruxFitTestFiles {

    /** 2021-06-01 08:00:00 UTC, in FIT seconds. */
    public static final long START_FIT = 991_468_800L;
    /**
     * The same start in milliseconds, offset by CruxFitFileData.FIT_EPOCH_MS, so it can be
     * compared with the start times the parsers report.
     */
    public static final long START_MS = START_FIT * 1000L + CruxFitFileData.FIT_EPOCH_MS;

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private CruxFitTestFiles() {}

    /**
     * A 20 minute ride: 1 Hz records, 5 m/s, a steady climb of 40 m in the first 10 minutes and
     * flat after; heart rate 120 bpm then 160 bpm; power 150 W then 250 W; two laps of 10 minutes,
     * one session. The timer is paused for 60 s in the middle of the second lap.
     */
    @NonNull
    public static List<Mesg> ride() {
        return ride(START_FIT);
    }

    /** The same ride, started at the given time in FIT seconds. */
    @NonNull
    public static List<Mesg> ride(long startFit) {
        List<Mesg> mesgs = new ArrayList<>();
        FileIdMesg fileId = new FileIdMesg();
        fileId.setType(com.garmin.fit.File.ACTIVITY);
        fileId.setManufacturer(32);
        fileId.setTimeCreated(new DateTime(startFit));
        mesgs.add(fileId);
        mesgs.add(timer(startFit, EventType.START));
        double distance = 0;
        // The loop runs for s = 0..1200 inclusive. Seconds 901 to 959 write no record, so 1142
        // records are written, and the last one, at 1200, is 1141 recorded seconds after the
        // first.
        for (int s = 0; s <= 1200; s++) {
            // STOP_ALL is added once, at 901, and START resumes at 960, so both events sit in time
            // order among the records around them.
            if (s > 900 && s < 960) {
                if (s == 901) {
                    mesgs.add(timer(startFit + s, EventType.STOP_ALL));
                }
                continue;
            }
            if (s == 960) {
                mesgs.add(timer(startFit + s, EventType.START));
            }
            RecordMesg r = new RecordMesg();
            r.setTimestamp(new DateTime(startFit + s));
            // Degrees become FIT semicircles by multiplying by 2^31/180. Latitude climbs 0.00004
            // degrees per second while longitude stays fixed.
            r.setPositionLat((int) ((51.0 + s * 0.00004) * 2147483648.0 / 180.0));
            r.setPositionLong((int) (-0.1 * 2147483648.0 / 180.0));
            // Altitude rises linearly until second 600 and then holds: at s = 300 it is 100 + 300
            // * 40 / 600 = 120 m, and from 600 on it is 140 m.
            r.setAltitude(100f + (float) Math.min(s, 600) * 40f / 600f);
            r.setSpeed(5f);
            // Distance is written before it grows, and it grows only for written records, so the
            // paused seconds add nothing: the last record carries 1141 * 5 = 5705 m.
            r.setDistance((float) distance);
            r.setHeartRate((short) (s < 600 ? 120 : 160));
            r.setCadence((short) 90);
            r.setPower(s < 600 ? 150 : 250);
            mesgs.add(r);
            distance += 5;
        }
        // The laps and the session come after every record, each stamped with its end time. Lap 0
        // spans 0..600 s and lap 1 spans 600..1200 s.
        mesgs.add(timer(startFit + 1200, EventType.STOP_ALL));
        mesgs.add(lap(0, startFit, 600));
        mesgs.add(lap(1, startFit + 600, 600));
        SessionMesg session = new SessionMesg();
        session.setMessageIndex(0);
        session.setTimestamp(new DateTime(startFit + 1200));
        session.setStartTime(new DateTime(startFit));
        session.setTotalElapsedTime(1200f);
        // Timer time is set below elapsed time to account for the pause.
        session.setTotalTimerTime(1140f);
        session.setSport(Sport.CYCLING);
        session.setSubSport(SubSport.ROAD);
        session.setNumLaps(2);
        mesgs.add(session);
        return mesgs;
    }

    @NonNull
    static LapMesg lap(int index, long startFit, int seconds) {
        LapMesg lap = new LapMesg();
        lap.setMessageIndex(index);
        lap.setTimestamp(new DateTime(startFit + seconds));
        lap.setStartTime(new DateTime(startFit));
        lap.setTotalElapsedTime((float) seconds);
        lap.setEvent(Event.LAP);
        lap.setEventType(EventType.STOP);
        return lap;
    }

    @NonNull
    static EventMesg timer(long fitSeconds, @NonNull EventType type) {
        EventMesg e = new EventMesg();
        e.setTimestamp(new DateTime(fitSeconds));
        e.setEvent(Event.TIMER);
        e.setEventType(type);
        return e;
    }

    @NonNull
    public static File write(@NonNull File file, @NonNull List<Mesg> mesgs) {
        FileEncoder encoder = new FileEncoder(file, Fit.ProtocolVersion.V2_0);
        encoder.write(mesgs);
        encoder.close();
        return file;
    }

    /** A track config whose values are fixed: HR zone ceilings 110/130/150/170 bpm, FTP 200 W. */
    @NonNull
    public static CruxTrackCfg trackCfg(@Nullable File fitFolder, @Nullable String appToken) {
        // Values are keyed by id alone and the group is ignored. onSetValueNum writes into this
        // same map, so a value set through the config is read back by later lookups on that
        // instance.
        final Map<Integer, Float> nums = new HashMap<>();
        nums.put(0, 200f);
        nums.put(11, 190f);
        nums.put(14, 110f);
        nums.put(15, 130f);
        nums.put(16, 150f);
        nums.put(17, 170f);
        final String folder = (fitFolder != null) ? fitFolder.getPath() : null;
        return new CruxTrackCfg() {
            @Override
            public float onGetValueNum(int group, int id) {
                Float v = nums.get(id);
                // Ids missing from the map read as Float.MAX_VALUE rather than zero.
                return (v != null) ? v : Float.MAX_VALUE;
            }

            @Override
            protected long onGetValuePtr(int group, int id) {
                return 0;
            }

            @Nullable
            @Override
            protected String onGetValueStr(int group, int id) {
                // Id 35 gives the folder path (null when no folder was passed), id 28 gives the
                // token, and any other id gives null.
                return (id == 35) ? folder : (id == 28) ? appToken : null;
            }

            @Override
            protected void onSetValueNum(int group, int id, float value) {
                nums.put(id, value);
            }

            @Override
            protected boolean onSetValuePtr(int group, int id, long cObj) {
                return false;
            }

            @Override
            protected void onSetValueStr(int group, int id, @NonNull String value) {
            }
        };
    }
}
