/*
 * Extends the shared cloud device sync manager so that, while it is started, a change to a Bolt
 * device's app version or serial number requests a sync. The config receiver is attached in
 * onStart3 after the superclass start and detached in onStop after the superclass stop.
 */
package com.ralrevio.boltcompanion.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.sync.BoltCfgManager;
import app.bolt.transfer.BoltDeviceApi;
import app.log.Log2;

public class CloudDevicesSyncManager extends app.cloud.CloudDevicesSyncManager  {

    @NonNull private static final String TAG = "BCCloudDevicesSyncManager";

    public CloudDevicesSyncManager(@NonNull Context context) {
        super(context);
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @NonNull
    private final BoltCfgManager.CfgChangeReceiver cfgReceiver = new BoltCfgManager.CfgChangeReceiver() {
        @Override
        protected void onBoltCfgChanged(@Nullable String boltId, int ver, @NonNull BoltDeviceApi.DeviceSetting setting, @Nullable String value) {
            // Changes that carry no device id never trigger a sync.
            if (boltId == null) return;

            // Only these two settings request a sync; every other setting is ignored without
            // logging.
            switch (setting) {
                case BOLTAPP_VERSION:
                case SERIAL_NUMBER:
                    Log2.verbose(TAG, "<< BCCfgManager onBoltCfgChanged", boltId, ver, setting);
                    requestSync("onBoltCfgChanged " + setting);
                    break;
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onStart3() {
        super.onStart3();
        Context context = getContext();
        cfgReceiver.attach(context);
    }

    @Override
    protected void onStop() {
        super.onStop();
        cfgReceiver.detach();
    }
}
