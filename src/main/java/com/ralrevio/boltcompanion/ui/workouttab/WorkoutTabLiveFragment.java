/*
 * Builds the live workout tab as a recycler list of fixed rows, a map card and workout detail
 * cards for the primary device. refreshView does the work: with true it resolves the live workout
 * id, observes its period data and runs a details task in the background, whose result is stored
 * and followed by refreshView(false); with false it rebuilds listItems and calls updateListState.
 * The listeners and helpers are attached in onStart and detached in onStop, and their callbacks
 * call refreshView with or without a refetch. createViewHolder, getItemViewType and bindViewHolder
 * turn each listItems entry into a view through integer view-type codes. The CardHost object gives
 * the cards the fetched details, the selected session, the zoom and the map bitmap.
 */
package com.ralrevio.boltcompanion.ui.workouttab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.MainThread;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bolt.sync.BoltCfgManager;
import app.util.DisplayUtils;
import app.util2.SafeList;
import app.log.Log2;
import hardware.connector.DeviceStatus.ConnectionState;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.ble.queue.adapter.AdapterStateReceiver;
import app.ble.queue.adapter.BluetoothState;
import app.sensor.model.DeviceType;
import app.metrics.StdWorkoutDetailsDataTask;
import app.metrics.StdWorkoutDetailsResult;
import app.metrics.WorkoutDetailsLineGraph;
import app.geo.StdLocationManager;
import app.sensor.processor.RemoteSensorProcessor;
import segments.SegmentId;
import app.sensor.std.SensorQuery;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.fit.session.StdPeriod;
import app.fit.session.StdPeriodDao;
import app.fit.session.StdSessionManager;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutLiveStateManager;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.ralrevio.boltcompanion.BCPlanListActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltCfgProcessor;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.boltcompanion.ui.BCBoltListActivity;
import com.ralrevio.boltcompanion.ui.BCSendSetRouteHelper;
import com.ralrevio.boltcompanion.ui.BoltDialogs;
import com.ralrevio.boltcompanion.ui.SendSetPlanHelper;
import com.ralrevio.boltcompanion.ui.routes.BCRouteListActivity;
import com.ralrevio.boltcompanion.ui.sensors.BCRemoteSensorsActivity;
import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.route.CruxRouteResultType;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.map.MapPath;
import com.ralrevio.support.map.StdMapActivity;
import com.ralrevio.support.map.StdMapView;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.share.WahooCloudClient;
import com.ralrevio.support.ui.common.UIItemAction;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.ui.livetrack.UILiveTrackCfgActivity;
import com.ralrevio.support.ui.workouthistory.HistoryCardType;
import com.ralrevio.support.ui.workouthistory.MapCard;
import com.ralrevio.support.ui.workouthistory.WorkoutDetailsCard;
import com.ralrevio.support.ui.workouttab.UIWorkoutTabFragment;
import com.ralrevio.support.ui.workouttab.UIWorkoutTabSensorLayout;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The adapter callbacks below all index listItems by position, and refreshView is the only place
 * that rebuilds it, ending with updateListState so the adapter sees the new contents.
 */
public class WorkoutTabLiveFragment extends StdListFragment {

    /**
     * The fixed rows of the tab. Each code also serves as the recycler view type, and
     * createViewHolder tries HistoryCardType.fromCode before fromCode here, so a code that
     * HistoryCardType also knows would be built as a history card.
     */
    private enum WorkoutTabItemType {

        /**
         * Declaration order does not set row order; refreshView adds rows in its own order and
         * leaves some out depending on the device.
         */
        SPACER(1002),
        DEVICE_INFO(1001),
        ROUTES(1004),
        PLANNED_WORKOUT(1016),
        SHARE_LIVE_TRACK(1006),
        INDOOR_OUTDOOR(1008),
        SENSORS(1009),
        MINI_WORKOUT_CONTROL(1014);

        /**
         * Cached once because values() returns a new array on every call.
         */
        @NonNull
        public static final WorkoutTabItemType[] VALUES = WorkoutTabItemType.values();

        /**
         * Maps a view-type code back to its row type; it is filled once by the static block below.
         */
        @NonNull
        private static SparseArray<WorkoutTabItemType> codeToItem = new SparseArray<>();

        static {
            // VALUES is declared above this block, so it is already set when the loop reads it. A
            // repeated code, for example two rows using 1002, throws AssertionError and stops the
            // enum from initialising.
            for (WorkoutTabItemType item : VALUES) {
                if (codeToItem.indexOfKey(item.code) >= 0) throw new AssertionError("Non unique code " + item.code);
                codeToItem.put(item.code, item);
            }
        }

        /**
         * Returns null for any code not in the table, such as a card id; createViewHolder then
         * falls back to a blank view.
         */
        @Nullable
        public static WorkoutTabItemType fromCode(int code) {
            return codeToItem.get(code);
        }

        private final int code;

        private WorkoutTabItemType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Log tag shared by every log call here and returned by getLogTag.
     */
    @NonNull
    private static final String TAG = "BCWorkoutTabLiveFragment";

