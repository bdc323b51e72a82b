/*
 * Shows a bottom sheet that takes one sensor, picked by id before the sheet is shown, through a
 * firmware update during onboarding. onViewCreated binds the views, looks up the sensor, wires
 * both buttons, clears the update manager's last result, starts a poller and draws once; each poll
 * rebuilds the pre-update screen from the sensor's version data through refreshView. Once an
 * update runs, the manager's broadcasts drive the progress, success and failure screens instead,
 * through a listener attached in onStart and detached in onStop. onResume replays the manager's
 * current state or last result, since the shared singleton manager holds the update state and the
 * sheet keeps no copy of it.
 */
package com.ralrevio.support.ui.setupdevices.fwu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.log.Log2;
import app.env.Poller;
import app.sensor.model.DeviceType;
import app.sensor.processor.FirmwareUpgradeProcessor;
import app.sensor.processor.FirmwareVersionProcessor;
import app.sensor.processor.RemoteSensor;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import com.ralrevio.boltcompanion.R;
import app.ui.dialog.ProductAssets;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralrevio.support.managers.FirmwareUpdateManager;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.view.Dialogs;

import java.util.ArrayList;
import java.util.List;

public class OnboardingFwuBottomSheet extends BottomSheetDialogFragment {
    private static final String TAG = "UIOnboardingFwuBottomSh";

    /**
     * Stays -1 until setSensorId is called; onViewCreated looks the sensor up by this id, so it
     * must be set before the sheet's view is created, as showSheet does.
     */
    private int sensorId = -1;
    /**
     * Resolved once in onViewCreated; while null, refreshView and onButtonClicked log and return
     * without touching the views.
     */
    @Nullable
    private StdSensor stdSensor;

    /**
     * Filled by the first poll that picks a version and then kept. For example, if the first poll
     * finds an update to version A, a later poll that reports up to date with current version B
     * still shows A. The value is passed to every start call from the install button.
     */
    @Nullable
    private String targetVersion = null;

    /**
     * The view fields are set in onViewCreated, and refreshView and the show methods use them
     * without null checks, so they rely on onViewCreated having bound them first.
     */
    @Nullable
    private ProgressBar determinateProgress;

    @Nullable
    private ProgressBar indeterminateProgress;

    @Nullable
    private UIButton installButton;

    @Nullable
    private AppCompatTextView buttonText;

    @Nullable
    private AppCompatImageView sensorImage;

    @Nullable
    private TextView titleText;

    @Nullable
    private TextView descText;

    /**
     * Maps each manager broadcast onto one of the sheet's screens; the listener gets events only
     * between onStart and onStop.
     */
    private final FirmwareUpdateManager.FwuBroadcasts managerListener = new FirmwareUpdateManager.FwuBroadcasts() {
        @Override
        protected void onFailed(int sensorId, @NonNull DeviceType productType, int updateSteps, int updateCount, @Nullable Object whoCares) {
            // The failure's updateSteps value goes in as the failure description id that
            // showUpdateFailed resolves to a message.
            showUpdateFailed(productType, updateSteps);
        }

        @Override
        protected void onProgress(int sensorId, @NonNull DeviceType productType, int updateCount) {
            // Progress is drawn as state 6, the only state that fills the determinate bar from the
            // count.
            showUpdateState(sensorId, productType, 6, updateCount);
        }

        @Override
        protected void onStateChanged(int sensorId, @NonNull DeviceType productType, int state) {
            showUpdateStatus(sensorId, productType, state);
        }

        @Override
        protected void onSuccess(int sensorId, @NonNull DeviceType productType, @Nullable String firmwareVersion, int successDescriptionId, @Nullable Object whoCares) {
            showUpdateComplete(productType, firmwareVersion);
        }
    };

    /**
     * Re-runs refreshView on every poll. It is started at the end of onViewCreated and stopped
     * when the sheet is skipped or dismissed and in onDestroy.
     */
    @NonNull
    private Poller refreshTimer = new Poller(1000, TAG) {
        @Override
        protected void onPoll() {
            refreshView();
        }
    };

