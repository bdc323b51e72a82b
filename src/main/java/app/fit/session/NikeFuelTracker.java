/*
 * Turns live readings into a fuel rate and an accumulated fuel amount each time onTick is called.
 * Each tick reads calorie rate, grade, heart rate, speed and power through StdApp.resolveDefn and
 * converts them. It passes them, with the activity type and body metrics, to CalorieCalculator,
 * then reports the result to the inherited listener twice: as a rate sample, and as an amount for
 * the time since the previous tick, which lastTimeMs holds.
 */
package app.fit.session;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.managers.StdApp;

import app.units.Angle;
import app.units.Speed;
import calorie.CalorieCalculator;
import fuel.calc.ActivityType;
import fuel.calc.BodyMetrics;

public class NikeFuelTracker extends ZoneListenerHolder {

    @androidx.annotation.NonNull
    private final BodyMetrics userProfile;

    @androidx.annotation.NonNull
    private ActivityType fuelRateActivity;

    /**
     * Null until the first tick, so the first tick has an elapsed time of 0 and adds no fuel.
     */
    private Long lastTimeMs;

    public NikeFuelTracker(@androidx.annotation.NonNull Listener listener, int activityId,
                           @androidx.annotation.NonNull BodyMetrics profile) {
        super(listener);
        fuelRateActivity = CruxWorkoutTypeUtils.getNikeFuelRateActivity(activityId);
        userProfile = profile;
    }


    private void updateNikeFuel(long timeMs) {

        Double calorieRate = StdApp.resolveDefn(CruxDefn.instant(CruxDataType.CALORIE_RATE)).getValue();
        // A missing reading stays null here and is passed on to the calculator as null.
        Double calorieRatePerMin = calorieRate != null ? calorieRate * 60d : null;

        Double grade = StdApp.resolveDefn(CruxDefn.GRADE).getValue();
        Double gradeRatio = grade != null ? Angle.fromDegrees(grade).getGradeRatio() : null;

        Double heartRate = StdApp.resolveDefn(CruxDefn.instant(CruxDataType.HEARTRATE)).getValue();
        // Scaled by 60 and rounded, so 2.5 becomes 150.
        Integer heartRatePerMin = heartRate != null ? Math.round(heartRate.floatValue() * 60) : null;

        Double speed = StdApp.resolveDefn(CruxDefn.SPEED).getValue();
        Double speedMpm = speed != null ? Speed.fromMetersPerSecond(speed).metersPerMinute() : null;

        Double power = StdApp.resolveDefn(CruxDefn.POWER).getValue();

        double fuelRate = CalorieCalculator.calculateCalories(
                fuelRateActivity,
                userProfile,
                calorieRatePerMin,
                gradeRatio,
                heartRatePerMin,
                speedMpm,
                power);

        // Negative results are clamped to 0, so the accumulated amount never decreases.
        if (fuelRate < 0.0)
            fuelRate = 0.0;

        if (lastTimeMs == null)
            lastTimeMs = timeMs;

        long elapsedMs = timeMs - lastTimeMs;

        getListener().onZoneSample(-1, CruxDataType.NIKE_FUEL_RATE, timeMs, fuelRate);
        // The amount is the rate times elapsed seconds: a rate of 3.0 with ticks 1500 ms apart
        // gives 4.5. Both reports use session number -1.
        getListener().onZoneInterval(-1, CruxDataType.NIKE_FUEL, timeMs, elapsedMs, elapsedMs, fuelRate * (elapsedMs / 1000.0));

        lastTimeMs = timeMs;
    }

    public void onTick(long timeMs) {
        updateNikeFuel(timeMs);
    }

    public void setActivity(int workoutType) {
        // Only the activity changes; lastTimeMs is kept, so the next interval still starts at the
        // previous tick.
        fuelRateActivity = CruxWorkoutTypeUtils.getNikeFuelRateActivity(workoutType);
    }

}