    /**
     * Entries are WorkoutTabItemType rows or card objects. The index of an entry here is its
     * adapter position.
     */
    @NonNull
    private final SafeList<Object> listItems = new SafeList<>();

    /**
     * Route helper used by clearRoute; it must be attached, which onStart does, and it is detached
     * in onStop.
     */
    @NonNull
    private final BCSendSetRouteHelper sendRouteHelper = new BCSendSetRouteHelper() {

        @Override
        protected void onSetRouteResult(int result) {
            // A successful result is only logged; any result that CruxRouteResultType.success
            // rejects also shows a toast.
            Log2.info(TAG, "<< BCSendSetRouteHelper onSetRouteResult", CruxRouteResultType.toString(result));
            if (!CruxRouteResultType.success(result))
                showToast(R.string.Failed_to_select_route);
        }
    };

    /**
     * Plan helper used by clearPlan, attached and detached together with the route helper.
     */
    @NonNull
    private final SendSetPlanHelper sendPlanHelper = new SendSetPlanHelper() {

        @Override
        protected void onSetPlanResult(@NonNull CruxPlanManager.CruxPlanManagerSelectPlanResult result) {
            // As with routes, success is silent and a failed result shows a toast.
            Log2.info(TAG, "<< BCSendSetPlanHelper onSetPlanResult", result);
            if (!result.success())
                showToast(R.string.Failed_to_select_plan);
        }
    };

    /**
     * Set again on every refreshView call. The bind code, the click handlers and periodDaoListener
     * read this cached value, so it can be null if the last refresh found no primary device.
     */
    @Nullable
    private BoltDevice primaryBolt;

    /**
     * Read only in onResume and passed to the routes row when it binds.
     */
    @Nullable
    private Location lastLocation;

    /**
     * Non-null while a details load is running. refreshView uses it both to avoid starting a
     * second load and to show the refreshing state.
     */
    @Nullable
    private StdWorkoutDetailsDataTask workoutDetailsTask;

    /**
     * Last loaded details of the live workout. It is set to null when the workout stops being live
     * or its data cannot be found, which removes the workout cards on the next rebuild.
     */
    @Nullable
    private StdWorkoutDetailsResult liveWorkoutDetails;

    /**
     * Last zoom reported by a card through setZoom. It is passed to populateCards so cards rebuilt
     * later keep that zoom.
     */
    @Nullable
    private Float mapZoom;

    /**
     * Null means the configuration manager returned no outdoor mode for the device, and then the
     * indoor/outdoor row is left out.
     */
    @Nullable
    private Boolean isOutdoorRide;

    /**
     * Cards filled by WorkoutDetailsCard.populateCards and appended to listItems; setZoom forwards
     * zoom changes to each of them.
     */
    @NonNull
    private final SafeList<WorkoutDetailsCard> workoutRowItems = new SafeList<>();

    /**
     * While true, the layout manager from getRecyclerLayoutManager refuses vertical scrolling.
     */
    private boolean scrollLocked = false;

    /**
     * Session index passed to the details lookups in CardHost; refreshView always sets it to the
     * last session.
     */
    private int selectedWorkoutIndex = 0;

    /**
     * Last bitmap from the map view's bitmap sink, pushed into MapCard entries when onMapSelected
     * runs; it stays null until the map has produced one.
     */
    @Nullable
    private Bitmap mapBitmap;

