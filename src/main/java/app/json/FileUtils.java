/*
 * Static helpers for Android file work: deleting, moving, copying, reading and writing files,
 * walking and sizing directory trees, and looking up storage state, free space and content URI
 * paths. Most operations log failures through Log2 and report them as a FileResult or a null
 * return rather than throwing. moveFile falls back to copyPath, which sends directories to
 * copyDirectory (which calls copyPath again for each entry) and files to copyFile, which opens a
 * stream for copyStream. readBytes(InputStream) also goes through copyStream into a temp file.
 * walkFiles drives deleteOldFiles and listFilesRecursive through a FileVisitor. The async variants
 * run the blocking methods on a TimedAsyncTask and report to a Callback.
 */
package app.json;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.annotation.MainThread;

import app.log.Log2;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util.TimedAsyncTask;
import app.util2.SafeList;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
public class FileUtils {

    @NonNull
    private static final String TAG = "FileHelper";


    // Only regular files are deleted; a directory or a missing path returns without logging
    // anything, and a failed delete is logged but not reported to the caller.
    public static void deleteFile(@Nullable File file) {
        if(file == null) { Log2.warn(TAG, "deleteFile null passed"); return; }
        if(file.isFile()) {
            if(file.delete()) return;
            Log2.error(TAG, "deleteFile delete FAILED", file);
        }
    }

    @WorkerThread
    public static int deleteFolder(@Nullable File folder) {
        return deleteFolder(folder, true);
    }

    // Returns how many entries were removed, directories included. The recursive call uses the
    // one-argument overload, so every subdirectory is removed even when deleteThisDir is false;
    // only the top folder is kept. Example: folder holding a.txt and sub/b.txt gives b.txt, sub,
    // a.txt and folder, a count of 4. If folder is a plain file, listFiles returns null, so no
    // children are counted and the file itself is deleted for a count of 1.
    @WorkerThread
    public static int deleteFolder(@Nullable File folder, boolean deleteThisDir) {
        if(folder == null) {
            Log2.warn(TAG, "deleteFolder null folder"); return 0;
        }

        int count= 0;
        File[] files = folder.listFiles();
        if(files != null) {
            for(File f: files) {
                if(f.isDirectory()) {
                    count += deleteFolder(f);
                } else if(f.delete()) {
                    count++;
                } else {
                    Log2.error(TAG, "deleteFolder delete failed", f);
                }
            }
        }

        if(deleteThisDir) {
            if(folder.delete()) {
                count++;
            } else {
                Log2.error(TAG, "deleteFolder delete failed", folder);
            }
        }

        return count;
    }

    @androidx.annotation.AnyThread
    public static void deleteFolderAsync(@Nullable final File folder, @Nullable final Callback callback) {
        new TimedAsyncTask<Void, Void, FileResult>(TAG, "deleteFolderAsync") {
            @Override
            protected FileResult onBackground(@NonNull Void[] ignored) {
                // Any count above zero is SUCCESS, even if some entries failed to delete. A null
                // or missing folder deletes nothing and yields 0, which is mapped to
                // FILE_NOT_FOUND. An existing empty folder counts itself and so succeeds.
                return deleteFolder(folder, true) > 0 ? FileResult.SUCCESS : FileResult.FILE_NOT_FOUND;
            }

            @Override
            protected void onComplete(@Nullable FileResult result, boolean interrupted) {
                // A null result, for example when the task ends without a background result, is
                // reported to the callback as CANCELLED.
                if(result == null) result = FileResult.CANCELLED;
                if(callback != null) callback.onResult(result);
            }
        }.start();
    }

