/*
 * Moves files between this app and a connected device over a control-point command channel:
 * single-file pushes, pulls, delta pushes and pulls, deletes, folder transfers and remote
 * file-info queries. Public calls queue TransferInfo records or send info requests, and
 * checkStartNextTransfer sends start requests so that at most one push, one pull and one delete
 * run at a time. processPacket routes each incoming packet by type to a response handler or to one
 * of two blob receivers, which write pulled data to disk or decode file lists. Outgoing push data
 * is paced by PushEncoder. Every record shared between these paths lives in one TransferState that
 * all of them lock, and results reach listeners through runnables posted to the handler.
 */
package app.bolt.share.device;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Pair;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ant.queue.DeviceFeatures;
import app.bolt.transfer.BoltFileTransferManager;
import app.bolt.transfer.BoltFileTransferManager.FileOpStatus;
import app.bolt.transfer.BoltFileTransferManager.RemoteFileEntry;
import app.bolt.transfer.BoltFileTransferManager.TransferListener;
import app.bolt.transfer.BoltFileTransferManager.TransferStatus;
import app.bolt.transfer.FileQuery;
import app.bolt.transfer.FileQuery.FileQueryListener;
import app.bolt.transfer.FileTransfer;
import app.bolt.transfer.FileTransfer.TransferType;
import app.bolt.transfer.FolderTransfer;
import app.codec.GzipCodec;
import app.device.api.Capability;
import app.device.helper.ControlPointCommandHelper;
import app.device.helper.ControlPointCommandHelper.ControlPointProvider;
import app.log.Log2;
import app.log.LogFormat;
import app.packet.Packet;
import app.transport.blob.Blob;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobResult;
import app.transport.blob.StdBlobRsp;
import app.util2.ByteCounter;
import app.util2.SafeList;
import app.util2.Throttle;
import bfile.codec.DataCodec.DataPacket;
import bfile.codec.DataCodec.DataRsp;
import bfile.codec.FileEncoder;
import bfile.codec.GetInfosCodec;
import bfile.codec.GetInfosCodec.GetInfosRsp;
import bfile.codec.InfosCodec;
import bfile.codec.InfosCodec.InfosPart;
import bfile.codec.MtuValidationCodec;
import bfile.codec.MtuValidationCodec.MtuValidationRsp;
import bfile.codec.StartTransferCodec;
import bfile.codec.StartTransferCodec.StartTransferRsp;
import bfile.codec.StartTransferCodec.TransferResult;
import bfile.codec.StopTransferPacket;
import bfile.codec.StopTransferPacket.StopTransferRsp;
import bfile.codec.UnknownOpCodeCodec.UnknownOpCodeRsp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every read or write of queued transfers, running slots, queries and folder records synchronizes
 * on state6. Start and info requests are also sent while holding it, so a reply handled on another
 * thread blocks until the record it looks up has been stored.
 */
public class BoltFileHelper extends ControlPointCommandHelper implements BoltFileTransferManager {
    @NonNull
    private static final String TAG6                   = "BFileHelper";

    /**
     * Every request id comes from nextSequence on this one counter, so queries, folder info
     * requests and file transfers all draw from a single sequence, and handlers look an id up in
     * each table in turn.
     */
    @NonNull
    private final ByteCounter              requestIds  = new ByteCounter();
    @NonNull
    private final TransferState            state6      = new TransferState();
    @NonNull
    private final CopyOnWriteArraySet<TransferListener> listeners  = new CopyOnWriteArraySet<>();

    public interface BoltFileHost extends ControlPointProvider {
        /**
         * Stores the packet size that the device reported in its MTU validation reply, or the
         * fallback size chosen when the device rejects the validation opcode.
         */
        void setMaxPacketSize(int value);

        /**
         * This class treats a positive result for true as a size already validated by the device,
         * and uses false to get the size to propose in the validation request.
         */
        int getMaxPacketSize(boolean validated);
    }

    /**
     * The host passed here is what getHelper returns, cast back to BoltFileHost, for packet sizes
     * and the command channel.
     */
    public BoltFileHelper(@NonNull BoltFileHost helper) {
        super(helper, 57398);
    }

    /**
     * Builds and sends the start request for one queued transfer, and returns false if any of its
     * packets failed to send. Callers hold the state6 lock and have already placed the record in
     * its running slot, so the reply's lookup by request id can find it.
     */
    private boolean sendStartTransfer(@NonNull String tag, @NonNull TransferInfo transferInfo) {
        tag += " sendStartTransfer";
        // The maximum packet size is passed to the encoder, which splits the request into as many
        // packets as it needs.
        final int channel = getMaxPacketSize();
        final int requestId = transferInfo.requestId;
        final FileTransfer request = transferInfo.transfer;
        final String path = request.getRemotePath();
        final TransferType ourType = request.getTransferType();
        final StartTransferCodec.TransferType theirType;
        long offset = 0;
        // Delta types are sent as the plain operation but start at the current local size. For
        // example, a PULL_DELTA whose local file is already 4096 bytes goes out as PULL with
        // offset 4096, and a plain PULL or PUSH uses offset 0.
        switch (ourType) {
            case PULL:
                theirType = StartTransferCodec.TransferType.PULL;
                break;
            case PULL_DELTA:
                offset = request.getLocalSize();
                theirType = StartTransferCodec.TransferType.PULL;
                break;
            case PUSH:
                theirType = StartTransferCodec.TransferType.PUSH;
                break;
            case PUSH_DELTA:
                offset = request.getLocalSize();
                theirType = StartTransferCodec.TransferType.PUSH;
                break;
            case DELETE:
                theirType = StartTransferCodec.TransferType.DELETE;
                break;
            // TWO_WAY_MD5 is never queued as a single file. It is reported and then falls through
            // to default, so it is sent as NONE.
            case TWO_WAY_MD5:
                Log2.reportAssertion("Unexpected transferType", ourType);
            default:
                theirType = StartTransferCodec.TransferType.NONE;
                break;
        }
        Log2.verbose(TAG6, tag, requestId, "offset=" + offset, "operation=" + theirType);
        final List<byte[]> packets = StartTransferCodec.encodeReq(transferInfo.requestId, path, offset, theirType, true, channel);
        boolean result = true;
        final int len = packets.size();
        // Compound &= still evaluates the call on its right side each time, so every packet is
        // attempted even after an earlier one fails. The third argument is requestId * 1000 + i:
        // for request 7 with three packets it is 7000, 7001 and 7002.
        for (int i = 0; i < len; i++) {
            result &= sendWriteCommandWithOffset(packets.get(i), 224, transferInfo.requestId * 1000 + i).isSuccess();
        }
        if (!result) {
            Log2.error(TAG6, tag, "executeWriteCommand FAILED");
        }
        return result;
    }

    //// Helper core methods - private

    private void checkStartMtuValidation() {
        // Asks the device to validate the packet size once per connection. It is skipped when the
        // host already holds a validated size, and the device's reply comes back as packet type
        // 326 and is handled by onBFileMtuValidationRsp.
        final BoltFileHost helper = getHelper();
        final int validatedMaxPacketSize = helper.getMaxPacketSize(true);
        if (validatedMaxPacketSize > 0) {
            Log2.verbose(TAG6, "checkStartMtuValidation already validated", validatedMaxPacketSize);
            return;
        }
        final int maxPacketSize = helper.getMaxPacketSize(false);
        final byte[] msg = MtuValidationCodec.encodeReq(maxPacketSize);
        final boolean result = sendWriteCommandDefault(msg, 325).isSuccess();
        Log2.verboseOrError(TAG6, result, "checkStartMtuValidation executeWriteCommand", maxPacketSize, LogFormat.okOrFailed(result));
    }

