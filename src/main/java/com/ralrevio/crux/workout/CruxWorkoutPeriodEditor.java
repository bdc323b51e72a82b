/*
 * Edits the period boundaries of a workout built from a FIT file. The workout, its sessions, laps,
 * lengths and intervals are each addressed by a period-type code and an index. The constructor
 * registers a new CruxWorkoutPeriodEditorPeer through CruxPeers and keeps only the returned long
 * handle. Every public method passes that handle to a private static helper, which looks the peer
 * up again and asks it for a Range or an edit. Reads map a missing peer or range to 0, false or
 * 47, and destroying the object frees the peer from CruxPeers.
 */
package com.ralrevio.crux.workout;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.CruxPeers;
import com.ralrevio.crux.fit.CruxFitFileData;
import com.ralrevio.crux.track.CruxWorkoutType;

import java.io.File;

public class CruxWorkoutPeriodEditor extends CruxObject {

    @NonNull
    private static final String TAG = "CruxWorkoutPeriodEditor";

    /**
     * The handle comes from create_c_obj, so this object owns its peer and onDestroyCppObj frees
     * it with no ownership check.
     */
    public CruxWorkoutPeriodEditor() {
        initCppObj(create_c_obj());
    }

    /**
     * Reads and parses the whole file through CruxFitFileData.read, so it belongs off the main
     * thread. It returns false when the handle has no peer; otherwise it returns the peer's build
     * result.
     */
    @WorkerThread
    public boolean buildFromFit(@NonNull File fitFile) {
        String filePath = fitFile.getPath();
        return build_from_fit(getCObj(), filePath);
    }

    /**
     * Returns false when the handle has no peer; otherwise it returns the peer's deleteRhsBoundary
     * result.
     */
    public boolean deleteRhsBoundary(int periodType, int periodIndex) {
        return delete_rhs_boundary(getCObj(), periodType, periodIndex);
    }

    public long getCObj() {
        return mCppObj;
    }

    public int getIntervalCount() {
        return getPeriodCount(CruxWorkoutPeriodEditorPeriodType.INTERVAL);
    }

    public int getLapCount() {
        return getPeriodCount(CruxWorkoutPeriodEditorPeriodType.LAP);
    }

    public int getLengthCount() {
        return getPeriodCount(CruxWorkoutPeriodEditorPeriodType.LENGTH);
    }

    /**
     * Counts the entries the peer lists for the given type; getLapCount, for example, passes LAP.
     * A missing peer gives 0.
     */
    public int getPeriodCount(@CruxWorkoutPeriodEditorPeriodType.CruxWorkoutPeriodEditorPeriodTypeEnum int periodType) {
        return get_period_count(getCObj(), periodType);
    }

    /**
     * Computed as end minus start of the range: a period from 120 s to 420 s gives 300. An index
     * the peer cannot resolve gives 0.
     */
    public int getPeriodDurationSec(@CruxWorkoutPeriodEditorPeriodType.CruxWorkoutPeriodEditorPeriodTypeEnum int periodType,
                                    int periodIndex) {
        return get_period_duration_sec(getCObj(), periodType, periodIndex);
    }

    /**
     * Returns 0 when there is no such range, which a caller cannot tell apart from a real end time
     * of 0.
     */
    public int getPeriodEndAbsTimeSec(@CruxWorkoutPeriodEditorPeriodType.CruxWorkoutPeriodEditorPeriodTypeEnum int periodType,
                                      int periodIndex) {
        return get_period_end_abs_time_sec(getCObj(), periodType, periodIndex);
    }

    /**
     * Returns 0 when there is no such range, which a caller cannot tell apart from a real start
     * time of 0.
     */
    public int getPeriodStartAbsTimeSec(@CruxWorkoutPeriodEditorPeriodType.CruxWorkoutPeriodEditorPeriodTypeEnum int periodType,
                                        int periodIndex) {
        return get_period_start_abs_time_sec(getCObj(), periodType, periodIndex);
    }

    public int getSessionCount() {
        return getPeriodCount(CruxWorkoutPeriodEditorPeriodType.SESSION);
    }

    public int getSessionStartAbsTimeSec(int periodIndex) {
        return getPeriodStartAbsTimeSec(CruxWorkoutPeriodEditorPeriodType.SESSION, periodIndex);
    }

    /**
     * Returns 47 when no session exists at that index.
     */
    public int getSessionWorkoutType(int sessionIndex) {
        return get_workout_type_session(getCObj(), sessionIndex);
    }

    /**
     * The workout is a single period and is always addressed with index 0.
     */
    public int getWorkoutDurationSec() {
        return get_period_duration_sec(getCObj(), CruxWorkoutPeriodEditorPeriodType.WORKOUT, 0);
    }

