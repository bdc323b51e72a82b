/*
 * Shows identity and version details for one local sensor, or for a remote sensor reached through
 * it, chosen by the launch intent's extras. launch packs the sensor id, an optional remote id and
 * an animation flag; onCreate resolves them to the StdSensor and, when a remote id is present, its
 * entry for that id, and finishes when the id is missing or unknown. The getter methods return the
 * remote sensor's values when one is set and the local sensor's otherwise, and refreshUi writes
 * them into the layout. refreshUi runs on every resume and again when the three listeners attached
 * in onStart report a relevant change; onStop detaches them and releases the sensor.
 */
package com.ralrevio.support.ui.sensor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.SettingKey;
import app.config2.StdCfgManager;
import app.sensor.processor.FirmwareVersionProcessor;
import app.sensor.processor.RemoteSensor;
import app.sensor.processor.RemoteSensorProcessor;
import app.resources.SensorResources;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import com.ralrevio.boltcompanion.R;
import app.log.Log2;
import hardware.connector.DeviceStatus;
import app.device.api.Capability;
import app.device.api.DeviceInformation;
import app.sensor.model.DeviceType;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.support.ui.common.BaseNotifActivity;
import com.ralrevio.support.ui.common.UIItemDetail;
import com.ralrevio.support.ui.common.UIItemHeader;
import com.ralrevio.support.view.ViewFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * An Activity that displays info for a Sensor.
 */
public class UISensorInfoActivity extends BaseNotifActivity {

    @NonNull
    private final static String TAG = "WFSensorInfoActivity";

    /**
     * The extras are read back under the same keys: "sensorId" in onCreate, "remoteId" through
     * CruxBoltSensorId.fromIntent, and "animateUD" in finish, which plays the reverse slide when
     * it is true.
     */
    public static void launch(@NonNull Activity activity, int sensorId, @Nullable CruxBoltSensorId remoteSensorId, boolean animateUp) {
        Intent intent = new Intent(activity, UISensorInfoActivity.class);
        intent.putExtra("sensorId", sensorId);
        if (remoteSensorId != null) {
            remoteSensorId.populateIntent(intent, "remoteId");
        }
        intent.putExtra("animateUD", animateUp);
        activity.startActivity(intent);
        // The transition override applies to the activity start just above, so it has to follow
        // startActivity.
        if (animateUp)
            activity.overridePendingTransition(R.anim.slide_bottom_to_top_in, R.anim.slide_bottom_to_top_out);
    }

    public static void launchWithoutRemote(@NonNull Activity activity, int sensorId, boolean animateUp) {
        launch(activity, sensorId, null, animateUp);
    }

    /**
     * Because onCreate finishes when it cannot be found, and a finish inside onCreate skips
     * onStart and onResume, the lifecycle methods and listeners use it without null checks.
     */
    @Nullable
    protected StdSensor sensor;

    /**
     * Null when the launch carried no remote id; when it is null, every getter below falls back to
     * the local sensor.
     */
    @Nullable
    protected RemoteSensor remoteSensor;

    /**
     * Created in onCreate and reset at the start of every refreshUi.
     */
    @Nullable
    private ViewFinder detailsHelper;

    @SuppressWarnings("NullableProblems")
    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void onCreate(@Nullable Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.ui_sensor_info_activity);
        detailsHelper = new ViewFinder(this, true);

        Intent intent = getLaunchIntent();
        // -1 is the default for a missing extra and is treated as no sensor.
        int sensorId = intent.getIntExtra("sensorId", -1);
        if (sensorId == -1) {
            Log2.error(TAG, "onCreate no sensor Id");
            finish();
            return;
        }

        sensor = StdSensorManager.getInstance().getSensorById(sensorId);
        if (sensor == null) {
            Log2.error(TAG, "onCreate no mStdSensor");
            finish();
            return;
        }

