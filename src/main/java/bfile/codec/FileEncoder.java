/*
 * Streams a byte range of a file to a subclass as encoded packets, using a dedicated Sender
 * thread. The constructor opens and seeks the file, and start launches the thread once. The thread
 * reads chunks of up to 4096 bytes, optionally gzip-compresses each one, splits it by
 * maxPacketSize and hands every packet to onPacket. Progress holds the count of bytes still to
 * read and the started flag, and both the reader thread and the progress getters lock on it. The
 * run ends through finish, which closes the file and posts onComplete to the main looper; stop
 * sets a cancel flag that the thread checks between packets.
 */
package bfile.codec;

import androidx.annotation.NonNull;

import app.codec.GzipCodec;
import app.bolt.transfer.BoltFileTransferManager.FileOpStatus;
import app.log.Log2;
import app.env.NamedHandler;
import app.transport.blob.BlobUtils;
import app.units.TimePeriod;
import app.util2.SafeList;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import static app.log.LogFormat.formatBytes;

public abstract class FileEncoder {
    private final long startTime;
    private final boolean encrypt;
    private final int packetSize;
    private final int requestId;
    @NonNull
    private final String key;
    @NonNull
    private final File file;
    @NonNull
    private final RandomAccessFile input;
    /**
     * The requested length, not the file size; transferred bytes and percent are measured against
     * it.
     */
    private final long totalSize;
    @NonNull
    private final Progress progress = new Progress();
    @NonNull
    private final Sender sender;

    public FileEncoder(
            @NonNull String key,
            int requestId,
            @NonNull File file,
            long offset,
            long length,
            int maxPacketSize,
            boolean encrypt) throws IOException {
        this.requestId = requestId;
        this.file = file;
        this.progress.remaining = length;
        this.totalSize = length;
        this.packetSize = maxPacketSize;
        this.encrypt = encrypt;

        // The file is opened and positioned here, so a missing file or bad offset fails the
        // constructor. It is closed by Sender.finish, by stop before start, or here if seek fails.
        input = new RandomAccessFile(file, "r");
        try {
            input.seek(offset);
        } catch (IOException e) {
            input.close();
            throw e;
        }
        this.startTime = TimePeriod.upTimeMs();

        this.key = key;
        sender = new Sender(key + '-' + requestId);
    }

    /**
     * Average bytes per second: transferred bytes over elapsed seconds, e.g. 8192 bytes after 2000
     * ms gives 4096. Time is counted from construction, not from start, so any delay before start
     * lowers the figure.
     */
    protected int getSpeed() {
        double interval = TimePeriod.msSince(startTime);
        return (int) (getTransferred() / (interval / 1000d));
    }

    /**
     * Seconds left at the average speed, e.g. 40960 bytes remaining at 4096 bytes per second gives
     * 10. Returns 0 while nothing has been sent. Re-entering the progress lock inside
     * getTransferred works because Java monitors are reentrant.
     */
    protected int getRemainingTime() {
        synchronized (progress) {
            int speed = getSpeed();
            if (speed == 0) {
                return 0;
            }
            return (int) (progress.remaining / speed);
        }
    }

    protected long getTransferred() {
        synchronized (progress) {
            return this.totalSize - progress.remaining;
        }
    }

    /**
     * Whole percent of the requested length, truncated, e.g. 2048 of 8192 gives 25. A zero length
     * reports 0 instead of dividing by zero.
     */
    protected int getPercent() {
        if (this.totalSize == 0) {
            return 0;
        }

        return (int) (getTransferred() * 100 / this.totalSize);
    }

    public int getRequestId() {
        return this.requestId;
    }

    /**
     * True as soon as stop has been called, even before the Sender thread has noticed.
     */
    protected boolean isStopped() {
        return sender.cancelled.get();
    }

    /**
     * Checking started under the lock ensures the thread starts only once; a second Thread.start
     * would throw IllegalThreadStateException.
     */
    public void start() {
        synchronized (progress) {
            if (progress.started) {
                Log2.debug(key, "start already started");
                return;
            }

            Log2.debug(key, "start");

            sender.start();
            progress.started = true;
        }
    }

