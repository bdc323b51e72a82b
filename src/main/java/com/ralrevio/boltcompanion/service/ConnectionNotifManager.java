/*
 * Chooses the state of the foreground notification from live app state and maps each state to its
 * text. refreshState checks in priority order: a workout in progress, then any sensor installing
 * firmware, then whether anything is being searched for, then whether any Bolt is connected. The
 * first check that matches sets the state and returns.
 */
package com.ralrevio.boltcompanion.service;

import android.content.Context;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import app.log.Log2;
import app.sensor.std.SensorFinder;
import app.sensor.std.StdSensor;
import app.fit.session.WorkoutLiveStateManager;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdAppServiceManager;

import java.util.ArrayList;

/**
 * Manages the Foreground Notification. Displays the current state of Bolt connectivity.
 */
public class ConnectionNotifManager extends StdAppServiceManager {

    public ConnectionNotifManager(@NonNull Context context) {
        super(context, BCMainActivity.class);
    }

    @Override
    @CallSuper
    protected void onStart3() {
        super.onStart3();
    }

    @Override
    @CallSuper
    protected void onStop() {
        super.onStop();
    }

    //
    // StdAppServiceManager
    //

    @Override
    @NonNull
    protected CharSequence getNotificationContentText(@NonNull ServiceState serviceState) {
        // Each of the four handled states has its own string; any other state is reported as an
        // assertion and gives empty text.
        switch (serviceState) {
            case ONE_CONNECTING:
                return getStringResource(R.string.ELEMNT_is_reconnecting);
            case ALL_CONNECTED:
                return getStringResource(R.string.ELEMNT_is_connected);
            case WORKOUT_IN_PROGRESS:
                return getStringResource(R.string.ELEMNT_is_tracking_your_workout);
            case FWU_INSTALLING:
                return getStringResource(R.string.ELEMNT_is_installing_update);
            default:
                Log2.reportAssertion(serviceState);
                return "";
        }
    }

    @Override
    @NonNull
    protected CharSequence getNotificationTitle(@NonNull ServiceState serviceState) {
        // The title is the same for every state.
        return getStringResource(R.string.Wahoo_ELEMNT);
    }

    @Override
    protected void refreshState() {
        if (WorkoutLiveStateManager.getInstance().getWorkoutCount() > 0) {
            setState(ServiceState.WORKOUT_IN_PROGRESS);
            return;
        }

        BCSensorManager sm = BCSensorManager.getInstance4();

        for (StdSensor stdSensor : sm.getSensors()) {
            if (stdSensor.getFwuStatus().isInstalling()) {
                setState(ServiceState.FWU_INSTALLING);
                return;
            }
        }

        // Two things count as activity here: a pending SensorFinder query, or at least one Bolt
        // returned by getBolts(false). With neither, the state is set to null.
        boolean anySensorSearching = !SensorFinder.getInstance().getQueries().isEmpty();
        ArrayList<BoltDevice> boltDevices = sm.getBolts(false);
        boolean anyBoltSearching = !boltDevices.isEmpty();

        if (!anySensorSearching && !anyBoltSearching) {
            setState(null);
            return;
        }

        // One connected Bolt is enough for ALL_CONNECTED. Example: two Bolts with one connected
        // gives ALL_CONNECTED; with only a sensor query and no Bolts, the loop is skipped and the
        // state is ONE_CONNECTING.
        for (BoltDevice boltDevice : boltDevices) {
            if (boltDevice.isConnectedState()) {
                setState(ServiceState.ALL_CONNECTED);
                return;
            }
        }

        setState(ServiceState.ONE_CONNECTING);
    }
}
