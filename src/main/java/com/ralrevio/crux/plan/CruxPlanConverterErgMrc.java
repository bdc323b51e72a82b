/*
 * Provides static calls that convert a file in the format CruxPlanImport.isErgMrc recognises into
 * a plan file, and that test a file for that format. Both calls forward absolute paths to
 * CruxPlanImport. No peer is ever registered, so onDestroyCppObj has nothing to free.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

import java.io.File;

public class CruxPlanConverterErgMrc extends CruxObject {

    @NonNull
    private static final String TAG = "CruxPlanConverterErgMrc";

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    @NonNull
    public static CruxPlanErgMrcConversionResult convertToPlan(@NonNull File inputFile, @NonNull File outputFile) {
        final int code = convert_to_plan(inputFile.getAbsolutePath(), outputFile.getAbsolutePath());
        // Any integer result that has no matching constant is reported as FILE_ERROR, so callers
        // always get a non-null result.
        return CruxPlanErgMrcConversionResult.fromCode(code, CruxPlanErgMrcConversionResult.FILE_ERROR);
    }

    public static boolean isFormat(@NonNull File erg) {
        return is_format(erg.getAbsolutePath());
    }

    //*********************************************************************************************
    // Native Methods
    //*********************************************************************************************

    private static int convert_to_plan(@NonNull String inputFilePath, @NonNull String outputFilePath) {
        // The paths are wrapped back into File objects because CruxPlanImport works with File.
        return CruxPlanImport.convertErgMrc(new java.io.File(inputFilePath), new java.io.File(outputFilePath));
    }

    private static boolean is_format(@NonNull String ergFilePath) {
        return CruxPlanImport.isErgMrc(new java.io.File(ergFilePath));
    }

    //*********************************************************************************************
    // CruxObject Overrides
    //*********************************************************************************************

    @Override
    protected void onDestroyCppObj(long cppObj) {

    }

}