    /**
     * Fills each free slot (push, pull, delete) with the first queued transfer of that kind, in
     * queue order. A queued record is removed only after its start request was sent. If a send
     * fails, every transfer is ended with status 2 and no stop packets, and the method returns
     * without filling the remaining slots.
     */
    private void checkStartNextTransfer(@NonNull String tag) {
        tag += " checkStartNextTransfer";
        // The whole scan runs under the lock, so two concurrent callers cannot both fill the same
        // free slot.
        synchronized (state6) {
            if (state6.currentPush == null) {
                for (final Iterator<TransferInfo> it = state6.queued.iterator(); it.hasNext(); ) {
                    final TransferInfo transferInfo = it.next();
                    final TransferType dir = transferInfo.transfer.getTransferType();
                    if (dir == TransferType.PUSH || dir == TransferType.PUSH_DELTA) {
                        // The slot is set before sending so that a fast start response, which
                        // calls findTransferInfo under the same lock, sees this record as the
                        // current push.
                        state6.currentPush = transferInfo;
                        final boolean result = sendStartTransfer(tag, state6.currentPush);
                        Log2.verboseOrError(TAG6, result, tag, "sendStartTransfer", state6.currentPush, LogFormat.okOrFailed(result));
                        if (result) {
                            // Breaking right after the removal keeps the iterator from being used
                            // past a modification, and it limits the method to one new push per
                            // call.
                            it.remove();
                            break;
                        } else {
                            endAllFileTransfers(tag, false, 2);
                            return;
                        }
                    }
                }
            }
            // Pulls and pushes use separate slots, so one pull can run next to one push.
            // PULL_DELTA shares the pull slot with PULL.
            if (state6.currentPull == null) {
                for (final Iterator<TransferInfo> it = state6.queued.iterator(); it.hasNext(); ) {
                    final TransferInfo transferInfo = it.next();
                    final TransferType dir = transferInfo.transfer.getTransferType();
                    if (dir == TransferType.PULL || dir == TransferType.PULL_DELTA) {
                        state6.currentPull = transferInfo;
                        final boolean result = sendStartTransfer(tag, state6.currentPull);
                        Log2.verboseOrError(TAG6, result, tag, "sendStartTransfer", state6.currentPull, LogFormat.okOrFailed(result));
                        if (result) {
                            it.remove();
                            break;
                        } else {
                            endAllFileTransfers(tag, false, 2);
                            return;
                        }
                    }
                }
            }
            // Deletes have their own slot, so one delete can run next to a push and a pull.
            if (state6.currentDelete == null) {
                for (final Iterator<TransferInfo> it = state6.queued.iterator(); it.hasNext(); ) {
                    final TransferInfo transferInfo = it.next();
                    if (transferInfo.transfer.getTransferType() == TransferType.DELETE) {
                        state6.currentDelete = transferInfo;
                        final boolean result = sendStartTransfer(tag, state6.currentDelete);
                        Log2.verboseOrError(TAG6, result, tag, "sendStartTransfer", state6.currentDelete, LogFormat.okOrFailed(result));
                        if (result) {
                            it.remove();
                            break;
                        } else {
                            endAllFileTransfers(tag, false, 2);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends every running and queued transfer with the given result, for example on disconnect
     * (status 2, no stop) or when the caller clears transfers (status 1, stop packets sent).
     * Folder records and pending queries are left in their tables, and folder counters are not
     * advanced.
     */
    private void endAllFileTransfers(@NonNull String tag, final boolean sendStop, final int result) {
        tag += " endAllFileTransfers";
        Log2.debug(TAG6, tag, TransferStatus.describe(result));
        // Pending commands of type 227 are dropped first. That is the type PushEncoder writes data
        // with, so no queued data packets go out after the push is cancelled.
        final int removed = getHelper().getCommandChannel().clearCommandsByType(227);
        Log2.debug(TAG6, tag, removed, "packets removed");
        // Records are gathered under the lock, but stop packets and listener notifications are
        // issued after it is released, so that sending and posting do not happen inside the lock.
        final List<TransferInfo> remove = new SafeList<>();
        synchronized (state6) {
            if (state6.currentPush != null) {
                Log2.debug(TAG6, tag, "cancel push");
                remove.add(state6.currentPush);
                state6.currentPush = null;
                // Stopping the encoder halts the push sender. Clearing the field lets a later push
                // create a new encoder, because onStartTransferRspSuccess only starts one when the
                // field is null.
                if (state6.pushEncoder != null) {
                    state6.pushEncoder.stop();
                    state6.pushEncoder = null;
                }
            }
            if (state6.currentPull != null) {
                Log2.debug(TAG6, tag, "cancel pull");
                remove.add(state6.currentPull);
                state6.currentPull = null;
            }
            if (state6.currentDelete != null) {
                Log2.debug(TAG6, tag, "cancel delete");
                remove.add(state6.currentDelete);
                state6.currentDelete = null;
            }
            Log2.debug(TAG6, tag, "cancel", state6.queued.size(), "queued");
            // Queued transfers were never started, yet when sendStop is true each one still gets a
            // stop packet in the loop below, just like the running ones.
            remove.addAll(state6.queued);
            state6.queued.clear();
        }
        for (final TransferInfo transferInfo : remove) {
            if (sendStop) {
                sendStopFileTransfer(transferInfo.requestId);
            }
            completeTransfer(transferInfo, result);
        }
    }

    /**
     * Finishes one transfer by id: it optionally tells the device to stop, frees the slot,
     * notifies listeners, updates the parent folder's progress, and then tries to start the next
     * queued transfer. The next transfer is tried even when no record matched the id.
     */
    private void endTransfer(@NonNull String tag, final int requestId, final boolean sendStop, final int status) {
        tag += " endTransfer";
        Log2.info(TAG6, tag, requestId, TransferStatus.describe(status), "sendStop=" + sendStop);
        if (sendStop) {
            sendStopFileTransfer(requestId);
        }
        // Passing true clears the slot, and the push encoder too if this was the push, so
        // checkStartNextTransfer at the end can reuse the slot.
        final TransferInfo transferInfo = findTransferInfo(requestId, true);
        if (transferInfo != null) {
            completeTransfer(transferInfo, status);
            final FolderTransferInfo folderInfo = transferInfo.folderInfo;
            if (folderInfo != null) {
                folderInfo.completedTransfers++;
                if (folderInfo.totalTransfers > 0) {
                    // Integer percentage. For example, with 3 of 8 files done it is 300 / 8 = 37.
                    // The folder completes only when the count reaches exactly totalTransfers,
                    // which counts registered files; files skipped in onFileInfos are not included
                    // in it.
                    final int progress = folderInfo.completedTransfers * 100 / folderInfo.totalTransfers;
                    notifyFolderTransferProgress(folderInfo.owner, folderInfo.folder, progress);
                    if (folderInfo.completedTransfers == folderInfo.totalTransfers) {
                        notifyFolderTransferComplete(folderInfo.owner, folderInfo.folder);
                    }
                } else {
                    Log2.error(TAG6, tag, "invalid totalFileTransfers 0");
                }
            }
        } else {
            Log2.error(TAG6, tag, "transferInfo not found");
        }
        // Runs after every end, whether it succeeded, failed, or the record was missing, so that a
        // queue never stalls behind a finished slot.
        checkStartNextTransfer(tag);
    }

    /**
     * Finds the running transfer with this id, checking push, then pull, then delete. Queued
     * transfers are not searched. With clear set, the matching slot is emptied, and for a push the
     * encoder is also stopped and dropped.
     */
    @Nullable
    private TransferInfo findTransferInfo(final int requestId, final boolean clear) {
        synchronized (state6) {
            if (state6.currentPush != null && state6.currentPush.requestId == requestId) {
                final TransferInfo transferInfo = state6.currentPush;
                if (clear) {
                    state6.currentPush = null;
                    if (state6.pushEncoder != null) {
                        state6.pushEncoder.stop();
                        state6.pushEncoder = null;
                    }
                }
                return transferInfo;
            }
            if (state6.currentPull != null && state6.currentPull.requestId == requestId) {
                final TransferInfo transferInfo = state6.currentPull;
                if (clear) {
                    state6.currentPull = null;
                }
                return transferInfo;
            }
            if (state6.currentDelete != null && state6.currentDelete.requestId == requestId) {
                final TransferInfo transferInfo = state6.currentDelete;
                if (clear) {
                    state6.currentDelete = null;
                }
                return transferInfo;
            }
        }
        return null;
    }

    /**
     * Returns the entry's path relative to the given folder, or null if it lies outside it. Both
     * paths get a leading slash, the folder also a trailing one, and doubled slashes are
     * collapsed: entry "a/b/c.txt" with path "a" gives "/a/b/c.txt" against "/a/", so the result
     * is "b/c.txt".
     */
    @Nullable
    private static String getRelativePath(@NonNull RemoteFileEntry fileEntry, @NonNull String path) {
        final String fullPath = ("/" + fileEntry.getPath()).replaceAll("//", "/");
        final String remotePath = ("/" + path + "/").replaceAll("//", "/");
        if (fullPath.startsWith(remotePath)) {
            return fullPath.substring(remotePath.length());
        }
        return null;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The separator appended to the folder prevents partial-name matches: folder "/data/x" yields
     * prefix "/data/x/", so "/data/xy/f" is outside. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(@NonNull File file, @NonNull File folder) {
        try {
            final String base = folder.getCanonicalPath();
            final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        }
        catch (IOException ex) {
            Log2.error(TAG6, "isInsideFolder IOException", ex);
            return false;
        }
    }

    /**
     * A null files collection tells listeners the query failed, while a collection, possibly
     * empty, is a successful result. Nothing is posted when no listener is registered.
     */
    private void notifyFileInfos(@NonNull final QueryInfo queryInfo, @Nullable final Collection<RemoteFileEntry> files) {
        Log2.verbose(TAG6, "notifyFileInfos", queryInfo, files != null ? files.size() : "FAIL");
        if (listeners.isEmpty()) {
            return;
        }
        // Listener callbacks run on the handler's thread rather than the receiver thread that
        // produced the result.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final TransferListener listener : listeners) {
                    listener.onQueryComplete(queryInfo.owner, queryInfo.query, files);
                }
            }
        });
    }

    /**
     * Fired while parts of a query's answer are still arriving. It calls onQueryCancelled on every
     * listener with the owner and query, and passes no count or percentage.
     */
    private void notifyFileInfosProgress(@NonNull final QueryInfo queryInfo) {
        Log2.verbose(TAG6, "notifyFileInfosProgress", queryInfo);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final TransferListener listener : listeners) {
                    listener.onQueryCancelled(queryInfo.owner, queryInfo.query);
                }
            }
        });
    }

    /**
     * Sends the transfer's result to listeners together with its parent folder, or null when it is
     * a standalone transfer.
     */
    private void completeTransfer(@NonNull TransferInfo transferInfo, final int result) {
        notifyFileTransferComplete(transferInfo.owner, transferInfo.folder(), transferInfo.transfer, result);
    }

    private void notifyFileTransferComplete(@NonNull final String owner, @Nullable final FolderTransfer folder, @NonNull final FileTransfer transfer, final int result) {
        Log2.verbose(TAG6, "notifyFileTransferComplete", owner, transfer, TransferStatus.describe(result));
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final TransferListener listener : listeners) {
                    listener.onTransferComplete(owner, transfer, folder, result);
                }
            }
        });
    }

    /**
     * The percentage is computed by the caller. The folder, owner and request are read from the
     * record when the runnable runs on the handler thread.
     */
    private void notifyFileTransferProgress(@NonNull final TransferInfo transferInfo, final int progress) {
        Log2.verbose(TAG6, "notifyFileTransferProgress", transferInfo, progress);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                final FolderTransfer folder = transferInfo.folder();
                final String owner = transferInfo.owner;
                final FileTransfer transfer = transferInfo.transfer;
                for (final TransferListener listener : listeners) {
                    listener.onTransferProgress(owner, transfer, folder, progress);
                }
            }
        });
    }

    /**
     * Signals that a folder transfer is over by calling onFolderTransferCancelled on every
     * listener. This is the only folder-end callback here and is used for success, empty results
     * and failures alike.
     */
    private void notifyFolderTransferComplete(@NonNull final String owner, @NonNull final FolderTransfer folder) {
        Log2.verbose(TAG6, "notifyFolderTransferComplete", owner, folder);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final TransferListener listener : listeners) {
                    listener.onFolderTransferCancelled(owner, folder);
                }
            }
        });
    }

    /**
     * Progress is the folder-level percentage computed in endTransfer from completed and
     * registered file counts.
     */
    private void notifyFolderTransferProgress(@NonNull final String owner, @NonNull final FolderTransfer folder, final int progress) {
        Log2.verbose(TAG6, "notifyFolderTransferProgress", owner, folder, progress);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final TransferListener listener : listeners) {
                    listener.onFolderTransferProgress(owner, folder, progress);
                }
            }
        });
    }

    /**
     * Stores the size the device confirmed. From then on, getMaxPacketSize(true) is positive,
     * which stops checkStartMtuValidation from asking again on the next connection.
     */
    private void onBFileMtuValidationRsp(@NonNull MtuValidationRsp response) {
        final int validatedMaxPacketSize = response.getMtu();
        Log2.verbose(TAG6, "onBFileMtuValidationRsp validatedMaxPacketSize=", validatedMaxPacketSize);
        getHelper().setMaxPacketSize(validatedMaxPacketSize);
    }

    /**
     * Handles a device that rejects an opcode. Only opcode 13 is acted on; the log text states
     * that this means the device does not support MTU validation, so a packet size is chosen
     * locally instead of waiting for a validated one.
     */
    private void onBFileUnknownOpCodeRsp(@NonNull UnknownOpCodeRsp response) {
        final int cmd = response.getOpCode();
        Log2.error(TAG6, "onBFileUnknownOpCodeRsp", cmd);
        switch (cmd) {
            case 13:
                Log2.error(TAG6, "onBFileUnknownOpCodeRsp the server does not support MTU_VALIDATION");
                // These device models get a fixed packet size of 20
                eval:
                switch (Build.MODEL) {
                    case "Mi-4c":
                    case "ONE A2003":
                    case "ONE A2005":
                    case "XT1575":
                    case "Lenovo X3a40":
                        getHelper().setMaxPacketSize(20);
                        break eval;
                    default:
                        BoltFileHost helper = getHelper();
                        // Caps the unvalidated size at 253: a proposed 512 becomes 253, while 185
                        // stays 185.
                        int ps = Math.min(helper.getMaxPacketSize(false), 253);
                        helper.setMaxPacketSize(ps);
                        break eval;
                }
            // Case 13 falls through here after the inner switch has finished, so no other opcode
            // changes any state.
            default:
                break;
        }
    }

    /**
     * An acknowledgement for a pushed data packet. It lets the waiting PushEncoder send its next
     * packet, but only if the id matches the running encoder; late replies from an earlier push
     * are logged and dropped.
     */
    private void onFileDataRsp(@NonNull DataRsp response) {
        final StdBlobRsp result = response.getBlob();
        synchronized (state6) {
            if (state6.pushEncoder == null) {
                Log2.verbose(TAG6, "onFileDataRsp no encoder", response);
            }
            else {
                int exp = state6.pushEncoder.getRequestId();
                int act = result.getReqId();
                if (exp != act) {
                    Log2.warn(TAG6, "onFileDataRsp unexpected id exp=" + exp, "act=" + act);
                }
                else {
                    state6.pushEncoder.acknowledge();
                }
            }
        }
    }

    /**
     * Called with a decoded file list. The id is first tried as a query and then as a folder
     * transfer, and each table entry is removed on use. For a folder, the list is turned into
     * queued file transfers according to the folder's type. SUCCESS is returned even when neither
     * table matched.
     */
    @NonNull
    private StdBlobResult onFileInfos(final int requestId, @NonNull final Collection<RemoteFileEntry> fileInfos) {
        final QueryInfo queryInfo = removeQuery("onFileInfos", requestId);
        if (queryInfo != null) {
            Log2.info(TAG6, "onFileInfos", "successful request was a query");
            notifyFileInfos(queryInfo, fileInfos);
            return StdBlobResult.SUCCESS;
        }
        final FolderTransferInfo folderTransferInfo = removeFolderTransfer("onFileInfos", requestId);
        if (folderTransferInfo != null) {
            Log2.info(TAG6, "onFileInfos", "successful request was a folderTransfer");
            final String owner = folderTransferInfo.owner;
            final FolderTransfer folder = folderTransferInfo.folder;
            // An empty result ends the folder at once, because no file transfer will ever call
            // endTransfer for it.
            if (fileInfos.isEmpty()) {
                Log2.warn(TAG6, "onFileInfos", "no fileInfos matched for folderTransfer");
                notifyFolderTransferComplete(owner, folder);
            }
            else {
                final File folderTransferFolder = folder.getFolder();
                final TransferType transferType = folder.getType();
                switch (transferType) {
                    // Each remote file becomes a pull into the local folder. A file whose local
                    // path resolves outside the folder is reported complete with status 0 and is
                    // not counted in totalTransfers.
                    case PULL:
                        int pullQueued = 0;
                        for (final RemoteFileEntry remoteFileEntry : fileInfos) {
                            final FileTransfer request = FileTransfer.pull(new File(remoteFileEntry.getPath()), folderTransferFolder);
                            final File pullLocalFile = request.getLocalFile();
                            if (pullLocalFile != null && !isInsideFolder(pullLocalFile, folderTransferFolder)) {
                                Log2.error(TAG6, "onFileInfos local file outside folder", remoteFileEntry);
                                notifyFileTransferComplete(owner, folder, request, 0);
                                continue;
                            }
                            registerFileTransfer(owner, request, folderTransferInfo, false);
                            pullQueued += 1;
                        }
                        // If every entry was rejected, nothing was registered, so the folder has
                        // to be ended here.
                        if (pullQueued == 0) {
                            notifyFolderTransferComplete(owner, folder);
                        }
                        break;
                    // Push folders are built from a local query in registerFolderTransfer, so a
                    // remote file list should never arrive for them.
                    case PUSH:
                    case PUSH_DELTA:
                        Log2.error(TAG6, "onFileInfos", "unexpected transferType", transferType);
                        break;
                    // Queues a pull only when the device's copy is larger than the local one. For
                    // example, remote 150 bytes against local 100 bytes is queued and later starts
                    // at offset 100, while 100 against 100 is reported at once with status 4.
                    case PULL_DELTA:
                        int queued = 0;
                        for (final Iterator<RemoteFileEntry> it = fileInfos.iterator(); it.hasNext(); ) {
                            final RemoteFileEntry remoteFileEntry = it.next();
                            final FileTransfer request = FileTransfer.pullDelta(new File(remoteFileEntry.getPath()), folderTransferFolder);
                            final File localFile = request.getLocalFile();
                            if (localFile == null) {
                                Log2.reportAssertion("unexpected null local file");
                                continue;
                            }
                            if (!isInsideFolder(localFile, folderTransferFolder)) {
                                Log2.error(TAG6, "onFileInfos local file outside folder", remoteFileEntry);
                                notifyFileTransferComplete(owner, folder, request, 0);
                                continue;
                            }
                            // A missing local file, or a directory at that path, counts as size 0,
                            // so the whole remote file gets pulled.
                            final long localSize = localFile.isFile() ? localFile.length() : 0;
                            final long remoteSize = remoteFileEntry.getSize();
                            if (remoteSize > localSize) {
                                registerFileTransfer(owner, request, folderTransferInfo, false);
                                queued += 1;
                            }
                            else {
                                Log2.verbose(TAG6, "onFileInfos skipping", remoteFileEntry, "remoteSize=" + remoteSize, "localSize=" + localSize);
                                notifyFileTransferComplete(owner, folder, request, 4);
                            }
                        }
                        if (queued == 0) {
                            Log2.verbose(TAG6, "onFileInfos", "all", fileInfos.size(), "remoteFileInfos were skipped");
                            notifyFolderTransferComplete(owner, folder);
                        }
                        break;
                    // Merges the device's list with the local list saved in
                    // registerFolderTransfer, keyed by path relative to each side's folder. Files
                    // on only one side are copied to the other. Files on both sides are compared
                    // by MD5 hash and update time.
                    case TWO_WAY_MD5:
                        if (folderTransferInfo.localFileInfos == null) {
                            Log2.reportAssertion("localFileInfos null");
                            return StdBlobResult.SUCCESS;
                        }
                        // The local side is rooted at the query's base path and the remote side at
                        // the folder's path. These are the same two roots the two queries in
                        // registerFolderTransfer used.
                        final String localSearchPath = folder.getQuery().getBasePath();
                        final File localReceivedFolder = new File(localSearchPath);
                        final String remoteReceivedPath = folder.getFolder().getPath();
                        final File remoteSendFolder = new File(remoteReceivedPath);
                        // Building a map of same relative fileInfos
                        Map<String, Pair<FileTransfer,RemoteFileEntry>> map = new HashMap<>();
                        for (final RemoteFileEntry remoteInfo : fileInfos) {
                            final String relativePath = getRelativePath(remoteInfo, remoteReceivedPath);
                            if (relativePath == null) {
                                Log2.error(TAG6, "onFileInfos getRelativePath null", remoteInfo, remoteReceivedPath);
                                continue;
                            }
                            // A remote file whose local destination would fall outside the local
                            // folder is dropped from the merge entirely. A local file with the
                            // same relative path is then treated as local-only and pushed.
                            final FileTransfer request = FileTransfer.pull(remoteInfo.getFile(), localReceivedFolder);
                            final File pullLocalFile = request.getLocalFile();
                            if (pullLocalFile != null && !isInsideFolder(pullLocalFile, localReceivedFolder)) {
                                Log2.error(TAG6, "onFileInfos local file outside folder", remoteInfo, localSearchPath);
                                continue;
                            }
                            map.put(relativePath, new Pair<>(request, remoteInfo));
                        }
                        for (final RemoteFileEntry localInfo : folderTransferInfo.localFileInfos) {
                            final String relativePath = getRelativePath(localInfo, localSearchPath);
                            if (relativePath == null) {
                                Log2.error(TAG6, "onFileInfos getRelativePath null", localInfo, localSearchPath);
                                continue;
                            }
                            final File remotePath = localInfo.getFile();
                            // The push target is built only from the file's name inside the remote
                            // folder, so a local file in a subfolder is pushed into the folder's
                            // top level.
                            final FileTransfer request = FileTransfer.push(remotePath, new File(remoteSendFolder, remotePath.getName()));
                            final Pair<FileTransfer,RemoteFileEntry> localPair = new Pair<>(request, localInfo);
                            // put returns the remote pair that was there. If it is null, the file
                            // exists only locally and the push stays.
                            final Pair<FileTransfer,RemoteFileEntry> previous = map.put(relativePath, localPair);
                            if (previous != null) {
                                final RemoteFileEntry remote = previous.second;
                                final String localMd5 = localInfo.getMd5();
                                final String remoteMd5 = remote.getMd5();
                                if (remoteMd5 != null && localMd5 != null) {
                                    if (!remoteMd5.equals(localMd5)) {
                                        final long remoteDate = remote.getUpdateTime().getEpochMillis();
                                        final long localDate = localInfo.getUpdateTime().getEpochMillis();
                                        // The later update time wins: remote 2000 ms against local
                                        // 1000 ms restores the pull. Equal times keep the push.
                                        if (remoteDate > localDate) {
                                            Log2.error(TAG6, "onFileInfos", relativePath, "md5 mismatch local=" + localMd5 + " server=" + remoteMd5, "remote is newer");
                                            map.put(relativePath, previous); // pull the remote version instead
                                        }
                                        else {
                                            Log2.error(TAG6, "onFileInfos", relativePath, "md5 mismatch local=" + localMd5 + " server=" + remoteMd5, "local is newer");
                                        }
                                    }
                                    else {
                                        Log2.info(TAG6, "onFileInfos", relativePath, "md5 match", remoteMd5);
                                        map.remove(relativePath); // stop here. No change happened anywhere.
                                    }
                                }
                                else {
                                    Log2.error(TAG6, "onFileInfos", relativePath, "missing md5 local=" + localMd5, "server=" + remoteMd5);
                                    map.remove(relativePath); // something's off here, stop everything on this path
                                }
                            }
                        }
                        // Every surviving entry becomes a transfer counted in totalTransfers. If
                        // nothing survives, nothing is registered and no folder end is signalled
                        // from here.
                        for (final Pair<FileTransfer,RemoteFileEntry> pair : map.values()) {
                            registerFileTransfer(owner, pair.first, folderTransferInfo, false);
                        }
                        break;
                    case DELETE:
                        Log2.error(TAG6, "NOT SUPPORTED");
                        break;
                }
            }
            // Transfers are registered without starting them, and this one call then starts
            // whatever slots are free.
            checkStartNextTransfer("onFileInfos");
        }
        else {
            Log2.error(TAG6, "onFileInfos", "successful was nether a query/folderTransfer", requestId);
        }
        // The blob is reported as handled even when the id matched no record, so the receiver does
        // not treat the case as a decoding failure.
        return StdBlobResult.SUCCESS;
    }

    /**
     * A part count of 0 is only logged and 1 is ignored. Any other count is treated as a failed
     * info request: the id read from getFileCount is looked up as a query, then as a folder
     * transfer, and that caller is told it ended.
     */
    private void onGetFileInfosRsp(@NonNull GetInfosRsp response) {
        final int result = response.getPartCount();
        switch (result) {
            case 0:
                Log2.info(TAG6, "onGetFileInfosRsp", response);
                break;
            case 1:
                break;
            default:
                Log2.error(TAG6, "onGetFileInfosRsp", response);
                final int requestId = response.getFileCount();
                final QueryInfo queryInfo = removeQuery("onGetFileInfosRsp", requestId);
                if (queryInfo != null) {
                    Log2.error(TAG6, "onGetFileInfosRsp", "query failed", requestId, queryInfo);
                    notifyFileInfos(queryInfo, null);
                }
                else {
                    final FolderTransferInfo folderTransferInfo = removeFolderTransfer("onGetFileInfosRsp", requestId);
                    if (folderTransferInfo != null) {
                        Log2.error(TAG6, "onGetFileInfosRsp", "folderTransfer failed", folderTransferInfo);
                        notifyFolderTransferComplete(folderTransferInfo.owner, folderTransferInfo.folder);
                    }
                    else {
                        Log2.error(TAG6, "onGetFileInfosRsp", "query/folderTransfer not found", requestId);
                    }
                }
                break;
        }
    }

    /**
     * Statuses 2 and 3 end the transfer with status 0 and send a stop packet. Status 0 goes on to
     * inspect the result. Any other status is ignored, which leaves the transfer occupying its
     * slot.
     */
    private void onStartTransferRsp(@NonNull StartTransferRsp response) {
        Log2.info(TAG6, "onStartTransferRsp", response);
        final StdBlobRsp result = response.getBlob();
        final int requestId = result.getReqId();
        final int status = result.getStatus();
        switch (status) {
            case 2:
            case 3:
                endTransfer("onStartTransferRsp", requestId, true, 0);
                return;
            case 0:
                onStartTransferRspValid(response);
                break;
        }
    }

    /**
     * Acts on an accepted start. For pushes it creates and starts the PushEncoder, for pulls it
     * prepares the local file and records the expected size, and for deletes it ends the transfer
     * with the result from the reply. The record is only looked up here, not cleared, because the
     * transfer is still running.
     */
    private void onStartTransferRspSuccess(@NonNull StartTransferRsp response) {
        final int requestId = response.getBlob().getReqId();
        final TransferInfo transferInfo = findTransferInfo(requestId, false);
        if (transferInfo == null) {
            Log2.error(TAG6, "onStartTransferRspSuccess", "transferInfo not found", requestId);
            endTransfer("onStartTransferRspSuccess", requestId, true, 0);
            return;
        }
        final FileTransfer request = transferInfo.transfer;
        final File localFile = request.getLocalFile();
        final TransferType transferType = request.getTransferType();
        // Set before any data moves, so that both fileDataReceiver and the PushEncoder built below
        // use the compression mode the device chose.
        transferInfo.compressed = response.isCompressed();
        switch (transferType) {
            case PUSH:
            case PUSH_DELTA:
                if (localFile == null) {
                    Log2.reportAssertion("unexpected null local file");
                    break;
                }
                synchronized (state6) {
                    // Only one encoder can exist at a time. If one is already running, the reply
                    // is logged and the transfer is left in its slot with nothing sent.
                    if (state6.pushEncoder == null) {
                        final long remoteSize = response.getSize();
                        final long localSize = localFile.length();
                        final int mtu = getMaxPacketSize();
                        try {
                            long offset;
                            // A delta push sends only the tail the device lacks. With local 1000
                            // bytes and remote 400, bytesTotal is 600 and sending starts at offset
                            // 400; a plain push sends all 1000 bytes from offset 0.
                            if (transferType == TransferType.PUSH_DELTA) {
                                transferInfo.bytesTotal = localSize - remoteSize;
                                offset = remoteSize;
                            }
                            else {
                                transferInfo.bytesTotal = localSize;
                                offset = 0;
                            }
                            // A negative total, meaning the remote copy is larger than the local
                            // one, ends with status 0. Zero ends with status 3 and no stop packet.
                            if (transferInfo.bytesTotal > 0) {
                                Log2.info(TAG6, "onStartTransferRspSuccess start pushing", transferInfo.bytesTotal);
                                state6.pushEncoder = new PushEncoder(requestId, localFile, offset, mtu, transferInfo, response.isExtended());
                                state6.pushEncoder.start();
                            }
                            else if (transferInfo.bytesTotal == 0) {
                                // Nothing left to push
                                Log2.info(TAG6, "onStartTransferRspSuccess bytesTotal 0 nothing to do");
                                endTransfer("onStartTransferRspSuccess", requestId, false, 3);
                            }
                            else {
                                Log2.error(TAG6, "onStartTransferRspSuccess invalid bytesTotal", transferInfo.bytesTotal);
                                endTransfer("onStartTransferRspSuccess", requestId, false, 0);
                            }
                        }
                        catch (IOException ex) {
                            Log2.error(TAG6, "onStartTransferRspSuccess IOException", ex);
                            ex.printStackTrace();
                            endTransfer("onStartTransferRspSuccess", requestId, false, 0);
                        }
                    }
                    else {
                        Log2.error(TAG6, "onStartTransferRspSuccess already busy pushing something");
                    }
                }
                break;
            // Received data is appended to the local file, so an existing copy is deleted first
            // and a full pull starts empty. If the delete fails, the transfer is stopped with
            // status 0 instead of appending to old content.
            case PULL:
                if (localFile == null) {
                    Log2.reportAssertion("unexpected null local file");
                    break;
                }
                transferInfo.bytesTotal = response.getSize();
                if (localFile.isFile()) {
                    if (localFile.delete()) {
                        Log2.info(TAG6, "onStartTransferRspSuccess", "delete OK", localFile);
                    }
                    else {
                        Log2.error(TAG6, "onStartTransferRspSuccess", "delete FAILED", localFile);
                        endTransfer("onStartTransferRspSuccess", requestId, true, 0);
                        break;
                    }
                }
                break;
            case PULL_DELTA:
                if (localFile == null) {
                    Log2.reportAssertion("unexpected null local file");
                    break;
                }
                // The local file is kept, so data from the delta offset is appended to its end.
                transferInfo.bytesTotal = response.getSize();
                break;
            // A delete completes within the start exchange: the result in the reply maps to status
            // 3 on success or 0 on failure, and no stop packet is sent.
            case DELETE:
                final TransferResult result = response.getResult();
                if (result == null) {
                    Log2.error(TAG6, "onStartTransferRspSuccess", "no result");
                    endTransfer("onStartTransferRspSuccess", requestId, false, 0);
                    return;
                }
                final boolean success = result.isSuccess();
                Log2.infoOrError(TAG6, success, "onStartTransferRspSuccess", result);
                if (success) {
                    endTransfer("onStartTransferRspSuccess", requestId, false, 3);
                }
                else {
                    endTransfer("onStartTransferRspSuccess", requestId, false, 0);
                }
                break;
            case TWO_WAY_MD5:
                Log2.reportAssertion("Unexpected");
                break;
        }
    }

    /**
     * Routes an accepted start by its TransferResult. A missing result stops and fails the
     * transfer, and any result not listed ends it with status 0 without a stop packet.
     */
    private void onStartTransferRspValid(@NonNull StartTransferRsp response) {
        final int requestId = response.getBlob().getReqId();
        final TransferResult error = response.getResult();
        if (error == null) {
            Log2.error(TAG6, "onStartTransferRspValid", "result not found", response);
            endTransfer("onStartTransferRspValid", requestId, true, 0);
            return;
        }
        Log2.info(TAG6, "onStartTransferRspValid", requestId, error);
        switch (error) {
            // BUSY does nothing, so the transfer keeps its slot and no retry is sent from here.
            case BUSY:
                break;
            case SUCCESS:
                onStartTransferRspSuccess(response);
                break;
            case OFFSET_AT_END:
                // Offset already at the end, nothing left to transfer
                endTransfer("onStartTransferRspValid", requestId, false, 3);
                break;
            default:
                endTransfer("onStartTransferRspValid", requestId, false, 0);
                break;
        }
    }

    /**
     * The device's answer to a stop request ends the transfer: status 0 maps to 3, 1 to 1, 2 to 0,
     * and other values are ignored. The id is read from getOpCode, and no further stop packet is
     * sent.
     */
    private void onStopTransferRsp(@NonNull StopTransferRsp response) {
        Log2.info(TAG6, "onStopTransferRsp", response);
        final int requestId = response.getOpCode();
        final int status = response.getStatus();
        switch (status) {
            case 0:
                endTransfer("onStopTransferRsp", requestId, false, 3);
                break;
            case 1:
                endTransfer("onStopTransferRsp", requestId, false, 1);
                break;
            case 2:
                endTransfer("onStopTransferRsp", requestId, false, 0);
                break;
        }
    }

    /**
     * Queues a transfer under a fresh request id and counts it toward its folder, if it has one.
     * Folder builders pass false and start the queue once after the whole batch, while
     * queueTransfer passes true to start at once.
     */
    private void registerFileTransfer(@NonNull String owner, @NonNull FileTransfer file, @Nullable FolderTransferInfo folderTransferInfo, boolean checkStartNextTransfer) {
        synchronized (state6) {
            final TransferInfo transferInfo = new TransferInfo(owner, requestIds.nextSequence(), file, folderTransferInfo);
            Log2.info(TAG6, "registerFileTransfer", transferInfo);
            state6.queued.add(transferInfo);
            if (folderTransferInfo != null) {
                // Incremented under the lock so that endTransfer's completed/total comparison
                // reads a consistent count.
                folderTransferInfo.totalTransfers++;
            }
        }
        if (checkStartNextTransfer) {
            checkStartNextTransfer("registerFileTransfer");
        }
    }

    /**
     * Returns and removes the folder record waiting on this info request, or null. Removing it
     * means a second reply with the same id matches nothing.
     */
    @Nullable
    private FolderTransferInfo removeFolderTransfer(@NonNull String tag, final int requestId) {
        tag += " removeFolderTransfer";
        synchronized (state6) {
            final FolderTransferInfo removed = state6.folderTransfers.get(requestId);
            if (removed != null) {
                Log2.info(TAG6, tag, "removing", requestId);
                state6.folderTransfers.remove(requestId);
            }
            return removed;
        }
    }

    /**
     * Returns and removes the pending query for this id, or null, so each query is answered at
     * most once.
     */
    @Nullable
    private QueryInfo removeQuery(@NonNull String tag, final int requestId) {
        tag += " removeQuery";
        synchronized (state6) {
            final QueryInfo removed = state6.queries.get(requestId);
            if (removed != null) {
                Log2.info(TAG6, tag, "removing", requestId);
                state6.queries.remove(requestId);
            }
            return removed;
        }
    }

    /**
     * Sends a file-info request split into packets with write type 221. Like sendStartTransfer, it
     * attempts every packet and reports false if any one failed.
     */
    private boolean sendGetFileInfos(final int requestId, @NonNull FileQuery request) {
        Log2.info(TAG6, "sendGetFileInfos", requestId, request);
        final List<byte[]> packets = GetInfosCodec.encodeRequest(requestId, request, getMaxPacketSize());
        boolean result = true;
        final int len = packets.size();
        for (int i = 0; i < len; i++) {
            result &= sendWriteCommandWithOffset(packets.get(i), 221, requestId * 1000 + i).isSuccess();
        }
        return result;
    }

    /**
     * Sends a single stop packet and does not wait for the reply. The reply is handled in
     * onStopTransferRsp, which calls endTransfer again for this id.
     */
    public boolean sendStopFileTransfer(final int requestId) {
        Log2.info(TAG6, "sendStopFileTransfer", requestId);
        final byte[] packet = StopTransferPacket.encodeReq(requestId);
        return sendWriteCommandWithOffset(packet, 226, requestId).isSuccess();
    }

    /**
     * Drops every listener. Events already posted to the handler iterate the set as it is when
     * they run, so they reach none of them.
     */
    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public void removeListener(@NonNull TransferListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addListener(@NonNull TransferListener listener) {
        listeners.add(listener);
    }

    /**
     * Cancels the running and queued transfers that belong to the given folder. Running ones get a
     * stop packet and status 1, while queued ones get status 1 without a packet. Folder counters
     * are not advanced, and no next transfer is started here.
     */
    @Override
    public void cancelFolderTransfer(@NonNull final FolderTransfer folder) {
        Log2.debug(TAG6, "cancelFolderTransfer");
        synchronized (state6) {
            if (state6.currentPush != null) {
                final FolderTransfer other = state6.currentPush.folder();
                // FolderTransfer equality decides membership. Standalone transfers have a null
                // folder and are never matched.
                if (other != null && other.equals(folder)) {
                    Log2.verbose(TAG6, "cancelFolderTransfer cancelling current PUSH", other);
                    if (state6.pushEncoder != null) {
                        state6.pushEncoder.stop();
                        state6.pushEncoder = null;
                    }
                    sendStopFileTransfer(state6.currentPush.requestId);
                    completeTransfer(state6.currentPush, 1);
                    state6.currentPush = null;
                }
            }
            if (state6.currentPull != null) {
                final FolderTransfer other = state6.currentPull.folder();
                if (other != null && other.equals(folder)) {
                    Log2.verbose(TAG6, "cancelFolderTransfer cancelling current PULL", other);
                    sendStopFileTransfer(state6.currentPull.requestId);
                    completeTransfer(state6.currentPull, 1);
                    state6.currentPull = null;
                }
            }
            if (state6.currentDelete != null) {
                final FolderTransfer other = state6.currentDelete.folder();
                if (other != null && other.equals(folder)) {
                    Log2.verbose(TAG6, "cancelFolderTransfer cancelling current DELETE", other);
                    sendStopFileTransfer(state6.currentDelete.requestId);
                    completeTransfer(state6.currentDelete, 1);
                    state6.currentDelete = null;
                }
            }
            // The iterator's remove keeps the loop valid while matching records are removed from
            // the queue.
            for (final Iterator<TransferInfo> it = state6.queued.iterator(); it.hasNext(); ) {
                TransferInfo transferInfo = it.next();
                final FolderTransfer other = transferInfo.folder();
                if (other != null && other.equals(folder)) {
                    Log2.verbose(TAG6, "cancelFolderTransfer cancelling pending", transferInfo);
                    completeTransfer(transferInfo, 1);
                    it.remove();
                }
            }
        }
    }

    /**
     * The query is recorded only once its packets were sent. On failure, any stale entry under
     * this id is removed. They are sent under the lock, as transfers are, so that an answer that
     * comes at once finds the query recorded.
     */
    @Override
    public boolean startQuery(@NonNull String owner, @NonNull FileQuery query) {
        final int requestId = requestIds.nextSequence();
        final boolean result;
        synchronized (state6) {
            result = sendGetFileInfos(requestId, query);
            if (result) {
                state6.queries.put(requestId, new QueryInfo(owner, query));
            }
            else {
                state6.queries.remove(requestId);
            }
        }
        return result;
    }

    /**
     * A standalone transfer with no folder. It is queued and a free slot is filled at once.
     */
    @Override
    public void queueTransfer(@NonNull final String owner, @NonNull final FileTransfer file) {
        registerFileTransfer(owner, file, null, true);
    }

    /**
     * The base class stores the host that was given to the constructor, so this cast matches what
     * the constructor received.
     */
    @NonNull
    @Override
    protected BoltFileHost getHelper() {
        return (BoltFileHost)super.getHelper();
    }

    /**
     * Ends everything with status 1 and sends a stop packet for each transfer, including queued
     * ones.
     */
    @Override
    public void clearTransfers() {
        endAllFileTransfers("cancelAllFileTransfers", true, 1);
    }

    /**
     * Starts a folder transfer by listing files first. Pull folders ask the device and wait for
     * onFileInfos. Push folders list local files and queue pushes. Two-way folders list local
     * files, then ask the device. Only the pull case can report a send failure through the return
     * value; push and two-way return true before their listing completes.
     */
    @Override
    public boolean registerFolderTransfer(@NonNull final String owner, @NonNull final FolderTransfer folder) {
        Log2.info(TAG6, "registerFolderTransfer", folder);
        final int requestId = requestIds.nextSequence();
        final FolderTransferInfo folderTransferInfo = new FolderTransferInfo(owner, requestId, folder);
        final TransferType transferType = folder.getType();
        switch (transferType) {
            case PULL:
            case PULL_DELTA: {
                final boolean result;
                // The record is stored in the same locked block that sends the request, so the
                // reply's removeFolderTransfer finds it.
                synchronized (state6) {
                    result = sendGetFileInfos(requestId, folder.getQuery());
                    if (result) {
                        Log2.info(TAG6, "registerFolderTransfer creating", folderTransferInfo);
                        state6.folderTransfers.put(requestId, folderTransferInfo);
                        return result;
                    }
                }
                Log2.error(TAG6, "registerFolderTransfer sendGetFileInfos FAILED");
                return result;
            }
            case PUSH:
            case PUSH_DELTA: {
                // The folder's query lists local files asynchronously. Each file is queued as a
                // push when the listing completes.
                final FileQuery query = folder.getQuery();
                Log2.info(TAG6, ">> BoltFileQuery queryAsync in registerFolderTransfer");
                query.queryAsync(new FileQueryListener() {
                    @Override
                    public void onComplete(@NonNull List<RemoteFileEntry> files) {
                        Log2.info(TAG6, "<< BoltFileQuery onComplete in registerFolderTransfer", files.size());
                        // Both roots get a trailing slash and doubled slashes are collapsed, so
                        // "/sd/photos" and "/sd/photos/" behave the same.
                        final String folderPath = (folder.getFolder().getPath() + "/").replaceAll("//", "/");
                        final String basePath = (query.getBasePath() + "/").replaceAll("//", "/");
                        for (final RemoteFileEntry fileEntry : files) {
                            final String sourcePath = fileEntry.getPath().replaceAll("//", "/");
                            final File source = new File(sourcePath);
                            // Re-roots the path by text replacement: with base "/sd/photos/" and
                            // folder "/remote/", "/sd/photos/a/b.jpg" becomes "/remote/a/b.jpg".
                            // String.replace replaces every occurrence of the base, not only a
                            // leading one.
                            final String targetPath = sourcePath.replace(basePath, folderPath);
                            final File target = new File(targetPath);
                            final FileTransfer request = transferType == TransferType.PUSH_DELTA
                                    ? FileTransfer.pushDelta(source, target)
                                    : FileTransfer.push(source, target);
                            registerFileTransfer(owner, request, folderTransferInfo, false);
                        }
                        // The queue starts only after every push has been counted in
                        // totalTransfers.
                        checkStartNextTransfer("registerFolderTransfer");
                    }
                });
                break;
            }
            // Two-way sync needs both sides. The local listing is stored on the record first, and
            // onFileInfos merges it once the device's listing arrives.
            case TWO_WAY_MD5: {
                final FileQuery query = folder.getQuery();
                Log2.info(TAG6, ">> BoltFileQuery queryAsync in registerFolderTransfer");
                query.queryAsync(new FileQueryListener() {
                    @Override
                    public void onComplete(@NonNull List<RemoteFileEntry> files) {
                        Log2.info(TAG6, "<< BoltFileQuery onComplete in registerFolderTransfer", files.size());
                        folderTransferInfo.localFileInfos = files;
                        final String path = folder.getFolder().getPath();
                        // The same query is re-based onto the remote folder, so both listings use
                        // the same filters and relative paths can be compared.
                        final FileQuery remoteQuery = query.rebase(path);
                        final boolean sent;
                        synchronized (state6) {
                            // The folder's own request id from above is reused here, and it is the
                            // key onFileInfos will look up.
                            sent = sendGetFileInfos(requestId, remoteQuery);
                            if (sent) {
                                state6.folderTransfers.put(requestId, folderTransferInfo);
                            }
                        }
                        // Without a sent request no reply will come, so the folder is ended here
                        // instead.
                        if (!sent) {
                            Log2.error(TAG6, "registerFolderTransfer sendGetFileInfos FAILED");
                            notifyFolderTransferComplete(owner, folder);
                        }
                    }
                });
                break;
            }
            case DELETE:
                Log2.error(TAG6, "registerFolderTransfer", transferType, "not supported");
                return false;
            // A type not listed returns true without starting anything.
            default:
                break;
        }
        return true;
    }

    //// Helper core methods - CB

    @Override
    protected void onConnected() {
        // The capability is registered and the packet size validated only while feature flag 16 is
        // on. With it off, nothing here is registered, and checkStartMtuValidation is not called.
        super.onConnected();
        if (DeviceFeatures.isFeatureEnabled(16)) {
            registerCapability(Capability.CapabilityType.BoltFile);
            checkStartMtuValidation();
        }
        else {
            Log2.error(TAG6, "onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    /**
     * Ends all transfers with status 2 and without stop packets.
     */
    @Override
    protected void onTransitionStart() {
        Log2.warn(TAG6, "onDeviceNotConnected");
        endAllFileTransfers("onDeviceNotConnected", false, 2);
    }

    /**
     * Dispatches incoming packets by type. Data parts (227) and info list parts (223) go to the
     * two StdBlobReceiver instances, whose onBlob and complete overrides below process them; all
     * other known types go to their response handlers, and unknown types are ignored.
     */
    @SuppressLint("SwitchIntDef")
    @Override
    public void processPacket(@NonNull Packet value) {
        final int id = value.getType();
        switch (id) {
            case 326:
                onBFileMtuValidationRsp((MtuValidationRsp)value);
                break;
            case 327:
                onBFileUnknownOpCodeRsp((UnknownOpCodeRsp)value);
                break;
            case 225:
                onStartTransferRsp((StartTransferRsp)value);
                break;
            case 226:
                onStopTransferRsp((StopTransferRsp)value);
                break;
            // 227 is also the write type PushEncoder uses for outgoing data, and the type
            // endAllFileTransfers clears from the command channel.
            case 227:
                fileDataReceiver.addPacket((DataPacket)value);
                break;
            case 306:
                onFileDataRsp((DataRsp)value);
                break;
            case 222:
                onGetFileInfosRsp((GetInfosRsp)value);
                break;
            case 223:
                fileInfosReceiver.addPacket((InfosPart)value);
                break;
            default:
                break;
        }
    }

    /**
     * Pending remote query keyed by request id in TransferState.queries. It is removed when its
     * result or failure arrives.
     */
    private static class QueryInfo {
        @NonNull
        final String owner;
        @NonNull
        final FileQuery query;

        QueryInfo(@NonNull String owner, @NonNull FileQuery query) {
            this.owner = owner;
            this.query = query;
        }

        @NonNull
        @Override
        public String toString() {
            return "BoltFileQueryHelper [" + owner + " " + query.getBasePath() + "]";
        }
    }

    /**
     * One folder transfer. It is keyed by its own request id while its file list is awaited, and
     * shared by each file TransferInfo it spawns to count progress.
     */
    private static class FolderTransferInfo {
        @NonNull
        final String owner;
        @NonNull
        final FolderTransfer folder;
        final int requestId;
        /**
         * Set only for two-way sync: the local listing that onFileInfos merges with the remote
         * one.
         */
        @Nullable
        List<RemoteFileEntry> localFileInfos;
        /**
         * Counts the files registered for the folder, while completedTransfers counts how many
         * reached endTransfer. The folder ends when the two are equal.
         */
        int totalTransfers = 0;
        int completedTransfers = 0;

        FolderTransferInfo(@NonNull String owner, final int requestId, @NonNull FolderTransfer folder) {
            this.owner = owner;
            this.requestId = requestId;
            this.folder = folder;
        }

        @NonNull
        @Override
        public String toString() {
            return "FolderTransferHelper [" + requestId + " " + folder + "]";
        }
    }

    /**
     * One file transfer from queueing to completion. It holds the request id used in every packet,
     * the byte counts and the compression mode.
     */
    private static class TransferInfo {
        @NonNull
        final String owner;
        final int requestId;
        @NonNull
        final FileTransfer transfer;
        @Nullable
        final FolderTransferInfo folderInfo;
        /**
         * Expected bytes for this transfer, set from the start response. It stays 0 until then,
         * and fileDataReceiver rejects data while it is 0, which also prevents a divide by zero in
         * progress.
         */
        long bytesTotal = 0;
        /**
         * Bytes written to disk after decompression. For pulls, the progress percentage is
         * bytesDone * 100 / bytesTotal.
         */
        long bytesDone = 0;
        /**
         * Copied from the start response, and read by PushEncoder and by fileDataReceiver when it
         * writes data.
         */
        boolean compressed;

        TransferInfo(@NonNull String owner, final int requestId, @NonNull FileTransfer transfer, @Nullable FolderTransferInfo folderInfo) {
            this.owner = owner;
            this.requestId = requestId;
            this.transfer = transfer;
            this.folderInfo = folderInfo;
        }

        @Nullable
        FolderTransfer folder() {
            return folderInfo != null ? folderInfo.folder : null;
        }

        @NonNull
        @Override
        public String toString() {
            return "FileTransferHelper [" + requestId + " request=" + transfer + "]";
        }
    }

    /**
     * <b>State</b>
     */
    private static class TransferState {
        /**
         * Queries waiting for a file list, keyed by request id.
         */
        @NonNull
        final SparseArray<QueryInfo>          queries         = new SparseArray<>();
        /**
         * Transfers not yet started, in the order they were registered.
         */
        @NonNull
        final SafeList<TransferInfo>          queued          = new SafeList<>();
        /**
         * Non-null only while a push is being sent. It is cleared by findTransferInfo,
         * endAllFileTransfers, cancelFolderTransfer or the encoder's own onComplete.
         */
        @Nullable
        PushEncoder                           pushEncoder;
        /**
         * Folder transfers waiting for their file list, keyed by the folder's request id.
         */
        @NonNull
        final SparseArray<FolderTransferInfo> folderTransfers = new SparseArray<>();
        /**
         * The one running push, pull and delete. Each is non-null from the moment its start
         * request is sent until its transfer ends.
         */
        @Nullable
        TransferInfo                          currentPush;
        @Nullable
        TransferInfo                          currentPull;
        @Nullable
        TransferInfo                          currentDelete;
    }
    
    /**
     * Sends a push's file data. The FileEncoder base produces packets and calls onPacket for each
     * one; this subclass paces them on the command queue and, in extended mode, on device
     * acknowledgements, and sends the stop request when encoding finishes.
     */
    private class PushEncoder extends FileEncoder {
        @NonNull
        static final String   TAG         = "BFileHelper-MyPushEncoder";
        /**
         * Limits how often push progress is reported to listeners.
         */
        @NonNull
        final Throttle        throttle    = new Throttle(10000);
        @NonNull
        final TransferInfo    transferInfo;
        /**
         * From the start response. When true, each data packet waits for a DataRsp acknowledgement
         * before it is sent.
         */
        final boolean         extended;
        /**
         * Set by acknowledge from onFileDataRsp and consumed by onPacket. The compare-and-set
         * resets it, so each packet needs its own acknowledgement.
         */
        @NonNull
        final AtomicBoolean   rspReceived = new AtomicBoolean(false);

        PushEncoder(int requestId, @NonNull File file, long offset, int mtu, @NonNull TransferInfo info, boolean ext) throws IOException {
            // The byte count comes from info.bytesTotal and the compression flag from
            // info.compressed, so onStartTransferRspSuccess sets both before it constructs the
            // encoder.
            super(TAG, requestId, file, offset, info.bytesTotal, mtu, info.compressed);
            transferInfo = info;
            extended = ext;
        }

        /**
         * Sends the stop request, and the transfer is ended when onStopTransferRsp handles the
         * reply. The shared field is cleared only if it still points at this encoder, so a newer
         * push's encoder is left alone.
         */
        @Override
        protected void onComplete(final int result) {
            final String desc = FileOpStatus.describe(result);
            Log2.info(TAG, "onComplete", desc);
            sendStopFileTransfer(getRequestId());
            synchronized (state6) {
                if (state6.pushEncoder == null) {
                    Log2.info(TAG, "onComplete task already cleared");
                }
                else if (state6.pushEncoder.equals(this)) {
                    Log2.info(TAG, "onComplete clearing task");
                    state6.pushEncoder = null;
                }
                else {
                    Log2.error(TAG, "onComplete cannot clear task, not me");
                }
            }
        }

        /**
         * Paces a packet before writing it. When result is 0 and responseSize is positive, it
         * polls every 20 ms until no type-227 command is pending and, in extended mode, until an
         * acknowledgement arrives. Stopping the encoder ends either wait without sending.
         */
        @Override
        protected void onPacket(@NonNull byte[] packet, int result, int responseSize) {
            if (result == 0 && responseSize > 0) {
                int rspSleepMs = 0;
                int queueSleepMs = 0;
                // Interrupts are swallowed, so only isStopped ends this wait early.
                while (getHelper().getCommandChannel().hasPendingRequest(227)) {
                    try {
                        Thread.sleep(20);
                        queueSleepMs += 20;
                    }
                    catch (InterruptedException ex) {
                        // keep waiting
                    }
                    if (isStopped()) {
                        Log2.verbose(TAG, "onPacket thread cancelled");
                        return;
                    }
                }
                if (extended) {
                    while (!rspReceived.compareAndSet(true, false)) {
                        try {
                            Thread.sleep(20);
                            rspSleepMs += 20;
                        }
                        catch (InterruptedException ex) {
                            // keep waiting
                        }
                        if (isStopped()) {
                            Log2.verbose(TAG, "onPacket thread cancelled");
                            return;
                        }
                        // The waits are counted in 20 ms sleeps, so after about 500 of them (10000
                        // ms) it gives up and returns without sending this packet.
                        if (rspSleepMs >= 10000) {
                            Log2.error(TAG, "onPacket rspSleepMs TIMEOUT");
                            return;
                        }
                    }
                }
                double totalSleep = (queueSleepMs + rspSleepMs) / 1000.0;
                int bps = (int)(packet.length / totalSleep);
                Log2.verbose(TAG, "onPacket", packet.length + "B queueMs=" + queueSleepMs, "rspMs=" + rspSleepMs,
                        "bps=" + bps, "avg=" + getSpeed() + " remain=" + getRemainingTime() + "s");
                if (!throttle.isThrottled()) {
                    // report progress at most once per throttle interval
                    notifyFileTransferProgress(transferInfo, getPercent());
                }
            }
            // Also reached directly when the pacing condition is false. responseSize is passed as
            // the write's offset argument.
            sendWriteCommandWithOffset(packet, 227, responseSize);
        }

        /**
         * Called by onFileDataRsp under the state6 lock after it checks that the request id
         * matches, and releases the packet waiting in onPacket.
         */
        void acknowledge() {
            Log2.verbose(TAG, "onFileDataRsp");
            rspReceived.set(true);
        }
    }

    /**
     * Assembles the parts of an info reply for a query or folder transfer. onBlob decodes the file
     * list and hands it to onFileInfos, and complete handles failures after decoding or receiving.
     */
    protected final StdBlobReceiver fileInfosReceiver          = new StdBlobReceiver() {
        @NonNull
        static final String TAG = TAG6 + "-FileInfosReceiver";
        @NonNull
        final Throttle      throttle = new Throttle(10000);

        @NonNull
        @Override
        protected String getTag() {
            return TAG;
        }

        @NonNull
        @Override
        protected StdBlobResult onBlob(final int requestId, final int opCode, @NonNull final Blob blob) {
            // A null from the decoder means the blob could not be parsed, and DECODING_ERROR is
            // returned.
            Collection<RemoteFileEntry> fileInfos = InfosCodec.decodeFileInfos(blob);
            if (fileInfos != null) {
                Log2.info(TAG, "onBlob (FileInfos)", fileInfos.size(), "fileInfos returned");
                return onFileInfos(requestId, fileInfos);
            }
            Log2.error(TAG, "onBlob (FileInfos)", "decodeFileInfos FAILED");
            return StdBlobResult.DECODING_ERROR;
        }

        @Override
        protected void complete(final int requestId, final int opCode, @NonNull final StdBlobResult result) {
            // The base handling runs first, then the outcome is reported to whichever caller owns
            // the id.
            super.complete(requestId, opCode, result);
            if (result.isSuccess()) {
                // This just means we are done successfully receiving packets.
                Log2.info(TAG, "onComplete (FileInfos)", requestId, result);
            }
            else {
                // Failure path: a query gets a null result and a folder transfer is ended, each
                // removed from its table so that a late reply matches nothing.
                Log2.error(TAG, "onComplete (FileInfos)", requestId, result);
                final QueryInfo queryInfo = removeQuery("onComplete (FileInfos)", requestId);
                if (queryInfo != null) {
                    Log2.error(TAG, "onComplete (FileInfos)", "failed request was a query");
                    notifyFileInfos(queryInfo, null);
                }
                else {
                    final FolderTransferInfo folderTransferInfo = removeFolderTransfer("onComplete (FileInfos)", requestId);
                    if (folderTransferInfo != null) {
                        Log2.info(TAG, "onComplete (FileInfos)", "failed request was a folderTransfer");
                        notifyFolderTransferComplete(folderTransferInfo.owner, folderTransferInfo.folder);
                    }
                    else {
                        Log2.error(TAG, "onComplete (FileInfos)", "failed request was a neither a query/folderTransfer", requestId);
                    }
                }
            }
        }

        // Throttled progress signal for queries only. Folder transfers get no event while their
        // list is still arriving.
        @Override
        protected void onPacketReceived(int requestId) {
            if (!throttle.isThrottled()) {
                final QueryInfo queryInfo;
                synchronized (state6) {
                    queryInfo = state6.queries.get(requestId);
                }
                if (queryInfo != null) {
                    notifyFileInfosProgress(queryInfo);
                }
            }
        }
    };
    /**
     * Assembles data for running pulls. onBlob appends each blob to the transfer's local file, and
     * complete reports progress or fails the transfer.
     */
    private final StdBlobReceiver              fileDataReceiver       = new StdBlobReceiver() {
        @NonNull
        static final String TAG             = TAG6 + "-FileDataReceiver";

        @NonNull
        @Override
        protected String getTag() {
            return TAG;
        }

        // Rejects data for an id that is not running, or whose start response has not yet set
        // bytesTotal, so no bytes reach disk before the local file was prepared.
        @NonNull
        @Override
        protected StdBlobResult onBlob(final int requestId, final int seq, @NonNull final Blob blob) {
            final TransferInfo transferInfo = findTransferInfo(requestId, false);
            if (transferInfo == null) {
                Log2.error(TAG, "onBlob (FileData)", "transferInfo not found", requestId);
                return StdBlobResult.DECODING_ERROR;
            }
            if (transferInfo.bytesTotal == 0) {
                Log2.error(TAG, "onBlob (FileData)", "transferInfo not initialized", requestId);
                return StdBlobResult.DECODING_ERROR;
            }
            final File localFile = transferInfo.transfer.getLocalFile();
            if (localFile == null) {
                Log2.reportAssertion("unexpected null local file");
                return StdBlobResult.DECODING_ERROR;
            }
            FileOutputStream stream = null;
            try {
                // Parent folders are created only when the file does not exist yet. A failed
                // mkdirs is logged, and opening the stream below then throws
                // FileNotFoundException.
                if (!localFile.isFile()) {
                    final File parent = localFile.getParentFile();
                    if (parent != null && !parent.isDirectory()) {
                        final boolean result = parent.mkdirs();
                        Log2.infoOrError(TAG, result, "onBlob (FileData)", "mkdirs", LogFormat.okOrFailed(result), parent);
                    }
                }
                // Opened in append mode, so consecutive blobs extend the file. This is why full
                // pulls delete the old file on start, while delta pulls keep it and continue from
                // its end.
                stream = new FileOutputStream(localFile, true);
                byte[] compressed = blob.getData();
                // When compression was agreed in the start response, each blob is
                // gzip-decompressed on its own, and bytesDone counts decompressed bytes.
                if (transferInfo.compressed) {
                    compressed = GzipCodec.decompress(compressed);
                }
                stream.write(compressed);
                transferInfo.bytesDone += compressed.length;
                return StdBlobResult.SUCCESS;
            }
            catch (FileNotFoundException ex) {
                Log2.error(TAG, "onBlob (FileData)", "FileNotFoundException", ex);
                ex.printStackTrace();
            }
            catch (IOException ex) {
                Log2.error(TAG, "onBlob (FileData)", "IOException", ex);
                ex.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    }
                    catch (IOException ex) {
                        Log2.error(TAG, "onBlob (FileData)", "IOException (close)", ex);
                        ex.printStackTrace();
                    }
                }
            }
            // Any exception reaches here after the stream is closed in finally, and is reported as
            // a decoding error.
            return StdBlobResult.DECODING_ERROR;
        }

        // A successful blob only updates progress; the transfer stays in its slot. A failure stops
        // the transfer on the device and ends it with status 0.
        @Override
        protected void complete(final int requestId, final int opCode, @NonNull final StdBlobResult result) {
            super.complete(requestId, opCode, result);
            final boolean success = result.isSuccess();
            Log2.verboseOrError(TAG, success, "onComplete", requestId, result.getCode());
            final TransferInfo transferInfo = findTransferInfo(requestId, false);
            if (transferInfo == null) {
                Log2.error(TAG, "onComplete (FileData)", "transferInfo not found", requestId);
                endTransfer("onComplete (FileData)", requestId, true, 0);
            }
            else if (transferInfo.transfer.getType().equals(TransferType.PUSH) || transferInfo.transfer.getType().equals(TransferType.PUSH_DELTA)) {
                Log2.error(TAG, "onComplete (FileData)", "REFLECTION push in pull stream", requestId);
            }
            else {
                if (result.isSuccess()) {
                    // Uses a long multiply before dividing: 250 of 1000 bytes gives 25000 / 1000 =
                    // 25 percent. bytesTotal is non-zero here because onBlob refuses data while it
                    // is 0.
                    int progress = (int)(transferInfo.bytesDone * 100 / transferInfo.bytesTotal);
                    notifyFileTransferProgress(transferInfo, progress);
                }
                else {
                    endTransfer("onComplete (FileData)", requestId, true, 0);
                }
            }
        }
    };
}
