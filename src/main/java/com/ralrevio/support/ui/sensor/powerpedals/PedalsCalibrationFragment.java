/*
 * Runs the manual zero calibration of one power-pedal sensor and shows its outcome. onViewCreated
 * finds the sensor from the "sensorId" argument, wires the tips, calibrate and done buttons, and
 * shows how long ago the last calibration finished; that time is kept per sensor in shared
 * preferences. Pressing calibrate starts the sensor's ManualZeroProcessor and switches to a
 * calibrating view. The receiver, attached from onStart to onStop, then switches to a success
 * view, which records the current time as the new calibration time, or to a failure view that
 * offers a retry. The done button and the exit menu hand control back to the host activity.
 */
package com.ralrevio.support.ui.sensor.powerpedals;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;

import app.log.Log2;
import app.util.SharedPrefs;
import app.units.TimeInstant;
import app.sensor.processor.ManualZeroProcessor;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.FragmentHostActivity;
import com.ralrevio.support.view.ViewFinder;

public class PedalsCalibrationFragment extends StdFragment {

    @NonNull
    private static final String TAG = "PedalsCalibrationFrag";

    /**
     * Allows this fragment to communicate with its parent.
     */
    public interface CalibrationHost {
        /**
         * Called by the done button to close the calibration screen.
         */
        void finishHost();

        /**
         * Called by the exit menu item, which exists only when hasExitMenu() returns true.
         */
        void exitCalibration();

        /**
         * True inflates the exit menu and hides the last calibration time.
         */
        boolean hasExitMenu();
    }

    @Nullable
    private ViewFinder viewHelper;

    @Nullable
    private StdSensor sensor;

    /**
     * Attached in onStart and detached in onStop, so it handles results only while the fragment is
     * started.
     */
    @NonNull
    private final ManualZeroProcessor.ManualZeroReceiver calibrationListener = new ManualZeroProcessor.ManualZeroReceiver() {

        @Override
        protected void onComplete(int sensorId, int zeroOffsetDuration, int maxCalibrationDuration, int resultNm) {
            // Only resultNm reaches the view; the sensor id and both durations are not used.
            showCalibrationSuccess(resultNm);
        }

        @Override
        protected void onFailed(int sensorId) {
            showCalibrationFailed();
        }
    };

    /**
     * Cleared once a calibration is started; the last calibration time is hidden from then on.
     */
    private boolean showLastCalibrationTime = true;

/*-***********
    Constructor
***********-*/