    public void stop() {
        Log2.debug(key, "stop");

        // The flag is set before the interrupt so the loop sees it on its next check.
        sender.cancelled.set(true);
        sender.interrupt();

        // Once started, the Sender owns the file and closes it in finish. Before that point
        // nothing else would close it, so stop does.
        synchronized (progress) {
            if (!progress.started) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "BFileEncoder [" + requestId + " " + file + "]";
    }

    /**
     * Called on the Sender thread for each encoded packet. The second argument receives the
     * packet's index within the current chunk, and seq counts packets across the whole transfer.
     */
    protected abstract void onPacket(@NonNull byte[] data, int length, int seq);

    /**
     * Runs on the main looper after the file is closed. Status is 0 when all bytes were read or
     * the file ran out early, 1 when cancelled, and 2 on an IOException.
     */
    protected abstract void onComplete(int status);


    private static class Progress {
        long remaining;
        boolean started;
    }


    /**
     * Holds the cancel flag that stop, isStopped and its own loop read.
     */
    private class Sender extends Thread {
        @NonNull
        final AtomicBoolean cancelled = new AtomicBoolean(false);

        Sender(@NonNull String name) {
            super(name);
        }

        /**
         * Closes the input before posting, so the file is released before the subclass hears of
         * completion. onComplete then runs on the main thread rather than on this worker.
         */
        void finish(final int status) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }


            Log2.verbose(key, ">> Handler post in onComplete", FileOpStatus.describe(status));

            NamedHandler.createOnMainLooper(key).post(new Runnable() {
                @Override
                public void run() {
                    Log2.verbose(key, "<< Handler run in onComplete", FileOpStatus.describe(status));
                    onComplete(status);
                }
            });
        }

        @Override
        public void run() {
            Log2.verbose(key, "run sending", file, "using maxPacketSize", packetSize);

            int seq = 0;

            // Cancellation is checked at the top of each chunk and again before each packet, so
            // stop takes effect within one packet.
            while (!cancelled.get()) {
                try {
                    long remaining;
                    int read;
                    byte[] buffer;

                    // Reading and the remaining update happen under one lock, so getters never see
                    // a chunk that was read but not yet counted. Chunk size is min(4096,
                    // remaining): 10000 bytes go out as 4096, 4096 and 1808, and the next count of
                    // 0 ends with status 0.
                    synchronized (progress) {
                        // detect when no more to send
                        int count = (int) Math.min(4096L, progress.remaining);
                        if (count <= 0) {
                            Log2.verbose(key, "run no more data needed, COMPLETE");
                            finish(0);
                            return;
                        }

                        // get some data to send
                        buffer = new byte[count];
                        read = input.read(buffer);

                        // remaining maybe 0
                        progress.remaining -= read;
                        remaining = progress.remaining;
                    }

                    // A read of -1 or 0 means the file ended before the requested length was
                    // reached; this still reports status 0.
                    if (read <= 0) {
                        Log2.error(key, "run more data expected, but not available, send COMPLETE");
                        finish(0);
                        return;
                    }

                    // trim
                    if (read != buffer.length) {
                        // After a short read, the tail of the buffer holds unused zeros that would
                        // otherwise be compressed and sent.
                        buffer = Arrays.copyOf(buffer, read);
                    }

                    int originalSize = buffer.length;
                    if (encrypt) {
                        // The raw chunk itself is passed as compressOrDefault's default value.
                        buffer = GzipCodec.compressOrDefault(buffer, buffer);
                    }

                    int compressedSize = buffer.length;
                    // Compressed size as a percent of the raw size, used for the log, e.g. 4096
                    // compressed to 1024 gives 25. originalSize is at least 1 here because read
                    // was positive.
                    int compression = compressedSize * 100 / originalSize;

                    // Each chunk is split on its own, tagged with requestId and the DATA and
                    // DATA_LAST opcodes, and sized by packetSize.
                    SafeList<byte[]> binaryParts = BlobUtils.encodeBytesToPackets(
                            buffer,
                            requestId,
                            0,
                            FilePacket.OpCodes.DATA,
                            FilePacket.OpCodes.DATA_LAST,
                            packetSize);

                    int count = binaryParts.size();

                    Log2.verbose(key, "run",
                            originalSize + ">" + compressedSize,
                            count + " packets",
                            compression + "%",
                            formatBytes(remaining, "?") + " remain");

                    for (int i = 0; i < count; i++) {
                        if (cancelled.get()) {
                            break;
                        }

                        byte[] binaryPart = binaryParts.get(i);
                        // seq is not reset per chunk, so it numbers packets across the whole file.
                        onPacket(binaryPart, i, seq++);
                    }

                } catch (IOException e) {
                    Log2.error(key, "run IOException", e);
                    e.printStackTrace();
                    finish(2);
                    return;
                }
            }

            // Reached only when the loop exits through the cancel flag, which is reported as
            // status 1.
            finish(1);
        }
    }


}
