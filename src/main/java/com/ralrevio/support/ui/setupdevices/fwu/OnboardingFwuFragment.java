/*
 * Runs an onboarding screen that checks a sensor's firmware, offers to install an update, and
 * shows the progress, success or failure of an update run by the FirmwareUpdateManager singleton.
 * onViewCreated reads the sensor from the "sensorId" argument, binds the views, sets finishSetup
 * from the product type, wires both buttons, clears the manager's last result and calls
 * refreshView. Later changes arrive through refreshData and through the broadcast listener, which
 * is attached in onStart and detached in onStop; onResume replays a stored result or the current
 * update state. The host activity receives skip, finish and exit through FwuCallback.
 */
package com.ralrevio.support.ui.setupdevices.fwu;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;

import app.log.Log2;
import app.sensor.model.DeviceType;
import app.sensor.processor.FirmwareUpgradeProcessor;
import app.sensor.processor.FirmwareVersionProcessor;
import app.sensor.processor.RemoteSensor;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import com.ralrevio.boltcompanion.R;
import app.ui.dialog.ProductAssets;

import com.ralrevio.support.managers.FirmwareUpdateManager;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.view.Dialogs;

import java.util.ArrayList;

public class OnboardingFwuFragment extends StdFragment {
    @NonNull

    private static final String TAG = "UIOnboardingFwuFragment";
    /**
     * Label inside buttonContainer that switches between skip, continue and finish-setup texts.
     * The view fields stay null until onViewCreated binds them, and refreshView and the show and
     * update methods use them without null checks, so those methods must only run after
     * onViewCreated.
     */
    @Nullable

    private TextView buttonText;
    @Nullable

    private UIButton installButton;
    @Nullable

    private View buttonContainer;
    @Nullable

    private TextView titleText;
    @Nullable

    private TextView descriptionText;
    @Nullable

    private ProgressBar indeterminateProgress;
    @Nullable

    private ProgressBar determinateProgress;
    /**
     * Left package-visible, unlike the other view fields, and set from the ui_ofwuf_sensor_image
     * view in onViewCreated.
     */
    @Nullable

    AppCompatImageView sensorImage;

    /**
     * Implemented by the host activity; getCallback returns a do-nothing instance when the
     * activity does not implement it.
     */
    public interface FwuCallback {
        void onSkip();

        void onFinish();

        void onExit();
    }

    /**
     * The id is stored under "sensorId", which onViewCreated reads back with a default of 0.
     */
    @NonNull
    public static OnboardingFwuFragment newInstance(int sensorId) {
        OnboardingFwuFragment f = new OnboardingFwuFragment();
        Bundle args = new Bundle();
        args.putInt("sensorId", sensorId);
        f.setArguments(args);
        return f;
    }

    /**
     * Set once in onViewCreated from the product type; it picks the button labels and whether
     * proceed calls onFinish or onSkip.
     */
    private boolean finishSetup = false;
    /**
     * Version shown in the description and passed to every start call from the install button; it
     * is filled only on the first refresh that finds a version and is then kept.
     */
    @Nullable
    private String targetVersion = null;
    /**
     * Sensor looked up in onViewCreated; null if the manager has no sensor for the id, in which
     * case refreshView returns at once.
     */
    @Nullable
    private StdSensor sensor;


    /**
     * Called by the bottom button directly, or after the skip dialog has cancelled the running
     * update.
     */
    private void proceed() {
        if (finishSetup) {
            FwuCallback callback = getCallback();
            callback.onFinish();
        } else {
            FwuCallback callback = getCallback();
            callback.onSkip();
        }
    }

    /**
     * Falls back to an anonymous no-op callback after logging, so callers never need a null check,
     * but a tap then has no effect.
     */
    private FwuCallback getCallback() {
        Activity activity = getHostActivity();
        if (activity instanceof FwuCallback)
            return (FwuCallback) activity;

        Log2.error(TAG, "getParent no parent");
        return new FwuCallback() {
            @Override
            public void onSkip() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onExit() {

            }
        };
    }

