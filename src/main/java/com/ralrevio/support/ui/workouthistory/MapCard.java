/*
 * Shows a static map snapshot for one workout session. bindView finds the image and progress
 * views, builds the expected image name from the workout id and session index, and asks the host
 * for it through onMapSelected. The host later hands a bitmap to updateMapImage, which swaps the
 * spinner for the image. bindView has to run first: before it the view fields are null and a
 * delivered bitmap is dropped.
 */
package com.ralrevio.support.ui.workouthistory;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.ralrevio.boltcompanion.R;
import app.fit.session.WorkoutId;

import com.ralrevio.support.map.MapUtils;

/**
 * Static map snapshot card
 */
public class MapCard extends WorkoutDetailsCard {
    @Nullable
    private final WorkoutId map;

    /**
     * Session passed to the image name builder; populateCards passes -1 when the workout has one
     * session or when it builds the summary cards.
     */
    private final int sessionIndex;

    /**
     * Name of the image this card expects. It is set in bindView and stays null until then, or
     * when there is no workout id.
     */
    @Nullable
    private String mapKey;

    // UI Components

    @Nullable
    private AppCompatImageView mapView;

    @Nullable
    private ProgressBar progressBar;

    public MapCard(@NonNull CardHost host, @Nullable WorkoutId workoutId, int index) {
        super(host, HistoryCardType.MAP);
        map = workoutId;
        sessionIndex = index;
    }

    @Override
    public void updateMapImage(@NonNull String filename, @NonNull Bitmap img) {
        // Bitmaps for other sessions are ignored. The name check applies only once both the
        // workout id and the expected name exist, so with no workout id any image is accepted.
        if (map != null && mapKey != null && !filename.equals(mapKey)) {
            return;
        }

        AppCompatImageView mapView = this.mapView;
        if (mapView != null && progressBar != null) {
            mapView.setImageBitmap(img);

            mapView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindView(@NonNull View view, boolean force) {
        // Views are looked up and the click listener attached on the first bind and whenever a
        // different view is passed in. Later binds to the same view keep using those child views.
        if (mapView == null || progressBar == null || view.findViewById(R.id.wd_mc_map) != mapView) {
            mapView = (AppCompatImageView) view.findViewById(R.id.wd_mc_map);
            progressBar = (ProgressBar) view.findViewById(R.id.wd_mc_loading);
            // Tapping the map asks the host to refresh.
            mapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getHost().onRefresh();
                }
            });

            // A fresh view starts in the loading state; updateMapImage reverses both visibilities.
            mapView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        if (map != null) {
            mapKey = MapUtils.buildSessionImageName(map, sessionIndex);
        }


        // The host gets a null image name when there is no workout id.
        getHost().onMapSelected(map, sessionIndex, mapKey);
    }


}
