/*
 * Hosts a PlanDetailsFragment for whatever plan StdPlanManager reports as selected, and finishes
 * itself when the fragment calls close(). The plan passed to launch is only logged and is not put
 * in the intent. The fragment's plan is the one getSelectedPlan returns when createInitialFragment
 * runs.
 */
package com.ralrevio.boltcompanion;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.support.plan.StdPlanManager;

/**
 * Allows the user to view/select the currently selected plan.
 */
public class PlanDetailsActivity extends BoundServiceFragment
        implements PlanDetailsFragment.CloseListener {

    @NonNull private static final String TAG = "BCPlanDetailsActivity";
    @NonNull private static final PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * The intent carries no extras, so the plan shown depends entirely on StdPlanManager's
     * selection when the fragment is created.
     */
    public static void launch(@NonNull Activity host, @NonNull CruxPlan plan) {
        LOG.info("launch", plan);
        Intent intent = new Intent(host, PlanDetailsActivity.class);
        host.startActivity(intent);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // CLIENT INTERFACE
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Returns null when no plan is selected. Otherwise the fragment is built from the selected
     * plan's file path.
     */
    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        StdPlanManager mgr = StdPlanManager.getInstance();
        CruxPlan plan = mgr.getSelectedPlan();

        if (plan == null) {
            LOG.error("createFragment no plan");
            return null;
        } else {
            LOG.info("createFragment", plan);
            return PlanDetailsFragment.newInstance(plan);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // CloseListener
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void close() {
        // Called by PlanDetailsFragment after a successful set-plan result, or when that fragment
        // cannot load its plan.
        LOG.info("closeBCPlanDetailsFragment");
        finish();
    }
}