    /**
     * Builds the idle view from the sensor and the manager. The detailed branch runs only when no
     * update is in progress and no result is stored; otherwise only the button container step at
     * the end runs, and the progress views are left to the broadcast handlers and onResume.
     */
    private void refreshView() {
        Activity activity = getActivity();
        if ((activity == null) || isDetached()) {
            Log2.error(TAG, "refreshView activity is null or detached");
            return;
        }

        StdSensor stdSensor = this.sensor;

        if (stdSensor == null) {
            Log2.error(TAG, "refreshView stdSensor is null");
            return;
        }

        FirmwareUpdateManager fwuMgr = FirmwareUpdateManager.getInstance();

        boolean hasFwuInProgress = fwuMgr.isFwuInProgress();
        FirmwareUpdateManager.FwuResult lastResult = fwuMgr.getLastResult();

        if (!hasFwuInProgress && (lastResult == null)) {
            // A sensor that is not connected yet shows the pairing text with a spinner, and
            // returns before the container step at the end.
            if (!stdSensor.isConnectedState()) {
                titleText.setVisibility(View.INVISIBLE);
                descriptionText.setText(R.string.Pairing_to_sensor___);
                indeterminateProgress.setVisibility(View.VISIBLE);
                determinateProgress.setVisibility(View.GONE);
                installButton.setVisibility(View.GONE);
                buttonText.setText(finishSetup ? R.string.SKIP_FINISH_SETUP : R.string.SKIP);
                return;

            } else {

                FirmwareUpgradeProcessor upgradeProcessor = stdSensor.getProcessor(FirmwareUpgradeProcessor.class);
                FirmwareVersionProcessor versionProcessor = stdSensor.getProcessor(FirmwareVersionProcessor.class);

                // Versions can't be shown until both processors exist and at least one component
                // version has been reported; until then the "checking" state is kept.
                boolean processorMissing = (versionProcessor == null) ||
                        (versionProcessor.getComponentVersions().size() < 1) ||
                        (upgradeProcessor == null);

                // Left pedals also need the right pedal as a remote entry that is connected and
                // has at least one update step. For example, a connected right pedal with zero
                // update steps still counts as missing.
                RemoteSensor pedals = null;
                if (stdSensor.getSensorType() == DeviceType.WAHOO_POWER_PEDALS_LEFT) {
                    ArrayList<RemoteSensor> allRemoteSensors = new ArrayList<>(stdSensor.getSensorEntries(true));
                    for (RemoteSensor remoteSensor : allRemoteSensors) {
                        if (remoteSensor.getProductType() == DeviceType.WAHOO_POWER_PEDALS_RIGHT) {
                            pedals = remoteSensor;
                            break;
                        }
                    }

                    if (processorMissing || pedals == null || !pedals.getConnectionState().isConnected() || pedals.getUpdateSteps().size() < 1)
                        processorMissing = true;
                }

                if (processorMissing) {
                    titleText.setVisibility(View.INVISIBLE);
                    descriptionText.setText(R.string.Checking_firmware_version___);
                    indeterminateProgress.setVisibility(View.VISIBLE);
                    determinateProgress.setVisibility(View.GONE);
                    installButton.setVisibility(View.GONE);
                    buttonText.setText(finishSetup ? R.string.SKIP_FINISH_SETUP : R.string.SKIP);
                } else {

                    String updateVersion = versionProcessor.getUpdateVersion();

                    // For pedals, the right pedal's upgrade name is used when the left side
                    // reports no update version.
                    if (pedals != null && updateVersion == null) {
                        updateVersion = pedals.getUpgradeName();
                    }

                    String firmwareVersion = versionProcessor.getFirmwareVersion();

                    indeterminateProgress.setVisibility(View.GONE);
                    determinateProgress.setVisibility(View.GONE);
                    titleText.setVisibility(View.VISIBLE);
                    // With neither version known, the spinners are hidden and the method returns
                    // before the container step, so the bottom button keeps its previous
                    // visibility.
                    if ((updateVersion == null) && (firmwareVersion == null)) {
                        return;
                    }

                    // For pedals, an update counts as available when either side needs one.
                    boolean updateAvailable = versionProcessor.isUpdateAvailable();
                    if (pedals != null) {
                        updateAvailable = updateAvailable || pedals.isFirmwareUpdateRequired();
                    }

                    if (updateAvailable) {
                        installButton.setVisibility(View.VISIBLE);
                        titleText.setText(R.string.UPDATE_AVAILABLE);
                        // Example: the first refresh with update version "B" sets targetVersion to
                        // "B"; later refreshes keep "B" even if the processor reports another
                        // value.
                        if (targetVersion == null) targetVersion = updateVersion;
                        buttonText.setText(finishSetup ? R.string.SKIP_FINISH_SETUP : R.string.SKIP);
                    } else {
                        installButton.setVisibility(View.GONE);
                        titleText.setText(getStringRes(R.string.FIRMWARE_IS_UP_TO_DATE));
                        if (targetVersion == null) targetVersion = firmwareVersion;
                        buttonText.setText(finishSetup ? R.string.FINISH_SETUP : R.string.CONTINUE);
                    }
                    descriptionText.setText(String.format(getStringRes(R.string.Remote_FWU_firmware_version_v), targetVersion));

                }
            }
        }


        // The bottom button is hidden while an update runs; in every other state that reaches this
        // step, it is shown.
        if (!fwuMgr.isFwuInProgress())
            buttonContainer.setVisibility(View.VISIBLE);
        else
            buttonContainer.setVisibility(View.GONE);

    }

