/*
 * Shows and edits one power-pedal sensor that is reached through a proxy sensor. onCreate resolves
 * the proxy from StdSensorManager by the id in the arguments, then resolves the remote sensor
 * entry from that proxy by a CruxBoltSensorId. Every base override reads from that remote sensor
 * and falls back to a fixed default, with a log line, when it was not resolved. The paired pedal
 * is the child of the remote sensor whose product type is the right-pedal device type. Forget,
 * pair and discovery commands go out through the proxy's RemoteSensorProcessor, and display name
 * and crank length are stored under the proxy subtitle plus the remote-only id. Firmware update
 * routing depends on the health state and on which of the two pedals reports a required update.
 */
package com.ralrevio.boltcompanion.ui.sensors;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.Distance;
import app.bolt.sync.BoltCfgManager;
import hardware.connector.DeviceStatus.ConnectionState;
import app.sensor.model.DeviceType;
import app.sensor.processor.RemoteSensor;
import app.sensor.processor.RemoteSensorProcessor;
import app.resources.SensorResources;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.ui.dialog.BottomSheetOptionsFragment;
import app.ui.dialog.BottomSheetOptionsFragment.BottomSheetOption;
import app.ui.dialog.SnackbarHelper;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.support.ui.common.BaseNotifActivity;
import com.ralrevio.support.ui.sensor.UISensorInfoActivity;
import com.ralrevio.support.ui.sensor.powerpedals.PowerPedalsSensorDetailsFragment;
import com.ralrevio.support.ui.setupdevices.fwu.UIFwuActivity;
import com.ralrevio.support.ui.setupdevices.fwu.UISelectFirmwareActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Bolt Companion - customizes {@link PowerPedalsSensorDetailsFragment} to add firmware update handling.
 */
public class BCPowerPedalsSensorDetailsFragment extends com.ralrevio.support.ui.sensor.powerpedals.PowerPedalsSensorDetailsFragment {

    @NonNull
    private static final String TAG = "BCPowerPedalsSensorDetailsFragment";

