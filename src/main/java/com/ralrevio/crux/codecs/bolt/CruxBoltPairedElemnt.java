/*
 * Wraps one paired-device record, a CruxBoltPairedDeviceData kept in the CruxPeers registry under
 * a long handle. The record is either created from a type and sensor id or taken over from a
 * handle that already exists, and it is freed through onDestroyCppObj. encode hands the record's
 * bytes to CruxBytes.respond as response 0 under the empty key, then reads them back through
 * getCruxResponse.
 */
package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.ralrevio.crux.CruxObject;

public class CruxBoltPairedElemnt extends CruxObject {
    @NonNull
    private static final String TAG = CruxBoltPairedElemnt.class.getSimpleName();

    public CruxBoltPairedElemnt(int boltType, int sensorIdInt) {
        initCppObj(create_cpp_obj(boltType, sensorIdInt));
    }

    /**
     * The handle is freed when this wrapper is destroyed, so the same handle must not also be
     * owned by another wrapper.
     */
    public CruxBoltPairedElemnt(long c_obj) {
        initCppObj(create_cpp_obj_from_c_obj(c_obj));
    }

    public boolean decode(@NonNull byte[] bytes) {
        return decode(mCppObj, bytes, bytes.length);
    }

    @Nullable
    public byte[] encode() {
        encode(mCppObj);
        CruxResponse cruxResponse = getCruxResponse(0);
        // Returns null, after logging, when response 0 or its array under the empty key is
        // missing.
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
    public String getBtleAdvertisingName() {
        String name = get_btle_advertising_name(mCppObj);
        // A missing name becomes the empty string, so callers such as toString never see null.
        return (name == null) ? "" : name;
    }

    public int getCruxBoltType() {
        return get_bolt_type(mCppObj);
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
        return super.toString() + " [ " + getBtleAdvertisingName() + " ]";
    }

    private long create_cpp_obj(int type, int sensor_id) {
        return com.ralrevio.crux.CruxPeers.put(CruxBoltPairedDeviceData.create(type, sensor_id));
    }

    private long create_cpp_obj_from_c_obj(long c_obj) {
        // The handle is a fresh copy from CruxBoltPairedElemntCfg; this wrapper takes it over.
        return c_obj;
    }

    private boolean decode(long c_obj, byte[] bytes, int bytes_len) {
        return CruxBoltPairedDeviceData.of(c_obj).decode(bytes, bytes_len);
    }

    private void destroy_cpp_obj(long c_obj) {
        com.ralrevio.crux.CruxPeers.free(c_obj);
    }

    private void encode(long c_obj) {
        // encode() reads the bytes back from response 0 under "".
        com.ralrevio.crux.codecs.CruxBytes.respond(this, 0, "", CruxBoltPairedDeviceData.of(c_obj).encode());
    }

    private int get_bolt_type(long c_obj) {
        return CruxBoltPairedDeviceData.of(c_obj).boltType;
    }

    private String get_btle_advertising_name(long c_obj) {
        return CruxBoltPairedDeviceData.of(c_obj).advertisingName;
    }
}