    /**
     * Used for state broadcasts, which carry no percentage, so 0 is passed.
     */
    @UiThread
    private void refreshStateView(int sensorId, @NonNull DeviceType productType, int state) {
        updateStateView(sensorId, productType, state, 0);
    }

    /**
     * Maps the manager's numeric state to the view. State 0 is only logged, as the log text names
     * it READY. States 1, 2 and 5 show the preparing text, state 4 the downloading text, state 6
     * the determinate progress and state 7 the verifying text. Any other value changes nothing.
     */
    @UiThread
    private void updateStateView(int sensorId, @NonNull DeviceType productType, int state, int percentageComplete) {
        Activity activity = getActivity();
        if ((activity == null) || isDetached()) {
            Log2.error(TAG, "refreshView activity is null or fragment is detached");
            return;
        }
        StdSensorManager sensorMgr = StdSensorManager.getInstance();
        StdSensor sensor = sensorMgr.getSensorById(sensorId);
        // A missing sensor is tolerated only for state 1; the sensor itself is not used after this
        // check.
        if (sensor == null && state != 1) {
            Log2.error(TAG, "refreshView sensor is null for Id: " + sensorId);
            return;
        }
        switch (state) {
            case 0:
                Log2.error(TAG, "refreshView unexpected state READY");
                break;
            // Unlike the later states, state 1 does not reset the product image.
            case 1:
                descriptionText.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
                descriptionText.setText(R.string.Remote_FWU_Preparing_to_update);
                indeterminateProgress.setVisibility(View.VISIBLE);
                installButton.setVisibility(View.GONE);
                break;
            case 2:
                descriptionText.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
                descriptionText.setText(R.string.Remote_FWU_Preparing_to_update);
                indeterminateProgress.setVisibility(View.VISIBLE);
                installButton.setVisibility(View.GONE);
                sensorImage.setImageResource(ProductAssets.getProductImage(productType, true));
                break;
            case 4:
                descriptionText.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
                descriptionText.setText(R.string.settings_downloading_elipsis);
                indeterminateProgress.setVisibility(View.VISIBLE);
                installButton.setVisibility(View.GONE);
                sensorImage.setImageResource(ProductAssets.getProductImage(productType, true));
                break;
            case 5:
                descriptionText.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
                descriptionText.setText(R.string.Remote_FWU_Preparing_to_update);
                indeterminateProgress.setVisibility(View.VISIBLE);
                installButton.setVisibility(View.GONE);
                sensorImage.setImageResource(ProductAssets.getProductImage(productType, true));
                break;
            case 6:
                descriptionText.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
                descriptionText.setText(R.string.settings_updating_elipsis);
                determinateProgress.setVisibility(View.VISIBLE);
                determinateProgress.setProgress(percentageComplete);
                indeterminateProgress.setVisibility(View.GONE);
                // Near the end the bar is forced full and the spinner is added. For example, 99
                // shows the bar at 100 with the spinner visible, while 98 shows the bar at 98 with
                // no spinner.
                if (percentageComplete >= 99) {
                    determinateProgress.setVisibility(View.VISIBLE);
                    determinateProgress.setProgress(100);
                    indeterminateProgress.setVisibility(View.VISIBLE);
                }
                installButton.setVisibility(View.GONE);
                sensorImage.setImageResource(ProductAssets.getProductImage(productType, true));
                break;
            case 7:
                descriptionText.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
                descriptionText.setText(R.string.Remote_FWU_Verifying);
                determinateProgress.setVisibility(View.VISIBLE);
                indeterminateProgress.setVisibility(View.VISIBLE);
                installButton.setVisibility(View.GONE);
                sensorImage.setImageResource(ProductAssets.getProductImage(productType, true));
                break;
            default:
                break;
        }
    }

