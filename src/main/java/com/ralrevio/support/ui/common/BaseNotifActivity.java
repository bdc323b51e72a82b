/*
 * Base activity that ties three listeners to the activity lifecycle: a cloud notification receiver
 * that opens UICloudActivity, a sensor FWU listener that shows update requests, and a confirmation
 * listener on SensorFwuUserRequest that launches UIFwuActivity. The receiver and the sensor
 * listener are attached in onStart and released in onStop. The confirmation listener is static on
 * SensorFwuUserRequest, so only the foreground activity holds it. Subclasses opt in to update
 * requests by overriding isFwuEnabled.
 */
package com.ralrevio.support.ui.common;

import android.app.Activity;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import app.config2.StdDeviceIdManager;
import app.sensor.std.SensorFwuUserRequest;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.support.managers.BaseActivity;
import com.ralrevio.support.managers.StdAppNotifManager;
import com.ralrevio.support.ui.cloud.UICloudActivity;
import com.ralrevio.support.ui.sensor.SensorFwuListener;
import com.ralrevio.support.ui.setupdevices.fwu.UIFwuActivity;

import java.util.List;

/**
 * Sensor FWU requests and cloud notification handling are started in onStart
 * and stopped in onStop.
 */
public abstract class BaseNotifActivity extends BaseActivity {

    /**
     * Launches the FWU screen for the local sensor, but not from a UIFwuActivity, so a
     * confirmation received there does not stack a second copy. It launches only when the app id
     * equals 7; otherwise the confirmation is dropped without any notice.
     */
    private void startFwuActivity(int priority) {
        if (this instanceof UIFwuActivity)
            return; // Already on the screen

        if (StdDeviceIdManager.getInstance().getAppId() == 7) {
            UIFwuActivity.launchForSensor(this, priority);
        }
    }

    /**
     * Same two guards as startFwuActivity, but it targets a single remote sensor by its id.
     */
    private void startFwuActivityForSensor(int priority, @NonNull CruxBoltSensorId sensorId) {
        if (this instanceof UIFwuActivity)
            return; // Already on the screen

        if (StdDeviceIdManager.getInstance().getAppId() == 7) {
            UIFwuActivity.launchForRemoteSensor(this, priority, sensorId);
        }
    }

    /**
     * Same two guards, but it passes the whole neighbours list to launchForProxy with false and
     * null as the last two arguments.
     */
    private void startFwuActivityForSensors(int priority, @NonNull List<CruxBoltSensorId> neighbours) {
        if (this instanceof UIFwuActivity)
            return; // Already on the screen

        if (StdDeviceIdManager.getInstance().getAppId() == 7) {
            UIFwuActivity.launchForProxy(this, priority, neighbours, false, null);
        }
    }

    /**
     * getActivity may return null when no activity is active. shouldShowRequest defers to
     * isFwuEnabled, so requests stay hidden unless a subclass overrides it.
     */
    private final @NonNull
    SensorFwuListener sensorListener = new SensorFwuListener() {
        @Override
        protected @Nullable
        Activity getActivity() {
            return getActiveActivity();
        }

        @Override
        protected boolean shouldShowRequest() {
            return isFwuEnabled();
        }
    };

    private final @NonNull
    StdAppNotifManager.CloudLaunchReceiver notifListener = new StdAppNotifManager.CloudLaunchReceiver() {

        @Override
        protected void onCloudLogin() {
            // Login passes true as the second argument, and sign-up passes it as the third; the
            // other one stays null.
            UICloudActivity.start(BaseNotifActivity.this, true, null, 0);
        }

        @Override
        protected void onCloudSignUp() {
            UICloudActivity.start(BaseNotifActivity.this, null, true, 0);
        }
    };

    private final @NonNull
    SensorFwuUserRequest.FwuListener fwuListener = new SensorFwuUserRequest.FwuListener() {
        @Override
        public void onRemoteUpgradeConfirmed(int serial, @NonNull CruxBoltSensorId sensorId) {
            // The confirmation's serial is forwarded unchanged as the launch priority.
            startFwuActivityForSensor(serial, sensorId);
        }

        @Override
        public void onLocalUpgradeConfirmed(int serial) {
            startFwuActivity(serial);
        }

        @Override
        public void onPedalUpgradeConfirmed(int serial, @NonNull List<CruxBoltSensorId> neighbours) {
            startFwuActivityForSensors(serial, neighbours);
        }
    };

    @Override
    @CallSuper
    @UiThread
    protected void onStart() {
        super.onStart();

        notifListener.attach(this);

        sensorListener.start(this);
        // The listener is set on every onStart and onResume, and cleared in onPause.
        SensorFwuUserRequest.setListener(fwuListener);
    }

    @Override
    @CallSuper
    @UiThread
    protected void onResume() {
        super.onResume();

        SensorFwuUserRequest.setListener(fwuListener);
    }

    @Override
    @CallSuper
    @UiThread
    protected void onPause() {
        super.onPause();

        // While paused no activity holds the listener, so confirmations reach none until onResume
        // sets it again.
        SensorFwuUserRequest.setListener(null);
    }

    @Override
    @CallSuper
    @UiThread
    protected void onStop() {
        super.onStop();

        // Both are released after super.onStop, mirroring the attach order in onStart.
        notifListener.detach();
        sensorListener.stop();
    }

    /**
     * Defaults to false, so sensor update requests are not shown for this activity.
     */
    protected boolean isFwuEnabled() {
        return false;
    }
}
