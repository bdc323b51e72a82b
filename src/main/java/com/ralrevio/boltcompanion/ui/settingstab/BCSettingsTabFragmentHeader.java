/*
 * Custom header view that shows one device's name, connection state, battery, firmware status and
 * an install button, and opens the device list when its devices row is tapped. Every constructor
 * inflates the layout and caches the child views in a HeaderViews holder. bind fills these views
 * from a BoltDevice and keeps that device for the install click. bind may be called repeatedly
 * with the same or another device; the background image is reset only when the sensor id changes.
 */
package com.ralrevio.boltcompanion.ui.settingstab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import app.sensor.processor.FirmwareUpgradeProcessor;
import app.sensor.std.SensorFwuStatus;
import app.sensor.std.StdSensor;
import app.bolt.sync.BoltCfgManager;
import app.log.Log2;
import app.resources.ApiResources;
import app.log.LogFormat;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BCBoltListActivity;
import com.ralrevio.boltcompanion.ui.BoltDialogs;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeStateUtils;

public class BCSettingsTabFragmentHeader extends ConstraintLayout {

    @NonNull
    private static final String TAG = "BCSettingsTabFragmentHeader";

    public BCSettingsTabFragmentHeader(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public BCSettingsTabFragmentHeader(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BCSettingsTabFragmentHeader(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Fields are marked non-null but are set only by initViews, which every constructor calls
     * before the view is used.
     */
    private static class HeaderViews {
        @NonNull
        ImageView background;
        @NonNull
        TextView name;
        @NonNull
        TextView connectionState;
        @NonNull
        TextView batteryState;
        @NonNull
        TextView firmwareState;
        @NonNull
        TextView firmwareVersion;
        @NonNull
        ProgressBar progress;
        @NonNull
        View installButton;
        @NonNull
        Group firmwareGroup;
    }

    @NonNull
    private final HeaderViews views = new HeaderViews();

    /**
     * Device from the last bind call; it is null until then, which installFirmware checks.
     */
    private BoltDevice bolt;

    private void openDeviceList() {
        Log2.verbose(TAG, "onDevicesClicked");
        BCBoltListActivity.launch(getContext());
    }

    /**
     * Starts a firmware upgrade on the bound device and logs whether startFwu reported success;
     * without a prior bind it only logs an error.
     */
    private void installFirmware() {
        BoltDevice bolt = this.bolt;
        if (bolt == null) {
            Log2.error(TAG, "onInstallFwClicked no bolt");
            return;
        }

        boolean r = bolt.startFwu();
        Log2.verbose(TAG, "onInstallFwClicked startFwu", LogFormat.okOrFailed(r));
    }

    private class DeviceRowClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            openDeviceList();
        }
    }

    private class InstallFirmwareClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            installFirmware();
        }
    }

    /**
     * Inflates the layout into this view with attach set to true, then looks up the children; the
     * devices row gets its listener here and is not kept in HeaderViews.
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.bc_settings_tab_fragment_header, this, true);

        views.background = findViewById(R.id.bc_stfh_background);
        views.name = findViewById(R.id.bc_stfh_elemnt_name);
        findViewById(R.id.bc_stfh_devices).setOnClickListener(new DeviceRowClickListener());
        views.connectionState = findViewById(R.id.bc_stfh_connection_state);
        views.batteryState = findViewById(R.id.bc_stfh_txt_battery_state);
        views.firmwareState = findViewById(R.id.bc_stfh_firmware_state);
        views.firmwareVersion = findViewById(R.id.bc_stfh_firmware_version);
        views.installButton = findViewById(R.id.bc_stfh_install_firmware);
        views.progress = findViewById(R.id.bc_stfh_firmware_progress);
        views.installButton.setOnClickListener(new InstallFirmwareClickListener());
        views.firmwareGroup  = findViewById(R.id.bc_stfh_firmware_group);
    }

    /**
     * Compares sensor ids with the previous device before replacing it, so the background changes
     * only when a different device is bound.
     */
    @SuppressLint("SetTextI18n")
    public void bind(@NonNull BoltDevice bolt) {
        StdSensor prev = this.bolt;
        boolean isNewDevice = prev == null || (prev.getSensorId() != bolt.getSensorId());

        this.bolt = bolt;

        Context context = getContext();
        HeaderViews views = this.views;

        views.name.setText(bolt.getShortName());
        views.connectionState.setText(ApiResources.getConnectionStateResId(bolt.getConnectionState()));

        BoltCfgManager boltCfgManager = BoltCfgManager.getInstance2();
        String appVersion = boltCfgManager.getBoltAppVersion2(bolt.getShortName());

        // During an upgrade the firmware state line shows download and flash progress instead of
        // the stored app version; the status block further down may overwrite it again.
        FirmwareUpgradeProcessor fwuProcessor = bolt.getProcessor(FirmwareUpgradeProcessor.class);
        if (fwuProcessor != null && fwuProcessor.isUpgrading()) {
            int dp = fwuProcessor.getDownloadProgress();
            int fp = fwuProcessor.getFlashProgress();
            String status = BoltDialogs.getUpdateText(context, dp, fp);

            views.firmwareState.setText(status);
        } else
            views.firmwareState.setText(appVersion != null ? appVersion : "");

        // Check if battery level available
        int percent = bolt.getDeviceProfile().getBatteryPercent();
        // Values outside 0 to 100 count as not yet known. Type 2 shows a level word from
        // getBatteryLevelStringRes, and other types show the number, such as 57%.
        if (percent < 0 || percent > 100) {
            //check battery level
            views.batteryState.setText(R.string.CHECKING);
        } else {
            if (bolt.getType() == 2) {
                views.batteryState.setText(getBatteryLevelStringRes(percent));
            } else {
                views.batteryState.setText(percent + "%");
            }
        }

        // Type values outside 0 to 5 leave the current background in place.
        if (isNewDevice) {
            switch (this.bolt.getType()) {
                case 0:
                    views.background.setImageResource(R.drawable.background_elemnt);
                    break;
                case 1:
                    views.background.setImageResource(R.drawable.background_bolt);
                    break;
                case 2:
                    views.background.setImageResource(R.drawable.background_mini);
                    break;
                case 3:
                    views.background.setImageResource(R.drawable.background_rival);
                    break;
                case 4:
                    views.background.setImageResource(R.drawable.background_roam);
                    break;
                case 5:
                    views.background.setImageResource(R.drawable.background_bolt);
                    break;
            }
        }

        SensorFwuStatus fwuStatus = bolt.getFwuStatus();
        int state = fwuStatus.getState();
        String fwuStateStr = CruxBoltUpgradeStateUtils.getString(context, state);

        // States 5 and 9 show the firmware group. The other listed states hide it. Unlisted states
        // leave the progress bar as it was.
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 10:
                views.firmwareGroup.setVisibility(View.GONE);
                views.progress.setVisibility(View.GONE);
                break;
            case 5:
            case 9:
                views.firmwareGroup.setVisibility(View.VISIBLE);
                views.progress.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // In states 5 and 9 the state text replaces the firmware line set above. The version is
        // formatted into settings_will_be_installed after its %@ placeholders are turned into %s
        // for String.format, and a null version shows as empty text. Every other state clears the
        // version line.
        if (state == 5 || state == 9) {
            views.firmwareState.setText(fwuStateStr);
            appVersion = fwuStatus.getFirmwareVersion();
            if (appVersion != null) {
                String message = getContext().getString(R.string.settings_will_be_installed);
                appVersion = String.format(message.replace("%@", "%s"), appVersion);
            }
        } else {
            appVersion = "";
        }

        views.firmwareVersion.setText(appVersion != null ? appVersion : "");

        // The install button shows only in state 5, and only while the device has no transfer
        // token.
        boolean installAvailable = state == 5;
        installAvailable &= bolt.getTransferToken() == null;

        views.installButton.setVisibility(installAvailable ? View.VISIBLE : View.GONE);
    }

    /**
     * Buckets a percentage into three labels: 90 and above is good, 5 to 89 is low, and below 5 is
     * critical. For example, 89 gives low and 4 gives critical.
     */
    @StringRes
    public static int getBatteryLevelStringRes(int level) {
        if (level >= 90) {
            return R.string.battery_level_good;
        } else if (level >= 5) {
            return R.string.battery_level_low;
        } else {
            return R.string.battery_level_critical;
        }
    }
}
