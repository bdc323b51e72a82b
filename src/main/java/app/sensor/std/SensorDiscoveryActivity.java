/*
 * Hosts the sensor discovery screen: start launches it from another activity, and the base
 * activity shows the fragment returned by createInitialFragment.
 */
package app.sensor.std;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.support.managers.StdFragmentActivity;

public class SensorDiscoveryActivity extends StdFragmentActivity {

    private static final String TAG = "StdSensorDiscoveryActivity";

    public static void start(@NonNull Activity from) {
        Intent intent = new Intent(from, SensorDiscoveryActivity.class);
        from.startActivity(intent);
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        return SensorDiscoveryFragment.newInstance();
    }
}
