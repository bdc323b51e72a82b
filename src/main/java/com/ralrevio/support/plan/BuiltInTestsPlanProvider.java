/*
 * Installs five bundled plan files by copying them from the app's assets into FileManager plan
 * directories. Two go under plan type 0 and three under type 4. performSync first wipes both
 * directories. It then returns early if all five destination files exist as regular files;
 * otherwise it wipes again and copies each asset through copyAssetToFile. The provider reports
 * itself as local, always authorized and a full sync.
 */
package com.ralrevio.support.plan;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.annotation.NonNull;

import app.json.FileUtils;
import app.log.PrefixLogger;
import com.ralrevio.boltcompanion.R;
import app.config2.FileManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BuiltInTestsPlanProvider extends PlanSyncProvider {

    @NonNull
    private static final PrefixLogger log = new PrefixLogger("StdPlanProviderBuiltInTests");

    public BuiltInTestsPlanProvider(@NonNull Context context) {
        // Provider type 0 is one of the two plan types that deleteLocalData clears and that
        // performSync writes into.
        super(context, 0);
    }

    /**
     * Copies the asset "plans/<destFile name>" into destFile, creating the parent directory first
     * if needed. Every failure is only logged and nothing is returned, so performSync cannot tell
     * whether a copy worked.
     */
    private void copyAssetToFile(@NonNull File destFile) {

        File destDir = destFile.getParentFile();
        if (destDir != null && !destDir.isDirectory()) {
            // A failed mkdirs is logged, but the copy is still attempted.
            if (!destDir.mkdirs()) {
                log.error("copyAssetToFs mkdirs FAILED", destDir);
            }
        }

        AssetManager assetManager = getContext().getAssets();
        if (assetManager == null) {
            log.error("copyAssetToFs no assets", destFile);
            return;
        }

        try {
            String filename = destFile.getName();
            // Only the destination file name is used to find the asset, so each name listed in
            // performSync must match a file under the assets' plans folder, e.g.
            // "Wahoo_8min_FTP.v1.plan" is read from "plans/Wahoo_8min_FTP.v1.plan".
            InputStream stream = assetManager.open("plans/" + filename);
            if (stream == null) {
                log.error("copyAssetToFs failed to open asset", filename);
            } else {
                FileUtils.FileResult fileResult = FileUtils.copyStream(stream, destFile);
                log.debugOrError(fileResult.isSuccess(), "copyAssetToFs", destFile, fileResult);
            }
        } catch (IOException e) {
            log.error("copyAssetToFs IOException", e, destFile);
            e.printStackTrace();
        }
    }

    /**
     * Deletes the plan folders of types 0 and 4 and returns the number of deleted entries.
     */
    @Override
    public int deleteLocalData() {
        FileManager fileManager = FileManager.getInstance();

        int count = 0;
        // Both type 0 and type 4 are cleared because the built-in plans are split across these two
        // types. A null directory is skipped and adds nothing to the returned count.
        File fp_dir = fileManager.getPlanTypeDir(0);
        if (fp_dir != null) count += FileUtils.deleteFolder(fp_dir);

        File mt_dir = fileManager.getPlanTypeDir(4);
        if (mt_dir != null) count += FileUtils.deleteFolder(mt_dir);

        return count;
    }

    @Override
    public boolean performSync() {
        log.warn("sync TODO deleting");
        deleteLocalData(); // wipe clean

        FileManager fileManager = FileManager.getInstance();

        // The destination list fixes both the asset names to copy and the plan type each file
        // lands in.
        File[] dstFiles = new File[]{
                fileManager.getPlanFile(0, "Wahoo_8min_FTP.v1.plan"),
                fileManager.getPlanFile(0, "Wahoo_20min_FTP.v1.plan"),
                fileManager.getPlanFile(4, "INEOS_Climbing.v1.plan"),
                fileManager.getPlanFile(4, "INEOS_Sprinting.v1.plan"),
                fileManager.getPlanFile(4, "INEOS_Mixed.v1.plan"),
        };

        boolean isSynced = true;
        for (File dstFile : dstFiles) {
            // A null path from getPlanFile aborts the whole sync with false before any copy.
            if (dstFile == null) {
                log.error("sync FS error");
                return false;
            }

            // isSynced stays true only when every destination already exists as a regular file.
            isSynced &= dstFile.isFile();
        }

        if (isSynced) {
            return true;
        }

        // Clears both directories again so no partial set remains before copying the full list.
        deleteLocalData();

        // Copy all assets in fs

        for (File dstFile : dstFiles) {
            copyAssetToFile(dstFile);
        }

        // Returns true even if individual copies failed, since copyAssetToFile only logs errors.
        return true;
    }

    @Override
    public int getTitleResId() {
        return R.string.TESTS;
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
        return true;
    }

    @Override
    public String toString() {
        return "StdPlanProviderBuiltInTests []";
    }
}
