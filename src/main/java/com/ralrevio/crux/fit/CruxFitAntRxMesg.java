/*
 * Wraps a native ANT receive message and hands its payload to callers as a boxed Byte array.
 * getData asks get_byte_data for the raw bytes, which tries the field named "data" and falls back
 * to "mesg_data", then copies them one by one into Byte objects. Developer fields are not read and
 * always come back null.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

public class CruxFitAntRxMesg extends CruxObject implements ICruxFitAntRxMesg {

    @NonNull
    private static final String TAG = "CruxFitAntRxMesg";

    public CruxFitAntRxMesg(long cppObj) {
        initCppObj(cppObj);
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    @Nullable
    public Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields() {
        return null;
    }

    @Override
    @Nullable
    public Byte[] getData() {
        byte[] data = get_byte_data(mCppObj);
        // When both field lookups give null the method returns null; an empty array yields an
        // empty Byte array, not null.
        if (data != null) {
            Byte[] newdata = new Byte[data.length];
            for (int i = 0; i < data.length; ++i) {
                newdata[i] = data[i];
            }
            return newdata;
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxFitAntRxMesg.crux_free(mCppObj);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    private byte[] get_byte_data(long mCppObj) {
        byte[] data = CruxFitMesgs.bytes(mCppObj, "data");
        return (data != null) ? data : CruxFitMesgs.bytes(mCppObj, "mesg_data");
    }
}
