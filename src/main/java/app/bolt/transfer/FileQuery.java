/*
 * Holds criteria for picking files and folders under a base path and tests them against the local
 * file system. The setters change this instance and return it so calls can be chained, while
 * rebase copies every criterion onto a new query with another base path. querySync walks the base
 * folder to the set depth, runs each visited entry through matches and turns each hit into an
 * entry that carries an MD5 or CRC32 when those flags are set. queryAsync runs the same walk on a
 * background task and hands the listener the list.
 */
package app.bolt.transfer;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.json.FileUtils;
import app.log.Log2;
import app.units.TimeInstant;
import app.util.TimedAsyncTask;

import bfile.codec.GetInfosCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Matching criteria to test for set of files. The only mandatory criteria
 * is the basePath of the files being considered.
 * <p>
 * To use: <code>FileQuery.forFiles(basePath);</code><br>
 * followed by: <code>.set<i>Xxx</i>(<i>xxx</i>);</code>
 *
 * <i>Xxx</i> is one of: MatchName, ContainsText or Regex
 */
public class FileQuery {

    @NonNull
    private static final String TAG = "BoltFileQuery";

    // Mandatory Criteria

    @NonNull
    private final String  basePath;     // directory to be considered

    private final boolean includeFiles;

    private final boolean includeFolders;

    /**
     * Starts at 1 and setDepth only accepts 1 to 255, so the walk always goes at least one level
     * deep.
     */
    private int        depth = 1;       // depth of the folder walk

    // Optional Criteria
    @Nullable
    private String matchName;           // exact name

    @Nullable
    private String containsText;

    @Nullable
    private String regex;

    /**
     * Compared against File.lastModified in epoch milliseconds; null turns the time filter off.
     */
    @Nullable
    private TimeInstant reference;      // only files modified at or after this time

    /**
     * md5 and crc32 are passed to FileInfoImpl.fromFile for each hit, while zip is not read by
     * matches or querySync in this class.
     */
    private boolean md5;
    private boolean zip;
    private boolean crc32;

    public FileQuery(@NonNull String basePath, boolean includeFiles, boolean includeFolders) {
        this.basePath = basePath;
        this.includeFiles = includeFiles;
        this.includeFolders = includeFolders;
    }

    @NonNull
    public static FileQuery forFiles(@NonNull String basePath) {
        // Files only; a query from here rejects every directory in matches before any name test
        // runs.
        return new FileQuery(basePath, true, false);
    }

    @NonNull
    public static FileQuery forFilesAndFolders(@NonNull String basePath) {
        return new FileQuery(basePath, true, true);
    }

    @NonNull
    public static FileQuery forFolders(@NonNull String basePath) {
        return new FileQuery(basePath, false, true);
    }

    @NonNull
    public FileQuery setZip(boolean zip) {
        this.zip = zip;
        return this;
    }

    @NonNull
    public FileQuery setReference(TimeInstant reference) {
        this.reference = reference;
        return this;
    }

    @NonNull
    public FileQuery rebase(@NonNull String newBasePath) {
        // Returns a new instance and leaves this one unchanged, so a query for base /a with depth
        // 3 can be reused as /b with depth 3 and the same filters.
        FileQuery clone = new FileQuery(newBasePath, includeFiles, includeFolders);
        clone.depth = depth;
        clone.matchName = matchName;
        clone.containsText = containsText;
        clone.regex = regex;
        clone.md5 = md5;
        clone.zip = zip;
        clone.crc32 = crc32;
        clone.reference = reference;
        return clone;
    }

    @NonNull
    public String getBasePath() {
        return basePath;
    }

    public int getDepth() {
        return depth;
    }

    @Nullable
    public String getContainsText() {
        return containsText;
    }

    @Nullable
    public String getMatchName() {
        return matchName;
    }

    @Nullable
    public String getRegex() {
        return regex;
    }

    @Nullable
    public TimeInstant getReference() {
        return reference;
    }

    public boolean isIncludeFiles() {
        return includeFiles;
    }

    public boolean isIncludeFolders() {
        return includeFolders;
    }

    public boolean isCrc32() {
        return crc32;
    }

    public boolean isMd5() {
        return md5;
    }

    public boolean isZip() {
        return zip;
    }