    /**
     * Host the cards call back into. Most getters read liveWorkoutDetails at selectedWorkoutIndex
     * and return null until details have loaded.
     */
    @NonNull
    private final WorkoutDetailsCard.CardHost workoutDetailsCallback = new WorkoutDetailsCard.CardHost() {

        @Override
        public void onClickMore() {
            // Locks list scrolling until onStopTracking clears it.
            scrollLocked = true;
        }

        @Override
        public void onStopTracking() {
            scrollLocked = false;
        }

        @Override
        public void setZoom(@Nullable Float zoom) {
            // The zoom is stored first so a later rebuild passes it to new cards, and then it is
            // pushed to every current card.
            mapZoom = zoom;
            for (WorkoutDetailsCard rowItem : workoutRowItems) {
                rowItem.onPeriodicUpdate(zoom, true);
            }
        }

        @Override
        @Nullable
        public StdWorkoutDetailsResult getWorkoutSummary() {
            return liveWorkoutDetails;
        }

        @Override
        @Nullable
        public StdPeriod getSession() {
            // Returns null before the first details load or after the details are cleared.
            if (liveWorkoutDetails == null)
                return null;

            return liveWorkoutDetails.getSession(selectedWorkoutIndex);
        }

        @Override
        @NonNull
        public List<StdPeriod> getSessionList() {
            // A new empty list on each call, so the cards get no session list from this host.
            return new ArrayList<>();
        }

        @Override
        @NonNull
        public List<StdPeriod> getAllSessions() {
            // Also a new empty list on each call.
            return new ArrayList<>();
        }

        @Override
        @Nullable
        public MapPath getMapAt(int index) {
            if (liveWorkoutDetails == null)
                return null;

            // Passes the selected session together with the lap index the card asked for.
            return liveWorkoutDetails.getLapMapPath(selectedWorkoutIndex, index);
        }

        @Override
        public void onRefresh() {
            // Opens the full map screen with the same arguments that onMapClicked uses.
            StdMapActivity.launch(getHostActivity(), true, true, true, true, true, true, null, -1, null, false);
        }

        // Workout events, map-shown and session-select callbacks do nothing here.
        @Override
        public void onWorkoutEvent(long time, @NonNull SegmentId id) {
        }

        @Override
        public void onMapShown(@NonNull MapPath path, @NonNull String key) {
        }

        @Override
        public void onSelectSession(int index) {
        }

        @Override
        @Nullable
        public WorkoutDetailsLineGraph getGraphData() {
            if (liveWorkoutDetails == null)
                return null;

            return liveWorkoutDetails.getGraphData(selectedWorkoutIndex);
        }

        @Override
        @Nullable
        public Context getContext() {
            // Gives the cards the nullable result of getLiveActivity, not the host activity.
            return getLiveActivity();
        }

        @Override
        @DrawableRes
        public int getLabelResId(int ActivityliveWorkout) {
            // Returns the same drawable whatever argument is passed.
            return R.drawable.ic_workout_transition_misc;
        }

        @Override
        public void onMapSelected(@Nullable WorkoutId stdWorkoutId, int sessionIndex, @Nullable String mapKey) {
            Log2.info(TAG, "<< UIWorkoutDetailsCardParent requestSessionImage", stdWorkoutId, sessionIndex, mapKey);
            // Only the live case, where no stored workout id is given, is handled; a non-null id
            // is logged as an error and ignored.
            if (stdWorkoutId != null) {
                Log2.error(TAG, "requestSessionImage stdWorkoutId is not null");
                return;
            }
            //noinspection ForLoopReplaceableByForEach
            for (Iterator<Object> iterator = listItems.iterator(); iterator.hasNext(); ) {
                Object item = iterator.next();
                if (item instanceof MapCard) {
                    MapCard mapCard = (MapCard) item;
                    mapCard.updateMapImage("", mapBitmap);
                }
            }
        }
    };

    /**
     * A live-state change needs a full refetch, while the not-live case clears the details first
     * so the rebuild drops the workout cards without fetching.
     */
    @NonNull
    private final WorkoutLiveStateManager.LiveStateReceiver liveStateListener = new WorkoutLiveStateManager.LiveStateReceiver() {

        @Override
        protected void onLiveStateChanged(@NonNull WorkoutId workoutId, @NonNull WorkoutLiveStateManager.LiveState liveState, @NonNull WorkoutLiveStateManager.WorkoutSource source) {
            Log2.info(TAG, "<< StdWorkoutLiveStateManager onLiveWorkoutStateChanged", workoutId, source);
            refreshView(true);
        }

        @Override
        protected void onNotLive(@NonNull WorkoutId workoutId) {
            Log2.info(TAG, "<< StdWorkoutLiveStateManager onNotLive", workoutId);
            liveWorkoutDetails = null;
            refreshView(false);
        }
    };

    @NonNull
    private final StdSensor.StdSensorReceiver sensorConnectionListener = new StdSensor.StdSensorReceiver() {

        @Override
        protected void onConnectionStateChanged(int sensorNum, @NonNull ConnectionState connectionState){
            // A sensor connection change triggers a full refetch, not just a rebuild of the rows.
            Log2.info(TAG, "<< StdSensor onConnectionStateChanged", sensorNum, connectionState);
            refreshView(true);
        }
    };

    @NonNull
    private final RemoteSensorProcessor.Events remoteSensorListener = new RemoteSensorProcessor.Events() {

        @Override
        protected void onSensorStatus(int sensorNum, @NonNull CruxBoltSensorId id){
            Log2.info(TAG, "<< StdRemoteSensorProcessor onSensorStatus", sensorNum, id);
            // A remote sensor status change only rebuilds the rows from cached data.
            refreshView(false);
        }
    };

    @NonNull
    private final BoltDevice.RomUpgradeReceiver boltConnectionListener = new BoltDevice.RomUpgradeReceiver() {

        @Override
        protected void onConnectionStateChanged(int boltNum, @NonNull ConnectionState connectionState) {
            // A device connection change rebuilds the rows without refetching workout data.
            Log2.info(TAG, "<< BCBolt onConnectionStateChanged", boltNum, connectionState);
            refreshView(false);
        }
    };

    @NonNull
    private final BoltCfgProcessor.BoltCfgBroadcasts boltCfgListener = new BoltCfgProcessor.BoltCfgBroadcasts() {

        @Override
        protected void onPlanChanged(@NonNull String planId) {
            // Plan and route changes rebuild the list so the plan and route rows bind again with
            // the new selection.
            Log2.info(TAG, "<< BCProcessorBoltCfg onPlanChanged", planId);
            refreshView(false);
        }

        @Override
        protected void onRouteChangedEvent(@NonNull String routeId) {
            Log2.info(TAG, "<< BCProcessorBoltCfg onRouteChanged", routeId);
            refreshView(false);
        }
    };

