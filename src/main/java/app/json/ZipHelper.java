/*
 * Decompresses GZIP files, reads the uncompressed size stored in a GZIP trailer, extracts ZIP
 * archives into a directory, and builds ZIP archives from file lists or from folder trees. The
 * blocking methods do the work on the calling thread. Each *Async variant wraps one of them in a
 * TimedAsyncTask and reports through ZipCallback with the output File, or null on failure.
 * zipFolderFiltered hands directories to the recursive zipSubFolder, which names each entry by
 * cutting a fixed-length prefix from the file path. Caught I/O failures are logged through Log2
 * and turned into false, null, 0 or -1 return values.
 */
package app.json;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.env.ThreadChecker;
import app.log.Log2;
import app.util.TimedAsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

    @NonNull
    private static final String TAG = "ZipHelper";

    /**
     * Decompresses inputFile's GZIP stream into outputFile, creating outputFile's parent
     * directories first, and returns true only when the whole stream was copied. On any exception
     * the partly written outputFile is deleted, so callers don't see a truncated result; a failed
     * delete is only logged. An outputFile with no parent path is rejected up front.
     */
    public static boolean expandGzipFile(@NonNull File inputFile, @NonNull File outputFile) {
        File parentDir = outputFile.getParentFile();
        if (parentDir == null) {
            Log2.error(TAG, "expandGZIPFile getParentFile FAILED", outputFile);
            return false;
        }
        // mkdirs returns false when the directory already exists, so the isDirectory check keeps
        // an existing parent from counting as a failure.
        if (!parentDir.mkdirs() && !parentDir.isDirectory()) {
            Log2.error(TAG, "expandGZIPFile mkdirs FAILED", parentDir);
            return false;
        }

        boolean succeeded;
        FileInputStream fileInputStream = null;
        GZIPInputStream gzipStream = null;
        FileOutputStream outputStream = null;
        try {
            fileInputStream = new FileInputStream(inputFile);
            gzipStream = new GZIPInputStream(fileInputStream);
            outputStream = new FileOutputStream(outputFile);
            byte[] bytes = new byte[0x2000];
            int bytesRead;
            while ((bytesRead = gzipStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, bytesRead);
            }
            succeeded = true;
        }
        catch (Exception e) {
            Log2.error(TAG, "expandGZIPFile Exception", e);
            succeeded = false;
        }
        finally {
            // Closing in finally releases the streams on both paths, and it closes the output
            // before the delete below runs.
            FileUtils.closeQuietly(gzipStream);
            FileUtils.closeQuietly(fileInputStream);
            FileUtils.closeQuietly(outputStream);
        }

        if (succeeded) {
            return true;
        }
        if (outputFile.exists() && !outputFile.delete()) {
            Log2.error(TAG, "expandGZIPFile delete FAILED", outputFile);
        }
        return false;
    }

    /**
     * Returns the size from the trailer without decompressing anything, or 0 when the file can't
     * be opened or read. A file shorter than four bytes makes the seek offset negative, which
     * throws and also yields 0.
     */
    public static long getGzipFileSize(File gzipFile) {
        // The last four bytes of a GZIP file hold the uncompressed size modulo 2^32, little-endian.
        long fileSize = 0;
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(gzipFile, "r");
            randomAccessFile.seek(randomAccessFile.length() - 4);
            int b4 = randomAccessFile.read();
            int b3 = randomAccessFile.read();
            int b2 = randomAccessFile.read();
            int b1 = randomAccessFile.read();
            // Bytes arrive least significant first, so b1 is the top byte. Example: trailer bytes
            // 10 27 00 00 (hex) give b4=0x10 and b3=0x27, so the size is 0x2710, which is 10000.
            fileSize = ((long) b1 << 24) | (b2 << 16) + (b3 << 8) + b4;
            randomAccessFile.close();
        } catch (Exception e) {
            Log2.error(TAG, "getGZIPFileSize Exception", e);
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (Exception e) {
                    Log2.error(TAG, "getGZIPFileSize Exception", e);
                }
            }
        }
        return fileSize;
    }

    /**
     * Returns the text after the last "/". For example, "a/b/c.txt" gives "c.txt". String.split
     * drops trailing empty strings, so "a/b/" gives "b".
     */
    private static String lastSegment(@NonNull String path) {
        String[] split = path.split("/");
        return split[split.length - 1];
    }

    /**
     * Extracts into a sibling directory named after the archive: "/data/logs.zip" becomes
     * "/data/logs_unzip", while a name not ending in ".zip" just gets "_unzip" appended, as in
     * "/data/logs.bin_unzip". Returns null if the archive is missing or that path is an existing
     * regular file; otherwise returns the result of the two-argument overload.
     */
    @Nullable
    public static File unzipFile(@NonNull File zipFile) {
        if (!zipFile.exists()) {
            Log2.error(TAG, "unzipFile input file doesn't exist", zipFile);
            return null;
        }
        String dirPath = zipFile.getAbsolutePath().replaceAll("\\.zip$", "") + "_unzip";
        File destDir = new File(dirPath);
        if (destDir.isFile()) {
            Log2.error(TAG, "unzipFile output directory already exists as a file");
            return null;
        }
        return unzipFile(zipFile, destDir);
    }

    /**
     * Extracts the entries of zipFile under destDir and returns destDir, or null when the archive
     * is missing or an IOException occurs. Everything already in destDir is deleted first, so
     * destDir must not be a directory holding other data. A failed mkdirs is only logged.
     */
    @WorkerThread
    @Nullable
    public static File unzipFile(@NonNull File zipFile, @NonNull File destDir) {
        ThreadChecker.assertNotOnMainThread();
        // start from an empty output directory
        FileUtils.deleteFolder(destDir);
        if (!destDir.mkdirs()) {
            Log2.error(TAG, "unzipFile mkdirs FAILED", destDir);
        }

        // The archive is checked only after destDir has been recreated, so the new empty directory
        // is removed again before returning null.
        if (!zipFile.exists()) {
            Log2.error(TAG, "unzipFile input file doesn't exist", zipFile);
            if (!destDir.delete()) {
                Log2.error(TAG, "unzipFile delete FAILED", destDir);
            }
            return null;
        }

        ZipInputStream zipInStream = null;
        try {
            // Entry paths are built by plain concatenation, but the containment test compares
            // canonical paths. The trailing separator stops a sibling such as "out2" from passing
            // as inside "out". Example: with destDir "/d/out", the entry "../x.txt" canonicalizes
            // to "/d/x.txt", fails the prefix test and is skipped.
            String destDirPath = destDir.getAbsolutePath() + "/";
            String destDirCanonicalPath = destDir.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[1024];
            zipInStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            ZipEntry entry;
            while ((entry = zipInStream.getNextEntry()) != null) {
                String newFilePath = destDirPath + entry.getName();
                File newFile = new File(newFilePath);
                // skip entries that would be written outside the output directory
                if (!newFile.getCanonicalPath().startsWith(destDirCanonicalPath)) {
                    Log2.error(TAG, "unzipFile entry outside output directory", entry.getName());
                    continue;
                }
                // A directory entry only creates its folder. The parent-creation step below also
                // covers archives that list files without listing their directory entries.
                if (entry.isDirectory()) {
                    if (!newFile.mkdirs()) {
                        Log2.error(TAG, "unzipFile mkdirs FAILED", newFile);
                    }
                    continue;
                }
                File newFileParentDir = newFile.getParentFile();
                if ((newFileParentDir != null) &&
                        !newFileParentDir.isDirectory() &&
                        !newFileParentDir.mkdirs()) {
                    Log2.error(TAG, "unzipFile mkdirs FAILED", newFileParentDir);
                }
                FileOutputStream newFileOutStream = new FileOutputStream(newFilePath);
                try {
                    int len;
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // archive, so this loop copies exactly one entry's data.
                    while ((len = zipInStream.read(buffer)) != -1) {
                        newFileOutStream.write(buffer, 0, len);
                    }
                } finally {
                    try {
                        newFileOutStream.close();
                    } catch (IOException e) {
                        Log2.error(TAG, "unzipFile IOException (close newFileOutStream)", e.getMessage());
                        e.printStackTrace();
                    }
                }

                zipInStream.closeEntry();
            }
            // no exceptions, unzipFile succeeded
            return destDir;
        } catch (IOException e) {
            e.printStackTrace();
            if (!destDir.delete()) {
                Log2.error(TAG, "unzipFile delete FAILED", destDir);
            }
        } finally {
            if (zipInStream != null) {
                try {
                    zipInStream.close();
                } catch (IOException e) {
                    Log2.error(TAG, "unzipFile IOException (close zipInStream)", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Receives the outcome of an async operation: the resulting file or directory on success, or
     * null on failure.
     */
    public interface ZipCallback {
        void onResult(@Nullable File destination);
    }

    /**
     * Runs the two-argument unzipFile in a TimedAsyncTask and passes its result, destDir or null,
     * straight to callback. The cancelled flag is not consulted.
     */
    public static void unzipFileAsync(@NonNull final File zipFile,
                                      @NonNull final File destDir,
                                      @NonNull final ZipCallback callback) {
        Log2.verbose(TAG, "unzipFile", zipFile, destDir);
        new TimedAsyncTask<Void, Void, File>(TAG, "unzipFile") {

            @Override
            @WorkerThread
            @Nullable
            protected File onBackground(@NonNull Void[] params) {
                return unzipFile(zipFile, destDir);
            }

            @Override
            protected void onComplete(@Nullable File result, boolean cancelled) {
                callback.onResult(result);
            }

        }.start();
    }

    /**
     * Runs zipFiles in the background and maps true to zipFile, and false or null to null.
     * callback may be null; the archive is then still written, but nothing is notified.
     */
    @SuppressLint("StaticFieldLeak")
    public static void zipFilesAsync(@NonNull final Collection<File> files,
                                     @NonNull final File zipFile,
                                     @Nullable final ZipCallback callback) {
        Log2.verbose(TAG, "zipFiles", files.size(), zipFile);
        new TimedAsyncTask<Void, Void, Boolean>(TAG, "zipFiles") {

            @Override
            @WorkerThread
            @NonNull
            protected Boolean onBackground(@NonNull Void[] params) {
                return zipFiles(files, zipFile);
            }

            @Override
            protected void onComplete(@Nullable Boolean succeeded, boolean cancelled) {
                if (callback != null) {
                    if ((succeeded != null) && succeeded) {
                        callback.onResult(zipFile);
                    } else {
                        callback.onResult(null);
                    }
                }
            }

        }.start();
    }

    /**
     * Works like zipFilesAsync but takes an array and calls zipFilesArray directly.
     */
    @SuppressLint("StaticFieldLeak")
    public static void zipFilesArrayAsync(@NonNull final File[] files,
                                          @NonNull final File zipFile,
                                          @Nullable final ZipCallback callback) {
        Log2.verbose(TAG, "zipFiles", files.length, zipFile);
        new TimedAsyncTask<Void, Void, Boolean>(TAG, "zipFiles") {

            @Override
            @WorkerThread
            @NonNull
            protected Boolean onBackground(@NonNull Void[] params) {
                return zipFilesArray(files, zipFile);
            }

            @Override
            protected void onComplete(@Nullable Boolean succeeded, boolean cancelled) {
                if (callback != null) {
                    if ((succeeded != null) && succeeded) {
                        callback.onResult(zipFile);
                    } else {
                        callback.onResult(null);
                    }
                }
            }

        }.start();
    }

    /**
     * Copies the collection into an array and delegates, so entry order follows the collection's
     * iteration order.
     */
    public static boolean zipFiles(@NonNull final Collection<File> files, @NonNull final File zipFile) {
        File[] fileArray = files.toArray(new File[0]);
        return zipFilesArray(fileArray, zipFile);
    }

    /**
     * Writes each file as one entry named by its bare file name, so folder structure is dropped,
     * and returns true once all files are written. An empty array yields an archive with no
     * entries. Two inputs with the same name from different folders give duplicate entry names,
     * which ZipOutputStream rejects with a ZipException, so the method returns false. Any
     * IOException, including a missing input, returns false and leaves the partly written zipFile
     * in place.
     */
    public static boolean zipFilesArray(@NonNull final File[] fileArray, @NonNull final File zipFile) {
        ZipOutputStream zos = null;

        try {
            FileOutputStream fos = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(fos);

            Log2.info(TAG, "zipFiles zipping", fileArray.length, "files");
            for (File fileToZip : fileArray) {
                Log2.info(TAG, "zipFiles zipping", fileToZip);
                byte[] buffer = new byte[1024];
                FileInputStream fis = new FileInputStream(fileToZip);
                try {
                    zos.putNextEntry(new ZipEntry(fileToZip.getName()));

                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }

                    zos.closeEntry();
                } finally {
                    fis.close();
                }
                Log2.info(TAG, "zipFiles zip done", fileToZip);
            }
        } catch (IOException ioe) {
            Log2.error(TAG, "zipFiles IOException", ioe.getMessage());
            ioe.printStackTrace();
            return false;
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException ioe) {
                    Log2.error(TAG, "zipFiles IOException closing zos", ioe.getMessage());
                    ioe.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Returns -1 on failure, 1 when srcFolder is a plain file (stored under its last path
     * segment), and otherwise the number of files zipSubFolder wrote. That count is 0 for an empty
     * or fully filtered folder. destZipFile is created or truncated before the source is
     * inspected, so a file exists there even after a failure.
     */
    @WorkerThread
    public static int zipFolderFiltered(@NonNull final File srcFolder,
                                        @NonNull final File destZipFile,
                                        @Nullable final FileFilter fileFilter,
                                        final boolean includeParentFolderInZip) {
        ThreadChecker.assertNotOnMainThread();
        int retc = -1;
        String srcPath  = srcFolder.getPath();
        String destPath = destZipFile.getPath();
        FileOutputStream dest = null;
        ZipOutputStream out = null;

        try {
            dest = new FileOutputStream(destPath);
            out = new ZipOutputStream(new BufferedOutputStream(dest));

            if (!srcFolder.isDirectory()) {
                byte data[] = new byte[0x0800];
                FileInputStream fi = new FileInputStream(srcPath);
                BufferedInputStream origin = new BufferedInputStream(fi, data.length);
                try {
                    ZipEntry entry = new ZipEntry(lastSegment(srcPath));
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, data.length)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
                retc = 1;
            }
            else {
                // This is how many leading characters are cut from each file path to form its
                // entry name. Example with srcFolder "/a/b/logs": including the parent cuts "/a/b"
                // (4 chars), so "/a/b/logs/x.txt" becomes "logs/x.txt"; excluding it cuts
                // "/a/b/logs" (9 chars), giving "x.txt".
                int folderNameInResultLength;
                if (includeParentFolderInZip) {
                    // Include the top-level folder in the zip.
                    String parentPath = srcFolder.getParent();
                    if (parentPath == null) {
                        Log2.error(TAG, "zipFolder getParent FAILED for", srcFolder);
                        return -1;
                    }
                    folderNameInResultLength = parentPath.length();
                }
                else {
                    // Do not include the top-level folder in the zip, only its contents.
                    folderNameInResultLength = srcPath.length();
                }
                int numFilesZipped = zipSubFolder(out, srcFolder, fileFilter, folderNameInResultLength);

                retc = numFilesZipped;
            }

            // Closing inside the try writes the archive's central directory, so an error there is
            // caught and turns the result into -1. The quiet closes in finally cover the
            // early-return and exception paths.
            out.close();
        } catch (Exception e) {
            Log2.error(TAG, "zipFolder Exception", e);
            e.printStackTrace();
            retc = -1;
        } finally {
            FileUtils.closeQuietly(out);
            FileUtils.closeQuietly(dest);
        }

        return retc;
    }

    /**
     * Unfiltered form of zipFolderFiltered, with the same return codes.
     */
    public static int zipFolder(@NonNull final File srcFolder,
                                @NonNull final File destZipFile,
                                final boolean includeParentFolderInZip) {
        return zipFolderFiltered(srcFolder, destZipFile, null, includeParentFolderInZip);
    }

    /**
     * Runs zipFolderFiltered in the background. Only a count above 0 counts as success, so an
     * empty or fully filtered folder reports null even though destZipFile was written.
     */
    public static void zipFolderAsync(@NonNull final File srcFolder,
                                      @NonNull final File destZipFile,
                                      @Nullable final FileFilter fileFilter,
                                      final boolean includeParentFolderInZip,
                                      @NonNull final ZipCallback callback) {
        Log2.verbose(TAG, "zipFolder", srcFolder, destZipFile);
        new TimedAsyncTask<Void, Void, Integer>(TAG, "zipFolder") {

            @Override
            @WorkerThread
            @NonNull
            protected Integer onBackground(@NonNull Void[] params) {
                return zipFolderFiltered(srcFolder, destZipFile, fileFilter, includeParentFolderInZip);
            }

            @Override
            protected void onComplete(@Nullable Integer numZipped, boolean cancelled) {
                boolean succeeded = (numZipped != null) && (numZipped > 0);
                if (succeeded) {
                    callback.onResult(destZipFile);
                } else {
                    callback.onResult(null);
                }
            }

        }.start();
    }

    /**
     * Adds each file below folder to the stream, recursing into subdirectories, and returns how
     * many files were written. fileFilter is applied at every level to directories as well as
     * files, so the method does not descend into a directory the filter rejects. Empty directories
     * produce no entries, and a folder that can't be listed counts as 0.
     */
    private static int zipSubFolder(@NonNull ZipOutputStream zipOutputStream,
                                    @NonNull File                 folder,
                                    @Nullable FileFilter          fileFilter,
                                    int                           basePathLength) throws IOException {
        Log2.verbose(TAG, "zipSubFolder zipping folder", folder);

        File[] files = (fileFilter != null) ? folder.listFiles(fileFilter) : folder.listFiles();
        if (files == null) {
            Log2.verbose(TAG, "zipSubFolder listFiles() returned null", folder);
            return 0;
        }

        int numFilesZipped = 0;
        byte data[] = new byte[0x0800];
        for (File file : files) {
            if (file.isDirectory()) {
                numFilesZipped += zipSubFolder(zipOutputStream, file, fileFilter, basePathLength);
            }
            else {
                Log2.verbose(TAG, "zipSubFolder zipping file", file);
                String filePath = file.getPath();
                // The entry name is the path with its first basePathLength characters cut and one
                // leading "/" removed. Every recursive call shares the same basePathLength, so
                // nested files keep their relative folders.
                String zipEntryName = filePath.substring(basePathLength).replaceAll("^/", "");
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(filePath);
                } catch (Exception e) {
                    Log2.error(TAG, "zipSubFolder Exception", e);
                }
                // A file that fails to open is logged, skipped and not counted, so the rest of the
                // folder is still zipped.
                if (fileInputStream != null) {
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, data.length);
                    try {
                        ZipEntry zipEntry = new ZipEntry(zipEntryName);
                        // putNextEntry closes the previous active entry, so no closeEntry call is
                        // needed between files. The last entry is closed when the caller closes
                        // the stream.
                        zipOutputStream.putNextEntry(zipEntry);
                        int count;
                        while ((count = bufferedInputStream.read(data, 0, data.length)) != -1) {
                            zipOutputStream.write(data, 0, count);
                        }
                    } finally {
                        bufferedInputStream.close();
                    }
                    numFilesZipped++;
                }
            }
        }

        Log2.verbose(TAG, "zipSubFolder folder complete", folder);
        return numFilesZipped;
    }
}