    public int getWorkoutEndAbsTimeSec() {
        return getPeriodEndAbsTimeSec(CruxWorkoutPeriodEditorPeriodType.WORKOUT, 0);
    }

    public int getWorkoutStartAbsTimeSec() {
        return getPeriodStartAbsTimeSec(CruxWorkoutPeriodEditorPeriodType.WORKOUT, 0);
    }

    public int getWorkoutWorkoutType() {
        return get_workout_type_workout(getCObj());
    }

    /**
     * Unlike the shift and delete methods, this returns nothing, so the peer's boolean outcome is
     * not visible to callers.
     */
    public void insertBoundaryAt(int periodType, int timeInSeconds) {
        insert_boundary_at(getCObj(), periodType, timeInSeconds);
    }

    /**
     * False both for an inactive interval and for an index with no range.
     */
    public boolean isIntervalActive(int periodIndex) {
        return is_interval_active(getCObj(), periodIndex);
    }

    public boolean isLengthActive(int periodIndex) {
        return is_length_active(getCObj(), periodIndex);
    }

    /**
     * Set the workout type of the session at the given index.
     */
    public boolean setSessionWorkoutType(int periodIndex, int workoutType) {
        // Fails without any change when the index has no session or CruxWorkoutType.isValid
        // rejects the code. On success the range is updated in place, so getSessionWorkoutType
        // then returns the new value.
        return set_workout_type_session(getCObj(), periodIndex, workoutType);
    }

    /**
     * Returns the peer's result, and false when the handle has no peer.
     */
    public boolean shiftLhsBoundary(int periodType, int periodIndex, int timeInSeconds) {
        return shift_lhs_boundary(getCObj(), periodType, periodIndex, timeInSeconds);
    }

    public boolean shiftRhsBoundary(int periodType, int periodIndex, int timeInSeconds) {
        return shift_rhs_boundary(getCObj(), periodType, periodIndex, timeInSeconds);
    }

    /**
     * Shorthand for the single workout period at index 0; the boolean outcome of the shift is
     * dropped.
     */
    public void shiftWorkoutLhsBoundary(int timeInSeconds) {
        shiftLhsBoundary(CruxWorkoutPeriodEditorPeriodType.WORKOUT, 0, timeInSeconds);
    }

    public void shiftWorkoutRhsBoundary(int timeInSeconds) {
        shiftRhsBoundary(CruxWorkoutPeriodEditorPeriodType.WORKOUT, 0, timeInSeconds);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cObj) {
        // Frees the peer that create_c_obj registered.
        destroy_c_obj(cObj);
    }

    //
    // [START] JNI call into C
    //

    private static boolean build_from_fit(long cObj,
                                                 @NonNull String fitFilePath) {
        CruxWorkoutPeriodEditorPeer editor = CruxWorkoutPeriodEditorPeer.get(cObj);
        // Short-circuit evaluation means the file is read only when a peer exists.
        return (editor != null) && editor.build(CruxFitFileData.read(fitFilePath).mesgs);
    }

    private static long create_c_obj() {
        // CruxPeers.put stores the peer and yields the handle that CruxWorkoutPeriodEditorPeer.get
        // later resolves.
        return CruxPeers.put(new CruxWorkoutPeriodEditorPeer());
    }

    private static boolean delete_rhs_boundary(long cObj,
                                                      int periodType,
                                                      int periodIndex) {
        CruxWorkoutPeriodEditorPeer editor = CruxWorkoutPeriodEditorPeer.get(cObj);
        return (editor != null) && editor.deleteRhsBoundary(periodType, periodIndex);
    }

    private static int get_period_count(long cObj,
                                               @CruxWorkoutPeriodEditorPeriodType.CruxWorkoutPeriodEditorPeriodTypeEnum int periodType) {
        CruxWorkoutPeriodEditorPeer editor = CruxWorkoutPeriodEditorPeer.get(cObj);
        return (editor != null) ? editor.list(periodType).size() : 0;
    }

    private static int get_period_duration_sec(long cObj,
                                                      @CruxWorkoutPeriodEditorPeriodType.CruxWorkoutPeriodEditorPeriodTypeEnum int periodType,
                                                      int periodIndex) {
        CruxWorkoutPeriodEditorPeer editor = CruxWorkoutPeriodEditorPeer.get(cObj);
        // editor.at returns the Range for that type and index, or null, which each query below
        // turns into its default.
        CruxWorkoutPeriodEditorPeer.Range range = (editor != null) ? editor.at(periodType, periodIndex) : null;
        return (range != null) ? range.endSec - range.startSec : 0;
    }

