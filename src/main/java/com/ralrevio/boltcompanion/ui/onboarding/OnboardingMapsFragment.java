/*
 * Shows an onboarding list of map tile packs picked for the device location, lets the user tick
 * packs, and reports the result to the host activity through MapsStepListener. onResume resolves
 * the location, starts a background PackLoadTask, deletes root packs with nothing near the
 * location, and rebuilds the list. The task filters packs by distance, orders them, trims them to
 * free space, then calls reloadItems again from onComplete. FragmentState is the lock for the
 * running task, the loaded packs, the progress bar and selectedPackIds, which both the task and
 * the row checkboxes change. The packsPending flag lets the reload made by a finished task use its
 * result instead of starting another load.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;

import app.geo.StdLocationManager;
import app.geo.LocationSample;
import app.helpers.PermissionHelper;
import app.pridetec.PrideTec;
import app.pridetec.TilePack;
import app.util.TimedAsyncTask;
import app.util2.ListWrapper;
import app.log.Log2;
import app.log.LogFormat;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.maps2.TilePackListFragment;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdRecyclerView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class OnboardingMapsFragment extends TilePackListFragment {

    @NonNull
    private static final String TAG = "BCOnboardingMapsFragment";

    @NonNull
    private final OnboardingMapsFragment.FragmentState state = new OnboardingMapsFragment.FragmentState();
    /**
     * Ids of ticked packs, guarded by the state lock; the load task replaces the whole set with
     * only the ids still present in its result.
     */
    @NonNull
    private HashSet<Long> selectedPackIds = new HashSet<>();
    @Nullable
    private LocationSample location;
    /**
     * When true, checkLocation keeps the menu-chosen location instead of asking StdLocationManager.
     */
    private boolean locationOverridden;
    /**
     * Set by PackLoadTask.onComplete just before it reloads, so reloadItems uses the fresh packs
     * once instead of starting a new load; reloadItems clears it again.
     */
    private boolean packsPending;
    /**
     * Title taps since the hidden menu last opened; reset to zero each time it opens.
     */
    private int tapCount;

    @NonNull
    public static OnboardingMapsFragment newInstance(@NonNull String boltId) {
        OnboardingMapsFragment fragment = new OnboardingMapsFragment();
        Bundle args = new Bundle();
        args.putString("boltId", boltId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes the location from StdLocationManager unless a menu choice pinned it. With no location
     * and no fine-location permission, it offers the system location settings and does nothing on
     * cancel. With permission but still no fix, it reloads the list, and a task started then lists
     * all packs by name.
     */
    private void checkLocation() {
        Log2.verbose(TAG, "checkForLocation");

        Activity activity = this.getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "checkForLocation activity is null");
        } else {
            if (!this.locationOverridden) {
                this.location = StdLocationManager.getInstance().getStdLocation();
            }

            if (this.location == null) {
                if (!PermissionHelper.hasFineLocation(activity)) {
                    Dialogs.showConfirmDialog(activity, 0, this.getStringRes(R.string.locationServices_dlg_title), this.getStringRes(R.string.onboarding_no_location_warning), this.getStringRes(R.string.settings_ios_Open_settings), this.getStringRes(R.string.cancel), new Dialogs.ButtonCallback() {
                        @Override
                        protected void onPositive() {
                            OnboardingMapsFragment.this.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                        }
                    });
                } else {
                    this.reloadItems(true);
                }
            }

        }
    }

    @NonNull
    private MapsStepListener getParentListener() {
        Activity activity = this.getLiveActivity();
        if (activity instanceof MapsStepListener) {
            return (MapsStepListener) activity;
        } else {
            Log2.error(this.getLogTag(), "getParent no parent");
            return new MapsStepListener() {
                @Override
                public void onTravelSelected() {
                }

                @Override
                public void onNextSelected(boolean hasSelection) {
                }
            };
        }
    }

    /**
     * The selection helpers lock on state because PackLoadTask replaces selectedPackIds from its
     * background thread.
     */
    private boolean isSelected(long packId) {
        synchronized (this.state) {
            return this.selectedPackIds.contains(packId);
        }
    }

    private void selectPack(long packId) {
        synchronized (this.state) {
            this.selectedPackIds.add(packId);
        }
    }

    private void deselectPack(long packId) {
        synchronized (this.state) {
            this.selectedPackIds.remove(packId);
        }
    }

    /** Opens the hidden location menu after more than five taps on the title. */
    private void onTitleTapped() {
        // Pre-increment: taps one to five return here; the sixth resets the count and opens the
        // menu.
        if (++this.tapCount <= 5) {
            return;
        }
        this.tapCount = 0;
        this.showEasterEggMenu();
    }

    /**
     * Flattens every pack and its sub-packs into one set. Returns empty when there is no PrideTec.
     */
    @NonNull
    private HashSet<TilePack> listAllPacks() {
        // Called from the task's background thread; the set holds what getSubPacksRecursive
        // returns for each pack of getAllPacks, so a pack reached twice is stored once.
        HashSet<TilePack> allPacks = new HashSet<>();
        PrideTec prideTec = this.getPrideTec();
        if (prideTec == null) {
            Log2.error(this.getLogTag(), "flatListOfPacks no prideTec");
            return allPacks;
        } else {
            ListWrapper<TilePack> packs = prideTec.getAllPacks();

            for (int i = 0; i < packs.size(); ++i) {
                TilePack pack = packs.getAt(i);
                List<TilePack> subPacks = pack.getSubPacksRecursive();
                allPacks.addAll(subPacks);
            }

            return allPacks;
        }
    }

    /**
     * With reload false this only refreshes list state. With reload true it needs a PrideTec and
     * boltCfg, or it returns without touching the list.
     */
    @Override
    protected void reloadItems(boolean reload) {
        if (reload) {
            if (this.getPrideTec() == null) {
                Log2.error(this.getLogTag(), "refreshView no prideTec");
                return;
            }

            if (this.boltCfg == null) {
                Log2.error(this.getLogTag(), "refreshView no boltCfg");
                return;
            }

            // Items are cleared before the pack check, so after an early return below they stay
            // empty until the task's onComplete calls this again.
            this.items.clear();
            // A reload coming from onComplete uses up packsPending instead of asking for a task;
            // any other reload asks, and startTilePackTask skips that while a load is running.
            if (!this.packsPending) {
                this.startTilePackTask();
            } else {
                this.packsPending = false;
            }

            synchronized (this.state) {
                // With packs loaded, the progress bar shown in onCreateView is hidden and each
                // pack becomes one row, in the task's result order.
                if (this.state.packs != null && this.state.packs.size() != 0) {
                    if (this.state.progressBar != null) {
                        this.state.progressBar.setVisibility(View.GONE);
                    }

                    for (int i = 0; i < this.state.packs.size(); ++i) {
                        TilePack pack = this.state.packs.get(i);
                        this.items.add(new TilePackListFragment.TilePackItem(pack));
                    }
                } else {
                    // Missing or empty packs: another load is requested and updateListState is
                    // skipped, so a null or empty task result leads to a new load.
                    Log2.error(this.getLogTag(), "refreshView waiting for local tilepacks to populate");
                    this.startTilePackTask();
                    return;
                }
            }
        }

        this.updateListState();
    }

    @Override
    @NonNull
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        Log2.verbose(this.getLogTag(), "onItemCreate", viewType);
        // Every row uses the checkbox layout whatever viewType is; the holder keeps the fragment
        // only through a weak reference.
        View view = LayoutInflater.from(context).inflate(R.layout.uiitem_action_checkbox, parent, false);
        return new OnboardingMapsFragment.PackViewHolder(view, this);
    }

    @Override
    protected void onTilePackDelete(long packId) {
    }

    /**
     * Picking a fixed entry pins the location and sets locationOverridden. "Actual Location" goes
     * back to StdLocationManager.
     */
    protected void showEasterEggMenu() {
        Activity activity = this.getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "onShowEasterEggMenu activity is null");
        } else {
            String[] choices = new String[]{"Washington, USA", "Luxembourg, Switzerland", "Beijing, China", "Actual Location"};

            Dialogs.showItemsDialog(activity, 0, R.string.MORE, choices, new Dialogs.ChoiceCallback() {
                @Override
                public void onItemSelected(int which) {
                    // which indexes choices: 0 to 2 pin fixed coordinates and set the override, 3
                    // goes back to the device location and clears it.
                    switch (which) {
                        case 0:
                            OnboardingMapsFragment.this.location = LocationSample.of(0L, 38D, -77D);
                            OnboardingMapsFragment.this.locationOverridden = true;
                            break;
                        case 1:
                            OnboardingMapsFragment.this.location = LocationSample.of(0L, 49.6f, 6.13f);
                            OnboardingMapsFragment.this.locationOverridden = true;
                            break;
                        case 2:
                            OnboardingMapsFragment.this.location = LocationSample.of(0L, 39.9f, 116.4f);
                            OnboardingMapsFragment.this.locationOverridden = true;
                            break;
                        case 3:
                            OnboardingMapsFragment.this.location = StdLocationManager.getInstance().getStdLocation();
                            OnboardingMapsFragment.this.locationOverridden = false;
                            break;
                    }
                    // checkLocation now keeps a pinned sample because locationOverridden is set;
                    // the reload then shows current packs or requests a load.
                    OnboardingMapsFragment.this.checkLocation();
                    OnboardingMapsFragment.this.reloadItems(true);
                }
            });
        }
    }

    @Override
    @Nullable
    protected Object getTitleSource() {
        return this.getStringRes(R.string.ba_notif_maps);
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Log2.debug(TAG, "onCreateView");
        // Set under the state lock because reloadItems reads and hides the bar inside the same
        // lock; it stays visible until packs arrive.
        synchronized (this.state) {
            this.state.progressBar = (ProgressBar) StdFragment.findView(view, R.id.bc_obmaps_progress);
            this.state.progressBar.setVisibility(View.VISIBLE);
        }

        UIButton nextButton = (UIButton) StdFragment.findView(view, R.id.bc_obmaps_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next first runs the sync query for each selected pack, then tells the host
                // whether at least one pack is selected.
                OnboardingMapsFragment.this.downloadSelectedPacks();
                OnboardingMapsFragment.this.getParentListener().onNextSelected(OnboardingMapsFragment.this.selectedPackIds.size() > 0);
            }
        });
        AppCompatTextView titleView = (AppCompatTextView) StdFragment.findView(view, R.id.bc_obmaps_title);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnboardingMapsFragment.this.onTitleTapped();
            }
        });
        TextView travelView = (TextView) StdFragment.findView(view, R.id.bc_obmaps_travel);
        travelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnboardingMapsFragment.this.getParentListener().onTravelSelected();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // Order matters: checkLocation sets the location that both the task and purgeDistantTiles
        // read, and the final reload shows packs already loaded or waits for the task.
        super.onResume();
        Log2.debug(TAG, "onResume");
        this.checkLocation();
        Log2.verbose(TAG, "getAllTilePacksForLocationTask");

        this.startTilePackTask();
        this.purgeDistantTiles();
        this.reloadItems(true);
    }

    private void startTilePackTask() {
        synchronized (this.state) {
            // At most one load runs at a time; onComplete sets task back to null so a later
            // request can start another.
            if (this.state.task == null) {
                this.state.task = (new OnboardingMapsFragment.PackLoadTask("BCOnboardingMapsFragment")).start(new Void[0]);
            }

        }
    }

    /**
     * Deletes each root pack for which findPacksNear returns nothing near the current location. It
     * stops at the first delete that sendTilePackDelete reports as failed, leaving later root
     * packs untouched, and does nothing without a location or PrideTec.
     */
    private void purgeDistantTiles() {
        if (this.location == null) {
            Log2.error(this.getLogTag(), "purgeDistantTiles location is unknown");
        } else {
            PrideTec prideTec = this.getPrideTec();
            if (prideTec == null) {
                Log2.error(this.getLogTag(), "purgeDistantTiles no prideTec");
            } else {
                ListWrapper<TilePack> rootPacks = prideTec.getRootPacks();
                int count = rootPacks.size();

                for (int i = 0; i < count; ++i) {
                    TilePack pack = rootPacks.getAt(i);
                    // Short-circuit: a delete is only sent when the pack has no packs near the
                    // location.
                    if (pack.findPacksNear(this.location).size() == 0 && !this.sendTilePackDelete(pack.getId())) {
                        Log2.error(this.getLogTag(), "purgeDistantTiles delete response not OK");
                        return;
                    }
                }

            }
        }
    }

    /**
     * For each selected id it only queries boltCfg.isTilePackSyncing and logs the answer at
     * verbose level when true and error level when false.
     */
    private void downloadSelectedPacks() {
        if (this.boltCfg == null) {
            Log2.error(this.getLogTag(), "downloadSelectedPacks mBoltCfgMaps is null");
        } else {
            for (Long selectedId : this.selectedPackIds) {
                long packId = selectedId;
                boolean ok = this.boltCfg.isTilePackSyncing(packId);
                Log2.verboseOrError(this.getLogTag(), ok, "downloadSelectedPacks sendDownloadMapTilePack", packId, LogFormat.okOrFailed(ok));
            }

        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bc_onboarding_maps_fragment;
    }

    @Override
    protected int getListId() {
        return R.id.bc_obmaps_list;
    }

    @Override
    protected int getRefreshPullerId() {
        return 0;
    }

    @Override
    protected int getBusyOverlayId() {
        return 0;
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.white;
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return "BCOnboardingMapsFragment";
    }

    /**
     * onNextSelected receives whether at least one pack id is in the selection when Next is
     * tapped.
     */
    public interface MapsStepListener {
        void onTravelSelected();

        void onNextSelected(boolean hasSelection);
    }

    /**
     * Holders are recycled, so bind updates packId and restores the checkbox from the fragment's
     * selection before any click can use them.
     */
    protected class PackViewHolder extends TilePackListFragment.ItemViewHolder implements View.OnClickListener {
        long packId;
        @Nullable
        final TextView titleView;
        @Nullable
        final AppCompatCheckBox checkBox;
        @NonNull
        private WeakReference<OnboardingMapsFragment> parentRef;

        PackViewHolder(@NonNull View itemView, OnboardingMapsFragment parent) {
            super(itemView);
            this.packId = 0L;
            this.titleView = (TextView) itemView.findViewById(R.id.uii_ac_title);
            this.checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.uii_ac_action);
            this.checkBox.setOnClickListener(this);
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        protected void bind(@NonNull TilePackListFragment.Item item) {
            TilePackListFragment.TilePackItem packItem = (TilePackListFragment.TilePackItem) item;
            this.titleView.setText(packItem.getName());
            this.packId = packItem.getPackId();
            OnboardingMapsFragment parent = this.parentRef.get();
            if (parent == null) {
                Log2.error(OnboardingMapsFragment.TAG, "refreshView parentFrag is null");
            } else {
                this.checkBox.setChecked(parent.isSelected(this.packId));
            }

        }

        @Override
        public void onClick(View v) {
            OnboardingMapsFragment parent = this.parentRef.get();
            if (parent == null) {
                Log2.error(OnboardingMapsFragment.TAG, "onClick parentFrag is null");
            } else {
                // The checkbox has already toggled when its click listener runs, so isChecked is
                // the new state the user chose.
                if (this.checkBox.isChecked()) {
                    parent.selectPack(this.packId);
                } else {
                    parent.deselectPack(this.packId);
                }

            }
        }
    }

    /**
     * An inner class: it reads the fragment's location, boltCfg and selectedPackIds from the
     * background thread, and onComplete publishes the result into state.
     */
    @SuppressLint("StaticFieldLeak")
    private class PackLoadTask extends TimedAsyncTask<Void, Void, List<TilePack>> {
        @NonNull
        static final String LOG_TAG = "BCOnboardingMapsFragment-getAllTilePacksForLocationTask";

        public PackLoadTask(@NonNull String tag) {
            super(tag, "getAllTilePacksForLocationTask");
        }

        @Override
        @Nullable
        protected List<TilePack> onBackground(@NonNull Void[] params) {
            // Stays null without boltCfg, and then no size limit is applied below.
            Long allowedSpaceBytes = null;
            if (OnboardingMapsFragment.this.boltCfg != null) {
                allowedSpaceBytes = OnboardingMapsFragment.this.boltCfg.getMapsFreeBytes();
            }

            long usedBytes = 0L;
            HashSet<TilePack> allPacks = listAllPacks();
            List<TilePack> nearbyPacks = new ArrayList<>();
            List<TilePack> resultPacks = new ArrayList<>();
            if (location != null) {
                Log2.debug(LOG_TAG, "onBackground location", location.toString());

                for (TilePack pack : allPacks) {
                    // Candidates are flattened packs whose first measureDistance value is below
                    // 200000; if none qualify, the result is empty.
                    if (pack.measureDistance(location).first < 200000) {
                        nearbyPacks.add(pack);
                    }
                }

                // Ascending by the first distance value: packs at 5000, 1200 and 800 come out as
                // 800, 1200, 5000.
                Collections.sort(nearbyPacks, new Comparator<TilePack>() {
                    @Override
                    public int compare(TilePack lhs, TilePack rhs) {
                        return (int) (lhs.measureDistance(location).first - rhs.measureDistance(location).first);
                    }
                });

                // The two closest packs are equally far away: break the tie using the geocoded region
                if (nearbyPacks.size() >= 2
                        && nearbyPacks.get(0).measureDistance(location).first
                        .equals(nearbyPacks.get(1).measureDistance(location).first)) {
                    // These defaults are kept when the activity is gone, the geocoder throws
                    // IOException, or it returns no address.
                    String country = "";
                    String adminArea = "";
                    Activity activity = getLiveActivity();
                    if (activity != null) {
                        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());

                        try {
                            // Geocoder.getFromLocation blocks; here it runs on the task's
                            // background thread and asks for a single address.
                            List<Address> addresses = geocoder.getFromLocation(location.getLatDeg(), location.getLonDeg(), 1);
                            if (addresses != null && !addresses.isEmpty()) {
                                Address address = addresses.get(0);
                                if (address != null) {
                                    country = address.getCountryName();
                                    adminArea = address.getAdminArea();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log2.error("BCOnboardingMapsFragment-getAllTilePacksForLocationTask", "onBackground doInBackground activity null");
                    }

                    int count = nearbyPacks.size();
                    // For a US address, the pack named after the state (adminArea) moves to the
                    // front; elsewhere, the pack named after the country does. With no country
                    // name, all candidates are re-sorted by the second distance value.
                    if (country != null && country.equals("United States") && adminArea != null) {
                        for (int i = 0; i < count; ++i) {
                            TilePack pack = nearbyPacks.get(i);
                            if (pack.getName().equals(adminArea)) {
                                Log2.debug("BCOnboardingMapsFragment-getAllTilePacksForLocationTask", "getAllTilePacksForLocation prioritized by US state:", pack.getName(), adminArea);

                                // Removing at i and inserting at 0 keeps the size, so count stays
                                // valid; a match found later ends up ahead of an earlier one.
                                nearbyPacks.remove(i);
                                nearbyPacks.add(0, pack);
                            }
                        }
                    } else if (country != null && !country.equals("United States")) {
                        for (int i = 0; i < count; ++i) {
                            TilePack pack = nearbyPacks.get(i);
                            if (pack.getName().equals(country)) {
                                Log2.debug("BCOnboardingMapsFragment-getAllTilePacksForLocationTask", "getAllTilePacksForLocation prioritized by Country:", pack.getName(), country);

                                nearbyPacks.remove(i);
                                nearbyPacks.add(0, pack);
                            }
                        }
                    } else {
                        Log2.debug("BCOnboardingMapsFragment-getAllTilePacksForLocationTask", "getAllTilePacksForLocation prioritized by avgDistance");

                        Collections.sort(nearbyPacks, new Comparator<TilePack>() {
                            @Override
                            public int compare(TilePack lhs, TilePack rhs) {
                                return (int) (lhs.measureDistance(location).second - rhs.measureDistance(location).second);
                            }
                        });
                    }
                }

                // Greedy fit in the final order: a pack is kept when its size plus the size
                // already kept stays below the free space. With free 1000 and sizes 400, 700, 500,
                // it keeps 400 (total 400), skips 700 (1100) and keeps 500 (900).
                if (allowedSpaceBytes != null) {
                    Log2.debug("BCOnboardingMapsFragment-getAllTilePacksForLocationTask", "getAllTilePacksForLocation allowedSpaceBytes", allowedSpaceBytes);

                    // Keep only the packs that still fit into the space available on the device
                    for (TilePack pack : nearbyPacks) {
                        // The size asked for depends on whether isNetworkMetered reports the
                        // current bolt type as metered.
                        long totalBytes = pack.getMapSize(TilePackListFragment.isNetworkMetered(getBoltType())) + usedBytes;
                        if (totalBytes < allowedSpaceBytes) {
                            resultPacks.add(pack);
                            usedBytes = totalBytes;
                        }
                    }

                    Log2.debug("BCOnboardingMapsFragment-getAllTilePacksForLocationTask", "getAllTilePacksForLocation location packs sizes", nearbyPacks.size(), resultPacks.size());

                    nearbyPacks = resultPacks;
                }

                resultPacks = nearbyPacks;
            } else {
                Log2.error(LOG_TAG, "getAllTilePacksForLocation doInBackground mLocation is null");
                // Without a location, every flattened pack is listed, sorted by name, with no
                // distance filter or space limit.
                resultPacks.addAll(allPacks);
                Collections.sort(resultPacks, new Comparator<TilePack>() {
                    @Override
                    public int compare(TilePack lhs, TilePack rhs) {
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });
            }

            // Ids of packs absent from this result are dropped from the selection, so the Next
            // check counts only listed packs.
            synchronized (state) {
                HashSet<Long> stillSelectedIds = new HashSet<>();
                for (TilePack pack : resultPacks) {
                    if (selectedPackIds.contains(pack.getId())) {
                        stillSelectedIds.add(pack.getId());
                    }
                }

                selectedPackIds = stillSelectedIds;
            }
            return resultPacks;
        }

        @Override
        protected void onComplete(@Nullable List<TilePack> packs, boolean success) {
            synchronized (state) {
                state.packs = packs;
                state.task = null;
            }

            packsPending = true;
            reloadItems(true);
        }
    }

    /**
     * The monitor for every synchronized block in this file; task is non-null only while a load is
     * outstanding.
     */
    private static class FragmentState {
        @Nullable
        TimedAsyncTask<Void, Void, List<TilePack>> task;
        @Nullable
        private List<TilePack> packs;
        @Nullable
        private ProgressBar progressBar;
    }
}
