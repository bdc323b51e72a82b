/*
 * Combines a list of FIT period messages (ICruxFitPeriodMesg) into one summary value for each
 * statistic, with every method static and no state shared between calls. Minimums, maximums and
 * totals start from null and fold each period's value through a MathUtils helper, so an empty list
 * gives null; the two zone-count maxima start from 0 instead. Most averages return a one-period
 * list's value as it is, and otherwise a mean weighted by each period's total timer time, built
 * only from periods that have both the value and a time. Session-level figures read just the last
 * non-null session of the list instead of combining sessions.
 */
package app.fit.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.util2.MathUtils;
import app.util2.SafeList;
import com.ralrevio.crux.fit.ICruxFitPeriodMesg;
import com.ralrevio.crux.fit.ICruxFitSessionMesg;
import com.ralrevio.crux.track.CruxDataType;

import java.util.Map;

public class PeriodStats {
	
	// fit extracted fields
	

    @Nullable
	public static Short minHeartRate(@NonNull SafeList<? extends ICruxFitPeriodMesg> aPeriods) {
        // The running minimum begins as null so the first period's heart rate seeds it; an empty
        // list never enters the loop and returns null.
        Short minHeartRate = null;
        for (ICruxFitPeriodMesg period : aPeriods) {
            minHeartRate = MathUtils.minShorts(minHeartRate, period.getMinHeartRate());
        }
        return minHeartRate;
	}

    /**
     * Each period is asked for the saturated hemoglobin percent of the same aSensorId, so readings
     * of different sensors never mix in one minimum.
     */
    @Nullable
	public static Float minSaturatedHemoglobinPercent(@NonNull SafeList<? extends ICruxFitPeriodMesg> aPeriods, int aSensorId) {
        Float minSmo2 = null;
        for (ICruxFitPeriodMesg period : aPeriods) {
            minSmo2 = MathUtils.minFloats(minSmo2, period.getMinSaturatedHemoglobinPercent(aSensorId));
        }
		return minSmo2;
	}

    /**
     * Same fold as minSaturatedHemoglobinPercent, over total hemoglobin concentration for the one
     * sensor id.
     */
    @Nullable
	public static Float minTotalHemoglobinConc(@NonNull SafeList<? extends ICruxFitPeriodMesg> aPeriods, int aSensorId) {
        Float minThb = null;
        for (ICruxFitPeriodMesg period : aPeriods) {
            minThb = MathUtils.minFloats(minThb, period.getMinTotalHemoglobinConc(aSensorId));
        }
        return minThb;
	}

    @Nullable
	public static Integer normalizedPower(@NonNull SafeList<? extends ICruxFitPeriodMesg> aPeriods) {
		// A one-element list yields its value. A longer list gives a time-weighted mean; an empty
		// list takes the other branch and returns null.
		if (aPeriods.size() == 1) {
			// The single period's value is returned without weighting, so it does not matter
			// whether that period has a timer time.
			return aPeriods.getLastNonNull().getNormalizedPower();
		} else {
			float totalTime = 0f;
			double sum = 0d;
			for (ICruxFitPeriodMesg entry : aPeriods) {
				Integer val = entry.getNormalizedPower();
				Float time = entry.getTotalTimerTime();
				if ((val != null) && (time != null)) {
					// Each power is weighted by its seconds; e.g. 200 W for 600 s and 300 W for
					// 1200 s give sum 480000 and totalTime 1800, so 266.67, truncated to 266 by
					// the int cast.
					sum += ((val.doubleValue()) * time.floatValue());
					totalTime += time.floatValue();
				}
			}
            // Without this check a list where no period has both fields would divide 0 by 0,
            // giving NaN, which the int cast turns into 0 instead of null.
            if (totalTime != 0) { return (int) (sum / totalTime); }
		}
		return null;
	}

	/**
	 * Starts at 0, so an empty list gives 0 rather than null; the result is the largest zone count
	 * among the periods, not a sum, so counts of 5 and 7 give 7.
	 */
	public static int maxNumTimeInHrZone(@NonNull SafeList<? extends ICruxFitPeriodMesg> aPeriods) {
		int maxNum = 0;
        for (ICruxFitPeriodMesg period : aPeriods) {
            maxNum = Math.max(maxNum, period.getNumTimeInHrZone());
        }
		return maxNum;
	}

