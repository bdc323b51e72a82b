/*
 * Writes workouts with StdFitBuilder and reads them back with a FitFileDecoder subclass that
 * collects every message it decodes. One test closes the file normally and checks records, lap and
 * session. The other flushes without closing, repairs the header with StdFitUtils.fixFitHeader and
 * checks that most records survive. Both tests build the same five one-second samples from a fixed
 * start time.
 */
package app.fit.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.device.Sport;

import com.ralrevio.crux.fit.ICruxFitFileIdMesg;
import com.ralrevio.crux.fit.ICruxFitLapMesg;
import com.ralrevio.crux.fit.ICruxFitRecordMesg;
import com.ralrevio.crux.fit.ICruxFitSessionMesg;
import com.ralrevio.crux.track.CruxDataType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StdFitBuilderTest {

    /**
     * Fixed start time in milliseconds, so expected record timestamps can be computed exactly.
     */
    private static final long T0 = 1_600_000_000_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Collects what a FitFileDecoder hands to its hooks. */
    private static class Collector extends FitFileDecoder {
        /**
         * Each list holds messages in the order the decoder hands them over.
         */
        final List<ICruxFitRecordMesg> records = new ArrayList<>();
        final List<ICruxFitLapMesg> laps = new ArrayList<>();
        final List<ICruxFitSessionMesg> sessions = new ArrayList<>();
        /**
         * Only counted, since the tests check only that exactly one file ID message is present.
         */
        int fileIds;

        Collector(File file) {
            super(file, false);
        }

        @Override
        protected void onRecord(ICruxFitRecordMesg recordMesg, boolean fitUnits) {
            records.add(recordMesg);
        }

        @Override
        protected void onLap(ICruxFitLapMesg lapMesg) {
            laps.add(lapMesg);
        }

        @Override
        protected void onSession(ICruxFitSessionMesg sessionMesg) {
            sessions.add(sessionMesg);
        }

        @Override
        protected void onFileId(ICruxFitFileIdMesg fileIdMesg) {
            fileIds++;
        }
    }

    /**
     * Sample i is at T0 + i s with distance 5 * i m, which matches a steady 5 m/s. For example,
     * sample 3 is at T0 + 3000 ms at 15 m. The heart rate of 2.5 is in beats per second and
     * decodes as 150 bpm.
     */
    private static void addSamples(StdFitBuilder builder, int count) {
        for (int i = 0; i < count; i++) {
            SampleGen sample = new SampleGen(T0 + i * 1000L, 0, 0, true);
            sample.setValue(CruxDataType.HEARTRATE, 2.5);
            sample.setValue(CruxDataType.SPEED, 5.0);
            sample.setValue(CruxDataType.DISTANCE, 5.0 * i);
            sample.setValue(CruxDataType.LAT_GPS, 47.0);
            sample.setValue(CruxDataType.LON_GPS, 8.0);
            builder.addSample(sample);
        }
    }

    @Test
    public void aWorkoutWrittenByTheBuilderDecodesBackWithTheSameRecords() throws Exception {
        File file = tmp.newFile("ride.fit");
        StdFitBuilder builder = new StdFitBuilder();
        builder.open(file);
        builder.startWorkout(T0, "token", 7, 0, "Morning ride");
        addSamples(builder, 5);

        WorkoutId id = new WorkoutId("token", 7);
        // Workout, session and lap all start at T0 and are given the same 4000 ms duration. That
        // is the span from the first sample to the fifth, at T0 + 4000.
        StdPeriodGen workout = StdPeriodGen.createWorkout(id, T0, 0, -1);
        StdPeriodGen session = StdPeriodGen.createSession(id, T0, 0, -1, 0);
        StdPeriodGen lap = StdPeriodGen.createLap(id, T0, 0, 0);
        for (StdPeriodGen period : new StdPeriodGen[]{workout, session, lap}) {
            period.updateDurations(4000, 0);
        }
        // Stopping at T0 + 4000, the time of the last sample, makes the lap's elapsed time come
        // out as 4.0 s.
        builder.stopWorkout(T0 + 4000, T0 + 4000, workout, session, lap);
        builder.close(null);

        Collector decoded = new Collector(file);
        assertTrue(decoded.decode());
        assertEquals(1, decoded.fileIds);
        assertEquals(5, decoded.records.size());
        for (int i = 0; i < 5; i++) {
            ICruxFitRecordMesg record = decoded.records.get(i);
            assertEquals(T0 + i * 1000L, record.getTimeMs());
            // 2.5 beats per second times 60 gives 150 bpm.
            assertEquals(150, (int) record.getHeartRate());
            assertEquals(5.0f, record.getSpeed(), 1e-3f);
            assertEquals(5.0f * i, record.getDistance(), 1e-2f);
        }
        assertEquals(1, decoded.laps.size());
        assertEquals(4.0f, decoded.laps.get(0).getTotalElapsedTime(), 1e-3f);
        assertEquals(1, decoded.sessions.size());
        // No sport is passed to the builder, yet the session is expected to carry the cycling
        // code.
        assertEquals(Sport.CYCLING.getValue(), decoded.sessions.get(0).getSportCode());
    }

    @Test
    public void aFileLeftOpenIsRepairedAndStillDecodes() throws Exception {
        File file = tmp.newFile("crashed.fit");
        StdFitBuilder builder = new StdFitBuilder();
        builder.open(file);
        builder.startWorkout(T0, "token", 8, 0, "Crashed");
        addSamples(builder, 5);
        // Written but never closed: the header still has no data size and no CRC follows.
        builder.flushAll();

        // The repair must report success before decoding is attempted.
        assertTrue(StdFitUtils.fixFitHeader(file));
        Collector decoded = new Collector(file);
        assertTrue(decoded.decode());
        // The repair takes the last two bytes for the CRC, which costs at most the last record.
        assertTrue(decoded.records.size() >= 4);
        assertEquals(150, (int) decoded.records.get(0).getHeartRate());
    }
}
