/*
 * Enumerates nine avg types, each tied to a fixed int code from 0 to 8. A static block fills a
 * SparseArray from code to constant and throws AssertionError at class load if two constants share
 * a code, and fromCode looks codes up in it.
 */
package com.ralrevio.crux.track;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressWarnings("unused")
public enum CruxAvgType {

    AVG(0),
    MAX(1),
    MIN(2),
    RANGE(3),
    ACCUM(4),
    ACCUM_OVER_TIME(5),
    LAST(6),
    FIRST(7),
    ACCUM_PLUS_TIME(8);

    @NonNull
    public static final CruxAvgType[] VALUES = values();

    @NonNull
    private static final SparseArray<CruxAvgType> CODE_LOOKUP = new SparseArray<>();

    static {
        for (CruxAvgType e : VALUES) {
            if (CODE_LOOKUP.get(e.code) == null) {
                CODE_LOOKUP.put(e.code, e);
            } else {
                throw new AssertionError("Non unique code");
            }
        }
    }

    private final int code;

    CruxAvgType(int code) {
        this.code = code;
    }

    /**
     * Returns null for any code with no constant, for example 9 or -1.
     */
    @Nullable
    public static CruxAvgType fromCode(int code) {
        return CODE_LOOKUP.get(code);
    }

    public int getCode() {
        return code;
    }

    /**
     * True only for ACCUM; ACCUM_OVER_TIME and ACCUM_PLUS_TIME return false.
     */
    public boolean isAccum() {
        return (this == ACCUM);
    }

    public boolean isFirst() {
        return (this == FIRST);
    }

    public boolean isLast() {
        return (this == LAST);
    }
}
