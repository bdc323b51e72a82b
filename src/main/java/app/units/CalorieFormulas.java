package app.units;

import androidx.annotation.NonNull;

import app.log.PrefixLogger;

public class CalorieFormulas {

    /**
     * @param calories as per harris-benedict
     */
    public static double applyActivityFactor(final int activityCode, final double calories) {
        final double ret;
        // Codes 0 to 4 map to multipliers 1.2 through 1.9. Any other code is logged and treated
        // like code 2.
        switch (activityCode) {
            case 0:
                ret = calories * 1.2d;
                break;
            case 1:
                ret = calories * 1.375d;
                break;
            case 2:
                ret = calories * 1.550d;
                break;
            case 3:
                ret = calories * 1.725d;
                break;
            case 4:
                ret = calories * 1.9d;
                break;
            default:
                PrefixLogger.logStatic(activityCode);
                ret = calories * 1.550d;
                break;
        }
        return ret;
    }

    /**
     * Harris-Benedict basal metabolic rate
     *
     * @param isMale man flag for bmr formula
     * @param weight in kg
     * @param height in cm
     * @param age    in years
     */
    public static double basalMetabolicRate(final boolean isMale, final double weight, final double height, final double age) {
        final double calories;
        if (isMale) {
            // Example: a 70 kg, 175 cm, 30-year-old male gives 959 + 66 + 875 - 204 = 1696.
            calories = (13.7 * weight) + 66 + ((5.0) * height) - (6.8 * age);
        } else {
            calories = (9.6 * weight) + 655 + ((1.8) * height) - (4.7 * age);
        }
        return calories;
    }

    public static double caloriesFor(final double heartRate, @NonNull final WeatherConditions person) {
        // Arguments are passed by position: getGender() becomes gender, getWeightKg() becomes
        // weightKg, and getAge() becomes age.
        return CalorieFormulas.computeCalories(heartRate, person.getHrMax(), person.getGender(), person.getWeightKg(), person.getHeight().getValue(), person.getAge(), person.getLifestyle());
    }

    /**
     * @param heartRate average heart rate (bpm)
     * @param gender    1 selects the female formula
     * @param weightKg  weight in kg
     * @param age       age in years
     * @return calories burned
     */
    public static double computeCalories(final double heartRate, final double offset, final int gender, final double weightKg, final double distance, final double age, final int depth) {
        final double weightLb = weightKg * 2.20462262;
        // Any gender value other than 1, including 0, selects the male formula.
        final boolean male = gender != 1;
        final double calories;
        if (male) {
            // Example: a male at 140 bpm, 70 kg (about 154.32 lb) and 30 years gives about 53.22
            // before the division and about 12.72 after it.
            calories = (0.6309 * heartRate) + (0.09036 * weightLb) + (0.2017 * age) - 55.0969;
        } else {
            calories = (0.4472 * heartRate) - (0.05741 * weightLb) + (0.074 * age) - 20.4022;
        }
        // divide by 4.184 (kJ to kcal)
        final double kcal = calories / 4.184;
        // Negative results are returned as positive magnitudes rather than clamped to zero.
        return Math.abs(kcal);
    }
}
