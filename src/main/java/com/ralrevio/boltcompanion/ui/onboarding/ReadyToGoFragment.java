/*
 * Shows the last onboarding screen, reporting whether the device's map tile packs are still
 * downloading. onCreate gets the maps processor from the host's device, sets maxProgress to 100
 * per tile pack and seeds mapProgress with each pack's current progress. If the device or the
 * processor is missing, onCreate ends onboarding at once. refreshView runs from onCreateView and
 * on each refreshData, and picks one of several layouts: no Wi-Fi, no processor, downloading with
 * a summed bar and an average percent, or ready with a full bar. The done button and every host
 * call go through getParent.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.bolt.transfer.BoltDeviceApi;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltCfgMapsProcessor;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;

import java.util.Set;

/**
 * <pre>
 * +---------------------------------+
 * | ELEMNT ROAM IS READY            |
 * | Your good to go                 |
 * |                                 |
 * | Downloading Maps                |
 * |                                 |
 * | * * * * * * * * * * * * * * * * |
 * +---------------------------------+
 */
public class ReadyToGoFragment extends StdFragment {

    /**
     * Implemented by the hosting activity; getParent substitutes a host that reports no Wi-Fi, no
     * device and ignores finishOnboarding.
     */
    public interface ReadyToGoHost {
        boolean isWifiConnected();

        @Nullable  BoltDevice getService();
        void finishOnboarding();
    }

    @NonNull private static final String TAG = "BCOnboardingReadyToGoFragment";

    @NonNull private final ReadyToGoViews views = new ReadyToGoViews();

    /**
     * Looked up on every call rather than cached, so it always follows the activity the fragment
     * is attached to at that moment.
     */
    @NonNull private ReadyToGoHost getParent() {
        Activity activity = getHostActivity();

        if (activity instanceof ReadyToGoHost) {
            return (ReadyToGoHost) activity;
        } else {
            Log2.error(TAG, "getParent no parent");
            // With this host refreshView shows the no-Wi-Fi layout, and onCreate ends early
            // because getService returns null.
            return new ReadyToGoHost() {
                @Override
                public boolean isWifiConnected() {
                    return false;
                }

                @Override
                public @Nullable BoltDevice getService() {
                    return null;
                }

                @Override
                public void finishOnboarding() {
                }
            };
        }
    }

    /**
     * Set in onCreate from the host's device; refreshView treats null as the disconnected case.
     */
    @Nullable protected BoltCfgMapsProcessor boltCfgMaps;
    /**
     * Last known progress for each tile pack id; packs whose status is 2 are removed, so they stop
     * counting toward the sum.
     */
    private final @NonNull LongSparseArray<Integer> mapProgress = new LongSparseArray<>();
    /**
     * Bar maximum, 100 times the tile pack count seen in onCreate; it stays 0 if onCreate returned
     * early.
     */
    private int maxProgress = 0;

