/*
 * Runs one upload pass over the folder a subclass names, after checking for a current cloud id,
 * the debug-build gate, connectivity and the folder itself. A first walk turns subfolders into .gz
 * archives. A second walk gzips every file not already ending in .gz into a temp file. It then
 * sends that file with the subclass's URL, headers built from the cloud token and the subclass's
 * form fields, and removes the temp zip. A log file is deleted only after a successful response or
 * HTTP 404; the others stay in the folder for a later sync.
 */
package app.cloud;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.config2.FileManager;
import app.http.MultipartWriter;
import app.http.NetRequest;
import app.http.NetResult;
import app.http.NetworkUtils;
import app.json.FileUtils;
import app.json.ZipHelper;
import app.log.Log2;
import app.log.LogFormat;
import app.util.AppEnv;

import java.io.File;
import java.io.IOException;

/**
 * Uploads the log files of the readyToUploadLogsFolder to the cloud.
 */
public abstract class CloudLogSyncManager extends CloudSyncManager {

    protected CloudLogSyncManager(@NonNull Context context, @NonNull String logTag) {
        super(context, logTag);
    }

    @Override
    protected Object performSync(@NonNull String action) {

        // Each early return in this chain leaves the queued files in place for a later sync; the
        // method returns null on every path.
        CloudId cloudId = CloudId.getCurrent();
        if (cloudId == null) {
            Log2.verbose(getLogTag(), "onSync no cloudId");
            return null;
        }

        // In debuggable builds, accounts of type 0 are skipped unless the
        // cfg_StdCloudLogSyncManager_LogUploadEnabledForDebug flag is enabled; other types and
        // release builds are not gated.
        if (AppEnv.isDebuggable(getAppContext())) {
            int type = cloudId.getType();
            if ((type == 0) && !FileManager.isFlagEnabled("cfg_StdCloudLogSyncManager_LogUploadEnabledForDebug")) {
                Log2.verbose(getLogTag(), "onSync disabled for DEBUG builds for", Endpoints.environmentName(type));
                return null;
            }
        }

        if (!NetworkUtils.isOnlineWithFilter(getAppContext(), true)) {
            Log2.verbose(getLogTag(), "onSync no wifi");
            return null;
        }

        final File readyToUploadLogsFolder = getReadyToUploadFolder();
        if (readyToUploadLogsFolder == null) {
            Log2.error(getLogTag(), "onSync no readyToUploadLogsFolder");
            return null;
        }

        Log2.verbose(getLogTag(), "onSync processing sub folders");
        // The first pass turns each subfolder into a sibling ".gz" file and, once zipped, deletes the
        // folder. This must run before the file pass so that those archives are uploaded in the
        // same sync.
        FileUtils.walkFiles(readyToUploadLogsFolder, 1, new FileUtils.FileVisitor() {
            @Override
            public void visitDirectory(@NonNull File subFolder) {
                Log2.verbose(getLogTag(), "onSync zipping folder", subFolder);

                File zipFile = new File(subFolder.getPath() + ".gz");

                int n = ZipHelper.zipFolder(subFolder, zipFile, false);
                // Success is logged only for n > 0, while only n < 0 keeps the folder from being
                // deleted below.
                boolean success = (n > 0);
                Log2.verboseOrError(getLogTag(), success, "onSync zipFolder", LogFormat.okOrFailed(success), n, subFolder, zipFile);
                if (n < 0) return; // an empty folder (0) has nothing to keep

                n = FileUtils.deleteFolder(subFolder);
                success = (n > 0);
                Log2.verboseOrError(getLogTag(), success, "onSync deleteFolder", LogFormat.okOrFailed(success), n, subFolder);
            }

            @Override
            public void visitFile(@NonNull File logFile) {

            }
        });

        Log2.verbose(getLogTag(), "onSync processing files");
        FileUtils.walkFiles(readyToUploadLogsFolder, new FileUtils.FileVisitor() {
            @Override
            public void visitDirectory(@NonNull File subFolder) {
            }

            @Override
            public void visitFile(@NonNull File logFile) {
                Log2.verbose(getLogTag(), "onSync uploading file", logFile);

                final File uploadFile;

                String logFilename = logFile.getName();

                if (logFilename.endsWith(".gz")) {
                    Log2.verbose(getLogTag(), "onSync no need to zip");
                    uploadFile = logFile;
                } else {
                    // Plain files are zipped into a temp file named after the log plus .gz, so
                    // app.txt becomes app.txt.gz in the temp area while the original stays queued.
                    uploadFile = FileManager.getInstance().getTempFile(logFilename + ".gz");
                    Log2.verbose(getLogTag(), "onSync zipping...");
                    final boolean zipSuccess = ZipHelper.zipFilesArray(new File[]{logFile}, uploadFile);
                    Log2.verboseOrError(getLogTag(), zipSuccess, "onSync zip", LogFormat.okOrFailed(zipSuccess));
                    // A failed zip skips this file and leaves it queued for the next sync.
                    if (!zipSuccess) return;
                }

                // The URL is requested with the original log file, not the zip; a null URL skips
                // the file.
                final String uploadUrlStr = getUploadUrl(cloudId, logFile);

                if (uploadUrlStr == null) {
                    Log2.error(getLogTag(), "onSync no uploadUrlStr");
                    return;
                }

                // getInputFile supplies the gzip, while fillUploadForm receives the original
                // logFile, so the form fields describe the log itself.
                NetRequest logFileUploadRequest = new NetRequest(1, uploadUrlStr,
                        3, getLogTag()) {

                    @Override
                    protected File getInputFile() {
                        return uploadFile;
                    }

                    @Override
                    protected @NonNull String[] getHeaders() {
                        return CloudId.buildHeaders(cloudId.getToken());
                    }

                    @Override
                    protected void writeBody(@NonNull MultipartWriter w) throws IOException {
                        fillUploadForm(w, logFile);
                    }
                };

                Log2.verbose(getLogTag(), "onSync uploading...");
                final NetResult rsp = logFileUploadRequest.executeSync();
                Log2.verboseOrError(getLogTag(), rsp.isSuccessful(), "onSync upload", rsp);

                // Only a temporary zip is removed here, the log file itself is kept until uploaded
                boolean deleteSuccess = true;
                if (uploadFile != logFile && uploadFile.isFile()) {
                    deleteSuccess = uploadFile.delete();
                }
                Log2.verboseOrError(getLogTag(), deleteSuccess, "onSync tmpZipFile delete", LogFormat.okOrFailed(deleteSuccess), uploadFile);
                // HTTP 404 deletes the log just like success. Any other failure, such as a 500 or
                // no status at all (getHttpStatusOr gives 0), keeps the log for a retry.
                if (rsp.isSuccessful() || rsp.getHttpStatusOr(0) == 404) {
                    deleteSuccess = true;
                    if (logFile.isFile()) {
                        deleteSuccess = logFile.delete();
                    }
                    Log2.verboseOrError(getLogTag(), deleteSuccess, "onSync logFile delete", LogFormat.okOrFailed(deleteSuccess), logFile);
                }
            }
        });
        return null;
    }

    /**
     * Returning null makes performSync skip that file and leave it queued.
     */
    @Nullable
    protected abstract String getUploadUrl(@NonNull CloudId cloudId, @NonNull File logFile);

    /**
     * @param logFile the log file to upload.
     */
    @WorkerThread
    protected abstract boolean fillUploadForm(@NonNull MultipartWriter w, @NonNull File logFile) throws IOException;

    /**
     * Returning null ends the sync before either folder walk.
     */
    @Nullable
    @WorkerThread
    abstract protected File getReadyToUploadFolder();

    /**
     * Maps android.util.Log priorities to names, so 5 (WARN) gives Warning; ERROR and any unlisted
     * value, such as Log.ASSERT, give Error.
     */
    @NonNull
    protected static String logLevelName(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "Verbose";
            case Log.INFO:
                return "Info";
            case Log.DEBUG:
                return "Debug";
            case Log.WARN:
                return "Warning";
            case Log.ERROR:
            default:
                return "Error";
        }
    }
}