        {
            // The remote sensor is taken from the local sensor's entry for this id, so a remote
            // view always goes through a found local sensor.
            CruxBoltSensorId remoteId = CruxBoltSensorId.fromIntent(intent, "remoteId");
            if (remoteId != null) {
                remoteSensor = sensor.getBoltEntry(remoteId);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate redraws the values each time the screen returns
        // to the foreground.
        refreshUi();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Read after super.finish() so this transition replaces the one finish queued; a launch
        // without the extra defaults to false and keeps the standard animation.
        boolean animateUpDown = getLaunchIntent().getBooleanExtra("animateUD", false);
        if (animateUpDown) {
            overridePendingTransition(R.anim.slide_top_to_bottom_in, R.anim.slide_top_to_bottom_out);
        }
    }

    //
    // App LifeCycle
    //

    @Override
    protected void onStart() {
        Log2.info(TAG, "onStart");
        super.onStart();
        // Listeners are attached here and detached in onStop, so event-driven refreshes happen
        // only while the activity is started; request and release both pass TAG and are paired
        // across the two methods.
        capabilityListener.attach(this);
        sensorStatusListener.attach(this);
        connectionListener.attach(this);
        sensor.request(TAG);
    }

    @Override
    protected void onStop() {
        Log2.info(TAG, "onStop");
        super.onStop();
        capabilityListener.detach();
        sensorStatusListener.detach();
        connectionListener.detach();
        sensor.release(TAG);
    }

    //
    // UI
    //

    private void refreshUi() {
        // Rebuilds every row from scratch: the helper is reset first, then each row is looked up
        // and written again, so this can run repeatedly from any listener.
        detailsHelper.reset();
        sensor.resetConnections();

        // The type comes from the remote sensor when one is set, so the pedal branch below depends
        // on which sensor the screen shows.
        DeviceType sensorType = getSensorType();

        UIItemDetail nameItem = detailsHelper.find(R.id.ui_sia_full_name);
        nameItem.setDetailText(getSensorName(), false);

        //
        // Top level
        //

        UIItemDetail serialNumberView = detailsHelper.find(R.id.ui_sia_serial);
        {
            String serial = getSerialNumber();
            // A non-empty serial is shown. A null or empty serial shows the loading text in grey_3
            // only when isMelnomex(true) holds, and n/a in grey_1 otherwise.
            if (serial != null && !serial.isEmpty()) {
                serialNumberView.setDetailText(serial, true);
                serialNumberView.setDetailTextColor(R.color.grey_1);
            } else if (sensorType.isMelnomex(true)) {
                serialNumberView.setDetailText(R.string.Loading_ellipsis, true);
                serialNumberView.setDetailTextColor(R.color.grey_3);
            } else {
                serialNumberView.setDetailText(R.string.n_a, true);
                serialNumberView.setDetailTextColor(R.color.grey_1);
            }
        }

        UIItemDetail firmwareVersionView = detailsHelper.find(R.id.ui_sia_firmware_version);
        {
            String firmware = getFirmwareVersion();
            // Unlike the serial row, missing firmware always shows the loading text in grey_3;
            // there is no n/a case.
            if (firmware != null && !firmware.isEmpty()) {
                firmwareVersionView.setDetailText(firmware, true);
                firmwareVersionView.setDetailTextColor(R.color.grey_1);
            } else {
                firmwareVersionView.setDetailText(R.string.Loading_ellipsis, false);
                firmwareVersionView.setDetailTextColor(R.color.grey_3);
            }
        }

        UIItemDetail hardwareVersionView = detailsHelper.find(R.id.ui_sia_hardware_version);
        {
            String hardware = getHardwareVersion();
            if (hardware != null && !hardware.isEmpty()) {
                hardwareVersionView.setDetailText(hardware, true);
                hardwareVersionView.setDetailTextColor(R.color.grey_1);
            } else {
                hardwareVersionView.setDetailText(R.string.Loading_ellipsis, false);
                hardwareVersionView.setDetailTextColor(R.color.grey_3);
            }
        }

        UIItemDetail registrationView = detailsHelper.find(R.id.ui_sia_registration);
        // A positive count shows the row; zero or a negative count hides it.
        if (getRegistrationCount() > 0) {
            detailsHelper.show(registrationView);
            registrationView.setDetailText(R.string.map_completed_segments, false);
        } else {
            detailsHelper.hide(registrationView);
        }

        UIItemDetail antIdView = detailsHelper.find(R.id.ui_sia_ant_id);
        // Shows the device number, the remote one when set, as plain decimal text, e.g. 12345.
        antIdView.setDetailText(String.valueOf(getSensorId()), false);

        //
        // Sub level
        //

        if (sensorType == DeviceType.WAHOO_POWER_PEDALS_LEFT) {
            hardwareVersionView.setVisibility(View.GONE); // Hardware Version is hidden for power pedals

            List<RemoteSensor> sensors = getSensors();
            RemoteSensor right = null;
            for (RemoteSensor sensor : sensors) {
                if (sensor.getProductType() == DeviceType.WAHOO_POWER_PEDALS_RIGHT) {
                    right = sensor;
                    break;
                }
            }

            // With no right pedal, the whole remote section is hidden, its hardware row included.
            if (right == null) {
                detailsHelper.hideAll(R.id.ui_sia_local_sensor_header_spacer,
                        R.id.ui_sia_local_sensor_header,
                        R.id.ui_sia_remote_sensor_header_spacer,
                        R.id.ui_sia_remote_sensor_header,
                        R.id.ui_sia_remote_serial,
                        R.id.ui_sia_remote_firmware_version,
                        R.id.ui_sia_remote_hardware_version);
            } else {
                detailsHelper.showAll(R.id.ui_sia_local_sensor_header_spacer,
                        R.id.ui_sia_local_sensor_header,
                        R.id.ui_sia_remote_sensor_header_spacer,
                        R.id.ui_sia_remote_sensor_header,
                        R.id.ui_sia_remote_serial,
                        R.id.ui_sia_remote_firmware_version);

                UIItemHeader localPedalHeader = detailsHelper.find(R.id.ui_sia_local_sensor_header);
                localPedalHeader.setTitleText(R.string.pp_sensor_details_Left_pedal, false);

                UIItemHeader remotePedalHeader = detailsHelper.find(R.id.ui_sia_remote_sensor_header);
                remotePedalHeader.setTitleText(R.string.pp_sensor_details_Right_pedal, false);

                UIItemDetail serialNumberRemoteView = detailsHelper.find(R.id.ui_sia_remote_serial);
                String serial = right.getSerialNumber();
                // Empty serial shows n/a in grey_1, while empty firmware below shows the loading
                // text in grey_3.
                if (!serial.isEmpty()) {
                    serialNumberRemoteView.setDetailText(serial, true);
                    serialNumberRemoteView.setDetailTextColor(R.color.grey_1);
                } else {
                    serialNumberRemoteView.setDetailText(R.string.n_a, true);
                    serialNumberRemoteView.setDetailTextColor(R.color.grey_1);
                }

                UIItemDetail firmwareVersionRemoteView = detailsHelper.find(R.id.ui_sia_remote_firmware_version);
                String firmware = right.getFirmwareVersion();
                if (!firmware.isEmpty()) {
                    firmwareVersionRemoteView.setDetailText(firmware, true);
                    firmwareVersionRemoteView.setDetailTextColor(R.color.grey_1);
                } else {
                    firmwareVersionRemoteView.setDetailText(R.string.Loading_ellipsis, false);
                    firmwareVersionRemoteView.setDetailTextColor(R.color.grey_3);
                }

                UIItemDetail hardwareVersionRemoteView = detailsHelper.find(R.id.ui_sia_remote_hardware_version);
            }
        }
    }

    //
    // Methods
    //

    protected int getSensorId() {
        // The remote sensor's device number wins when present; refreshUi shows this value in the
        // ANT id row.
        return remoteSensor != null ? remoteSensor.getDeviceNumber() : sensor.getDeviceNumber();
    }

    @Nullable
    protected String getFirmwareVersion() {
        // A remote sensor's version is returned as it is, possibly empty; for a local sensor an
        // empty raw version becomes null. refreshUi treats null and empty alike.
        if (remoteSensor != null) {
            return remoteSensor.getFirmwareVersion();
        }
        FirmwareVersionProcessor prcFwv = sensor.getProcessor(FirmwareVersionProcessor.class);
        if (prcFwv != null) {
            String firmware = prcFwv.getFirmwareVersionRaw();
            if (firmware != null && !firmware.isEmpty()) {
                return firmware;
            }
        }
        return null;
    }

    @NonNull
    protected String getSensorName() {
        // For a remote sensor, the name comes from the resources for its product type rather than
        // from the device itself.
        return remoteSensor == null ? sensor.getModelName() : SensorResources.getProductName(this, remoteSensor.getProductType());
    }

    @Nullable
    protected String getHardwareVersion() {
        return remoteSensor != null ? remoteSensor.getHardwareVersion() : sensor.getDeviceInfo(DeviceInformation.InfoType.HARDWARE_REVISION);
    }

    @NonNull
    protected DeviceType getSensorType() {
        return remoteSensor != null ? remoteSensor.getProductType() : sensor.getSensorType();
    }

    @NonNull
    protected List<RemoteSensor> getSensors() {
        // The local sensor's entries, fetched with false, are copied into a new ArrayList; the
        // remote sensor's children are returned as getChildren gives them.
        return remoteSensor != null ? remoteSensor.getChildren() : new ArrayList<>(sensor.getSensorEntries(false));
    }

    protected int getRegistrationCount() {
        final StdCfgManager cfgManager = StdCfgManager.getInstance();
        // Remote: lookup by the local sensor's subtitle and the remote's id; local: null subtitle
        // and the local id. refreshUi compares the result only to zero.
        return remoteSensor != null
                ? cfgManager.getCloudDeviceIdForSensor(sensor.getSubtitle(), remoteSensor.getSensorId())
                : cfgManager.getCloudDeviceId(null, sensor.getSensorId());
    }

    @Nullable
    protected String getSerialNumber() {
        return remoteSensor != null ? remoteSensor.getSerialNumber() : sensor.getDeviceInfo(DeviceInformation.InfoType.SERIAL_NUMBER);
    }

    @SuppressWarnings("FieldCanBeLocal")
    @NonNull
    private final StdSensor.StdSensorReceiver capabilityListener = new StdSensor.StdSensorReceiver() {

        @Override
        protected void onCapabilityDetected(int sensorId, @NonNull Capability.CapabilityType capabilityType) {
            // Capability events for other sensors are ignored, but the connection-state handler
            // below refreshes for any sensor id.
            if (sensorId != sensor.getSensorId()) {
                Log2.infoArgs("<< StdSensor onCapabilityDetected (not mine)", sensorId, capabilityType);
                return;
            }
            Log2.infoArgs("<< StdSensor onCapabilityDetected", sensorId, capabilityType);
            refreshUi();
        }

        @Override
        protected void onConnectionStateChanged(int sensorId, @NonNull DeviceStatus.ConnectionState connectionState) {
            Log2.infoArgs("<< StdSensor onConnectionStateChanged", sensorId, connectionState);
            refreshUi();
        }
    };

    @SuppressWarnings("FieldCanBeLocal")
    @NonNull
    private RemoteSensorProcessor.Events sensorStatusListener = new RemoteSensorProcessor.Events() {

        @Override
        protected void onSensorStatus(int sensorId, @NonNull CruxBoltSensorId remoteId) {
            Log2.infoArgs("<< StdRemoteSensorProcessor onSensorStatus", sensorId, remoteId);
            // Refreshes only when the status comes through this activity's local sensor, whichever
            // remote id it names.
            if (sensor.getSensorId() == sensorId) {
                refreshUi();
            }
        }
    };

    @SuppressWarnings("FieldCanBeLocal")
    @NonNull
    private StdCfgManager.CfgChangeReceiver connectionListener = new StdCfgManager.CfgChangeReceiver() {

        @Override
        protected void onSensorCfgChanged(@Nullable String stdSensorSubtitle,
                                          int stdSensorId,
                                          @NonNull SettingKey key,
                                          @Nullable String value) {
            // Calls super first, then refreshes only for config changes on the local sensor's id;
            // the subtitle is not compared.
            super.onSensorCfgChanged(stdSensorSubtitle, stdSensorId, key, value);
            if (sensor.getSensorId() == stdSensorId) {
                refreshUi();
            }
        }
    };
}
