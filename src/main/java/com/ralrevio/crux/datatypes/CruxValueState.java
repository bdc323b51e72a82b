/*
 * Gives each value state a fixed integer code and maps codes back to states. A static block fills
 * CODE_LOOKUP once at class load from VALUES and throws an AssertionError if two constants share a
 * code.
 */
package com.ralrevio.crux.datatypes;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum CruxValueState {

    KNOWN(1),
    NO_WORKOUT(2),
    NONSENSE(3),
    NOT_SOURCED(4),
    WAITING(5);
    
    // -------------------------------------------------------------------------------------------
    
    @NonNull
    public final static CruxValueState[] VALUES = CruxValueState.values();
    
    // -------------------------------------------------------------------------------------------
    
    @NonNull
    private static SparseArray<CruxValueState> CODE_LOOKUP = new SparseArray<>();

    static {
        // Populate CODE_LOOKUP
        for (CruxValueState state : VALUES) {
            if (CODE_LOOKUP.indexOfKey(state.code) >= 0) {
                throw new AssertionError("Non unique code " + state.code);
            }
            CODE_LOOKUP.put(state.code, state);
        }
    }
    
    /**
     * Returns null for any code not assigned above, for example 0 or 6, so callers must handle a
     * missing state.
     */
    @Nullable public static CruxValueState fromCode(int code) {
        return CODE_LOOKUP.get(code);
    }

    // -------------------------------------------------------------------------------------------

    private final int code;

    CruxValueState(int code) {
        this.code = code;
    }
    
    public int getCode() {
        return code;
    }
}
