/*
 * Shows a StdMapView as the whole screen of this activity, set up from the launch intent. The
 * static launch method packs the display options into the intent through
 * StdMapView.putConfigInIntent. In onCreate the view is built and made the content view, and the
 * intent is applied only in onMapReady, so configuration waits until the map reports it is ready.
 * Every lifecycle callback is forwarded to the view: start, resume, save and low-memory after
 * super, and pause, stop and destroy before super. The home button closes the screen.
 */
package com.ralrevio.support.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.WorkoutId;

import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.support.ui.common.BaseNotifActivity;

/**
 * A full-screen map. What it shows (selected route, live workout, user, a workout or a route) is
 * set by the options given to launch, as for StdMapView.buildConfigBundle.
 */
public class StdMapActivity extends BaseNotifActivity {

    @NonNull
    private static final String TAG = "StdMapActivity";

    @Nullable
    private StdMapView mapView;

    /**
     * Each option is passed unchanged, in this order, to StdMapView.putConfigInIntent, which fixes
     * what the screen shows.
     */
    public static void launch(@NonNull Activity activity,
                              boolean showSelectedRoute,
                              boolean showLiveWorkout,
                              boolean showUser,
                              boolean showGoToButton,
                              boolean gesturesEnabled,
                              boolean showMarkers,
                              @Nullable WorkoutId workoutId,
                              int sessionIndex,
                              @Nullable CruxRouteId routeId,
                              boolean overlayWorkout) {
        Intent intent = new Intent(activity, StdMapActivity.class);
        StdMapView.putConfigInIntent(intent, showSelectedRoute, showLiveWorkout, showUser, showGoToButton,
                gesturesEnabled, showMarkers, workoutId, sessionIndex, routeId, overlayWorkout);
        activity.startActivity(intent);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch intent is read in the ready callback rather than here, so the map is
        // configured only after it has loaded.
        mapView = new StdMapView(this, true, TAG, new StdMapView.MapCallbacks() {
            @Override
            public void onMapReady(@NonNull StdMapView stdMapView) {
                stdMapView.configureFromIntent(getLaunchIntent());
            }
        });
        setContentView(mapView);
        // The saved state is forwarded after setContentView so the map view can restore itself.
        mapView.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mapView is set only in onCreate, so these checks cover callbacks that arrive without it.
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Teardown callbacks reach the map view before the activity's own, the reverse of the
        // start order.
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mapView != null) {
            mapView.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up button simply finishes this activity instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
