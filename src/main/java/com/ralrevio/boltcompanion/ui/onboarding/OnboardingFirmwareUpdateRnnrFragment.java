/*
 * Firmware-update onboarding step driven by an RnnrFwuProcessor taken from the host's device. Each
 * refreshData call reads the processor's status, asks the processor to start while the state is 0,
 * and maps the state onto the visibility and text of the welcome, status, bold-status, update and
 * skip views. The update button calls upgradeFirmware. The skip button asks for confirmation only
 * while its label reads skip; otherwise it finishes onboarding directly. waitCount counts
 * refreshes spent in state 0, and past 200 the screen offers a done button. A missing device or
 * processor finishes onboarding.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.sensor.std.SensorFwuStatus;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.RnnrFwuProcessor;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeState;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.view.Dialogs;

public class OnboardingFirmwareUpdateRnnrFragment extends StdFragment {

    private static final String TAG = "BCOnboardingFirmwareUpdateRnnrFragment";

    /**
     * Host contract for this step. Its getBolt and getTargetVersion have the same signatures as
     * those in FirmwareUpdateHost, so one activity method can serve both screens.
     */
    public interface FirmwareUpdateRnnrHost {

        void finishOnboarding();

        @Nullable
        BoltDevice getBolt();

        @Nullable
        String getTargetVersion();
    }

    /**
     * Holder filled in onCreateView only when a device was present, and read by refreshView and
     * the click handlers afterwards.
     */
    private static class FirmwareUpdateRnnrViews {
        @NonNull
        TextView welcomeText;
        @NonNull
        TextView statusBoldText;
        @NonNull
        TextView statusText;
        @NonNull
        UIButton updateButton;
        @NonNull
        UIButton skipButton;
    }

    @Nullable
    private BoltDevice bolt;
    /**
     * Looked up lazily from the device in refreshView and then kept. It is not cleared when
     * refreshView swaps in a new device, so it stays null until the first refresh that finds one.
     */
    @Nullable
    RnnrFwuProcessor processor;

    @NonNull
    private final FirmwareUpdateRnnrViews views = new FirmwareUpdateRnnrViews();

    /**
     * Get FirmwareUpdateRnnrHost host.
     * @return host.
     */
    @NonNull
    private FirmwareUpdateRnnrHost getHostListener() {
        Activity host = getHostActivity();

        if (host instanceof FirmwareUpdateRnnrHost) {
            return (FirmwareUpdateRnnrHost) host;
        } else {
            Log2.error(TAG, "getParent no parent");
            // Fallback used when the activity does not implement FirmwareUpdateRnnrHost. Its null
            // device sends callers down their finish path, which does nothing here.
            return new FirmwareUpdateRnnrHost() {

                @Override
                public BoltDevice getBolt() {
                    return null;
                }

                @Override
                public void finishOnboarding() {
                    // no op
                }

                @Override
                @Nullable
                public String getTargetVersion() {
                    return null;
                }
            };
        }
    }

    /**
     * Incremented only when a refresh sees state 0, and never reset. Refreshes 1 to 201 in state 0
     * raise it from 0 to 201, so the 202nd such refresh takes the done branch below.
     */
    private int waitCount = 0;

    private void refreshView() {
        // A disconnected device is replaced with the host's current one, which may be null.
        if (bolt != null && !bolt.isConnectedState())
            bolt = getHostListener().getBolt();

        if (bolt == null) {
            Log2.error(TAG, "No bolt, cannot get firmware details.");
            getHostListener().finishOnboarding();
            return;
        }

        if (processor == null) {
            processor = bolt.getProcessor(RnnrFwuProcessor.class);
        }

        if (processor == null)  {
            Log2.error(TAG, "No BCProcessorRnnrFwu, cannot get firmware details.");
            getHostListener().finishOnboarding();
            return;
        }

        SensorFwuStatus fwuStatus = processor.getStatus();
        int updateState = fwuStatus.getState();

        // The start request is repeated on every refresh while the state stays 0.
        if (updateState == 0) {
            processor.start(true);
        }

        String fwuName = fwuStatus.getFirmwareName();
        String fwuVersion = fwuStatus.getFirmwareVersion();
        Log2.debug(TAG, "refreshView", CruxBoltUpgradeState.toString(updateState), fwuName, fwuVersion);

        // This returns before the switch, so waitCount stops growing and the status text keeps its
        // previous value.
        if (waitCount > 200 && updateState == 0) {
            // still no status after many refreshes, let the user finish
            views.skipButton.setText(R.string.ba_fa_done);
            views.skipButton.setVisibility(View.VISIBLE);
            views.updateButton.setVisibility(View.GONE);
            views.statusBoldText.setVisibility(View.GONE);
            views.welcomeText.setText(R.string.onboarding_rnnr_Fwu_READY);
            return;
        }

        switch (updateState) {
            // Counts the wait, then uses the same "checking" layout as states 1, 4 and 10.
            case 0: {
                waitCount += 1;
                // Intentional fall-through
            }
            case 1:
            case 4:
            case 10: {
                views.statusBoldText.setVisibility(View.GONE);
                views.updateButton.setVisibility(View.GONE);
                views.welcomeText.setText(R.string.onboarding_rnnr_Fwu_ALMOST_READY);
                views.statusText.setText(R.string.Checking_for_upgrade);
                views.skipButton.setVisibility(View.GONE);
            }
            break;

            // The skip button is labelled done here, so its click finishes onboarding without a
            // confirmation dialog. The update button's visibility is left unchanged.
            case 3:
            case 8:
            case 7:
                views.statusBoldText.setVisibility(View.VISIBLE);
                views.welcomeText.setText(R.string.onboarding_rnnr_Fwu_ALMOST_READY);
                views.statusText.setText(R.string.onboarding_rnnr_Fwu_Well_let_you_know);
                views.skipButton.setText(R.string.ba_fa_done);
                views.skipButton.setVisibility(View.VISIBLE);
                break;

            case 2: {
                // As on the other firmware screen, a firmware name that differs from the host's
                // target version leaves the current display unchanged.
                String targetVersion = getHostListener().getTargetVersion();
                String version = fwuStatus.getFirmwareName();

                if (targetVersion != null && version != null &&
                    !version.equals(targetVersion)) {
                    // the current version is not the target version yet
                    break;
                }

                views.skipButton.setText(R.string.ba_fa_done);
                views.skipButton.setVisibility(View.VISIBLE);
                views.updateButton.setVisibility(View.GONE);
                views.statusBoldText.setVisibility(View.GONE);
                views.welcomeText.setText(R.string.onboarding_rnnr_Fwu_READY);
                views.statusText.setText(String.format(getStringRes(R.string.version_up_to_date_android), version));
                break;
            }

            // The only state that shows the update button. The skip label is set to skip, which
            // makes a skip click open the confirmation dialog.
            case 5: {
                views.skipButton.setVisibility(View.VISIBLE);
                views.statusBoldText.setVisibility(View.GONE);
                views.updateButton.setVisibility(View.VISIBLE);
                views.updateButton.setText(R.string.onboarding_rnnr_Fwu_INSTALL_UPDATE);
                views.welcomeText.setText(R.string.onboarding_rnnr_Fwu_ALMOST_READY);
                views.statusText.setText(R.string.update_state_update_available);
                views.skipButton.setText(R.string.ba_fa_skip);
                break;
            }

            case 9: {
                views.skipButton.setText(R.string.ba_fa_done);
                views.skipButton.setVisibility(View.VISIBLE);
                views.updateButton.setVisibility(View.GONE);
                views.statusBoldText.setVisibility(View.GONE);
                views.welcomeText.setText(R.string.onboarding_rnnr_Fwu_UPDATING);
                views.statusText.setText(R.string.onboarding_rnnr_Fwu_It_should_restart);
                break;
            }

            // A failed state shows the same "checking" layout as states 1, 4 and 10, with both
            // buttons hidden.
            case 6: {
                views.statusBoldText.setVisibility(View.GONE);
                views.updateButton.setVisibility(View.GONE);
                views.welcomeText.setText(R.string.onboarding_rnnr_Fwu_ALMOST_READY);
                views.statusText.setText(R.string.Checking_for_upgrade);
                views.skipButton.setVisibility(View.GONE);
                break;
            }

        }

    }

    @Override
    protected void refreshData() {
        super.refreshData();

        refreshView();
    }

    // ///////////////////////////////////////////////////////////////
    // Lifecycle
    // ///////////////////////////////////////////////////////////////

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The device is fetched before view creation. A missing device triggers finish, but
        // creation still continues.
        super.onCreate(savedInstanceState);

        bolt = getHostListener().getBolt();

        if (bolt == null) {
            Log2.error(TAG, "onCreate no onboarding bolt");
            getHostListener().finishOnboarding();
        }

        Log2.info(TAG, "onCreate");
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_onboarding_firmware_update_rnnr_fragment, container, false);

        // Without a device, the layout is returned with no views bound and no listeners attached.
        if (bolt == null) {
            getHostListener().finishOnboarding();
            return view;
        }

        views.skipButton = (UIButton) findView(view, R.id.ui_onboarding_fw_rnnr_skip);
        views.skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The decision depends on the button's current label as set by refreshView: only
                // the skip text opens the dialog, and done or any other text finishes at once.
                if (getStringRes(R.string.ba_fa_skip).contentEquals(views.skipButton.getText())) {
                    // Only the positive (skip) choice finishes onboarding; cancelling keeps the
                    // user on this screen.
                    Dialogs.showConfirmDialog(getHostActivity(), 0, R.string.onboarding_rnnr_Fwu_Skip_firmware_update,
                            R.string.onboarding_rnnr_Fwu_You_may_miss_out,
                            R.string.SKIP, R.string.CANCEL, new Dialogs.ButtonCallback() {
                                @Override
                                protected void onPositive() {
                                    getHostListener().finishOnboarding();
                                }
                            });
                } else {
                    getHostListener().finishOnboarding();
                }
            }
        });
        views.welcomeText = findView(view, R.id.ui_onboarding_fw_rnnr_welcome_text);
        views.statusBoldText = findView(view, R.id.ui_onboarding_fw_rnnr_status_bold);
        views.statusText = findView(view, R.id.ui_onboarding_fw_rnnr_status);
        views.updateButton = findView(view, R.id.ui_onboarding_fw_rnnr_update);
        views.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The processor is still null if no refresh has found one yet. In that case the
                // click ends onboarding instead of starting an upgrade.
                if (processor == null) {
                    Log2.error(TAG, "onClick unexpected null for BCProcessorRnnrFwu");
                    getHostListener().finishOnboarding();
                } else {
                    processor.upgradeFirmware();
                }
            }
        });
        ImageView imageView = findView(view, R.id.ui_onboarding_fw_rnnr_image);
        imageView.setImageResource(R.drawable.asset_product_element_rival_onboarding);

        // The initial layout matches the state 1/4/10 layout, so the screen looks the same before
        // and after the first refresh in those states.
        views.statusBoldText.setVisibility(View.GONE);
        views.updateButton.setVisibility(View.GONE);
        views.welcomeText.setText(R.string.onboarding_rnnr_Fwu_ALMOST_READY);
        views.statusText.setText(R.string.Checking_for_upgrade);
        views.skipButton.setVisibility(View.GONE);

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
