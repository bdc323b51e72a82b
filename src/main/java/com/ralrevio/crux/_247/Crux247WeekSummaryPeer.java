package com.ralrevio.crux._247;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxPeers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TreeMap;

/**
 * The core's week summary for the device: the day summaries of one week, from the week's first day
 * up to the day it was made for. Its encoded form is little endian: format 1, the first day of
 * the week (Calendar number), the day count, 0, the week's first day code, then each day: its
 * index in the week, its day seconds and its totals (floats) by Crux247DataType.
 */
public final class Crux247WeekSummaryPeer {

    private final int weekStartDayCode;
    private final int lastDayCode;
    private final int startDay;
    @NonNull
    private final TreeMap<Integer, Crux247DaySummaryPeer> days = new TreeMap<>();

    public Crux247WeekSummaryPeer(int dayCode, int startDay) {
        this.startDay = startDay;
        this.lastDayCode = dayCode;
        this.weekStartDayCode = dayCode - Crux247Days.daysSinceStartOfWeek(dayCode, startDay);
    }

    @Nullable
    public static Crux247WeekSummaryPeer get(long handle) {
        return CruxPeers.get(handle, Crux247WeekSummaryPeer.class);
    }

    /** Keeps a copy of the day; false for a day outside the week. */
    public boolean add(@NonNull Crux247DaySummaryPeer day) {
        if (day.dayCode < weekStartDayCode || day.dayCode > lastDayCode) {
            return false;
        }
        days.put(day.dayCode, day.copy());
        return true;
    }

    @NonNull
    public byte[] encode() {
        int types = Crux247DataType.VALUES.length;
        ByteBuffer b = ByteBuffer.allocate(8 + days.size() * (5 + 4 * types)).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).put((byte) startDay).put((byte) days.size()).put((byte) 0).putInt(weekStartDayCode);
        for (Crux247DaySummaryPeer day : days.values()) {
            b.put((byte) (day.dayCode - weekStartDayCode)).putInt(day.daySeconds);
            for (int type : Crux247DataType.VALUES) {
                b.putFloat(day.getTotalValue(type));
            }
        }
        return b.array();
    }
}
