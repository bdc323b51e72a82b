package com.ralrevio.crux.track;

import androidx.annotation.NonNull;

/**
 * The 32-bit code of a CruxDefn: the data type code in the low 8 bits, the avg type in the next
 * 4 and the period type in the 4 after (15 marks a missing one), and the period index as a signed
 * 16-bit value in the top 16 bits, where the LOWEST and HIGHEST sentinels take its top values.
 */
public final class CruxDefnCodec {

    private static final int NONE = 0xFF;
    private static final int NONE_4 = 0xF;
    private static final int LOWEST_16 = 0x7FFF;
    private static final int HIGHEST_16 = 0x7FFE;

    private CruxDefnCodec() {}

    public static int encode(int dataTypeCode, int avgTypeCode, int periodTypeCode, int index) {
        int avg = (avgTypeCode == NONE) ? NONE_4 : (avgTypeCode & 0xF);
        int period = (periodTypeCode == NONE) ? NONE_4 : (periodTypeCode & 0xF);
        int index16;
        if (index == CruxPeriodDefn.LOWEST) {
            index16 = LOWEST_16;
        } else if (index == CruxPeriodDefn.HIGHEST) {
            index16 = HIGHEST_16;
        } else {
            index16 = Math.max(-0x8000, Math.min(HIGHEST_16 - 1, index)) & 0xFFFF;
        }
        return (dataTypeCode & 0xFF) | (avg << 8) | (period << 12) | (index16 << 16);
    }

    /** {data type code, avg code (255 none), period type code (255 none), index}. */
    @NonNull
    public static int[] decode(int code) {
        int avg = (code >>> 8) & 0xF;
        int period = (code >>> 12) & 0xF;
        int index = code >> 16;
        if (index == LOWEST_16) {
            index = CruxPeriodDefn.LOWEST;
        } else if (index == HIGHEST_16) {
            index = CruxPeriodDefn.HIGHEST;
        }
        return new int[]{code & 0xFF, (avg == NONE_4) ? NONE : avg, (period == NONE_4) ? NONE : period, index};
    }
}
