/*
 * An activity that shows the details of one route, whose id it carries in the start intent. It
 * ends once that route is selected on the device.
 */
package com.ralrevio.boltcompanion.ui.routes;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.ralrevio.boltcompanion.BoundServiceFragment;
import com.ralrevio.crux.route.CruxRouteId;

/**
 * Shows one route, such as one just imported, from where it is sent to the device.
 */
public class BCRouteMapActivity extends BoundServiceFragment implements BCRouteDetailsFragment.RouteSelectionListener {

    @NonNull
    private static final String TAG = "BCRouteMapActivity";

    /**
     * launch writes and createInitialFragment reads the route id under this same key.
     */
    @NonNull
    private static final String EXTRA_ROUTE_ID = "cruxRouteId";

    public static void launch(@NonNull Activity host, @NonNull CruxRouteId cruxRouteId) {
        Intent intent = new Intent(host, BCRouteMapActivity.class);
        cruxRouteId.populateIntent(intent, EXTRA_ROUTE_ID);
        host.startActivity(intent);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        CruxRouteId cruxRouteId = CruxRouteId.fromIntent(getStartIntent(), EXTRA_ROUTE_ID);
        if (cruxRouteId == null) {
            Log2.error(TAG, "createInitialFragment no route id");
            // Without an id no fragment is made, and the error is logged.
            return null;
        }
        return BCRouteDetailsFragment.newInstance(cruxRouteId);
    }

    @Override
    public void onRouteSelected() {
        // Selecting the route ends this activity and returns to whatever launched it.
        finish();
    }
}
