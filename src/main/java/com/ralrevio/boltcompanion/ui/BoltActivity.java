/*
 * Serves as the base for activities that show one bolt, which is identified by three intent extras
 * written by populateIntent2. The getters read those extras back and report an assertion when a
 * required one is missing. onStart attaches a connection receiver and finishes the activity if the
 * bolt cannot be found even when disconnected. The receiver ignores events for other sensor ids.
 * On a disconnect, if finishOnDisconnect allows, it calls onBoltLost and then finishes; otherwise
 * it forwards the state to onBoltStateChanged. onStop detaches the receiver.
 */
package com.ralrevio.boltcompanion.ui;

import android.content.Intent;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;

import app.log.Log2;
import app.log.PrefixLogger;
import hardware.connector.DeviceStatus;
import app.config2.StdCfgManager;
import app.sensor.std.StdSensor;

import com.ralrevio.boltcompanion.BoundServiceFragment;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltDevice;

/**
 * A BoltActivity is an activity that displays information about a particular bolt.
 */
public abstract class BoltActivity extends BoundServiceFragment {

    @NonNull private final static String TAG  = "BCBoltActivity";
    /**
     * The state listener logs through this prefixed logger, while the other methods use Log2 with
     * getLogTag.
     */
    @NonNull private final static PrefixLogger LOG  = new PrefixLogger(TAG);

    @Override
    protected @NonNull String getLogTag() {
        return TAG;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Intent
    // ////////////////////////////////////////////////////////////////////////////////////////

    private static final String EXTRA_BOLT_ID = "boltId";
    private static final String EXTRA_BOLT_TYPE = "boltType";
    private static final String EXTRA_SENSOR_ID = "sensorId";

    /**
     * Must be applied to the launch intent before starting a subclass, or getBoltId and
     * getBoltType report assertions. The bolt's short name is stored as the id that getBolt later
     * looks up with getBoltByBoltId.
     */
    protected static void populateIntent2(@NonNull Intent intent, @NonNull BoltDevice bolt) {
        intent.putExtra(BoltActivity.EXTRA_BOLT_ID, bolt.getShortName());
        intent.putExtra(BoltActivity.EXTRA_BOLT_TYPE, bolt.getType());
        final int value = bolt.getSensorId();
        intent.putExtra(BoltActivity.EXTRA_SENSOR_ID, value);
    }

    /**
     * Resolves the bolt from the intent's id on every call. With evenIfNotConnected set to false,
     * a disconnected bolt may come back null.
     */
    protected @Nullable BoltDevice getBolt(boolean evenIfNotConnected) {
        return BCSensorManager.getInstance().getBoltByBoltId(getBoltId(), evenIfNotConnected);
    }

    /**
     * A missing extra reports an assertion and returns an empty id instead of null.
     */
    protected @NonNull String getBoltId() {
        String value = getStartIntent().getStringExtra(EXTRA_BOLT_ID);
        if (value == null) {
            Log2.reportAssertion("forgot to call populateIntent()");
            return "";
        }
        return value;
    }

    /**
     * -1 marks the extra as absent. In that case an assertion is reported and 0 is returned
     * instead.
     */
    protected int getBoltType() {
        final int boltType = getStartIntent().getIntExtra(EXTRA_BOLT_TYPE, -1);
        if (boltType == -1) {
            Log2.reportAssertion("forgot to call populateIntent()");
            return 0;
        }
        return boltType;
    }

    /**
     * Reports no assertion. When the extra is missing it returns -1, so the state listener treats
     * every event as not belonging to this activity unless the event itself carries -1.
     */
    protected int getSensorId() {
        return getStartIntent().getIntExtra(EXTRA_SENSOR_ID, -1);
    }

    /**
     * The title is the profile name that StdCfgManager gives for this bolt id and resource,
     * upper-cased.
     */
    protected void showBoltTitle(int pairingContextResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            StdCfgManager cfgManager = StdCfgManager.getInstance();
            String profileName = cfgManager.getProfileName(getBoltId(), pairingContextResId).toUpperCase();
            actionBar.setTitle(profileName);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    // ////////////////////////////////////////////////////////////////////////////////////////

    @Override protected void onStart() {
        // The receiver is attached before the bolt check. If the bolt is missing, finish leads
        // through onStop, which detaches the receiver again.
        super.onStart();
        stateListener.attach(this);
        final BoltDevice bolt = getBolt(true);
        if (bolt == null) {
            Log2.error(getLogTag(), "onStart no bolt");
            finish();
        }
    }

    @Override protected void onStop() {
        super.onStop();
        stateListener.detach();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Connection State
    // ////////////////////////////////////////////////////////////////////////////////////////

    private final StdSensor.StdSensorReceiver stateListener = new StdSensor.StdSensorReceiver() {
        @Override protected void onConnectionStateChanged(int sensorId, @NonNull DeviceStatus.ConnectionState state) {
            // Compares the event against the sensor id captured in the launch intent, not against
            // a freshly looked-up bolt.
            final int boltActivitySensorId = BoltActivity.this.getSensorId();
            if (sensorId != boltActivitySensorId) {
                LOG.info("<< StdSensor onConnectionStateChanged not mine", sensorId, boltActivitySensorId);
            } else
            if (!state.isConnected() && BoltActivity.this.finishOnDisconnect()) {
                LOG.info("<< StdSensor onConnectionStateChanged finishing", sensorId);
                BoltActivity.this.onBoltLost();
                BoltActivity.this.finish();
            } else {
                LOG.info("<< StdSensor onConnectionStateChanged", sensorId);
                BoltActivity.this.onBoltStateChanged(state);
            }
        }
    };

    /**
     * Subclasses override this to stay open after their bolt disconnects.
     */
    protected boolean finishOnDisconnect() {
        return true;
    }

    protected void onBoltStateChanged(@NonNull DeviceStatus.ConnectionState state) {}

    protected void onBoltLost() {}

    // ////////////////////////////////////////////////////////////////////////////////////////
    // UI
    // ////////////////////////////////////////////////////////////////////////////////////////

    protected void showHeader(@Nullable String title, @StringRes int titleResId, @DrawableRes int navBackIcon) {
        // A non-null title takes precedence over titleResId. A 0 in either resource argument
        // leaves that part of the action bar unchanged.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (title != null) {
                actionBar.setTitle(title);
            } else if (titleResId != 0) {
                actionBar.setTitle(titleResId);
            }

            if (navBackIcon != 0) {
                actionBar.setHomeAsUpIndicator(navBackIcon);
            }
        }
    }
}
