/*
 * Wraps a relative-effort calculator kept in the CruxPeers handle table. The constructor registers
 * a calculator built from the resting heart rate and mode flag. Each accepted heart-rate sample is
 * added to it, and the result is passed to the subclass through onRelativeEffort. onDestroyCppObj
 * frees the handle.
 */
package com.ralrevio.crux.processors;

import androidx.annotation.NonNull;

import app.log.Log2;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.CruxPeers;

public abstract class CruxProcessorRelativeEffort extends CruxObject {

    @NonNull
    private static final String TAG = "CruxProcessorRelativeEffort";

    public CruxProcessorRelativeEffort(int rHR, boolean hddMode) {
        initCppObj(create_cpp_obj(rHR, hddMode));
    }

    /**
     * @param iHR - instantaneous heartrate
     */
    public void addHeartrateData(int id, long absTimeMs, long timeDeltaMs, double iHR) {
        // Samples with a delta of zero or less, or of 30 s or more, are only logged: the
        // calculator never sees them and no callback fires, so a 30000 ms gap is dropped.
        if (timeDeltaMs <= 0 || timeDeltaMs >= 30_000) {
            Log2.error(TAG, "addHeartrateData invalid deltaMs", timeDeltaMs);
        } else {
            int re = add_heartbeats(mCppObj, timeDeltaMs, (float) iHR);
            onRelativeEffort(id, absTimeMs, re);
        }
    }

    protected abstract void onRelativeEffort(int id, long absTimeMs, int re);

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    private long create_cpp_obj(int avgRHR, boolean hddMode) {
        return CruxPeers.put(new CruxRelativeEffortCalc(avgRHR, hddMode));
    }

    private void destroy_cpp_obj(long cppObj) {
        CruxPeers.free(cppObj);
    }

    private int add_heartbeats(long cppObj, long deltaTimeMs, float heartrate) {
        CruxRelativeEffortCalc calc = CruxPeers.get(cppObj, CruxRelativeEffortCalc.class);
        // A handle that no longer resolves gives 0, and that 0 is still reported.
        return (calc != null) ? calc.add(deltaTimeMs, heartrate) : 0;
    }
}