    // Walks the whole tree at unlimited depth and deletes only files. Directories are left in
    // place even when they end up empty.
    public static void deleteOldFiles(@Nullable File folder, @NonNull final TimePeriod maxAge) {
        if(folder == null) { Log2.error(TAG, "deleteOldFiles folder null"); return; }
        if(!folder.isDirectory()) { Log2.error(TAG, "deleteOldFiles not directory", folder); return; }

        walkFiles(folder, new FileVisitor() {
            @Override
            public void visitFile(@NonNull File file) {
                TimeInstant lastModified = TimeInstant.ofEpochMillis(file.lastModified());
                // The formatted timestamp is used only in the log lines.
                String lastModFmt = lastModified.format2("yyyyMMdd.HHmm");
                String selection;
                // Future timestamps are tested first so that files dated ahead of the clock are
                // deleted whatever maxAge is. Otherwise a file is deleted only when its age is
                // strictly greater than maxAge. With maxAge of 7 days, a file modified 8 days ago
                // is deleted, and one modified exactly 7 days ago is kept.
                if(lastModified.isInFuture()) {
                    selection = "FUTURE";
                } else if(lastModified.elapsed().compareTo(maxAge) > 0) {
                    selection = "OLD";
                } else {
                    selection = null;
                }

                if(selection != null) {
                    if(file.delete()) {
                        Log2.info(TAG, "deleteOldFiles DELETE OK "+file, "last mod", lastModFmt, selection);
                    } else {
                        Log2.error(TAG, "deleteOldFiles DELETE NOK"+file, "last mod", lastModFmt, selection);
                    }
                } else {
                    Log2.verbose(TAG, "deleteOldFiles LEAVING   ", file, "last mod", lastModFmt);
                }
            }
            @Override public void visitDirectory(@NonNull File dir) { }
        });
    }


    @WorkerThread
    public static @NonNull FileResult moveFile(@NonNull File fromPath, @NonNull File toPath) {
        return moveFile(fromPath, toPath, false);
    }

    // The source must be a regular file, so directories are rejected with FILE_NOT_FOUND even
    // though copyPath could copy them. An existing destination directory is always IO_ERROR. An
    // existing destination file is IO_ERROR unless overwrite is set. In that case the file is
    // deleted before the rename is tried, so it is gone even when the move then fails.
    @WorkerThread
    public static @NonNull FileResult moveFile(@NonNull File fromPath, @NonNull File toPath, boolean overwrite) {
        if(!fromPath.isFile()) {
            Log2.error(TAG, "move src not a file", fromPath);
            return FileResult.FILE_NOT_FOUND;
        }
        if(toPath.exists()) {
            if(toPath.isFile()) {
                if (overwrite) {
                    if (!toPath.delete()) {
                        Log2.error(TAG, "move dst exists and delete FAILED", toPath);
                        return FileResult.IO_ERROR;
                    }
                } else {
                    Log2.error(TAG, "move dst file exists", toPath);
                    return FileResult.IO_ERROR;
                }
            } else {
                Log2.error(TAG, "move dst exists but is not a file", toPath);
                return FileResult.IO_ERROR;
            }
        }

        // A rename on the same file system moves the file without copying its bytes.
        if(fromPath.renameTo(toPath)) {
            return FileResult.SUCCESS;
        }

        // rename failed (e.g. across file systems), fall back to copy and delete
        FileResult result = copyPath(fromPath, toPath);
        // The source is deleted only after a successful copy. If that delete fails, the result is
        // still SUCCESS and both copies remain.
        if(result.isSuccess()) {
            if(!fromPath.delete()) {
                Log2.error(TAG, "move failed to delete src", fromPath);
            }
        }

        return result;
    }


