/*
 * Creates synthetic workouts on request from broadcast intents while the manager is started:
 * onStart3 attaches the receiver and onStop detaches it. Each workout action builds one or more
 * GeneratorTask instances. Each task is a PeriodTask covering a start-to-end span with a sample
 * interval and optional lap, pause and resume marks. The tasks are queued and the head is started;
 * when a task completes it removes the head and starts the new one, so the tasks run one after
 * another. Intents that arrive while the queue is non-empty are ignored. The clear action wipes
 * the StdPeriodDao table.
 */
package app.fit.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.StdDatabase;
import app.config2.StdDatabaseManager;
import app.geo.LocationSample;
import app.log.Log2;
import app.receiver.SimpleReceiver;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util2.SafeList;

import com.ralrevio.support.managers.StdManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to generate and store test workouts.
 */
public class WorkoutGenerator extends StdManager {

    private static @NonNull final String TAG = "StdWorkoutGenerator";

    /**
     * An inner, non-static class, so that onComplete can reach the shared tasks queue.
     */
    @SuppressLint("StaticFieldLeak")
    private class GeneratorTask extends PeriodTask {

        GeneratorTask(@NonNull LocationSample startLocation,
                      @NonNull TimeInstant startTime,
                      @NonNull TimeInstant endTime,
                      long updateMs) {
            super(TAG, getAppContext(), startLocation, startTime, endTime, updateMs);
        }

        @Override
        protected void onComplete(@Nullable final Workout workout, boolean isCancelled) {
            Log2.verboseValues(TAG, "<< StdWorkoutGeneratorTask onComplete", workout, "cancelled=" + isCancelled);
            // Removes index 0 on the assumption that the finishing task is the head; this holds
            // because only the head is ever started.
            tasks.remove(0);
            GeneratorTask next = tasks.getFirst();
            if (next != null) {
                Log2.traceValues(TAG, "onComplete starting", next);
                next.start();
            }
        }

    }

    /**
     * 60000 ms, used as the 60-second default duration for the WO action.
     */
    private static final long DEFAULT_DURATION_MS = 1 * 60 * 1000;
    /**
     * Task queue. The head is the running task, and a non-empty queue marks the generator as busy.
     */
    private final @NonNull SafeList<GeneratorTask> tasks = new SafeList<>();