    private static int get_period_start_abs_time_sec(long cObj,
                                                            @CruxWorkoutPeriodEditorPeriodType.CruxWorkoutPeriodEditorPeriodTypeEnum int periodType,
                                                            int periodIndex) {
        CruxWorkoutPeriodEditorPeer editor = CruxWorkoutPeriodEditorPeer.get(cObj);
        CruxWorkoutPeriodEditorPeer.Range range = (editor != null) ? editor.at(periodType, periodIndex) : null;
        return (range != null) ? range.startSec : 0;
    }

    private static int get_period_end_abs_time_sec(long cObj,
                                                          @CruxWorkoutPeriodEditorPeriodType.CruxWorkoutPeriodEditorPeriodTypeEnum int periodType,
                                                          int periodIndex) {
        CruxWorkoutPeriodEditorPeer editor = CruxWorkoutPeriodEditorPeer.get(cObj);
        CruxWorkoutPeriodEditorPeer.Range range = (editor != null) ? editor.at(periodType, periodIndex) : null;
        return (range != null) ? range.endSec : 0;
    }

    private static boolean insert_boundary_at(long cObj,
                                                     int periodType,
                                                     int timeInSeconds) {
        CruxWorkoutPeriodEditorPeer editor = CruxWorkoutPeriodEditorPeer.get(cObj);
        return (editor != null) && editor.insertBoundaryAt(periodType, timeInSeconds);
    }

    private static boolean is_interval_active(long cObj,
                                                     int periodIndex) {
        CruxWorkoutPeriodEditorPeer editor = CruxWorkoutPeriodEditorPeer.get(cObj);
        CruxWorkoutPeriodEditorPeer.Range range = (editor != null) ? editor.at(CruxWorkoutPeriodEditorPeriodType.INTERVAL, periodIndex) : null;
        return (range != null) && range.active;
    }

    private static boolean is_length_active(long cObj,
                                                   int periodIndex) {
        CruxWorkoutPeriodEditorPeer editor = CruxWorkoutPeriodEditorPeer.get(cObj);
        CruxWorkoutPeriodEditorPeer.Range range = (editor != null) ? editor.at(CruxWorkoutPeriodEditorPeriodType.LENGTH, periodIndex) : null;
        return (range != null) && range.active;
    }

    private static int get_workout_type_workout(long cObj) {
        CruxWorkoutPeriodEditorPeer editor = CruxWorkoutPeriodEditorPeer.get(cObj);
        // Reads the workout-level type from the peer itself rather than from a Range.
        return (editor != null) ? editor.getWorkoutType() : 47;
    }

    private static int get_workout_type_session(long cObj,
                                                       int periodIndex) {
        CruxWorkoutPeriodEditorPeer editor = CruxWorkoutPeriodEditorPeer.get(cObj);
        CruxWorkoutPeriodEditorPeer.Range range = (editor != null) ? editor.at(CruxWorkoutPeriodEditorPeriodType.SESSION, periodIndex) : null;
        return (range != null) ? range.workoutType : 47;
    }

    private static boolean set_workout_type_session(long cObj,
                                                           int periodIndex,
                                                           int newWorkoutType) {
        CruxWorkoutPeriodEditorPeer editor = CruxWorkoutPeriodEditorPeer.get(cObj);
        CruxWorkoutPeriodEditorPeer.Range range = (editor != null) ? editor.at(CruxWorkoutPeriodEditorPeriodType.SESSION, periodIndex) : null;
        if (range == null || !CruxWorkoutType.isValid(newWorkoutType)) {
            return false;
        }
        // Mutates the Range held by the peer directly; no editor method is involved.
        range.workoutType = newWorkoutType;
        return true;
    }

    private static boolean shift_lhs_boundary(long cObj,
                                                     int periodType,
                                                     int periodIndex,
                                                     int timeInSeconds) {
        CruxWorkoutPeriodEditorPeer editor = CruxWorkoutPeriodEditorPeer.get(cObj);
        return (editor != null) && editor.shiftLhsBoundary(periodType, periodIndex, timeInSeconds);
    }

    private static boolean shift_rhs_boundary(long cObj,
                                                     int periodType,
                                                     int periodIndex,
                                                     int timeInSeconds) {
        CruxWorkoutPeriodEditorPeer editor = CruxWorkoutPeriodEditorPeer.get(cObj);
        return (editor != null) && editor.shiftRhsBoundary(periodType, periodIndex, timeInSeconds);
    }

    private static void destroy_c_obj(long cObj) {
        // Releases the entry created by create_c_obj.
        CruxPeers.free(cObj);
    }

    //
    // [END] JNI call into C
    //

}
