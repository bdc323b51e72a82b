package app.firmware;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Holds a set of firmware bytes that are being transferred, and
 * keeps track of whether the count and time headers have been sent.
 */
class TransferBuffer {
    /**
     * Maximum amount we can store in a single buffer
     */
    private static final int MAX_SIZE = 1 << 10;

    /**
     * The bytes held in this buffer.
     */
    private final ArrayList<Byte> data = new ArrayList<>(MAX_SIZE);

    /**
     * The time of this data.
     */
    private final long timestamp;

    /**
     * The next byte to read.
     */
    private int readPos = 0;

    /**
     * Transferred the count.
     */
    private boolean countSent;

    /**
     * Transferred the time.
     */
    private boolean timeSent;

    /**
     * Create a new buffer.
     *
     * @param timestamp timestamp of this data
     */
    TransferBuffer(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Get the number of available, unread bytes.
     */
    private int available() {
        // Unread count is size minus readPos; an empty buffer reports 0.
        return data.size() > 0 ? data.size() - readPos : 0;
    }

    private int free() {
        return MAX_SIZE - size();
    }

    /**
     * Adds data to the buffer.
     */
    boolean add(byte b) {
        // Capacity is MAX_SIZE (1024) bytes; once full, add returns false and the byte is dropped.
        boolean success = hasSpace();
        if (success) {
            data.add(b);
        }

        return success;
    }

    /**
     * Attempt to fill the given buffer with as much of the data as we can.
     */
    int read(int count, @NonNull byte[] output, int outputStartIndex) {
        // Copies at most count bytes; output must hold outputStartIndex + count entries.
        int maxAvailable = available();
        if (maxAvailable > count) {
            maxAvailable = count;
        }

        if (maxAvailable > 0) {
            for (int i = 0; i < maxAvailable; ++i) {
                output[outputStartIndex + i] = data.get(readPos++);
            }
        }

        return maxAvailable;
    }

    /**
     * Write a count header command into the given array.
     *
     * @return the number of bytes written
     */
    int writeCountHeader(@NonNull byte[] output) {
        // Size goes little-endian in two bytes after command byte 6, e.g. 1024 becomes 06 00 04.
        // MAX_SIZE fits in 16 bits.
        int count = size();

        output[0] = 6;
        output[1] = (byte) count;
        output[2] = (byte) (count >> 8);

        countSent = true;

        return 3;
    }

    /**
     * Write a time header command into the given array.
     *
     * @return the number of bytes written
     */
    int writeTimeHeader(@NonNull byte[] output) {
        output[0] = 4;
        // Only the low 32 bits are sent, little-endian: 0x12345678 becomes 04 78 56 34 12. Higher
        // bits are dropped.
        long x = timestamp;
        output[1] = (byte) x;
        output[2] = (byte) (x >> 8);
        output[3] = (byte) (x >> 16);
        output[4] = (byte) (x >> 24);

        timeSent = true;

        return 5;
    }

    long getTimestamp() {
        return timestamp;
    }

    boolean hasUnread() {
        return available() > 0;
    }

    boolean hasSpace() {
        return free() > 0;
    }

    boolean isCountSent() {
        return countSent;
    }

    boolean isTimeSent() {
        return timeSent;
    }

    int size() {
        return data.size();
    }

    /**
     * Reset the buffer to make reading of the data possible again.
     */
    void reset() {
        // Data is kept; reading rewinds and both header flags clear so the buffer can be resent
        // from its headers onward.
        readPos = 0;
        timeSent = false;
        countSent = false;
    }

}