    private void refreshView() {
        ReadyToGoViews v = views;
        // Hidden by default; only the no-Wi-Fi, disconnected and missing-pack layouts show this
        // second line.
        v.description2View.setVisibility(View.INVISIBLE);

        // Wi-Fi is checked first, so without it no progress is shown even when the processor
        // exists.
        if (!getParent().isWifiConnected()) {
            /*
             * +-----------------------------------+
             * | ELEMNT ROAM IS READY              |
             * | You're good to go (no wifi)       |
             * | Go to settings connect wifi maps  |
             * +-----------------------------------+
             */
            v.headingView.setText(R.string.onboarding_ELEMNT_ROAM_IS_READY);
            v.descriptionView.setText(R.string.onboarding_Youre_good_to_go_no_wifi);
            v.description2View.setVisibility(View.VISIBLE);
            v.description2View.setText(R.string.onboarding_Go_to_settings_connect_wifi_maps);
            v.statusView.setVisibility(View.INVISIBLE);
            v.progressBar.setVisibility(View.INVISIBLE);
            v.progressBar.setVisibility(View.INVISIBLE);
            return;
        }

        // Copied to a local so the null check and the loop below read the same reference.
        BoltCfgMapsProcessor boltCfgMaps = this.boltCfgMaps;

        if (boltCfgMaps == null) {
            /*
             * +-----------------------------------+
             * | ELEMNT ROAM IS READY              |
             * | You're good to go (disconnected)  |
             * | Connect then settings maps ...    |
             * +-----------------------------------+
             */
            v.headingView.setText(R.string.onboarding_ELEMNT_ROAM_IS_READY);
            v.descriptionView.setText(R.string.onboarding_Youre_good_to_go_disconnected);
            v.description2View.setVisibility(View.VISIBLE);
            v.description2View.setText(R.string.onboarding_Connect_then_settings_maps);
            v.statusView.setVisibility(View.INVISIBLE);
            v.progressBar.setVisibility(View.INVISIBLE);
            v.progressBar.setVisibility(View.INVISIBLE);
            return;
        }

        boolean downloading = false;
        boolean someMissing = false;

        // Each refresh rescans every pack. A status of 2 drops the pack and sets someMissing, a
        // downloadable pack records its latest progress and sets downloading, and any other status
        // leaves its earlier entry as it was.
        for (Long tilePackId : boltCfgMaps.getTilePackIds()) {
            BoltDeviceApi.MapTilePackStatus tilePackStatus = boltCfgMaps.getTilePackStatus(tilePackId);

            if (tilePackStatus != null) {
                if (tilePackStatus.getStatus() == 2) {
                    Log2.verbose(TAG, "refreshPrideTecStatus failed tilepackId", tilePackId);
                    someMissing = true;
                    mapProgress.remove(tilePackStatus.getId());
                } else if (tilePackStatus.isDownloadable()) {
                    downloading = true;
                    mapProgress.put(tilePackId, (int) tilePackStatus.getProgress());
                }
            }
        }

        // Summed over every entry still in mapProgress, including packs seeded in onCreate that
        // are no longer downloading.
        int progress = 0;

        for (int i = 0; i < mapProgress.size(); i++) {
            @Nullable Integer val = mapProgress.valueAt(i);
            if (val != null) progress += val;
        }

        if (downloading) {
            /*
             * +-----------------------------------+
             * | ELEMNT ROAM IS ALMOST READY       |
             * | Your good to go, keep wifi        |
             * | Downloading maps (x%)             |
             * | * * * * * * * * * * * * * * * *   |
             * +-----------------------------------+
             */
            v.headingView.setText(R.string.onboarding_ELEMNT_ROAM_IS_ALMOST_READY);
            v.descriptionView.setText(R.string.onboarding_Your_good_to_go_keep_wifi);
            // Average per pack: with packs at 40 and 80 the sum is 120, the size is 2 and the text
            // shows 60; the size check avoids dividing by zero when the map is empty.
            int progressPercent = mapProgress.size() > 0 ? progress / mapProgress.size() : 0;
            v.statusView.setText(String.format(getStringRes(R.string.onboarding_downloading_maps_with_percent), progressPercent));
            v.statusView.setVisibility(View.VISIBLE);
            v.progressBar.setVisibility(View.VISIBLE);
            // The bar uses the raw sum against maxProgress, so the same two packs fill 120 of 200.
            v.progressBar.setMax(maxProgress);
            v.progressBar.setProgress(progress);
        } else {
            // Reached when no pack is downloadable; the heading reads ready even when some packs
            // failed.
            v.headingView.setText(R.string.onboarding_ELEMNT_ROAM_IS_READY);

            // A failed pack switches the text to the disconnected wording and hides the status
            // line instead of reporting completion.
            if (someMissing) {
                /*
                 * +-----------------------------------+
                 * | ELEMNT ROAM IS READY              |
                 * | You're good to go (disconnected)  |
                 * | Go to settings connect wifi maps  |
                 * +-----------------------------------+
                 */
                v.descriptionView.setText(R.string.onboarding_Youre_good_to_go_disconnected);
                v.description2View.setVisibility(View.VISIBLE);
                v.description2View.setText(R.string.onboarding_Go_to_settings_connect_wifi_maps);
                v.statusView.setVisibility(View.INVISIBLE);
            } else {
                /*
                 * +-----------------------------------+
                 * | ELEMNT ROAM IS READY              |
                 * | Your good to go                   |
                 * | Map downloads complete            |
                 * | * * * * * * * * * * * * * * * *   |
                 * +-----------------------------------+
                 */
                v.descriptionView.setText(R.string.onboarding_Your_good_to_go);
                v.statusView.setVisibility(View.VISIBLE);
                v.statusView.setText(R.string.onboarding_Map_downloads_complete);
            }

            // The bar is drawn full in both ready cases, including the one with failed packs.
            v.progressBar.setVisibility(View.VISIBLE);
            v.progressBar.setMax(100);
            v.progressBar.setProgress(100);
        }
    }