    /**
     * Skip or done handler. With an update running, a confirm dialog appears and only its positive
     * choice cancels the update, stops polling and dismisses. Otherwise the sheet stops polling
     * and closes at once. When the skip button reaches here after its own confirmation, a second
     * dialog appears only if the in-progress flag is still set after cancelFwu.
     */
    @UiThread
    private void onButtonClicked() {
        if (stdSensor == null) {
            Log2.error(TAG, "onButtonClicked std sensor is null");
            return;
        }
        final FirmwareUpdateManager manager = FirmwareUpdateManager.getInstance();
        if (manager.isFwuInProgress()) {
            final FragmentActivity activity = this.getActivity();
            // The dialog needs a live activity, so nothing is shown while the fragment has no
            // activity or is detached.
            if (activity != null && !isDetached()) {
                Dialogs.showConfirmDialog(activity,
                        0,
                        R.string.fwu_Skip_Firmware_Update_question,
                        String.format(getStringRes(R.string.fwu_To_update_later_go_to_Settings_Sensors_SensorName), stdSensor.getDisplayName()),
                        R.string.SKIP,
                        R.string.UPDATE,
                        new Dialogs.ButtonCallback() {
                            @Override
                            protected void onPositive() {
                                manager.cancelFwu();
                                refreshTimer.stop();
                                dismiss();
                            }
                        }
                );
            }
        } else {
            refreshTimer.stop();
            dismiss();
        }
    }

