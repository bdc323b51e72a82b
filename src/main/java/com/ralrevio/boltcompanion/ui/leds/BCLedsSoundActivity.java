/*
 * Hosts the LED and sound settings screen for one device: it starts with the fragment built from
 * the device's bolt id. When that fragment asks for radar settings through the
 * RadarSettingsListener callback, the activity swaps in the radar alert settings fragment. The
 * toolbar title follows the visible screen. It switches to the radar title when radar settings
 * open, and goes back to the LEDs title on back or the home arrow.
 */
package com.ralrevio.boltcompanion.ui.leds;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import app.log.Log2;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltActivity;
import com.ralrevio.boltcompanion.ui.sensors.RadarAlertSettingsFragment;

public class BCLedsSoundActivity extends BoltActivity implements com.ralrevio.boltcompanion.ui.leds.LedsSoundFragment.RadarSettingsListener {

    @NonNull
    private static final String TAG = "BCLedsSoundActivity";

    /**
     * Packs the device into the intent with populateIntent2, so that getBoltId can later supply
     * the id used by createInitialFragment.
     */
    public static void launch(@NonNull Context context, @NonNull BoltDevice sensor) {
        Intent intent = new Intent(context, BCLedsSoundActivity.class);
        BoltActivity.populateIntent2(intent, sensor);
        context.startActivity(intent);
    }

    private void setToolbarTitle(@NonNull String title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    protected @Nullable
    Fragment createInitialFragment() {
        return com.ralrevio.boltcompanion.ui.leds.LedsSoundFragment.newInstance(getBoltId());
    }

    /**
     * The title is reset before the base handling steps back from the radar screen to the LEDs
     * screen.
     */
    @Override
    public void onBackPressed() {
        setToolbarTitle(getString(R.string.LEDS_SOUNDS));
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setToolbarTitle(getString(R.string.LEDS_SOUNDS));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRadarSettingsRequested(@NonNull String boltId) {
        Log2.info(TAG, "launchBCRadarAlertSettingsFragment", boltId);

        // The fragment is shown with its third argument set to true, and the title is changed
        // right after so it names the new screen.
        showFragment(RadarAlertSettingsFragment.newInstance(boltId),"BCRadarAlertSettingsFragment", true);
        setToolbarTitle(getString(R.string.radar_RADAR_ALERT_SETTINGS));
    }
}
