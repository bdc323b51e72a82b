/*
 * Lets onboarding set work and home locations, with a looping help video and a Next or Skip
 * button. loadLocations resets both rows and queries saved points. It keeps the first live point
 * named with the localized Work or Home label, deletes later duplicates, and then updateLocations
 * fills the rows and picks the button text. Row taps and Next go to the host activity, and Next
 * with neither location first shows an alert. Locations reload each time the page becomes visible,
 * so entries saved in the meantime appear.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.cloud.CloudPoi;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemAction;
import com.ralrevio.support.view.Dialogs;

import java.util.List;

/**
 * <pre>
 * +----------------------------------+
 * | SAVED LOCATIONS                  |
 * | * * * * * * * * * * * * * * * *  |
 * |  (Help Video)                    |
 * |                                  |
 * | > Work                           |
 * | > Home                           |
 * | > Skip                           |
 * +----------------------------------+
 */
public class SavedLocationsFragment extends StdFragment {

    @NonNull private static final String TAG = "BCOnboardingSavedLocationsFragment";

    /**
     * Implemented by the host activity; getParent uses a host that does nothing when the activity
     * lacks it.
     */
    protected interface SavedLocationsHost {
        void onWorkSelected();
        void onHomeSelected();
        void finishSavedLocations();
    }

    /**
     * View references set in onCreateView; videoView being null tells setUserVisibleHint that the
     * view is not built yet.
     */
    private @NonNull SavedLocationsViews views = new SavedLocationsViews();

    private @NonNull SavedLocationsHost getParent() {
        Activity activity = getLiveActivity();

        if (activity instanceof SavedLocationsHost) {
            return (SavedLocationsHost) activity;
        } else {
            Log2.error(TAG, "getParent no parent");
            return new SavedLocationsHost() {
                @Override public void onWorkSelected() {}
                @Override public void onHomeSelected() {}
                @Override public void finishSavedLocations() {}
            };
        }
    }

    /**
     * With nothing saved, the user confirms skipping through an alert whose OK finishes the step;
     * no second button label is given.
     */
    private void onNextClicked() {
        if (workLocation == null && homeLocation == null) {
            Dialogs.showConfirmDialog(
                    getHostActivity(),
                    0,
                    R.string.Saved_Locations,
                    R.string.routes_Save_locations_later_alert_text,
                    R.string.OK,
                    null,
                    new Dialogs.ButtonCallback() {
                        @Override public void onPositive() {
                            getParent().finishSavedLocations();
                        }
                    }
            );
        } else {
            getParent().finishSavedLocations();
        }
    }

    /**
     * Only rows with a found location change; loadLocations already reset both rows to their
     * prompt text, so a missing location keeps its prompt.
     */
    private void updateLocations() {
        if (workLocation != null) {
            views.workItem.setTitleBold(true);
            views.workItem.setTitleText(getStringRes(R.string.routes_work), false);
            views.workItem.setLine2Text(workLocation.getAddress(), false);
        }
        if (homeLocation != null) {
            views.homeItem.setTitleBold(true);
            views.homeItem.setTitleText(getStringRes(R.string.routes_home), false);
            views.homeItem.setLine2Text(homeLocation.getAddress(), false);
        }
        // The button reads Next once either location exists, and Skip otherwise.
        if (workLocation != null || homeLocation != null) {
            views.nextButton.setText(R.string.ba_fa_next);
        } else {
            views.nextButton.setText(R.string.ba_fa_skip);
        }
    }

    /**
     * Written by the query in loadLocations and read by updateLocations and onNextClicked; null
     * means no live point with that label was found.
     */
    @Nullable private CloudPoi workLocation = null;
    @Nullable private CloudPoi homeLocation = null;

    /**
     * Rows are reset first, so text from an earlier load does not linger while the query runs.
     */
    private void loadLocations() {
        views.homeItem.setTitleBold(false);
        views.workItem.setTitleBold(false);
        views.homeItem.setLine2Text(null, false);
        views.workItem.setLine2Text(null, false);

        views.homeItem.setTitleText(getStringRes(R.string.routes_Set_home_location), false);
        views.workItem.setTitleText(getStringRes(R.string.routes_Set_work_location), false);

        CloudPoi.queryUpdatedAfterSorted(-1, new CloudPoi.PoiQuery() {
            @Override
            public void onResult(@NonNull List<CloudPoi> recordSet) {
                // Cleared before the scan, so a location deleted or renamed since the last load no
                // longer shows.
                workLocation = null;
                homeLocation = null;
                Activity activity = getLiveActivity();

                // Stops when the fragment has no live activity, leaving both locations null and
                // the rows untouched.
                if (activity == null) return;

                // Keep the first work and home location, delete any duplicates
                for (CloudPoi record : recordSet) {
                    // Matching is by name against the localized label and skips records already
                    // marked deleted, so only points whose name equals the Work string exactly
                    // count.
                    if (record.getName().equals(getStringRes(R.string.routes_work)) && !record.isDeleted()) {
                        if (workLocation == null) {
                            workLocation = record;
                        } else {
                            // Later matches are marked deleted and committed, so two live Work
                            // entries leave only the first one in result order.
                            record.markDeleted();
                            record.commit(-1, TAG);
                        }
                    } else if (record.getName().equals(getStringRes(R.string.routes_home)) && !record.isDeleted()) {
                        if (homeLocation == null) {
                            homeLocation = record;
                        } else {
                            record.markDeleted();
                            record.commit(-1, TAG);
                        }
                    }
                }
                updateLocations();
            }
        }, true);
    }

    /**
     * Looping is applied and playback begins only in the prepared callback, after the media has
     * loaded.
     */
    private void playVideo(@NonNull String videoPath, @NonNull VideoView videoView, boolean looping) {
        videoView.setZOrderOnTop(true);
        videoView.setVideoPath(videoPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(looping);
                videoView.start();
            }
        });
    }

    @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_onboarding_routing_saved_locations_fragment, container, false);

        views.nextButton = StdFragment.findView(view, R.id.bc_obsl_next);
        views.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onNextClicked();
            }
        });
        views.workItem = StdFragment.findView(view, R.id.bc_obsl_work);
        views.workItem.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getParent().onWorkSelected();
            }
        });
        views.homeItem = StdFragment.findView(view, R.id.bc_obsl_home);
        views.homeItem.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getParent().onHomeSelected();
            }
        });
        views.videoView = StdFragment.findView(view, R.id.bc_obsl_video);
        // android.resource URI for a raw resource in this app's package.
        String path = "android.resource://" + getHostActivity().getPackageName() + "/2131820578";
        playVideo(path, views.videoView, true);

        // Covers the first display; setUserVisibleHint reloads on later returns to this page.
        loadLocations();

        return view;
    }

    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The view may not be created yet
        if (views.videoView == null) {
            return;
        }

        // Reloading on each return picks up home or work entries saved from the location chooser.
        if (isVisibleToUser) {
            views.videoView.setVisibility(View.VISIBLE);
            loadLocations();
        } else {
            views.videoView.setVisibility(View.GONE);
        }
    }

    @Override protected @NonNull String getLogTag() {
        return TAG;
    }

    private static class SavedLocationsViews {
        private @NonNull UIButton nextButton;
        private @NonNull UIItemAction workItem;
        private @NonNull UIItemAction homeItem;
        private @NonNull VideoView videoView;
    }
}
