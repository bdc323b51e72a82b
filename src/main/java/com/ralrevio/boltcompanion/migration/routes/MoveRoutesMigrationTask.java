/*
 * Moves route files from the public external folder ELEMNT/routes into the routes directory given
 * by FileManager, keeping each file under a subfolder named for its route provider. On an
 * AsyncTaskV2 background thread it checks the source and destination folders, walks the files, and
 * counts each move as a success or failure. It deletes the old routes folder only when nothing
 * failed, then sends an analytics event with bucketed counts. onPostExecute always finishes with
 * SUCCESS, so the task completes even when files are left behind.
 */
package com.ralrevio.boltcompanion.migration.routes;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import app.config2.FileManager;
import app.analytics.events.StdAnalyticsEvent;
import app.analytics.events.StdAnalyticsManager;
import app.json.FileUtils;
import app.log.Log2;
import app.migration.MigrationManager;
import app.migration.MigrationTask;
import app.util.AsyncTaskV2;

import com.ralrevio.crux.route.CruxRouteProviderType;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MoveRoutesMigrationTask extends MigrationTask {

    @NonNull
    private static final String TAG = "BCMigrationTask_MoveRoutesToPrivate";

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    @NonNull
    protected String getKey() {
        return TAG;
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }

    @Override
    public void run(@NonNull Context context, @NonNull final MigrationManager.MigrationCallback callback) {
        // run returns as soon as start() launches the background work. Completion reaches the
        // callback only through finish in onPostExecute.
        new AsyncTaskV2<Void, Void, Void>(TAG, "migrate") {

            @Override
            @Nullable
            public Void doInBackground(@NotNull Void[] Void) {
                final File oldBacaPublicBaseDir;

                try {
                    // Any exception while getting the public folder ends the work with nothing
                    // moved and no analytics event sent.
                    oldBacaPublicBaseDir = Environment.getExternalStoragePublicDirectory("ELEMNT");
                    if (oldBacaPublicBaseDir == null) {
                        Log2.v(TAG, "migrate no oldBacaPublicBaseDir");
                        return null;
                    }
                } catch (Exception e) {
                    Log2.error(TAG, "migrate Exception", e);
                    e.printStackTrace();
                    return null;
                }

                // When there is no old folder there is nothing to migrate, so the work returns
                // early.
                if (!oldBacaPublicBaseDir.isDirectory()) {
                    Log2.v(TAG, "migrate oldBacaPublicBaseDir not a dir");
                    return null;
                }

                final File oldBacaPublicRoutesDir = new File(oldBacaPublicBaseDir, "routes");
                if (!oldBacaPublicRoutesDir.isDirectory()) {
                    Log2.v(TAG, "migrate oldBacaPublicRoutesDir not a dir");
                    return null;
                }

                // With no destination, no file is touched and no analytics event is sent.
                final File newRoutesDir = FileManager.getInstance().getRoutesDir();
                if (newRoutesDir == null) {
                    Log2.e(TAG, "migrate no newRoutesFolder");
                    return null;
                }

                // Single-element arrays let the anonymous visitor increment counts, because
                // captured locals must be effectively final.
                final int[] failCount = {0};
                final int[] successCount = {0};

                FileUtils.walkFiles(oldBacaPublicRoutesDir, new FileUtils.FileVisitor() {
                    // Directories need no action here; destination folders are created per file in
                    // visitFile.
                    @Override
                    public void visitDirectory(@NonNull File directory) {
                        // skip
                    }

                    @Override
                    public void visitFile(@NonNull File oldRouteFile) {
                        // For routes/<name>/file the parent folder name must be a route provider
                        // key. A file lying directly in routes has the parent "routes", so it
                        // fails unless "routes" is itself a key.
                        File oldRouteProviderFolder = oldRouteFile.getParentFile();
                        if (oldRouteProviderFolder == null) {
                            Log2.error(TAG, "onFile no oldRouteProviderFolder", oldRouteFile);
                            failCount[0]++;
                            return;
                        }
                        String oldRouteProviderFolderName = oldRouteProviderFolder.getName();
                        int cruxRouteProviderType = CruxRouteProviderType.fromKey(oldRouteProviderFolderName);
                        // 65535 marks a folder name that is not a known provider key
                        if (cruxRouteProviderType == 65535) {
                            Log2.error(TAG, "onFile unexpected parent folder name", oldRouteProviderFolderName);
                            failCount[0]++;
                            return;
                        }

                        File newRouteProviderFolder = new File(newRoutesDir, oldRouteProviderFolderName);
                        // Creates the provider folder on first use; later files for the same
                        // provider find it already there.
                        if (!newRouteProviderFolder.isDirectory()) {
                            boolean ok = newRouteProviderFolder.mkdirs();
                            if (!ok) {
                                Log2.error(TAG, "onFile mkdirs FAILED", newRouteProviderFolder);
                                failCount[0]++;
                                return;
                            }
                        }

                        File newRouteFile = new File(newRouteProviderFolder, oldRouteFile.getName());
                        // An existing target file is never overwritten. The old file stays where
                        // it is and counts as a failure, which also keeps the old folder from
                        // being deleted.
                        if (newRouteFile.isFile()) {
                            Log2.error(TAG, "onFile newRouteFile exists", newRouteFile);
                            failCount[0]++;
                            return;
                        }

                        FileUtils.FileResult fileResult = FileUtils.moveFile(oldRouteFile, newRouteFile);
                        boolean success = fileResult.isSuccess();
                        // Logs at verbose level on success and at error level on failure, with the
                        // result and both paths.
                        Log2.verboseOrError(TAG, success, "onFile move", fileResult, oldRouteFile, newRouteFile);
                        if (success) {
                            successCount[0]++;
                        } else {
                            failCount[0]++;
                        }
                    }
                });

                // Runs after the walk only when no file failed to move.
                if (failCount[0] == 0) {
                    // If any file had failed, deleting here would lose it, because failed files
                    // remain in the old folder.
                    FileUtils.deleteFolder(oldBacaPublicRoutesDir);
                }

                StdAnalyticsEvent event = StdAnalyticsEvent.create(TAG);
                // Counts go to analytics as labels for the ranges these bounds define, not as
                // exact numbers. The total is success plus fail, so 3 moved and 1 failed gives a
                // total of 4.
                long[] buckets = new long[]{0, 1, 5, 10, 20, 30, 40, 50, 100};
                event.putProperty("success", StdAnalyticsEvent.bucketLabel(successCount[0], buckets));
                event.putProperty("fail", StdAnalyticsEvent.bucketLabel(failCount[0], buckets));
                event.putProperty("total", StdAnalyticsEvent.bucketLabel(successCount[0] + failCount[0], buckets));
                StdAnalyticsManager.trackEvent(event);

                return null;
            }

            @Override
            public void onPostExecute(@Nullable Void Void, boolean result) {
                // Ignores the result flag and always reports SUCCESS, so a skipped or partial move
                // still completes the task.
                MoveRoutesMigrationTask.this.finish(callback, MigrationManager.MigrationStatus.SUCCESS);
            }
        }.start();
    }
}
