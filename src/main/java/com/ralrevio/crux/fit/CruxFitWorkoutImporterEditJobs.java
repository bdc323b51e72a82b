package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.workout.CruxWorkoutPeriodEditor;

/**
 * CruxFitWorkoutImporter edit jobs helper
 */
public class CruxFitWorkoutImporterEditJobs {

    /**
     * Each field stays null until its registerEdit_ method is called, so null means no edit of
     * that kind has been registered.
     */
    @Nullable private String mEditWorkoutName;
    @Nullable private Integer mEditCruxWorkoutType;
    @Nullable private Long mEditCruxTrimStartTimeMs;
    @Nullable private Long mEditCruxTrimEndTimeMs;
    @Nullable private Float mEditCruxPoolLengthM;
    @Nullable private CruxWorkoutPeriodEditor mEditPeriodEditor;

    /**
     * @return if trimming workout end at this time.
     */
    @Nullable
    public Long getEditCruxTrimEndTimeMs() {
        return mEditCruxTrimEndTimeMs;
    }

    /**
     * @return if trimming workout start at this time.
     */
    @Nullable
    public Long getEditCruxTrimStartTimeMs() {
        return mEditCruxTrimStartTimeMs;
    }

    /**
     * @return type to edit imported workout to.
     */
    @Nullable
    public Integer getEditCruxWorkoutType() {
        return mEditCruxWorkoutType;
    }

    /**
     * @return period editor
     */
    @Nullable
    public CruxWorkoutPeriodEditor getEditPeriodEditor() {
        return mEditPeriodEditor;
    }

    /**
     * @return pool length to edit imported workout to.
     */
    @Nullable
    public Float getEditPoolLengthM() {
        return mEditCruxPoolLengthM;
    }

    /**
     * @return name to edit imported workout to.
     */
    @Nullable
    public String getEditWorkoutName() {
        return mEditWorkoutName;
    }

    /**
     * @return if any edits have been registered via:
     * {@link #registerEdit_WorkoutName(String)}
     * {@link #registerEdit_WorkoutType(int)}
     * {@link #registerEdit_TrimWorkout(long, long)}
     * {@link #registerEdit_PeriodEditor(CruxWorkoutPeriodEditor)}
     */
    public boolean hasEditJobs() {
        // True once a name, workout type, trim start or end, or period editor has been set; a
        // registered type of 0 still counts because it is stored boxed.
        return mEditWorkoutName != null ||
                mEditCruxWorkoutType != null ||
                mEditCruxTrimStartTimeMs != null ||
                mEditCruxTrimEndTimeMs != null ||
                mEditPeriodEditor != null;
    }

    /**
     * Edit the imported workout laps
     *
     * @param periodEditor periodEditor
     */
    public void registerEdit_PeriodEditor(@NonNull CruxWorkoutPeriodEditor periodEditor) {
        // Calling this again replaces the earlier editor; only the last one registered is kept.
        mEditPeriodEditor = periodEditor;
    }

    /**
     * Set pool length to edit imported workout to.
     */
    public void registerEdit_PoolLengthM(Float poolLength) {
        // The parameter is a nullable box, so passing null clears a pool length registered
        // earlier.
        mEditCruxPoolLengthM = poolLength;
    }

    /**
     * Trim the imported workout to only include this period.
     *
     * @param startTimeMs the workout period start time
     * @param endTimeMs   the workout period end time
     */
    public void registerEdit_TrimWorkout(long startTimeMs, long endTimeMs) {
        // Start and end are always written together, so through this class they are either both
        // null or both set. A later call replaces both values.
        mEditCruxTrimStartTimeMs = startTimeMs;
        mEditCruxTrimEndTimeMs = endTimeMs;
    }

    /**
     * @param workoutName the name to edit the imported workout to.
     */
    public void registerEdit_WorkoutName(@NonNull String workoutName) {
        mEditWorkoutName = workoutName;
    }

    /**
     * @param cruxWorkoutType the CruxWorkoutType to edit the imported workout to.
     */
    public void registerEdit_WorkoutType(int cruxWorkoutType) {
        // The int is boxed here, so any code, including 0, makes the field non-null.
        mEditCruxWorkoutType = cruxWorkoutType;
    }
}
