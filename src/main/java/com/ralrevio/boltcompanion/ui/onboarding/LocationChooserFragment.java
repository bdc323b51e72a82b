/*
 * Lets onboarding save a single home or work location by reusing the route destination picker from
 * RouteTakeMeToFragment. newInstance stores the chosen kind in the arguments and onCreate reads it
 * back into locationType. onLocationSelected then relabels the picked point, commits it and asks
 * the route host to finish routing.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.cloud.CloudPoi;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.routes.RouteTakeMeToFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LocationChooserFragment extends RouteTakeMeToFragment {

    @NonNull public static final String TAG = "BCOnboardingRoutingChooseLocationFragment";

    public static class LocationType {
        public static final int HOME = 0;
        public static final int WORK = 1;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({HOME, WORK})
        public @interface LocationTypeDef {}
    }


    /**
     * Writes the kind under the savedLocationType key, which onCreate reads back when the fragment
     * is created or recreated.
     */
    public static @NonNull LocationChooserFragment newInstance(@LocationType.LocationTypeDef int locationType) {
        LocationChooserFragment f = new LocationChooserFragment();
        Bundle b = new Bundle();
        b.putInt("savedLocationType", locationType);
        f.setArguments(b);
        return f;
    }

    /**
     * Holds HOME until onCreate runs; Bundle.getInt returns 0, which is HOME, when the key is
     * absent.
     */
    private @LocationType.LocationTypeDef int locationType = LocationType.HOME;

    @Override protected boolean usesReverseGeocode() {
        return true;
    }

    @Override protected boolean isSelectHidden() {
        return true;
    }

    public void onLocationSelected(@NonNull CloudPoi poi) {
        Log2.verbose(TAG, "locationSelected", poi);
        if (poi.getPoiType() == 1) {
            poi.setPoiType(0);
        }
        // The place's own name is folded into the address before the name is overwritten, so a
        // point named Cafe at 1 Main St is saved with the address "Cafe, 1 Main St".
        String address = poi.getName();
        if (!address.isEmpty()) {
            poi.setAddress(address + ", " + poi.getAddress());
        }
        // SavedLocationsFragment finds these entries by matching the name against these same
        // localized labels.
        switch (locationType) {
            case LocationType.WORK:
                poi.setName(getStringRes(R.string.routes_work));
                break;
            case LocationType.HOME:
                poi.setName(getStringRes(R.string.routes_home));
                break;
        }
        poi.commit(-1, TAG);

        getRouteHost().finishRouting();
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.info(TAG, "onCreate");
        Bundle b = getArgumentsOrNew();
        locationType = b.getInt("savedLocationType");
    }

}