    /**
     * Poll body. It redraws the pre-update screen only while no update runs and no last result is
     * stored; otherwise the broadcast handlers own the text and bars, and only the skip button's
     * visibility is updated here.
     */
    private void refreshView() {
        final Context context = this.getActivity();
        if (context == null) {
            Log2.error(TAG, "refreshView context is null");
            return;
        }

        if (stdSensor == null) {
            Log2.error(TAG, "refreshView stdSensor is null");
            return;
        }

        final FirmwareUpdateManager manager = FirmwareUpdateManager.getInstance();

        boolean needsHandledForFwu = false;
        boolean fwuInProgress = manager.isFwuInProgress();
        FirmwareUpdateManager.FwuResult lastResult = manager.getLastResult();

        // The last result is cleared in onViewCreated, so this branch runs until an update starts
        // or finishes.
        if (!fwuInProgress && lastResult == null) {
            // A disconnected sensor shows the pairing spinner; the early return also leaves the
            // skip button's visibility as it was.
            if (!stdSensor.isConnectedState()) {
                titleText.setVisibility(View.INVISIBLE);
                descText.setText(R.string.Pairing_to_sensor___);
                indeterminateProgress.setVisibility(View.VISIBLE);
                determinateProgress.setVisibility(View.GONE);
                installButton.setVisibility(View.GONE);
                buttonText.setText(R.string.SKIP);
                return;
            } else {
                FirmwareUpgradeProcessor upgradeProcessor = stdSensor.getProcessor(FirmwareUpgradeProcessor.class);
                FirmwareVersionProcessor versionProcessor = stdSensor.getProcessor(FirmwareVersionProcessor.class);
                // Version data is not ready without both processors and at least one component
                // version, so the checking spinner is shown.
                if (versionProcessor == null || versionProcessor.getComponentVersions().size() < 1 || upgradeProcessor == null) {
                    needsHandledForFwu = true;
                }

                // Special case for pedal sensor
                RemoteSensor remoteSensor = null;
                // The left pedal type is only ready when a right pedal entry exists, is connected
                // and has at least one update step.
                if (stdSensor.getSensorType() == DeviceType.WAHOO_POWER_PEDALS_LEFT) {
                    // The entries are iterated over a copy of the returned collection.
                    List<RemoteSensor> entries = new ArrayList<>(stdSensor.getSensorEntries(true));
                    for (RemoteSensor entry : entries) {
                        if (entry.getProductType() == DeviceType.WAHOO_POWER_PEDALS_RIGHT) {
                            remoteSensor = entry;
                            break;
                        }
                    }
                    if (needsHandledForFwu || remoteSensor == null
                            || !remoteSensor.getConnectionState().isConnected()
                            || remoteSensor.getUpdateSteps().size() < 1) {
                        needsHandledForFwu = true;
                    }
                }

                // Reaching here means needsHandledForFwu stayed false, which requires
                // versionProcessor to be non-null.
                if (!needsHandledForFwu) {

                    // from here we can check version
                    String newVersion = versionProcessor.getUpdateVersion();
                    // When the proxy reports no update version, the right pedal's upgrade name is
                    // shown instead.
                    if (remoteSensor != null
                            && newVersion == null) {
                        newVersion = remoteSensor.getUpgradeName();
                    }
                    final String currentVersion = versionProcessor.getFirmwareVersion();
                    boolean updateAvailable = versionProcessor.isUpdateAvailable();
                    if (remoteSensor != null) {
                        // An update on either pedal counts as an available update for the pair.
                        updateAvailable = updateAvailable || remoteSensor.isFirmwareUpdateRequired();
                    }

                    indeterminateProgress.setVisibility(View.GONE);
                    determinateProgress.setVisibility(View.GONE);
                    titleText.setVisibility(View.VISIBLE);

                    // The return also skips the skip button visibility update at the end of the
                    // method.
                    if (newVersion == null
                            && currentVersion == null) {
                        // no version known yet, leave the texts as they are
                        return;
                    } else {
                        if (updateAvailable) {
                            installButton.setVisibility(View.VISIBLE);
                            titleText.setText(R.string.UPDATE_AVAILABLE);
                            // Only the first known version is kept, so the version shown and later
                            // installed does not change between polls.
                            targetVersion = (targetVersion != null) ? targetVersion : newVersion;
                            buttonText.setText(R.string.SKIP);
                        } else {
                            installButton.setVisibility(View.GONE);
                            titleText.setText(getStringRes(R.string.FIRMWARE_IS_UP_TO_DATE));
                            targetVersion = (targetVersion != null) ? targetVersion : currentVersion;
                            buttonText.setText(R.string.DONE);
                        }

                        descText.setText(String.format(getStringRes(R.string.Remote_FWU_firmware_version_v), targetVersion));
                    }
                } else {
                    // Fw dependencies not ready
                    titleText.setVisibility(View.INVISIBLE);
                    this.descText.setText(R.string.Checking_firmware_version___);
                    indeterminateProgress.setVisibility(View.VISIBLE);
                    determinateProgress.setVisibility(View.GONE);
                    installButton.setVisibility(View.GONE);
                    buttonText.setText(R.string.SKIP);
                }
            }
        }

        // Shows the skip or done button only while the manager allows cancelling.
        if (manager.canCancel()) {
            this.buttonText.setVisibility(View.VISIBLE);
        } else {
            this.buttonText.setVisibility(View.GONE);
        }
    }

    /**
     * Carries a state change with no progress count, so 0 is passed.
     */
    @UiThread
    private void showUpdateStatus(int sensorId, @NonNull DeviceType productType, int state) {
        showUpdateState(sensorId, productType, state, 0);
    }

