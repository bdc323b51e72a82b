// Stand-in for the device's side of the file characteristic: lists, sends, keeps and deletes the files of the folder it serves.
package device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.queue.adapter.CharacteristicTypes;
import app.bolt.transfer.BoltFileTransferManager.RemoteFileEntry;
import app.bolt.transfer.FileQuery;
import app.codec.ByteReader;
import app.json.FileUtils;
import app.log.Log2;
import app.transport.blob.Blob;
import app.transport.blob.BlobUtils;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobResult;
import app.transport.blob.StdBlobStatus;

import bfile.codec.FilePacket.OpCodes;
import bfile.codec.GetInfosCodec;
import bfile.codec.InfosCodec;
import bfile.codec.MtuValidationCodec;
import bfile.codec.StartTransferCodec;
import bfile.codec.StartTransferCodec.StartTransferReq;
import bfile.codec.StartTransferCodec.TransferResult;
import bfile.codec.StartTransferCodec.TransferType;
import bfile.codec.StopTransferPacket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's side of the file characteristic: it lists, sends, keeps and deletes the
 * files of the folder that the app.device.files setting names (the device's path /a/b is the file
 * a/b of that folder), in the app's own wire form (bfile.codec). A file it can't read is answered
 * FILE_NOT_FOUND, and with no folder named it holds no files. No device logic.
 */
class FileAnswer implements StandInDevice.Answer {

    @NonNull
    private static final String TAG = "StandInDevice-File";

    @NonNull
    private final StandInDevice device;

    /** Files being pushed by the app, by request id: the device's path and the bytes so far. */
    @NonNull
    private final Map<Integer, Push> pushes = new ConcurrentHashMap<>();

    private static class Push {
        @NonNull
        final String path;
        @NonNull
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Push(@NonNull String path) {
            this.path = path;
        }
    }

    FileAnswer(@NonNull StandInDevice device) {
        this.device = device;
    }

    /** The folder's file for a path on the device, or null when no folder is named. */
    @Nullable
    static File local(@NonNull StandInDevice device, @NonNull String path) {
        return device.files != null ? new File(device.files, path) : null;
    }

    /** The files under a folder of the stand-in's, none when it is null or missing. */
    @NonNull
    static List<File> filesIn(@Nullable File folder) {
        List<File> out = new ArrayList<>();
        if (folder != null && folder.isDirectory()) {
            FileUtils.walkFiles(folder, new FileUtils.FileVisitor() {
                @Override
                public void visitFile(@NonNull File file) {
                    out.add(file);
                }

                @Override
                public void visitDirectory(@NonNull File dir) {
                }
            });
        }
        return out;
    }

    @Override
    public void answer(@NonNull StandInDevice device, @NonNull byte[] request) {
        ByteReader r = new ByteReader(request);
        int op = r.readUnsignedByte();
        switch (op) {
            case OpCodes.GET_INFOS_REQ:
            case OpCodes.GET_INFOS_REQ_LAST:
                queries.addRawPacket(r, op == OpCodes.GET_INFOS_REQ_LAST);
                break;
            case OpCodes.START_TRANSFER_REQ:
            case OpCodes.START_TRANSFER_REQ_LAST:
                transfers.addRawPacket(r, op == OpCodes.START_TRANSFER_REQ_LAST);
                break;
            case OpCodes.DATA:
            case OpCodes.DATA_LAST:
                pushData.addRawPacket(r, op == OpCodes.DATA_LAST);
                break;
            case OpCodes.STOP_TRANSFER:
                StopTransferPacket.StopTransferReq stop = StopTransferPacket.decodeReq(r);
                Push push = stop != null ? pushes.remove(stop.getOpCode()) : null;
                if (push != null) {
                    send(StopTransferPacket.encodeRsp(stop.getOpCode(), keep(push) ? 0 : 2));
                }
                break;
            case OpCodes.MTU_VALIDATION_REQ:
                send(MtuValidationCodec.encodeRsp(r.readRemainingBytes()));
                break;
            default:
                Log2.warn(TAG, "answer not answered", op);
                break;
        }
    }

    private void send(@NonNull byte[] bytes) {
        device.send(CharacteristicTypes.BFILE, bytes);
    }

    private void sendParts(@NonNull List<byte[]> parts) {
        for (byte[] part : parts) {
            send(part);
        }
    }

    private boolean keep(@NonNull Push push) {
        File file = local(device, push.path);
        try {
            if (file == null) return false;
            File parent = file.getParentFile();
            if (parent != null) Files.createDirectories(parent.toPath());
            Files.write(file.toPath(), push.data.toByteArray());
            return true;
        } catch (IOException e) {
            Log2.error(TAG, "keep", push.path, e);
            return false;
        }
    }

