/*
 * Starts a firmware update for either a directly connected sensor or one or more remote sensors
 * reached through a proxy sensor. The static launchers pack this choice into Intent extras, and
 * createInitialFragment reads them back to build FwuFragment. The presence of a sensorId extra
 * selects the direct case; otherwise a proxySensorId extra is required. The screen closes from
 * FwuFragment's callback or the up button.
 */
package com.ralrevio.support.ui.setupdevices.fwu;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.support.ui.common.FragmentHostActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts FwuFragment, which updates the firmware of a sensor, or of remote sensors reached through a
 * proxy sensor. The button shown when the update is done closes the screen.
 */
public class UIFwuActivity extends FragmentHostActivity implements FwuFragment.FwuCallback {

    @NonNull
    private static final String TAG = "UIFwuActivity";

    /**
     * Every launcher starts the activity through this one method.
     */
    private static void start(@NonNull Activity activity, @NonNull Intent intent) {
        activity.startActivity(intent);
    }

    public static void launchForSensor(@NonNull Activity activity, int sensorId) {
        launchForSensorWithVersion(activity, sensorId, null);
    }

    public static void launchForSensorWithVersion(@NonNull Activity activity, int sensorId, @Nullable String firmwareVersion) {
        Intent intent = new Intent(activity, UIFwuActivity.class);
        intent.putExtra("sensorId", sensorId);
        // A null version still adds the key. getStringExtra then returns null, and that null is
        // passed on to the fragment.
        intent.putExtra("firmwareVersion", firmwareVersion);
        start(activity, intent);
    }

    public static void launchForRemoteSensor(@NonNull Activity activity, int proxySensorId, @NonNull CruxBoltSensorId remoteSensorId) {
        launchForRemoteSensorFull(activity, proxySensorId, remoteSensorId, false, null);
    }

    public static void launchForRemoteSensorFull(@NonNull Activity activity, int proxySensorId, @NonNull CruxBoltSensorId remoteSensorId,
                                                 boolean updateProxy, @Nullable String firmwareVersion) {
        List<CruxBoltSensorId> remoteSensorIds = new ArrayList<>();
        remoteSensorIds.add(remoteSensorId);
        // Wraps the single remote sensor in a one-element list so both remote launchers share the
        // proxy path.
        launchForProxy(activity, proxySensorId, remoteSensorIds, updateProxy, firmwareVersion);
    }

    /**
     * Updates the remote sensors of the proxy sensor, and the proxy itself when updateProxy is set.
     */
    public static void launchForProxy(@NonNull Activity activity, int proxySensorId, @NonNull List<CruxBoltSensorId> remoteSensorIds,
                                      boolean updateProxy, @Nullable String firmwareVersion) {
        Intent intent = new Intent(activity, UIFwuActivity.class);
        intent.putExtra("proxySensorId", proxySensorId);
        intent.putExtra("updateProxy", updateProxy);
        intent.putExtra("firmwareVersion", firmwareVersion);
        // The list is stored as a count plus one set of fields per id, under the prefixes
        // 0-remoteSensorId, 1-remoteSensorId and so on. createInitialFragment reads them back with
        // the same prefixes.
        intent.putExtra("remoteSensorIds_size", remoteSensorIds.size());
        for (int i = 0; i < remoteSensorIds.size(); i++) {
            remoteSensorIds.get(i).populateIntent(intent, i + "-remoteSensorId");
        }
        start(activity, intent);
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
        String firmwareVersion = intent.getStringExtra("firmwareVersion");
        // sensorId is checked first, so an intent that carries both keys is treated as a direct
        // update. The -1 default cannot apply here because the key is known to be present.
        if (intent.hasExtra("sensorId")) {
            return FwuFragment.newInstanceWithVersion(intent.getIntExtra("sensorId", -1), firmwareVersion);
        }
        // With neither key, there is no sensor to update and no fragment is made.
        if (!intent.hasExtra("proxySensorId")) {
            Log2.error(TAG, "createInitialFragment no sensor");
            return null;
        }
        List<CruxBoltSensorId> remoteSensorIds = new ArrayList<>();
        // A missing count reads as 0, giving an empty list. Any id that cannot be read back is
        // skipped, so the list may be shorter than the count.
        int size = intent.getIntExtra("remoteSensorIds_size", 0);
        for (int i = 0; i < size; i++) {
            CruxBoltSensorId remoteSensorId = CruxBoltSensorId.fromIntent(intent, i + "-remoteSensorId");
            if (remoteSensorId != null) {
                remoteSensorIds.add(remoteSensorId);
            }
        }
        return FwuFragment.newInstanceWithProxy(intent.getIntExtra("proxySensorId", -1), remoteSensorIds,
                intent.getBooleanExtra("updateProxy", false), firmwareVersion);
    }

    @Override
    public void onFwuAction() {
        // Closes without setting a result for the activity that launched this one.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up button closes this screen. Every other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
