/*
 * An activity that opens on the route list and swaps in the screens that list leads to, each
 * pushed by showFragment under its own tag. The list's callbacks open route details, file import
 * help, take me to, or a route from a workout. A route made from a workout replaces that screen
 * with its details. Selecting a route on the details screen ends the activity, while take me to is
 * closed by removing its fragment by tag.
 */
package com.ralrevio.boltcompanion.ui.routes;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cloud.CloudPoi;
import app.helpers.PermissionHelper;
import app.log.Log2;
import app.routes.RouteFromWorkoutFragment;
import app.routes2.StdRouteManager;

import com.ralrevio.boltcompanion.BoundServiceFragment;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.crux.route.CruxRouteId;

/**
 * Lists the routes, and opens the screens the list leads to: a route's details, the file import
 * help, take me to, and a route made from a workout.
 */
public class BCRouteListActivity extends BoundServiceFragment implements RouteListFragment.RouteListener,
        BCRouteDetailsFragment.RouteSelectionListener, RouteFromWorkoutFragment.RouteFromWorkoutListener,
        RouteTakeMeToFragment.RouteHost {

    /**
     * Serves as the log tag and as the tag of the import failure log.
     */
    @NonNull
    private static final String TAG = "BCRouteListActivity";

    /**
     * No extras are added, since the list needs no input.
     */
    public static void launch(@NonNull Activity host) {
        host.startActivity(new Intent(host, BCRouteListActivity.class));
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        return new RouteListFragment();
    }

    // RouteListener

    @Override
    public void onImportFile() {
        showFragment(BCRouteImportFromFileFragment.newInstance(), "BCRouteImportFromFileFragment", true);
    }

    @Override
    public void onMissingStorage() {
        // Uses request code 0 and asks only for write access to external storage.
        PermissionHelper.requestPermissionsIfNeeded(this, 0, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onTakeMeTo() {
        // The flag passed to take me to is true only when a primary device exists and its type is
        // 4, and false when there is none.
        BoltDevice bolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        showFragment(RouteTakeMeToFragment.newInstance(bolt != null && bolt.getType() == 4, null), "RouteTakeMeToFragment", true);
    }

    @Override
    public void onSyncFromWeb() {
        // Starts the sync through the route manager's providers, and this screen neither waits for
        // it nor shows progress.
        StdRouteManager.getInstance().getRouteProviders().syncAutoProviders();
    }

    @Override
    public void onRouteSelected(@NonNull CruxRouteId cruxRouteId) {
        // The details fragment calls back through the no-argument onRouteSelected, which ends the
        // activity.
        showFragment(BCRouteDetailsFragment.newInstance(cruxRouteId), "BCRouteDetailsFragment", true);
    }

    @Override
    public void onCreateFromHistory() {
        showFragment(new RouteFromWorkoutFragment(), "RouteFromWorkoutFragment", true);
    }

    // RouteSelectionListener

    /**
     * The route is now on the device.
     */
    @Override
    public void onRouteSelected() {
        finish();
    }

    // RouteFromWorkoutListener

    @Override
    public void onRouteImportSuccess(@NonNull CruxRouteId cruxRouteId) {
        // Pops the workout screen first, so the details screen opened next takes its place instead
        // of stacking on top of it.
        getFragments().popBackStack();
        onRouteSelected(cruxRouteId);
    }

    @Override
    public void onRouteImportFailed() {
        Log2.error(TAG, "onRouteImportFailed");
        // A failure only logs and pops back to the screen underneath.
        getFragments().popBackStack();
    }

    // RouteHost

    @Override
    public void attachRouting() {
    }

    /**
     * Like attachRouting, this and the reset and release hooks below do nothing in this host.
     */
    @Override
    public void detachRouting() {
    }

    @Override
    public void resetRouting() {
    }

    @Override
    public void releaseRouting() {
    }

    /**
     * The route is on the device, or take me to can't go on: back to the list.
     */
    @Override
    public void finishRouting() {
        // Uses the same tag that onTakeMeTo gave the fragment.
        removeFragment("RouteTakeMeToFragment");
    }

    @Override
    public void resetToolbar() {
        hideAppBarEditText();
    }

    @Override
    public boolean onDestinationSelected(@NonNull CloudPoi destination) {
        // Returns false for every destination.
        return false;
    }
}
