/*
 * Converts a plan given as a summary file and a details file into an output file by passing both
 * to CruxPlanImport.convertJson. The constructor stores the files and registers a placeholder peer
 * through CruxPeers, and onDestroyCppObj frees that peer again. convertSync runs the conversion on
 * the calling thread and returns the converter's result unchanged.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

import java.io.File;

/**
 * A class used to convert a TrainingPeaks plan.
 */
public class CruxPlanConverterTrainingPeaks extends CruxObject {

    @NonNull
    private static final String TAG = CruxPlanConverterTrainingPeaks.class.getSimpleName();

    @NonNull
    private final File mSummaryFile;

    @NonNull
    private final File mDetailsFile;

    @NonNull
    private final File mOutFile;

    public CruxPlanConverterTrainingPeaks(@NonNull File summaryFile,
                                          @NonNull File detailsFile,
                                          @NonNull File outFile) {
        super();

        mSummaryFile = summaryFile;
        mDetailsFile = detailsFile;
        mOutFile = outFile;

        // The peer holds an empty object; its handle goes to the base class, and onDestroyCppObj
        // frees the same handle.
        final long cppObj = create_cpp_obj();
        initCppObj(cppObj);
    }

    /**
     * Do the conversion on this thread.
     *
     * @return true if the file was converted
     */
    public boolean convertSync() {
        return convert(mCppObj, mSummaryFile.getPath(), mDetailsFile.getPath(), mOutFile.getPath());
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    private long create_cpp_obj() {
        // The converter keeps no state between conversions.
        return com.ralrevio.crux.CruxPeers.put(new Object());
    }

    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    private boolean convert(long cppObj,
                                   @NonNull String summaryFile,
                                   @NonNull String detailsFile,
                                   @NonNull String outFile) {
        // Output goes straight to outFile with no temporary file or rename step, so the result is
        // exactly what convertJson reports.
        return CruxPlanImport.convertJson(new java.io.File(summaryFile), new java.io.File(detailsFile), new java.io.File(outFile));
    }

}
