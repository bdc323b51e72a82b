/*
 * Persists the trainer mode and each mode's targets in one SharedPrefs file, and its getters
 * return a fixed default for each key that was never written. The grade override, roll override,
 * wind override and presence are static, not persisted, and shared by every instance and by
 * MelnomexManager. Grade getters clamp to ±MAX_GRADE, and the static grade override and presence
 * change what getSimGrade and getEffectiveGrade return.
 */
package app.melnomex;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.SharedPrefs;

public class MelnomexStore {

    @NonNull
    private static Double MAX_GRADE = 0.4;

    @Nullable
    private static Double sGradeOverride = null;

    @Nullable
    private static Double sRollOverride = null;

    @Nullable
    private static Double sWindOverride = null;

    @Nullable
    private static Boolean sMelnomexPresent = null;

    @NonNull
    private final SharedPrefs mPrefs;

    public static void setMelnomexPresent(boolean mMelnomexPresent) {
        MelnomexStore.sMelnomexPresent = mMelnomexPresent;
    }

    public MelnomexStore(@NonNull Context context) {
        mPrefs = new SharedPrefs(context, "BMelnomexProcessorStore");
    }

    public void setRouteGrade(float grade) {
        mPrefs.putFloat2("route-grade", grade);
    }

    public void setRouteRollResisCoef(float resisCoef) {
        mPrefs.putFloat2("route-rollResisCoef", resisCoef);
    }

    public void setSimWindSpeedValue(float windSpeed) {
        mPrefs.putFloat2("route-windSpeed", windSpeed);
    }

    public void setRouteWindResisCoef(float resisCoef) {
        mPrefs.putFloat2("route-windResisCoef", resisCoef);
    }

    public void setSimBike(@NonNull BikeResistancePreset bikeType) {
        mPrefs.putInt2("sim-BikeType", bikeType.getId());
        setSimRollResisCoef(bikeType.getRollResistance());
        setSimWindResisCoef(bikeType.getWindResistance());
    }

    public void setSimGrade(float grade) {
        // With a grade override set, negative grades are saved as 0; without one, the grade is
        // saved as given.
        if (sGradeOverride != null) {
            if (grade < 0) {
                grade = 0;
            }
            mPrefs.putFloat2("sim-grade", grade);
        } else {
            mPrefs.putFloat2("sim-grade", grade);
        }
    }

    public void setSimRollResisCoef(float resisCoef) {
        mPrefs.putFloat2("sim-rollResisCoef", resisCoef);
    }

    public void setSimWindResisCoef(float resisCoef) {
        mPrefs.putFloat2("sim-windResisCoef", resisCoef);
    }

    public void setSimWindSpeed(float windSpeed) {
        mPrefs.putFloat2("sim-windSpeed", windSpeed);
    }

    public void setStdLevel(int standardLevel) {
        mPrefs.putInt2("std-level", standardLevel);
    }

    public void setStdWeight(@Nullable Float weight) {
       if (weight == null) {
           // Removing the key makes getStdWeight return null again, because its -1 default fails
           // the greater-than-zero test.
           mPrefs.remove2("std-weight");
       } else {
           mPrefs.putFloat2("std-weight", weight);
       }
    }

    public static void setGradeOverride(@Nullable Double gradeOverride) {
        sGradeOverride = gradeOverride;
    }

    public static void setRollOverride(@Nullable Double rollOverride) {
        sRollOverride = rollOverride;
    }

    public static void setWindOverride(@Nullable Double windOverride) {
        sWindOverride = windOverride;
    }

    @NonNull
    public static Double getMaxGrade() {
        return MAX_GRADE;
    }

    @NonNull
    public static Double getEffectiveGrade() {
        // Returns 0.0 unless a grade override exists and presence is explicitly false. In that
        // case it returns -0.4 when the wind override is null or 0, or else the wind override
        // divided by 100, so a wind override of 5 gives 0.05.
        if (sGradeOverride == null) {
            return 0.0;
        }
        if (!Boolean.FALSE.equals(sMelnomexPresent)) {
            return 0.0;
        } else {
            if (sWindOverride == null || sWindOverride == 0) {
                return -MAX_GRADE;
            } else {
                return sWindOverride / 100.0;
            }
        }
    }

