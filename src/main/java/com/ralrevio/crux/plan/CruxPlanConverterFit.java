/*
 * Provides a static conversion from a file CruxPlanImport.convertFit accepts to a plan file. The
 * integer result is mapped to a CruxPlanFitConversionResult. No peer is registered, so
 * onDestroyCppObj is empty.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

import java.io.File;

public class CruxPlanConverterFit extends CruxObject {

    @NonNull
    private static final String TAG = "CruxPlanConverterFit";

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    @NonNull
    public static CruxPlanFitConversionResult convertToPlan(@NonNull File inputFile, @NonNull File outputFile) {
        final int code = convert_to_plan(inputFile.getAbsolutePath(), outputFile.getAbsolutePath());
        // An unrecognised result code falls back to FILE_ERROR, which keeps the return value
        // non-null.
        return CruxPlanFitConversionResult.fromCode(code, CruxPlanFitConversionResult.FILE_ERROR);
    }

    //*********************************************************************************************
    // Native Methods
    //*********************************************************************************************

    private static int convert_to_plan(@NonNull String inputFilePath, @NonNull String outputFilePath) {
        // Absolute paths are turned back into File objects for CruxPlanImport.
        return CruxPlanImport.convertFit(new java.io.File(inputFilePath), new java.io.File(outputFilePath));
    }

    //*********************************************************************************************
    // CruxObject Overrides
    //*********************************************************************************************

    @Override
    protected void onDestroyCppObj(long cppObj) {

    }

}