	/**
	 * Same as maxNumTimeInHrZone, for the power-zone count each period reports.
	 */
	public static int maxNumTimeInPowerZone(@NonNull SafeList<? extends ICruxFitPeriodMesg> aPeriods) {
		int maxNum = 0;
        for (ICruxFitPeriodMesg period : aPeriods) {
            maxNum = Math.max(maxNum, period.getNumTimeInPowerZone());
        }
		return maxNum;
	}

    /**
     * Adds every period's time in the zone numbered aZoneId; an empty list returns null because
     * the sum starts unset and the loop never runs.
     */
    @Nullable
	public static Float totalTimeInHrZone(@NonNull SafeList<? extends ICruxFitPeriodMesg> aPeriods, int aZoneId) {
        Float totalTimeInHrZone = null;
        for (ICruxFitPeriodMesg period : aPeriods) {
            totalTimeInHrZone = MathUtils.addFloats(totalTimeInHrZone, period.getTimeInHrZone(aZoneId));
        }
		return totalTimeInHrZone;
	}

    /**
     * The power-zone twin of totalTimeInHrZone, summed for the same zone id across all periods.
     */
    @Nullable
	public static Float totalTimeInPowerZone(@NonNull SafeList<? extends ICruxFitPeriodMesg> aPeriods, int aZoneId) {
        Float totalTimeInPwrZone = null;
        for (ICruxFitPeriodMesg period : aPeriods) {
            totalTimeInPwrZone = MathUtils.addFloats(totalTimeInPwrZone, period.getTimeInPowerZone(aZoneId));
        }
		return totalTimeInPwrZone;
	}