    // Returns null when the file cannot be opened. The array is sized from file.length() and
    // filled with repeated reads, because one read may return fewer bytes than asked.
    @Nullable
    public static byte[] readBytes(@NonNull File file) {
        FileInputStream fis = null;
        byte[] bytes = null;

        try {
            fis = new FileInputStream(file);
            bytes = new byte[(int) file.length()];

            int off = 0;
            while (off < bytes.length) {
                int n = fis.read(bytes, off, bytes.length - off);
                // The stream ended before the expected length, for example because the file
                // shrank, so the array is trimmed to the bytes actually read. Example: length 10
                // with reads of 6 and then -1 gives a 6-byte array.
                if (n == -1) {
                    bytes = Arrays.copyOf(bytes, off);
                    break;
                }
                off += n;
            }
        } catch (IOException e) {
            Log2.error(TAG,"readBytes",file,e.getMessage());
            e.printStackTrace();
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bytes;
    }

    // The stream's length is unknown, so it is first copied to a temp file whose length can size
    // the array. copyStream closes the given stream. The temp file is deleted in finally whether
    // the copy succeeds or fails.
    @Nullable
    @WorkerThread
    public static byte[] readBytes(@NonNull InputStream stream) {
        byte[] bytes = null;
        File tmp = null;
        try {
            tmp = File.createTempFile("FileHelper", ".tmp");
            FileResult result = copyStream(stream, tmp);
            if(result.isSuccess()) {
                bytes = readBytes(tmp);
            }
        } catch (Exception e) {
            Log2.error(TAG,"readBytes Exception",e);
            e.printStackTrace();
        } finally {
            if(tmp != null) deleteFile(tmp);
        }
        return bytes;
    }

    @SuppressWarnings("unused")
    @NonNull
    public static FileResult readLines(@NonNull File file, @NonNull LineConsumer consumer) {
        try {
            // The stream overload wraps this stream in its reader and closes it, so it is not
            // closed here.
            InputStream is = new FileInputStream(file);
            return readLines(is, consumer);
        } catch (FileNotFoundException e) {
            Log2.error(TAG, "readLines FileNotFoundException", e);
            e.printStackTrace();
            return FileResult.FILE_NOT_FOUND;
        }
    }

    @SuppressWarnings("unused")
    @NonNull
    public static FileResult readLines(@NonNull File file, @NonNull final List<String> lines) {
        return readLines(file, new LineConsumer() {
            @Override
            public void onLine(int position, @NonNull String line) {
                lines.add(line);
            }
        });
    }

    // Each line is passed to the consumer with its zero-based position and without its line
    // terminator. The reader decodes with the platform default charset. Closing the reader in
    // finally also closes the caller's stream, on success and on failure.
    @NonNull
    public static FileResult readLines(@NonNull InputStream stream, @NonNull LineConsumer consumer) {
        BufferedReader bufferedReader = null;
        FileResult result;

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(stream));
            String line;
            int position = 0;
            while ((line = bufferedReader.readLine()) != null) {
                consumer.onLine(position++, line);
            }
            result = FileResult.SUCCESS;
        } catch (FileNotFoundException e) {
            Log2.error(TAG, "readLines FileNotFoundException", e);
            e.printStackTrace();
            result = FileResult.FILE_NOT_FOUND;
        } catch (IOException ioe) {
            Log2.error(TAG, "readLines IOException", ioe);
            ioe.printStackTrace();
            result = FileResult.IO_ERROR;
        } finally {
            if(bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log2.warn(TAG, "readLines IOException (close)", e);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }


    @Nullable
    public static String readString(@NonNull File file) {
        byte[] bytes = readBytes(file);
        if(bytes == null) return null;

        // Bytes are decoded as UTF-8. A null from readBytes is passed on as null, and
        // readStringOrEmpty turns that null into an empty string.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @NonNull
    public static String readStringOrEmpty(@NonNull File file) {
        String str = readString(file);
        return str != null? str : "";
    }


    @WorkerThread
    @NonNull
    public static FileResult writeLines(@NonNull File file, @NonNull List<String> lines) {
        return writeLines(file, lines, false);
    }

    // Every line, the last one included, is followed by "\n" and encoded with the platform default
    // charset. When append is false the file is truncated first, so an empty list leaves an empty
    // file. Opening fails with FILE_NOT_FOUND when the parent directory does not exist;
    // mkdirsForFile can create it.
    @WorkerThread
    @NonNull
    public static FileResult writeLines(@NonNull File file, @NonNull List<String> lines, boolean append) {
        Log2.info(TAG, "writeLines", file, "array with length", lines.size());

        OutputStream os = null;
        FileResult result;

        try {
            os = new BufferedOutputStream(new FileOutputStream(file, append));

            for (String line: lines) {
                line += "\n";
                os.write(line.getBytes());
            }
            result = FileResult.SUCCESS;
        } catch (FileNotFoundException fnfe) {
            Log2.error(TAG, "writeLines", fnfe.getMessage());
            fnfe.printStackTrace();
            result = FileResult.FILE_NOT_FOUND;
        } catch (IOException ioe) {
            Log2.error(TAG, "writeLines", ioe.getMessage());
            ioe.printStackTrace();
            result = FileResult.IO_ERROR;
        } finally {
            if(os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log2.warn(TAG, "writeLines (close)", e);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    // writes lines from the supplier until it returns null
    @WorkerThread
    @NonNull
    public static FileResult writeLinesFrom(@NonNull File file, boolean append, @NonNull LineSupplier lines) {
        Log2.info(TAG, "writeLines", file );

        OutputStream os = null;
        FileResult result;

        try {
            os = new BufferedOutputStream(new FileOutputStream(file, append));

            int pos = 0;
            // getLine is called with 0, 1, 2 and so on. Writing stops at the first null, so that
            // last call writes nothing, and a supplier that never returns null keeps the loop
            // running.
            for(String line; (line = lines.getLine(pos++)) != null; ) {
                line += "\n";
                os.write(line.getBytes());
            }
            result = FileResult.SUCCESS;
        } catch (FileNotFoundException fnfe) {
            Log2.error(TAG, "writeLines", fnfe.getMessage());
            fnfe.printStackTrace();
            result = FileResult.FILE_NOT_FOUND;
        } catch (IOException ioe) {
            Log2.error(TAG, "writeLines", ioe.getMessage());
            ioe.printStackTrace();
            result = FileResult.IO_ERROR;
        } finally {
            if(os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log2.warn(TAG, "writeLines (close)", e);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    @WorkerThread
    public static FileResult writeString(@NonNull File file, @NonNull String string) {
        return writeString(file, string, false);
    }

    // The string is written as a one-line list, so a trailing newline is added. Writing "abc"
    // stores "abc\n", and readString returns it with that newline.
    @WorkerThread
    public static FileResult writeString(@NonNull File file, @NonNull String string, boolean append) {
        List<String> lines = new ArrayList<>();
        lines.add(string);
        return writeLines(file, lines, append);
    }

    @androidx.annotation.AnyThread
    public static void writeStringAsync(@NonNull final File file, @NonNull final String content, @Nullable final FileUtils.Callback callback) {
        new TimedAsyncTask<Void,Void, FileResult>(TAG, "writeStringAsync") {
            @Override
            protected FileResult onBackground(@NonNull Void[] x) {
                // This always overwrites, because the two-argument writeString passes append as
                // false.
                return writeString(file, content);
            }

            @Override
            protected void onComplete(@Nullable FileResult result, boolean canceled) {
                if(result == null) result = FileResult.CANCELLED;
                if(callback != null) callback.onResult(result);
            }
        }.start();
    }


    // Only IOException is caught and logged as a warning; other exceptions from close propagate.
    public static void closeQuietly(@Nullable Closeable closeable) {
        if(closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ioe) {
            Log2.warn(TAG, ioe.getMessage(), ioe);
        }
    }

    @WorkerThread
    @NonNull
    public static FileResult copyPath(@NonNull File src, @NonNull File dst) {
        Log2.info(TAG, "copy", src, dst);

        // A source that is not a directory, including one that does not exist, goes to copyFile,
        // which reports FILE_NOT_FOUND for a missing source.
        if(src.isDirectory()) {
            return copyDirectory(src, dst);
        } else {
            return copyFile(src, dst);
        }
    }


    // copies the stream into dst and closes the stream
    @WorkerThread
    @NonNull
    public static FileResult copyStream(@NonNull InputStream src, @NonNull File dst) {
        Log2.info(TAG, "copy inputStream", dst);

        FileResult fr;
        OutputStream out = null;
        try {
            // dst is overwritten rather than appended to.
            out = new FileOutputStream(dst);
            StreamHelper.copyStream(src, out);
            fr = FileResult.SUCCESS;
        } catch (FileNotFoundException e) {
            Log2.error(TAG,"copyFile FileNotFoundException", e);
            e.printStackTrace();
            fr = FileResult.FILE_NOT_FOUND;
        } catch (IOException e) {
            Log2.error(TAG,"copyFile IOException", e);
            e.printStackTrace();
            fr = FileResult.IO_ERROR;
        } finally {
            // The source stream is closed even when opening dst failed. A failure to close either
            // stream is logged but does not change the result.
            try { src.close(); } catch (IOException e) { Log2.error(TAG,"copyFile IOException (close in)", e); e.printStackTrace(); }
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log2.info(TAG, "copyFile IOException (close out)", e);
                    e.printStackTrace();
                }
            }
        }
        return fr;
    }

    @SuppressWarnings("UnusedReturnValue")
    public static boolean copyAssetFile(@NonNull Context context, @NonNull String name, @NonNull File desFile) {
        boolean ret = false;
        // Both streams are closed by try-with-resources. Any IOException, a missing asset
        // included, returns false.
        try (InputStream is = context.getAssets().open(name)) {
            try (OutputStream os = new FileOutputStream(desFile)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                ret = true;
            }
        } catch (IOException e) {
            Log2.error(TAG,"copyAssetFile IOException", e);
            e.printStackTrace();
        }
        return ret;
    }

    // Copies each entry through copyPath, so subdirectories are copied recursively. dst is created
    // with mkdir, which makes one level only, so dst's parent must already exist. An existing dst
    // directory is copied into. The first entry that fails stops the copy and returns its result,
    // and entries already copied stay in dst.
    @WorkerThread
    @NonNull
    public static FileResult copyDirectory(@NonNull File src, @NonNull File dst) {
        Log2.info(TAG, "copyDirectory", src, dst);

        if (!src.isDirectory()) {
            Log2.error(TAG,"copyDirectory failed src is not directory",src);
            return FileResult.FILE_NOT_FOUND;
        }

        if(!dst.exists()) {
            if(!dst.mkdir()) {
                Log2.error(TAG,"copyDirectory failed to create dst direction",dst);
                return FileResult.IO_ERROR;
            }
        }

        String[] files = src.list();
        if (files == null) {
            Log2.error(TAG,"copyDirectory failed to list src",src);
            return FileResult.IO_ERROR;
        }
        for (String file : files) {
            File srcFile = new File(src, file);
            File dstFile = new File(dst, file);

            FileResult result = copyPath(srcFile, dstFile);
            if(result != FileResult.SUCCESS) {
                Log2.error(TAG, "copyDirectory failed to copy src", src);
                return result;
            }
        }
        return FileResult.SUCCESS;
    }

    @WorkerThread
    @NonNull
    public static FileResult copyFile(@NonNull File src, @NonNull File dst) {
        Log2.info(TAG, "copyFile", src, dst);

        FileResult fr;
        try {
            // copyStream closes this stream, so copyFile does not. A destination that cannot be
            // opened also comes back as FILE_NOT_FOUND through copyStream.
            InputStream in = new FileInputStream(src);
            fr = copyStream(in, dst);
        } catch (FileNotFoundException e) {
            Log2.error(TAG,"copyFile FileNotFoundException", e);
            e.printStackTrace();
            fr = FileResult.FILE_NOT_FOUND;
        }
        return fr;
    }


    /**
     * The file system path of a file: or content: uri, such as an image picked from the gallery,
     * or null when it has none.
     */
    @Nullable
    public static String getPath(@NonNull Context context, @NonNull Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // For content URIs the provider is asked for the MediaStore DATA column of the first
            // row. Any other scheme falls through to null.
            final String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // getColumnIndex returns -1 when the provider does not expose the column,
                    // which gives null here instead of an exception.
                    return index >= 0 ? cursor.getString(index) : null;
                }
            } catch (Exception e) {
                // Exceptions from the query are logged and the method falls through to null.
                Log2.error(TAG, "getPath", uri, e);
            }
        }
        return null;
    }

    // Sums the lengths of a directory tree breadth-first using a queue instead of recursion. Each
    // entry's length() is added, directories included, so the total also counts the sizes that
    // directory entries report. A null or missing path gives 0, and a plain file gives its own
    // length.
    public static long getSizeBytes(File file) {
        long bytes= 0L;
        if(file != null && file.exists()) {
            if(file.isDirectory()) {
                List<File> dirList = new LinkedList<>();
                dirList.add(file);
                while(!dirList.isEmpty()) {
                    File dir = dirList.remove(0);

                    // A directory queued earlier may have been removed before it is listed, so it
                    // is skipped.
                    if(!dir.exists()) continue;

                    File[] files = dir.listFiles();
                    if(files != null && files.length != 0) {
                        for(File f: files) {
                            bytes += f.length();
                            if(f.isDirectory()) {
                                dirList.add(f);
                            }
                        }
                    }
                }
            } else {
                return file.length();
            }
        }
        return bytes;
    }

    public static String getSizeText(@NonNull File file) {
        long bytes = getSizeBytes(file);
        return formatSize(bytes);
    }

    // Uses decimal units of 1000. magnitude is the whole part of log10(bytes) / 3. The suffixes
    // cover magnitudes 0 to 4, so bytes must stay below 10^15. B, kB and MB are rounded to whole
    // numbers, while GB and TB keep one decimal. Examples: 999 gives "999 B", 999,999 rounds to
    // "1,000 kB" and 2,500,000,000 gives "2.5 GB".
    @NonNull
    public static String formatSize(long bytes) {

        if (bytes <= 0) return "0 B";
        String[] suffixes = new String[] {"B", "kB", "MB", "GB", "TB"};
        int magnitude = (int) (Math.log10(bytes) / Math.log10(1000));
        return (magnitude > 2)
            ? new DecimalFormat("#,###.#").format(bytes / Math.pow(1000, magnitude)) + " " + suffixes[magnitude]
            : new DecimalFormat("#,###").format(bytes / Math.pow(1000, magnitude)) + " " + suffixes[magnitude];
    }

    @SuppressWarnings("unused")
    public static long toMegabytes(long bytes) {
        // Integer division truncates toward zero before abs is applied, so 1,999,999 gives 1, and
        // a negative input gives a positive count.
        return Math.abs(bytes / 1000000);
    }

    // Never returns null. It returns an empty array when the files directory is missing or cannot
    // be listed, and otherwise the files directly in it whose names end with "stacktrace".
    @NonNull
    public static File[] getStackTraceFiles(@NonNull Context context) {
        File filesDir = context.getFilesDir();
        if(filesDir != null && filesDir.isDirectory()) {
            File[] files = filesDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name != null && name.endsWith("stacktrace");
                }
            });
            if(files == null) {
                Log2.error(TAG, "getStackTraceFiles listFiles returned null");
                files = new File[0];
            }
            return files;
        }
        Log2.error(TAG, "getStackTraceFiles not a dir", filesDir);
        return new File[0];
    }


