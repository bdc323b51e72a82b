/*
 * Stream utilities that read a whole stream into a string, copy one stream into another, and copy
 * a file into an output stream. readStream and writeFile log a failure and report it by returning
 * null or false. copyStream instead lets IOException reach the caller. writeFile closes the file
 * it opens and also flushes and closes the caller's output stream.
 */
package app.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StreamHelper {
    @NonNull private static final String TAG = "StreamHelper";

    @Nullable
    public static String readStream(@Nullable final InputStream is) {
        if (is == null) {
            Log2.error(TAG,"fromStream argument was null");
            return null;
        }
        final StringBuilder builder = new StringBuilder();
        BufferedReader bufferedReader = null;

        try {
            // InputStreamReader is built without a charset, so bytes are decoded with the platform
            // default charset.
            bufferedReader = new BufferedReader(new InputStreamReader(is));

            String str;
            // readLine strips line terminators and the lines are appended back to back, so input
            // "a\nb" comes out as "ab".
            while ((str = bufferedReader.readLine()) != null)
                builder.append(str);

            return builder.toString();
        }
        catch (final IOException e) {
            Log2.errorWithArg(TAG, "fromStream IOException", e.getMessage());
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                // Closing the BufferedReader also closes the wrapped InputStreamReader and the
                // caller's InputStream; this runs on both success and failure, and a close error
                // is only logged without changing the returned value.
                if (bufferedReader != null) bufferedReader.close();
            }
            catch (final IOException e) {
                Log2.errorWithArg(TAG, "fromStream IOException (close bufferedReader)", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or -1. Neither stream is flushed or closed
     * here, so the caller keeps ownership of both.
     */
    public static void copyStream(@NonNull final InputStream inputStream, @NonNull final OutputStream out) throws IOException {
        final byte[] b = new byte[1024];
        int numRead;
        while ((numRead = inputStream.read(b)) > 0)
            out.write(b, 0, numRead);
    }

    /**
     * Returns true only when the file was read to end of stream and written without an
     * IOException; num_bytes_written feeds only the log line.
     */
    public static boolean writeFile(@NonNull final File src, @NonNull final OutputStream os) {
        Log2.infoWithArg(TAG, "writeFile", src);
        InputStream is = null;
        int num_bytes_written = 0;
        try {
            is = new FileInputStream(src);
            final byte[] buffer = new byte[4096];
            int num_bytes_read;
            // This loop stops only at -1; for example, a 10000-byte file read in full chunks takes
            // reads of 4096, 4096 and 1808 bytes.
            while ((num_bytes_read = is.read(buffer)) != -1) {
                os.write(buffer, 0, num_bytes_read);
                num_bytes_written += num_bytes_read;
            }
            Log2.infoWithArgs(TAG, "writeFile", num_bytes_written, "bytes written");
            return true;
        }
        catch (final FileNotFoundException e) {
            Log2.errorWithArg(TAG, "writeFile FileNotFoundException", e.getMessage());
            e.printStackTrace();
            return false;
        }
        catch (final IOException e) {
            Log2.errorWithArg(TAG, "writeFile IOException", e.getMessage());
            e.printStackTrace();
            return false;
        }
        finally {
            if (is != null) try {
                is.close();
            }
            catch (final IOException e) {
                Log2.errorWithArg(TAG, "writeFile IOException (close is)", e.getMessage());
                e.printStackTrace();
            }
            // The caller's stream is flushed and closed even when copying failed, so os cannot be
            // reused after this call; each step has its own try so one failure does not skip the
            // next.
            try {
                os.flush();
            }
            catch (final IOException e) {
                Log2.errorWithArg(TAG, "writeFile IOException (flush os)", e.getMessage());
                e.printStackTrace();
            }
            try {
                os.close();
            }
            catch (final IOException e) {
                Log2.errorWithArg(TAG, "writeFile IOException (close os)", e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