    /** A query for files: answered with the entries of the folder that match it. */
    @NonNull
    private final StdBlobReceiver queries = new StdBlobReceiver(OpCodes.GET_INFOS_RSP) {

        @Nullable
        private List<byte[]> infos;

        @NonNull
        @Override
        protected String getTag() {
            return TAG + "-Query";
        }

        @NonNull
        @Override
        protected StdBlobResult onBlob(int id, int seq, @NonNull Blob blob) {
            FileQuery query = GetInfosCodec.decodeRequest(blob.getData());
            if (query == null) return StdBlobResult.DECODING_ERROR;
            String base = query.getBasePath().endsWith("/") ? query.getBasePath() : query.getBasePath() + "/";
            List<RemoteFileEntry> entries = new ArrayList<>();
            File folder = local(device, base);
            if (folder != null) {
                for (RemoteFileEntry e : query.rebase(folder.getPath()).querySync()) {
                    String path = base + folder.toPath().relativize(new File(e.getPath()).toPath());
                    entries.add(new GetInfosCodec.FileInfoImpl(path, e.isFile(), e.getUpdateTime(), e.getMd5(),
                            e.getCrc(), e.getSize()));
                }
            }
            infos = InfosCodec.encodeFileInfos(query, entries, id, device.packetSize());
            return StdBlobResult.SUCCESS;
        }

        @Override
        protected void onResponse(@NonNull byte[] response) {
            send(response);
            if (infos != null) sendParts(infos);
            infos = null;
        }
    };

    /** A transfer's start: a file is sent, made ready to receive or deleted. */
    @NonNull
    private final StdBlobReceiver transfers = new StdBlobReceiver(OpCodes.START_TRANSFER_RSP) {

        /** The pulled file's request id and bytes, sent after the answer. */
        private int pullId;
        @Nullable
        private byte[] pull;

        @NonNull
        @Override
        protected String getTag() {
            return TAG + "-Transfer";
        }

        @NonNull
        @Override
        protected StdBlobResult onBlob(int id, int seq, @NonNull Blob blob) {
            StartTransferReq req = StartTransferCodec.decodeReq(blob.getData());
            if (req == null) return StdBlobResult.DECODING_ERROR;
            File file = local(device, req.getPath());
            TransferType type = req.getTransferType();
            TransferResult result = TransferResult.SUCCESS;
            long size = 0;
            try {
                if (file == null) {
                    result = type == TransferType.PUSH ? TransferResult.FILE_ACCESS_ERROR : TransferResult.FILE_NOT_FOUND;
                } else if (type == TransferType.PULL) {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    pull = req.getOffset() < bytes.length ? Arrays.copyOfRange(bytes, (int) req.getOffset(), bytes.length) : null;
                    pullId = id;
                    size = bytes.length - Math.min(req.getOffset(), bytes.length);
                    if (pull == null) result = TransferResult.OFFSET_AT_END;
                } else if (type == TransferType.PUSH) {
                    Push push = new Push(req.getPath());
                    if (req.getOffset() > 0 && file.isFile()) {
                        push.data.write(Files.readAllBytes(file.toPath()));
                    }
                    size = push.data.size();
                    pushes.put(id, push);
                } else if (!file.delete()) {
                    result = TransferResult.FILE_NOT_FOUND;
                }
            } catch (IOException e) {
                Log2.warn(TAG, "onBlob", req, e);
                result = TransferResult.FILE_NOT_FOUND;
            }
            return new StdBlobResult(StdBlobStatus.SUCCESS, StartTransferCodec.encodeRsp(result, type, size, false));
        }

        @Override
        protected void onResponse(@NonNull byte[] response) {
            send(response);
            if (pull != null) {
                sendParts(BlobUtils.encodeBytesToPackets(pull, pullId, 0, OpCodes.DATA, OpCodes.DATA_LAST, device.packetSize()));
                send(StopTransferPacket.encodeRsp(pullId, 0));
            }
            pull = null;
        }
    };

    /** A part of a file that the app pushes, kept until the app stops the transfer. */
    @NonNull
    private final StdBlobReceiver pushData = new StdBlobReceiver(OpCodes.DATA_RSP) {

        @NonNull
        @Override
        protected String getTag() {
            return TAG + "-Push";
        }

        @NonNull
        @Override
        protected StdBlobResult onBlob(int id, int seq, @NonNull Blob blob) {
            Push push = pushes.get(id);
            if (push == null) return StdBlobResult.DECODING_ERROR;
            push.data.write(blob.getData(), 0, blob.getData().length);
            return StdBlobResult.SUCCESS;
        }

        @Override
        protected void onResponse(@NonNull byte[] response) {
            send(response);
        }
    };
}
