package app.bolt.transfer;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.TimeInstant;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;

/**
 * Sends and retrieves files from the Bolt.
 */
public interface BoltFileTransferManager {

    /** Add a {@link TransferListener}. */
    void addListener(@NonNull TransferListener listener);

    /** Remove a {@link TransferListener}. */
    void removeListener(@NonNull TransferListener listener);

    /** Queue a {@link FileTransfer}. */
    void queueTransfer(@NonNull String dest, @NonNull FileTransfer fileTransfer);

    /**
     * Queue a {@link FolderTransfer}.
     *
     * @return false when the request could not be sent
     */
    boolean registerFolderTransfer(@NonNull String dest, @NonNull FolderTransfer folderTransfer);

    /**
     * Ask the device for the entries matching the query. The answer arrives in onQueryComplete.
     *
     * @return false when the request could not be sent
     */
    boolean startQuery(@NonNull String dest, @NonNull FileQuery query);

    /** Cancel all transfers and clear the pending queue. */
    void clearTransfers();

    /**
     * Cancel the transfers of this folder. FolderTransfer does not override equals, so matching
     * against a queued folder transfer can only be by identity.
     */
    void cancelFolderTransfer(@NonNull FolderTransfer folderTransfer);

    /** Listener for {@link FileQuery} and {@link FileTransfer}. */
    interface TransferListener {

        /**
         * files is null when the query failed, so listeners must check it before iterating.
         */
        void onQueryComplete(@NonNull String dest, @NonNull FileQuery query, @Nullable Collection<RemoteFileEntry> files);

        /** Entries of the query are arriving. */
        void onQueryCancelled(@NonNull String dest, @NonNull FileQuery query);

        /**
         * source is nullable, so a file transfer may be reported with no parent folder transfer.
         * status is a {@link TransferStatus}.
         */
        void onTransferComplete(@NonNull String dest, @NonNull FileTransfer file, @Nullable FolderTransfer source, int status);

        void onTransferProgress(@NonNull String dest, @NonNull FileTransfer file, @Nullable FolderTransfer source, int percentComplete);

        /** The folder transfer has ended. */
        void onFolderTransferCancelled(@NonNull String dest, @NonNull FolderTransfer source);

        /**
         * Reports progress for the folder transfer as a whole, while onTransferProgress also
         * names the file.
         */
        void onFolderTransferProgress(@NonNull String dest, @NonNull FolderTransfer source, int percentComplete);
    }

    /** Status of operations on a file on the Bolt. */
    class FileOpStatus {

        /** Operation was successfully completed. */
        public static final int COMPLETE   = 0;

        /** Operation was cancelled prior to completion. */
        public static final int CANCELLED  = 1;

        /** File read failed. */
        public static final int FILE_READ_ERROR = 2;

        /** Convert to string. */
        @NonNull
        public static String describe(@FileOpStatusDef int status) {
            // The IntDef has source retention, so only lint checks callers. Any other int reaches
            // the default branch, which reports it and returns "ERR" instead of throwing.
            switch (status) {
                case COMPLETE:
                    return "COMPLETE";
                case CANCELLED:
                    return "CANCELLED";
                case FILE_READ_ERROR:
                    return "FILE_READ_ERROR";
                default:
                    Log2.reportAssertion(status);
                    return "ERR";
            }
        }

        /** IntDef for {@link FileOpStatus} states. */
        @SuppressWarnings("unused")
        @IntDef(value = {FILE_READ_ERROR,
                CANCELLED,
                COMPLETE,
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface FileOpStatusDef {
        }
    }

    /** Status of transfers to and from the Bolt. */
    class TransferStatus {

        /** Catch all error */
        public static final int FAILED = 0;

        /** Cancelled before complete. */
        public static final int CANCELLED = 1;

        /** Failure sending data to either end. */
        public static final int COMMS_FAIL = 2;

        /** Complete successfully. */
        public static final int SUCCESS = 3;

        /** File already transferred. */
        public static final int ALREADY_TRANSFERRED = 4;

        /** Convert to string. */
        @NonNull
        public static String describe(@TransferStatusDef int status) {
            // Unknown values are reported but still described with their number, e.g. 7 gives
            // "UNKNOWN_7".
            switch (status) {
                case FAILED:
                    return "FAILED";
                case CANCELLED:
                    return "CANCELLED";
                case COMMS_FAIL:
                    return "COMMS_FAIL";
                case SUCCESS:
                    return "SUCCESS";
                case ALREADY_TRANSFERRED:
                    return "ALREADY_TRANSFERRED";
                default:
                    Log2.reportAssertion(status);
                    return "UNKNOWN_" + status;
            }
        }

        /** @return true if the status is SUCCESS or ALREADY_TRANSFERRED. */
        public static boolean isFinished(@TransferStatusDef int status) {
            // ALREADY_TRANSFERRED counts as finished, as SUCCESS does. FAILED, CANCELLED,
            // COMMS_FAIL and any unknown value give false.
            switch (status) {
                case SUCCESS:
                case ALREADY_TRANSFERRED:
                    return true;
                default:
                    return false;
            }
        }

        /** IntDef for {@link TransferStatus} states. */
        @SuppressWarnings("unused")
        @IntDef(value = {FAILED,
                CANCELLED,
                COMMS_FAIL,
                SUCCESS,
                ALREADY_TRANSFERRED,
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface TransferStatusDef {
        }
    }

    /**
     * Simple class for representing a file.
     */
    interface RemoteFileEntry {

        /** Path to this entry. */
        @NonNull
        String getPath();

        /** @return true if the path represents a file */
        boolean isFile();

        /** @return the size of the file in bytes */
        long getSize();

        /** @return the CRC of the file. Null if not available. */
        @Nullable
        Long getCrc();

        /** @return the MD5 of the file if possible, or null. */
        @Nullable
        String getMd5();

        /** @return File form of this entry */
        @NonNull
        File getFile();

        /** @return the time this entry was last updated */
        @NonNull
        TimeInstant getUpdateTime();
    }
}