    /**
     * Sums ascent across periods with MathUtils.addIntegers; totalDescent below follows the same
     * pattern.
     */
    @Nullable
    public static Integer totalAscent(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {
        Integer totalAscent = null;
        for (ICruxFitPeriodMesg period : periods) {
            totalAscent = MathUtils.addIntegers(totalAscent, period.getTotalAscent());
        }
        return totalAscent;
    }

    /**
     * Declared to return Number, but the value it builds is always an Integer or null, so a caller
     * can cast it to Integer.
     */
    @Nullable
    public static Number totalCalories(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {
        Integer totalCalories = null;
        for (ICruxFitPeriodMesg period : periods) {
            totalCalories = MathUtils.addIntegers(totalCalories, period.getTotalCalories());
        }
        return totalCalories;
    }

    @Nullable
    public static Integer totalDescent(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {
        Integer totalDescent = null;
        for (ICruxFitPeriodMesg period : periods) {
            totalDescent = MathUtils.addIntegers(totalDescent, period.getTotalDescent());
        }
        return totalDescent;
    }

    @Nullable
    public static Float totalDistance(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {
        Float totalDistance = null;
        for (ICruxFitPeriodMesg period : periods) {
            totalDistance = MathUtils.addFloats(totalDistance, period.getTotalDistance());
        }
        return totalDistance;
    }

    /**
     * Work is kept in a Long accumulator and summed with addLongs, unlike the Integer totals
     * above.
     */
    @Nullable
    public static Long totalWork(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {
        Long totalWork = null;
        for (ICruxFitPeriodMesg period : periods) {
            totalWork = MathUtils.addLongs(totalWork, period.getTotalWork());
        }
        return totalWork;
    }

    /**
     * Takes sessions, not periods, and does not combine them: only the last non-null session's
     * score is returned, so earlier sessions' scores are ignored.
     */
    @Nullable
    public static Float trainingStressScore(@NonNull SafeList<ICruxFitSessionMesg> sessions) {
        return sessions.getLastNonNull().getTrainingStressScore();
    }

    @Nullable
    public static Float avgAltitude(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {

        Float value = null;

        // A one-period list returns its value; more periods give a time-weighted mean. An empty
        // list falls through and yields null.
        if (periods.size() == 1) {
            value = periods.getLastNonNull().getAvgAltitude();
        } else {
            float totalTime = 0f;
            double sum = 0d;
            for (ICruxFitPeriodMesg period : periods) {
                Float v = period.getAvgAltitude();
                Float t = period.getTotalTimerTime();
                if ((v != null) && (t != null)) {
                    // Float times float, widened to double when added; e.g. 100 m for 60 s and 130
                    // m for 120 s give 21600 over 180, so 120 m.
                    sum += ((v * t));
                    totalTime += t;
                }
            }
            // A list whose periods all lack altitude or time leaves totalTime at 0 and keeps the
            // null.
            if (totalTime != 0) { value = (float) (sum / totalTime); }
        }

        return value;
    }

    @Nullable
    public static Short avgCadence(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {

        Short value = null;

        if (periods.size() == 1) {
            value = periods.getLastNonNull().getAvgCadence();
        } else {
            double sum = 0;
            double totalTime = 0;
            for (ICruxFitPeriodMesg period : periods) {
                Short v = period.getAvgCadence();
                Float t = period.getTotalTimerTime();
                if ((v != null) && (t != null)) {
                    // Cadence is weighted by minutes instead of seconds; sum and total scale by
                    // the same 1/60, so the mean is unchanged, e.g. 80 rpm for 1800 s and 90 rpm
                    // for 600 s give 3300 over 40 minutes, 82.5, truncated to 82.
                    double tMin = t / 60.0d;
                    sum += ((v * tMin));
                    totalTime += tMin;
                }
            }
            // The short cast truncates toward zero; the mean lies between the inputs, so it fits
            // in a short whenever they do.
            if (totalTime != 0) { value = (short) (sum / totalTime); }
        }

        return value;
    }

    @Nullable
    public static Float avgGrade(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {

        Float value = null;

        // As in avgAltitude, several periods give a time-weighted mean.
        if (periods.size() == 1) {
            value = periods.getLastNonNull().getAvgGrade();
        } else {
            float totalTime = 0f;
            double sum = 0d;
            for (ICruxFitPeriodMesg period : periods) {
                Float v = period.getAvgGrade();
                Float t = period.getTotalTimerTime();
                if ((v != null) && (t != null)) {
                    sum += ((v * t));
                    totalTime += t;
                }
            }
            // Grades can be negative, so periods of climbing and descending offset each other in
            // this mean.
            if (totalTime != 0) { value = (float) (sum / totalTime); }
        }

        return value;
    }

    @Nullable
    public static Short avgHeartRate(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {

        Short value = null;

        if (periods.size() == 1) {
            value = periods.getLastNonNull().getAvgHeartRate();
        } else {
            double sum = 0;
            double totalTime = 0;
            for (ICruxFitPeriodMesg period : periods) {
                Short v = period.getAvgHeartRate();
                Float t = period.getTotalTimerTime();
                if ((v != null) && (t != null)) {
                    // Same minute weighting as avgCadence; 140 bpm for 20 min and 160 bpm for 20
                    // min average to 150.
                    double tMin = t / 60.0d;
                    sum += ((v * tMin));
                    totalTime += tMin;
                }
            }
            if (totalTime != 0) { value = (short) (sum / totalTime); }
        }

        return value;
    }

    @Nullable
    public static Integer avgPower(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {

        Integer value = null;

        // As in avgAltitude, several periods give a time-weighted mean.
        if (periods.size() == 1) {
            value = periods.getLastNonNull().getAvgPower();
        } else {
            float totalTime = 0f;
            double sum = 0d;
            for (ICruxFitPeriodMesg period : periods) {
                Integer v = period.getAvgPower();
                Float t = period.getTotalTimerTime();
                if ((v != null) && (t != null)) {
                    // Integer times Float gives a float product; it is summed in double, then
                    // truncated by the int cast below.
                    sum += ((v * t));
                    totalTime += t;
                }
            }
            if (totalTime != 0) { value = (int) (sum / totalTime); }
        }

        return value;
    }

    @Nullable
    public static Short avgRunningCadence(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {

        Short value = null;

        if (periods.size() == 1) {
            value = periods.getLastNonNull().getAvgRunningCadence();
        } else {
            double sum = 0;
            double totalTime = 0;
            for (ICruxFitPeriodMesg period : periods) {
                Short v = period.getAvgRunningCadence();
                Float t = period.getTotalTimerTime();
                if ((v != null) && (t != null)) {
                    // Minute weighting as in avgCadence, applied to running cadence.
                    double tMin = t / 60.0d;
                    sum += ((v * tMin));
                    totalTime += tMin;
                }
            }
            if (totalTime != 0) { value = (short) (sum / totalTime); }
        }

        return value;
    }

    /**
     * Returns Number but always holds a Float or null.
     */
    @Nullable
    public static Number avgSaturatedHemoglobinPercent(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods, int aSensorId) {

        Float value = null;

        // As in avgAltitude, several periods give a time-weighted mean, taken for the given sensor id.
        if (periods.size() == 1) {
            value = periods.getLastNonNull().getAvgSaturatedHemoglobinPercent(aSensorId);
        } else {
            float totalTime = 0f;
            double sum = 0d;
            for (ICruxFitPeriodMesg period : periods) {
                Float v = period.getAvgSaturatedHemoglobinPercent(aSensorId);
                Float t = period.getTotalTimerTime();
                if ((v != null) && (t != null)) {
                    sum += ((v * t));
                    totalTime += t;
                }
            }
            if (totalTime != 0) { value = (float) (sum / totalTime); }
        }

        return value;
    }

    @Nullable
    public static Float avgSpeed(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {

        Float value = null;

        // As in avgAltitude, several periods give a time-weighted mean.
        if (periods.size() == 1) {
            value = periods.getLastNonNull().getAvgSpeed();
        } else {
            float totalTime = 0f;
            double sum = 0d;
            for (ICruxFitPeriodMesg period : periods) {
                Float v = period.getAvgSpeed();
                Float t = period.getTotalTimerTime();
                if ((v != null) && (t != null)) {
                    sum += ((v * t));
                    // E.g. 5 m/s for 100 s and 10 m/s for 300 s give 3500 over 400, so 8.75 m/s.
                    totalTime += t;
                }
            }
            if (totalTime != 0) { value = (float) (sum / totalTime); }
        }

        return value;
    }

    @Nullable
    public static Byte avgTemperature(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {

        Byte value = null;

        // As in avgAltitude, several periods give a time-weighted mean.
        if (periods.size() == 1) {
            value = periods.getLastNonNull().getAvgTemperature();
        } else {
            float totalTime = 0f;
            double sum = 0d;
            for (ICruxFitPeriodMesg period : periods) {
                Byte v = period.getAvgTemperature();
                Float t = period.getTotalTimerTime();
                if ((v != null) && (t != null)) {
                    sum += ((v * t));
                    totalTime += t;
                }
            }
            // The byte cast truncates toward zero, so -5 and 0 over equal times give -2.5, stored
            // as -2.
            if (totalTime != 0) { value = (byte) (sum / totalTime); }
        }

        return value;
    }

    /**
     * Same Number-but-Float shape as avgSaturatedHemoglobinPercent, for total hemoglobin
     * concentration.
     */
    @Nullable
    public static Number avgTotalHemoglobinConc(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods, int aSensorId) {

        Float avgTotalHemoglobinConc = null;

        // As in avgAltitude, several periods give a time-weighted mean, taken for the given sensor id.
        if (periods.size() == 1) {
            avgTotalHemoglobinConc = periods.getLastNonNull().getAvgTotalHemoglobinConc(aSensorId);
        } else {
            float totalTime = 0f;
            double sum = 0d;
            for (ICruxFitPeriodMesg period : periods) {
                Float v = period.getAvgTotalHemoglobinConc(aSensorId);
                Float t = period.getTotalTimerTime();
                if ((v != null) && (t != null)) {
                    sum += ((v * t));
                    totalTime += t;
                }
            }
            if (totalTime != 0) { avgTotalHemoglobinConc = (float) (sum / totalTime); }
        }

        return avgTotalHemoglobinConc;
    }

    /**
     * Like trainingStressScore, reads only the last non-null session.
     */
    @Nullable
    public static Float intensityFactor(@NonNull SafeList<ICruxFitSessionMesg> sessions) {
        return sessions.getLastNonNull().getIntensityFactor();
    }

    @Nullable
    public static Integer leftRightBalance(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {

        Integer value = null;

        // Only a single period gives a result.
        if (periods.size() == 1) {
            value = periods.getLastNonNull().getLeftRightBalance();
        } else {
            float totalTime = 0f;
            double sum = 0d;
            for (ICruxFitPeriodMesg period : periods) {
                Integer v = period.getLeftRightBalance();
                Float t = period.getTotalTimerTime();
                if ((v != null) && (t != null)) {
                    sum += ((v * t));
                    totalTime += t;
                }
            }
            // the weighted sum is not used; several periods give no combined value
        }

        return value;
    }

    /**
     * Also session-level: only the last non-null session's battery consumption is returned.
     */
    @Nullable
    public static Float levBatteryConsumption(@NonNull SafeList<ICruxFitSessionMesg> sessions) {
        return sessions.getLastNonNull().getLevBatteryConsumption();
    }

    /**
     * Delegates to TravelAssistTimeInZoneField.extractTimeInZone on the last non-null session;
     * nothing is merged across sessions.
     */
    @Nullable
    public static Map<CruxDataType, Long> timeInZones(@NonNull SafeList<ICruxFitSessionMesg> sessions) {
        return CruxFitFields.LevFields.TravelAssistTimeInZoneField.extractTimeInZone(sessions.getLastNonNull());
    }

    @Nullable
    public static Float maxAltitude(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {
        Float maxAltitude = null;
        for (ICruxFitPeriodMesg period : periods) {
            maxAltitude = MathUtils.maxFloats(maxAltitude, period.getMaxAltitude());
        }
        return maxAltitude;
    }

    @Nullable
    public static Short maxCadence(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {
        Short maxCadence = null;
        for (ICruxFitPeriodMesg period : periods) {
            maxCadence = MathUtils.maxShorts(maxCadence, period.getMaxCadence());
        }
        return maxCadence;
    }

    @Nullable
    public static Short maxHeartRate(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {
        Short maxHeartRate = null;
        for (ICruxFitPeriodMesg period : periods) {
            maxHeartRate = MathUtils.maxShorts(maxHeartRate, period.getMaxHeartRate());
        }
        return maxHeartRate;
    }

    /**
     * Folds with maxFloats like the other maxima, so the largest stored negative-grade value wins.
     */
    @Nullable
    public static Float maxNegGrade(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {
        Float maxNegGrade = null;
        for (ICruxFitPeriodMesg period : periods) {
            maxNegGrade = MathUtils.maxFloats(maxNegGrade, period.getMaxNegGrade());
        }
        return maxNegGrade;
    }

    @Nullable
    public static Float maxPosGrade(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {
        Float maxPosGrade = null;
        for (ICruxFitPeriodMesg period : periods) {
            maxPosGrade = MathUtils.maxFloats(maxPosGrade, period.getMaxPosGrade());
        }
        return maxPosGrade;
    }

    @Nullable
    public static Integer maxPower(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {
        Integer maxPower = null;
        for (ICruxFitPeriodMesg period : periods) {
            maxPower = MathUtils.maxIntegers(maxPower, period.getMaxPower());
        }
        return maxPower;
    }

    @Nullable
    public static Short maxRunningCadence(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {
        Short maxRunningCadence = null;
        for (ICruxFitPeriodMesg period : periods) {
            maxRunningCadence = MathUtils.maxShorts(maxRunningCadence, period.getMaxRunningCadence());
        }
        return maxRunningCadence;
    }

    @Nullable
    public static Float maxSaturatedHemoglobinPercent(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods, int aSensorId) {
        Float maxSmo2 = null;
        for (ICruxFitPeriodMesg period : periods) {
            maxSmo2 = MathUtils.maxFloats(maxSmo2, period.getMaxSaturatedHemoglobinPercent(aSensorId));
        }
        return maxSmo2;
    }

    @Nullable
    public static Float maxSpeed(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {
        Float maxSpeed = null;
        for (ICruxFitPeriodMesg period : periods) {
            maxSpeed = MathUtils.maxFloats(maxSpeed, period.getMaxSpeed());
        }
        return maxSpeed;
    }

    /**
     * Returns Number, holding a Byte or null, from the maxBytes fold.
     */
    @Nullable
    public static Number maxTemperature(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {
        Byte maxTemperature = null;
        for (ICruxFitPeriodMesg period : periods) {
            maxTemperature = MathUtils.maxBytes(maxTemperature, period.getMaxTemperature());
        }
        return maxTemperature;
    }

    @Nullable
    public static Float maxTotalHemoglobinConc(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods, int aSensorId) {
        Float maxThb = null;
        for (ICruxFitPeriodMesg period : periods) {
            maxThb = MathUtils.maxFloats(maxThb, period.getMaxTotalHemoglobinConc(aSensorId));
        }
        return maxThb;
    }

    /**
     * Lowest altitude over all periods, folded with minFloats starting from null.
     */
    @Nullable
    public static Float minAltitude(@NonNull SafeList<? extends ICruxFitPeriodMesg> periods) {
        Float minAltitude = null;
        for (ICruxFitPeriodMesg period : periods) {
            minAltitude = MathUtils.minFloats(minAltitude, period.getMinAltitude());
        }
        return minAltitude;
    }


}
