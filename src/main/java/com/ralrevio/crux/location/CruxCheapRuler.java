/*
 * Wraps a CruxCheapRulerPeer built for one latitude in degrees. The peer is registered in
 * CruxPeers when the object is constructed, and the handle is freed through onDestroyCppObj; the
 * class offers nothing else.
 */
package com.ralrevio.crux.location;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.CruxPeers;

public class CruxCheapRuler extends CruxObject {

    @NonNull
    private static final String TAG = "CruxCheapRuler";

    public CruxCheapRuler(double latDeg) {
        initCppObj(create_cpp_obj(latDeg));
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    private long create_cpp_obj(double latDeg) {
        return CruxPeers.put(new CruxCheapRulerPeer(latDeg));
    }

    private void destroy_cpp_obj(long cppObj) {
        CruxPeers.free(cppObj);
    }

}
