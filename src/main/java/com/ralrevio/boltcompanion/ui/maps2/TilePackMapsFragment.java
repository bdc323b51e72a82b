/*
 * Shows one tile pack list whose content depends on a view mode read from the fragment arguments.
 * Mode 0 lists all root packs. Mode 1 lists the sub-packs of the pack id. Mode 2 lists only those
 * sub-packs of the pack id with downloaded content, under a header with free, used and
 * update-needed byte totals. Mode 3 lists the stale local packs from boltCfg. Row clicks go to the
 * listener, which opens a new fragment. Delete-all and update-all act through confirm dialogs. A
 * reload that finds no rows pops this fragment.
 */
package com.ralrevio.boltcompanion.ui.maps2;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltCfgMapsProcessor;
import com.ralrevio.support.view.Dialogs;

import app.bolt.transfer.BoltDeviceApi.MapTilePackStatus;
import app.log.Log2;
import app.log.LogFormat;
import app.pridetec.PrideTec;
import app.pridetec.TilePack;
import app.sensor.std.BoltSensor;
import app.util2.ListWrapper;
import app.util2.LocaleUtils;
import app.util2.SafeList;

import java.util.ArrayList;
import java.util.List;

public class TilePackMapsFragment extends TilePackListFragment {

    @NonNull
    static final String TILE_PACK_TAG = "BCMapsFragment_2_TilePack";

