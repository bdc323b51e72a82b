/*
 * Caches the live-segment JSON of one Strava segment as a file named after the segment id, and
 * reads it through the parsing loops of CruxStravaLiveSegment. loadOrFetch returns the stored
 * file, or downloads it first with a bearer token from StravaClient. scanEfforts must run before
 * getEffortName and getEffortValue, which return null and 0 until it does. The loop methods pass
 * this object's file to the base class parsers.
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.net.HttpURLConnection;

import app.config2.FileManager;
import app.download.Downloader2;
import app.env.ThreadChecker;
import app.log.Log2;

import com.ralrevio.crux.share.CruxStravaLiveSegment;

/**
 * The live segment file of one Strava segment: its points and the efforts to race on each point,
 * downloaded once and kept in the segments folder.
 */
public class StravaLiveSegmentFile extends CruxStravaLiveSegment {

    @NonNull
    private static final String TAG = "StravaLiveSegmentFile";

    @NonNull
    private final File file;

    /**
     * Set only by scanEfforts, which resets it on each scan.
     */
    @Nullable
    private String effortName = null;

    private int effortValue = 0;

    private StravaLiveSegmentFile(@NonNull File file) {
        this.file = file;
    }

    @Nullable
    public static File getSegmentsDirectory() {
        return FileManager.getInstance().getFilesSubDir("/strava/segments");
    }

    @Nullable
    private static File getFile(@NonNull String segmentId) {
        File dir = getSegmentsDirectory();
        // Segment "12345" maps to 12345.json in the segments folder. The result is null when the
        // folder can't be had.
        return (dir != null) ? new File(dir, segmentId + ".json") : null;
    }

    /**
     * A missing file counts as deleted.
     */
    public static boolean deleteFile(@NonNull String segmentId) {
        File file = getFile(segmentId);
        if (file == null) {
            return false;
        }
        // A missing path, or one that is not a regular file, returns true without deleting
        // anything.
        return !file.isFile() || file.delete();
    }

    /**
     * @return the stored file, downloaded first if there is none or forceFetch is set; null if it
     * can't be had
     */
    @Nullable
    @WorkerThread
    public static StravaLiveSegmentFile loadOrFetch(@NonNull Context context, @NonNull String segmentId,
                                                    boolean forceFetch) {
        // Guards against running the token refresh and download on the main thread.
        ThreadChecker.assertNotOnMainThread();
        File file = getFile(segmentId);
        if (file == null) {
            Log2.error(TAG, "loadOrFetch FS error", segmentId);
            return null;
        }
        // An existing file is reused without checking its content; forceFetch is the only way to
        // replace it.
        if (file.isFile() && !forceFetch) {
            return new StravaLiveSegmentFile(file);
        }

        StravaClient client = new StravaClient(context);
        // The refresh result is ignored; the null check on the token below decides whether to go
        // on.
        client.refreshSync();
        final String accessToken = client.getAccessToken();
        if (accessToken == null) {
            Log2.error(TAG, "loadOrFetch not authorized", segmentId);
            return null;
        }
        String url = StravaClient.API_URL + "/segments/" + segmentId + "/live";
        // The download writes straight to the cache file. The callback adds the Authorization
        // header to the connection before the request goes out.
        Downloader2.DownloadResult result = Downloader2.downloadSync(url, file, null, new Downloader2.Callback() {
            @Override
            protected void onConnection(@NonNull HttpURLConnection connection) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
        });
        if (!result.isSuccess()) {
            Log2.error(TAG, "loadOrFetch download FAILED", segmentId, result);
            return null;
        }
        return new StravaLiveSegmentFile(file);
    }

    /**
     * Finds the effort to race: the KOM (or QOM) effort of the segment.
     */
    public void scanEfforts() {
        // Resets the fields so that a segment with no KOM or QOM effort reads as null and 0, not
        // as the values from a previous scan.
        effortName = null;
        effortValue = 0;
        loopEfforts(file, new CruxStravaLiveSegmentLoopEffortsCallback() {
            @Override
            public void onEffort(@NonNull String name, int effortType, @NonNull Integer effortTimeS) {
                // When several matching efforts appear, the last one wins. A KOM of 300 s followed
                // by a QOM of 350 s leaves the QOM's name and 350.
                if (effortType == CruxStravaLiveSegmentEffortType.KOM || effortType == CruxStravaLiveSegmentEffortType.QOM) {
                    effortName = name;
                    effortValue = effortTimeS;
                }
            }
        });
    }

    @Nullable
    public String getEffortName() {
        return effortName;
    }

    /**
     * @return the time of the effort found by {@link #scanEfforts()} in seconds, 0 if none
     */
    public int getEffortValue() {
        return effortValue;
    }

    public boolean loopPoints2(@NonNull CruxStravaLiveSegmentLoopPointsCallback callback) {
        return loopPoints(file, callback);
    }

    public boolean loopPointEfforts2(@NonNull CruxStravaLiveSegmentLoopPointEffortsCallback callback) {
        return loopPointEfforts(file, callback);
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }
}