    /**
     * The argument keys "proxySensorId" and "remoteId" must match the keys onCreate reads back.
     */
    @NonNull
    public static BCPowerPedalsSensorDetailsFragment newInstance(int proxySensorId,
                                                                 @NonNull CruxBoltSensorId remoteSensorId) {
        Bundle args = new Bundle();
        args.putInt("proxySensorId", proxySensorId);
        remoteSensorId.populateBundle(args, "remoteId");
        BCPowerPedalsSensorDetailsFragment fragment = new BCPowerPedalsSensorDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stays null when any lookup in onCreate fails. It is only assigned after proxySensor has been
     * resolved, so a non-null remoteSensor means proxySensor is non-null too, and methods that
     * check only remoteSensor can dereference proxySensor.
     */
    @Nullable
    RemoteSensor remoteSensor;

    @Nullable
    StdSensor proxySensor;

    //
    // Lifecycle
    //

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArgumentsOrNew();

        // Bundle.getInt yields 0 when the key is absent, so a fragment built without newInstance
        // looks up sensor id 0.
        int proxySensorId = args.getInt("proxySensorId");

        proxySensor = StdSensorManager.getInstance().getSensorById(proxySensorId);
        if (proxySensor == null) {
            Log2.error(TAG, "onCreate proxy sensor is null");
            return;
        }

        CruxBoltSensorId remoteSensorId = CruxBoltSensorId.fromBundle(args, "remoteId");
        if (remoteSensorId == null) {
            Log2.error(TAG, "onCreate remote sensor id is null");
            return;
        }

        // Each early return above leaves remoteSensor null, so every later override takes its
        // fallback path.
        remoteSensor = proxySensor.getBoltEntry(remoteSensorId);
        if (remoteSensor == null) {
            Log2.error(TAG, "onCreate remote sensor id is null");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //
    // Base overrides
    //

    @Override
    @NonNull
    protected String getSensorName() {
        // Returns an empty name when the remote sensor or the host activity is missing.
        if (remoteSensor == null) {
            Log2.error(TAG, "getSensorName remote sensor is null");
            return "";
        }

        Activity activity = getActivity();
        if (activity == null) {
            Log2.error(TAG, "getSensorName activity is null");
            return "";
        }

        return remoteSensor.getDisplayName(activity);
    }

    @Override
    protected void setActionBarTitle(@NonNull String name) {
        // If either the remote sensor or its remote-only id is missing, the name is not stored and
        // the action bar title is not updated either.
        if (remoteSensor == null) {
            Log2.error(TAG, "setSensorName remote sensor is null");
            return;
        }

        Integer remoteOnlySensorId = remoteSensor.getRemoteOnlySensorId();
        if (remoteOnlySensorId == null) {
            Log2.error(TAG, "setSensorName remoteOnlySensorId is null");
            return;
        }

        // The new name is persisted under the proxy subtitle and remote-only id before the base
        // class shows it in the title.
        BoltCfgManager.getInstance2().setDisplayName(proxySensor.getSubtitle(), remoteOnlySensorId, name);
        super.setActionBarTitle(name);
    }

    @Override
    protected int getSensorNumber() {
        // Reports the remote sensor's battery percent. -1 is returned without a remote, and
        // getHealthCheckState treats -1 as unknown rather than low.
        if (remoteSensor == null) {
            Log2.error(TAG, "getBatteryPercent remote sensor is null");
            return -1;
        }

        return remoteSensor.getBatteryPercent();
    }

    @Override
    protected boolean isPowerDisplayEnabled() {
        // Returns the remote sensor's battery-charging flag. It is false when no remote sensor was
        // resolved.
        if (remoteSensor == null) {
            Log2.error(TAG, "isBatteryCharging remote sensor is null");
            return false;
        }

        return remoteSensor.isBatteryCharging();
    }

    @Override
    protected int getSensorChannel() {
        // Returns the remote sensor's RSSI, or 0 without a remote.
        if (remoteSensor == null) {
            Log2.error(TAG, "getSensorName remote sensor is null");
            return 0;
        }

        return remoteSensor.getRssi();
    }

    @Override
    protected boolean isSensorPaired() {
        return true;
    }

    @Override
    @NonNull
    protected ConnectionState getConnectionState() {
        if (remoteSensor == null) {
            Log2.error(TAG, "getSensorName remote sensor is null");
            return ConnectionState.DISCONNECTED;
        }
        return remoteSensor.getConnectionState();
    }

    @Override
    @Nullable
    protected RemoteSensor getPairedSensor() {
        // Returns the first child whose product type is the right-pedal type. It is null when
        // there is no remote sensor or no such child.
        if (remoteSensor == null) {
            Log2.error(TAG, "getRightPedal remote sensor is null");
            return null;
        }

        RemoteSensor rightPedal = null;

        for (RemoteSensor child : remoteSensor.getChildren()) {
            if (child.getProductType() == DeviceType.WAHOO_POWER_PEDALS_RIGHT) {
                rightPedal = child;
                break;
            }
        }

        return rightPedal;
    }

    @Override
    protected int getHealthCheckState() {
        // Checks run in a fixed order: 1 if the main pedal is not connected, 3 if a right pedal
        // exists but is disconnected, otherwise a battery check. The battery check returns 4 if
        // either known level is below 20 and 2 otherwise. For example, left 15 and right -1 gives
        // 4, left 50 and right -1 gives 2, and left 50 with no right pedal gives 2.
        RemoteSensor pairedSensor = getPairedSensor();
        if (!getConnectionState().isConnected()) {
            return 1;
        }
        if ((pairedSensor != null)
                && (pairedSensor.getConnectionState() == ConnectionState.DISCONNECTED)) {
            return 3;
        }

        int leftBatteryLife = getSensorNumber();
        int rightBatteryLife = pairedSensor != null ? pairedSensor.getBatteryPercent() : -1;

        boolean leftBatteryLow = leftBatteryLife != -1 && leftBatteryLife < 20;
        boolean rightBatteryLow = rightBatteryLife != -1 && rightBatteryLife < 20;

        if (!leftBatteryLow && !rightBatteryLow) {
            return 2;
        }

        // Either pedal has a low battery
        return 4;
    }

    @Override
    @Nullable
    protected String getFirmwareVersion() {
        // Returns the remote sensor's upgrade name, or an empty string without a remote.
        if (remoteSensor == null) {
            Log2.error(TAG, "getSensorName remote sensor is null");
            return "";
        }

        return remoteSensor.getUpgradeName();
    }

    @Override
    protected boolean hasFirmwareUpdate() {

        if (remoteSensor == null) {
            Log2.error(TAG, "getSensorName remote sensor is null");
            return false;
        }

        // Only the main remote's flag is returned here; the right pedal's flag is checked
        // separately in startFirmwareUpdate.
        return remoteSensor.isFirmwareUpdateRequired();
    }

    /**
     * Calibration is reported as unsupported, which matches the empty startCalibration.
     */
    @Override
    protected boolean supportsCalibration() {
        return false;
    }

    @Override
    @NonNull
    protected Distance getCrankConfig() {
        // 155 mm is the fallback whenever the remote sensor or its remote-only id is missing.
        if (remoteSensor == null) {
            Log2.error(TAG, "getCrankLength remote sensor is null");
            return Distance.fromMillimeter(155.0);
        }

        Integer remoteOnlySensorId = remoteSensor.getRemoteOnlySensorId();
        if (remoteOnlySensorId == null) {
            Log2.error(TAG, "getCrankLength remote only id is null");
            return Distance.fromMillimeter(155.0);
        }

        // Read through BoltConfigManager under the same key pair that setCrankConfig writes
        // through BoltCfgManager.getInstance2().
        return BoltConfigManager.getInstance().getCrankLength(proxySensor.getSubtitle(), remoteOnlySensorId);
    }

    @Override
    protected void setCrankConfig(@NonNull Distance length) {
        if (remoteSensor == null) {
            Log2.error(TAG, "onCrankLengthSelected remote sensor is null");
            return;
        }

        Integer remoteOnlySensorId = remoteSensor.getRemoteOnlySensorId();
        if (remoteOnlySensorId == null) {
            Log2.error(TAG, "onCrankLengthSelected remote only id is null");
            return;
        }

        // Stored under the proxy subtitle and the remote-only id, the same pair used for the
        // display name.
        BoltCfgManager.getInstance2().setCrankLength(proxySensor.getSubtitle(), remoteOnlySensorId, length);
    }

    //
    // Base Events
    //

    @Override
    protected void onForgetSensor() {
        if (remoteSensor == null) {
            Log2.error(TAG, "onForgetSensor remote sensor is null");
            return;
        }
        // The forget command is sent before the activity check, so it still goes out when the
        // fragment is detached; only the finish() step is skipped then.
        RemoteSensorProcessor remoteSensorProcessor = proxySensor.getProcessor(RemoteSensorProcessor.class);
        if (remoteSensorProcessor == null) {
            Log2.errorArgs(TAG, "onPairSensorSelected no remoteSensorProcessor", remoteSensor.getRemoteOnlySensorId());
            return;
        }

        remoteSensorProcessor.sendForgetSensor(remoteSensor.getSensorId());

        Activity activity = getActivity();
        if (activity == null) {
            Log2.error(TAG, "onForgetSensor activity is null");
            return;
        }

        activity.finish();
    }

    @Override
    protected void onSaveSensor() {
        if (remoteSensor == null) {
            Log2.error(TAG, "onSaveSensor remote sensor is null");
            return;
        }
        RemoteSensorProcessor remoteSensorProcessor = proxySensor.getProcessor(RemoteSensorProcessor.class);
        if (remoteSensorProcessor == null) {
            Log2.errorArgs(TAG, "onPairSensorSelected no remoteSensorProcessor", remoteSensor.getRemoteOnlySensorId());
            return;
        }

        // Asks the proxy to pair with this remote sensor. Nothing happens on the screen if the
        // processor is missing.
        remoteSensorProcessor.sendPairSensor(remoteSensor.getSensorId());
    }

    @Override
    protected void showSensorInfo() {
        if (remoteSensor == null) {
            Log2.error(TAG, "onSensorInfoClick remote sensor is null");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            Log2.error(TAG, "onSensorInfoClick activity is null");
            return;
        }

        // Both the proxy id and the remote sensor id are passed so the info screen can resolve the
        // same sensor pair.
        UISensorInfoActivity.launch(activity, proxySensor.getSensorId(), remoteSensor.getSensorId(), false);
    }

    @Override
    protected void startCalibration() {

    }

    @Override
    protected void refreshPeriodic() {

    }

    @Override
    protected void switchMode() {
        if (remoteSensor == null) {
            Log2.error(TAG, "onSwitchModeRequest remote sensor is null");
            return;
        }

        // Acts as a toggle on the right pedal. With no right-pedal child a discovery is started;
        // otherwise that child is forgotten.
        RemoteSensorProcessor remoteSensorProcessor = proxySensor.getProcessor(RemoteSensorProcessor.class);
        if (remoteSensorProcessor == null) {
            Log2.error(TAG, "onSwitchModeRequest remote sensor processor is null");
            return;
        }

        RemoteSensor pairedSensor = getPairedSensor();
        if (pairedSensor == null) {
            remoteSensorProcessor.sendStartDiscovery();
        } else {
            remoteSensorProcessor.sendForgetSensor(pairedSensor.getSensorId());
        }
    }

    @Override
    protected boolean isSensorIdMatch(int proxyId) {
        // Matches against the proxy sensor's id, not the remote one. It is false when the proxy
        // was never resolved.
        if (proxySensor == null){
            Log2.error(TAG, "isCorrectProxySensor proxy sensor is null");
            return false;
        }

        return proxySensor.getSensorId() == proxyId;
    }

    private void launchFirmwareSelection(@NonNull Activity activity, @NonNull RemoteSensor sensor, int proxyId) {
        View content = getView();

        // An empty update-step list shows a snackbar instead of opening the firmware selection
        // screen.
        if (sensor.getUpdateSteps().size() <= 0) {
            SnackbarHelper.show(activity, content, getStringRes(R.string.ff_error_no_versions_found), null, null);
        } else {
            UISelectFirmwareActivity.launchSelectFirmwareForRemoteSensor(activity, sensor.getSensorId(), proxyId);
        }
    }

    @Override
    protected void startFirmwareUpdate() {
        if (remoteSensor == null) {
            Log2.error(TAG, "onUpdateFirmwareClick remote sensor is null");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            Log2.error(TAG, "onUpdateFirmwareClick activity is null");
            return;
        }

        // State 4 means a known pedal battery is below 20, and that blocks the update. States 1
        // and 3 are returned before the battery check, so disconnected cases are not blocked here.
        if (getHealthCheckState() == 4) {
            SnackbarHelper.show(activity, getView(),
                    getStringRes(R.string.ff_error_battery_level_less_than_20), null, null);
            return;
        }

        boolean hasUpdate = hasFirmwareUpdate();
        RemoteSensor pairedSensor = getPairedSensor();

        // Routing works as follows. If a right pedal exists and needs no update while the main one
        // also needs none, the right pedal's update screen opens. If the right pedal needs no
        // update but the main one does, both ids go to the proxy update with majorUpdate false and
        // the main pedal's upgrade name. In every other case the main remote's update screen
        // opens.
        if ((pairedSensor != null) && !pairedSensor.isFirmwareUpdateRequired()) {
            if (!hasUpdate) {
                UIFwuActivity.launchForRemoteSensor(activity, proxySensor.getSensorId(), pairedSensor.getSensorId());
            } else {
                ArrayList<CruxBoltSensorId> proxyItems = new ArrayList<>();
                proxyItems.add(remoteSensor.getSensorId());
                proxyItems.add(pairedSensor.getSensorId());

                boolean majorUpdate = false;
                String upgradeName = getFirmwareVersion();

                UIFwuActivity.launchForProxy(activity,
                        proxySensor.getSensorId(),
                        proxyItems,
                        majorUpdate,
                        upgradeName);
            }
        } else {
            UIFwuActivity.launchForRemoteSensor(activity, proxySensor.getSensorId(), remoteSensor.getSensorId());
        }
    }

    @Override
    protected void onUnlockDebug() {
        if (remoteSensor == null) {
            Log2.error(TAG, "onSecretMenuClick remote sensor is null");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            Log2.error(TAG, "onSecretMenuClick activity is null");
            return;
        }

        // Without a right pedal the firmware selection for the main remote opens directly.
        // Otherwise a bottom sheet lets the user choose which pedal to target.
        RemoteSensor pairedSensor = getPairedSensor();
        if (pairedSensor == null) {
            launchFirmwareSelection(activity, this.remoteSensor, proxySensor.getSensorId());
        } else {
            List<BottomSheetOption> options = new ArrayList<>();
            String remoteVersion = remoteSensor.getFirmwareVersion();

            // An option is added only when the firmware version is non-empty, so the sheet can
            // list zero, one or two entries. Ids 0 and 1 select the main and the right pedal in
            // the listener below.
            if (!remoteVersion.isEmpty()) {
                options.add(new BottomSheetOption(
                       SensorResources.getIcon(remoteSensor.getProductType()), String.format(getStringRes(R.string.Remote_FWU_firmware_version_v), remoteVersion),
                         0));
            }

            String pairedVersion = pairedSensor.getFirmwareVersion();
            if (!pairedVersion.isEmpty()) {
               options.add(new BottomSheetOption(
                       SensorResources.getIcon(pairedSensor.getProductType()), String.format(getStringRes(R.string.Remote_FWU_firmware_version_v), pairedVersion),
                           1));
            }

            // The host activity is cast to BaseNotifActivity to reach its fragment manager; any
            // other host type throws ClassCastException.
            BottomSheetOptionsFragment.show(
                    ((BaseNotifActivity) activity).getSupportFragmentManager(),
                    getSensorName(),
                    options,
                    new BottomSheetOptionsFragment.OptionSelectedListener() {
                        @Override
                        public void onOptionSelected(int id) {
                            switch (id) {
                                case 0: {
                                    launchFirmwareSelection(activity, remoteSensor, proxySensor.getSensorId());
                                    break;
                                }
                                case 1: {
                                    launchFirmwareSelection(activity, pairedSensor, proxySensor.getSensorId());
                                    break;
                                }
                            }
                        }
                    });
        }
    }

}
