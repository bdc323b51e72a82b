/*
 * Uploads changed FIT files from the current cloud user's FIT directory, and when any upload
 * succeeds it asks Cloud247SummaryPuller to sync soon. performSync sends each FIT file modified
 * since the stored last-sync time and counts failures per file name. It advances that time and
 * deletes old files only when no failure still counts. A receiver attached in onStart3 and
 * detached in onStop requests a sync shortly after a 247 file sync finishes with the checked
 * result.
 */
package com.ralrevio.boltcompanion.service;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.product_specific.rnnr.Crux247FileSyncSm;
import com.ralrevio.support.managers.StdApp;

import app.json.FileUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.http.NetResult;
import app.http.NetworkUtils;
import app.units.TimeInstant;
import app.config2.FileManager;
import app.cloud.Cloud247SummaryPuller;
import app.cloud.CloudFitFile;
import app.cloud.CloudId;
import app.cloud.CloudSyncManager;
import app.summary.DaySummaryBuilder;

import java.io.File;
import java.util.List;

public class Cloud247FitPusher extends CloudSyncManager {

    @NonNull
    private static final String TAG = "BCCloud247FitPusher";

    /**
     * The FIT file name is appended to this prefix, so each file keeps its own failure counter.
     */
    private static final String FAILED_UPLOADS_PREFIX = "failed247FitUploads-";

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // SINGLETON
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static Cloud247FitPusher instance;

    /**
     * Fetched from StdApp on first use and cached afterwards.
     */
    @NonNull
    public static Cloud247FitPusher getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(Cloud247FitPusher.class);
        }
        return instance;
    }

    public Cloud247FitPusher(@NonNull Context context) {
        super(context, TAG);
    }

    @Override
    protected void onStart3() {
        super.onStart3();

        Context context = getContext();

        fitFileSyncListener.attach(context);
    }

    @Override
    protected void onStop() {
        super.onStop();

        fitFileSyncListener.detach();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // CloudSyncManager
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Returns null on every path, and outcomes are only logged. It stops early, leaving the stored
     * sync time unchanged, when offline, when there is no current cloud id, or when the user FIT
     * directory is unavailable.
     */
    @Override
    protected Object performSync(@NonNull String reason) {
        if (!NetworkUtils.isOnline(getContext())) {
            Log2.warn(TAG, "onSync no network");
            return null;
        }

        CloudId cloudId = CloudId.getCurrent();
        if (cloudId == null) {
            Log2.verbose(TAG, "onSync no cloudId");
            return null;
        }

        File userFitDir = FileManager.getInstance().getUserFitDir(cloudId);
        if (userFitDir == null) {
            Log2.error(TAG, "onSync FS error");
            return null;
        }

        // The start time, not the end time, becomes the new mark, so a file modified after this
        // instant is still newer than the mark and is sent on the next sync.
        long syncStartMs = TimeInstant.currentMillis();
        long lastSyncMs = getLastSyncTimeMs(cloudId);

        // Lists files to depth 2 below the user directory. Non-FIT files and files with no day
        // code are skipped.
        List<File> files = FileUtils.listFilesRecursive(userFitDir, 2);

        boolean allSuccessful = true;
        boolean atLeastOneSentOk = false;

        for (File file : files) {
            if (!FileUtils.isFitFile(file)) continue;

            String fitFileName = file.getName();
            int dayCode = DaySummaryBuilder.getDayCodeFromFile(file);
            if (dayCode == -1) {
                Log2.errorValue(TAG, "onSync getDayCodeFrom247FitFile FAILED", file);
                continue;
            }

            // Only files modified after the previous mark are sent.
            if (file.lastModified() > lastSyncMs) {
                Log2.verboseValue(TAG, "onSync sending", file);
                NetResult result = CloudFitFile.uploadFitFile(cloudId, file, dayCode);
                boolean sentOk = result.isSuccessful();
                Log2.verboseOrError(TAG, sentOk, "onSync send", result);

                atLeastOneSentOk |= sentOk;

                if (!sentOk) {
                    // Failure counts persist across syncs. Failures 1 to 4 keep allSuccessful
                    // false, so the mark stays put and the file is retried. At the fifth failure
                    // the file is ignored, which lets the mark move past it, and it is not resent
                    // unless it is modified again.
                    int failCount = incrementFailCount(FAILED_UPLOADS_PREFIX + fitFileName);
                    boolean ignoreFailure = failCount >= 5;
                    Log2.warnValue(TAG, "onSync failCount=" + failCount, "ignoreFailure=" + ignoreFailure);
                    if (!ignoreFailure) {
                        allSuccessful = false;
                    }
                }
            }
        }

        Log2.verboseOrError(TAG, allSuccessful, "onSync atLeastOneSentOk=" + atLeastOneSentOk, "allSuccessful=" + allSuccessful);

        // While any failure still counts, nothing is deleted and the mark does not move, so the
        // whole set is reconsidered on the next sync.
        if (allSuccessful) {
            setLastSyncTimeMs(cloudId, syncStartMs);

            for (File oldFile : DaySummaryBuilder.getOldFiles(files)) {
                boolean deleted = oldFile.delete();
                Log2.verboseOrErrorDetails(TAG, deleted, "onSync delete old", LogFormat.okOrFailed(deleted), oldFile);
            }
        }

        // A single success triggers a summary pull, even if other uploads failed.
        if (atLeastOneSentOk) {
            Cloud247SummaryPuller.getInstance().requestSyncSoon("FIT_PUSH_SUCCESS");
        }

        return null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE / PROTECTED
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final Processor247FitPuller.SyncCompleteReceiver fitFileSyncListener = new Processor247FitPuller.SyncCompleteReceiver() {

        // Results other than 14 are only logged.
        @Override
        protected void onSyncComplete3(@NonNull String address, int result) {
            Log2.verboseValues(TAG, "<< BCProcessor247FitPuller on247FileSyncComplete", address,
                    Crux247FileSyncSm.Crux247FileSyncResult.toString(result));

            // 14: the sync result after which the new files get uploaded
            if (result == 14) {
                // The device address goes into the reason string, which only serves logging.
                requestSyncAfter("on247FileSyncComplete " + address, 1);
            }
        }
    };
}
