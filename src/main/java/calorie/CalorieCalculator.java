package calorie;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.DataSnapshot;
import app.log.Log2;
import app.units.Angle;
import app.units.Speed;
import fuel.calc.ActivityType;
import fuel.calc.BodyMetrics;
import fuel.calc.CalculationException;
import fuel.calc.FuelCalculator;
import fuel.calc.Gender;
import fuel.calc.SampleMetrics;

import com.ralrevio.crux.track.CruxDataType;

/**
 * Calorie calculation helpers.
 */
public class CalorieCalculator {

    /**
     * Calculates the calorie rate from the values found in a data snapshot.
     *
     * @param activityType - the activity type
     * @param bodyMetrics - user profile
     * @param snapshot - map of data values
     * @return the calorie rate, or -1 if it could not be computed
     */
    public static double estimateCalories(@NonNull ActivityType activityType,
                                          @NonNull BodyMetrics bodyMetrics,
                                          @NonNull DataSnapshot snapshot) {

        Double caloriesPerHour;
        Double gradeRatio;
        Integer heartRate;
        Double metersPerMinute;
        Double watts;

        // The snapshot value is multiplied by 60 here; for example 0.2 becomes 12.0.
        final Double caloriesPerSec = snapshot.getValue(CruxDataType.CALORIE_RATE);
        if (caloriesPerSec != null) {
            caloriesPerHour = 60D * caloriesPerSec;
        } else {
            caloriesPerHour = null;
        }

        Double gradeDegrees = snapshot.getValue(CruxDataType.GRADE);
        if (gradeDegrees != null) {
            // The snapshot reports grade in degrees, and the calculator receives it as a ratio.
            gradeRatio = Angle.fromDegrees(gradeDegrees).getGradeRatio();
        } else {
            gradeRatio = null;
        }

        Double heartRateBPS = snapshot.getValue(CruxDataType.HEARTRATE);
        if (heartRateBPS != null) {
            // The value is scaled to beats per minute and then rounded, so 2.7 gives 162.
            heartRate = (int) Math.round(60 * heartRateBPS);
        } else {
            heartRate = null;
        }

        Double speedMPS = snapshot.getValue(CruxDataType.SPEED);
        if (speedMPS != null) {
            metersPerMinute = Speed.fromMetersPerSecond(speedMPS).metersPerMinute();
        } else {
            metersPerMinute = null;
        }

        watts = snapshot.getValue(CruxDataType.POWER_BIKE);

        // Values missing from the snapshot are passed as null and left unset on the sample.
        return calculateCalories(activityType, bodyMetrics, caloriesPerHour, gradeRatio, heartRate,
                metersPerMinute, watts);
    }

    /**
     * This method is how we calculate calorie rates by hand.  It is using the methods in the
     * FuelCalculator and only changing the values it needs to calculate the output.
     *
     * It adapts the CalculationException by returning -1 on any badness.
     *
     * @param activityType - the activity type
     * @param bodyMetrics - user profile
     * @param calorieRate the calorie rate
     * @param gradeRatio decimal percentage
     * @param heartRate beats/min
     * @param metersPerMinute distance/time
     * @param watts in watts
     * @return the computed rate divided by 60, or -1 on failure
     */
    public static double calculateCalories(@NonNull ActivityType activityType,
                                           @NonNull BodyMetrics bodyMetrics,
                                           @Nullable Double calorieRate,
                                           @Nullable Double gradeRatio,
                                           @Nullable Integer heartRate,
                                           @Nullable Double metersPerMinute,
                                           @Nullable Double watts) {

        SampleMetrics.SampleMetricsBuilder builder = SampleMetrics.builder();
        if (calorieRate != null) {
            builder.setCalorieRate(calorieRate);
        }
        if (gradeRatio != null) {
            builder.setGrade(gradeRatio);
        }
        if (heartRate != null) {
            builder.setHeartRate(heartRate);
        }
        if (metersPerMinute != null) {
            builder.setSpeed(metersPerMinute);
        }
        if (watts != null) {
            builder.setWatts(watts);
        }

        // A null sample is reported as -1, the same as any other failure.
        SampleMetrics sample = builder.build();
        if (sample == null) {
            return -1;
        }

        // compute the rate
        double calorieTime;
        try {
            calorieTime = FuelCalculator.computeCalorieRate(activityType, bodyMetrics, sample);
        } catch (CalculationException exception) {
            return -1;
        } catch (NullPointerException npe) {
            Log2.reportAssertion(npe);
            return -1;
        }

        // For example, a computed rate of 600 returns 10.
        return calorieTime / 60;
    }

    /**
     * This method is how we produce the BodyMetrics from data sources
     * @param gender 1 becomes F, anything else M
     * @param age in years
     * @param height height
     * @param weight weight
     * @param heartRate in beats/min
     * @return the bodyMetrics object
     */
    public static @NonNull BodyMetrics createProfile(int gender, double age, double height, double weight, int heartRate) {
        BodyMetrics.BodyMetricsBuilder builder = BodyMetrics.builder();
        // Age is truncated, not rounded; 34.9 becomes 34.
        builder.setAge((int) age);
        // Only 1 maps to F, so 0, 2, -1 or any other value all become M.
        if (gender != 1) {
            builder.setGender(Gender.M);
        } else {
            builder.setGender(Gender.F);
        }
        builder.setHeight(height);
        builder.setRestingHeartRate(heartRate);
        builder.setWeight(weight);
        return builder.build();
    }
}