    // Positions start at 0 and go up by one per call. Returning null ends writeLinesFrom.
    public interface LineSupplier {
        @Nullable String getLine(int position);
    }

    public interface LineConsumer {
        void onLine(int position, @NonNull String line);
    }

    // onResult is a no-op by default, so subclasses override it to receive the outcome.
    public static class Callback {
        @MainThread
        public void onResult(@NonNull FileResult result) {}
    }

    // Only SUCCESS counts as success in isSuccess. CANCELLED is what the async helpers report when
    // the background step yields no result.
    public enum FileResult {
        FILE_NOT_FOUND, IO_ERROR, SUCCESS, CANCELLED;

        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }


    // Lists one level only. A path that is not a directory, or a listing error, gives an empty
    // SafeList rather than null.
    @SuppressWarnings("unused")
    @NonNull
    public static List<File> listFilesAll(@NonNull File dir) {
        File[] files = dir.listFiles();
        if(files == null) return new SafeList<>();
        return new SafeList<>(files);
    }

    @NonNull
    public static List<File> listFiles(@NonNull File dir, @NonNull FileFilter fileFilter) {
        File[] files = dir.listFiles(fileFilter);
        if(files == null) return new SafeList<>();
        return new SafeList<>(files);
    }

    public static List<File> listFilesRecursive(@NonNull File dir) {
        return listFilesRecursive(dir, Integer.MAX_VALUE);
    }

