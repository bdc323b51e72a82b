/*
 * Builds the top-level maps list for one device. A user-requested reload rebuilds the items: an
 * info header, the root packs that have at least one qualifying leaf on the device, then a button
 * picked from that count, then any packs whose ids boltCfg reports, under the downloading header.
 * Button clicks only check preconditions and hand a view mode and pack id to the listener, which
 * opens a TilePackMapsFragment. onCreate asks boltCfg for partition info and a tile pack sync, and
 * pull-to-refresh starts another sync.
 */
package com.ralrevio.boltcompanion.ui.maps2;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltCfgMapsProcessor;
import android.app.Activity;

import app.bolt.transfer.BoltDeviceApi.MapTilePackStatus;
import app.log.Log2;
import app.log.LogFormat;
import app.pridetec.PrideTec;
import app.pridetec.TilePack;
import app.util2.ListWrapper;
import app.util2.SafeList;

public class MainMapsFragment extends TilePackListFragment {
    @NonNull
    private static final String TAG = "BCMapsFragment_1_Main";

    @NonNull
    private final TitleItem mapsOnElementHeader = new TitleItem(R.string.MAPS_ON_ELEMNT);
    @NonNull
    private final TitleItem downloadingHeader = new TitleItem(R.string.DOWNLOADING, true);
    @NonNull
    private final TwoLineHeaderItem manualDownloadInfo = new TwoLineHeaderItem(R.string.Manually_download_delete_and_update_maps_on_your_elemnt,
                                                                               R.string.Your_ELEMNT_will_need_a_wi_fi_connection_to_download_maps);

