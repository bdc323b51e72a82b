/*
 * Fetches a gzip-compressed file for a version over HTTP and decompresses it into a temporary file
 * beside the destination before swapping it in. During the swap the old file is kept as a .bak
 * until the move succeeds, and it is restored if the move fails. A failed download therefore
 * leaves the destination untouched. DownloadResult holds integer codes with a describer,
 * DownloadListener is an overridable status hook, and downloadSync itself reports only true or
 * false.
 */
package app.pridetec;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.env.ThreadChecker;
import app.http.HttpConnections;
import app.json.FileUtils;
import app.log.Log2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

// Must always be called on worker thread !
public abstract class PrideTecFileDownloader {
    private static final String TAG = "BPrideTecFileDownloader";

    @NonNull
    public static final String BASE_URL = "https://cdn.mapvendor.example/maps";

    /**
     * Integer result codes; ResultCode is a source-only marker for the parameters that take them.
     */
    public static class DownloadResult {
        @Retention(RetentionPolicy.SOURCE)
        public @interface ResultCode {
        }

        public static final int OK = 0x0;
        public static final int FAILED = 0x1;
        public static final int NOT_REQUIRED = 0x2;

        @NonNull
        public static String describe(@ResultCode int resultCode) {
            switch (resultCode) {
                case OK:
                    return "OK";
                case FAILED:
                    return "FAILED";
                case NOT_REQUIRED:
                    return "NOT_REQUIRED";
                default:
                    Log2.reportAssertion(resultCode);
                    return "UNKNOWN_" + resultCode;
            }
        }
    }

    public static class DownloadListener {
        /**
         * Empty by default, so a subclass overrides it only when it wants the status.
         */
        public void onStatus(int downloadSizeWritten) {
        }
    }

    @WorkerThread
    public static boolean downloadSync(int fileVersion, @NonNull File dstFile) {
        ThreadChecker.assertNotOnMainThread();

        HttpURLConnection urlConnection;
        GZIPInputStream in;
        OutputStream out;

        final String fileName = dstFile.getName();
        // Example: version 7 and a destination named map.json give BASE_URL followed by
        // "/7/map.json.gz".
        final String urlStr = String.format(Locale.US, "%s/%d/%s.gz", BASE_URL, fileVersion, fileName);

        // Writing to a sibling .tmp file leaves an existing destination intact if the download
        // stops midway.
        final File tmpFile = new File(dstFile.getAbsolutePath() + ".tmp");
        boolean success = false;

        urlConnection = null;
        out = null;
        in = null;

        try {
            final URL url = new URL(urlStr);
            urlConnection = HttpConnections.openConnection(url);

            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            // Any final status other than 200 becomes an IOException, so the method returns false.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("downloadPrideTecSync bad responseCode" + responseCode);
            }

            final InputStream source = urlConnection.getInputStream();
            if (source == null) {
                throw new IOException("downloadPrideTecSync no input stream");
            }
            in = new GZIPInputStream(source);

            final File tmpParentDir = new File(tmpFile.getParent());
            if (!tmpParentDir.exists() && !tmpParentDir.mkdirs()) {
                Log2.error(TAG, "downloadPrideTecSync couldn't create directory to download file", tmpParentDir);
            }

            out = new FileOutputStream(tmpFile);

            byte[] buffer = new byte[1024];
            // Copies decompressed bytes in 1 KB chunks until read returns -1 at the end of the
            // stream.
            for (int byteCount; (byteCount = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, byteCount);
            }

            // Set only after the whole stream is copied; any exception above leaves it false.
            success = true;
        } catch (MalformedURLException e) {
            Log2.error(TAG, "downloadPrideTecSync MalformedURLException", urlStr, e);
            e.printStackTrace();
        } catch (IOException e) {
            Log2.error(TAG, "downloadPrideTecSync IOException", urlStr, e);
            e.printStackTrace();
        } finally {
            // The output stream, input stream and connection are released whether or not the copy
            // succeeded; close errors are only printed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        if (!success) {
            return false;
        }

        // success

        final File bakFile = new File(dstFile.getAbsolutePath() + ".bak");
        // The old file is moved aside rather than deleted, so it can be put back if the move below
        // fails.
        if (dstFile.exists()) {
            if (!dstFile.renameTo(bakFile)) {
                Log2.error(TAG, "downloadPrideTecSync rename FAILED", dstFile);
                return false;
            }
        }

        FileUtils.FileResult result = FileUtils.moveFile(tmpFile, dstFile);
        if (!result.isSuccess()) {
            Log2.error(TAG, "downloadPrideTecSync move FAILED", result, dstFile);
            // Puts the previous file back so the destination is not left missing after a failed
            // move.
            if (bakFile.exists() && !bakFile.renameTo(dstFile)) {
                Log2.error(TAG, "downloadPrideTecSync restore FAILED", bakFile);
            }
            return false;
        }

        // A leftover .bak after a successful move is only logged; the method still returns true.
        if (bakFile.exists() && !bakFile.delete()) {
            Log2.error(TAG, "downloadPrideTecSync delete FAILED", bakFile);
        }

        return true;
    }
}
