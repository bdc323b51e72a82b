/*
 * Opens the firmware-version list for one remote sensor behind a proxy. The launcher writes the
 * remote id under the remoteSensorId prefix and the proxy id as an int extra.
 * createInitialFragment reads both back and gives them to SelectFirmwareFragment. Without a
 * readable remote id, no fragment is built.
 */
package com.ralrevio.support.ui.setupdevices.fwu;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.support.ui.common.FragmentHostActivity;

/**
 * Hosts SelectFirmwareFragment, the list of firmware versions offered for a remote sensor of a
 * proxy sensor. Tapping a version opens UIFwuActivity.
 */
public class UISelectFirmwareActivity extends FragmentHostActivity {

    @NonNull
    private static final String TAG = "UISelectFirmwareActivity";

    public static void launchSelectFirmwareForRemoteSensor(@NonNull Activity activity, @NonNull CruxBoltSensorId remoteSensorId,
                                                           int proxySensorId) {
        Intent intent = new Intent(activity, UISelectFirmwareActivity.class);
        // Must use the same prefix as the fromIntent call in createInitialFragment, or the id
        // cannot be read back.
        remoteSensorId.populateIntent(intent, "remoteSensorId");
        intent.putExtra("proxySensorId", proxySensorId);
        activity.startActivity(intent);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        Intent intent = getLaunchIntent();
        CruxBoltSensorId remoteSensorId = CruxBoltSensorId.fromIntent(intent, "remoteSensorId");
        if (remoteSensorId == null) {
            Log2.error(TAG, "createInitialFragment no sensor");
            return null;
        }
        // A missing proxy id reads as -1 and is passed on as it is.
        return SelectFirmwareFragment.newInstanceForRemote(remoteSensorId, intent.getIntExtra("proxySensorId", -1));
    }
}