    @NonNull
    public static PedalsCalibrationFragment newInstance(int sensorId) {
        // The "sensorId" key must match the one read in onViewCreated.
        final PedalsCalibrationFragment fragment = new PedalsCalibrationFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("sensorId", sensorId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    private static SharedPrefs getCalibrationPrefs(@NonNull Context context) {
        // All sensors share one preferences file, and each sensor gets its own key: "PowerPedals-"
        // followed by its id.
        return new SharedPrefs(context, "PowerPedals_Calibration");
    }

    /**
     * Stores the current time as the last calibration time of the given sensor.
     */
    public static boolean saveCalibrationTime(@NonNull Context context, int sensorId) {
        // For example, sensor 7 is stored under "PowerPedals-7". The result of the write is
        // returned, but showCalibrationSuccess does not check it.
        return getCalibrationPrefs(context).putLong("PowerPedals-" + sensorId,
                TimeInstant.currentMillis());
    }

    public static long getLastCalibrationTime(@NonNull Context context, int sensorId) {
        // -1 means the sensor has never been calibrated; updateLastCalibrationTime shows the
        // "never" text for it.
        return getCalibrationPrefs(context).getLong("PowerPedals-" + sensorId, -1L);
    }

    @NonNull
    private CalibrationHost getCalibrationHost() {
        // A null activity fails instanceof too. In either case callers get a no-op host that
        // reports no exit menu, so they never need a null check.
        final Activity activity = getActivity();
        if (activity instanceof CalibrationHost) {
            return (CalibrationHost) activity;
        }
        Log2.error(TAG, "getParent no parent");
        return new CalibrationHost() {
            @Override
            public boolean hasExitMenu() {
                return false;
            }

            @Override
            public void exitCalibration() {
            }

            @Override
            public void finishHost() {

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
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items added by others, so the exit item is the only one that can
        // appear.
        menu.clear();
        if (getCalibrationHost().hasExitMenu()) {
            inflater.inflate(R.menu.ui_sensor_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.ui_sm_exit) {
            getCalibrationHost().exitCalibration();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_powerpedals_calibration_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Activity activity = getActivity();
        if (activity != null) {
            // Listen for zero result
            calibrationListener.attach(activity);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        calibrationListener.detach();
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        // Recomputes the elapsed-time text whenever the base class asks for a refresh, so a
        // "minutes ago" value does not go stale.
        updateLastCalibrationTime();
    }

    @Override
    public void onViewCreated(@Nullable View view, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            Log2.error(TAG, "onViewCreated view is null");
            return;
        }

        final Bundle args = getArgumentsOrNew();
        // If no sensor matches this id, the method returns before any button is wired, and the
        // screen stays inert.
        final int sensorId = args.getInt("sensorId", -1);
        sensor = StdSensorManager.getInstance().getSensorById(sensorId);

        if (sensor == null) {
            Log2.error(TAG, "onViewCreated std sensor is null");
            return;
        }

        // viewHelper is set only after a sensor is found, so the view helper null checks in the
        // show methods also cover the no-sensor case.
        viewHelper = new ViewFinder(view);
        viewHelper.setOnClickListener(R.id.ui_ppcf_calibration_tips, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTips();
            }
        });
        // ui_ppcf_button starts on calibrate. showCalibrationSuccess rebinds it to done, and
        // showCalibrationFailed binds it back to calibrate.
        viewHelper.setOnClickListener(R.id.ui_ppcf_button, calibrateClickListener);
        viewHelper.setOnClickListener(R.id.ui_ppcf_button_fail, doneClickListener);
        updateLastCalibrationTime();
    }

/*-***********
    showTips
***********-*/

    private void showTips() {
        final Activity activity = getActivity();
        if (activity == null) {
            Log2.error(TAG, "onTipsClicked activity is null");
            return;
        }
        // Precondition: the hosting activity must be a FragmentHostActivity, or this cast throws a
        // ClassCastException.
        PedalsTipsFragment.showTips(((FragmentHostActivity) activity).getSupportFragmentManager());
    }

/*-*********************
    UPDATE STATUS
*********************-*/

    @UiThread
    private void updateLastCalibrationTime() {

        final Activity activity = getActivity();
        if (activity == null) {
            Log2.error(TAG, "updateLastCalibrationTime activity is null");
            return;
        }
        if (sensor == null) {
            Log2.error(TAG, "updateLastCalibrationTime std sensor is null");
            return;
        }

        if (viewHelper == null) {
            Log2.error(TAG, "updateLastCalibrationTime view helper is null");
            return;
        }

        // Nothing in this class sets the flag back to true, so once a calibration starts, the time
        // stays hidden for the rest of this fragment's life.
        if (!showLastCalibrationTime) {
            viewHelper.hide(R.id.ui_ppcf_last_calibration_time);
            return;
        }

        final AppCompatTextView lastCalibrationView =
                (AppCompatTextView) viewHelper.getView(R.id.ui_ppcf_last_calibration_time);
        // A host with an exit menu never shows the last calibration time.
        if (getCalibrationHost().hasExitMenu()) {
            lastCalibrationView.setVisibility(View.GONE);
        } else {
            lastCalibrationView.setVisibility(View.VISIBLE);

            final String lastCompletedTemplate = getStringRes(R.string.PowerPedals_calibration_lastcompleted);
            final long lastCalibration = getLastCalibrationTime(activity, sensor.getSensorId());
            final String lastCompleted;

            // The -1 default from getLastCalibrationTime means no time has been stored for this
            // sensor.
            if (lastCalibration == -1) {
                final String lastCompletedName = getStringRes(R.string.Spindown_last_spindown_never);
                lastCompleted = String.format(lastCompletedTemplate, lastCompletedName);
            } else {
                final long millis = TimeInstant.currentMillis() - lastCalibration;
                final Resources resources = getResources();

                // Elapsed time is truncated to whole minutes, then hours, then days. For example,
                // 90,000,000 ms gives 1500 minutes, 25 hours and 1 day, which is shown with the
                // days plural and the count 1.
                int mins = (int) (millis / 60_000);
                int hours = mins / 60;
                int days = hours / 24;

                // Under one minute shows the "moment ago" text. A stored time in the future gives
                // values of zero or below and lands here too.
                if ((days <= 0) && (hours <= 0) && (mins <= 0)) {
                    final String lastCompletedName = getStringRes(R.string.Spindown_last_spindown_moment_ago);
                    lastCompleted = String.format(lastCompletedTemplate, lastCompletedName);
                } else {
                    final String lastCompletedName;

                    final int pluralId;
                    final int units;
                    // The largest nonzero unit is used: days, otherwise hours, otherwise minutes.
                    if (days > 0) {
                        pluralId = R.plurals.activity_download_synced_days_ago;
                        units = days;
                    } else if (hours > 0) {
                        pluralId = R.plurals.activity_download_synced_hours_ago;
                        units = hours;
                    } else {
                        pluralId = R.plurals.activity_download_synced_mins_ago;
                        units = mins;
                    }

                    // units is passed twice: once to choose the plural form and once as the format
                    // argument.
                    lastCompletedName = resources.getQuantityString(pluralId, units, units);

                    lastCompleted = String.format(lastCompletedTemplate, lastCompletedName);
                }
            }

            lastCalibrationView.setText(lastCompleted);
        }
    }

    @UiThread
    private void showCalibratingView() {
        if (getActivity() == null) {
            Log2.error(TAG, "refreshViewCalibrate activity is null");
            return;
        }
        final ViewFinder helper = viewHelper;
        if (helper == null) {
            Log2.error(TAG, "refreshViewCalibrate view helper is null");
            return;
        }

        // Every control is hidden, both buttons included, so nothing can be pressed until the
        // receiver reports a result.
        helper.hide(R.id.ui_ppcf_calibration_tips,
                R.id.ui_ppcf_calibration_desc,
                R.id.ui_ppcf_calibration_img,
                R.id.ui_ppcf_button,
                R.id.ui_ppcf_last_calibration_time,
                R.id.ui_ppcf_calibration_success_img,
                R.id.ui_ppcf_button_fail,
                R.id.ui_ppcf_calibration_fail_img,
                R.id.ui_ppcf_calibration_success_desc,
                R.id.ui_ppcf_calibration_success_value
        );

        helper.setText(R.id.ui_ppcf_calibration_status, R.string.rnnr_manzero_Calibrating_3dot);

        helper.show(R.id.ui_ppcf_calibration_status);
    }

    @UiThread
    private void showCalibrationFailed() {
        if (getActivity() == null) {
            Log2.error(TAG, "refreshViewFail activity is null");
            return;
        }
        final ViewFinder helper = viewHelper;
        if (helper == null) {
            Log2.error(TAG, "refreshViewFail view helper is null");
            return;
        }

        helper.hide(R.id.ui_ppcf_calibration_tips,
                R.id.ui_ppcf_calibration_desc,
                R.id.ui_ppcf_calibration_img,
                R.id.ui_ppcf_last_calibration_time,
                R.id.ui_ppcf_calibration_success_img,
                R.id.ui_ppcf_calibration_success_desc,
                R.id.ui_ppcf_calibration_success_value
        );

        // The fail button keeps the done listener bound in onViewCreated, so after a failure the
        // user can either leave or retry with the main button.
        helper.show(R.id.ui_ppcf_calibration_status,
                R.id.ui_ppcf_button,
                R.id.ui_ppcf_button_fail,
                R.id.ui_ppcf_calibration_fail_img);

        helper.setText(R.id.ui_ppcf_calibration_status, R.string.PowerPedals_calibration_failed);
        helper.setText(R.id.ui_ppcf_button, R.string.str_spindown_tryagain);
        // Needed because showCalibrationSuccess may have bound the done listener to this button
        // earlier.
        helper.setOnClickListener(R.id.ui_ppcf_button, calibrateClickListener);
    }

    @UiThread
    private void showCalibrationSuccess(int valueNm) {
        // The sensor is checked first because the saved time is keyed by its id.
        if (sensor == null) {
            Log2.error(TAG, "refreshViewSuccess std sensor is null");
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            Log2.error(TAG, "refreshViewSuccess activity is null");
            return;
        }

        final ViewFinder helper = viewHelper;
        if (helper == null) {
            Log2.error(TAG, "refreshViewSuccess view helper is null");
            return;
        }

        // The time is saved only on success, so a failed attempt leaves the previous time in
        // place.
        saveCalibrationTime(activity, sensor.getSensorId());

        helper.hide(R.id.ui_ppcf_calibration_tips,
                R.id.ui_ppcf_calibration_desc,
                R.id.ui_ppcf_calibration_img,
                R.id.ui_ppcf_last_calibration_time,
                R.id.ui_ppcf_button_fail,
                R.id.ui_ppcf_calibration_fail_img);

        helper.show(R.id.ui_ppcf_calibration_status,
                R.id.ui_ppcf_button,
                R.id.ui_ppcf_calibration_success_img,
                R.id.ui_ppcf_calibration_success_desc,
                R.id.ui_ppcf_calibration_success_value);

        helper.setText(R.id.ui_ppcf_calibration_status, R.string.PowerPedals_calibration_success);
        helper.setText(R.id.ui_ppcf_button, R.string.str_spindown_done);
        // The main button now closes the host instead of starting another calibration.
        helper.setOnClickListener(R.id.ui_ppcf_button, doneClickListener);
        helper.setText(R.id.ui_ppcf_calibration_success_value, "" + valueNm);
    }

/*-*********************
    LISTENERS
*********************-*/

    @NonNull
    private final View.OnClickListener calibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (sensor == null) {
                Log2.error(TAG, "onClick CALIBRATE std sensor is null");
                return;
            }

            // The processor is looked up on each click; a sensor without one leaves the screen
            // unchanged.
            final ManualZeroProcessor zeroProcessor = sensor.getProcessor(ManualZeroProcessor.class);
            if (zeroProcessor == null) {
                Log2.error(TAG, "onClick CALIBRATE manual zero processor is null");
                return;
            }
            // The flag is cleared before calibration starts, so a refresh during calibration does
            // not show the old time again.
            showLastCalibrationTime = false;
            // The outcome comes back later through calibrationListener, which calls the success or
            // failure view.
            zeroProcessor.startManualZero();

            showCalibratingView();
        }
    };

    @NonNull
    private final View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getCalibrationHost().finishHost();
        }
    };
}