    private final @NonNull SimpleReceiver receiver = new SimpleReceiver() {

        static final String PREFIX = "com.ralrevio.support.stdworkout.StdWorkoutGenerator.";

        static final String ACTION_WO = PREFIX + "WO";
        static final String ACTION_WO1 = PREFIX + "WO1";
        static final String ACTION_WO3 = PREFIX + "WO3";
        static final String ACTION_CLR = PREFIX + "CLR";

        // Reads a comma-separated extra. For example "30, 90,abc" gives [30, 90], with "abc"
        // logged and dropped. A missing or empty extra gives an empty list.
        private @NonNull List<Integer> parseIntList(@NonNull Intent intent, @NonNull String extra) {
            List<Integer> ret = new ArrayList<>();

            String array = intent.getStringExtra(extra);

            if (TextUtils.isEmpty(array)) return ret;

            String[] elements = array.trim().split(",");

            for (String element : elements) {
                try {
                    int value = Integer.parseInt(element.trim());
                    ret.add(value);
                } catch (NumberFormatException e) {
                    Log2.errorWithException(TAG, "extractSecondsArray NumberFormatException", e);
                }
            }

            return ret;
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            Log2.infoValues(TAG, "onReceive", action);

            // The busy check applies to every action, including clear.
            if (tasks.isNotEmpty()) {
                Log2.error(TAG, "onReceive already in progress");
                return;
            }

            // Every task built from this intent shares this start location, stamped with the time
            // the intent arrived.
            final LocationSample startLocation = LocationSample.of(TimeInstant.currentMillis(), -27, 153);

            switch (action) {

                case ACTION_CLR: {
                    StdDatabase db = StdDatabaseManager.getDatabase();
                    Log2.warn(TAG, "onReceive clearing table StdPeriodDao");
                    db.clearTable(StdPeriodDao.class);
                    break;
                }

                case ACTION_WO1: {
                    TimeInstant endTime = TimeInstant.now();
                    // WO1 makes a 15-minute workout ending now with 2000 ms updates. It marks laps
                    // at 60000, 120000 and 180000 ms, a pause at 360000, a resume at 660000 and a
                    // lap at 720000.
                    TimeInstant startTime = endTime.minusDuration(TimePeriod.ofMinutes(15));
                    GeneratorTask task = new GeneratorTask(startLocation, startTime, endTime, 2000);
                    task.addLap(60 * 1000)
                            .addLap(120 * 1000)
                            .addLap(180 * 1000)
                            .addPause(360 * 1000)
                            .addResume(660 * 1000)
                            .addLap(720 * 1000)
                    ;
                    tasks.add(task);
                    tasks.getFirst().start();
                    break;
                }

                case ACTION_WO3: {
                    {
                        // WO3 queues three 15-minute workouts ending 2 h ago, 1 h ago and now.
                        // They are added oldest first, so they run in time order. The second adds
                        // laps at 240000 and 480000 ms; the third adds a pause at 240000 and a
                        // resume at 480000.
                        TimeInstant endTime = TimeInstant.now().minusDuration(TimePeriod.ofHours(2));
                        TimeInstant startTime = endTime.minusDuration(TimePeriod.ofMinutes(15));
                        GeneratorTask task2 = new GeneratorTask(startLocation, startTime, endTime, 2000);
                        tasks.add(task2);
                    }

                    {
                        TimeInstant endTime = TimeInstant.now().minusDuration(TimePeriod.ofHours(1));
                        TimeInstant startTime = endTime.minusDuration(TimePeriod.ofMinutes(15));
                        GeneratorTask task1 = new GeneratorTask(startLocation, startTime, endTime, 2000);
                        task1.addLap(240 * 1000)
                                .addLap(480 * 1000)
                        ;
                        tasks.add(task1);
                    }

                    {
                        TimeInstant endTime = TimeInstant.now();
                        TimeInstant startTime = endTime.minusDuration(TimePeriod.ofMinutes(15));
                        GeneratorTask task0 = new GeneratorTask(startLocation, startTime, endTime, 2000);
                        task0.addPause(240 * 1000)
                                .addResume(480 * 1000);
                        tasks.add(task0);
                    }

                    // Start

                    tasks.getFirst().start();

                    break;
                }

                case ACTION_WO: {
                    // The extras are in seconds. Defaults are 60 s duration and a 2 s interval;
                    // for example durationSec=300 and deltaSec=5 give a start 5 minutes before now
                    // and updateMs 5000.
                    int durationS = intent.getIntExtra("durationSec", (int) (DEFAULT_DURATION_MS / 1000));
                    int updateMs = 1000 * intent.getIntExtra("deltaSec", 2); // Default to 2s
                    List<Integer> lapsS = parseIntList(intent, "lapSecs");
                    List<Integer> pausesS = parseIntList(intent, "pauseSecs");
                    List<Integer> resumesS = parseIntList(intent, "resumeSecs");

                    TimeInstant endTime = TimeInstant.now();
                    TimeInstant startTime = endTime.minusDuration(TimePeriod.ofSeconds(durationS));
                    GeneratorTask task = new GeneratorTask(startLocation, startTime, endTime, updateMs);

                    // All laps are added first, then all pauses, then all resumes, so the marks
                    // are not merged by time here.
                    for (Integer lapS : lapsS) {
                        task.addLap(lapS * 1000);
                    }

                    for (Integer pauseS : pausesS) {
                        task.addPause(pauseS * 1000); // Pause
                    }

                    for (Integer resumeS : resumesS) {
                        task.addResume(resumeS * 1000); // Resume
                    }

                    tasks.add(task);

                    tasks.getFirst().start();

                    break;
                }

            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            // Only these four actions reach onIntentReceived; any other action falls through the
            // switch without effect.
            filter.addAction(ACTION_WO);
            filter.addAction(ACTION_WO1);
            filter.addAction(ACTION_WO3);
            filter.addAction(ACTION_CLR);
        }

    };

    public WorkoutGenerator(@NonNull Context context) {
        super(context);
    }

    @CallSuper
    @Override
    public void onStart3() {
        receiver.attach(getAppContext());
    }

    @CallSuper
    @Override
    public void onStop() {
        receiver.detach();
    }

    @Override
    protected @NonNull String getLogTag() {
        return TAG;
    }

}
