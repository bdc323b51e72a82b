/*
 * Waits for a just-paired device, named by the "fullbtlename" argument, to appear as connected,
 * and reports the result to the host activity through Callback. onCreate reads the name, and
 * onResume arms a timeout on the NamedHandler. Each refreshData call asks BCSensorManager for the
 * device; when it is found, the timeout is cancelled, the device becomes primary, map work starts,
 * "Connected" is shown and success is reported one second later. If the timeout fires first,
 * unpairAndReportFailure unpairs and shows a retry dialog whose positive button reports failure.
 * The connected flag and boltName are shared by these paths, and onStop cancels all pending
 * handler work.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltCfgMapsProcessor;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.boltcompanion.ui.BoltDialogs;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.view.Dialogs.ButtonCallback;

import app.sensor.std.StdSensorProfileManager;
import app.log.Log2;
import app.env.NamedHandler;

/**
 * Waits for the bolt to connect after pairing; unpairs it if the connection times out.
 */
public class OnboardingPairConnectingFragment extends StdFragment {

    @NonNull
    private static final String TAG = "BCOnboardingPairConnectingFragment";

    public interface Callback {

        /**
         * On failure, fullBtleName is an empty string whenever no name was known.
         */
        void onPairingResult(boolean success, @NonNull String fullBtleName);
    }

    @NonNull
    public static OnboardingPairConnectingFragment newInstance(final String fullBtleName) {
        OnboardingPairConnectingFragment fragment = new OnboardingPairConnectingFragment();
        Bundle args = new Bundle();
        args.putString("fullbtlename", fullBtleName);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    private final NamedHandler handler = new NamedHandler(TAG);

    private static class Views {

        @NonNull
        private AppCompatTextView statusText;
    }

    @NonNull
    private Views views = new Views();

    // Set in onCreate
    @Nullable
    private String boltName;

    /**
     * Once true, refreshData stops looking for the device, and onResume posts the success report
     * again in place of a timeout.
     */
    private boolean connected = false;

    private static final long PAIRING_TIMEOUT_MS = 120000;

    @NonNull
    private Callback getHostListener() {
        Activity parent = getLiveActivity();
        if (parent instanceof Callback) {
            return (Callback) parent;
        } else {
            Log2.e(TAG, "getParent no parent");
            return new Callback() {
                @Override
                public void onPairingResult(boolean success, @NonNull String fullBtleName) {
                }
            };
        }
    }


    /**
     * Both guards return without reporting anything, so the host hears nothing from this path if
     * the activity is gone or the name was already cleared. The name is copied into atlasName
     * because boltName is set to null right after unpairing, while the dialog callback still needs
     * it.
     */
    private void unpairAndReportFailure() {
        Activity activity = getLiveActivity();

        if (activity == null) {
            Log2.e(TAG, "onConnectionFailed no activity");
            return;
        }

        String atlasName = boltName;
        if (atlasName == null) {
            Log2.e(TAG, "onConnectionFailed no bolt");
            return;
        }

        Log2.i(TAG, "onConnectionFailed unpairing", atlasName);

        StdSensorProfileManager spMgr = StdSensorProfileManager.getInstance();
        spMgr.unpairQuery(boltName, 65535);
        // With boltName now null, any later refreshData call takes the null branch and reports
        // failure with an empty name.
        boltName = null;

        ButtonCallback cb = new ButtonCallback() {
            @Override
            protected void onPositive() {
                Log2.i(TAG, "onConnectionFailed onConfirmation");
                getHostListener().onPairingResult(false, atlasName);
            }
        };
        BoltDialogs.showElemntNotFoundWithRetry(activity, cb);
    }

    @Override
    protected void refreshData() {
        super.refreshData();

        // boltName is null when the argument was missing or empty, or after a timeout unpair; in
        // that case each call reports failure with "".
        if (boltName == null) {
            Log2.e(TAG, "onPoll mFullBtleName is null");
            getHostListener().onPairingResult(false, "");
            return;
        }

        if (connected) {
            return;
        }

        BCSensorManager sensorMgr = BCSensorManager.getInstance();
        BoltDevice bolt = sensorMgr.getBoltByFullBtleName(boltName, true);
        // A null result means the device is not connected yet, so polling continues until a later
        // call or the timeout.
        if (bolt == null) {
            Log2.v(TAG, "onPoll waiting on connection", boltName);
            return;
        }

        Log2.i(TAG, "onPoll connected", bolt);
        connected = true;
        // Passing null removes every pending message, including the pairing timeout, so an unpair
        // can no longer follow a success.
        handler.removeCallbacksAndMessages(null); // No more failure errors

        PrimaryBoltManager.getInstance().setPrimaryBoltIfConnected(bolt);

        BoltCfgMapsProcessor mapsProcessor = bolt.getProcessor(BoltCfgMapsProcessor.class);
        if (mapsProcessor != null) {
            mapsProcessor.requestMapsPartitionInfo();
            mapsProcessor.startMapTilePackSyncIfIdle();
        }
        // Show connected for a second
        views.statusText.setText(getStringRes(R.string.Connected));

        Log2.i(TAG, "onPoll pairing completed", bolt);
        // boltName is read when the runnable runs, one second later. If onStop clears the handler
        // within that second, onResume posts the report again because connected is already true.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getHostListener().onPairingResult(true, boltName);
            }
        }, 1000);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArgumentsOrNew();
        String fullBtleName = args.getString("fullbtlename", null);
        // A missing or empty name reports failure straight from onCreate and leaves boltName null.
        if (fullBtleName != null && !fullBtleName.isEmpty()) {
            boltName = fullBtleName;
        } else {
            getHostListener().onPairingResult(false, "");
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.bc_onboarding_pair_connecting_fragment, container, false);
        views.statusText = findView(root, R.id.bc_obpc_status);
        return root;
    }

    /**
     * Clearing first keeps a pause and resume from stacking two timeouts. While not connected, each
     * resume restarts the full 2 minutes, and onStop clears the timer, so time spent stopped does
     * not count. Once connected, a resume posts the success report again instead.
     */
    @Override
    public void onResume() {
        super.onResume();

        handler.removeCallbacksAndMessages(null);
        if (connected) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getHostListener().onPairingResult(true, boltName);
                }
            }, 1000);
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log2.i(TAG, "timeout reached");
                unpairAndReportFailure();
            }
        }, PAIRING_TIMEOUT_MS);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops both the timeout and any pending success report, so nothing fires while the
        // fragment is stopped.
        handler.removeCallbacksAndMessages(null);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
