/*
 * Builds a workout summary event from a workout id and its period data. The app name comes from
 * the app token inside the id and the workout type from the period. Both the total and the active
 * durations are reduced to coarse range labels by formatDuration, and no raw durations are stored.
 */
package app.analytics.events;

import android.content.Context;

import androidx.annotation.NonNull;

import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;

import com.ralrevio.crux.sensor.CruxWahooProductTypeApp;
import com.ralrevio.crux.track.CruxWorkoutType;

public class WorkoutEvent extends StdAnalyticsEvent {

    public WorkoutEvent(@NonNull Context context, @NonNull WorkoutId workoutId, @NonNull StdPeriodDao period) {
        super(Codes.CODE_ZERO, "Workouts");
        putProperty("ProductTypeApp", CruxWahooProductTypeApp.getAppCodeName(CruxWahooProductTypeApp.fromAppToken(workoutId.getAppToken())));
        putProperty("WorkoutType", CruxWorkoutType.toString(period.getCruxWorkoutType()));
        putProperty("TotalDurationSec", formatDuration(period.getDurationTotalMs()));
        putProperty("ActiveDurationSec", formatDuration(period.getDurationActive()));
    }

    /**
     * Converts milliseconds to fractional minutes and returns the first range whose upper bound
     * lies above that, with lower bounds inclusive. For example, 7,200,000 ms is exactly 120
     * minutes and gives "2 - 3 hours", while 59,999 ms gives "< 1 minute".
     */
    private String formatDuration(long ms) {
        double durationMinutes = (ms / 1000.0) / 60.0;

        if (durationMinutes < 1) {
            return "< 1 minute";
        } else if (durationMinutes < 5) {
            return "1 - 5 minutes";
        } else if (durationMinutes < 15) {
            return "5 - 15 minutes";
        } else if (durationMinutes < 30) {
            return "15 - 30 minutes";
        } else if (durationMinutes < 60) {
            return "30 minutes - 1 hour";
        } else if (durationMinutes < 120) {
            return "1 - 2 hours";
        } else if (durationMinutes < 180) {
            return "2 - 3 hours";
        } else if (durationMinutes < 240) {
            return "3 - 4 hours";
        } else{
            return "4+ hours";
        }
    }

}
