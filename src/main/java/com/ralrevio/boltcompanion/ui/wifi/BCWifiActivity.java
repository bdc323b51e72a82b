/*
 * Hosts the Wi-Fi screens for one bolt device. It opens on the network list fragment and slides in
 * the add-network form when the list asks for it. A single addingNetwork flag records whether the
 * form is on top and drives the action-bar title; each back navigation clears the flag before the
 * stack pops. Launching with animateUD makes start slide the screen up and finish slide it back
 * down.
 */
package com.ralrevio.boltcompanion.ui.wifi;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltActivity;

public class BCWifiActivity extends BoltActivity implements BoltWifiFragment.WifiFragmentHost, AddNetworkFragment.Host {

    /**
     * Set by onAddRequested and cleared by the next back press; with only one level of form, this
     * matches the fragment shown.
     */
    private boolean addingNetwork = false;

    public static void start(@NonNull Activity activity, @NonNull BoltDevice boltDevice, boolean animateUD) {
        Intent intent = new Intent(activity, BCWifiActivity.class);
        populateIntent2(intent, boltDevice);
        // Stored on the intent so finish can choose the matching exit animation.
        intent.putExtra("animateUD", animateUD);
        activity.startActivity(intent);
        if (animateUD) {
            activity.overridePendingTransition(R.anim.slide_bottom_to_top_in, R.anim.slide_bottom_to_top_out);
        }
    }

    private void updateTitle() {
        if (addingNetwork) {
            applyTitle(getString(R.string.ADD_NETWORK));

        } else {
            applyTitle(getString(R.string.WI_FI));
        }
    }

    private void applyTitle(@NonNull String title) {
        // Without an action bar the title is simply not set.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    //----------------------------------------------------------------------------------------------
    // BoltActivity
    //----------------------------------------------------------------------------------------------

    @Override
    @Nullable
    protected Fragment createInitialFragment() {
        // The list fragment gets the same bolt id that the add form later receives.
        return BoltWifiFragment.newInstance(getBoltId(), false);
    }

    //----------------------------------------------------------------------------------------------
    // BoltWifiFragment.WifiFragmentHost
    //----------------------------------------------------------------------------------------------

    @Override
    public void onAddRequested() {
        // The flag is set after the fragment is added, so the title switches to ADD_NETWORK
        // together with the form.
        addFragmentSlideLeft(AddNetworkFragment.newInstance(getBoltId(), false), "BCWifiAddNetworkFragment", true);
        addingNetwork = true;
        updateTitle();
    }

    //----------------------------------------------------------------------------------------------
    // BoltWifiFragment.WifiFragmentHost
    // AddNetworkFragment.Host
    //----------------------------------------------------------------------------------------------

    @Override
    public void onCancel() {
        // Cancel from either fragment goes through onBackPressed, so the flag and title reset
        // exactly as they do for a hardware back press.
        onBackPressed();
    }

    @Override
    public void onRequestFailed() {
        // A failed request closes the whole activity rather than popping a single fragment.
        finish();
    }
 
    //----------------------------------------------------------------------------------------------
    // Activity
    //----------------------------------------------------------------------------------------------

    @Override
    public void finish() {
        super.finish();
        // Reads the same extra that start wrote, so only an activity that slid up slides back
        // down.
        if (getLaunchIntent().getBooleanExtra("animateUD", false)) {
            overridePendingTransition(R.anim.slide_top_to_bottom_in, R.anim.slide_top_to_bottom_out);
        }
    }

    //----------------------------------------------------------------------------------------------
    // AppCompatActivity and Activity
    //----------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Cleared before super, so the title reverts to WI_FI even when this back press leaves the
        // activity.
        addingNetwork = false;
        updateTitle();

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // The Up arrow is handled as a back press.
                updateTitle();
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
}
