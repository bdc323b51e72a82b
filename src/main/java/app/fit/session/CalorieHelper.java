/*
 * Turns heart-rate samples into calorie rates with CalorieFormulas and, for each pair of
 * consecutive samples that are less than 30 s apart, passes the calories for that interval to the
 * subclass through onCaloriesBurned. The profile values are fixed in the constructor. lastSample
 * and lastTimeMs carry the previous sample from one call to the next, so samples are expected in
 * time order.
 */
package app.fit.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.CalorieFormulas;
import app.units.Distance;
import app.units.Rate;
import app.units.Weight;

/**
 * This class computes an ongoing incremental amount of calories burned
 */
public abstract class CalorieHelper {
    
    @NonNull
    private static final String TAG = "StdCalorieHelper";

    @Nullable
    private Rate lastSample;

    /**
     * -1 means no sample has been seen yet, so the first call only records a baseline.
     */
    private long lastTimeMs = -1;

    private final int age;

    private final double weight;

    private final double fitnessFactor;

    private final double maxHeartrate;

    private final double cadenceFactor;

    private final int gender;

    public CalorieHelper(int ageYears, @NonNull Weight weight, double fitnessFactor, int maxHrBpm, @NonNull Distance averageStrideLength, int gender) {
        this.age = ageYears;
        this.weight = weight.getKilograms();
        this.fitnessFactor = fitnessFactor;
        this.maxHeartrate = maxHrBpm;
        // The stride length is stored in centimeters and passed to CalorieFormulas in the cadence
        // position.
        this.cadenceFactor = averageStrideLength.centimeters();
        this.gender = gender;
    }

    public void addHeartrateSample(int lapNum, long timeMs, double bpm) {
        double calPerMin = CalorieFormulas.computeCalories(bpm, maxHeartrate, age, weight, cadenceFactor, fitnessFactor, gender);
        Rate sample = Rate.fromPerMinute(calPerMin);

        if ((lastSample != null) && (lastTimeMs != -1)) {
            long elapsedMs = timeMs - lastTimeMs;

            // A gap of zero, a negative gap (an out-of-order sample) or a gap of 30000 ms or more
            // is logged and skipped. The sample still becomes the new baseline below, so after a
            // 45 s gap the next sample is measured from this one.
            if ((elapsedMs > 0) && (elapsedMs < 30000)) {
                // The interval's calories are derived from the current and previous rates over
                // elapsedMs.
                double calSoFar = sample.distanceIn(lastSample, elapsedMs);
                onCaloriesBurned(lapNum, timeMs, sample.perMinute(), elapsedMs, calSoFar);
            } else {
                Log2.v(TAG, "addHeartrate +30s since last sample ignore", elapsedMs);
            }
        }

        lastSample = sample;
        lastTimeMs = timeMs;
    }

    /**
     * @param lapNum lap number
     * @param timeMs time of the sample
     * @param calPerMin calories per minute
     * @param elapsedMs elapsed ms to compute calories
     * @param calSoFar calories burned over elapsedMs
     */
    protected abstract void onCaloriesBurned(int lapNum, long timeMs, double calPerMin, long elapsedMs, double calSoFar);
}
