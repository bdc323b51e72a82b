/*
 * Extends a shared plan details screen so that selecting a plan sends its id to the primary device
 * through SendSetPlanHelper. The plan arrives as a file path argument and is reloaded through
 * StdPlanManager in onCreate; if that fails, the host is asked to close. isSelectable requires a
 * primary device that supports feature 14. It is re-checked on every connection state change to
 * enable or disable selection, and again before sending. The helper and the connection receiver
 * are attached in onStart and detached in onStop. The host is closed only when a set-plan result
 * reports success.
 */
package com.ralrevio.boltcompanion;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import hardware.connector.DeviceStatus.ConnectionState;
import app.log.Log2;
import app.sensor.std.StdSensor;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.boltcompanion.ui.BoltDialogs;
import com.ralrevio.boltcompanion.ui.SendSetPlanHelper;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.support.plan.StdPlanManager;

import java.io.File;

/**
 * BoltCompanion wrapper around Plan details which selects the plan on the primary BOLT.
 */
public class PlanDetailsFragment extends com.ralrevio.support.ui.plannedworkout.PlanDetailsFragment {

    @NonNull private static final String TAG = "BCPlanDetailsFragment";

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // STATIC
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Create and return a new instance of a PlanDetailsFragment to show details for the
     * given plan.
     */
    @NonNull
    public static PlanDetailsFragment newInstance(@NonNull CruxPlan plan) {
        // Only the plan's file path is stored; onCreate rebuilds the CruxPlan from that path.
        PlanDetailsFragment fragment = new PlanDetailsFragment();
        Bundle args = new Bundle();
        args.putString("path", plan.getFile().getPath());
        fragment.setArguments(args);
        return fragment;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // IMPL
    //////////////////////////////////////////////////////////////////////////////////////

    public interface CloseListener {
        void close();
    }

    /**
     * Uses getActivity. When there is no activity or it does not implement CloseListener, it
     * returns a no-op, so callers never need a null check.
     */
    @NonNull
    private CloseListener getCloseListener() {
        Activity activity = getActivity();
        if (activity instanceof CloseListener) {
            return (CloseListener) activity;
        } else {
            return new CloseListener() {
                @Override
                public void close() {
                }
            };
        }
    }

    /**
     * False when there is no primary device or it lacks feature 14; true only when both checks
     * pass.
     */
    @Override
    protected boolean isSelectable() {
        BoltDevice primaryBolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        if (primaryBolt == null) return false;
        if (!primaryBolt.isFeatureSupported(14)) return false;
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // LISTENERS
    //////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final StdSensor.StdSensorReceiver connectionListener = new StdSensor.StdSensorReceiver() {
        // deviceId is not compared with the primary device. Any connection change re-evaluates
        // isSelectable and updates the select control.
        @Override
        protected void onConnectionStateChanged(int deviceId, @NonNull ConnectionState connectionState) {
            Log2.info(TAG, "<< BCBolt onConnectionStateChanged", deviceId, connectionState);
            setSelectEnabled(isSelectable());
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////
    // SEND PLAN
    //////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final SendSetPlanHelper sendPlanHelper = new SendSetPlanHelper() {
        // A failed result leaves the screen open with nothing shown here. Only success closes the
        // host.
        @Override
        protected void onSetPlanResult(@NonNull CruxPlanManager.CruxPlanManagerSelectPlanResult result) {
            Log2.info(TAG, "<< BCSendSetPlanHelper onSetPlanResult", result);
            if (result.success()) getCloseListener().close();
        }

    };

    //////////////////////////////////////////////////////////////////////////////////////
    // SELECT
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onSelectPlan(@NonNull CruxPlan plan) {
        // Re-checked at press time because the device may have disconnected since the select
        // control was last enabled.
        if (!isSelectable()) {
            Log2.error(TAG, "onSelectButtonPressed no bolt");
            BoltDialogs.showElemntNotFound(getHostActivity());
            return;
        }

        // A return of 1 shows the not-found dialog and 2 the feature-not-supported dialog. Any
        // other value shows nothing here, and closing happens only through onSetPlanResult.
        int ret = sendPlanHelper.sendSetPlanId(plan.getCruxPlanId());
        switch (ret) {
            case 1:
                BoltDialogs.showElemntNotFound(getHostActivity());
                break;
            case 2:
                BoltDialogs.showFeatureNotSupported(getHostActivity());
                break;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // LIFECYCLE
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing path or an unreadable plan file both close the host and return before setPlan,
        // so the base screen is never given a plan.
        String path = getArgumentsOrNew().getString("path");
        if (path == null) {
            Log2.error(TAG, "onCreate no path");
            getCloseListener().close();
            return;
        }

        CruxPlan plan = StdPlanManager.getInstance().getPlanFromFile(new File(path));
        if (plan == null) {
            Log2.error(TAG, "onCreate no plan", path);
            getCloseListener().close();
            return;
        }

        setPlan(plan);

        Log2.verbose(TAG, "onCreate");
    }

    @Override
    public void onResume() {
        Log2.info(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onStart() {
        Log2.debug(TAG, "onStart");
        super.onStart();

        // Attached from onStart to onStop, so set-plan results and connection changes are still
        // handled while the fragment is paused but still started.
        Activity hostActivity = getHostActivity();
        sendPlanHelper.attach(hostActivity);
        connectionListener.attach(hostActivity);
    }

    @Override
    public void onStop() {
        Log2.debug(TAG, "onStop");
        super.onStop();

        sendPlanHelper.detach();
        connectionListener.detach();
    }
}
