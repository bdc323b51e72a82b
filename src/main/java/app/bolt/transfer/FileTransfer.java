package app.bolt.transfer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Objects;

/**
 * Defines a file transfer with the Bolt.
 */
@SuppressWarnings("unused")
public class FileTransfer {

    @NonNull
    private final TransferType type;

    @Nullable
    private final File localFile;

    /**
     * For PUSH and PUSH_DELTA this holds the remote folder rather than a file. For DELETE it is
     * the file to delete.
     */
    @NonNull
    private final File remoteFile;

    private FileTransfer(@NonNull TransferType type,
                         @Nullable File localFile,
                         @NonNull File remoteFile) {
        this.type = type;
        this.localFile = localFile;
        this.remoteFile = remoteFile;
    }

    @NonNull
    public static FileTransfer delete(@NonNull File fileOnBolt) {
        // DELETE has no local side, so localFile stays null.
        return new FileTransfer(TransferType.DELETE, null, fileOnBolt);
    }

    @NonNull
    public static FileTransfer pull(@NonNull File remoteFile, @NonNull File localFolder) {
        // Keeps the remote name, e.g. remote /rides/a.fit pulled into /sdcard/x gives
        // /sdcard/x/a.fit.
        File localFile = new File(localFolder, remoteFile.getName());
        return new FileTransfer(TransferType.PULL, localFile, remoteFile);
    }

    @NonNull
    public static FileTransfer pullDelta(@NonNull File remoteFile, @NonNull File localFolder) {
        File localFile = new File(localFolder, remoteFile.getName());
        return new FileTransfer(TransferType.PULL_DELTA, localFile, remoteFile);
    }

    @NonNull
    public static FileTransfer push(@NonNull File localFile, @NonNull File remoteFolder) {
        return new FileTransfer(TransferType.PUSH, localFile, remoteFolder);
    }

    @NonNull
    public static FileTransfer pushDelta(@NonNull File localFile, @NonNull File remoteFolder) {
        return new FileTransfer(TransferType.PUSH_DELTA, localFile, remoteFolder);
    }

    /** @return the type of the transfer. */
    @NonNull
    public TransferType getTransferType() {
        return type;
    }

    /** @return the local file, can be null for BoltFileTransfer.TransferType.DELETE. */
    @Nullable
    public File getLocalFile() {
        return localFile;
    }

    /** @return the size of the local file in bytes (0 if it is not a file). */
    public long getLocalSize() {
        // Returns 0 for DELETE, for folders and for missing files, so 0 does not tell an empty
        // file from an absent one.
        File localFile = getLocalFile();
        long size;
        if        ((localFile != null) && localFile.isFile()) {
            size = localFile.length();
        } else {
            size = 0;
        }
        return size;
    }

    /** @return the remote file on the Bolt, if DELETE then this is the deleted file. */
    @NonNull
    public String getRemotePath() {
        return remoteFile.getPath();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes, so a subclass instance never equals a FileTransfer.
        if ((o == null) || !FileTransfer.class.equals(o.getClass())) {
            return false;
        }
        FileTransfer that = (FileTransfer) o;

        if (type != that.type) {
            return false;
        }
        if (!Objects.equals(localFile, that.localFile)) {
            return false;
        }
        return remoteFile.equals(that.remoteFile);
    }

    /** @return the type of the transfer. */
    @NonNull
    public TransferType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals. A null localFile contributes 0.
        int result = type.hashCode();
        result = 31 * result + (localFile != null ? localFile.hashCode() : 0);
        result = 31 * result + remoteFile.hashCode();
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "BoltFileTransfer [" + type + " local=" + ((localFile != null) ? localFile.getName() : "null") + " remote=" + remoteFile.getName() + ']';
    }

    /** Defines the direction of the transfer. */
    public enum TransferType {
        PULL,       // remote -> local
        PULL_DELTA,  // remote -> local with delta
        PUSH,       // local -> remote
        PUSH_DELTA, // local -> remote with delta
        /**
         * No FileTransfer factory creates this type; FolderTransfer.twoWayMd5 does.
         */
        TWO_WAY_MD5, // both ways, compared by md5
        DELETE      // just delete the file on the Bolt
    }
}