    @UiThread
    private void showUpdateState(int sensorId, @NonNull DeviceType productType, int state, int updateCount) {
        final Context context = this.getActivity();
        if (context == null) {
            Log2.error(TAG, "refreshView context is null");
            return;
        }

        // State 1 is shown even when the sensor is not known
        if (StdSensorManager.getInstance().getSensorById(sensorId) == null && state != 1) {
            Log2.error(TAG, "refreshView sensor is null for Id: " + sensorId);
            return;
        }

        switch (state) {
            case 0:
                Log2.error(TAG, "refreshView unexpected state READY");
                break;
            case 1:
                descText.setVisibility(View.VISIBLE);
                // State 1 differs from states 2 and 5 only in leaving the sensor image unchanged.
                this.titleText.setVisibility(View.GONE);

                descText.setText(R.string.Remote_FWU_Preparing_to_update);
                this.indeterminateProgress.setVisibility(View.VISIBLE);
                this.installButton.setVisibility(View.GONE);
                break;
            case 2:

                descText.setVisibility(View.VISIBLE);
                this.titleText.setVisibility(View.GONE);

                descText.setText(R.string.Remote_FWU_Preparing_to_update);
                this.indeterminateProgress.setVisibility(View.VISIBLE);
                this.installButton.setVisibility(View.GONE);
                sensorImage.setImageResource(ProductAssets.getProductImage(productType, true));
                break;
            case 4:
                descText.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);

                descText.setText(R.string.settings_downloading_elipsis);
                indeterminateProgress.setVisibility(View.VISIBLE);
                this.installButton.setVisibility(View.GONE);
                sensorImage.setImageResource(ProductAssets.getProductImage(productType, true));
                break;
            case 5:
                descText.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
                descText.setText(R.string.Remote_FWU_Preparing_to_update);
                indeterminateProgress.setVisibility(View.VISIBLE);
                installButton.setVisibility(View.GONE);
                sensorImage.setImageResource(ProductAssets.getProductImage(productType, true));
                break;
            // Shows the write progress as a determinate bar from the count.
            case 6: {
                descText.setVisibility(View.VISIBLE);
                this.titleText.setVisibility(View.GONE);

                descText.setText(R.string.settings_updating_elipsis);
                this.determinateProgress.setVisibility(View.VISIBLE);
                this.determinateProgress.setProgress(updateCount);
                indeterminateProgress.setVisibility(View.GONE);

                // Near the end the bar is forced full and the spinner is added. For example, a
                // count of 99 shows a full bar with the spinner running over it.
                if (updateCount >= 99) {
                    determinateProgress.setVisibility(View.VISIBLE);
                    determinateProgress.setProgress(100);
                    indeterminateProgress.setVisibility(View.VISIBLE);
                }
                this.installButton.setVisibility(View.GONE);
                sensorImage.setImageResource(ProductAssets.getProductImage(productType, true));
            }
            break;
            // Verifying shows both bars and leaves the determinate bar at its last progress value.
            case 7:

                descText.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);

                descText.setText(R.string.Remote_FWU_Verifying);
                determinateProgress.setVisibility(View.VISIBLE);

