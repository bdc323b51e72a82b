/*
 * Wraps a list of cogs with tooth counts plus a front flag, held as CruxElvaRexCfgData in the
 * CruxPeers store under a long handle. A wrapper is built either new from a front flag and a type
 * id, or from an existing handle that it takes over, as decode does. Every public method first
 * calls checkLoadCrux and returns a neutral value (false, 0, empty bytes or null) if the check
 * fails. Otherwise it forwards to a private helper that looks the data up by handle. encode runs
 * in two steps: the helper posts the bytes as response 0, then the public method reads them back.
 */
package com.ralrevio.crux.data_types;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.ralrevio.crux.CruxObject;

public class CruxElvaRexCfg extends CruxObject {

    private long create_cpp_obj(boolean isFront, int cruxDataTypeId) {
        // Callers give the number of cogs the gear starts with.
        return com.ralrevio.crux.CruxPeers.put(new CruxElvaRexCfgData(isFront, cruxDataTypeId));
    }

    private long create_cpp_obj_from_c_obj(long objRef) {
        // The handle is a fresh one (from decode, a profile or the track config); this wrapper takes it over.
        return objRef;
    }

    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    /**
     * getCObj hands out the wrapper's own handle, not a copy of the data.
     */
    private long get_c_obj(long cppObj) {
        return cppObj;
    }

    private boolean add_cog(long cppObj) {
        return CruxElvaRexCfgData.of(cppObj).addCog();
    }

    private boolean remove_cog(long cppObj) {
        return CruxElvaRexCfgData.of(cppObj).removeCog();
    }

    private int get_cog_count(long cppObj) {
        // The cog count is the size of the teeth list, one entry per cog.
        return CruxElvaRexCfgData.of(cppObj).teeth.size();
    }

    private boolean is_front(long cppObj) {
        return CruxElvaRexCfgData.of(cppObj).front;
    }

    private int get_cog_tooth_count(long cppObj, int cogIndex) {
        return CruxElvaRexCfgData.of(cppObj).getTeeth(cogIndex);
    }

    private boolean set_cog_tooth_count(long cppObj, int cogIndex, int tooth_count) {
        return CruxElvaRexCfgData.of(cppObj).setTeeth(cogIndex, tooth_count);
    }

    private void encode(long cppObj) {
        // encode() reads the bytes back from response 0 under "".
        com.ralrevio.crux.codecs.CruxBytes.respond(this, 0, "", CruxElvaRexCfgData.of(cppObj).encode());
    }

    /**
     * Returns 0 when the bytes cannot be parsed. A non-zero handle is new and is owned by whatever
     * wraps it.
     */
    private static long decode(byte[] bytes, int length, boolean isFront) {
        CruxElvaRexCfgData cfg = CruxElvaRexCfgData.decode(bytes, length, isFront);
        return cfg != null ? com.ralrevio.crux.CruxPeers.put(cfg) : 0L;
    }

    @NonNull
    private static final String TAG = "CruxElvaRexCfg";

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    public CruxElvaRexCfg(boolean isFront, int cruxDataTypeId) {
        // If the check fails, the constructor returns without calling initCppObj and the wrapper
        // gets no handle. Later calls each repeat the check.
        if (!CruxObject.checkLoadCrux()) {
            Log2.e(TAG, "CruxElvaRexCfg CRUX_NOT_OK");
            return;
        }

        initCppObj(create_cpp_obj(isFront, cruxDataTypeId));
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // When the check fails the free is skipped, so the handle stays in the store.
        if (!CruxObject.checkLoadCrux()) {
            Log2.e(TAG, "onDestroyCppObj CRUX_NOT_OK");
            return;
        }

        destroy_cpp_obj(cppObj);
    }

