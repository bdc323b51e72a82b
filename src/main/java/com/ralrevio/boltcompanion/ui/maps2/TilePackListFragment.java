/*
 * Shows the map tile packs of one device, the one whose id getBoltId returns, as a recycler list
 * whose rows are the Item objects in the shared items list. Subclasses rebuild that list in
 * reloadItems, and the adapter hooks map each item's view type to a holder that binds it. onCreate
 * looks up the device, its maps processor and the local-update feature flag. onStart attaches two
 * broadcast listeners and onStop detaches them, and each relevant callback for this device calls
 * reloadItems. Tapping a pack row opens a menu whose choices run sendTilePackDownload or
 * sendTilePackDelete; these show a busy overlay, and the next tile pack status callback hides it.
 */
package com.ralrevio.boltcompanion.ui.maps2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.UiThread;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.maps.PrideTecManager.PrideTecBroadcasts;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltCfgMapsProcessor;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltArgsFragment;
import com.ralrevio.boltcompanion.ui.BoltDialogs;
import com.ralrevio.support.ui.common.UIItemHeaderProgress;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.Dialogs.ChoiceCallback;
import com.ralrevio.support.view.Dialogs.DialogItem;
import com.ralrevio.support.view.StdRecyclerView;

import app.sensor.std.BoltSensor;
import app.log.Log2;
import app.log.LogFormat;
import app.util2.SafeList;
import app.bolt.transfer.BoltDeviceApi.MapTilePackStatus;
import app.bolt.transfer.BoltDeviceApi.MapTileState;
import app.bolt.transfer.BoltDeviceApi.SyncStatus;
import app.pridetec.PrideTec;
import app.pridetec.TilePack;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public abstract class TilePackListFragment extends BoltArgsFragment {

    /**
     * Row view type constants returned by Item.getViewType and switched on in createViewHolder;
     * the tile pack row (4) and the update/delete header (6) use bare numbers instead of constants
     * here.
     */
    static class ItemTypes {
        /**
         * ItemType has no members and only source retention, so it marks getViewType's return
         * value without changing the compiled code.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ItemType {
        }

        static final int TYPE_TWO_LINE_HEADER = 0;
        static final int TYPE_TITLE = 1;
        static final int TYPE_BUTTON = 2;
    }

    /**
     * A host activity may implement this; getTilePackListener hands it out when it does and a
     * do-nothing listener otherwise.
     */
    public interface TilePackListener {
        void onTilePackAction(int tilePackAction, long tilePackId);

        void popFragmentByTag(@NonNull String tag);
    }

    /**
     * Set once in onCreate from BCSensorManager; it stays null when no device matches getBoltId,
     * and TilePackViewHolder.bind then leaves rows unbound.
     */
    @Nullable
    protected BoltDevice boltDevice;

    /**
     * The device's maps processor, fetched in onCreate only when the device was found; while null,
     * the send, size and status helpers log and return false, 0 or null.
     */
    @Nullable
    protected BoltCfgMapsProcessor boltCfg;

    /**
     * Backing list for the recycler: position n in getItemCount, getItemViewType and
     * bindViewHolder is index n here, so subclasses must rebuild it inside reloadItems.
     */
    @NonNull
    protected final SafeList<Item> items = new SafeList<>();

    /**
     * True when the device reports feature 16 as supported, as read in onCreate; isUpdateAvailable
     * returns false whenever this is false.
     */
    protected boolean localTileUpdates;

    /**
     * Builds the menu from the pack status, giving each choice an Integer tag that the callback
     * reads back, so the action depends on the tag rather than on the row position. Example:
     * status 1 with an update gives [Upgrade tag 3, Delete tag 1]; picking row 1 reads tag 1 and
     * deletes. A status not listed in the switch, such as 100, adds no choices.
     */
    protected void showTilePackMenu(@NonNull final TilePack tilePack, int status, boolean updateAvailable) {
        Log2.v(getLogTag(), "onTilePackClicked", tilePack);

        final Activity activity = getHostActivity();
        final String title = tilePack.getDisplayName(activity);
        // This local list shadows the items field; the dialog callback indexes into this menu
        // list, not into the recycler rows.
        final List<DialogItem> items = new ArrayList<>();
        // Dialog item tags: 0 download, 1 delete, 2 cancel, 3 upgrade
        switch (status) {
            case 0:
            case 2:
                items.add(new DialogItem(R.drawable.ic_cloud_download_blue, R.string.Download, 0));
                break;
            case 1:
                if (updateAvailable) {
                    items.add(new DialogItem(R.drawable.ic_cloud_download_blue, R.string.Upgrade, 3));
                }
                items.add(new DialogItem(R.drawable.ic_trash, R.string.Delete, 1));
                break;
            case 3:
            case 4:
            case 5:
                items.add(new DialogItem(R.drawable.ic_trash, R.string.Cancel, 2));
                break;
        }

        Dialogs.showListDialog(activity, 0, title, items, new ChoiceCallback() {
            @Override
            public void onItemSelected(int selected) {
                final DialogItem dialogItem = items.get(selected);
                // The tags were stored as autoboxed ints, so this cast unboxes them back into the
                // action codes listed above the switch.
                final int action = (Integer) dialogItem.getTag();
                switch (action) {
                    case 0:
                    case 3:
                        // Upgrade reuses the download path; no separate upgrade request exists
                        // here.
                        sendTilePackDownload(tilePack);
                        break;
                    case 1:
                    case 2:
                        // Cancelling a queued or running download goes through the same delete
                        // request as deleting a saved pack.
                        sendTilePackDelete(tilePack.getId());
                        break;
                }
            }
        });
    }

    /**
     * Reached from the button of type 0; the base version raises an assertion failure, so any
     * subclass that adds that button must override it.
     */
    protected void onUpdateLocalMaps() {
        Log2.assertFail("forgot to override");
    }

    /**
     * Reached from button types 1 and 2; the default does nothing.
     */
    protected void onDownloadMaps() {
    }

    /**
     * Receives the header item's pack list when "update all" is tapped; the base version raises an
     * assertion failure.
     */
    protected void onUpdateAll(@NonNull List<TilePack> tilePacks) {
        Log2.assertFail("forgot to override");
    }

    /**
     * Reached from the header's "delete all" view; the default does nothing.
     */
    protected void onDeleteAll() {
    }

    /**
     * Called when a row whose pack has sub-packs is tapped, instead of opening the per-pack menu.
     */
    protected abstract void onTilePackDelete(long tilePackId);

    /**
     * Returns what isTilePackAvailable reports for the id. Only a true result shows the busy
     * overlay with 5000 passed as its argument, and the next tile pack status for this device
     * hides it in mapSyncReceiver.
     */
    protected boolean sendTilePackDelete(long tilePackId) {
        if (boltCfg == null) {
            Log2.e(getLogTag(), "sendTilePackDelete no boltCfg");
            return false;
        }

        final boolean sent = boltCfg.isTilePackAvailable(tilePackId);

        Log2.v(getLogTag(), sent, "sendTilePackDelete sendDeleteMapTilePack", tilePackId, LogFormat.okOrFailed(sent));

        if (sent) {
            showBusyOverlay(5000);
        }

        return sent;
    }

    /**
     * Runs its checks in a fixed order: Wi-Fi, then space, then the processor. The first two can
     * each open a dialog, so this order decides which problem the user is told about first. Only
     * when all pass does it ask isTilePackSyncing and, on true, show the busy overlay.
     */
    protected boolean sendTilePackDownload(@NonNull TilePack tilePack) {
        if (!isWifiDownloadPossible()) {
            Log2.v(getLogTag(), "sendTilePackDownload no wifi");
            return false;
        }
        if (!hasSufficientSpaceForTilePack(tilePack)) {
            Log2.v(getLogTag(), "sendTilePackDownload no space");
            return false;
        }
        if (boltCfg == null) {
            Log2.e(getLogTag(), "sendTilePackDownload no boltCfg");
            return false;
        }

        final long tilePackId = tilePack.getId();
        final boolean sent = boltCfg.isTilePackSyncing(tilePackId);

        Log2.v(getLogTag(), sent, "sendTilePackDownload sendDownloadMapTilePack", tilePack, LogFormat.okOrFailed(sent));

        if (sent) {
            showBusyOverlay(5000);
        }
        return sent;
    }

    @NonNull
    private final BoltCfgMapsProcessor.MapSyncReceiver mapSyncReceiver = new BoltCfgMapsProcessor.MapSyncReceiver() {

        @Override
        protected void onMapSyncStateChanged(@NonNull String sensorId, int syncSt) {
            if (!sensorId.equals(getBoltId())) {
                return;
            }

            Log2.v(getLogTag(), "<< BCProcessorBoltCfg onMapTileSyncStateChanged", SyncStatus.statusToString(syncSt));
            reloadItems(true);
        }

        @Override
        protected void onTilePackStatus(@NonNull String sensorId, long tilePackId, @Nullable Integer previous, int current) {
            if (!sensorId.equals(getBoltId())) {
                return;
            }

            // Any status event for this device hides the overlay, whether or not it is a reply to
            // the request that showed it.
            hideBusyOverlay();

            final String previousStr = previous != null ? MapTileState.stateToString(previous) : "null";
            final String currentStr = MapTileState.stateToString(current);
            Log2.v(getLogTag(), "<< BCProcessorBoltCfg onMapTilePackStatus", tilePackId, previousStr, currentStr);

            // previous is unboxed here, so the states are compared as numbers. Example: previous 3
            // and current 3 give reloadItems(false); previous null and current 0 give true.
            final boolean changed = (previous == null || (previous != current));

            reloadItems(changed);
        }

        @Override
        protected void onLocalTileUpdateAvailable(@NonNull String sensorId) {
            if (!sensorId.equals(getBoltId())) {
                return;
            }

            Log2.v(getLogTag(), "<< BCProcessorBoltCfg onLocalTileUpdateAvailable");
            reloadItems(true);
        }

        @Override
        protected void onLocalTileUpdateComplete(@NonNull String sensorId) {
            if (!sensorId.equals(getBoltId())) {
                return;
            }

            Log2.v(getLogTag(), "<< BCProcessorBoltCfg onLocalTileUpdateComplete");
            reloadItems(true);
        }
    };

    @NonNull
    private final PrideTecBroadcasts prideTecListener = new PrideTecBroadcasts() {

        @Override
        protected void onPrideTecLoaded(int version) {
            Log2.v(getLogTag(), "<< BCPrideTecManager onMapMapLoaded", version);
            reloadItems(true);
        }

        @Override
        protected void onPrideTecDeleted(int version) {
            Log2.v(getLogTag(), "<< BCPrideTecManager onPrideTecDeleted", version);
        }
    };


    /**
     * Null when there is no processor; both space checks treat null as unknown and refuse the
     * download.
     */
    @Nullable
    protected Long getFreeMapSpaceBytes() {
        return boltCfg != null ? boltCfg.getMapsFreeBytes() : null;
    }

    /**
     * Returns the device's settings object typed as PrideTec, or null while boltDevice is null.
     */
    @Nullable
    protected PrideTec getPrideTec() {
        return boltDevice == null ? null : boltDevice.getBoltSettings();
    }

    /**
     * Never returns null: it falls back to a new no-op listener on each call, so calls on the
     * result have no effect unless the activity implements the interface.
     */
    @NonNull
    protected TilePackListener getTilePackListener() {
        final Activity activity = getLiveActivity();
        if (activity instanceof TilePackListener) {
            return (TilePackListener) activity;
        } else {
            return new TilePackListener() {

                @Override
                public void popFragmentByTag(@NonNull String tag) {
                }

                @Override
                public void onTilePackAction(int tilePackAction, long tilePackId) {
                }
            };
        }
    }

    /**
     * Looks the device up again through BCSensorManager with false as the flag instead of using
     * the boltDevice field, and returns null with an error log when the device or its PrideTec is
     * missing.
     */
    @Nullable
    protected TilePack getTilePack(long tilePackId) {
        final BoltDevice boltDevice = BCSensorManager.getInstance().getBoltByBoltId(getBoltId(), false);
        if (boltDevice == null) {
            Log2.e(getLogTag(), "getTilePack no bolt");
            return null;
        }

        final PrideTec prideTec = boltDevice.getBoltSettings();
        if (prideTec == null) {
            Log2.e(getLogTag(), "getTilePack no map pack");
            return null;
        }

        return prideTec.getPack(tilePackId);
    }

    /**
     * Extra space a download would take: the pack's size for the current network type, minus that
     * same size when the status reports a known size on disk and isSaved, so the result is either
     * the full size or 0. Example: a 120 MB pack that is saved gives 0, and an unsaved one gives
     * 120 MB. It returns 0 when there is no processor.
     */
    protected long getTilePackDownloadImpactBytes(@NonNull TilePack tilePack) {
        if (boltCfg == null) {
            Log2.e(getLogTag(), "getTilePackDownloadImpactBytes mBoltCfgMaps null", tilePack);
            return 0;
        }

        final BoltSensor boltSensor = BCSensorManager.getInstance().getBoltByBoltId(getBoltId(), false);
        final MapTilePackStatus tilePackStatus = boltCfg.getTilePackStatus(tilePack.getId());

        // Counts as metered only when the sensor is found and its type passes isNetworkMetered; a
        // missing sensor uses the unmetered size.
        final boolean networkMetered = (boltSensor != null) && isNetworkMetered(boltSensor.getType());
        final long tilePackSizeBytes = tilePack.getMapSize(networkMetered);
        // A pack already fully on the device costs no extra space
        final long tilePackDownloadedSizeBytes = (tilePackStatus != null && tilePackStatus.getSizeOnDisk() != null
                && tilePackStatus.isSaved()) ? tilePackSizeBytes : 0;
        final long tilePackDownloadImpactBytes = tilePackSizeBytes - tilePackDownloadedSizeBytes;
        return tilePackDownloadImpactBytes;
    }

    /**
     * Sync state 1 is the only value treated as active; title rows show their progress indicator
     * from this at bind time.
     */
    protected boolean isTileSyncActive() {
        return boltCfg != null && boltCfg.getMapSyncState() == 1;
    }

    /**
     * The comparison is strict, so an impact equal to the free space fails. Example: free 500 and
     * impact 500 show the Insufficient Space dialog. Unknown free space also returns false, but
     * with only a log and no dialog.
     */
    protected boolean hasSufficientSpaceForTilePack(@NonNull TilePack tilePack) {
        final Long freeMapSpaceBytes = getFreeMapSpaceBytes();
        if (freeMapSpaceBytes == null) {
            Log2.e(getLogTag(), "isSufficientSpace free space unknown", tilePack);
            return false;
        }

        final long tilePackDownloadImpactBytes = getTilePackDownloadImpactBytes(tilePack);
        if (tilePackDownloadImpactBytes < freeMapSpaceBytes) {
            return true;
        }

        Log2.e(getLogTag(), "isSufficientSpace tilePackSizeBytes=" + tilePackDownloadImpactBytes, "freeMapSpaceBytes=" + freeMapSpaceBytes);

        final String tilePackSizeStr = LogFormat.formatBytes(tilePackDownloadImpactBytes, "");
        final String tilePackDetails = tilePack.getDisplayName(getHostActivity()) + " (" + tilePackSizeStr + ")";
        Dialogs.showOkDialog(getHostActivity(), 0, R.string.Insufficient_Space, tilePackDetails);
        return false;
    }

    /**
     * Adds up the per-pack impacts and applies the same strict comparison once to the total. An
     * empty list sums to 0, which passes unless free space is 0; then 0 < 0 fails and the dialog
     * is shown with the country name.
     */
    protected boolean hasSufficientSpaceForTilePacks(@NonNull String countryDisplayName, @NonNull List<TilePack> tilePacks) {
        final Long freeMapSpaceBytes = getFreeMapSpaceBytes();
        if (freeMapSpaceBytes == null) {
            Log2.e(getLogTag(), "isSufficientSpace free space unknown");
            return false;
        }

        long tilePackSizeBytes = 0;
        for (TilePack tilePack : tilePacks) {
            tilePackSizeBytes += getTilePackDownloadImpactBytes(tilePack);
        }
        if (tilePackSizeBytes < freeMapSpaceBytes) {
            return true;
        }

        Log2.e(getLogTag(), "isSufficientSpace tilePackSizeBytes=" + tilePackSizeBytes, "freeMapSpaceBytes=" + freeMapSpaceBytes);

        final String tilePackSizeStr = LogFormat.formatBytes(tilePackSizeBytes, "");
        final String countryDetails = countryDisplayName + " (" + tilePackSizeStr + ")";
        Dialogs.showOkDialog(getHostActivity(), 0, R.string.Insufficient_Space, countryDetails);
        return false;
    }

    /**
     * All three must hold: the local-update feature, status 1, and a device pack version below the
     * PrideTec version. Example: pack version 7 against PrideTec 9 gives true, and 9 against 9
     * gives false.
     */
    protected boolean isUpdateAvailable(@NonNull MapTilePackStatus tilePackStatus, int prideTecVersion) {
        return localTileUpdates && (tilePackStatus.getStatus() == 1) && (tilePackStatus.getVersion() < prideTecVersion);
    }

    /**
     * Looks the device up with true as the flag; the Wi-Fi-required dialog appears only when a
     * device is found and isWifiUsable is false, while a missing device just logs.
     */
    protected boolean isWifiDownloadPossible() {
        final BoltDevice boltDevice = BCSensorManager.getInstance().getBoltByBoltId(getBoltId(), true);
        if (boltDevice == null) {
            Log2.e(getLogTag(), "isWifiPossible no bolt");
            return false;
        }

        if (!boltDevice.isWifiUsable()) {
            Log2.v(getLogTag(), "isWifiPossible wifi not possible");
            BoltDialogs.showWifiRequired(getHostActivity(), boltDevice);
            return false;
        }

        return true;
    }

    /**
     * Subclasses rebuild items here; callbacks pass true except onTilePackStatus, which passes
     * false when the pack's state did not change.
     */
    @UiThread
    protected abstract void reloadItems(boolean force);

    //////////////////////////////////////////////////////////////////////////////////////////
    // FRAGMENT CYCLE
    //////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    protected String freeSpaceText = "";

    /**
     * Loads the free-space template before any UpdateDeleteHeaderItem is built, since that
     * constructor reads freeSpaceText. Without a device, boltCfg stays null and localTileUpdates
     * stays false.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, and that method sets the title and runs the
        // first reloadItems.
        setHasOptionsMenu(true);

        this.freeSpaceText = getStringRes(R.string.ELEMNT_has_X_free_space_for_maps);

        final BCSensorManager bcSensorManager = BCSensorManager.getInstance();
        boltDevice = bcSensorManager.getBoltByBoltId(getBoltId(), true);
        if (boltDevice != null) {
            boltCfg = boltDevice.getProcessor(BoltCfgMapsProcessor.class);
            localTileUpdates = boltDevice.isFeatureSupported(16);
        }
    }

    /**
     * The first population of the list happens here, so rows appear once the options menu is
     * created. A null title source leaves the activity title as it was.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log2.v(getLogTag(), "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);

        final Object titleSrc = getTitleSource();
        if (titleSrc != null) {
            final Activity activity = getHostActivity();
            final CharSequence title = LogFormat.toCharSequence(activity, titleSrc);
            activity.setTitle(title);
        }

        reloadItems(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Listeners attach here and detach in onStop, so broadcasts reach this fragment only while it
     * is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        final Activity activity = getHostActivity();

        prideTecListener.attach(activity);
        mapSyncReceiver.attach(activity);
    }

    /**
     * Casts to ItemViewHolder, so the holder made in createViewHolder for this item's view type
     * must subclass it.
     */
    @Override
    protected final void bindViewHolder(@NonNull StdRecyclerView.ItemHolder itemHolder, int position) {
        final Item item = items.get(position);

        final ItemViewHolder holder = (ItemViewHolder) itemHolder;
        holder.bind(item);
    }

    @Override
    protected final int getItemCount() {
        return items.size();
    }

    /**
     * A null entry in items is given the two-line header type.
     */
    @Override
    protected final int getItemViewType(int position) {
        final Item item = items.get(position);
        return item != null ? item.getViewType() : ItemTypes.TYPE_TWO_LINE_HEADER;
    }

    /**
     * Maps each view type to a layout and holder: 0, 1 and 2 from ItemTypes, 4 for tile pack rows
     * and 6 for the update/delete header. Any other type is logged and gets a holder around an
     * empty View.
     */
    @Override
    @NonNull
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup viewGroup, int viewType) {
        Log2.v(getLogTag(), "onItemCreate", viewType);
        final LayoutInflater inflater = LayoutInflater.from(context);
        View view = null;
        switch (viewType) {
            case ItemTypes.TYPE_TWO_LINE_HEADER:
                view = inflater.inflate(R.layout.ui_header_2line, viewGroup, false);
                return new TwoLineViewHolder(view);
            case ItemTypes.TYPE_TITLE:
                view = inflater.inflate(R.layout.bc_maps_fragment_item_title, viewGroup, false);
                return new TitleViewHolder(view);
            case ItemTypes.TYPE_BUTTON:
                view = inflater.inflate(R.layout.bc_maps_fragment_item_button, viewGroup, false);
                return new ButtonViewHolder(view);
            case 4:
                view = inflater.inflate(R.layout.bc_maps_fragment_item_tile_pack, viewGroup, false);
                return new TilePackViewHolder(view);
            case 6:
                view = inflater.inflate(R.layout.bc_maps_fragment_item_update_delete_header, viewGroup, false);
                return new HeaderUpdateDeleteViewHolder(view);
        }
        Log2.unexpected(viewType);
        return new StdRecyclerView.ItemHolder(new View(context), null);
    }

    @Override
    public void onStop() {
        super.onStop();

        prideTecListener.detach();
        mapSyncReceiver.detach();
    }

    /**
     * Turned into text by LogFormat.toCharSequence in onCreateOptionsMenu; null keeps the current
     * activity title.
     */
    @Nullable
    protected abstract Object getTitleSource();

    //////////////////////////////////////////////////////////////////////////////////////////
    // SectionHeader
    //////////////////////////////////////////////////////////////////////////////////////////

    protected class TwoLineHeaderItem extends Item {
        /**
         * Both sources are converted with LogFormat.toCharSequence when the row is bound, not when
         * the item is built.
         */
        @NonNull
        final Object line1Source;
        @NonNull
        final Object line2Source;

        public TwoLineHeaderItem(@NonNull Object line1Source, @NonNull Object line2Source) {
            this.line1Source = line1Source;
            this.line2Source = line2Source;
        }

        @Override
        int getViewType() {
            return ItemTypes.TYPE_TWO_LINE_HEADER;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // TitleItem
    //////////////////////////////////////////////////////////////////////////////////////////

    protected class TitleItem extends Item {
        /**
         * String resource for the header title; showSpacer decides whether the spacer layout is
         * visible or gone.
         */
        final int titleResId;
        final boolean showSpacer;

        TitleItem(@StringRes int titleResId) {
            this.titleResId = titleResId;
            this.showSpacer = false;
        }

        TitleItem(@StringRes int titleResId, boolean showSpacer) {
            this.titleResId = titleResId;
            this.showSpacer = showSpacer;
        }

        @Override
        int getViewType() {
            return ItemTypes.TYPE_TITLE;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // ButtonItem
    //////////////////////////////////////////////////////////////////////////////////////////

    protected class ButtonItem extends Item {
        final int buttonType;

        /**
         * Stores the button type that ButtonViewHolder switches on: 0, 1 or 2.
         */
        ButtonItem(int ButtonType) {
            this.buttonType = ButtonType;
        }

        @Override
        int getViewType() {
            return ItemTypes.TYPE_BUTTON;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // ItemViewHolder
    //////////////////////////////////////////////////////////////////////////////////////////

    public abstract class ItemViewHolder extends StdRecyclerView.ItemHolder {

        /**
         * Passes null as the second ItemHolder argument; holders that react to taps set their own
         * listeners on their views.
         */
        public ItemViewHolder(@NonNull View v) {
            super(v, null);
        }

        protected abstract void bind(@NonNull Item item);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // TwoLineViewHolder
    //////////////////////////////////////////////////////////////////////////////////////////

    protected class TwoLineViewHolder extends ItemViewHolder {

        final TextView line1View;
        final TextView line2View;

        TwoLineViewHolder(@NonNull View v) {
            super(v);
            this.line1View = v.findViewById(R.id.ui_h2l_line1);
            this.line2View = v.findViewById(R.id.ui_h2l_line2);
        }

        @Override
        protected void bind(@NonNull Item item) {
            // Safe only because createViewHolder makes this holder for type 0, which
            // TwoLineHeaderItem returns.
            final TwoLineHeaderItem twoLineHeaderItem = (TwoLineHeaderItem) item;

            final Activity activity = getHostActivity();
            line1View.setText(LogFormat.toCharSequence(activity, twoLineHeaderItem.line1Source));
            line2View.setText(LogFormat.toCharSequence(activity, twoLineHeaderItem.line2Source));
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // TitleViewHolder
    //////////////////////////////////////////////////////////////////////////////////////////

    protected class TitleViewHolder extends ItemViewHolder {

        final UIItemHeaderProgress progressHeader;
        final LinearLayout spacer;

        TitleViewHolder(@NonNull View v) {
            super(v);
            this.spacer = v.findViewById(R.id.bc_mfit_spacer);
            this.progressHeader = v.findViewById(R.id.bc_mfit_progress_header);
        }

        @Override
        protected void bind(@NonNull Item item) {
            final TitleItem titleItem = (TitleItem) item;
            progressHeader.setTitleText(titleItem.titleResId, false);
            progressHeader.setProgressVisible(isTileSyncActive());
            if (titleItem.showSpacer) {
                spacer.setVisibility(View.VISIBLE);
            } else {
                spacer.setVisibility(View.GONE);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // ButtonViewHolder
    //////////////////////////////////////////////////////////////////////////////////////////

    protected class ButtonViewHolder extends ItemViewHolder implements View.OnClickListener {

        final Button actionButton;
        final TextView messageView;

        /**
         * Recorded at bind time so onClick knows which action to run, because a recycled holder
         * can show a different button type later.
         */
        int currentType;

        ButtonViewHolder(@NonNull View v) {
            super(v);
            this.actionButton = v.findViewById(R.id.bc_mfib_button);
            this.messageView = v.findViewById(R.id.bc_mfib_text);
            actionButton.setOnClickListener(this);
        }

        @Override
        protected void bind(@NonNull Item item) {
            final ButtonItem buttonItem = (ButtonItem) item;
            currentType = buttonItem.buttonType;

            // Button types: 0 update local maps, 1 download more maps, 2 download maps
            switch (currentType) {
                case 0:
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText(R.string.Updates_available_for_some_local_maps);
                    actionButton.setText(R.string.Update_local_maps);
                    break;
                case 1:
                    messageView.setVisibility(View.GONE);
                    actionButton.setText(R.string.Download_more_maps);
                    break;
                case 2:
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText(R.string.There_are_no_maps_on_your_ELEMNT_Download_some_now);
                    actionButton.setText(R.string.Download_maps);
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            // Types 1 and 2 share the download action; a type outside 0 to 2 does nothing on
            // click.
            switch (currentType) {
                case 0:
                    onUpdateLocalMaps();
                    break;
                case 1:
                case 2:
                    onDownloadMaps();
                    break;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // TilePackViewHolder + Item
    //////////////////////////////////////////////////////////////////////////////////////////

    public class TilePackItem extends Item {

        @NonNull
        final TilePack tilePack;

        public TilePackItem(@NonNull TilePack tilePack) {
            this.tilePack = tilePack;
        }

        @NonNull
        public String getName() {
            final Activity activity = getHostActivity();
            return tilePack.getDisplayName(activity);
        }

        public long getPackId() {
            return tilePack.getId();
        }

        @Override
        int getViewType() {
            return 4;
        }
    }

    /**
     * bind copies the pack, its id, status and update flag into fields, and both click listeners
     * read those fields when tapped, so a tap always acts on the row most recently bound to this
     * holder.
     */
    protected class TilePackViewHolder extends ItemViewHolder {

        final TextView line1View;
        final TextView line2View;
        final ProgressBar progressBar;
        final View spinView;
        final View launchView;

        /**
         * Calls the subclass's onTilePackDelete with the bound id; bind installs it only for packs
         * that have sub-packs.
         */
        @NonNull
        final View.OnClickListener downloadOrDeleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOwner().onTilePackDelete(tilePackId);
            }
        };

        /**
         * Opens showTilePackMenu with the status and update flag captured in the last bind.
         */
        @NonNull
        final View.OnClickListener actionListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOwner().showTilePackMenu(tilePack, status, updateAvailable);
            }
        };

        /**
         * Names the enclosing fragment explicitly so the calls below reach fragment members.
         */
        final TilePackListFragment getOwner() {
            return TilePackListFragment.this;
        }

        /**
         * Reset on each successful bind; they keep their old values when bind returns early.
         */
        TilePack tilePack;
        long tilePackId;
        int status;
        boolean updateAvailable;

        TilePackViewHolder(@NonNull View v) {
            super(v);
            this.line1View = v.findViewById(R.id.bc_mfitp_line1);
            this.line2View = v.findViewById(R.id.bc_mfitp_line2);
            this.progressBar = v.findViewById(R.id.bc_mfitp_progress);
            this.spinView = v.findViewById(R.id.bc_mfitp_spin);
            this.launchView = v.findViewById(R.id.bc_mfitp_launch);
            // The selector background gives visual feedback on the row taps handled by the
            // listeners set in bind.
            v.setBackgroundResource(R.drawable.uiitem_selector);
        }

        @Override
        protected void bind(@NonNull Item item) {
            // Each early return here leaves the row's text, progress and click listener as they
            // were.
            if (getOwner().boltCfg == null) {
                Log2.e(getOwner().getLogTag(), "refreshView no boltCfgMaps");
                return;
            }
            // This is the fragment's field, not a fresh lookup like the one in getTilePack.
            if (boltDevice == null) {
                Log2.e(getOwner().getLogTag(), "refreshView no bolt");
                return;
            }
            final PrideTec prideTec = boltDevice.getBoltSettings();
            if (prideTec == null) {
                Log2.e(getOwner().getLogTag(), "refreshView no map pack");
                return;
            }

            final TilePackItem tilePackItem = (TilePackItem) item;
            tilePack = tilePackItem.tilePack;
            tilePackId = tilePack.getId();
            final MapTilePackStatus tilePackStatus = getOwner().boltCfg.getTilePackStatus(tilePackId);

            // Without a status entry the row is drawn as status 0 with no progress and no update.
            int progress = 0;
            status = 0;
            updateAvailable = false;

            if (tilePackStatus != null) {
                status = tilePackStatus.getStatus();
                progress = tilePackStatus.getProgress();
                final int prideTecVersion = prideTec.getVersion();
                updateAvailable = getOwner().isUpdateAvailable(tilePackStatus, prideTecVersion);
            }

            final BCSensorManager bcSensorManager = BCSensorManager.getInstance();
            final BoltSensor boltSensor = bcSensorManager.getBoltByBoltId(getOwner().getBoltId(), false);
            final boolean networkMetered = (boltSensor != null) && isNetworkMetered(boltSensor.getType());
            String prideTecStr = "";
            // Packs with sub-packs show no key; other packs show the combined key on metered
            // connections and the map key otherwise.
            if (!tilePack.hasSubPacks()) {
                prideTecStr = networkMetered ? tilePack.getCombinedKey("") : tilePack.getMapKey("");
            }

            line1View.setText(tilePack.getDisplayName(getOwner().getHostActivity()));

            Log2.v(getOwner().getLogTag(), "refreshView", tilePack, status);

            // Status codes: 0 not downloaded, 1 downloaded, 2 failed, 3 downloading,
            // 4/5 queued, 100 download requested, 101 delete requested
            switch (status) {

                // Downloading: line two is hidden when the key is empty, and the spinner replaces
                // the launch icon.
                case 3: {
                    setTextOrHide(line2View, prideTecStr);
                    // The bar is indeterminate at the ends of the range. Example: progress 0 or
                    // 100 spins, while 42 shows 42.
                    final boolean indeterminate = (progress <= 0) || (progress >= 100);
                    progressBar.setIndeterminate(indeterminate);
                    progressBar.setProgress(progress);
                    progressBar.setVisibility(View.VISIBLE);
                    spinView.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the icon's space, so the row layout does
                    // not shift between states.
                    launchView.setVisibility(View.INVISIBLE);
                    break;
                }

                // Line two here is never empty, because " - " and the label are always added; a
                // pack with sub-packs shows " - FAILED".
                case 2: {
                    final String failed = getOwner().getStringRes(R.string.FAILED);
                    final String line2Str = prideTecStr + " - " + failed;
                    setTextOrHide(line2View, line2Str);
                    progressBar.setVisibility(View.GONE);
                    spinView.setVisibility(View.INVISIBLE);
                    launchView.setVisibility(View.VISIBLE);
                    break;
                }

                // Status 1 always shows either the update or the up-to-date label, and
                // isUpdateAvailable decides which.
                case 1: {
                    if (updateAvailable) {
                        final String updateAvail = getOwner().getStringRes(R.string.UPDATE_AVAILABLE);
                        final String line2Str = prideTecStr + " - " + updateAvail;
                        setTextOrHide(line2View, line2Str);
                    } else {
                        final String upToDate = getOwner().getStringRes(R.string.UP_TO_DATE);
                        final String line2Str = prideTecStr + " - " + upToDate;
                        setTextOrHide(line2View, line2Str);
                    }
                    progressBar.setVisibility(View.GONE);
                    spinView.setVisibility(View.INVISIBLE);
                    launchView.setVisibility(View.VISIBLE);
                    break;
                }

                case 0:
                    setTextOrHide(line2View, prideTecStr);
                    progressBar.setVisibility(View.GONE);
                    spinView.setVisibility(View.INVISIBLE);
                    launchView.setVisibility(View.VISIBLE);
                    break;

                // States 4 and 5 use the queued text; 100 and 101 replace it with the
                // requested-download or requested-delete text.
                case 4:
                case 5:
                case 100:
                case 101: {
                    @StringRes int resId = R.string.maps_queued;
                    switch (status) {
                        case 100:
                            resId = R.string.settings_map_download_requested;
                            break;
                        case 101:
                            resId = R.string.settings_map_delete_requested;
                            break;
                        default:
                            break;
                    }
                    final String queued = getOwner().getStringRes(resId);
                    final String line2Str = prideTecStr + " - " + queued;
                    setTextOrHide(line2View, line2Str);
                    // Progress is reset before the bar goes indeterminate, so no old value shows
                    // once it becomes determinate again.
                    progressBar.setProgress(0);
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(View.VISIBLE);
                    spinView.setVisibility(View.VISIBLE);
                    launchView.setVisibility(View.INVISIBLE);
                    break;
                }
            }

            // The tap target depends on the sub-pack list: sub-pack parents go to onTilePackDelete
            // and others to the menu. A status outside the switch still reaches this step.
            final boolean hasSubPacks = tilePack.getSubPacks().size() > 0;
            if (hasSubPacks) {
                getContentView().setOnClickListener(downloadOrDeleteListener);
            } else {
                getContentView().setOnClickListener(actionListener);
            }
        }
    }

    /**
     * Sensor type 4 is the only one treated as metered; it picks both the pack size in
     * getTilePackDownloadImpactBytes and the key shown in each row.
     */
    protected static boolean isNetworkMetered(int sensorType) {
        return sensorType == 4;
    }

    /**
     * Null or empty text hides the view without clearing its old text; anything else makes it
     * visible and sets it.
     */
    private static void setTextOrHide(@NonNull TextView textView, @Nullable String text) {
        if (!TextUtils.isEmpty(text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // UpdateAllDeleteAll
    //////////////////////////////////////////////////////////////////////////////////////////

    protected class HeaderUpdateDeleteViewHolder extends ItemViewHolder implements View.OnClickListener {

        /**
         * The header shows the free-space title plus "update all" and "delete all" controls with
         * their byte totals.
         */
        final TextView titleView;
        final View updateAllView;
        final View deleteAllView;
        final TextView updateSizeView;
        final TextView deleteSizeView;

        /**
         * Kept from the last bind so onClick can reach that item's pack list.
         */
        UpdateDeleteHeaderItem headerItem;

        HeaderUpdateDeleteViewHolder(@NonNull View v) {
            super(v);
            this.titleView = v.findViewById(R.id.bc_mfiudh_title);
            this.updateAllView = v.findViewById(R.id.bc_mfiudh_update_all);
            this.deleteAllView = v.findViewById(R.id.bc_mfiudh_delete_all);
            this.updateSizeView = v.findViewById(R.id.bc_mfiudh_update_size);
            this.deleteSizeView = v.findViewById(R.id.bc_mfiudh_delete_size);

            updateAllView.setOnClickListener(this);
            deleteAllView.setOnClickListener(this);
        }

        @Override
        protected void bind(@NonNull Item item) {
            headerItem = (UpdateDeleteHeaderItem) item;
            titleView.setText(headerItem.title);

            // Each control and its size label show only for a positive byte total; 0 or a negative
            // value hides both.
            if (headerItem.updateBytes > 0) {
                updateAllView.setVisibility(View.VISIBLE);
                updateSizeView.setVisibility(View.VISIBLE);
                updateSizeView.setText(LogFormat.formatBytes(headerItem.updateBytes, "?"));
            } else {
                updateAllView.setVisibility(View.GONE);
                updateSizeView.setVisibility(View.GONE);
            }
            if (headerItem.deleteBytes > 0) {
                deleteAllView.setVisibility(View.VISIBLE);
                deleteSizeView.setVisibility(View.VISIBLE);
                deleteSizeView.setText(LogFormat.formatBytes(headerItem.deleteBytes, "?"));
            } else {
                deleteAllView.setVisibility(View.GONE);
                deleteSizeView.setVisibility(View.GONE);
            }
        }

        /**
         * Checks which view was tapped; "update all" does nothing when the item's pack list is
         * null.
         */
        @Override
        public void onClick(View view) {
            if (view.equals(updateAllView)) {
                final List<TilePack> tilePacks = headerItem.tilePacks;
                if (tilePacks != null) {
                    onUpdateAll(tilePacks);
                }
            } else if (view.equals(deleteAllView)) {
                onDeleteAll();
            }
        }
    }

    /**
     * Row data for the update/delete header: the title is built once in the constructor from the
     * free-space bytes.
     */
    protected class UpdateDeleteHeaderItem extends Item {

        @Nullable
        final List<TilePack> tilePacks;

        @NonNull
        final String title;

        final long updateBytes;
        final long deleteBytes;

        /**
         * The byte arguments come delete first, then update, the reverse of the field order.
         * freeSpaceText must already be loaded by onCreate, or the title comes out empty.
         */
        UpdateDeleteHeaderItem(long freeSpaceBytes, @Nullable List<TilePack> tilePacks, long deleteAllBytes, long updateAllBytes) {
            this.tilePacks = tilePacks;
            this.updateBytes = updateAllBytes;
            this.deleteBytes = deleteAllBytes;

            final String sizeStr = LogFormat.formatBytes(freeSpaceBytes, "0");
            // Puts the formatted free space into the "{1}" placeholder of the string loaded in
            // onCreate.
            this.title = freeSpaceText.replace("{1}", sizeStr);
        }

        @Override
        int getViewType() {
            return 6;
        }
    }

    @Override
    @NonNull
    protected abstract String getLogTag();

    @Override
    protected int getBackgroundColorRes() {
        return R.color.grey_5;
    }

    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    @Override
    protected int getPageSize() {
        return 0;
    }

    /**
     * Base row type: each subclass returns the view type that createViewHolder uses to pick its
     * holder. As inner classes, items can only be created with a fragment instance.
     */
    public abstract class Item {
        @ItemTypes.ItemType
        abstract int getViewType();


        protected Item() {
        }
    }

}
