/*
 * Builds an in-memory Workout from a summary period, lap periods and session periods for one FIT
 * file. loadWorkout prefers the StdPeriodDao rows for the file's app token and workout number. It
 * falls back to decoding the file when the summary row is missing, or when the laps or the
 * sessions come back empty. decodeSync runs a StdFitWorkoutDecoder whose callbacks fill local
 * holders, and builds the object only after decode returns. decodeAsync runs loadWorkout on a
 * background task. Most getters read the summary or the two lists; hasSport decodes the file
 * again.
 */
package app.fit.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.device.DistanceUnit;
import app.env.ThreadChecker;
import app.log.Log2;
import app.units.TimeInstant;
import app.util.TimedAsyncTask;
import app.util2.SafeList;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

// Workout read from a FIT file; periods come from the database when stored there, else from the file
public class WorkoutFit implements Workout {

    private static @NonNull final String TAG = "StdWorkoutFit";

    private final @NonNull File file;

    /**
     * Source for the workout id, type, start time and data-type presence.
     */
    private @NonNull final StdPeriod summary;
    /**
     * Lap periods in the order the decoder or the lap query delivered them; getLapCount and
     * getLapPeriod index into this list.
     */
    private final @NonNull SafeList<StdPeriod> periods;
    private final @NonNull SafeList<StdPeriod> sessions;

    /**
     * Starts as the decoder's app token on the file path and as an empty string on the database
     * path; setName replaces it.
     */
    private @NonNull String name;

    /**
     * Returned by getSampleCount. On the decode path it holds the number of onSampleReady calls.
     */
    private final int periodCount;

    private WorkoutFit(@NonNull File file,
                       @NonNull StdPeriod summary,
                       @NonNull SafeList<StdPeriod> periods,
                       @NonNull SafeList<StdPeriod> sessions,
                       @NonNull String appToken,
                       int duration) {
        this.file = file;

        this.summary = summary;
        this.periods = periods;
        this.sessions = sessions;

        this.name = appToken;
        this.periodCount = duration;
    }

    public interface DecodeCallback {
        void onDecoded(@Nullable WorkoutFit workout);
    }

    /**
     * The callback receives null when neither the database nor the file yields a workout.
     */
    public static void decodeAsync(@NonNull final FitFile fitFile, @NonNull final DecodeCallback callback) {
        new TimedAsyncTask<Void, Void, WorkoutFit>(TAG, "decodeAsync") {

            @Override
            protected @Nullable WorkoutFit onBackground(@NonNull Void[] params) {
                return loadWorkout(fitFile);
            }

            @Override
            protected void onComplete(@Nullable WorkoutFit workout, boolean isCancelled) {
                callback.onDecoded(workout);
            }

        }.start();
    }

    public static @Nullable WorkoutFit decodeFile(@NonNull FitFile fitFile) {
        return decodeSync(fitFile.getFile(), fitFile.getAppToken(), fitFile.getWorkoutNum());
    }

    public static @Nullable WorkoutFit decodeFileOnly(@NonNull File file) {
        // A null token and -1 leave the decoder unconfigured for both, matching the checks further
        // down.
        return decodeSync(file, null, -1);
    }

    public static @Nullable WorkoutFit decodeSync(@NonNull File file,
                                                  @Nullable String appToken,
                                                  int workoutNum) {
        Log2.debugValues(TAG, "decodeSync", file);

        // Atomic holders let the anonymous decoder, which can only capture effectively final
        // locals, hand back values that its callbacks set during decode().
        final AtomicReference<StdPeriod> summaryRef = new AtomicReference<>();
        final SafeList<StdPeriod> periods = new SafeList<>();
        final SafeList<StdPeriod> sessions = new SafeList<>();
        // Starts as an empty string, so only an explicit null from the callback could make the
        // later null check fail.
        final AtomicReference<String> appTokenRef = new AtomicReference<>("");
        final AtomicInteger sampleCount = new AtomicInteger();

        Log2.debug(TAG, "decodeSync starting initial pass to create StdPeriods");

        StdFitWorkoutDecoder decoder = new StdFitWorkoutDecoder(file) {

            @Override
            protected void onSampleReady(int sampleNum, @NonNull DataSnapshot snapshot) {
                sampleCount.incrementAndGet();
            }

            @Override
            protected void onWorkoutReady(@Nullable StdPeriod summary,
                                          @NonNull List<StdPeriod> sessionList,
                                          @NonNull List<StdPeriod> lapList,
                                          @NonNull List<StdPeriod> lengthList,
                                          @NonNull String appToken,
                                          @Nullable int[] distanceChannels,
                                          @Nullable int[] hrChannels,
                                          @Nullable int[] powerChannels,
                                          int antDeviceType,
                                          int stdSportType,
                                          @Nullable Float category3PlusThresholdPower3,
                                          @Nullable DistanceUnit distanceUnit) {
                // Laps become the periods list. The length list, channel arrays, device, sport,
                // power and unit arguments are not kept.
                summaryRef.set(summary);
                periods.addAll(lapList);
                sessions.addAll(sessionList);
                appTokenRef.set(appToken);
            }

        };

        // Token and number are passed on only when the caller knows them; -1 means unknown.
        if (appToken != null) {
            decoder.setAppToken(appToken);
        }
        if (workoutNum != -1) {
            decoder.setWorkoutNum(workoutNum);
        }

        final boolean sessionSummaryOK = decoder.decode();
        final StdPeriod probSummary = summaryRef.get();
        final String probAppToken = appTokenRef.get();

        // Fails when decode reports failure, or when no summary was delivered even though decode
        // succeeded.
        if (!sessionSummaryOK || probSummary == null || probAppToken == null) {
            Log2.error(TAG, "decodeSync initial pass FAILED");
            return null;
        }
        Log2.debug(TAG, "decodeSync initial pass OK");

        return new WorkoutFit(file, probSummary, periods, sessions, probAppToken, sampleCount.get());

    }