    @NonNull
    public static TilePackMapsFragment newInstance(@NonNull String boltId, long tilePackId, int viewMode) {
        TilePackMapsFragment fragment = new TilePackMapsFragment();

        Bundle args = new Bundle();
        args.putString("boltId", boltId);
        args.putLong("tilePackId", tilePackId);
        args.putInt("viewMode", viewMode);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Walks the tree in post-order and appends to downloadedTilePacks. A leaf is added when its
     * status is 1, 3 or 4, with a missing status read as 0. A pack with sub-packs is added after
     * its qualifying descendants, and only if at least one qualifies. Example: parent P with
     * leaves A (status 1) and B (status 0) appends A, then P, and returns true. Unlike the main
     * list's check, this does not stop at the first hit.
     */
    private static boolean collectDownloadedPacks(@NonNull BoltCfgMapsProcessor boltCfg,
                                                  @NonNull ListWrapper<TilePack> tilePacks,
                                                  @NonNull List<TilePack> downloadedTilePacks) {
        boolean hasDownloadedTilePack = false;

        final int size = tilePacks.size();

        for (int i=0; i<size; i++) {
            TilePack tilePack = tilePacks.getNonNullAt(i);

            MapTilePackStatus mapTilePackStatus = boltCfg.getTilePackStatus(tilePack.getId());
            int status = mapTilePackStatus != null ? mapTilePackStatus.getStatus() : 0;
            ListWrapper<TilePack> curSubTilePacks = tilePack.getSubPacks();

            final int subPacksSize = curSubTilePacks.size();

            boolean hasVersion = status == 1 ||
                                 status == 4 ||
                                 status == 3;

            if (subPacksSize == 0) {

                if (hasVersion) {
                    downloadedTilePacks.add(tilePack);
                    hasDownloadedTilePack = true;
                }

            } else {
                if (collectDownloadedPacks(boltCfg, curSubTilePacks, downloadedTilePacks)) {
                    hasDownloadedTilePack = true;
                    downloadedTilePacks.add(tilePack);
                }
            }
        }

        return hasDownloadedTilePack;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // TilePackListFragment
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDeleteAll() {
        Log2.verbose(TILE_PACK_TAG, "onDeleteAllClicked");

        // Only mode 2 deletes. Every other mode is reported as an assertion and does nothing.
        int viewMode = getViewMode();

        switch (viewMode) {
        case 0:
        case 1:
            Log2.reportAssertion(viewMode);
            break;

        case 2:

            final PrideTec prideTec = getPrideTec();

            if (prideTec == null) {
                Log2.error(TILE_PACK_TAG, "onDeleteAllClicked no map pack");
                return;
            }

            final long tilePackId = getTilePackId();

            final TilePack parentTilePack = prideTec.getPack(tilePackId);

            if (parentTilePack == null) {
                Log2.error(TILE_PACK_TAG, "onDeleteAllClicked no parentTilePack", tilePackId);
                return;
            }

            Log2.verbose(TILE_PACK_TAG, "onDeleteAllClicked", parentTilePack);

            final Object titleSource = getTitleSource();

            // The pack id is captured before the dialog, so the delete sent on confirm targets the
            // pack shown when the button was pressed.
            Dialogs.showConfirmDialog(getHostActivity(), 0, titleSource, R.string.Delete_all_maps_q, R.string.maps_delete, R.string.Cancel,
                                      new Dialogs.ButtonCallback() {
                                          @Override
                                          protected void onPositive() {
                                              boolean sent = sendTilePackDelete(tilePackId);
                                              Log2.verboseOrError(TILE_PACK_TAG, sent, "onDeleteAllClicked sendDeleteMapTilePack", LogFormat.okOrFailed(sent));
                                              if (!sent) {
                                                  return;
                                              }

                                              // Only a sent delete reaches the listener's popFragmentByTag
                                              // with this tag. A failed send leaves the screen as
                                              // it is.
                                              getTilePackListener().popFragmentByTag(TILE_PACK_TAG);
                                          }
                                      });
            break;

        case 3:
            Log2.reportAssertion(viewMode);
            break;

        default:
            Log2.reportAssertion(viewMode);
            break;
        }
    }

    @Override
    protected void onTilePackDelete(long tilePackId) {
        Log2.verbose(TILE_PACK_TAG, "onTilePackFolderClicked", tilePackId);

        int viewMode = getViewMode();

        // Modes 0 and 1 open mode 1 for the clicked pack, so its sub-packs appear as a further
        // list. Mode 2 opens mode 2 for the clicked pack. Mode 3 rows trigger only an assertion.
        switch (viewMode) {
        case 0:
            getTilePackListener().onTilePackAction(1, tilePackId);
            break;

        case 1:
            getTilePackListener().onTilePackAction(1, tilePackId);
            break;

        case 2:
            getTilePackListener().onTilePackAction(2, tilePackId);
            break;

        case 3:
            Log2.reportAssertion(viewMode);
            break;
        }
    }

    @Override
    protected void onUpdateAll(@NonNull List<TilePack> list) {
        Log2.verbose(TILE_PACK_TAG, "onUpgradeAllClicked", list.size());

        // Without a possible wifi download the method returns before the space check or any
        // dialog.
        if (!isWifiDownloadPossible()) {
            Log2.warn(TILE_PACK_TAG, "onUpdateAllClicked no wifi");
            return;
        }

        final int tilePacksSize = list.size();

        if (tilePacksSize == 0) {
            Log2.error(TILE_PACK_TAG, "onUpdateAllClicked empty");
            // FALL THROUGH
        }

        Log2.verbose(TILE_PACK_TAG, "onUpdateAllClicked", tilePacksSize, "upgradable tile packs found");

        final Object titleSource = getTitleSource();

        // The title may be a String or a string resource id, as getTitleSource returns. It is
        // turned into text for the space check, with an empty name for null or any other type.
        final String parentName;
        if (titleSource == null) {
            parentName = "";
        } else {
            if (titleSource instanceof String) {
                parentName = (String) titleSource;
            } else if (titleSource instanceof Integer) {
                parentName = getStringRes((Integer) titleSource);
            } else {
                parentName = "";
            }
        }

        if (!hasSufficientSpaceForTilePacks(parentName, list)) {
            Log2.error(TILE_PACK_TAG, "onUpdateAllClicked in-sufficient space");
            return;
        }

        Dialogs.showConfirmDialog(getHostActivity(), 0, titleSource, R.string.Update_all_maps_q, R.string.UPDATE, R.string.Cancel, new Dialogs.ButtonCallback() {
            @Override
            protected void onPositive() {

                // boltCfg is checked when the user confirms, not when the dialog opens.
                if (boltCfg == null) {
                    Log2.error(TILE_PACK_TAG, "onUpdateAllClicked no boltCfg");
                    return;
                }

                // Downloads are requested in list order, and the first failed send stops the loop.
                // Example: with three packs where the second fails, only the first request is
                // sent, and the third is never tried.
                for (TilePack tilePack : list) {
                    boolean sent = sendTilePackDownload(tilePack);
                    if (!sent) {
                        Log2.error(TILE_PACK_TAG, "onUpgradeAllClicked sendTilePackDownload FAILED", tilePack);
                        break;
                    }
                }
            }
        });
    }

    @Override
    protected void reloadItems(boolean userRequested) {
        // Same rule as the main list: a reload not requested by the user only refreshes the list
        // state from the current items.
        if (!userRequested) {
            updateListState();
            return;
        }

        final PrideTec prideTec = getPrideTec();

        if (prideTec == null) {
            Log2.error(TILE_PACK_TAG, "refreshView no prideTec");
            return;
        }

        if (boltCfg == null) {
            Log2.error(TILE_PACK_TAG, "refreshView no boltCfg");
            return;
        }

        items.clear();

        final Long freeBytes             = boltCfg.getMapsFreeBytes();
        // A missing free-bytes value is shown as 0. The used and update-needed totals stay 0 in
        // every mode except the ones that add to them below.
        long       localAvailableBytes   = freeBytes != null ? freeBytes : 0;
        long       localUsedBytes        = 0;
        long       localNeededForUpdates = 0;

        // Check if metered or not
        BoltSensor bolt = BCSensorManager.getInstance4().getBoltByBoltId(getBoltId(), false);

        boolean networkMetered = false;

        // The metered flag depends on the device type. It is passed to getMapSize, so the byte
        // totals below can differ for the same pack.
        if (bolt != null) {
            if (TilePackListFragment.isNetworkMetered(bolt.getType())) {
                networkMetered = true;
            }
        }

        final int numItems;

        int viewMode = getViewMode();

        switch (viewMode) {
        case 0: {
            // Modes 0 and 1 pass no update list and zero used and needed bytes, so their header
            // carries only the free space.
            items.add(new UpdateDeleteHeaderItem(localAvailableBytes, null, localUsedBytes, localNeededForUpdates));

            final ListWrapper<TilePack> tilePacks = prideTec.getRootPacks();

            numItems = tilePacks.size();

            for (int i=0; i<numItems; i++) {
                final TilePack tilePack = tilePacks.getNonNullAt(i);
                items.add(new TilePackItem(tilePack));
            }

        } break;

        case 1: {
            items.add(new UpdateDeleteHeaderItem(localAvailableBytes, null, localUsedBytes, localNeededForUpdates));

            final long tilePackId = getTilePackId();

            final TilePack parentTilePack = prideTec.getPack(tilePackId);

            if (parentTilePack != null) {
                final ListWrapper<TilePack> tilePacks = parentTilePack.getSubPacks();

                numItems = tilePacks.size();

                for (int i=0; i<numItems; i++) {
                    final TilePack tilePack = tilePacks.getNonNullAt(i);
                    items.add(new TilePackItem(tilePack));
                }

            } else {
                numItems = 0;
                Log2.error(TILE_PACK_TAG, "refreshView no parentTilePack", tilePackId);
            }
        } break;

        case 2: {
            final long tilePackId = getTilePackId();

            final TilePack parentTilePack = prideTec.getPack(tilePackId);

            if (parentTilePack != null) {
                final ListWrapper<TilePack> tilePacks = parentTilePack.getSubPacks();

                final int subPacksSize = tilePacks.size();

                ArrayList<TilePack> curTilePacks = new ArrayList<>();
                // curTilePacks holds the qualifying leaves and their qualifying ancestors below
                // the parent, in post-order. The parent pack itself is never added.
                collectDownloadedPacks(boltCfg, tilePacks, curTilePacks);

                int mapVersion = prideTec.getVersion();

                ArrayList<TilePack> tilePacksNeedingUpdates = new ArrayList<>();
                for (TilePack curTilePack : curTilePacks) {
                    // Only leaves with a known status count. Used bytes prefer the size reported
                    // on disk and fall back to the map size. Example: leaf A at 200 on disk plus
                    // leaf B with no disk size and a map size of 150 gives 350.
                    if (!curTilePack.hasSubPacks()) {
                        MapTilePackStatus mapTilePackStatus = boltCfg.getTilePackStatus(curTilePack.getId());
                        if (mapTilePackStatus != null) {

                            Long sizeOnDisk = mapTilePackStatus.getSizeOnDisk();
                            localUsedBytes += sizeOnDisk != null ? sizeOnDisk : curTilePack.getMapSize(networkMetered);
                            if (isUpdateAvailable(mapTilePackStatus, mapVersion)) {
                                tilePacksNeedingUpdates.add(curTilePack);
                            }
                        }
                    }
                }
                // The update-needed total sums the map size of each leaf that needs an update, not
                // the size already on disk.
                for (TilePack tilePackNeedingUpdate : tilePacksNeedingUpdates) {
                    if (!tilePackNeedingUpdate.hasSubPacks()) {
                        localNeededForUpdates += tilePackNeedingUpdate.getMapSize(networkMetered);
                    }
                }

                items.add(new UpdateDeleteHeaderItem(localAvailableBytes, tilePacksNeedingUpdates, localUsedBytes, localNeededForUpdates));

                int addedItems = 0;
                // Rows keep the parent's sub-pack order. A direct sub-pack is listed only if
                // collectDownloadedPacks added it, which happens for a qualifying leaf or a pack
                // with a qualifying descendant.
                for (int i=0; i<subPacksSize; i++) {
                    final TilePack tilePack = tilePacks.getNonNullAt(i);
                    if (curTilePacks.contains(tilePack)) {
                        items.add(new TilePackItem(tilePack));
                        addedItems++;
                    }
                }
                numItems = addedItems;

            } else {
                numItems = 0;
                Log2.error(TILE_PACK_TAG, "refreshView no parentTilePack", tilePackId);
            }

        } break;

        case 3: {
            // The needed bytes are the sum of every stale pack's map size. The same stale list is
            // passed to the header and shown as rows.
            List<TilePack> staleTilePacks = boltCfg.getLocalStaleTilePacks();
            for (TilePack staleTilePack : staleTilePacks) {
                localNeededForUpdates += staleTilePack.getMapSize(networkMetered);
            }
            SafeList<TilePack> tilePacks = new SafeList<>(staleTilePacks);

            items.add(new UpdateDeleteHeaderItem(localAvailableBytes, tilePacks, localUsedBytes, localNeededForUpdates));

            numItems = staleTilePacks.size();

            for (TilePack staleTilePack : staleTilePacks) {
                items.add(new TilePackItem(staleTilePack));
            }
        } break;

        default:
            numItems = 0;
            break;
        }

        // An empty result, including an unknown mode, is reported through the listener's popFragmentByTag
        // with this tag.
        if (numItems == 0) {
            Log2.warn(TILE_PACK_TAG, "refreshView no items, pop");
            getTilePackListener().popFragmentByTag(TILE_PACK_TAG);
        }

        updateListState();
    }

    protected long getTilePackId() {
        // A missing key reads as 0 from the Bundle, so arguments without an id or mode fall back
        // to pack id 0 and mode 0.
        final Bundle args = getArgumentsOrNew();
        return args.getLong("tilePackId");
    }

    protected int getViewMode() {
        final Bundle args = getArgumentsOrNew();
        return args.getInt("viewMode");
    }

    @Nullable
    @Override
    protected Object getTitleSource() {
        // Every title is upper-cased in the default locale. "ERR" is returned when prideTec, the
        // parent pack or a known mode is missing, so callers always get a non-empty string.
        final int viewMode = getViewMode();

        switch (viewMode) {
        case 0:
            return getStringRes(R.string.Download_maps).toUpperCase(LocaleUtils.getDefaultLocale());

        case 1:
        case 2:
            final PrideTec prideTec = getPrideTec();

            if (prideTec == null) {
                Log2.error(TILE_PACK_TAG, "getAppBarTitle no prideTec");
                return "ERR";
            }

            final long tilePackId = getTilePackId();

            final TilePack parentTilePack = prideTec.getPack(tilePackId);

            if (parentTilePack == null) {
                Log2.error(TILE_PACK_TAG, "getAppBarTitle no parentTilePack", tilePackId);
                return "ERR";
            }

            final String appBarTitle = parentTilePack.getDisplayName(getHostActivity()).toUpperCase(LocaleUtils.getDefaultLocale());
            return appBarTitle;

        case 3:
            return getStringRes(R.string.Update_local_maps).toUpperCase(LocaleUtils.getDefaultLocale());

        default:
            Log2.reportAssertion(viewMode);
            return "ERR";
        }
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return "BCMapsFragment_2_TilePack";
    }
}
