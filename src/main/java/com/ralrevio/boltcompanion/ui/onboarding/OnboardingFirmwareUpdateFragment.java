/*
 * Onboarding step that shows the paired device's firmware-update progress and can start an update
 * by itself. onCreate takes the device from the host activity and onCreateView wires up the views.
 * Each refreshData call then re-reads the device's update state, lets the config manager's stored
 * state override it in one case, and shows one of three modes: busy with a spinner, waiting with
 * skip disabled, or done with a next button. A non-null target version from the host marks an
 * update that has already started. If no device can be found at any stage, the host is asked to
 * finish onboarding.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.sync.BoltCfgManager;
import app.log.Log2;
import app.sensor.std.SensorFwuStatus;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeState;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;

public class OnboardingFirmwareUpdateFragment extends StdFragment {

    private static final String TAG = "BCOnboardingFirmwareUpdateFragment";

    /**
     * Host contract for this step. Within this fragment, a non-null getTargetVersion means an
     * update was already started, and onUpdateStarted is called only after the device accepts the
     * start request.
     */
    public interface FirmwareUpdateHost {

        void finishOnboarding2();

        @Nullable
        BoltDevice getBolt();

        boolean isWifiConnected();

        @Nullable
        String getTargetVersion();

        void onUpdateStarted(@Nullable String targetVersion);
    }

    /**
     * View holder that is filled only in onCreateView, and only when a device was present there.
     * Before that, its fields are unassigned.
     */
    private static class FirmwareUpdateViews {
        @NonNull
        TextView statusText;
        @NonNull
        ProgressBar progressBar;
        @NonNull
        UIButton skipButton;
    }

    /**
     * Set in onCreate from the host. refreshView replaces it whenever the held device reports it
     * is not connected.
     */
    @Nullable
    private BoltDevice bolt;

    @NonNull
    private final FirmwareUpdateViews views = new FirmwareUpdateViews();

    // ////////////////////////////////////////////////////////////////
    // Helpers
    // ////////////////////////////////////////////////////////////////

    /**
     * Get FirmwareUpdateHost host.
     *
     * @return host.
     */
    @NonNull
    private FirmwareUpdateHost getHostListener() {
        Activity host = getHostActivity();

        if (host instanceof FirmwareUpdateHost) {
            return (FirmwareUpdateHost) host;
        } else {
            Log2.error(TAG, "getParent no parent");
            // Fallback host used when the activity does not implement FirmwareUpdateHost. Because
            // its getBolt returns null, both onCreate and refreshView take their no-device path
            // and call its no-op finish.
            return new FirmwareUpdateHost() {

                @Override
                public void finishOnboarding2() {
                    // no op
                }

                @Override
                public BoltDevice getBolt() {
                    return null;
                }

                @Override
                public boolean isWifiConnected() {
                    return false;
                }

                @Override
                @Nullable
                public String getTargetVersion() {
                    return null;
                }

                @Override
                public void onUpdateStarted(@Nullable String targetVersion) {
                    // no op
                }
            };
        }
    }

    /**
     * Hides the spinner and relabels the skip button as next. Every call in this file passes true,
     * so the button is re-enabled.
     */
    private void showDone(@NonNull String status, boolean isSkipEnabled) {
        views.statusText.setText(status);
        views.progressBar.setVisibility(View.GONE);
        views.skipButton.setText(R.string.ba_fa_next);
        views.skipButton.setEnabled(isSkipEnabled);
    }

    /**
     * Does not touch the skip button's enabled flag, so the button keeps whatever showWaiting or
     * showDone last set. After a waiting state, for example, skip stays disabled while busy.
     */
    private void showBusy(@NonNull String status) {
        views.progressBar.setVisibility(View.VISIBLE);
        views.progressBar.setIndeterminate(true);
        views.skipButton.setText(R.string.ba_fa_skip);
        views.statusText.setText(status);
    }

    /**
     * Disables skip so the user cannot leave while a download or update is in progress.
     */
    private void showWaiting(@NonNull String status) {
        views.progressBar.setVisibility(View.GONE);
        views.skipButton.setText(R.string.ba_fa_skip);
        views.skipButton.setEnabled(false);
        views.statusText.setText(status);
    }

    private void refreshView() {
        // A disconnected device is swapped for the host's current one, which may be a different
        // instance or null.
        if (bolt != null && !bolt.isConnectedState())
            bolt = getHostListener().getBolt();

        if (bolt == null) {
            Log2.error(TAG, "No bolt, cannot get firmware details.");
            // Views exist only after onCreateView, so the status is shown only if they have been
            // set up. The host is asked to finish either way.
            if (views.statusText != null) {
                showBusy(getStringRes(R.string.update_state_searching));
            }
            getHostListener().finishOnboarding2();
            return;
        }

        SensorFwuStatus fwuStatus = bolt.getFwuStatus();
        int _updateState = fwuStatus.getState();

        Log2.debug(TAG, "refreshView", CruxBoltUpgradeState.toString(_updateState),
                fwuStatus.getFirmwareName(), fwuStatus.getFirmwareVersion());

        String sn = bolt.getShortName();
        // The config manager holds two stored upgrade states per device short name, and
        // normalizeCfgValue merges them into one value.
        int _cfgState = BoltCfgManager.getInstance2().getUpgradeState(sn);
        int _cfgRomState = BoltCfgManager.getInstance2().getUpgradeStateRom(sn);
        int normalizedCfgState = BoltCfgManager.getInstance2().normalizeCfgValue(_cfgState, _cfgRomState);
        // When the device reports 4 but the merged config value is 1 or 3, the config value wins.
        // For example, device 4 with config 3 becomes 3 and shows the waiting "downloading" text.
        if (_updateState == 4 && (normalizedCfgState == 1 ||
                normalizedCfgState == 3)) {
            _updateState = normalizedCfgState;
        }

        // an update already started during onboarding is shown as updating
        if (_updateState == 0 && getHostListener().getTargetVersion() != null) {
            // For example, state 0 with any recorded target version becomes 9 and shows the
            // waiting "updating" message. Without a target version, state 0 matches no case.
            _updateState = 9;
        }

        // States without a case here (0 with no target version, 5, and any other value) leave the
        // views as they were.
        switch (_updateState) {
            case 1:
                showBusy(getStringRes(R.string.update_state_checking_for_update));
                break;

            case 3:
                showWaiting(getStringRes(R.string.update_state_downloading_update));
                break;

            case 2:
                // If the host has a target version and the reported firmware name differs from it,
                // the switch breaks and the previous display stays. With target "2.0" and name
                // "1.9" nothing changes; with name "2.0" the done text shows "2.0".
                String targetVersion = getHostListener().getTargetVersion();
                String version = fwuStatus.getFirmwareName();

                if (targetVersion != null && version != null &&
                        !version.equals(targetVersion)) {
                    // the current version is not the target version yet
                    break;
                }

                showDone(String.format(getStringRes(R.string.version_up_to_date_android), version), true);
                break;

            case 8:
                showBusy(getStringRes(R.string.update_state_verifying_update));
                break;

            case 7:
                showBusy(getStringRes(R.string.update_state_transferring_update));
                break;

            case 4: {
                // Without Wi-Fi, the screen ends in done with the Wi-Fi-required text and next
                // enabled. With Wi-Fi and a target version already set, nothing changes, which
                // prevents a second start.
                if (!getHostListener().isWifiConnected()) {
                    showDone(getStringRes(R.string.bxca_onboarding_update_wifi_required), true);
                } else if (getHostListener().getTargetVersion() == null) {
                    showBusy(getStringRes(R.string.update_state_update_available));
                    // The device's current firmware version is passed as the target version and is
                    // handed to the host if the start succeeds.
                    boolean isUpdateStarted = startUpdate(fwuStatus.getFirmwareVersion());
                    if (isUpdateStarted) {
                        // This replaces the busy display shown just above, so a successful start
                        // ends in waiting with skip disabled.
                        showWaiting(getStringRes(R.string.elemnt_updating_status_message));
                    } else {
                        // failed to start the update.
                        showDone(getStringRes(R.string.update_state_update_failed), true);
                    }
                }
                break;
            }

            case 10:
                showBusy(getStringRes(R.string.update_state_initializing_update));
                break;

            case 9:
                showWaiting(getStringRes(R.string.elemnt_updating_status_message));
                break;

            case 6:
                showDone(getStringRes(R.string.update_state_update_failed), true);
                break;
        }
    }

    /**
     * Needs a device that is present and connected. On success it notifies the host, which makes
     * later refreshes treat state 0 as updating and keeps state 4 from starting again. On any
     * failure the host is not notified.
     */
    private boolean startUpdate(@Nullable String targetVersion) {
        if (bolt == null) {
            Log2.error(TAG, "updateFirmware no bolt");
            return false;
        }

        if (!bolt.isConnectedState()) {
            Log2.error(TAG, "updateFirmware bolt is not connected");
            return false;
        }

        boolean startUpdate = bolt.startFwu();
        if (startUpdate) {
            getHostListener().onUpdateStarted(targetVersion);
        }

        Log2.verbose(TAG, "updateFirmware start update: ", bolt.getShortName(), startUpdate);

        return startUpdate;
    }

    @Override
    protected void refreshData() {
        // The base class runs its own refresh first, then this screen's state is redrawn.
        super.refreshData();

        refreshView();
    }

    // ///////////////////////////////////////////////////////////////
    // Lifecycle
    // ///////////////////////////////////////////////////////////////

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The device is fetched before onCreateView runs. If there is none, onboarding is
        // finished, but creation still continues, and onCreateView checks again.
        bolt = getHostListener().getBolt();

        if (bolt == null) {
            Log2.error(TAG, "onCreate no onboarding bolt");
            getHostListener().finishOnboarding2();
        }

        Log2.info(TAG, "onCreate");
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_onboarding_firmware_update_fragment, container, false);

        // Without a device, the bare layout is returned with no holder fields set and no listeners
        // attached, and finish is requested again.
        if (bolt == null) {
            getHostListener().finishOnboarding2();
            return view;
        }

        views.skipButton = (UIButton) findView(view, R.id.ui_onboarding_fw_skip);
        views.skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Whatever its label (skip or next), the button always finishes onboarding.
                getHostListener().finishOnboarding2();
            }
        });
        views.statusText = findView(view, R.id.ui_onboarding_fw_status);
        views.progressBar = findView(view, R.id.ui_onboarding_fw_progress);

        // The default image covers device types not listed below, for example 3. Types 1 and 5
        // share the same image.
        int imageResId = R.drawable.asset_product_elemnt;
        switch (bolt.getType()) {
            case 0:
                imageResId = R.drawable.asset_product_elemnt;
                break;
            case 1:
                imageResId = R.drawable.asset_product_elemnt_bolt;
                break;
            case 2:
                imageResId = R.drawable.asset_product_elemnt_mini;
                break;
            case 4:
                imageResId = R.drawable.asset_product_elemnt_roam_onboarding;
                break;
            case 5:
                imageResId = R.drawable.asset_product_elemnt_bolt;
                break;
        }
        ImageView imageView = findView(view, R.id.ui_onboarding_fw_image);
        imageView.setImageResource(imageResId);

        return view;
    }

    // ///////////////////////////////////////////////////////////////
    // Abstract
    // ///////////////////////////////////////////////////////////////

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

}
