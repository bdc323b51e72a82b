package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmin.fit.Mesg;
import com.ralrevio.crux.CruxPeers;

/**
 * The core's FIT parser: it decodes the file once and hands the messages, in file order, to the
 * CruxFitParser through putCruxResponseLong (message number, name, handle of the message), the
 * way the parser's hooks expect them. Each handed message lives until putCruxResponseLong returns;
 * the parser keeps its own copy.
 */
final class CruxFitParserPeer {

    /** The message numbers CruxFitParser has a wrapper for (it has none for 206 and 207). */
    private static final int[] HANDLED = {0, 8, 9, 12, 18, 19, 20, 21, 23, 26, 31, 32, 34, 53, 80, 81, 101, 142,
            65280, 65281, 65282, 65284, 65286};

    @NonNull
    private final String path;
    @Nullable
    private CruxFitFileData data;
    private int next;
    private int lastPercent = -1;

    CruxFitParserPeer(@NonNull String path) {
        this.path = path;
    }

    @Nullable
    static CruxFitParserPeer get(long handle) {
        return CruxPeers.get(handle, CruxFitParserPeer.class);
    }

    private static boolean handled(int num) {
        for (int n : HANDLED) {
            if (n == num) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands on the messages: all that are left, or those up to and including the next record.
     *
     * @return for all: whether the whole file was read intact; for the next record: whether one
     * was handed on.
     */
    boolean parse(@NonNull CruxFitParser parser, boolean all) {
        if (data == null) {
            data = CruxFitFileData.read(path);
        }
        int size = data.mesgs.size();
        while (next < size) {
            Mesg mesg = data.mesgs.get(next++);
            int num = mesg.getNum();
            if (handled(num)) {
                long handle = CruxPeers.put(mesg);
                parser.putCruxResponseLong(num, mesg.getName(), handle);
                CruxPeers.free(handle);
            }
            int percent = next * 100 / size;
            if (percent != lastPercent) {
                lastPercent = percent;
                parser.onProgressPercent(percent);
            }
            if (!all && num == CruxFitFileData.MESG_RECORD) {
                return true;
            }
        }
        return all && data.valid;
    }
}