    /**
     * Cheap type checks come before the string tests, and a path that does not exist is rejected
     * at once, so every later test only sees real entries.
     */
    public boolean matches(@NonNull File fse) {
        // filter out existence, expected type (file or dir), name matches, then the regex
        if (!fse.exists())
            return false;

        if (!includeFolders && fse.isDirectory())
            return false;

        if (!includeFiles && fse.isFile())
            return false;

        String fileName = fse.getName();

        // The name tests use only the last path element, and each non-null criterion must pass, so
        // matchName, containsText and regex together act as a logical AND.
        if ((matchName != null) && (!fileName.equals(matchName)))
            return false;

        if ((containsText != null) && (!fileName.contains(containsText)))
            return false;

        if ((regex != null) && (!fileName.matches(regex)))
            return false;

        // With a reference of 1000 ms, an entry modified at 999 ms is rejected and one modified at
        // exactly 1000 ms is kept.
        if ((reference != null) && (fse.lastModified() < reference.getEpochMillis()))
            return false;

        return true;
    }

    @NonNull
    public FileQuery setDepth(int depth) {
        // An out-of-range value is reported and ignored: setDepth(0) keeps the earlier depth and
        // still returns this, so a chain goes on.
        if ((depth < 1) || (depth > 255)) {
            Log2.reportAssertion(depth);
        } else {
            this.depth = depth;
        }
        return this;
    }

    @NonNull
    public FileQuery setContainsText(@Nullable String contains) {
        this.containsText = contains;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        // The reference time is not included in this text.
        return "BoltFileQuery [ base=" + basePath +
                (includeFiles ? " files" : " no-files") +
                (includeFolders ? " folders" : " no-folders") +
                (md5 ? " md5" : " no-md5") +
                (zip ? " zip" : " no-zip") +
                (crc32 ? " crc32" : " no-crc32") +
                " depth=" + depth +
                " match=" + matchName +
                " contains=" + containsText +
                " regex=" + regex +
                ']';
    }

    @NonNull
    public FileQuery setMatchName(@Nullable String matchName) {
        this.matchName = matchName;
        return this;
    }

    @NonNull
    public FileQuery setRegex(@Nullable String regex) {
        this.regex = regex;
        return this;
    }

    @SuppressWarnings("unused")
    @SuppressLint("StaticFieldLeak")
    public void queryAsync(@NonNull FileQueryListener listener) {
        new TimedAsyncTask<Void, Void, List<BoltFileTransferManager.RemoteFileEntry>>(TAG, "queryAsync") {

            @NonNull
            @Override
            protected List<BoltFileTransferManager.RemoteFileEntry> onBackground(@NonNull Void[] params) {
                return querySync();
            }

            @Override
            protected void onComplete(@Nullable List<BoltFileTransferManager.RemoteFileEntry> remoteFiles, boolean ok) {
                // A null result from the task is replaced by an empty list, so the listener never
                // has to handle null.
                listener.onComplete(remoteFiles != null ? remoteFiles : new ArrayList<BoltFileTransferManager.RemoteFileEntry>());
            }
        }.start();
    }

    /**
     * Synchronously walks the base folder and returns the matching entries.
     */
    @WorkerThread
    @NonNull
    public List<BoltFileTransferManager.RemoteFileEntry> querySync() {
        final List<BoltFileTransferManager.RemoteFileEntry> list = new ArrayList<>();

        File base = new File(basePath);
        // If the base path is missing or is a file, the error is logged and an empty list is
        // returned instead of throwing.
        if (base.isDirectory()) {
            FileUtils.walkFiles(base,depth, new FileUtils.FileVisitor() {
                @Override
                public void visitFile(@NonNull File fse) {
                    // Both visitor callbacks apply the same test; includeFiles and includeFolders
                    // inside matches decide which kinds end up in the list.
                    if (matches(fse))
                        list.add(GetInfosCodec.FileInfoImpl.fromFile(fse, md5, crc32));
                }

                @Override
                public void visitDirectory(@NonNull File fse) {
                    if (matches(fse))
                        list.add(GetInfosCodec.FileInfoImpl.fromFile(fse, md5, crc32));
                }
            });
        } else {
            Log2.error(TAG, "querySync baseFolderPath is not a folder", basePath);
        }

        return list;
    }

    @NonNull
    public FileQuery withCrc32() {
        // No method here turns crc32 or md5 back off, apart from building a new query.
        crc32 = true;
        return this;
    }

    @NonNull
    public FileQuery withMd5() {
        md5 = true;
        return this;
    }

    public interface FileQueryListener {
        void onComplete(@NonNull List<BoltFileTransferManager.RemoteFileEntry> remoteFiles);
    }
}
