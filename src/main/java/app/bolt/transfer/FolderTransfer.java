/*
 * Bundles a transfer direction, a FileQuery and a folder into a description whose fields cannot be
 * reassigned, with the direction fixed by the factory chosen. The query is kept by reference and
 * not copied, so later setter calls on the caller's FileQuery show through getQuery.
 */
package app.bolt.transfer;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Defines a folder transfer with the Bolt.
 */
@SuppressWarnings("WeakerAccess")
public class FolderTransfer {

    @NonNull
    private final FileTransfer.TransferType type;

    /** Query selecting the files of the source folder */
    @NonNull
    private final FileQuery query;

    @NonNull
    private final File folder;

    private FolderTransfer(@NonNull FileTransfer.TransferType  type,
                           @NonNull FileQuery source,
                           @NonNull File folder) {
        // Only the reference is stored; the query still belongs to the caller and can still
        // change.
        this.query = source;
        this.type = type;
        this.folder = folder;
    }

    @SuppressWarnings("unused")
    public static FolderTransfer pull(@NonNull FileQuery query, @NonNull File localFolder) {
        return new FolderTransfer(FileTransfer.TransferType.PULL, query, localFolder);
    }

    public static FolderTransfer pullDelta(@NonNull FileQuery query, @NonNull File localFolder) {
        return new FolderTransfer(FileTransfer.TransferType.PULL_DELTA, query, localFolder);
    }

    @SuppressWarnings("unused")
    public static FolderTransfer push(@NonNull FileQuery query, @NonNull File localFolder) {
        return new FolderTransfer(FileTransfer.TransferType.PUSH, query, localFolder);
    }

    public static FolderTransfer pushDelta(@NonNull FileQuery query, @NonNull File localFolder) {
        return new FolderTransfer(FileTransfer.TransferType.PUSH_DELTA, query, localFolder);
    }

    public static FolderTransfer twoWayMd5(@NonNull FileQuery query, @NonNull File localFolder) {
        // withMd5 changes the passed query itself and returns it, so the caller's query also gains
        // the MD5 flag and its entries carry an MD5 for the md5 comparison this type relies on.
        return new FolderTransfer(FileTransfer.TransferType.TWO_WAY_MD5, query.withMd5(), localFolder);
    }

    /** The folder */
    @NonNull
    public File getFolder() {
        return folder;
    }

    /** Query selecting the files of the source folder. */
    @NonNull
    public FileQuery getQuery() {
        return query;
    }

    /** Type of the transfer. */
    @NonNull
    public FileTransfer.TransferType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Embeds the full query text but only the folder's last name element.
        return "BoltFolderTransfer [" + type + " src=" + query + " dst=" + folder.getName() + "]";
    }
}