    @NonNull
    private final BoltCfgManager.CfgChangeReceiver boltCfgChangeListener = new BoltCfgManager.CfgChangeReceiver() {

        @Override
        protected void onBoltCfgChanged(@Nullable String macAddr, int syncCount, @NonNull DeviceSetting deviceSetting, @Nullable String str) {
            // Only USER_OUTDOOR_MODE is handled; every other setting falls through the switch and
            // does nothing.
            switch (deviceSetting) {
                case USER_OUTDOOR_MODE:
                    Log2.info(TAG, "<< BCfgManager onBoltCfgChanged", macAddr, syncCount, deviceSetting);
                    refreshView(false);
                    break;
            }
        }
    };

    @NonNull
    private final StdPeriodDao.ChangeReceiver periodDaoListener = new StdPeriodDao.ChangeReceiver() {

        @Override
        protected void onWorkoutChanged(@NonNull WorkoutId onWorkoutId, @Nullable String str) {
            // In bolt mode 2 the live workout is looked up from the local source
            if (onWorkoutId.equals(primaryBolt != null ?
                    primaryBolt.getType() == 2 ?
                            WorkoutLiveStateManager.getInstance().findWorkoutBySource(WorkoutLiveStateManager.WorkoutSource.LOCAL) :
                            primaryBolt.getTransferToken() : null)) {
                // A change to the primary device's live workout triggers a full refetch. With no
                // cached device the comparison is against null, which by the equals contract does
                // not match.
                Log2.info(TAG, "<< StdPeriodDao onWorkoutChanged", onWorkoutId);
                refreshView(true);
            } else {
                // Changes to other workouts are only logged at verbose level.
                Log2.verbose(TAG, "<< StdPeriodDao onWorkoutChanged (not mine)", onWorkoutId);
            }

        }
    };

    @NonNull
    private final AdapterStateReceiver bluetoothListener = new AdapterStateReceiver() {

        @Override
        @MainThread
        protected void onAdapterStateChanged(int newPrefs, int oldPrefs) {
            // Any adapter state change, on or off, rebuilds the rows so they match the new
            // Bluetooth state.
            Log2.verbose(TAG, "<< BluetoothIntentListener onBluetoothAdapterStateChanged", BluetoothState.stateName(oldPrefs), "to", BluetoothState.stateName(newPrefs));
            refreshView(false);
        }
    };

