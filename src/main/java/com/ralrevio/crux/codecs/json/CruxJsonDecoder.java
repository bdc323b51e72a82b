/*
 * Registers a fresh empty object in CruxPeers when constructed and passes that handle to
 * initCppObj. onDestroyCppObj later frees the same handle.
 */
package com.ralrevio.crux.codecs.json;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

public class CruxJsonDecoder extends CruxObject {

    private long create_cpp_obj() {
        // The decoder keeps no state of its own.
        return com.ralrevio.crux.CruxPeers.put(new Object());
    }

    private void destroy_cpp_obj(long cObj) {
        com.ralrevio.crux.CruxPeers.free(cObj);
    }

    @NonNull
    private static final String TAG = "CruxJsonDecoder";

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    public CruxJsonDecoder() {
        initCppObj(create_cpp_obj());
    }

    @Override
    protected void onDestroyCppObj(long cObj) {
        destroy_cpp_obj(cObj);
    }
}