    // Collects regular files only; directories are passed over. Depth 1 returns only the files
    // directly inside dir, and depth 0 returns an empty list.
    @NonNull
    public static List<File> listFilesRecursive(@NonNull File dir, int depth) {
        final List<File> list = new ArrayList<>();

        walkFiles(dir, depth, new FileVisitor() {
            @Override
            public void visitFile(@NonNull File file) {
                list.add(file);
            }

            @Override
            public void visitDirectory(@NonNull File dir) { }
        });

        return list;
    }

    public static interface FileVisitor {
        void visitFile(@NonNull File file);
        void visitDirectory(@NonNull File dir);
    }

    @WorkerThread
    public static void walkFiles(@NonNull File dir, @NonNull FileVisitor visitor) {
        walkFiles(dir, Integer.MAX_VALUE, visitor);
    }

    // returns the number of files visited
    @SuppressWarnings("UnusedReturnValue")
    @WorkerThread
    public static int walkFiles(@NonNull File dir, int depth, @NonNull FileVisitor visitor) {
        if(depth == 0) return 0;
        if(!dir.isDirectory()) { Log2.error(TAG, "listFilesRecursive not a directory", dir); return 0; }
        File[] files = dir.listFiles();
        if(files == null) return 0;

        int fileCount = 0;
        for(File f: files) {
            if(f.isDirectory()) {
                visitor.visitDirectory(f);
                // isDirectory is checked again after the visitor runs, so a directory the visitor
                // removed or replaced is not walked.
                if(f.isDirectory()) {
                    fileCount += walkFiles(f, depth - 1, visitor);
                }
            } else if(f.isFile()) {
                visitor.visitFile(f);
                fileCount++;
            }
        }
        return fileCount;
    }


