package com.ralrevio.boltcompanion;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;

import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.ui.plannedworkout.PlannedWorkoutListFragment;

/**
 * Lists the planned workouts, and shows the details of the one picked, from where it is sent to
 * the device.
 */
public class BCPlanListActivity extends BoundServiceFragment
        implements PlannedWorkoutListFragment.PlanListListener, PlanDetailsFragment.CloseListener {

    @NonNull private static final String TAG = "BCPlanListActivity";
    @NonNull private static final PrefixLogger LOG = new PrefixLogger(TAG);

    public static void launch(@NonNull Activity host) {
        host.startActivity(new Intent(host, BCPlanListActivity.class));
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        return new PlannedWorkoutListFragment();
    }

    @Override
    public void onSyncRequested() {
        LOG.info("onSyncRequested");
        StdPlanManager.getInstance().syncAllProviders(null, null);
    }

    @Override
    public void onPlanSelected(@NonNull CruxPlan cruxPlan) {
        LOG.info("onPlanSelected", cruxPlan);
        showFragment(PlanDetailsFragment.newInstance(cruxPlan), "BCPlanDetailsFragment", true);
    }

    /**
     * Called by the details once the plan is set on the device.
     */
    @Override
    public void close() {
        finish();
    }
}