                indeterminateProgress.setVisibility(View.VISIBLE);
                this.installButton.setVisibility(View.GONE);
                sensorImage.setImageResource(ProductAssets.getProductImage(productType, true));
                break;
        }
    }

    /**
     * Failure screen. The install button turns into a retry button, and the skip or done button
     * keeps its text.
     */
    @UiThread
    private void showUpdateFailed(@NonNull DeviceType productType, int failedDescriptionId) {
        final FragmentActivity activity = this.getActivity();
        if (activity != null && !isDetached()) {
            sensorImage.setImageResource(ProductAssets.getProductImage(productType, true));

            titleText.setVisibility(View.VISIBLE);
            titleText.setText(R.string.UPDATE_FAILED);
            determinateProgress.setVisibility(View.GONE);
            indeterminateProgress.setVisibility(View.GONE);

            // The id is turned into a readable message by the upgrade processor using this
            // fragment's resources.
            descText.setText(FirmwareUpgradeProcessor.getErrorMessage(failedDescriptionId, getResources()));
            installButton.setVisibility(View.VISIBLE);
            installButton.setText(R.string.Onboarding_RETRY_UPDATE);
        }
    }

    /**
     * Success screen. A known version is shown with an update complete title; without one, only a
     * generic completion text is shown and the title is hidden.
     */
    @UiThread
    private void showUpdateComplete(@NonNull DeviceType productType, @Nullable String fwVersion) {
        final FragmentActivity activity = this.getActivity();
        if (activity != null && !isDetached()) {
            sensorImage.setImageResource(ProductAssets.getProductImage(productType, true));
            if (fwVersion != null) {
                titleText.setVisibility(View.VISIBLE);
                this.titleText.setText(R.string.UPDATE_COMPLETE);
                descText.setText(String.format(getStringRes(R.string.Remote_FWU_firmware_version_v), fwVersion));
            } else {
                titleText.setVisibility(View.GONE);
                descText.setText(R.string.Firmware_update_complete);
            }
            determinateProgress.setVisibility(View.GONE);
            indeterminateProgress.setVisibility(View.GONE);
            // The button now reads done, and onButtonClicked closes the sheet without a dialog
            // when no update is running.
            this.buttonText.setText(R.string.DONE);
        }
    }

    /**
     * The id is set before show so the lookup in onViewCreated finds the sensor.
     */
    public static void showSheet(@NonNull FragmentManager fragmentManager, int sensorId) {
        OnboardingFwuBottomSheet bottomSheet = new OnboardingFwuBottomSheet();
        bottomSheet.setSensorId(sensorId);
        bottomSheet.show(fragmentManager, TAG);
    }

    /**
     * Resolves a string resource through the fragment, so it needs the fragment to be attached.
     */
    @NonNull
    protected final String getStringRes(@StringRes int res_id) {
        return this.getString(res_id);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_onboarding_fwu_bottomsheet_fragment, container, false);
    }

    /**
     * Replays the manager's state whenever the sheet comes back to the front, since broadcasts
     * sent while stopped are missed. A result of 0 means success; any other value is passed on as
     * the failure description id.
     */
    @Override
    public void onResume() {
        super.onResume();
        setCancelable(true);

        final FirmwareUpdateManager manager = FirmwareUpdateManager.getInstance();
        final FirmwareUpdateManager.FwuResult lastResult = manager.getLastResult();
        // On the first resume the result was already cleared in onViewCreated, so this branch
        // applies to returns to the sheet.
        if (lastResult != null) {
            final int result = lastResult.getResult();
            if (result == 0) {
                showUpdateComplete(lastResult.getProductType(), lastResult.getFirmwareVersion());
            } else {
                showUpdateFailed(lastResult.getProductType(), result);
            }
        } else if (manager.isFwuInProgress()) {
            // A running update is redrawn from the manager's current sensor, product type, state
            // and count.
            final DeviceType current_pt = manager.getCurrentProductType();
            showUpdateState(manager.getCurrentSensorId(), current_pt, manager.getState(), manager.getUpdateCount());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        final FragmentActivity activity = this.getActivity();
        if (activity != null && !isDetached()) {
            // The listener is registered on the activity and removed in onStop, so screens after
            // this point follow live broadcasts.
            managerListener.attach(activity);
        } else {
            Log2.error(TAG, "onStart activity is null or fragment detached");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        managerListener.detach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops polling so refreshView no longer runs once the sheet is gone.
        refreshTimer.stop();
        // Cancel fwu flow, unless the sheet is only rebuilt for a configuration change.
        final Activity activity = this.getActivity();
        // A missing activity also counts as a real close and cancels the update; only a
        // configuration change keeps it running.
        if (activity == null || !activity.isChangingConfigurations())
            FirmwareUpdateManager.getInstance().cancelFwu();
    }

    /**
     * The setup runs in order: bind views, resolve the sensor, wire buttons, clear the last
     * result, start polling, draw once.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Activity activity = this.getActivity();
        if (activity == null) {
            Log2.error(TAG, "onViewCreated view is null");
            return;
        }

        sensorImage = view.findViewById(R.id.ui_ofwu_bsf_sensor_image);
        // The model name header is only set here and is not kept as a field.
        AppCompatTextView title = view.findViewById(R.id.ui_ofwu_bsf_title);
        titleText = view.findViewById(R.id.ui_ofwu_bsf_title_text);
        descText = view.findViewById(R.id.ui_ofwu_bsf_welcome_text_desc);
        indeterminateProgress = view.findViewById(R.id.ui_ofwu_bsf_checking_progress_indeterminate);
        determinateProgress = view.findViewById(R.id.ui_ofwu_bsf_checking_progress_determinate);
        installButton = view.findViewById(R.id.ui_ofwu_bsf_install_update);

        buttonText = view.findViewById(R.id.ui_ofwu_bsf_button);

        // get the sensor from Id
        stdSensor = StdSensorManager.getInstance().getSensorById(sensorId);
        // Without a sensor, the buttons are not wired and polling never starts, so the sheet stays
        // as inflated.
        if (stdSensor == null) {
            Log2.error(TAG, "onViewCreated std sensor is null");
            return;
        }

        // Set Title to the sensor name
        title.setText(stdSensor.getModelName());

        // Set the image
        final DeviceType deviceType = stdSensor.getSensorType();
        sensorImage.setImageResource(ProductAssets.getProductImage(deviceType, true));

        final FirmwareUpdateManager manager = FirmwareUpdateManager.getInstance();

        // Skip button. While an update runs it asks first; a positive choice cancels the update
        // and then runs the normal close path in onButtonClicked.
        buttonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manager.isFwuInProgress()) {
                    Dialogs.showConfirmDialog(activity,
                            0,
                            R.string.fwu_Skip_Firmware_Update_question,
                            String.format(getStringRes(R.string.fwu_To_update_later_go_to_Settings_Sensors_SensorName), stdSensor.getDisplayName()),
                            R.string.SKIP,
                            R.string.UPDATE,
                            new Dialogs.ButtonCallback() {
                                @Override
                                protected void onPositive() {
                                    manager.cancelFwu();
                                    onButtonClicked();
                                }
                            }
                    );
                } else {
                    onButtonClicked();
                }
            }
        });

        // Starts the update for the sensor, aimed at the version held in targetVersion.
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Special case for pedal sensors
                final FirmwareUpdateManager fwuManager = FirmwareUpdateManager.getInstance();
                // With the left pedal type, the proxy and the right pedal may each need an update,
                // and the pair decides which start call is used.
                if (stdSensor.getSensorType() == DeviceType.WAHOO_POWER_PEDALS_LEFT) {
                    // find right pedal
                    RemoteSensor rightPedal = null;
                    List<RemoteSensor> sensorList = new ArrayList<>(stdSensor.getSensorEntries(true));
                    for (RemoteSensor sensor : sensorList) {
                        if (sensor.getProductType() == DeviceType.WAHOO_POWER_PEDALS_RIGHT) {
                            rightPedal = sensor;
                            break;
                        }
                    }

                    // The left side counts as needing an update when the sensor reports an update
                    // version.
                    final boolean hasComponent1FwVersion = stdSensor.getFwuVersion() != null;
                    final boolean hasComponent2FwVersion = rightPedal != null && rightPedal.isFirmwareUpdateRequired();

                    // Both sides need updating, so the remote start is called with true; with only
                    // the right pedal it is called with false.
                    if (hasComponent1FwVersion && hasComponent2FwVersion) {
                        fwuManager.startFwuOnRemoteSensorWithTag(sensorId, rightPedal.getSensorId(), true, targetVersion);
                    } else if (hasComponent1FwVersion) {
                        fwuManager.startFwuOnProxy(sensorId, targetVersion);
                    } else if (hasComponent2FwVersion) {
                        fwuManager.startFwuOnRemoteSensorWithTag(sensorId, rightPedal.getSensorId(), false, targetVersion);
                    } else {
                        Log2.error(TAG, "onClick UPDATE FIRMWARE neither left or right pedal requires an update");
                    }
                } else {
                    fwuManager.startFwuOnProxy(sensorId, targetVersion);
                }
            }
        });

        // Clearing the stored result lets refreshView draw the pre-update screen for this session
        // instead of an earlier outcome.
        manager.clearLastResult();

        refreshTimer.start();

        // Draws once right away so the first state appears before the first poll.
        refreshView();

    }

    /**
     * Must be called before the view is created; changing it later does not reload stdSensor.
     */
    public void setSensorId(int sensorId) {
        this.sensorId = sensorId;
    }
}