    /**
     * Redraws the screen after every base-class data refresh.
     */
    @Override protected void refreshData() {
        super.refreshData();
        refreshView();
    }

    /**
     * Runs before onCreateView, so boltCfgMaps, maxProgress and mapProgress are set by the time
     * refreshView first reads them.
     */
    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        @Nullable BoltDevice boltDevice = getParent().getService();

        // Without a device there is nothing to report; onboarding ends and the fields keep their
        // defaults.
        if (boltDevice == null) {
            Log2.error(TAG, "onCreate no onboarding bolt");
            getParent().finishOnboarding();
            return;
        }

        boltCfgMaps = boltDevice.getProcessor(BoltCfgMapsProcessor.class);

        final BoltCfgMapsProcessor boltCfgMaps = this.boltCfgMaps;

        if (boltCfgMaps == null) {
            Log2.error(TAG, "onCreate no mBoltCfgMaps");
            getParent().finishOnboarding();
            return;
        }

        Set<Long> tilePackIds = boltCfgMaps.getTilePackIds();
        // Three tile packs give a maximum of 300.
        maxProgress = tilePackIds.size() * 100;

        for (Long tilePackId : tilePackIds) {
            BoltDeviceApi.MapTilePackStatus tilePackStatus = boltCfgMaps.getTilePackStatus(tilePackId);

            // Packs with no status are not seeded; they enter mapProgress only once refreshView
            // sees them downloadable.
            if (tilePackStatus != null) {
                mapProgress.append(tilePackId, (int) tilePackStatus.getProgress());
            }
        }
    }

    /**
     * Binds every view into the holder and wires the done button before the first draw, since
     * refreshView reads all of these fields.
     */
    @Override public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        ReadyToGoViews v = views;
        View view = inflater.inflate(R.layout.bc_onboarding_ready_to_go_fragment, container, false);
        v.headingView = StdFragment.findView(view, R.id.ui_onboarding_rtg_heading);
        v.statusView = StdFragment.findView(view, R.id.ui_onboarding_rtg_status);
        v.descriptionView = StdFragment.findView(view, R.id.ui_onboarding_rtg_description);
        v.description2View = StdFragment.findView(view, R.id.ui_onboarding_rtg_description2);
        v.progressBar = StdFragment.findView(view, R.id.ui_onboarding_rtg_progress);
        v.doneButton = StdFragment.findView(view, R.id.ui_onboarding_rtg_done);
        v.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getParent().finishOnboarding();
            }
        });

        refreshView();

        return view;
    }

    @Override protected @NonNull String getLogTag() {
        return TAG;
    }

    /**
     * Filled once in onCreateView; refreshView reads every field, so it expects the view to exist.
     */
    private static class ReadyToGoViews {
        @NonNull TextView headingView;
        @NonNull TextView statusView;
        @NonNull TextView descriptionView;
        @NonNull TextView description2View;
        @NonNull UIButton doneButton;
        @NonNull ProgressBar progressBar;
    }
}
