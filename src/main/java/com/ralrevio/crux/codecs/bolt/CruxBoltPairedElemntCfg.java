/*
 * Holds a list of paired-device records, a CruxBoltPairedDeviceData.List2 in the CruxPeers
 * registry, which can be decoded from bytes, added to and encoded back. Reading goes through
 * getPairedElemnts, which registers the copy() of each record under its own new handle and wraps
 * it in a CruxBoltPairedElemnt. hasPairedWatch and toString are built on that same walk. encode
 * takes the respond-then-read path through response 0 under the empty key.
 */
package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util2.SafeList;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;

public class CruxBoltPairedElemntCfg extends CruxObject {
    @NonNull
    private static final String TAG = CruxBoltPairedElemntCfg.class.getSimpleName();

    public CruxBoltPairedElemntCfg() {
        initCppObj(create_cpp_obj());
    }

    public CruxBoltPairedElemntCfg(@NonNull byte[] bytes) {
        initCppObj(create_cpp_obj());
        // decode's boolean result is dropped here; call decode directly when the caller needs to
        // know whether the bytes were accepted.
        decode(bytes);
    }

    /**
     * True comes back whenever the add completes; the long is cast to int, so only its low 32 bits
     * are kept, for example 0x100000005L becomes 5.
     */
    public boolean addPariedElemnt(int type, long c_obj) {
        return add_paired_elemnt(mCppObj, type, c_obj);
    }

    public boolean decode(@NonNull byte[] bytes) {
        return decode(mCppObj, bytes, bytes.length);
    }

    @Nullable
    public byte[] encode() {
        encode(mCppObj);
        CruxResponse cruxResponse = getCruxResponse(0);
        if (cruxResponse == null) {
            Log2.error(TAG, "encode no CruxResponse");
            return null;
        }
        CruxResponseArray cruxResponseArray = cruxResponse.getArray("");
        if (cruxResponseArray == null) {
            Log2.error(TAG, "encode no CruxResponseArray");
            return null;
        }
        return cruxResponseArray.asByteArray();
    }

    @NonNull
    public SafeList<CruxBoltPairedElemnt> getPairedElemnts() {
        // Each call registers one new handle per record, owned by the wrapper built around it; a 0
        // handle, which get_paired_elemnt_c_obj gives for an index out of range, is skipped.
        SafeList<CruxBoltPairedElemnt> pe = new SafeList<>();
        int count = get_paired_elemnt_count(mCppObj);
        for (int i = 0; i < count; i++) {
            long c_obj = get_paired_elemnt_c_obj(mCppObj, i);
            if (c_obj != 0L) {
                pe.add(new CruxBoltPairedElemnt(c_obj));
            }
        }
        return pe;
    }

    /**
     * @return true if this paired element config contains a paired watch
     */
    public boolean hasPairedWatch(@Nullable String watchName) {
        for (CruxBoltPairedElemnt pe : getPairedElemnts()) {
            if (CruxBoltType.isWatch(pe.getCruxBoltType())) {
                // A null watchName matches the first watch of any name; otherwise the advertising
                // name must equal it exactly, and a missing name compares as the empty string.
                if (watchName == null || watchName.equals(pe.getBtleAdvertisingName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    protected @NonNull String TAG() {
        return TAG;
    }

    @Override
    public @NonNull String toString() {
        // Every name is followed by a comma, so two names A and B give CruxBoltPairedElemntCfg [A,
        // B, ].
        StringBuilder sb = new StringBuilder("CruxBoltPairedElemntCfg [");
        for (CruxBoltPairedElemnt pe : getPairedElemnts()) {
            sb.append(pe.getBtleAdvertisingName()).append(", ");
        }
        sb.append("]");
        return sb.toString();
    }

    private long create_cpp_obj() {
        return com.ralrevio.crux.CruxPeers.put(new CruxBoltPairedDeviceData.List2());
    }

    private boolean add_paired_elemnt(long c_obj, int type, long local_boltpe_obj) {
        // Callers hand in the device's type and its short address (the id its name ends with).
        CruxBoltPairedDeviceData.list(c_obj).items.add(CruxBoltPairedDeviceData.create(type, (int) local_boltpe_obj));
        return true;
    }

    private boolean decode(long c_obj, byte[] bytes, int bytes_len) {
        return CruxBoltPairedDeviceData.list(c_obj).decode(bytes, bytes_len);
    }

    private void destroy_cpp_obj(long c_obj) {
        com.ralrevio.crux.CruxPeers.free(c_obj);
    }

    private void encode(long c_obj) {
        // encode() reads the bytes back from response 0 under "".
        com.ralrevio.crux.codecs.CruxBytes.respond(this, 0, "", CruxBoltPairedDeviceData.list(c_obj).encode());
    }

    private long get_paired_elemnt_c_obj(long c_obj, int index) {
        java.util.List<CruxBoltPairedDeviceData> items = CruxBoltPairedDeviceData.list(c_obj).items;
        return (index >= 0 && index < items.size()) ? com.ralrevio.crux.CruxPeers.put(items.get(index).copy()) : 0L;
    }

    private int get_paired_elemnt_count(long c_obj) {
        return CruxBoltPairedDeviceData.list(c_obj).items.size();
    }
}