    public int getErgWatts() {
        return mPrefs.getInt("erg-watts", 100);
    }

    public int getMode() {
        int mode = mPrefs.getInt("mode", -1);
        // A never-written mode (-1) is reported as MODE_STD.
        return (mode != -1) ? mode : MelnomexManager.MelnomexMode.MODE_STD;
    }

    public int getResistancePercent() {
        return mPrefs.getInt("res-percent", 25);
    }

    @NonNull
    public BikeResistancePreset getRouteBikeType() {
        int id = mPrefs.getInt("route-BikeType", -1);
        return BikeResistancePreset.fromIdOrDefault(id, BikeResistancePreset.ROAD_BIKE);
    }

    public float getRouteGrade() {
        // The stored value is clamped to ±0.4, so a stored 0.55 reads as 0.4.
        return Math.min(MAX_GRADE.floatValue(), Math.max(-MAX_GRADE.floatValue(), mPrefs.getFloat("route-grade", 0f)));
    }

    public float getRouteRollResisCoef() {
        return mPrefs.getFloat("route-rollResisCoef", 0.0033f);
    }

    public float getRouteWindResisCoef() {
        return mPrefs.getFloat("route-windResisCoef", 0.6f);
    }

    public float getRouteWindSpeed() {
        return mPrefs.getFloat("route-windSpeed", 0f);
    }

    @NonNull
    public BikeResistancePreset getSimBikeType() {
        int id = mPrefs.getInt("sim-BikeType", -1);
        return BikeResistancePreset.fromIdOrDefault(id, BikeResistancePreset.ROAD_BIKE);
    }

    public float getSimGrade() {
        // When the override applies, override / 100 is saved through setSimGrade and returned as
        // it is; for example, 6.0 returns 0.06. Otherwise the saved sim grade is returned, clamped
        // to ±0.4.
        if (sGradeOverride != null && sMelnomexPresent != null && !sMelnomexPresent) {
            float percent = sGradeOverride.floatValue() / 100f;
            setSimGrade(percent);
            return percent;
        }
        return Math.min(MAX_GRADE.floatValue(), Math.max(-MAX_GRADE.floatValue(), mPrefs.getFloat("sim-grade", 0f)));
    }

    public float getSimRollResisCoef() {
        return mPrefs.getFloat("sim-rollResisCoef", 0.0033f);
    }

    public float getSimWindResisCoef() {
        return mPrefs.getFloat("sim-windResisCoef", 0.6f);
    }

    public float getSimWindSpeed() {
        return mPrefs.getFloat("sim-windSpeed", 0f);
    }

    public int getStdLevel() {
        return mPrefs.getInt("std-level", 3);
    }

    @Nullable
    public Float getStdWeight() {
        float weight = mPrefs.getFloat("std-weight", -1f);
        // Only positive weights count; zero, a negative value or a missing key gives null.
        return weight > 0 ? weight : null;
    }

    public void setErgWatts(int ergWatts) {
        mPrefs.putInt2("erg-watts", ergWatts);
    }

    public boolean setModeIfChanged(@MelnomexManager.MelnomexMode.ModeDef int mode) {
        // Compares against the raw saved value, not getMode(), so the first MODE_STD write after
        // an empty store still returns true.
        if (mPrefs.getInt("mode", -1) != mode) {
            mPrefs.putInt2("mode", mode);
            return true;
        }
        return false;
    }

    public void setResistancePercent(int resPercent) {
        mPrefs.putInt2("res-percent", resPercent);
    }

    public void setRouteBike(@NonNull BikeResistancePreset bikeType) {
        mPrefs.putInt2("route-BikeType", bikeType.getId());
        setRouteRollResisCoef(bikeType.getRollResistance());
        setRouteWindResisCoef(bikeType.getWindResistance());
    }

    @Nullable
    public static Double getGradeOverride() {
        return sGradeOverride;
    }

    @Nullable
    public static Double getRollOverride() {
        return sRollOverride;
    }

    @Nullable
    public static Double getWindOverride() {
        return sWindOverride;
    }

    @Nullable
    public static Boolean getMelnomexPresent() {
        return sMelnomexPresent;
    }
}
