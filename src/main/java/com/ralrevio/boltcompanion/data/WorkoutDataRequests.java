/*
 * Builds lists of per-workout data requests. Each request pairs a workout number with a
 * whole-workout CruxDefn made of a data type and an averaging type. buildRequests always puts
 * TIME/FIRST first, then adds more requests depending on the ride summary mode and the small flag.
 * WorkoutDataReq compares by workout number and definition, so the requests can serve as keys or
 * be deduplicated.
 */
package com.ralrevio.boltcompanion.data;

import androidx.annotation.NonNull;

import app.util2.SafeList;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;

import java.util.Objects;

class WorkoutDataRequests {


    /**
     * Immutable value type: both fields are final and set only in the constructor.
     */
    static class WorkoutDataReq {
        final int workoutNum;

        @NonNull
        final CruxDefn defn;

        WorkoutDataReq(int workoutNum,
                       @NonNull CruxDataType dataType,
                       @NonNull CruxAvgType avgType
        ) {
            this.workoutNum = workoutNum;
            // The definition is always built with overWorkout, so every request covers the whole
            // workout. The getters below read their types back from it.
            this.defn = CruxDefn.overWorkout(dataType, avgType);
        }

        @NonNull
        public CruxAvgType getAvgType() {
            return defn.getCruxAvgType();
        }

        @NonNull
        public CruxDataType getDataType() {
            return defn.getCruxDataType();
        }

        @NonNull
        public CruxDefn getDefn() {
            return defn;
        }

        /**
         * Matches the request that buildRequests always adds first.
         */
        boolean isTimeFirst() {
            return getDataType() == CruxDataType.TIME &&
                    getAvgType() == CruxAvgType.FIRST;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The exact-class comparison, rather than instanceof, means a subclass instance is
            // never equal to a WorkoutDataReq, which keeps equals symmetric.
            if (o == null || !WorkoutDataReq.class.equals(o.getClass())) return false;
            WorkoutDataReq that = (WorkoutDataReq) o;
            return workoutNum == that.workoutNum && defn.equals(that.defn);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields equals compares, so equal requests always share a hash.
            return Objects.hash(defn, workoutNum);
        }

        @NonNull
        @Override
        public String toString() {
            return "WorkoutDataReq [" +
                    "workoutNum=" + workoutNum +
                    " " + defn +
                    ']';
        }
    }

    /**
     * Returns 0.0 for any request; the data type only selects the branch.
     */
    static double touchType(@NonNull WorkoutDataReq purposeDefn) {
        // Every data type currently yields zero
        switch (purposeDefn.getDataType()) {
            case WORKOUT_TYPE:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Example counts: modes 0, 1, 4 and 5 give 4 requests when small is true and 22 when it is
     * false. Mode 3 gives 2 requests, and mode 2 or any other value gives just the TIME/FIRST
     * request.
     */
    @NonNull
    static SafeList<WorkoutDataReq> buildRequests(int rideSummaryMode,
                                                  int workoutNum,
                                                  boolean small) {
        SafeList<WorkoutDataReq> defns = new SafeList<>();
        defns.add(new WorkoutDataReq(workoutNum, CruxDataType.TIME, CruxAvgType.FIRST));

        switch (rideSummaryMode) {
            case 0:
            case 1:
            case 4:
            case 5:
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.DISTANCE, CruxAvgType.ACCUM));
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME));
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM));
                // This break leaves the switch, so small lists stop after TIME, the two distance
                // requests and active duration.
                if (small) break;
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.SPEED, CruxAvgType.MAX));
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.POWER_BIKE, CruxAvgType.MAX));
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME));
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.CADENCE, CruxAvgType.MAX));
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME));
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.HEARTRATE, CruxAvgType.MAX));
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME));
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM));
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.DURATION_PAUSED, CruxAvgType.ACCUM));
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST));
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.POWER_BIKE_TSS, CruxAvgType.LAST));
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.POWER_BIKE_IF, CruxAvgType.LAST));
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST));
                // WORK_BIKE appears twice, here with ACCUM and above with ACCUM_OVER_TIME. These
                // differ under equals, as do the LAT/LON LAST and FIRST pairs, so the list holds
                // no duplicates.
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.WORK_BIKE, CruxAvgType.ACCUM));
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.LAT, CruxAvgType.LAST));
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.LON, CruxAvgType.LAST));
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.LAT, CruxAvgType.FIRST));
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.LON, CruxAvgType.FIRST));
                break;
            case 3:
                defns.add(new WorkoutDataReq(workoutNum, CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST));
                break;
            default:
                break;
        }
        return defns;
    }

}