    @Nullable @WorkerThread
    public static WorkoutFit loadWorkout(@NonNull FitFile fitFile) {
        // Both the database queries and the fallback file decode block, so this asserts it is off
        // the main thread.
        ThreadChecker.assertNotOnMainThread();

        String appToken = fitFile.getAppToken();
        int workoutNum = fitFile.getWorkoutNum();

        // No summary row means the workout is not in the database, so the file is decoded instead.
        StdPeriodDao summarySession = StdPeriodDao.queryWorkout(appToken, workoutNum);
        if (summarySession == null) {
            Log2.warnValues(TAG, "decodeSync", appToken, workoutNum, "not found loading periods from file");
            return decodeFile(fitFile);
        }

        SafeList<StdPeriod> periods = new SafeList<>();
        periods.addAll(StdPeriodDao.queryLaps(appToken, workoutNum));

        SafeList<StdPeriod> sessions = new SafeList<>();
        sessions.addAll(StdPeriodDao.querySessionsByWorkout(appToken, workoutNum));

        int periodCount = periods.size();
        int sessionCount = sessions.size();

        // A summary with no laps or no sessions is treated like a missing workout, and the file is
        // decoded in full.
        if (periodCount == 0 || sessionCount == 0) {
            Log2.errorValues(TAG, "decodeSync workout found but no sessions/laps", periodCount, sessionCount, "loading periods from file");
            return decodeFile(fitFile);
        }
        Log2.debug(TAG, "decodeSync workout found in database, skipping initial summaries loop");

        long duration = summarySession.getDurationTotalMs();

        // The name starts empty on this path. Integer division truncates the duration, for example
        // 90500 ms gives 90.
        return new WorkoutFit(fitFile.getFile(), summarySession, periods, sessions, "", (int) (duration / 1000));
    }

    @Override
    public int getLapCount() {
        return periods.size();
    }

    @Override
    public int getSampleCount() {
        return periodCount;
    }

    @Override
    public @NonNull WorkoutId getStdWorkoutId() {
        return summary.getWorkoutId();
    }

    @Override
    public int getWorkoutType() {
        return summary.getCruxWorkoutType();
    }

    @Override
    public int getSessionCount() {
        return sessions.size();
    }

    @Override
    public @NonNull String getName() {
        return name;
    }

    @Override
    public long getStartTimeMs() {
        return summary.getStartTimeMs();
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    @Override
    public @NonNull StdPeriod getSessionPeriod(int postion) {
        return sessions.get(postion);
    }

    @Override
    public @NonNull TimeInstant getStartTime() {
        return TimeInstant.ofEpochMillis(getStartTimeMs());
    }

    @Override
    public boolean hasDataType(@NonNull CruxDataType cruxDataType) {
        // A data type counts as present when the summary has a FIRST value for it.
        return summary.getValue(cruxDataType, CruxAvgType.FIRST) != null;
    }

    @Override
    public @NonNull StdPeriod getLapPeriod(int position) {
        return periods.get(position);
    }

    @Override
    public @NonNull StdPeriod getWorkoutSegment() {
        return summary;
    }

    @Override
    public boolean hasSport(@NonNull DataSnapshot.Matcher2 sportMatch) {
        // Starts true and flips to false at the first sample that the matcher rejects.
        final AtomicBoolean match = new AtomicBoolean(true);
        return new StdFitWorkoutDecoder(file) {

            @Override
            protected void onSampleReady(int sampleNum, @NonNull DataSnapshot snapshot) {
                // After the first mismatch, the remaining samples are still decoded but no longer
                // passed to the matcher.
                if (!match.get()) return;
                boolean matched = sportMatch.matches(sampleNum, snapshot);
                match.set(matched);
            }

        }.decode();
    }
}
