/*
 * Shows a prompt that the pedals need calibration and passes the user's choice to the host
 * activity. The calibrate and skip buttons call onCalibrate and onSkip, and the always-present
 * exit menu item calls onExit. The host is looked up at each click. If the activity does not
 * implement NeedsCalibrateHost, a no-op host is used and the click only logs an error.
 */
package com.ralrevio.support.ui.sensor.powerpedals;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;

public class PedalsNeedsCalibrateFragment extends StdFragment {

    @NonNull
    private static final String TAG = "PedalsNeedsCalibrateFrag";

    /**
     * Allows this fragment to communicate with its parent.
     */
    public interface NeedsCalibrateHost {

        /**
         * Called by the exit menu item.
         */
        void onExit();

        /**
         * Called by the skip button.
         */
        void onSkip();

        /**
         * Called by the calibrate button.
         */
        void onCalibrate();
    }

/*-*********************
    HOST
*********************-*/

    @NonNull
    private NeedsCalibrateHost getNeedsCalibrateHost() {
        // A null activity also fails instanceof, so a detached fragment gets the empty host rather
        // than crashing.
        final Activity activity = getActivity();
        if (activity instanceof NeedsCalibrateHost) {
            return (NeedsCalibrateHost) activity;
        }
        Log2.error(TAG, "getParent no parent");
        return new NeedsCalibrateHost() {

            @Override
            public void onExit() {
            }

            @Override
            public void onSkip() {
            }

            @Override
            public void onCalibrate() {
            }

        };
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

/*-*********************
    LIFECYCLE
*********************-*/

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the exit menu is not created and its clicks are not delivered to this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items added elsewhere, leaving only the sensor menu.
        menu.clear();
        inflater.inflate(R.menu.ui_sensor_menu, menu);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_powerpedals_needs_calibrate_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.ui_sm_exit) {
            getNeedsCalibrateHost().onExit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@Nullable View view, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            Log2.error(TAG, "onViewCreated view is null");
            return;
        }

        // The listeners resolve the host when clicked, not when wired, so they use whichever
        // activity is attached at that moment.
        StdFragment.findView(view, R.id.ui_ppncf_button_calib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNeedsCalibrateHost().onCalibrate();
            }
        });

        StdFragment.findView(view, R.id.ui_ppncf_button_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNeedsCalibrateHost().onSkip();
            }
        });
    }
}
