/*
 * Hosts the power-pedal calibration screen. start() puts a sensor id in the launch intent, and
 * createInitialFragment() reads it back to build the calibration fragment; if the id is missing,
 * it logs an error and finishes instead. As the fragment's CalibrationHost, the activity closes
 * itself when asked to finish and reports that it has no exit menu.
 */
package com.ralrevio.support.ui.sensor.powerpedals;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import com.ralrevio.support.ui.common.FragmentHostActivity;

public class PedalsCalibrationActivity extends FragmentHostActivity implements PedalsCalibrationFragment.CalibrationHost {

    @NonNull
    private final static String TAG = "UIPowerPedalsCalibratio";

/*-***********
    Launch
***********-*/

    public static void start(@NonNull Activity activity, int sensorId) {
        final Intent intent = new Intent(activity, PedalsCalibrationActivity.class);
        // The "sensorId" key must match the one read in createInitialFragment(); -1 is reserved
        // there to mean the id is missing.
        intent.putExtra("sensorId", sensorId);
        activity.startActivity(intent);
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Override
    @Nullable
    protected Fragment createInitialFragment() {
        final Intent intent = getLaunchIntent();
        final int sensorId = intent.getIntExtra("sensorId", -1);
        if (sensorId == -1) {
            Log2.error(TAG, "createFragment sensor Id is invalid");
            // finish() is called before returning null, so the activity closes rather than staying
            // open with no fragment.
            finish();
            return null;
        }
        return PedalsCalibrationFragment.newInstance(sensorId);
    }

/*-**************
    CalibrationHost
**************-*/

    @Override
    public void finishHost() {
        finish();
    }


/*-**************
    Menu
**************-*/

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

/*-********************
    CalibrationHost
********************-*/

    @Override
    public boolean hasExitMenu() {
        // Returning false keeps the fragment from inflating its exit item and lets it show the
        // last calibration time.
        return false;
    }

    @Override
    public void exitCalibration() {}
}
