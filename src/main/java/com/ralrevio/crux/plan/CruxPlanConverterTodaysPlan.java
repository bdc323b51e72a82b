/*
 * Turns a summary file and a details file into one plan output file through
 * CruxPlanImport.convertJson. All three files are fixed at construction. convertSync can be called
 * more than once and returns the boolean result of each conversion. The constructor registers a
 * plain Object in CruxPeers as the handle, and onDestroyCppObj frees it.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

import java.io.File;

public class CruxPlanConverterTodaysPlan extends CruxObject {

    @NonNull
    private static final String TAG = "CruxPlanConverterTodaysPlan";

    //*********************************************************************************************
    // Fields
    //*********************************************************************************************

    @NonNull
    private final File mSummaryFile;

    @NonNull
    private final File mDetailsFile;

    @NonNull
    private final File mOutFile;

    //*********************************************************************************************
    // Constructor
    //*********************************************************************************************

    public CruxPlanConverterTodaysPlan(@NonNull File summaryFile, @NonNull File detailsFile, @NonNull File outFile) {
        mSummaryFile = summaryFile;
        mDetailsFile = detailsFile;
        mOutFile = outFile;

        // The handle is registered with initCppObj so that onDestroyCppObj has an entry in
        // CruxPeers to free.
        initCppObj(create_cpp_obj());
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    public boolean convertSync() {
        // The conversion runs directly on the calling thread, and the method returns only when
        // CruxPlanImport has finished.
        return convert(mCppObj, mSummaryFile.getAbsolutePath(), mDetailsFile.getAbsolutePath(), mOutFile.getAbsolutePath());
    }

    //*********************************************************************************************
    // Native Methods
    //*********************************************************************************************

    private long create_cpp_obj() {
        // The converter keeps no state between conversions.
        return com.ralrevio.crux.CruxPeers.put(new Object());
    }

    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    private boolean convert(long cppObj, @NonNull String summaryFilePath, @NonNull String detailsFilePath, @NonNull String outFilePath) {
        // The file paths are passed in the order summary, details, output, which matches the order
        // convertJson takes them.
        return CruxPlanImport.convertJson(new java.io.File(summaryFilePath), new java.io.File(detailsFilePath), new java.io.File(outFilePath));
    }

    //*********************************************************************************************
    // CruxObject Overrides
    //*********************************************************************************************

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Frees the placeholder registered in create_cpp_obj.
        destroy_cpp_obj(cppObj);
    }

}
