/*
 * Imports workout files from the cache "plans" subdirectory into the plan directory for type 3,
 * producing .plan files. performSync must run off the main thread. It first deletes the existing
 * .plan files in the destination, then walks every source file. Files named .plan are copied,
 * files that CruxPlanConverterErgMrc recognises are converted with it, and .fit files go through
 * CruxPlanConverterFit; anything else is ignored. The provider is local, always authorized and not
 * a full sync.
 */
package com.ralrevio.support.plan;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.env.ThreadChecker;
import app.json.FileUtils;
import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import app.config2.FileManager;

import com.ralrevio.crux.plan.CruxPlanConverterErgMrc;
import com.ralrevio.crux.plan.CruxPlanConverterFit;
import com.ralrevio.crux.plan.CruxPlanErgMrcConversionResult;
import com.ralrevio.crux.plan.CruxPlanFitConversionResult;

import java.io.File;
import java.io.FileFilter;

public class SdCardPlanProvider extends PlanSyncProvider {

    @NonNull
    private static final String TAG = "StdPlanProviderSdCard";

    public SdCardPlanProvider(@NonNull Context context) {
        super(context, 3);
    }

    @Override
    @WorkerThread
    public boolean performSync() {
        ThreadChecker.assertNotOnMainThread();

        FileManager fileManager = FileManager.getInstance();

        File sdCardPlansDir = fileManager.getCacheSubDir("plans", true);
        File planProviderTypeDir = fileManager.getPlanTypeDir(3);

        // If either directory cannot be resolved, the sync fails before any file is deleted.
        if ((sdCardPlansDir == null) || (planProviderTypeDir == null)) {
            Log2.error(TAG, "sync FS error");
            return false;
        }

        // Delete any existing destination .plan files
        for (File planFile : FileUtils.listFiles(planProviderTypeDir, new FileFilter() {
            @Override
            public boolean accept(@NonNull File file) {
                return file.getName().endsWith(".plan");
            }
        })) {
            // Only regular files are deleted; a directory whose name ends in ".plan" is left in
            // place.
            if (planFile.isFile()) {
                // Do this synchronously
                boolean deleted = planFile.delete();
                // A failed delete is only logged and the sync goes on, so a stale plan can remain
                // beside the new ones.
                if (!deleted) {
                    Log2.error(TAG, "sync delete FAILED", planFile);
                }
            }
        }

        for (File sd_file : FileUtils.listFilesAll(sdCardPlansDir)) {
            String sd_filename = sd_file.getName();
            // ".plan" is always appended to the full source name, so "a.plan" becomes
            // "a.plan.plan" and "ride.fit" becomes "ride.fit.plan".
            File dstFile = new File(planProviderTypeDir, sd_filename + ".plan");

            // The checks run in this order: the .plan suffix, then the ERG/MRC format test, then
            // the .fit suffix. A file that matches more than one is handled by the first match
            // only.
            if (sd_filename.endsWith(".plan")) {
                // Plan File - copy
                Log2.info(TAG, "sync copying", sd_file, dstFile);
                FileUtils.copyPath(sd_file, dstFile);
            } else if (CruxPlanConverterErgMrc.isFormat(sd_file)) {
                Log2.verbose(TAG, "sync convert erg/mrc to plan");
                CruxPlanErgMrcConversionResult result = CruxPlanConverterErgMrc.convertToPlan(sd_file, dstFile);
                Log2.verboseOrError(TAG, result.success(), "sync convert erg/mrc to plan", result);
            } else if (sd_filename.endsWith(".fit")) {
                Log2.verbose(TAG, "sync convert fit to plan");
                CruxPlanFitConversionResult result = CruxPlanConverterFit.convertToPlan(sd_file, dstFile);
                Log2.verboseOrError(TAG, result.success(), "sync convert fit to plan", result);
            }
        }

        // Returns true whatever the copy and conversion results were, because those are only
        // logged.
        return true;
    }

    @Override
    public int getTitleResId() {
        return R.string.SD_CARD;
    }

    @Override
    public boolean isNetwork() {
        return false;
    }

    @Override
    public boolean isAuthorized() {
        return true;
    }

    @Override
    public boolean isFullSync() {
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return "StdPlanProviderSdCard []";
    }
}
