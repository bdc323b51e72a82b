/*
 * Keeps a list of integer types in a CruxClmTypeListData registered in CruxPeers, while the
 * wrapper holds only the handle. The constructors and most operations first call checkLoadCrux.
 * When it reports false, no handle is created, contains, add and decode return false, and encode
 * returns null. Types can be added one at a time, given as a list, or read from bytes with decode,
 * and encode turns the list back into bytes.
 */
package com.ralrevio.crux.codecs.clm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

import java.util.List;

/**
 * Java class wrapper for corresponding CruxClmTypeList C++ class.
 */
public class CruxClmTypeList extends CruxObject {

    @NonNull
    private final static String TAG = "CruxClmTypeList";

    // =============================================================================================

    public CruxClmTypeList() {
        if (checkLoadCrux()) {
            initCppObj(create_c_obj());
        }
    }

    // cObj is not used; a new object is created
    public CruxClmTypeList(long cObj) {
        if (checkLoadCrux()) {
            initCppObj(create_c_obj());
        }
    }

    /**
     * Types are added in the list's order through add, and each boolean result is ignored.
     */
    public CruxClmTypeList(@NonNull List<Integer> types) {
        if (checkLoadCrux()) {
            initCppObj(create_c_obj());
            for (int type : types) {
                add(type);
            }
        }
    }

    private long getCObj() {
        return mCppObj;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // The handle is freed only when the load check passes.
        if (checkLoadCrux()) {
            crux_free(getCObj());
        }
    }

    @Override
    protected @NonNull
    String TAG() {
        return TAG;
    }

    // =============================================================================================

    public int getLength() {
        // Reads the size straight through the handle without the load check that the other
        // operations make.
        return get_length(getCObj());
    }

    public boolean contains(int type) {
        if (!checkLoadCrux()) {
            return false;
        }

        return contains(getCObj(), type);
    }

    public boolean add(int type) {
        if (!checkLoadCrux()) {
            return false;
        }

        return add(getCObj(), type);
    }

    public boolean decode(@NonNull byte[] data) {
        if (!checkLoadCrux()) {
            return false;
        }

        return decode(getCObj(), data, data.length);
    }

    /**
     * @return the encoded representation of the object or null if error
     */
    public @Nullable
    byte[] encode() {
        if (!checkLoadCrux()) {
            return null;
        }

        return encode(getCObj());
    }

    // =============================================================================================
    // java native
    private static long create_c_obj() {
        // Each wrapper gets its own fresh data object, so two lists never share types.
        return com.ralrevio.crux.CruxPeers.put(new CruxClmTypeListData());
    }

    private static int get_length(long cObj) {
        return CruxClmTypeListData.of(cObj).types.size();
    }

    private static boolean contains(long cObj, int type) {
        return CruxClmTypeListData.of(cObj).types.contains(type);
    }

    private static boolean add(long cObj, int type) {
        return CruxClmTypeListData.of(cObj).add(type);
    }

    private static boolean decode(long cObj, @NonNull byte[] data, int length) {
        return CruxClmTypeListData.of(cObj).decode(data, length);
    }

    private static @Nullable
    byte[] encode(long cObj) {
        return CruxClmTypeListData.of(cObj).encode();
    }
}
