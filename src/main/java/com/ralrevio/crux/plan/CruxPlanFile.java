package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;

/**
 * The core's plan behind CruxPlan: the .plan file's path, its contents read once when first asked
 * for, and a run of it for values set on the plan itself.
 */
public final class CruxPlanFile {

    @NonNull
    public static CruxPlanFile of(long handle) {
        CruxPlanFile peer = com.ralrevio.crux.CruxPeers.get(handle, CruxPlanFile.class);
        if (peer == null) throw new IllegalStateException("no CruxPlanFile for handle " + handle);
        return peer;
    }

    @NonNull
    public final String path;

    private CruxPlanData mData;

    @NonNull
    private final CruxPlanRun mRun = new CruxPlanRun();

    public CruxPlanFile(@NonNull String path) {
        this.path = path;
    }

    /** The plan as the file holds it; an empty plan when it cannot be read. */
    @NonNull
    public synchronized CruxPlanData data() {
        if (mData == null) {
            mData = new CruxPlanData();
            mData.load(path);
        }
        return mData;
    }

    /** 0 when the plan loads and has intervals to run, -1 otherwise. */
    public synchronized int start() {
        if (!mRun.select(path) || mRun.getValue(com.ralrevio.crux.track.CruxDataType.PLAN_INTERVAL_COUNT.getCode(), 0) == 0) {
            return -1;
        }
        mRun.setValue(null, CruxTriggerType.ACTIVE.getCode(), 1);
        return 0;
    }

    public synchronized void setValue(int triggerType, double value) {
        mRun.setValue(null, triggerType, value);
    }
}
