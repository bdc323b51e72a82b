/*
 * Creates a WORKOUT period for each session that has no workout yet, by copying the session.
 * Sessions arrive through StdPeriodDao.observeSessions. Inside its onLoad callback each session's
 * workout id is looked up and a copy is made where none is found. After the loop the workout
 * numbering is reinitialized and the migration callback is told of success.
 */
package app.migration.periodsession;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import app.config2.StdDatabase;
import app.config2.StdDatabaseManager;
import app.fit.session.StdPeriodDao;
import app.log.Log2;
import app.migration.MigrationManager;
import app.migration.MigrationTask;

import com.ralrevio.crux.track.CruxPeriodType;

import java.util.List;

public class PeriodSessionMigrationTask extends MigrationTask {

    @NonNull
    private final static String TASK_NAME = "StdMigrationTask_StdPeriodDaoSession";

    @SuppressLint("StaticFieldLeak")
    @Override
    public void run(@NonNull final Context context, @NonNull final MigrationManager.MigrationCallback callback) {
        StdPeriodDao.observeSessions(new StdDatabaseManager.ListCallback<StdPeriodDao>() {
            @Override
            public void onLoad(@NonNull List<StdPeriodDao> sessions) {
                final int cnt = sessions.size();
                Log2.verbose(TASK_NAME, "migrate migrating", cnt, "sessions");
                StdDatabase database = StdDatabaseManager.getDatabase();
                for (int i = 0; i < cnt; ++i) {
                    StdPeriodDao stdSession = sessions.get(i);
                    // Only sessions whose workout id has no workout get a copy, so a second run
                    // creates nothing new.
                    if (StdPeriodDao.queryWorkoutOf(stdSession.getWorkoutId()) == null) {
                        StdPeriodDao workout = stdSession.copy(CruxPeriodType.WORKOUT, -1, null);
                        // The last created workout is committed directly
                        if (i == cnt - 1) {
                            workout.commitNow(TASK_NAME);
                        } else {
                            database.isSaved(workout);
                        }
                        Log2.verbose(TASK_NAME, "migrate creating", workout, "from", stdSession);
                    }
                }
                // This runs once after the loop, whether or not any workout was created.
                StdPeriodDao.initNextWorkoutNum(true);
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
        return 33;
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }

}