    /**
     * Handles a tap on the live-track row. It needs a live activity, and then it opens live-track
     * setup only if the cloud client reports a logged-in user; otherwise it shows a login toast.
     */
    private void onListViewItemClick_LiveTracking() {
        Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "onListViewItemClick_LiveTracking no activity");
            return;
        }
        if (new WahooCloudClient(getHostActivity()).isLoggedIn()) {
            UILiveTrackCfgActivity.start(getHostActivity());
        } else {
            showToast(R.string.Wahoo_Fitness_Cloud_log_in_required);
        }
    }

    /**
     * Saves the outdoor or indoor choice under the same key, short name and profile id, that
     * refreshView reads with isUserOutdoorMode. This method does not rebuild the list itself.
     */
    private void updateRideType(boolean outdoor) {
        String macAddr = "";
        int syncCount = 0;

        // A fresh lookup into a local variable that hides the cached field, so the field is not
        // changed here.
        BoltDevice primaryBolt = PrimaryBoltManager.getInstance().getPrimaryBolt(false);
        if (primaryBolt != null) {
            macAddr = primaryBolt.getShortName();
            syncCount = primaryBolt.getProfileId();
        }

        BoltConfigManager.getInstance().setUserOutdoorMode(macAddr, syncCount, outdoor);
    }

    /**
     * Casts the view to the class that createViewHolder built for the same code, so the two
     * switches must stay in step; any other class fails the cast. Listeners are set again on each
     * bind because recycled views keep the ones from before.
     */
    private void bindItemView(@NonNull WorkoutTabItemType itemType, @NonNull View convertView) {
        switch (itemType) {
            case DEVICE_INFO:
                final BCWorkoutTabDeviceItem bcWorkoutTabDeviceItem = (BCWorkoutTabDeviceItem) convertView;
                bcWorkoutTabDeviceItem.setBackgroundResource(R.drawable.uiitem_selector);
                // Without a device the row keeps its earlier content, but it still opens the
                // device list when tapped.
                if (primaryBolt != null) {
                    bcWorkoutTabDeviceItem.bindDevice(primaryBolt, true, false);
                }
                bcWorkoutTabDeviceItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {

                    @Override
                    public void onUIItemClick(@NonNull UIItemView item) {
                        BCBoltListActivity.launchList(getHostActivity(), true);
                    }
                });
                break;
            case SENSORS:
                UIWorkoutTabSensorLayout sensorLayout = (UIWorkoutTabSensorLayout) convertView;
                // The sensor list and its click listener are set only when a device is cached.
                if (primaryBolt != null) {
                    sensorLayout.setSensors(primaryBolt.getSensorEntries(true));
                    sensorLayout.setOnSensorLayoutClickListener(new UIWorkoutTabSensorLayout.OnSensorLayoutClickListener() {

                        @Override
                        public void onSensorLayoutClick() {
                            // Checked again at click time because a later refreshView may have set
                            // the field to null.
                            if (primaryBolt == null) {
                                Log2.warn(TAG, "onSensorLayoutClick mPrimaryBolt is null");
                                return;
                            }
                            BCRemoteSensorsActivity.launch(getHostActivity(), primaryBolt);
                        }
                    });
                }
                break;
            case ROUTES:
                BCWorkoutTabRoutesLayout routesLayout = (BCWorkoutTabRoutesLayout) convertView;
                if (primaryBolt != null) {
                    // Uses the location captured in onResume, which may be null.
                    routesLayout.refreshView(primaryBolt.getBoltInfo(), lastLocation);
                    routesLayout.setOnRoutesLayoutClickListener(new BCWorkoutTabRoutesLayout.OnRoutesLayoutClickListener() {

                        @Override
                        public void onChange() {
                            BCRouteListActivity.launch(getHostActivity());
                        }

                        @Override
                        public void onClear() {
                            clearRoute();
                        }
                    });
                }
                break;

            case PLANNED_WORKOUT:
                BCWorkoutTabPlansLayout plansLayout = (BCWorkoutTabPlansLayout) convertView;
                if (primaryBolt != null) {
                    CruxPlanId planId = primaryBolt.getPlanId();
                    // The plan is looked up only for a non-null id; otherwise the row is given
                    // null.
                    plansLayout.setPlan((planId != null) ? StdPlanManager.getInstance().getPlan(planId) : null);
                    plansLayout.setOnPlansLayoutClickListener(new BCWorkoutTabPlansLayout.PlansLayoutListener() {
                        @Override
                        public void onChangeRequested() {
                            BCPlanListActivity.launch(getHostActivity());
                        }

                        @Override
                        public void onClearRequested() {
                            clearPlan();
                        }
                    });
                }
                break;

            // The braces limit liveTrackItem to this case.
            case SHARE_LIVE_TRACK: {
                UIItemAction liveTrackItem = (UIItemAction) convertView;
                liveTrackItem.setTitleText(R.string.Share_Live_Track_link, false);
                liveTrackItem.setIcon(R.drawable.ic_share_android);
                liveTrackItem.setIconTint(R.color.wahoo_blue);
                liveTrackItem.setBackgroundResource(R.drawable.uiitem_selector);
                liveTrackItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {

                    @Override
                    public void onUIItemClick(@NonNull UIItemView item) {
                        onListViewItemClick_LiveTracking();
                    }
                });
                // Without a device setEnabled is not called here.
                if (primaryBolt != null) {
                    BoltConfigManager boltConfigManager = BoltConfigManager.getInstance();
                    liveTrackItem.setEnabled(boltConfigManager.isLiveTrackAllowed(primaryBolt.getShortName(), primaryBolt.getProfileId()));
                }
            }
            break;
            case INDOOR_OUTDOOR:
                BCWorkoutTabRideTypeView bcWorkoutTabRideTypeView = (BCWorkoutTabRideTypeView) convertView;
                // A null value shows as indoor, although refreshView adds this row only when the
                // value is non-null.
                bcWorkoutTabRideTypeView.setOutdoor((isOutdoorRide != null) && isOutdoorRide);
                bcWorkoutTabRideTypeView.setOnCheckedChangeListener(new BCWorkoutTabRideTypeView.RideTypeListener() {

                    @Override
                    public void onRideTypeChanged(boolean outdoor) {
                        updateRideType(outdoor);
                    }
                });
                break;
            // Ending the ride needs confirmation; only the positive button has an action, which
            // stops the workout through StdSessionManager.
            case MINI_WORKOUT_CONTROL: {
                final View endRideButton = StdFragment.findView(convertView, R.id.bc_wtfl_mcll_button);
                endRideButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Dialogs.showConfirmDialog(getHostActivity(),
                                0,
                                R.string.END_RIDE_q,
                                null,
                                R.string.YES,
                                R.string.NO,
                                new Dialogs.ButtonCallback() {

                                    @Override
                                    protected void onPositive() {
                                        Log2.verbose(TAG, "onOptionSelected stop and keep");
                                        StdSessionManager.getInstance().stopWorkoutFull();
                                    }
                                });
                    }
                });
                break;
            }

        }
    }

    /**
     * Matches connected sensors of the one allowed product type. It is built once and used by
     * refreshView to decide whether the end-ride row is shown.
     */
    @NonNull
    private static final SensorQuery sensorFilter = new SensorQuery().allowProductTypes(DeviceType.WAHOO_ELEMNT_MINI).requireConnected();

    /**
     * With doWorkoutFetch true this only starts loading and returns; the callbacks call it again
     * with false, which rebuilds listItems from the cached fields. Each early return leaves the
     * current list as it is.
     */
    @UiThread
    private void refreshView(boolean doWorkoutFetch) {
        final Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "refreshView no activity");
            return;
        }

        // The cached device is replaced on every call, so all rows bind against the current
        // primary device.
        primaryBolt = PrimaryBoltManager.getInstance().getPrimaryBolt(false);
        if (primaryBolt == null) {
            Log2.error(TAG, "refreshView no bolt");
            return;
        }

        if (doWorkoutFetch) {
            // Load the live workout first; the list is rebuilt once its details are ready
            WorkoutId primaryLiveWorkoutId = primaryBolt.getType() == 2 ?
                    WorkoutLiveStateManager.getInstance().findWorkoutBySource(WorkoutLiveStateManager.WorkoutSource.LOCAL) : primaryBolt.getTransferToken();
            // With no live workout id nothing is rebuilt and the refresh stops here.
            if (primaryLiveWorkoutId == null) {
                Log2.error(TAG, "refreshView primaryLiveWorkoutId is null");
                return;
            }
            // The callback may run later; a null dao clears the details and rebuilds, and a
            // non-null dao starts the details task.
            StdPeriodDao.observeWorkout(primaryLiveWorkoutId, new StdPeriodDao.PeriodCallback() {

                @Override
                @SuppressLint("StaticFieldLeak")
                public void onResult(@Nullable StdPeriodDao dao) {
                    Log2.verboseOrError(TAG, (dao != null), "<< StdPeriodDao onPreComplete in refreshView", dao);
                    if (dao == null) {
                        Log2.error(TAG, "refreshView no live workout, clearing workout data");
                        liveWorkoutDetails = null;
                        refreshView(false);
                    } else {
                        // Only one load runs at a time; a request made while a task is running is
                        // dropped, and the running task's result is used.
                        if (workoutDetailsTask == null) {
                            workoutDetailsTask = new StdWorkoutDetailsDataTask(TAG, activity, dao) {
                                @Override
                                protected void onResult(@Nullable StdWorkoutDetailsResult result) {
                                    Log2.verboseOrError(TAG, (result != null), "<< StdWorkoutDetailsDataTask onComplete in refreshView", result);
                                    // The task is cleared before rebuilding so setRefreshingState
                                    // below receives false.
                                    workoutDetailsTask = null;
                                    liveWorkoutDetails = result;
                                    refreshView(false);
                                }
                            }.startAsync(activity);
                        }
                    }
                }
            });
            // Returning here means a fetch request never rebuilds the list directly.
            return;
        }

        // The list is rebuilt from scratch on every call, and rows are added in display order.
        listItems.clear();
        isOutdoorRide = null;
        listItems.add(WorkoutTabItemType.SPACER);
        listItems.addUnique(WorkoutTabItemType.DEVICE_INFO);
        int syncCount = primaryBolt.getProfileId();
        String bleAddress = primaryBolt.getShortName();
        // Can be null, and then the indoor/outdoor row is left out below.
        isOutdoorRide = BoltConfigManager.getInstance().isUserOutdoorMode(bleAddress, syncCount);
        // Keeps the refreshing indicator on while a details task is still running.
        setRefreshingState(workoutDetailsTask != null);

        listItems.addUnique(WorkoutTabItemType.SENSORS);

        // Feature 18 enables the route item
        if (primaryBolt.isFeatureSupported(18)) {
            listItems.addUnique(WorkoutTabItemType.ROUTES);
        }

        // Feature 14 enables the planned workout item
        if (primaryBolt.isFeatureSupported(14)) {
            listItems.addUnique(WorkoutTabItemType.PLANNED_WORKOUT);
        }

        // The indoor/outdoor row needs both a known outdoor value and a device type other than 3.
        int mode = primaryBolt.getType();
        if ((isOutdoorRide != null) && (mode != 3)) {
            listItems.addUnique(WorkoutTabItemType.INDOOR_OUTDOOR);
        }

        listItems.addUnique(WorkoutTabItemType.SHARE_LIVE_TRACK);

        if (StdSessionManager.getInstance().hasWorkout()) {
            // Has active workout
            if (StdSensorManager.getInstance().getSensorsMatching(sensorFilter).isEmpty()) {
                // No connected mini - give user a way to end the ride
                listItems.addUnique(WorkoutTabItemType.MINI_WORKOUT_CONTROL);
            }
        }

        // Add map item
        listItems.addUnique(new MapCard(workoutDetailsCallback, null, -1));

        if (liveWorkoutDetails == null) {
            // Clearing the cards means setZoom has nothing to update until details load again.
            workoutRowItems.clear();
        } else {
            // The last session is always selected: with 3 sessions the index is 2. An empty
            // session list gives -1, which is passed on as it is.
            int sessionCount = liveWorkoutDetails.getSessions().size();
            int maxSessionIndex = sessionCount - 1;
            selectedWorkoutIndex = maxSessionIndex;

            // Fills workoutRowItems for the selected session with the stored zoom, and those cards
            // are then placed after the fixed rows.
            WorkoutDetailsCard.populateCards(activity, liveWorkoutDetails, workoutDetailsCallback, workoutRowItems, mapZoom, false, true, maxSessionIndex);

            listItems.addAll(workoutRowItems);
        }

        // Tells the list to redraw from the new listItems.
        updateListState();
    }

    /**
     * Inserts the map view at index 0 of the content layout the first time. The parent check stops
     * a second insert when onCreateView runs again with the same map view.
     */
    private void addMapViewIfNeeded(@NonNull ViewGroup contentLayout) {
        setupMapView(false);
        StdMapView mapView = getMapView();
        if (mapView == null) {
            Log2.error(TAG, "checkAddMapView no map");
            return;
        }
        if (mapView.getParent() != null) {
            Log2.verbose(TAG, "checkAddMapView already added");
            return;
        }
        contentLayout.addView(mapView, 0);
        mapView.setBitmapFactoryMode(new StdMapView.BitmapSink() {

            @Override
            public void onBitmapReady(@NonNull Bitmap bitmap) {
                // Each new bitmap is stored and the list is redrawn; MapCards get it later through
                // onMapSelected.
                mapBitmap = bitmap;
                updateListState();
            }
        });
    }

    /**
     * Sends a set-plan request with no plan. Status 1 shows the not-found dialog and 2 the
     * not-supported dialog, and other codes are only logged; the result that arrives later goes
     * through onSetPlanResult.
     */
    private void clearPlan() {
        int status = sendPlanHelper.sendSetPlan();
        Log2.infoOrError("BCWorkoutTabLiveFragment", SendSetPlanHelper.StatusCodes.isOk(status), "onOptionSelected sendClearPlan", status);

        Activity activity = getHostActivity();
        switch (status) {
            case 1:
                BoltDialogs.showElemntNotFound(activity);
                break;
            case 2:
                BoltDialogs.showFeatureNotSupported(activity);
                break;
        }
    }

    /**
     * Unlike the other lookups here it calls getPrimaryBolt with true, and it returns early with
     * only a log if no device comes back.
     */
    private void clearRoute() {
        BoltDevice bolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        if (bolt == null) {
            Log2.error(TAG, "onClearRouteClick no bolt");
            return;
        }

        int status = sendRouteHelper.sendRoute(bolt);
        Log2.infoOrError(TAG, BCSendSetRouteHelper.RouteResultCodes.isSuccess(status), "onOptionSelected sendClearRoute", status);
        Activity activity = getHostActivity();
        // Same status handling as clearPlan: 1 shows the not-found dialog, 2 the not-supported
        // dialog, anything else is only logged.
        switch (status) {
            case 1:
                BoltDialogs.showElemntNotFound(activity);
                break;
            case 2:
                BoltDialogs.showFeatureNotSupported(activity);
                break;
        }
    }

    @Override
    @Nullable
    protected StdMapView createMapView() {
        Context activity = getHostActivity();
        StdMapView stdMapView = new StdMapView(activity);
        stdMapView.setLogTag(TAG);
        // Uses the shorter screen side, so a 1080 by 2340 screen gives a width of 1080 in either
        // orientation.
        int widthPixels = Math.min(DisplayUtils.getScreenWidth(activity), DisplayUtils.getScreenHeight(activity));
        Resources resources = activity.getResources();
        // The height comes from a dimension resource, with 204 dp converted to pixels when
        // resources are null.
        int heightInPixel = (resources != null ? (int) resources.getDimension(R.dimen.ui_wd_lc_map_height) : DisplayUtils.dpToPx(activity, 204));
        stdMapView.setLayoutParams(new RecyclerView.LayoutParams(widthPixels, heightInPixel));
        return stdMapView;
    }

    @Override
    protected void onMapReady(@NonNull StdMapView map) {
        // Applies the map settings once the map is ready.
        map.configure(StdMapView.buildConfigBundle(true, true, true, false, false, true, null, -1, null, false));
    }

    @Override
    @UiThread
    protected void onMapClicked(@NonNull LatLng position) {
        // A tap on the embedded map opens the full map screen.
        StdMapActivity.launch(getHostActivity(), true, true, true, true, true, true, null, -1, null, false);
    }

    @Override
    @androidx.annotation.AnyThread
    protected int getRefreshTimeout() {
        // The timeout value handed to the base class for refreshing.
        return 30000;
    }

    @Override
    @androidx.annotation.AnyThread
    protected RecyclerView.LayoutManager getRecyclerLayoutManager() {
        return new LinearLayoutManager(getHostActivity()) {

            @Override
            public boolean canScrollVertically() {
                // Vertical scrolling is blocked while scrollLocked is set, no matter what the base
                // manager allows.
                return (!scrollLocked) && super.canScrollVertically();
            }
        };
    }

    @Override
    @UiThread
    protected boolean onPullRefresh() {
        // A pull refresh always refetches the workout, and returning true tells the base class a
        // refresh has started.
        refreshView(true);
        return true;
    }

    @Override
    protected int getItemCount() {
        return listItems.size();
    }

    @Override
    protected boolean isDividerEnabled() {
        return true;
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.grey_5;
    }

    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    /**
     * Tries HistoryCardType codes first, then the tab rows. An unknown code or a card type without
     * a view gets a blank View so the holder can still be created; the spacer is a plain view 8 dp
     * high.
     */
    @Override
    @NonNull
    @UiThread
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = null;
        HistoryCardType cardType = HistoryCardType.fromCode(viewType);
        if (cardType != null) {
            view = cardType.createView(context,parent);
            if (view == null) {
                Log2.error(TAG, "createStdRecyclerViewHolder no layoutId", cardType);
                view = new View(context);
            }
        } else {
            WorkoutTabItemType workoutTabItemType = WorkoutTabItemType.fromCode(viewType);
            if (workoutTabItemType != null) {
                switch (workoutTabItemType) {
                    case DEVICE_INFO:
                        view = new BCWorkoutTabDeviceItem(context);
                        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                        break;
                    case SENSORS:
                        view = new UIWorkoutTabSensorLayout(context);
                        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                        break;
                    case ROUTES:
                        view = new BCWorkoutTabRoutesLayout(context);
                        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                        break;
                    case PLANNED_WORKOUT:
                        view = new BCWorkoutTabPlansLayout(context);
                        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                        break;
                    case SPACER:
                        view = new View(context);
                        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getHostActivity(), 8)));
                        break;
                    case SHARE_LIVE_TRACK:
                        view = new UIItemAction(context);
                        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                        break;
                    case INDOOR_OUTDOOR:
                        view = new BCWorkoutTabRideTypeView(context);
                        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                        break;
                    case MINI_WORKOUT_CONTROL:
                        // Inflated against the parent without attaching, and then its layout
                        // params are replaced.
                        view = layoutInflater.inflate(R.layout.bc_wtfl_mini_connection_lost_layout, parent, false);
                        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                        break;
                }
            } else {
                Log2.error(TAG, "createStdRecyclerViewHolder invalid viewType", viewType);
                view = new View(context);
            }
        }

        return new StdRecyclerView.ItemHolder(view, null);
    }

    @Override
    @UiThread
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position) {
        // Cards bind themselves; tab rows go through bindItemView, and any other entry is only
        // logged, leaving the view unbound.
        Object item = listItems.get(position);
        View view = holder.getContentView();

        if (item instanceof WorkoutDetailsCard) {
            ((WorkoutDetailsCard) item).bindView(view, true);

        } else if (item instanceof WorkoutTabItemType) {
            bindItemView((WorkoutTabItemType) item, view);

        } else {
            Log2.error(TAG, "onItemPopulate invalid item", position, item);
        }
    }

    @Override
    protected int getItemViewType(int position) {
        // Cards report their own id, rows their enum code, and any other entry gets 0.
        Object item = listItems.get(position);
        if (item instanceof WorkoutDetailsCard) {
            return ((WorkoutDetailsCard) item).getId();

        } else if (item instanceof WorkoutTabItemType) {
            return ((WorkoutTabItemType) item).getCode();

        } else {
            Log2.error(TAG, "getStdRecyclerItemViewType invalid item", position, item);
            return 0;
        }
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Returns the host activity when it implements the callback, and otherwise a callback that
     * does nothing, so callers never get null.
     */
    @androidx.annotation.AnyThread
    @NonNull
    protected UIWorkoutTabFragment.ParentCallback getParentCallback() {
        Activity activity = getHostActivity();
        if (activity instanceof UIWorkoutTabFragment.ParentCallback)
            return (UIWorkoutTabFragment.ParentCallback) activity;

        Log2.error(TAG, "getParent no parent");
        return new UIWorkoutTabFragment.ParentCallback() {

            @Override
            public void onVisibilityChanged(boolean isVisibleToUser) {
            }
        };
    }

    @NonNull
    @UiThread
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Assumes the base view is a ViewGroup so the map view can be inserted into it.
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        addMapViewIfNeeded(view);
        return view;
    }

    @UiThread
    @Override
    public void onResume() {
        Log2.info(TAG, "onResume");
        super.onResume();
        // The location is read once per resume, before the refresh, so the routes row binds with
        // it.
        lastLocation = StdLocationManager.getInstance().getLocation();
        refreshView(true);
    }

    @UiThread
    @Override
    public void onStart() {
        Log2.info(TAG, "onStart");
        super.onStart();

        Activity activity = getHostActivity();
        // Every listener and helper is bound to the host activity here and detached in onStop, so
        // callbacks arrive only while the fragment is started.
        liveStateListener.attach(activity);
        sensorConnectionListener.attach(activity);
        remoteSensorListener.attach(activity);
        boltConnectionListener.attach(activity);
        boltCfgListener.attach(activity);
        sendRouteHelper.attach(activity);
        sendPlanHelper.attach(activity);
        boltCfgChangeListener.attach(activity);
        periodDaoListener.attach(activity);
        bluetoothListener.attach(activity);
    }

    @UiThread
    @Override
    public void onStop() {
        Log2.info(TAG, "onStop");
        super.onStop();
        // Detaches the same set that onStart attached, so no refresh is triggered after the
        // fragment stops.
        liveStateListener.detach();
        sensorConnectionListener.detach();
        remoteSensorListener.detach();
        boltConnectionListener.detach();
        boltCfgListener.detach();
        sendRouteHelper.detach();
        sendPlanHelper.detach();
        boltCfgChangeListener.detach();
        periodDaoListener.detach();
        bluetoothListener.detach();
    }
}