    /**
     * objRef is taken over without copying, and this wrapper frees it on destroy.
     */
    public CruxElvaRexCfg(long objRef) {
        if (!CruxObject.checkLoadCrux()) {
            Log2.e(TAG, "CruxElvaRexCfg CRUX_NOT_OK");
            return;
        }

        initCppObj(create_cpp_obj_from_c_obj(objRef));
    }

    public long getCObj() {
        if (!CruxObject.checkLoadCrux()) {
            Log2.e(TAG, "getCObj CRUX_NOT_OK");
            return 0L;
        }

        return get_c_obj(mCppObj);
    }

    /**
     * A false result can mean either that CruxElvaRexCfgData.addCog refused or that the load check
     * failed; callers cannot tell which.
     */
    public boolean addCog() {
        if (!CruxObject.checkLoadCrux()) {
            Log2.e(TAG, "addCog CRUX_NOT_OK");
            return false;
        }

        return add_cog(mCppObj);
    }

    public boolean removeCog() {
        if (!CruxObject.checkLoadCrux()) {
            Log2.e(TAG, "removeCog CRUX_NOT_OK");
            return false;
        }

        return remove_cog(mCppObj);
    }

    public int getCogCount() {
        if (!CruxObject.checkLoadCrux()) {
            Log2.e(TAG, "getCogCount CRUX_NOT_OK");
            return 0;
        }

        return get_cog_count(mCppObj);
    }

    public boolean isFront() {
        if (!CruxObject.checkLoadCrux()) {
            Log2.e(TAG, "isFront CRUX_NOT_OK");
            return false;
        }

        return is_front(mCppObj);
    }

    public int getCogToothCount(int cogIndex) {
        if (!CruxObject.checkLoadCrux()) {
            Log2.e(TAG, "getCogToothCount CRUX_NOT_OK");
            return 0;
        }

        // cogIndex is passed through unchecked, so range handling is left to
        // CruxElvaRexCfgData.getTeeth.
        return get_cog_tooth_count(mCppObj, cogIndex);
    }

    public boolean setCogToothCount(int cogIndex, int toothCount) {
        if (!CruxObject.checkLoadCrux()) {
            Log2.e(TAG, "setCogToothCount CRUX_NOT_OK");
            return false;
        }

        return set_cog_tooth_count(mCppObj, cogIndex, toothCount);
    }

    @NonNull
    public byte[] encode() {
        if (!CruxObject.checkLoadCrux()) {
            Log2.e(TAG, "encode CRUX_NOT_OK");
            return new byte[0];
        }

        // This must run before getCruxResponse(0), since the helper is what stores the encoded
        // bytes there under the key "".
        encode(mCppObj);

        CruxResponse response = getCruxResponse(0);
        // A missing response or array yields an empty array, the same as a failed load check, so
        // an empty result does not say which step failed.
        if (response == null) {
            Log2.e(TAG, "encode no CruxResponse");
            return new byte[0];
        }

        CruxResponseArray responseArray = response.getArray("");
        if (responseArray == null) {
            Log2.e(TAG, "encode no CruxResponseArray");
            return new byte[0];
        }

        return responseArray.asByteArray();
    }

    @Nullable
    public static CruxElvaRexCfg decode(@NonNull byte[] data, boolean isFront) {
        if (!CruxObject.checkLoadCrux()) {
            Log2.e(TAG, "decode CRUX_NOT_OK");
            return null;
        }

        // The whole array is passed as the length. A zero handle means the bytes were rejected.
        long cObj = decode(data, data.length, isFront);
        if (cObj == 0) {
            Log2.e(TAG, "decode FAILED");
            return null;
        }

        // The new wrapper takes over the handle that decode created.
        return new CruxElvaRexCfg(cObj);
    }

    @Override
    @NonNull
    public String toString() {
        // Shows only the front flag and cog count, not tooth counts. Each value repeats the load
        // check.
        return "CruxElvaRexCfg ["
                + "isFront=" + isFront()
                + " cogCount=" + getCogCount()
                + "]";
    }
}
