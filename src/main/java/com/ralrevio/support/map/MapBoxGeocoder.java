/*
 * Resolves a map point to one address string on a background TimedAsyncTask and hands the result,
 * or null, to the callback on the main thread. The task asks the platform Geocoder for at most one
 * match and joins that address's lines with ", ". It returns null when no geocoder is present,
 * nothing is found, the joined text is empty or the lookup throws. A cancelled task also reports
 * null, so callers only ever handle an address string or null.
 */
package com.ralrevio.support.map;

import android.annotation.SuppressLint;
import android.location.Address;
import android.location.Geocoder;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util.TimedAsyncTask;
import com.ralrevio.support.managers.StdApp;

import com.mapbox.geojson.Point;

import java.io.IOException;
import java.util.List;

/**
 * Turns a map point into a street address, through the platform's geocoder, off the main thread.
 */
public final class MapBoxGeocoder {

    private static final String TAG = "MapBoxGeocoder";

    private MapBoxGeocoder() {
    }

    public interface GeocodeCallback {
        /**
         * @param result the address, or null when none is known
         */
        @MainThread
        void onAddressResolved(@Nullable String result);
    }

    @SuppressLint("StaticFieldLeak")
    public static void reverseGeocode(@NonNull final Point point, @NonNull final GeocodeCallback callback) {
        new TimedAsyncTask<Void, Void, String>(TAG, "reverseGeocode") {
            @Override
            @Nullable
            protected String onBackground(@NonNull Void[] params) {
                // Without a geocoder backend the lookup is skipped and null is returned, before
                // any Geocoder is built.
                if (!Geocoder.isPresent()) {
                    Log2.warn(TAG, "reverseGeocode no geocoder");
                    return null;
                }
                try {
                    // A maximum of one result is requested, so only the first address is ever
                    // used.
                    List<Address> addresses = new Geocoder(StdApp.getContext())
                            .getFromLocation(point.latitude(), point.longitude(), 1);
                    if (addresses == null || addresses.isEmpty()) {
                        return null;
                    }
                    Address address = addresses.get(0);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(address.getAddressLine(i));
                    }
                    return sb.length() > 0 ? sb.toString() : null;
                } catch (IOException | IllegalArgumentException e) {
                    Log2.error(TAG, "reverseGeocode FAILED", e);
                    return null;
                }
            }

            @Override
            protected void onComplete(@Nullable String result, boolean isCancelled) {
                // A cancelled task's result is dropped, so the callback still fires once, with
                // null.
                callback.onAddressResolved(isCancelled ? null : result);
            }
        }.start();
    }
}