    @NonNull
    public static MainMapsFragment newInstance(@NonNull String boltId) {
        MainMapsFragment fragment = new MainMapsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("boltId", boltId);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Searches the pack tree depth-first and returns at the first qualifying leaf. A leaf
     * qualifies when its status is 1, 3 or 4, and a missing status counts as 0. A pack with
     * sub-packs is judged only by its sub-packs, never by its own status. Example: a pack whose
     * sub-packs are A (status 0) and B (status 3) returns true when it reaches B. An empty list
     * returns false.
     */
    private static boolean hasDownloadedPack(@NonNull BoltCfgMapsProcessor boltCfg, @NonNull ListWrapper<TilePack> tilePacks) {
        final int size = tilePacks.size();

        for (int i=0; i<size; i++) {
            TilePack tilePack = tilePacks.getNonNullAt(i);

            MapTilePackStatus mapTilePackStatus = boltCfg.getTilePackStatus(tilePack.getId());
            int status = mapTilePackStatus != null ? mapTilePackStatus.getStatus() : 0;
            ListWrapper<TilePack> curSubTilePacks = tilePack.getSubPacks();

            boolean hasVersion = status == 1 ||
                                 status == 4 ||
                                 status == 3;

            final int subPacksSize = curSubTilePacks.size();

            if (subPacksSize == 0 && hasVersion) {
                return true;

            } else if (subPacksSize > 0) {
                if (hasDownloadedPack(boltCfg, curSubTilePacks)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDownloadMaps() {
        Log2.verbose(TAG, "onAddMoreMapsClicked");
        if (!isWifiDownloadPossible()) {
            Log2.info(TAG, "onAddMoreMapsClicked no wifi");
            return;
        }
        // Mode 0 with pack id 0 opens the full root pack list so more maps can be picked.
        getTilePackListener().onTilePackAction(0, 0);
    }

    @Override
    protected void onTilePackDelete(long tilePackId) {
        Log2.verbose(TAG, "onTilePackFolderClicked", tilePackId);
        // Opens mode 2 for the chosen pack, which lists its downloaded contents with update and
        // delete actions.
        getTilePackListener().onTilePackAction(2, tilePackId);
    }

    @Override
    protected void onUpdateLocalMaps() {
        Log2.verbose(TAG, "onUpdateLocalMapsClicked");
        if (!localTileUpdates) {
            Log2.error(TAG, "onUpdateLocalMapsClicked no supported");
            return;
        }
        
        if (!isWifiDownloadPossible()) {
            Log2.info(TAG, "onUpdateLocalMapsClicked no wifi");
            return;
        }
        // Mode 3 opens the list of stale local packs. The stale list itself comes from boltCfg in
        // that fragment.
        getTilePackListener().onTilePackAction(3, 0);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // MANAGE_MAPS
    //////////////////////////////////////////////////////////////////////////////////////////////

    @UiThread
    @Override
    protected void reloadItems(boolean userRequested) {
        // A reload the user did not ask for only refreshes the list state from the items already
        // built, without querying prideTec or boltCfg.
        if (!userRequested) {
            updateListState();
            return;
        }

        setRefreshingState(false);

        final PrideTec prideTec = getPrideTec();

        if (prideTec == null) {
            Log2.error(TAG, "refreshView no prideTec");
            return;
        }

        if (boltCfg == null) {
            Log2.error(TAG, "refreshView no boltCfg");
            return;
        }

        // Both dependencies are checked before this point, so a missing one leaves the previous
        // items untouched instead of showing a half-built list.
        items.clear();

        items.add(manualDownloadInfo);
        items.add(mapsOnElementHeader);

        int numDownloaded = 0;

        // The button with argument 0 appears only when local tile updates are enabled and boltCfg
        // reports at least one stale pack.
        if (localTileUpdates && boltCfg.getLocalStaleTilePacks().size() > 0) {
            items.add(new ButtonItem(0));
        }

        ListWrapper<TilePack> rootTilePacks = prideTec.getRootPacks();

        final int rootTilePacksSize = rootTilePacks.size();

        for (int i=0; i<rootTilePacksSize; i++) {
            // Each root pack is checked as a one-element list, so hasDownloadedPack walks that
            // pack's whole subtree.
            TilePack rootTilePack = rootTilePacks.getAt(i);

            // Only display items that have SOME content on this Bolt
            if (hasDownloadedPack(boltCfg, new ListWrapper<>(rootTilePack))) {
                items.add(new TilePackItem(rootTilePack));
                numDownloaded++;
            }
        }

        // Button 1 is added when at least one root pack is listed above. Button 2 is added when
        // none are.
        if (numDownloaded > 0) {
            items.add(new ButtonItem(1));
        } else {
            items.add(new ButtonItem(2));
        }

        SafeList<TilePack> currentlyDownloading = new SafeList<>();

        // Ids that do not resolve to a pack are skipped. addUnique keeps a pack from being listed
        // twice when several ids resolve to it.
        for (Long tilePackId : boltCfg.getTilePackIds()) {
            TilePack pack = getTilePack(tilePackId);
            if (pack != null) {
                currentlyDownloading.addUnique(pack);
            }
        }

        if (currentlyDownloading.isNotEmpty()) {
            items.add(downloadingHeader);
            for (TilePack pack : currentlyDownloading) {
                items.add(new TilePackItem(pack));
            }
        }

        updateListState();
    }

    @Override
    protected boolean onPullRefresh() {
        // Reads the field once so the null check and the sync call act on the same instance. The
        // returned flag tells the caller whether the sync request was sent.
        final BoltCfgMapsProcessor boltCfg = this.boltCfg;

        if (boltCfg == null) {
            Log2.error(TAG, "onPullToRefresh no boltCfg");
            return false;
        }

        final boolean sent = boltCfg.startMapTilePackSync();
        
        Log2.verboseOrError(TAG, sent, "onPullToRefresh sendStartMapTilePackSync", LogFormat.okOrFailed(sent));

        return sent;
    }

    @Nullable
    @Override
    protected Object getTitleSource() {
        return R.string.MANAGE_MAPS;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.verbose(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        final BoltCfgMapsProcessor boltCfg = this.boltCfg;
        if (boltCfg != null) {
            // The partition request and the idle-only sync are issued once per fragment creation.
            // This is the first refresh of the device state behind the list.
            boltCfg.requestMapsPartitionInfo();
            boltCfg.startMapTilePackSyncIfIdle();

        } else {
            Log2.error(TAG, "onCreate no boltCfg");
        }
    }

    @Override
    public void onResume() {
        Log2.verbose(TAG, "onResume");
        super.onResume();

        final Activity activity = getHostActivity();

        activity.setTitle(R.string.MANAGE_MAPS);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return "BCMapsFragment_1_Main";
    }

    @Override
    protected int getRefreshTimeout() {
        return 1000;
    }
}
