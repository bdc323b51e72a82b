/*
 * Lists the states an upload can be in, each with a fixed integer code and a lowercase string key.
 * At class load a static block builds reverse lookup tables for both and throws AssertionError if
 * two constants share a code or a key. fromCode and fromKey use these tables to turn stored values
 * back into constants. getTitleRes maps each state to a display string resource.
 */
package com.ralrevio.support.share;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;

import java.util.HashMap;
import java.util.Map;

public enum UploadStatus {

    NOT_UPLOADED(0, "not_uploaded"),
    QUEUED(1, "queued"),
    UPLOADING(2, "uploading"),
    UPLOADED(3, "uploaded"),
    UNKNOWN(4, "unknown");

    // ---------------------------------------------------------------------------------------------
    // Statics
    // ---------------------------------------------------------------------------------------------

    @NonNull
    public static final UploadStatus[] VALUES = values();

    // ---------------------------------------------------------------------------------------------
    // 	MEMBERS
    // ---------------------------------------------------------------------------------------------

    private static @NonNull SparseArray<UploadStatus> BY_CODE = new SparseArray<>();
    /**
     * Filled by the static block below, which runs after VALUES because static initialisers run in
     * textual order.
     */
    private static @NonNull Map<String, UploadStatus> BY_KEY = new HashMap<>();

    static {
        for (UploadStatus uploadStatus : VALUES) {
            // SparseArray.put silently replaces an existing entry, so duplicate codes are checked
            // with indexOfKey before inserting.
            if (BY_CODE.indexOfKey(uploadStatus.code) >= 0) {
                throw new AssertionError("Non unique code " + uploadStatus.code);
            }
            BY_CODE.put(uploadStatus.code, uploadStatus);

            // HashMap.put returns the previous value, so a non-null return means two constants
            // share a key.
            if (BY_KEY.put(uploadStatus.key, uploadStatus) != null) {
                throw new AssertionError("Non unique key " + uploadStatus.key);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // CONSTRUCTION
    // ---------------------------------------------------------------------------------------------

    private final int code;

    private final @NonNull String key;

    UploadStatus(int code, @NonNull String key) {
        this.code = code;
        this.key = key;
    }

    // ---------------------------------------------------------------------------------------------
    // 	GETTERS
    // ---------------------------------------------------------------------------------------------

    public static @Nullable UploadStatus fromCode(int code) {
        // Returns null for any code no constant uses.
        return BY_CODE.get(code);
    }

    /**
     * The key is lowercased before lookup, so "Queued" finds QUEUED; a null key finds nothing and
     * returns null, because no null key is ever stored.
     */
    public static @Nullable UploadStatus fromKey(@Nullable String key) {
        if (key != null) {
            return BY_KEY.get(key.toLowerCase());
        } else {
            return BY_KEY.get(key);
        }
    }

    public int getCode() {
        return code;
    }

    public @NonNull String getKey() {
        return key;
    }

    /**
     * NOT_UPLOADED deliberately has no title and returns 0; callers must treat 0 as "no title".
     * The code after the switch runs only for a constant with no case, which reports an assertion
     * and also returns 0.
     */
    public @StringRes int getTitleRes() {
        switch (this) {
            case NOT_UPLOADED:
                return 0;

            case QUEUED:
                return R.string.QUEUED;

            case UPLOADING:
                return R.string.UPLOADING;

            case UPLOADED:
                return R.string.UPLOADED;

            case UNKNOWN:
                return R.string.UNKNOWN;
        }

        Log2.reportAssertion(this);
        return 0;
    }

}