    /**
     * The error code is turned into text by FirmwareUpgradeProcessor.getErrorMessage. The install
     * button is shown again with a retry label, and its click listener starts a new update with
     * the same targetVersion.
     */
    @UiThread
    private void showUpdateFailed(@NonNull DeviceType productType, int errorCode) {
        Activity activity = getActivity();
        if ((activity == null) || isDetached())
            return;

        Resources res = getResources();

        sensorImage.setImageResource(ProductAssets.getProductImage(productType, true));

        titleText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.UPDATE_FAILED);
        determinateProgress.setVisibility(View.GONE);
        indeterminateProgress.setVisibility(View.GONE);
        descriptionText.setText(FirmwareUpgradeProcessor.getErrorMessage(errorCode, res));
        installButton.setVisibility(View.VISIBLE);
        installButton.setText(R.string.Onboarding_RETRY_UPDATE);
    }

    /**
     * With a version, the title shows the completed state and the description shows that version.
     * Without one, a generic completion text is shown and the title is hidden. The bottom label
     * moves from skip to continue or finish.
     */
    @UiThread
    private void showUpdateComplete(@NonNull DeviceType productType, @Nullable String updateVersion) {
        Activity activity = getActivity();
        if ((activity == null) || isDetached())
            return;
        sensorImage.setImageResource(ProductAssets.getProductImage(productType, true));

        if (updateVersion != null) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(R.string.UPDATE_COMPLETE);
            descriptionText.setText(String.format(getStringRes(R.string.Remote_FWU_firmware_version_v), updateVersion));
        } else {
            titleText.setVisibility(View.GONE);
            descriptionText.setText(R.string.Firmware_update_complete);
        }
        determinateProgress.setVisibility(View.GONE);
        indeterminateProgress.setVisibility(View.GONE);
        buttonText.setText(finishSetup ? R.string.FINISH_SETUP : R.string.CONTINUE);
    }

    /**
     * Receives manager broadcasts only between attach in onStart and detach in onStop. Progress is
     * shown as state 6 with the reported percentage.
     */
    private final FirmwareUpdateManager.FwuBroadcasts updateListener = new FirmwareUpdateManager.FwuBroadcasts() {

        @Override
        protected void onProgress(int sensorId, @NonNull DeviceType productType, int percent) {
            updateStateView(sensorId, productType, 6, percent);
        }

        @Override
        protected void onStateChanged(int sensorId, @NonNull DeviceType productType, int state) {
            refreshStateView(sensorId, productType, state);
        }

        @Override
        protected void onSuccess(int sensorId, @NonNull DeviceType productType, @Nullable String version, int appsDeviceId, @Nullable Object data) {
            showUpdateComplete(productType, version);
        }

        @Override
        protected void onFailed(int sensorId, @NonNull DeviceType productType, int errorCode, int appsDeviceId, @Nullable Object data) {
            showUpdateFailed(productType, errorCode);
        }

    };

    /**
     * Hook called by StdFragment; it rebuilds the idle view from the sensor and the manager.
     */
    @Override
    protected void refreshData() {
        refreshView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * The menu is cleared first, and the exit menu is inflated only when no update is running, so
     * exit can't be chosen mid-update when the menu is built.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();

        FirmwareUpdateManager fwuMgr = FirmwareUpdateManager.getInstance();
        if (!fwuMgr.isFwuInProgress())
            inflater.inflate(R.menu.ui_sensor_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_onboarding_fwu_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.ui_sm_exit) {
            FwuCallback callback = getCallback();
            callback.onExit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Broadcasts sent while the listener was detached are missed, so the stored state is replayed
     * here. A result of 0 counts as success, and any other value is passed on as the error code.
     * While an update runs, getUpdateCount is used as the percentage.
     */
    @Override
    public void onResume() {
        super.onResume();

        FirmwareUpdateManager fwuMgr = FirmwareUpdateManager.getInstance();
        FirmwareUpdateManager.FwuResult lastResult = fwuMgr.getLastResult();
        if (lastResult != null) {
            int result = lastResult.getResult();
            if (result == 0) {
                showUpdateComplete(lastResult.getProductType(), lastResult.getFirmwareVersion());
            } else {
                showUpdateFailed(lastResult.getProductType(), result);
            }
        } else if (fwuMgr.isFwuInProgress()) {
            DeviceType productType = fwuMgr.getCurrentProductType();
            updateStateView(fwuMgr.getCurrentSensorId(), productType, fwuMgr.getState(), fwuMgr.getUpdateCount());
        }

    }

    /**
     * The listener is attached only while the fragment is started; onStop detaches it.
     */
    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        if ((activity == null) || isDetached()) {
            Log2.error(TAG, "onStart activity is null or fragment detached");
            return;
        }

        updateListener.attach(activity);
    }

    @Override
    public void onStop() {
        super.onStop();

        updateListener.detach();
    }

    /**
     * Checking isFinishing means recreating the activity, as on a configuration change, does not
     * cancel the update.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any update the manager is running is cancelled once the host activity is finishing.
        Activity activity = getActivity();
        if ((activity != null) && activity.isFinishing())
            FirmwareUpdateManager.getInstance().cancelFwu();
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Binds views, resolves the sensor and wires the buttons; refreshView runs only when the
     * sensor is found.
     */
    @Override
    public void onViewCreated(@Nullable View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (view == null) {
            Log2.error(TAG, "onViewCreated view is null");
            return;
        }
        Activity activity = getActivity();

        if (activity == null) {
            Log2.error(TAG, "onViewCreated view is null");
            return;
        }

        Bundle args = getArgumentsOrNew();

        // A missing argument gives id 0, which is passed to the sensor manager as is.
        int sensorId = args.getInt("sensorId", 0);
        sensorImage = (AppCompatImageView) findView(view, R.id.ui_ofwuf_sensor_image);
        titleText = (TextView) findView(view, R.id.ui_ofwuf_title_text);
        descriptionText = (TextView) findView(view, R.id.ui_ofwuf_welcome_text_desc);
        indeterminateProgress = (ProgressBar) findView(view, R.id.ui_ofwuf_checking_progress_indeterminate);
        determinateProgress = (ProgressBar) findView(view, R.id.ui_ofwuf_checking_progress_determinate);
        installButton = (UIButton) findView(view, R.id.ui_ofwuf_install_update);

        buttonContainer = findView(view, R.id.ui_ofwuf_button);
        buttonText = (TextView) findView(view, R.id.ui_ofwuf_button_text);

        StdSensorManager sensorMgr = StdSensorManager.getInstance();
        StdSensor stdSensor = sensorMgr.getSensorById(sensorId);
        this.sensor = stdSensor;

        // With no sensor the method returns before the click listeners, clearLastResult and
        // refreshView, so both buttons stay without handlers.
        if (stdSensor == null) {
            Log2.error(TAG, "onViewCreated std sensor is null");
            return;
        }

        DeviceType productType = stdSensor.getSensorType();
        sensorImage.setImageResource(ProductAssets.getProductImage(productType, true));

        // MELNOMEX (isMelnomex(true)), TICKR, HEADWIND and left pedals continue with skip/continue.
        // Every other type finishes setup from this screen.
        finishSetup = !(productType.isMelnomex(true) || productType.isTickr() || (productType == DeviceType.WAHOO_HEADWIND || productType == DeviceType.WAHOO_POWER_PEDALS_LEFT));

        FirmwareUpdateManager fwuMgr = FirmwareUpdateManager.getInstance();

        buttonContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // During an update a confirm dialog is shown first; its positive callback cancels
                // the update and then proceeds. Without a running update the tap proceeds at once.
                if (fwuMgr.isFwuInProgress()) {

                    Dialogs.showConfirmDialog(activity,
                            0,
                            R.string.fwu_Skip_Firmware_Update_question,
                            String.format(getStringRes(R.string.fwu_To_update_later_go_to_Settings_Sensors_SensorName_android),
                                    sensor.getDisplayName()),
                            R.string.SKIP,
                            R.string.UPDATE,
                            new Dialogs.ButtonCallback() {
                                @Override
                                protected void onPositive() {
                                    fwuMgr.cancelFwu();
                                    proceed();
                                }
                            });

                } else {
                    proceed();
                }
            }
        });

        // Starts an update toward targetVersion. Pedals choose between the left unit, the right
        // unit or both; every other type updates through startFwuOnProxy.
        installButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FirmwareUpdateManager fwuMgr = FirmwareUpdateManager.getInstance();
                if (sensor.getSensorType() == DeviceType.WAHOO_POWER_PEDALS_LEFT) {

                    RemoteSensor pedals = null;
                    ArrayList<? extends RemoteSensor> allRemoteSensors = new ArrayList<>(sensor.getSensorEntries(true));
                    for (RemoteSensor remoteSensor : allRemoteSensors) {
                        if (remoteSensor.getProductType() == DeviceType.WAHOO_POWER_PEDALS_RIGHT) {
                            pedals = remoteSensor;
                            break;
                        }
                    }
                    // The left pedal counts as updatable when the sensor reports a firmware update
                    // version; the right pedal counts when its entry says an update is required.
                    boolean hasLeftVersion = sensor.getFwuVersion() != null;
                    boolean needsRightUpdate = (pedals != null) && pedals.isFirmwareUpdateRequired();

                    // Both sides use startFwuOnRemoteSensorWithTag with true, only the left uses
                    // startFwuOnProxy, and only the right uses the remote call with false. If
                    // neither side needs an update, the tap is only logged.
                    if (hasLeftVersion && needsRightUpdate) {

                        fwuMgr.startFwuOnRemoteSensorWithTag(sensorId, pedals.getSensorId(), true, targetVersion);

                    } else if (hasLeftVersion) {
                        fwuMgr.startFwuOnProxy(sensorId, targetVersion);

                    } else if (needsRightUpdate) {
                        fwuMgr.startFwuOnRemoteSensorWithTag(sensorId, pedals.getSensorId(), false, targetVersion);

                    } else {
                        Log2.error(TAG, "onClick UPDATE FIRMWARE neither left or right pedal requires an update");
                    }
                } else {
                    fwuMgr.startFwuOnProxy(sensorId, targetVersion);
                }
            }
        });

        // The stored result is cleared first because refreshView builds the version view only when
        // getLastResult is null; otherwise a result left from an earlier run would hide the
        // version check.
        fwuMgr.clearLastResult();
        refreshView();
    }
}
