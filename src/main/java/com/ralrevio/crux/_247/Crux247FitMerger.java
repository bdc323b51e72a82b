package com.ralrevio.crux._247;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.CruxPeers;

import java.io.File;

/**
 * Merges registered FIT files into per-day 247 values. None of its methods check checkLoadCrux
 * before calling native code.
 */
public class Crux247FitMerger extends CruxObject {

    @NonNull
    private static final String TAG = "Crux247FitMerger";

    private static long clone_day_summary(long cppObj) {
        Crux247FitMergerPeer merger = Crux247FitMergerPeer.get(cppObj);
        return CruxPeers.put((merger != null) ? merger.summary().copy() : new Crux247DaySummaryPeer(0));
    }

    private static long create_cpp_obj(int config) {
        // The config is the day code of the day to merge.
        return CruxPeers.put(new Crux247FitMergerPeer(config));
    }

    private static void destroy_cpp_obj(long cppObj) {
        CruxPeers.free(cppObj);
    }

    private static float get_total_value(long cppObj, int type) {
        Crux247FitMergerPeer merger = Crux247FitMergerPeer.get(cppObj);
        return (merger != null) ? merger.summary().getTotalValue(type) : 0;
    }

    private static float get_value(long cppObj, int type, int dayCode) {
        Crux247FitMergerPeer merger = Crux247FitMergerPeer.get(cppObj);
        Crux247DaySummaryPeer day = (merger != null) ? merger.summary() : null;
        return (day != null && day.dayCode == dayCode) ? day.getTotalValue(type) : 0;
    }

    private static boolean merger_merge(long cppObj) {
        Crux247FitMergerPeer merger = Crux247FitMergerPeer.get(cppObj);
        return (merger != null) && merger.merge();
    }

    private static boolean register_fit_path(long cppObj, @NonNull String fitFilePath,
                                                    boolean alwaysMergeRequired) {
        Crux247FitMergerPeer merger = Crux247FitMergerPeer.get(cppObj);
        return (merger != null) && merger.register(fitFilePath, alwaysMergeRequired);
    }

    private static void set_min_day_sec(long cppObj, int minDaySec) {
        Crux247FitMergerPeer merger = Crux247FitMergerPeer.get(cppObj);
        if (merger != null) {
            merger.setMinDaySec(minDaySec);
        }
    }

    public Crux247FitMerger(int config) {
        initCppObj(create_cpp_obj(config));
    }

    public void setMinDaySec(int minDaySec) {
        set_min_day_sec(mCppObj, minDaySec);
    }

    /**
     * Merge the registered Fit files.
     *
     * @return true if the Fit files merged successfully
     */
    @WorkerThread
    public boolean merge() {
        return merger_merge(mCppObj);
    }

    /**
     * Register a FIT file for merging.
     *
     * @param fitFile            the FIT file
     * @return true if the Fit file was added OK
     */
    public boolean registerFitFile(@NonNull File fitFile, boolean alwaysMergeRequired) {
        String fitFilePath = fitFile.getAbsolutePath();
        // The absolute path is passed, so the result does not depend on the working directory.
        return register_fit_path(mCppObj, fitFilePath, alwaysMergeRequired);
    }

    /**
     * Get the total value for type type.
     *
     * @param type one of the Crux247DataType values
     * @return the total for type type
     */
    public float getTotalValue(@Crux247DataType.Crux247DataTypeEnum int type) {
        return get_total_value(mCppObj, type);
    }

    /**
     * Get the value for type type for day dayCode.
     *
     * @param type one of the Crux247DataType values
     * @param dayCode the day the 247 info is for
     * @return the value for type type
     */
    public float getValue(@Crux247DataType.Crux247DataTypeEnum int type, int dayCode) {
        return get_value(mCppObj, type, dayCode);
    }

    /**
     * Clone the merged day summary
     *
     * @return a NEW Crux247DaySummary instance
     */
    @NonNull
    public Crux247DaySummary cloneDaySummary() {
        // The returned wrapper owns the cloned handle and frees it on its own finalisation,
        // separately from this merger.
        return new Crux247DaySummary(clone_day_summary(mCppObj));
    }

    //***********************************************************************************************
    // CruxObject
    //***********************************************************************************************

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

}
