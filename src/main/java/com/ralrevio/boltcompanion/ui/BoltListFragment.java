/*
 * Shows the bolts found by the sensor finder as a thin grey header row followed by one row per
 * finder query. Keys that start with "MINI-" get no row. A query whose sensor id maps to a known
 * bolt becomes a bolt row, marked selected when that bolt equals the primary bolt; any other query
 * becomes a row that holds only the query. Five broadcast receivers are attached in onStart and
 * detached in onStop, and each of them calls refreshView, which rebuilds items and redraws the
 * list. The edit and done menu items switch viewMode, and that mode is handed to every bolt row
 * when it is bound.
 */
package com.ralrevio.boltcompanion.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.bolt.sync.BoltCfgManager;
import app.util.DisplayUtils;
import app.log.Log2;
import hardware.connector.DeviceStatus;
import app.bolt.transfer.BoltDeviceApi;
import app.sensor.std.SensorFinder;
import app.sensor.std.SensorFinderQuery;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorProfileManager;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class BoltListFragment extends StdListFragment {

    /**
     * Implemented by the host activity; getParentCallback returns a no-op when the activity does
     * not implement it.
     */
    public interface ParentCallback {

        void onRequestFinish();
    }

    @NonNull
    private static final String TAG = "BCBoltListFragment";

    /**
     * With isOnlyList true, onCreateOptionsMenu clears the menu and refreshView hides the menu
     * button.
     */
    @NonNull
    public static BoltListFragment newInstance(boolean isOnlyList) {
        final BoltListFragment frag = new BoltListFragment();
        final Bundle args = new Bundle();
        args.putBoolean("isOnlyList", isOnlyList);
        frag.setArguments(args);
        return frag;
    }

    // ===========================================================================================

    @Nullable
    private MenuItem editMenuItem;
    @Nullable
    private MenuItem doneMenuItem;
    // 1 while the list is in unpair mode, else 0
    private int viewMode = 0;

    /**
     * Rebuilt only by refreshView(true). Adapter positions index straight into this list, so the
     * header is at position 0.
     */
    @NonNull
    private final List<ListItem> items = new ArrayList<>();

    /**
     * viewType 0 is the header and 1 is a bolt row. createViewHolder, bindViewHolder and
     * getItemViewType all rely on these two values.
     */
    private class ListItem {

        final int viewType;

        ListItem(int viewType) {
            this.viewType = viewType;
        }
    }

    /**
     * refreshView sets exactly one of bolt and query: bolt when the query's sensor maps to a known
     * bolt, otherwise query.
     */
    private class BoltItem extends ListItem {

        @Nullable
        BoltDevice bolt;
        @Nullable
        SensorFinderQuery query;
        boolean selected;

        BoltItem(@Nullable BoltDevice bolt, @Nullable SensorFinderQuery query, boolean selected) {
            super(1);
            this.bolt = bolt;
            this.query = query;
            this.selected = selected;
        }
    }


    private class HeaderItem extends ListItem {

        HeaderItem() {
            super(0);
        }
    }

    /**
     * The primary bolt as last read in onResume or by primaryBoltListener. refreshView compares
     * each bolt against it with equals.
     */
    @Nullable
    private BoltDevice selectedBolt;

    // =============================================================================================

    @NonNull
    private final Comparator<SensorFinderQuery> queryComparator = new Comparator<SensorFinderQuery>() {

        @Override
        public int compare(SensorFinderQuery t0, SensorFinderQuery t1) {
            // Orders by descending sensor id. For ids 3 and 7, compare(3, 7) returns 4, so 7 sorts
            // first.
            return t1.getSensorId() - t0.getSensorId();
        }
    };

    @NonNull
    private final StdSensorProfileManager.ProfileBroadcasts pairedListener = new StdSensorProfileManager.ProfileBroadcasts() {

        @Override
        protected void onPaired(int profileId, @Nullable String sensorSerial) {
            Log2.infoArgs(TAG, "<< StdSensor onSensorPaired", profileId);
            refreshView(true);
        }

        @Override
        protected void onUnpaired(int profileId, @Nullable String sensorSerial) {
            Log2.infoArgs(TAG, "<< StdSensor onSensorUnpaired", profileId);
            refreshView(true);
        }
    };

    @NonNull
    private final StdSensor.StdSensorReceiver availabilityListener = new StdSensor.StdSensorReceiver() {

        @Override
        protected void onAvailabilityChanged(int sensorId, boolean isAvailable) {
            Log2.infoDetail(TAG, "<< StdSensor onAvailabilityChanged", sensorId, "available=" + isAvailable);
            refreshView(true);
        }

        @Override
        protected void onConnectionStateChanged(int sensorId, @NonNull DeviceStatus.ConnectionState connectionState) {
            Log2.infoDetail(TAG, "<< StdSensor onConnectionStateChanged", sensorId, connectionState);
            refreshView(true);
        }

        @Override
        protected void onFwuStatusChanged(int sensorId) {
            Log2.infoArgs(TAG, "<< StdSensor onFwuStatusChanged", sensorId);
            refreshView(true);
        }
    };

    @NonNull
    private final BoltCfgManager.CfgChangeReceiver boltConfigListener = new BoltCfgManager.CfgChangeReceiver() {

        @Override
        protected void onBoltCfgChanged(@Nullable String serial, int transferId, @NonNull BoltDeviceApi.DeviceSetting setting, @Nullable String value) {
            // Only battery, battery status and app version changes redraw. They pass false, so
            // items is kept and the existing rows are only rebound.
            switch (setting) {
                case BOLT_BATTERY:
                case BOLT_BATTERY_STATUS:
                case BOLTAPP_VERSION:
                    Log2.verbose(TAG, "<< BCfgManager onBoltCfgChanged", serial, transferId, setting);
                    refreshView(false);
                    break;
                default:
                    break;
            }
        }
    };

    @NonNull
    private final SensorFinder.FinderChangedReceiver sensorFinderListener = new SensorFinder.FinderChangedReceiver() {

        @Override
        protected void onFinderChanged() {
            Log2.info(TAG, "<< StdSensorFinder onChanged");
            refreshView(true);
        }
    };

    @NonNull
    private final PrimaryBoltManager.PrimaryBoltChangedReceiver primaryBoltListener = new PrimaryBoltManager.PrimaryBoltChangedReceiver() {

        @Override
        protected void onPrimaryBoltChanged() {
            Log2.info(TAG, "<< BCPreferredBoltManager onPrimaryBoltChanged");
            // The primary bolt is read before the rebuild so each row's selected flag uses the new
            // value.
            selectedBolt = PrimaryBoltManager.getInstance().getPrimaryBolt(false);
            refreshView(true);
        }
    };

    // =============================================================================================

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @NonNull
    private ParentCallback getParentCallback() {
        // The activity must implement ParentCallback; otherwise an error is logged and an empty
        // callback is used, so the caller never gets null.
        final Object parent = getLiveActivity();
        if (parent instanceof ParentCallback) {
            return (ParentCallback) parent;
        } else {
            Log2.error(TAG, "getParent no parent");
            return new ParentCallback() {

                @Override
                public void onRequestFinish() {
                }
            };
        }
    }

    private boolean isOnlyList() {
        return getArgumentsOrNew().getBoolean("isOnlyList", false);
    }

    /**
     * With andQueries false, items is left untouched and only the menu button visibility and the
     * list state are updated.
     */
    private void refreshView(boolean andQueries) {
        if (andQueries) {
            items.clear();
            items.add(new HeaderItem());

            final SensorFinderQuery[] queries = SensorFinder.getInstance().sortedQueries();

            // On a null array, items holds only the header. The list is redrawn with the header
            // alone before the method returns.
            if (queries == null) {
                Log2.debug(TAG, "refreshView queries is empty");
                updateListState();
                // The parent is asked to finish only on this null path, and not when the array is
                // empty.
                getParentCallback().onRequestFinish();
                return;
            }

            for (SensorFinderQuery query : queries) {

                final String key = query.getKey();
                // Keys with this prefix are skipped entirely, so they produce no row of either
                // kind.
                if (key.startsWith("MINI-")) {
                    continue;
                }

                final int sensorId = query.getSensorId();
                // A sensor id of -1 skips the bolt lookup, so such a query always becomes a
                // query-only row.
                final BoltDevice bolt = (sensorId != -1) ? BCSensorManager.getInstance().getBoltBySensorId(sensorId, true) : null;
                if (bolt != null) {
                    // While selectedBolt is null, equals returns false and no row is marked
                    // selected.
                    final boolean selected = bolt.equals(selectedBolt);
                    final BoltItem boltItem = new BoltItem(bolt, null, selected);
                    items.add(boltItem);
                } else {
                    items.add(new BoltItem(null, query, false));
                }
            }
        }

        if (isOnlyList()) {
            setMenuButtonVisible(false, false);
        }

        updateListState();
    }

    // =============================================================================================
    // StdListFragment
    // =============================================================================================

    @Override
    protected void onMenuClicked() {
        // The menu button opens the QR scan screen, which is how new bolts are added from this
        // list.
        BCQrScanActivity.launch(getHostActivity());
    }

    @NonNull
    @Override
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        // viewType 1 builds a full-width BoltDeviceView, and 0 builds a grey header 8dp tall. Any
        // other value is reported and gets an empty View.
        final View view;
        final LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case 1:
                final BoltDeviceView boltDeviceView = new BoltDeviceView(getHostActivity());
                boltDeviceView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view = boltDeviceView;
                break;
            case 0:
                final Activity activity = getHostActivity();
                view = new View(activity);
                view.setBackgroundColor(ContextCompat.getColor(activity, R.color.grey_5));
                // Set the height
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(activity,8)));
                break;
            default:
                Log2.reportAssertion("unknown viewType", viewType);
                view = new View(context);
                break;
        }
        return new StdRecyclerView.ItemHolder(view, null);
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder viewHolder, int position) {
        // Header rows hold no data, so only bolt rows are refreshed, each with the current
        // viewMode.
        final ListItem listItem = items.get(position);
        final View view = viewHolder.getContentView();
        if (listItem.viewType == 1) {
            BoltItem boltItem = (BoltItem) listItem;
            BoltDeviceView boltDeviceView = (BoltDeviceView) view;
            boltDeviceView.refresh(boltItem.bolt, boltItem.query, boltItem.selected, viewMode);
            // When a row reports that its device is available, the host activity is closed.
            boltDeviceView.setOnDeviceAvailableClickListener(new BoltDeviceView.OnDeviceAvailableListener() {
                @Override
                public void onDeviceAvailable() {
                    BoltListFragment.this.getHostActivity().finish();
                }
            });
        }
    }

    @Override
    protected int getItemCount() {
        return items.size();
    }

    @Override
    protected int getItemViewType(int position) {
        // A null entry is reported and treated as the header type so the list can still be drawn.
        final ListItem listItem = items.get(position);
        if (listItem == null) {
            Log2.reportAssertion();
            return 0;   // HeaderItem
        } else {
            return listItem.viewType;
        }
    }


    // =============================================================================================
    // Fragment
    // =============================================================================================

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked
        // for this fragment.
        setHasOptionsMenu(true);
    }


    // =============================================================================================
    // Options Menu
    // =============================================================================================

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        Log2.debug(TAG, "onCreateOptionsMenu");

        super.onCreateOptionsMenu(menu, inflater);

        // List-only mode shows no menu items and the switch-device title. Otherwise the edit/done
        // menu is inflated with done hidden, so edit shows first.
        if (isOnlyList()) {

            if (menu != null) {
                menu.clear();
            }

            applyAppBarTitle(R.string.workout_tab_SWITCH_DEVICE);

        } else {

            if (menu != null) {

                menu.clear();
                inflater.inflate(R.menu.bc_bolt_device_fragment, menu);

                editMenuItem = menu.findItem(R.id.bc_bdf_edit);
                doneMenuItem = menu.findItem(R.id.bc_bdf_done);
                if (doneMenuItem != null) {
                    doneMenuItem.setVisible(false);
                }
            }

            applyAppBarTitle(R.string.device_list_DEVICES);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log2.debugArgs(TAG, "onOptionsItemSelected", item);

        switch (item.getItemId()) {
            case R.id.bc_bdf_edit:

                // Edit enters unpair mode (viewMode 1): it swaps edit for done, hides the menu
                // button and redraws without rebuilding items. The edit and done items must have
                // been set by onCreateOptionsMenu.
                viewMode = 1;
                editMenuItem.setVisible(false);
                doneMenuItem.setVisible(true);
                setMenuButtonVisible(false, true);
                applyAppBarTitle(R.string.device_list_UNPAIR_DEVICES);
                updateListState();
                return true;

            case R.id.bc_bdf_done:

                // Done reverses the edit branch: it sets viewMode back to 0, swaps the items,
                // shows the menu button and restores the devices title.
                viewMode = 0;
                editMenuItem.setVisible(true);
                doneMenuItem.setVisible(false);
                setMenuButtonVisible(true, true);
                applyAppBarTitle(R.string.device_list_DEVICES);
                updateListState();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        Log2.info(TAG, "onResume");
        super.onResume();
        // The primary bolt is read before the first rebuild so the selected row is correct when
        // the list first appears.
        selectedBolt = PrimaryBoltManager.getInstance().getPrimaryBolt(false);
        refreshView(true);
    }

    @Override
    public void onStart() {
        Log2.info(TAG, "onStart");
        super.onStart();

        final Activity activity = getHostActivity();

        // All five listeners are attached here and detached in onStop, so refreshes from
        // broadcasts happen only while the fragment is started.
        primaryBoltListener.attach(activity);
        availabilityListener.attach(activity);
        pairedListener.attach(activity);
        boltConfigListener.attach(activity);
        sensorFinderListener.attach(activity);
    }

    @Override
    public void onStop() {
        Log2.info(TAG, "onStop");
        super.onStop();

        primaryBoltListener.detach();
        availabilityListener.detach();
        pairedListener.detach();
        boltConfigListener.detach();
        sensorFinderListener.detach();
    }

    @Override
    protected int getBackgroundColorRes() {
        // Same color as the header row's background.
        return R.color.grey_5;
    }

    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    @Override
    protected boolean isDividerEnabled() {
        return true;
    }

    @Override
    protected int getMenuClosedIconRes() {
        return R.drawable.ic_add_white_48dp;
    }
}
