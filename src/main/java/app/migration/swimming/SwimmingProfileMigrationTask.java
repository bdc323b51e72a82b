/*
 * Works in two stages. The profile pass runs synchronously over every profile id and rewrites
 * matching workout types. The stored-workout pass runs inside the observeWorkouts callback.
 * Success is reported only after the workout loop has gone through the whole list.
 */
package app.migration.swimming;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import app.config2.ProfileManager;
import app.config2.StdCfgManager;
import app.fit.session.StdPeriodDao;
import app.log.Log2;
import app.migration.MigrationManager;
import app.migration.MigrationTask;

import java.util.List;

/**
 * Replaces the swimming workout type (24) with workout type 26 on all profiles and stored workouts.
 */
public class SwimmingProfileMigrationTask extends MigrationTask {

    @NonNull
    private final static String TASK_NAME = "StdMigrationTask_RemoveSwimmingProfiles";

    /**
     * One constant is shared so the profile check and the workout check compare against the same
     * value.
     */
    private static final int SWIMMING_PERIOD_TYPE = 24;

    @SuppressLint({"StaticFieldLeak", "WrongConstant"})
    @Override
    public void run(@NonNull final Context context, @NonNull final MigrationManager.MigrationCallback callback) {
        Log2.verbose(TASK_NAME, "migrate");

        ProfileManager profileManager = ProfileManager.getInstance();

        // Profile update
        StdCfgManager cfgManager = StdCfgManager.getInstance();
        for (Integer profileId : profileManager.getAllIds(null)) {
            int workoutType = cfgManager.getWorkoutType(null, profileId);

            // If the workout type is swimming, update the workout type
            if (workoutType == SWIMMING_PERIOD_TYPE) {
                cfgManager.setWorkoutType(null, profileId, 26);
            }
        }

        StdPeriodDao.observeWorkouts(new StdPeriodDao.ItemCallback() {
            @Override
            public void onResult(@NonNull List<StdPeriodDao> list) {
                Log2.verbose(TASK_NAME, "<< StdPeriodDao onComplete in migrate", list.size());
                for (StdPeriodDao workout : list) {
                    if (workout.getCruxWorkoutType() == SWIMMING_PERIOD_TYPE) {
                        workout.setWorkoutType(26);
                        // commitAsync is started for each changed workout and not awaited, so
                        // success can be reported before those writes finish.
                        workout.commitAsync(-1, TASK_NAME);
                    }
                }
                succeed(callback);
            }
        });
    }

    @NonNull
    @Override
    protected String getKey() {
        return TASK_NAME;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }

}
