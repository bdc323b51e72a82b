/*
 * Downloads the body of an HTTP response from a URL or URL string into an OutputStream or File,
 * reports percent progress and maps each outcome to a DownloadResult. downloadSync does the work
 * on a worker thread. It resolves the source and destination, opens the connection with 20 s
 * timeouts, and copies 4 KB chunks while polling a shared AtomicBoolean for cancellation. It
 * closes the destination stream and disconnects on every path that reaches the transfer.
 * downloadAsync wraps the same call in a TimedAsyncTask and hands back that flag so callers can
 * cancel. Callback methods are empty hooks that callers override.
 */
package app.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.env.ThreadChecker;
import app.http.HttpConnections;
import app.log.Log2;
import app.util.TimedAsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class Downloader2 {
    @NonNull
    private static final String TAG = "Downloader";
    /**
     * Used for both the connect and the read timeout; when either expires, a
     * SocketTimeoutException is raised and becomes CONNECTION_TIMEOUT.
     */
    private static final int TIMEOUT_MS = 20000;//20s

    public enum DownloadResult {
        SUCCESS,
        CONNECTION_ERROR,
        SERVER_ERROR,//response code is not 200
        CANCELLED,
        CONNECTION_TIMEOUT,
        FILE_ERROR,
        BAD_URL;

        public boolean isSuccess() {
            return this == SUCCESS;
        }

        @Override
        public
        @NonNull
        String toString() {
            // Each constant maps to its own name; the trailing return is still needed because Java
            // does not treat a switch over an enum as exhaustive.
            switch (this) {
                case SUCCESS:
                    return "SUCCESS";
                case CONNECTION_ERROR:
                    return "CONNECTION_ERROR";
                case SERVER_ERROR:
                    return "SERVER_ERROR";
                case CANCELLED:
                    return "CANCELLED";
                case CONNECTION_TIMEOUT:
                    return "CONNECTION_TIMEOUT";
                case FILE_ERROR:
                    return "FILE_ERROR";
                case BAD_URL:
                    return "BAD_URL";
            }
            return "UNKNOWN";
        }
    }

    /**
     * Hooks have empty bodies so callers override only what they need. In downloadSync,
     * onConnection runs before the connection is opened and onProgress receives 0 and then rising
     * percentages. onComplete2 runs once on every path, including the early BAD_URL and FILE_ERROR
     * returns.
     */
    public static abstract class Callback {
        protected void onProgress(int progress) {
        }

        protected void onComplete2(@NonNull DownloadResult downloadResult) {
        }

        public void onFinish(@NonNull DownloadResult downloadResult) {
        }

        protected void onConnection(@NonNull HttpURLConnection connection) {
        }
    }

    /**
     * Checked exception thrown when the cancel flag is seen set, so control jumps to the catch
     * that yields CANCELLED while finally still releases the streams and connection.
     */
    private static class CancelledException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    //// public methods
    @NonNull
    public static AtomicBoolean downloadAsync(@NonNull final Object from, @NonNull final Object to, @NonNull final Callback callback) {
        // Shared between the caller and the background download; setting it to true makes
        // downloadSync stop at its next check.
        final AtomicBoolean cancelFlag = new AtomicBoolean(false);
        (new TimedAsyncTask<Void, Integer, DownloadResult>(TAG, "downloadAsync") {
            @Override
            @NonNull
            protected DownloadResult onBackground(@NonNull Void[] params) {
                // The inner callback forwards onConnection directly and routes onProgress through
                // publishProgress, which hands it to onProgressUpdate. It does not override
                // onComplete2, so the caller's onComplete2 fires once, from onComplete.
                DownloadResult result = downloadSync(from, to, cancelFlag, new Callback() {
                    @Override
                    protected void onConnection(@NonNull HttpURLConnection connection) {
                        callback.onConnection(connection);
                    }

                    @Override
                    public void onProgress(int progress) {
                        publishProgress(progress);
                    }
                });
                // onFinish runs on the background thread right after the download returns, before
                // onComplete.
                callback.onFinish(result);
                return result;
            }

            @Override
            protected void onComplete(@Nullable DownloadResult result, boolean cancelled) {
                // When the task delivers no result it is reported as CANCELLED, so onComplete2
                // never receives null.
                if (result == null) {
                    result = DownloadResult.CANCELLED;
                }
                callback.onComplete2(result);
            }

            @Override
            protected void onProgressUpdate(@NonNull Integer... values) {
                callback.onProgress(values[0]);
            }
        }).start();
        return cancelFlag;
    }

    @WorkerThread
    @NonNull
    public static DownloadResult downloadSync(@NonNull final Object from, @NonNull final Object to, @Nullable AtomicBoolean cancelFlag, @Nullable Callback callback) {
        // Network and file IO here block, so the caller must be off the main thread.
        ThreadChecker.assertNotOnMainThread();
        // The URL is resolved before the destination, so a bad URL returns BAD_URL without
        // deleting or creating the destination file.
        final URL url = toURL(from);
        if (url == null) {
            Log2.error(TAG, "downloadSync bad url", from);
            if (callback != null) {
                callback.onComplete2(DownloadResult.BAD_URL);
            }
            return DownloadResult.BAD_URL;
        }
        final OutputStream outputStream = toOutputStream(to);
        if (outputStream == null) {
            Log2.error(TAG, "downloadSync bad outputStream", to);
            if (callback != null) {
                callback.onComplete2(DownloadResult.FILE_ERROR);
            }
            return DownloadResult.FILE_ERROR;
        }

        DownloadResult result = null;
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try {
            conn = HttpConnections.openConnection(url);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);

            // Runs before connect(), the last point where request properties and other settings on
            // the connection can still take effect.
            if (callback != null) {
                callback.onConnection(conn);
            }

            conn.connect();
            // Cancellation is polled between blocking steps: after connect, after the response
            // code, before writing each chunk and after the last chunk. A chunk read after
            // cancelling is therefore never written.
            if (cancelFlag != null && cancelFlag.get()) {
                throw new CancelledException();
            }

            int responseCode = conn.getResponseCode();
            if (cancelFlag != null && cancelFlag.get()) {
                throw new CancelledException();
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (callback != null) {
                    callback.onProgress(0);
                }

                // The server may send no length, and getContentLength then returns -1; in that
                // case no progress beyond the initial 0 is reported.
                int length = conn.getContentLength();
                long totalBytesRead = 0;
                int lastPercent = -1;
                byte[] byteArr = new byte[4096];
                inputStream = conn.getInputStream();
                int byteCount;
                //InputStream.read() returns -1 on EOF
                while ((byteCount = inputStream.read(byteArr)) != -1) {
                    if (cancelFlag != null && cancelFlag.get()) {
                        throw new CancelledException();
                    }

                    totalBytesRead += byteCount;

                    if (length > 0) {
                        // totalBytesRead is a long, so the multiplication by 100 cannot overflow.
                        // With a length of 10000, chunks of 4096, 4096 and 1808 bytes give 40, 81
                        // and 100; a percent is reported only when it rises.
                        int percent = (int) (totalBytesRead * 100 / length);
                        if (percent > lastPercent) {
                            if (callback != null) {
                                callback.onProgress(percent);
                            }
                            lastPercent = percent;
                        }
                    }
                    outputStream.write(byteArr, 0, byteCount);
                }

                // A cancel set while the last read was returning -1 still yields CANCELLED rather
                // than SUCCESS.
                if (cancelFlag != null && cancelFlag.get()) {
                    throw new CancelledException();
                }

                Log2.debug(TAG, "downloadSync download complete");
                result = DownloadResult.SUCCESS;
            } else {
                String message = conn.getResponseMessage();
                Log2.errorReport(TAG, "downloadSync invalid response code", responseCode, message, url);
                result = DownloadResult.SERVER_ERROR;
            }
        } catch (SocketTimeoutException e) {
            Log2.error(TAG, "downloadSync SocketTimeoutException", e);
            result = DownloadResult.CONNECTION_TIMEOUT;
        } catch (InterruptedIOException | CancelledException e) {
            Log2.warn(TAG, "downloadSync download cancelled");
            result = DownloadResult.CANCELLED;
        } catch (IOException e) {
            Log2.error(TAG, "downloadSync IOException", e);
            result = DownloadResult.CONNECTION_ERROR;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log2.error(TAG, "downloadSync close input error", e.getMessage());
                    e.printStackTrace();
                }
            }
            try {
                // The destination is closed on every path here, including a stream the caller
                // passed in. For a File destination the BufferedOutputStream writes its remaining
                // bytes on close, so a failed close downgrades SUCCESS to FILE_ERROR while other
                // results stay.
                outputStream.close();
            } catch (IOException e) {
                Log2.error(TAG, "downloadSync close output error", e.getMessage());
                e.printStackTrace();
                if (result == DownloadResult.SUCCESS) {
                    result = DownloadResult.FILE_ERROR;
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (callback != null) {
            callback.onComplete2(result);
        }
        return result;
    }

    //// IO methods
    @Nullable
    private static OutputStream openFileOutputStream(@NonNull final File file) {
        // A directory cannot be written as a file, so it yields null and FILE_ERROR.
        if (file.isDirectory()) {
            Log2.error(TAG, "getOutputStream is directory", file);
            return null;
        } else if (file.isFile()) {
            // An existing file is deleted so the download starts from empty; if deletion fails,
            // nothing is opened.
            if (!file.delete()) {
                Log2.reportAssertion(TAG, "getOutputStream delete failed");
                return null;
            }
        }
        try {
            // Missing parent directories are created first so the file can be created; an
            // exception here yields null.
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            file.createNewFile();
        } catch (Exception e) {
            Log2.error(TAG, "getOutputStream Exception", e);
            e.printStackTrace();
            return null;
        }
        try {
            return new BufferedOutputStream(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            Log2.error(TAG, "getOutputStream FileNotFoundException", e);
            e.printStackTrace();
        }
        return null;
    }

    //// private methods
    @Nullable
    private static OutputStream toOutputStream(@NonNull Object to) {
        // An OutputStream is used as given and a File is opened through openFileOutputStream; any
        // other type yields null and FILE_ERROR.
        if (to instanceof OutputStream) {
            return (OutputStream) to;
        } else if (to instanceof File) {
            return openFileOutputStream((File) to);
        }
        Log2.reportAssertion("Invalid type " + to.getClass());
        return null;
    }

    @Nullable
    private static URL toURL(@NonNull Object from) {
        // A URL is used as given and a String is parsed, with a malformed one yielding null; any
        // other type yields null and BAD_URL.
        if (from instanceof URL) {
            return (URL) from;
        } else if (from instanceof String) {
            try {
                return new URL((String) from);
            } catch (MalformedURLException e) {
                Log2.error(TAG, "toURL MalformedURLException", e);
                return null;
            }
        }
        Log2.reportAssertion("Invalid type " + from.getClass());
        return null;
    }
}