    // Creates only the parent directories of file, never the file itself. Returns true when the
    // parent already exists. Returns false when there is no parent, when mkdirs fails or when an
    // exception occurs.
    public static boolean mkdirsForFile(@NonNull File file) {
        try {
            File dir = file.getParentFile();
            if (dir == null) {
                Log2.error(TAG, "mkdirsForFile parentFile null", file);
                return false;
            } else if (dir.isDirectory()) {
                return true;
            } else {
                if(!dir.mkdirs()) {
                    Log2.error(TAG, "mkdirsForFile mkdirs FAILED", file);
                    return false;
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            Log2.error(TAG, "mkdirsForFile Exception", e);
            return false;
        }
    }

    @Nullable
    public static File getExternalFolder(@NonNull Context context, @Nullable String type) {
        String state = getExternalStorageState();
        // A null state from getExternalStorageState counts as not mounted.
        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            Log2.error(TAG, "getExternalFolder getExternalStorageState FAILED", state);
            return null;
        }

        // Returns the app-specific external directory for type; a null type gives the root of the
        // app's external files directory. The directory is created when missing.
        File dir = context.getExternalFilesDir(type);
        if(dir == null) {
            Log2.error(TAG, "getExternalFolder getExternalFilesDir FAILED");
            return null;
        }
        if (!dir.exists()) {
            if(!dir.mkdirs()) {
                Log2.error(TAG, "getExternalFolder mkdirs() FAILED", dir);
                return null;
            }
        }
        return dir;
    }

    @Nullable
    public static String getExternalStorageState() {
        // Any exception is logged and turned into null, which getExternalFolder treats as
        // unmounted storage.
        try {
            return Environment.getExternalStorageState();
        } catch (Exception e) {
            Log2.error(TAG, "getExternalStorageState Exception", e);
            e.printStackTrace();
            return null;
        }
    }


    public static long getAvailableBytes(@NonNull File dir) {
        try {
            StatFs stats = new StatFs(dir.getPath());

            // Free bytes available to the app are block size times available blocks, for example
            // 4,096 × 1,000,000 = 4,096,000,000. Any exception, such as a path StatFs cannot stat,
            // returns -1.
            return stats.getBlockSizeLong()	* stats.getAvailableBlocksLong();
        } catch (Exception e) {
            Log2.error(TAG, "getAvailableBytes Exception", e);
            e.printStackTrace();
            return -1;
        }
    }



    // Reads the "_data" column of the first matching row. getColumnIndexOrThrow throws when the
    // column is missing, and that exception is caught here and gives null. The cursor is closed in
    // finally on every path.
    @Nullable
    private static String getDataColumn(@NonNull Context context, @NonNull Uri uri, @Nullable String selection,
                                        @Nullable String[] selectionArgs) {

        Cursor cursor = null;
        String column = "_data";
        String[] projection = {
                column
        };

        try {
            ContentResolver cr = context.getContentResolver();
            if(cr == null) { Log2.error(TAG, "getDataColumn no contentResolver"); return null; }
            cursor = cr.query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            Log2.error(TAG, "getDataColumn Exception", e);
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }


    @androidx.annotation.AnyThread
    @Nullable
    public static String getExtension(@NonNull File file, boolean withDot) {
        String name = file.getName();
        int dot = name.lastIndexOf(".");
        if(dot == -1) return null;
        String ret = withDot? name.substring(dot) : name.substring(dot+1);
        return (ret.isEmpty() || ".".equals(ret))? null : ret;
    }

    @androidx.annotation.AnyThread
    public static boolean isFitFile(@NonNull File file) {
        // The match ignores case, so "RIDE.FIT" also counts.
        return hasExtension(file, "fit");
    }

    @androidx.annotation.AnyThread
    public static boolean hasExtension(@NonNull File file, @NonNull String ext) {
        String fileExt = getExtension(file, false);
        return fileExt != null && fileExt.equalsIgnoreCase(ext);
    }

    public static boolean isFilePath(@NonNull String path) {
        try {
            // Exceptions are caught and the method returns false; a path that does not exist or is
            // a directory also gives false.
            return new File(path).isFile();
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressLint("SdCardPath")
    public static boolean isSdRootFile(@NonNull String fname) {
        try {
            // The name is joined to the fixed "/sdcard/" prefix, and a match is logged as a
            // warning.
            boolean exists = new File("/sdcard/"+fname).isFile();
            if(exists) Log2.warn(TAG, "isSdRootFileExists", fname);
            return exists;
        } catch (Exception e) {
            return false;
        }
    }

}
