/*
 * Minimal subclass showing the peer lifecycle: the constructor stores the handle from
 * create_cpp_obj, and onDestroyCppObj, reached from CruxObject's finalize, passes that same handle
 * to destroy_cpp_obj.
 */
package com.ralrevio.crux;

import androidx.annotation.NonNull;

public class CruxObjectTemplate extends CruxObject {

    @NonNull
    private static final String TAG = "CruxObjectTemplate";

    public CruxObjectTemplate() {
        initCppObj(create_cpp_obj());
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    //***********************************************************************************************
    // Crux APIs conveyed through c++ jni layer
    //***********************************************************************************************

    private native long create_cpp_obj();

    /**
     * Receives the handle returned by create_cpp_obj, once per object, when it is finalized.
     */
    private native void destroy_cpp_obj(long cppObj);

    //***********************************************************************************************
    // end Crux APIs
    //***********************************************************************************************

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }
}
