package com.ralrevio.boltcompanion.ui.sensors;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.sensor.processor.RemoteSensorProcessor;

import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltActivity;

/**
 * Hosts the list of sensors saved on or found by one device, and the settings screens it opens
 * for a sensor.
 */
public class BCRemoteSensorsActivity extends BoltActivity implements RemoteSensorsFragment.SensorActionListener,
        WheelCircFragment.ParentCallback {

    @NonNull
    private static final String TAG = "BCRemoteSensorsActivity";

    public static void launch(@NonNull Context context, @NonNull BoltDevice bolt) {
        Intent intent = new Intent(context, BCRemoteSensorsActivity.class);
        BoltActivity.populateIntent2(intent, bolt);
        context.startActivity(intent);
    }

    @Override
    @Nullable
    protected Fragment createInitialFragment() {
        return RemoteSensorsFragment.newInstance(getBoltId());
    }

    /**
     * Asks the device for the status of all its sensors again. Without the device's sensor
     * processor there is nothing to ask yet; the screen stays and the list refreshes when the
     * device connects.
     */
    @Override
    public void requestRefresh() {
        BoltDevice bolt = getBolt(false);
        RemoteSensorProcessor processor = bolt != null ? bolt.getRemoteSensorProcessor() : null;
        if (processor == null) {
            Log2.error(TAG, "requestRefresh no remote sensor processor");
            return;
        }
        processor.sendGetAllSensorStatus();
    }

    @Override
    public void configureWheelCircumference(@NonNull String boltId, int sensorId) {
        showFragment(WheelCircFragment.newInstance(boltId, sensorId), "WheelCircFragment", true);
    }

    @Override
    public void configureRadarAlerts(@NonNull String boltId) {
        showFragment(RadarAlertSettingsFragment.newInstance(boltId), "RadarAlertSettingsFragment", true);
    }

    @Override
    public void configureGears(@NonNull String boltId, int sensorId) {
        showFragment(ElvaRexCfgFragment.newInstance(boltId, sensorId), "ElvaRexCfgFragment", true);
    }
}
