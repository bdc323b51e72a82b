/*
 * Shows the remote sensors of one head unit, identified by the boltId argument, as a list with a
 * saved section and an unsaved (discovered) section, and lets the user pair, forget, rename and
 * configure them. While the fragment is started, three event receivers are attached to the host
 * activity and a poller repeatedly sends discovery requests through the unit's
 * RemoteSensorProcessor. Any event that may change the list calls refreshView, which rebuilds the
 * items list from the processor; createViewHolder and bindViewHolder then render those items by
 * view type. Tapping a paired row opens a bottom sheet of options built from the sensor's type and
 * stored configuration. Actions that need screens outside this fragment go to the host through
 * SensorActionListener.
 */
package com.ralrevio.boltcompanion.ui.sensors;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.bolt.sync.BoltCfgManager;
import app.log.Log2;
import app.log.LogFormat;
import app.http.NetworkUtils;
import app.env.Poller;
import app.units.Distance;
import app.util2.SafeList;
import hardware.connector.DeviceStatus;
import app.bolt.transfer.BoltDeviceApi;
import app.bolt.transfer.BoltSensorManager;
import app.device.api.Capability.CapabilityType;
import app.sensor.model.DeviceCapabilities;
import app.sensor.model.DeviceType;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import app.fit.session.StdFormatter;
import app.sensor.processor.RemoteSensor;
import app.sensor.processor.RemoteSensorProcessor;
import app.resources.SensorResources;
import app.ui.dialog.BottomSheetOptionsFragment;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.crux.codecs.bolt.CruxBoltSensorStatus;
import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.crux.sensor.CruxSensorLocation;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.ui.common.BaseNotifActivity;
import com.ralrevio.support.ui.common.UIItemHeader;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.ui.sensor.UISensorInfoActivity;
import com.ralrevio.support.ui.sensor.UISensorItemView;
import com.ralrevio.support.ui.setupdevices.fwu.UIFwuActivity;
import com.ralrevio.support.ui.setupdevices.fwu.UISelectFirmwareActivity;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RemoteSensorsFragment extends StdListFragment {
    /**
     * Looks the device up again on every call instead of caching it, so every caller must handle a
     * null result, for example while boltId is still the empty string because onCreate found no
     * argument.
     */
    private BoltDevice getBolt() {
        return BCSensorManager.getInstance4().getBoltByBoltId(boltId, true);
    }

    /**
     * Log tag used by every Log2 call in this fragment and returned from getLogTag.
     */
    @NonNull
    private static final String TAG = "BCRemoteSensorsFragment";

    /**
     * Set once in onCreate from the "boltId" argument that newInstance writes, and left empty when
     * that argument is missing. It is compared with the string id in config change events and
     * passed to every configuration read and write below.
     */
    @NonNull
    private String boltId = "";

    /**
     * Flat row model for the recycler view, cleared and rebuilt by refreshView. Positions passed
     * to bindViewHolder and getItemViewType index into it, and showSensorLocationDialog scans it
     * for other tyre pressure sensors, so it always reflects the state at the last refresh.
     */
    @NonNull
    private List<ListItem> items = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.info(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // A fragment created without this argument gets null here. It then keeps the empty id and
        // asks the host to refresh instead of showing a list for an unknown unit.
        String boltId = getArgumentsOrNew().getString("boltId");
        if (boltId == null) {
            Log2.error(TAG, "onCreate no boltId");
            getCallbacks().requestRefresh();
        } else {
            this.boltId = boltId;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on every resume makes changes made on another screen, such as a wheel
        // circumference or gear edit, visible when the user comes back.
        refreshView();
    }

    @Override
    public void onStart() {
        Log2.info(TAG, "onStart");

        super.onStart();

        // Receivers attached here are detached in onStop, so events only reach this fragment
        // between start and stop. The poller starts alongside them, and one discovery request is
        // sent right away so the unsaved section begins filling before the first poll fires.
        Activity activity = getHostActivity();
        remoteSensorListener.attach(activity);
        sensorCfgListener.attach(activity);
        boltConnectionListener.attach(activity);
        discoveryPoller.start();

        RemoteSensorProcessor remoteSensorProcessor = getRemoteSensorProcessor();
        if (remoteSensorProcessor != null) {
            boolean isSent = remoteSensorProcessor.sendStartDiscovery();
            Log2.infoOrError(TAG, isSent, "onStop sendStopDiscovery", LogFormat.okOrFailed(isSent));
        }
    }

    @Override
    public void onStop() {
        Log2.info(TAG, "onStop");

        super.onStop();

        // Mirrors onStart in the same order: receivers detach, polling stops and a stop discovery
        // request is sent, so discovery does not keep running once the screen is stopped.
        remoteSensorListener.detach();
        sensorCfgListener.detach();
        boltConnectionListener.detach();
        discoveryPoller.stop();

        RemoteSensorProcessor remoteSensorProcessor = getRemoteSensorProcessor();
        if (remoteSensorProcessor != null) {
            boolean isSent = remoteSensorProcessor.sendStopDiscovery();
            Log2.infoOrError(TAG, isSent, "onStop sendStopDiscovery", LogFormat.okOrFailed(isSent));
        }
    }

    //*********************************************************************************************
    // LISTENERS
    //*********************************************************************************************

    @NonNull
    private final BoltDevice.RomUpgradeReceiver boltConnectionListener = new BoltDevice.RomUpgradeReceiver() {
        // Any connection change triggers a full refresh. The int id is only logged and is not
        // compared with this fragment's unit, so changes on other units also rebuild the list.
        @Override
        protected void onConnectionStateChanged(int boltId, @NonNull DeviceStatus.ConnectionState state) {
            Log2.info(TAG, "<< BCBolt onConnectionStateChanged", boltId, state);
            refreshView();
        }
    };

    /**
     * Receives results from the remote sensor processor. Each callback first checks that the
     * event's int id equals the sensor id of the unit this fragment shows; events for any other
     * unit are only logged.
     */
    @NonNull
    private final RemoteSensorProcessor.Events remoteSensorListener = new RemoteSensorProcessor.Events() {

        @Override
        protected void onPairResult(int boltId, @NonNull CruxBoltSensorId sensorId, @NonNull BoltSensorManager.LookupResult result) {
            // isOk picks the log level and stops the success path after the busy overlay is
            // hidden. A failed pair leaves the list untouched.
            boolean isOk = result == BoltSensorManager.LookupResult.OK;

            BoltDevice boltDevice = getBolt();
            if (boltDevice != null && boltDevice.getSensorId() == boltId) {
                Log2.verboseOrError(TAG, isOk, "<< StdRemoteSensorProcessor onPairSensorRsp", boltId, sensorId, result);
                // Hides the overlay that pairSensor showed after a successful send. This runs
                // before the result check, so it happens on both success and failure.
                hideBusyOverlay();
                if (!isOk) {
                    return;
                }

                RemoteSensor remoteSensor = getRemoteSensor(sensorId);
                if (remoteSensor == null) {
                    Log2.error(TAG, "onPairSensorRsp no remoteSensor", sensorId);
                    return;
                }
                // After a successful pair, a left power pedal under an app profile that
                // isAlphaPlus accepts opens its own details screen and nothing else happens. For
                // other sensors that have a remote-only id and support wheel circumference, such
                // as GENERIC_BIKE_SPEED, the host is sent straight to wheel circumference setup.
                boolean isAlphaPlusBuild = CruxAppProfileType.isAlphaPlus(StdCfgManager.getInstance().getAppProfile(null));
                if (isAlphaPlusBuild && remoteSensor.getProductType() == DeviceType.WAHOO_POWER_PEDALS_LEFT) {
                    // Let's launch new power pedals details screen for build of Alpha or higher
                    Activity activity = getActivity();
                    if (activity == null) {
                        Log2.error(TAG, "onPairSensorRsp activity is null");
                        return;
                    }
                    // boltDevice cannot be null here because the outer condition already checked
                    // it.
                    BCPowerPedalsSensorDetailsActivity.launch(activity, boltDevice.getSensorId(), remoteSensor.getSensorId());
                    return;
                }
                // Only sensors with a remote-only id can get wheel setup; any other paired sensor
                // is logged and nothing is launched.
                Integer remoteOnlySensorId = remoteSensor.getRemoteOnlySensorId();
                if (remoteOnlySensorId != null) {
                    DeviceType sensorDeviceType = remoteSensor.getProductType();
                    if (supportsWheelCircumference(sensorDeviceType, remoteOnlySensorId)) {
                        Log2.info(TAG, "onPairSensorRsp", sensorDeviceType, "launchBCWheelCircFragment");
                        getCallbacks().configureWheelCircumference(RemoteSensorsFragment.this.boltId, remoteOnlySensorId);
                    }
                } else {
                    Log2.error(TAG, "onPairSensorRsp unexpected remote-remote", remoteSensor);
                }
            } else {
                Log2.verboseOrError(TAG, isOk, "<< StdRemoteSensorProcessor onPairSensorRsp (not mine)", boltId, sensorId, result);
            }
        }

        @Override
        protected void onForgetResult(int boltId, @NonNull CruxBoltSensorId sensorId, @NonNull BoltSensorManager.LookupResult result) {
            boolean isOk = result == BoltSensorManager.LookupResult.OK;

            BoltDevice boltDevice = getBolt();
            if (boltDevice != null && boltDevice.getSensorId() == boltId) {
                Log2.verboseOrError(TAG, isOk, "<< StdRemoteSensorProcessor onForgetSensorRsp", boltId, sensorId, result);
                // A forget result only hides the overlay. The list itself is rebuilt by later
                // status events, the poller or the next resume.
                hideBusyOverlay();
            } else {
                Log2.verboseOrError(TAG, isOk, "<< StdRemoteSensorProcessor onForgetSensorRsp (not mine)", boltId, sensorId, result);
            }
        }

        @Override
        protected void onSensorStatus(int boltId, @NonNull CruxBoltSensorId sensorId) {
            BoltDevice boltDevice = getBolt();
            if (boltDevice != null && boltDevice.getSensorId() == boltId) {
                Log2.verbose(TAG, "<< StdRemoteSensorProcessor onSensorStatus", boltId, sensorId);

                // Only remote-only sensors appear in this list, so status changes for sensors
                // without a remote-only id do not trigger a rebuild.
                if (sensorId.getRemoteOnlySensorId() == null) {
                    Log2.verbose(TAG, "onSensorStatus ignoring remote-remote", sensorId);
                } else {
                    refreshView();
                }
            } else {
                Log2.verbose(TAG, "<< StdRemoteSensorProcessor onSensorStatus (not mine)", boltId, sensorId);
            }
        }
    };

    /**
     * Each poll re-sends the discovery request and rebuilds the list. This makes newly found
     * sensors and changed signal strengths appear without any other event. When the unit or its
     * processor is unavailable, the poll does nothing at all.
     */
    @NonNull
    private final Poller discoveryPoller = new Poller(10000, "BCSensorManagementFragment") {
        @Override
        protected void onPoll() {
            RemoteSensorProcessor remoteSensorProcessor = getRemoteSensorProcessor();
            if (remoteSensorProcessor == null) {
                return;
            }
            boolean isSent = remoteSensorProcessor.sendStartDiscovery();
            Log2.infoOrError(TAG, isSent, "onPoll sendStartDiscovery");
            refreshView();
        }
    };

    @NonNull
    private final BoltCfgManager.CfgChangeReceiver sensorCfgListener = new BoltCfgManager.CfgChangeReceiver() {
        @Override
        protected void onSensorCfgChanged(@Nullable String boltId, int deviceId, @NonNull BoltDeviceApi.BikeSetting bikeSetting, @Nullable String token) {
            // Config events carry a string unit id. equals returns false for a null id, so such
            // events are treated as belonging to another unit and ignored.
            if (!RemoteSensorsFragment.this.boltId.equals(boltId)) {
                Log2.info(TAG, "<< BCfgManager onSensorCfgChanged (not mine)", boltId, deviceId, bikeSetting);
                return;
            }

            Log2.info(TAG, "<< BCfgManager onSensorCfgChanged", boltId, deviceId, bikeSetting);
            refreshView();
        }
    };

    //*********************************************************************************************
    // UI
    //*********************************************************************************************

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected int getBackgroundColorRes() {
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

    /**
     * Creates a view for each of the three ListItem view types. Header and placeholder rows
     * inflate layouts. Sensor rows are built in code as a UISensorItemView, which bindViewHolder
     * relies on when it casts the content view. An unknown type reports an assertion and gets an
     * empty View.
     */
    @Override
    @NonNull
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case ListItem.VIEW_TYPE_HEADER: {
                View view = inflater.inflate(R.layout.bc_remote_sensors_fragment_header, parent, false);
                return new StdRecyclerView.ItemHolder(view, null);
            }
            case ListItem.VIEW_TYPE_SENSOR: {
                UISensorItemView sensorItem = new UISensorItemView(getHostActivity());
                return new StdRecyclerView.ItemHolder(sensorItem, null);
            }
            case ListItem.VIEW_TYPE_UNSAVED_PLACEHOLDER: {
                View view = inflater.inflate(R.layout.bc_remote_sensors_fragment_undiscovered, parent, false);
                return new StdRecyclerView.ItemHolder(view, null);
            }
            default:
                Log2.reportAssertion();
                return new StdRecyclerView.ItemHolder(new View(context), null);
        }
    }

    /**
     * Fills a recycled row from the item at the same position in items. Header rows only set their
     * title, placeholder rows need no binding, and sensor rows are bound from the processor's live
     * data.
     */
    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder itemHolder, int position) {
        ListItem listItem = items.get(position);
        View v = itemHolder.getContentView();
        switch (listItem.viewType) {
            case ListItem.VIEW_TYPE_HEADER: {
                HeaderItem headerItem = (HeaderItem) listItem;
                UIItemHeader headerView = v.findViewById(R.id.bc_rsfh_header);
                headerView.setTitleText(headerItem.titleResId, false);
                return;
            }
            case ListItem.VIEW_TYPE_SENSOR: {
                // A sensor row is bound from the processor's current state, not from the
                // SensorItem, which holds only the remote-only id. When the processor, the sensor
                // or the unit is missing, the method returns without binding the row.
                RemoteSensorProcessor remoteSensorProcessor = getRemoteSensorProcessor();
                if (remoteSensorProcessor == null) {
                    Log2.error(TAG, "onItemPopulate no remoteSensorProcessor");
                    getCallbacks().requestRefresh();
                    return;
                }

                final int sensorId = ((SensorItem) listItem).deviceNumber;
                final RemoteSensor remoteSensor = remoteSensorProcessor.findRemoteOnlySensor(sensorId);
                if (remoteSensor == null) {
                    return;
                }

                UISensorItemView sensorItem = (UISensorItemView) v;
                BoltDevice boltDevice = getBolt();
                if (boltDevice == null) {
                    return;
                }

                List<BoltSensorManager.AntSensor> antSensorIds = remoteSensor.getAntSensorIds();
                // Only the first ANT device number is shown. The value -1 is passed when the
                // sensor reports no ANT ids.
                int antDeviceNumber = antSensorIds.size() > 0 ? antSensorIds.get(0).getDeviceNumber() : -1;
                boolean isPaired = remoteSensor.isPaired();
                // The update flag is the OR of the sensor and all its children. For example, a
                // pedal pair where only the child pedal needs an update still flags the row.
                boolean firmwareUpdateRequired = remoteSensor.isFirmwareUpdateRequired();
                List<RemoteSensor> children = remoteSensor.getChildren();
                for (RemoteSensor child : children) {
                    firmwareUpdateRequired |= child.isFirmwareUpdateRequired();
                }
                // The last argument tells the row whether the sensor has any children.
                sensorItem.bind(remoteSensor.getDisplayName(getHostActivity()), remoteSensor.getProductType(), isPaired,
                        antDeviceNumber, remoteSensor.getRssi(), firmwareUpdateRequired,
                        remoteSensor.getConnectionState(), children.size() > 0);

                // Rows are recycled, so each branch sets or clears the listeners for the current
                // sensor. Paired rows open the options menu on a click and the firmware version
                // menu on a secret icon click. Unpaired rows have no row click and pair from the
                // detail action instead.
                if (isPaired) {

                    sensorItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {
                        @Override
                        public void onUIItemClick(@NonNull UIItemView uiItem) {
                            showSensorMenu(sensorId, remoteSensor);
                        }
                    });

                    sensorItem.setOnIconSecretClickListener(new UISensorItemView.OnSecretClickListener() {
                        @Override
                        public void onSecretClick() {
                            showFirmwareVersionMenu(sensorId);
                        }
                    });
                } else {
                    sensorItem.setOnClickListener((UIItemView.OnUIItemClickListener) null);
                    sensorItem.setOnDetailClickListener(new UIItemView.OnDetailClickListener() {
                        @Override
                        public void onDetailClick(@NonNull UIItemView uiItem) {
                            pairSensor(remoteSensor);
                        }
                    });
                    sensorItem.setOnIconSecretClickListener(null);
                }
                return;
            }
            default:
        }
    }

    @Override
    protected int getItemCount() {
        return items.size();
    }

    @Override
    protected int getItemViewType(int position) {
        // A null entry reports an assertion and falls back to the header type, so createViewHolder
        // still gets a known type.
        ListItem item = items.get(position);
        if (item == null) {
            Log2.reportAssertion();
            return ListItem.VIEW_TYPE_HEADER;
        }
        return item.viewType;
    }

    /**
     * Rebuilds items in display order: the saved header, the saved sensors, the unsaved header,
     * then either the unpaired discovered sensors sorted strongest signal first or one
     * placeholder. Sensors without a remote-only id are logged and skipped in both sections, and
     * hidden product types are removed first. Both exits call updateListState after items is
     * rebuilt.
     */
    private void refreshView() {
        items.clear();

        items.add(new HeaderItem(R.string.SAVED_SENSORS));

        RemoteSensorProcessor remoteSensorProcessor = getRemoteSensorProcessor();
        // Without a processor only the saved header has been added. The host is asked to refresh
        // and the list state is updated before returning.
        if (remoteSensorProcessor == null) {
            Log2.error(TAG, "refreshView no remoteSensorProcessor");
            getCallbacks().requestRefresh();
            // Without a processor the list holds only the saved header; updateListState is still
            // called so the shown rows match items.
            updateListState();
            return;
        }

        // getSensorList(true) supplies the saved section here and getSensorList(false) the
        // discovered section below. Both results go through removeHiddenSensors before any row is
        // added.
        Collection<RemoteSensor> savedSensors = remoteSensorProcessor.getSensorList(true);
        removeHiddenSensors(savedSensors);

        for (RemoteSensor remoteSensor : savedSensors) {
            Integer remoteOnlySensorId = remoteSensor.getRemoteOnlySensorId();
            if (remoteOnlySensorId != null) {
                items.add(new SensorItem(remoteOnlySensorId, remoteSensor.getProductType(), true));
            } else {
                Log2.error(TAG, "refreshView unexpected remote-remote sensor in the remote-only list", remoteSensor);
            }
        }

        items.add(new HeaderItem(R.string.UNSAVED_SENSORS));

        // The discovered list is wrapped in a SafeList so it can be sorted with sortKeepDups.
        SafeList<RemoteSensor> discoveredSensors = new SafeList<>(remoteSensorProcessor.getSensorList(false));
        removeHiddenSensors(discoveredSensors);

        discoveredSensors.sortKeepDups(new Comparator<RemoteSensor>() {
            @Override
            public int compare(@NonNull RemoteSensor o1, @NonNull RemoteSensor o2) {
                // Sorts by descending RSSI. With o1 at -45 and o2 at -70 the result is -70 - (-45)
                // = -25, so the -45 sensor comes first.
                return o2.getRssi() - o1.getRssi();
            }
        });

        // Equal counts select the placeholder. For example, three saved and three discovered
        // sensors give a single placeholder row. Otherwise each discovered sensor that is not
        // paired gets an unsaved row.
        if (discoveredSensors.size() == savedSensors.size()) {
            // all discovered sensors are already hooked up
            items.add(new UnsavedPlaceholderItem());

        } else {
            for (RemoteSensor remoteSensor : discoveredSensors) {
                // Paired sensors are skipped here because they already appear in the saved
                // section.
                if (!remoteSensor.isPaired()) {
                    Integer remoteOnlySensorId = remoteSensor.getRemoteOnlySensorId();
                    if (remoteOnlySensorId != null) {
                        items.add(new SensorItem(remoteOnlySensorId, remoteSensor.getProductType(), false));
                    } else {
                        Log2.error(TAG, "refreshView unexpected remote-remote sensor in the remote-only list", remoteSensor);
                    }
                }
            }
        }

        updateListState();
    }

    //*********************************************************************************************
    // CLICK HANDLERS
    //*********************************************************************************************

    private void pairSensor(@NonNull RemoteSensor remoteSensor) {
        // Sends the pair request for the sensor's full id. The busy overlay with 10000 is shown
        // only when the send succeeded, and onPairResult hides it when a result for this unit
        // arrives.
        RemoteSensorProcessor remoteSensorProcessor = getRemoteSensorProcessor();
        if (remoteSensorProcessor == null) {
            Log2.error(TAG, "onPairSensorSelected no remoteSensorProcessor", remoteSensor);
            return;
        }

        boolean isSent = remoteSensorProcessor.sendPairSensor(remoteSensor.getSensorId());
        Log2.infoOrError(TAG, isSent, "onPairSensorSelected sendPairSensor", remoteSensor, LogFormat.okOrFailed(isSent));
        if (isSent) {
            showBusyOverlay(10000);
        }
    }

    /**
     * Builds a bottom sheet of actions for a paired sensor and dispatches the chosen id in the
     * listener. Each option is tagged with an Options id or with 100 plus a child index. Which
     * options appear depends on the product type, the unit's feature support and stored
     * configuration for this boltId and sensorId. The left power pedal under an Alpha-plus profile
     * skips the sheet and opens its details screen.
     */
    private void showSensorMenu(int sensorId, @NonNull final RemoteSensor remoteSensor) {
        final StdCfgManager cfgManager = StdCfgManager.getInstance();

        // The activity is checked again inside the listener because the sheet can be answered
        // after this activity has gone.
        final Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "onPairedSensorClicked no activity");
            return;
        }

        final BoltDevice boltDevice = getBolt();
        if (boltDevice == null) {
            Log2.error(TAG, "onPairedSensorClicked no bolt");
            return;
        }

        if (CruxAppProfileType.isAlphaPlus(StdCfgManager.getInstance().getAppProfile(null))
                && remoteSensor.getProductType() == DeviceType.WAHOO_POWER_PEDALS_LEFT) {
            // Let's launch new power pedals details screen for build of Alpha or higher
            BCPowerPedalsSensorDetailsActivity.launch(activity, boltDevice.getSensorId(), remoteSensor.getSensorId());
            return;
        }

        // The status's product type drives the radar and wheel options, while the sensor's own
        // product type drives the pedal handling further down.
        final CruxBoltSensorStatus sensorStatus = remoteSensor.getStatus();

        List<BottomSheetOptionsFragment.BottomSheetOption> options = new ArrayList<>();
        if (isRadarSensor(sensorStatus.getProductType())) {
            options.add(new BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_radar,
                    getStringRes(R.string.radar_Alert_settings),
                    Options.RADAR));
        }
        // Rename appears only when the unit reports feature 10 as supported.
        if (boltDevice.isFeatureSupported(10)) {
            options.add(new BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_edit,
                    getStringRes(R.string.Rename),
                    Options.RENAME));
        }
        if (supportsWheelCircumference(sensorStatus.getProductType(), sensorId)) {
            options.add(new BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_edit,
                    getStringRes(R.string.set_wheel_circumference),
                    Options.SET_WHEEL_CIRC));
        }
        if (hasGearConfig(sensorId)) {
            options.add(new BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_hist_gears,
                    getStringRes(R.string.fragment_bike_gear_cfg_menu_option),
                    Options.SET_GEARS));
        }
        if (hasCrankLength(sensorId)) {
            options.add(new BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_edit,
                    getStringRes(R.string.configure_crank_length),
                    Options.SET_CRANK_LENGTH));
        }
        // Add fwu action in overflow menu for fwu available sensors
        DeviceType productType = remoteSensor.getProductType();
        // The single firmware action is offered for every type except the left pedal, which gets
        // the combined pedal action further down.
        boolean leftUpdateRequired = remoteSensor.isFirmwareUpdateRequired();
        if (productType != DeviceType.WAHOO_POWER_PEDALS_LEFT && leftUpdateRequired) {
            options.add(new BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_report,
                    getStringRes(R.string.configure_firmware_upgrade_required),
                    Options.FWU_ACTION));
        }
        final List<RemoteSensor> children = remoteSensor.getChildren();
        // Child firmware actions use 100 plus the child's index as their id, so the listener's
        // default branch recovers the child with children.get(id - 100); for example the child at
        // index 1 gets id 101. Right pedal children are skipped because the pedal action covers
        // them.
        for (int i = 0; i < children.size(); i++) {
            RemoteSensor child = children.get(i);
            // The right pedal is updated through the left pedal's fwu action
            if (child.getProductType() == DeviceType.WAHOO_POWER_PEDALS_RIGHT) {
                continue;
            }
            if (child.isFirmwareUpdateRequired()) {
                options.add(new BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_report,
                        String.format(getStringRes(R.string.Remote_FWU_Update_RemoteRemote_Firmware),
                                SensorResources.getProductName(activity, child.getProductType())),
                        100 + i));
            }
        }
        CruxBoltSensorId rightPedalId = null;
        boolean rightUpdateRequired = false;
        // For a left pedal, the last right pedal child found is kept. One PEDAL_FWU_ACTION is
        // added when either pedal needs an update, and the right pedal's flag and id are saved for
        // the listener.
        if (productType == DeviceType.WAHOO_POWER_PEDALS_LEFT) {
            boolean hasRightPedal = false;
            RemoteSensor rightPedal = null;
            for (RemoteSensor child : children) {
                if (child.getProductType() == DeviceType.WAHOO_POWER_PEDALS_RIGHT) {
                    rightPedal = child;
                }
            }
            // Add one fwu action covering both pedals
            if (rightPedal != null) {
                hasRightPedal = true;
            }
            if (hasRightPedal) {
                rightUpdateRequired = rightPedal.isFirmwareUpdateRequired();
                rightPedalId = rightPedal.getSensorId();
            }
            if (leftUpdateRequired || rightUpdateRequired) {
                options.add(new BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_report,
                        getStringRes(R.string.configure_firmware_upgrade_required),
                        Options.PEDAL_FWU_ACTION));
            }
        }
        // The location option only appears for tyre pressure sensors whose location is already one
        // of the two values the dialog writes.
        if (canSetSensorLocation(sensorId, remoteSensor)) {
            options.add(new BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_edit,
                    getStringRes(R.string.sensor_cfg_Set_Sensor_Location),
                    Options.SET_SENSOR_LOCATION));
        }

        // The odometer entry shows the stored distance, formatted by StdFormatter with unit 11
        // when the metric speed and distance setting is true and 12 otherwise, next to the
        // matching label. The cast expects getUserValue to return a Boolean for that key.
        if (cfgManager.hasOdometer(boltId, sensorId)) {
            final long odoM = cfgManager.getOdometerM(boltId, sensorId);
            final boolean metric = (Boolean) cfgManager.getUserValue(ProfileSettingKey.METRIC_SPEED_DISTANCE);

            final int unitId = metric ? 11 : 12;
            final String odoUnit = metric ? getStringRes(R.string.bdefn_name_KM_Odometer) : getStringRes(R.string.bdefn_name_MI_Odometer);
            final String odoText = StdFormatter.getInstance().formatDistance(odoM, unitId);
            final String odoText2 = odoUnit + ": " + odoText;

            options.add(new BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_workout_road_biking,
                    odoText2,
                    Options.ODOMETER));
        }

        // The odometer and charge count entries only display values: their cases in the listener
        // do nothing.
        if (cfgManager.hasChargeCount(boltId, sensorId)) {
            final int chargeCount = cfgManager.getChargeCount(boltId, sensorId);
            final String chargeCountText = getStringRes(R.string.bdefn_name_Charge_count) + ": " + chargeCount;
            options.add(new BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_battery_charging,
                    chargeCountText,
                    Options.CHARGE_COUNT));
        }

        // Forget is added last and in red text, so it always closes the sheet.
        options.add(new BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_trash,
                R.color.uibutton_text_light_red,
                getStringRes(R.string.forget_sensor),
                Options.FORGET));

        if (options.isEmpty()) {
            return;
        }

        final String title = remoteSensor.getDisplayName(activity);
        // Copied into final locals so the anonymous listener below can read them.
        final boolean finalRightUpdateRequired = rightUpdateRequired;
        final CruxBoltSensorId finalRightPedalId = rightPedalId;
        // The cast expects the host to be a BaseNotifActivity, whose support fragment manager
        // shows the sheet.
        BottomSheetOptionsFragment.show(((BaseNotifActivity) activity).getSupportFragmentManager(), title, options, new BottomSheetOptionsFragment.OptionSelectedListener() {
            @Override
            public void onOptionSelected(int id) {
                Activity activity = getLiveActivity();
                if (activity == null) {
                    Log2.error(TAG, "onPairedSensorClicked no activity");
                    return;
                }
                switch (id) {
                    case Options.FORGET: {
                        forgetSensor(remoteSensor);
                        break;
                    }
                    case Options.RADAR: {
                        getCallbacks().configureRadarAlerts(boltId);
                        break;
                    }
                    case Options.RENAME: {
                        renameSensor(sensorId, remoteSensor);
                        break;
                    }
                    case Options.SET_WHEEL_CIRC: {
                        getCallbacks().configureWheelCircumference(boltId, sensorId);
                        break;
                    }
                    case Options.SET_CRANK_LENGTH: {
                        showCrankLengthDialog(sensorId);
                        break;
                    }
                    case Options.SET_GEARS: {
                        getCallbacks().configureGears(boltId, sensorId);
                        break;
                    }
                    case Options.SET_SENSOR_LOCATION: {
                        showSensorLocationDialog(activity, sensorId);
                        break;
                    }
                    case Options.FWU_ACTION: {
                        // Every firmware action first checks for a network connection. When the
                        // device is offline it shows an explanatory dialog instead of opening the
                        // update screen.
                        if (!NetworkUtils.isOnline(activity)) {
                            // Alert the user that firmware update needs a data connection
                            Dialogs.showOkDialogWithTitle(activity, 0, R.string.fwu_data_connection_required, R.string.fwu_data_connection_required_desc, R.string.OK);
                        } else {
                            UIFwuActivity.launchForRemoteSensor(activity, boltDevice.getSensorId(), remoteSensor.getSensorId());
                        }
                        break;
                    }
                    case Options.PEDAL_FWU_ACTION: {
                        if (!NetworkUtils.isOnline(activity)) {
                            // Alert the user that firmware update needs a data connection
                            Dialogs.showOkDialogWithTitle(activity, 0, R.string.fwu_data_connection_required, R.string.fwu_data_connection_required_desc, R.string.OK);
                        } else {
                            // Picks the pedal update target. When both flags are true, both ids go
                            // to launchForProxy. When only the right flag is true, only the right
                            // pedal is updated. Every other case, including only the left flag,
                            // updates the left pedal.
                            if (leftUpdateRequired && finalRightUpdateRequired) {
                                // Both pedals need fwu
                                List<CruxBoltSensorId> itemsIds = new ArrayList<>();
                                itemsIds.add(remoteSensor.getSensorId());
                                itemsIds.add(finalRightPedalId);
                                UIFwuActivity.launchForProxy(activity, boltDevice.getSensorId(), itemsIds, false, null);
                            } else if (!leftUpdateRequired && finalRightUpdateRequired) {
                                // Only right pedal needs fwu
                                UIFwuActivity.launchForRemoteSensor(activity, boltDevice.getSensorId(), finalRightPedalId);
                            } else {
                                // Only left pedal needs fwu
                                UIFwuActivity.launchForRemoteSensor(activity, boltDevice.getSensorId(), remoteSensor.getSensorId());
                            }
                        }
                        break;
                    }
                    case Options.ODOMETER: {
                        break;
                    }
                    case Options.CHARGE_COUNT: {
                        break;
                    }
                    default: {
                        // Any id not matched above is a child firmware action built as 100 plus an
                        // index. It maps back to the child at id - 100 in the list captured when
                        // the sheet was built.
                        final RemoteSensor child = children.get(id - 100);
                        if (!NetworkUtils.isOnline(activity)) {
                            // Alert the user that firmware update needs a data connection
                            Dialogs.showOkDialogWithTitle(activity, 0, R.string.fwu_data_connection_required, R.string.fwu_data_connection_required_desc, R.string.OK);
                        } else {
                            // Launch fwu for the selected child sensor
                            UIFwuActivity.launchForRemoteSensor(activity, boltDevice.getSensorId(), child.getSensorId());
                        }
                    }
                }
            }
        });
    }

    private void forgetSensor(@NonNull RemoteSensor remoteSensor) {
        // Works like pairSensor: it sends forget for the sensor's full id and shows the busy
        // overlay only when the send succeeded. onForgetResult hides the overlay.
        RemoteSensorProcessor remoteSensorProcessor = getRemoteSensorProcessor();
        if (remoteSensorProcessor == null) {
            Log2.error(TAG, "onPairedSensorClicked no remoteSensorProcessor", remoteSensor);
            return;
        }

        boolean isSent = remoteSensorProcessor.sendForgetSensor(remoteSensor.getSensorId());
        Log2.infoOrError(TAG, isSent, "onForgetSensorSelected sendForgetSensor", remoteSensor, LogFormat.okOrFailed(true));
        if (isSent) {
            showBusyOverlay(10000);
        }
    }

    /**
     * Opens a text input seeded with the current display name and the product name. Empty input
     * falls back to the product name, so clearing the field restores the default. A name equal to
     * the current one is not written; any other name is stored through BoltCfgManager for this
     * unit and sensor id, and the list is rebuilt.
     */
    private void renameSensor(final int sensorId, @NonNull final RemoteSensor remoteSensor) {
        Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "onRenameSensorSelected no activity", remoteSensor);
            return;
        }

        final String productName = SensorResources.getProductName(activity, remoteSensor.getProductType());
        final String currentName = remoteSensor.getDisplayName(activity);

        Dialogs.showTextInput(activity, 0, R.string.rename_sensor, null, currentName, productName, new Dialogs.TextInputCallback() {
            @Override
            protected void onSubmit(@NonNull String name) {
                if (name.isEmpty()) {
                    name = productName;
                }
                if (name.equals(currentName)) {
                    Log2.info(TAG, "onRenameSensorSelected name matches", currentName);
                } else {
                    Log2.info(TAG, "onRenameSensorSelected setDisplayName", name);
                    BoltCfgManager.getInstance2().setDisplayName(boltId, sensorId, name);
                    refreshView();
                }
            }
        });
    }

    /**
     * Opened by a secret icon click on a paired row. Lists the firmware version of the sensor and
     * of each child that reports a non-empty version, plus a sensor info entry that always
     * appears. Choosing a version opens firmware selection only when that sensor has update steps;
     * otherwise the choice does nothing.
     */
    private void showFirmwareVersionMenu(int remoteSensorId) {
        final Activity activity = getActivity();
        // Unlike the other menus, this one checks getActivity and isDetached instead of
        // getLiveActivity.
        if (activity == null || isDetached()) {
            Log2.error(TAG, "onIconSecretClick activity is null or fragment is detached");
            return;
        }

        final RemoteSensorProcessor remoteSensorProcessor = getRemoteSensorProcessor();
        if (remoteSensorProcessor == null) {
            Log2.error(TAG, "onIconSecretClick no remoteSensorProcessor", remoteSensorId);
            return;
        }
        RemoteSensor remoteSensor = remoteSensorProcessor.findRemoteOnlySensor(remoteSensorId);
        if (remoteSensor == null) {
            Log2.error(TAG, "onIconSecretClick no remote sensor", remoteSensorId);
            return;
        }
        final RemoteSensor rs = remoteSensor;

        List<BottomSheetOptionsFragment.BottomSheetOption> options = new ArrayList<>();

        String firmwareVersion = rs.getFirmwareVersion();
        if (!firmwareVersion.isEmpty()) {
            options.add(new BottomSheetOptionsFragment.BottomSheetOption(SensorResources.getIcon(rs.getProductType()),
                    String.format(getStringRes(R.string.Remote_FWU_firmware_version_v), firmwareVersion),
                    Options.FW_VERION));
        }
        final List<RemoteSensor> children = rs.getChildren();
        // Child entries use 100 plus the child's index, matching the default branch below, so
        // children must not change between building and choosing.
        for (int i = 0; i < children.size(); i++) {
            final RemoteSensor child = children.get(i);
            String childFirmwareVersion = child.getFirmwareVersion();
            if (!childFirmwareVersion.isEmpty()) {
                options.add(new BottomSheetOptionsFragment.BottomSheetOption(SensorResources.getIcon(child.getProductType()),
                        String.format(getStringRes(R.string.Remote_FWU_firmware_version_v), childFirmwareVersion),
                        100 + i));
            }
        }
        options.add(new BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_sensor_generic,
                getStringRes(R.string.title_activity_sensor_info),
                Options.SENSOR_INFO_MENU));

        BottomSheetOptionsFragment.show(((BaseNotifActivity) activity).getSupportFragmentManager(),
                rs.getDisplayName(activity), options, new BottomSheetOptionsFragment.OptionSelectedListener() {
            @Override
            public void onOptionSelected(int id) {
                switch (id) {
                    case Options.SENSOR_INFO_MENU: {
                        // Sensor info is launched with the processor's sensor id together with the
                        // remote sensor's full id.
                        UISensorInfoActivity.launch(activity, remoteSensorProcessor.getSensorId(), rs.getSensorId(), true);
                        break;
                    }
                    case Options.FW_VERION: {
                        if (rs.getUpdateSteps().size() > 0) {
                            UISelectFirmwareActivity.launchSelectFirmwareForRemoteSensor(activity, rs.getSensorId(),
                                    remoteSensorProcessor.getSensorId());
                        }
                        break;
                    }
                    default: {
                        final RemoteSensor child = children.get(id - 100);
                        if (child.getUpdateSteps().size() > 0) {
                            UISelectFirmwareActivity.launchSelectFirmwareForRemoteSensor(activity, child.getSensorId(),
                                    remoteSensorProcessor.getSensorId());
                        }
                    }
                }
            }
        });
    }

    //*********************************************************************************************
    // HELPERS
    //*********************************************************************************************

    @Nullable
    private RemoteSensor getRemoteSensor(@NonNull CruxBoltSensorId sensorId) {
        // Resolves a full sensor id to the processor's RemoteSensor. Returns null when the unit or
        // its processor is unavailable, or when the processor has no match.
        RemoteSensorProcessor remoteSensorProcessor = getRemoteSensorProcessor();
        if (remoteSensorProcessor == null) {
            Log2.error(TAG, "getStdRemoteSensor no remoteSensorProcessor");
            return null;
        }
        return remoteSensorProcessor.findBySensorId(sensorId);
    }

    /**
     * Central null gate for the processor: returns null when no unit matches boltId, and otherwise
     * whatever the unit returns. Nearly every action in this fragment goes through it.
     */
    @Nullable
    private RemoteSensorProcessor getRemoteSensorProcessor() {
        BoltDevice boltDevice = getBolt();
        if (boltDevice == null) {
            Log2.error(TAG, "getStdRemoteSensorProcessor no bolt", boltId);
            return null;
        }
        return boltDevice.getRemoteSensorProcessor();
    }

    @NonNull
    private SensorActionListener getCallbacks() {
        // Returns the host when it implements SensorActionListener. Otherwise it logs and returns
        // a listener whose methods do nothing, so callers can call it without null checks.
        Activity parent = getHostActivity();

        if (parent instanceof SensorActionListener) {
            return (SensorActionListener) parent;

        } else {
            Log2.error(TAG, "getParent no parent");
            return new SensorActionListener() {
                @Override
                public void requestRefresh() {

                }

                @Override
                public void configureGears(@NonNull String boltId, int sensorId) {

                }

                @Override
                public void configureRadarAlerts(@NonNull String boltId) {

                }

                @Override
                public void configureWheelCircumference(@NonNull String boltId, int sensorId) {

                }
            };
        }
    }

    /**
     * @return true if type is a bike radar
     */
    private boolean isRadarSensor(@NonNull DeviceType type) {
        switch (type) {
            case GENERIC_BIKE_RADAR:
                // Radar sensors get the radar alert settings option
                return true;
        }
        return false;
    }

    /**
     * Crank length is offered only when a positive length is already stored for this sensor on
     * this unit. A stored length of zero hides the option.
     */
    private boolean hasCrankLength(int sensorId) {
        StdCfgManager cfg = BoltCfgManager.getInstance2();
        return cfg.getCrankLength(boltId, sensorId).getValue() > 0d;
    }

    /**
     * True when a config exists at index 0 or index 1 for this sensor on this unit.
     */
    private boolean hasGearConfig(int sensorId) {
        StdCfgManager cfg = BoltCfgManager.getInstance2();
        boolean hasFront = cfg.getElvaRexCfg(boltId, sensorId, 0) != null;
        boolean hasRear = cfg.getElvaRexCfg(boltId, sensorId, 1) != null;
        return hasFront || hasRear;
    }

    /**
     * Only tyre pressure sensors qualify, and only when their stored location is already 4 or 12,
     * the two values showSensorLocationDialog writes.
     */
    private boolean canSetSensorLocation(int sensorId, @NonNull RemoteSensor remoteSensor) {
        DeviceType type = remoteSensor.getProductType();
        if (type != DeviceType.GENERIC_TYRE_PRESSURE) {
            return false;
        }
        StdCfgManager cfg = BoltCfgManager.getInstance2();
        int location = cfg.getSensorLocation(boltId, sensorId);
        if ((location == 4) || (location == 12)) {
            return true;
        }
        return false;
    }

    /**
     * @return true if this kind of sensor supports cfg of wheel circumference
     */
    private boolean supportsWheelCircumference(@NonNull DeviceType type, int sensorId) {
        // The order matters: MELNOMEX SNAP is excluded before any other check. Then come the listed
        // types, then anything with the WheelRevs capability. Last is any sensor whose wheel
        // circumference is already stored.
        switch (type) {
            case WAHOO_MELNOMEX_SNAP:
                // These sensors do not support wheel circumference
                return false;
            case GENERIC_BIKE_SPEED:
            case GENERIC_BIKE_SPEED_CADENCE:
            case GENERIC_FITNESS_EQUIPMENT:
                // These sensors should support wheel circumference
                return true;
        }
        if (DeviceCapabilities.getCapabilities(type).contains(CapabilityType.WheelRevs)) {
            // Sensors reporting wheel revolutions support wheel circumference
            return true;
        }
        // If the BCBolt knows about a wheel circ then we should support wheel circumference
        BoltConfigManager cfg2 = BoltConfigManager.getInstance6();
        return cfg2.hasWheelCircumference(boltId, sensorId);
    }

    //*********************************************************************************************
    // CRANK LENGTH
    //*********************************************************************************************

    private void showCrankLengthDialog(int sensorId) {
        // Shows a dialog with a NumberPicker over nine fixed lengths. displayedValues and mmValues
        // are parallel arrays and must keep the same length and order as the picker range 0 to 8.
        // OK stores the chosen length in millimetres, and Cancel dismisses without saving.
        Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "onConfigureCrankLengthSelected no activity");
            return;
        }
        StdCfgManager cfg = BoltCfgManager.getInstance2();
        Distance crankLength = cfg.getCrankLength(boltId, sensorId);
        double crankLengthMm = crankLength.millimeters();
        final Dialog alert = new Dialog(activity);
        alert.setTitle(R.string.fragment_settings_sensors_crank_length);
        alert.setContentView(R.layout.fragment_profile_dialog_row_value);
        Button btn = alert.findViewById(R.id.btnCancel);
        Button btnOK = alert.findViewById(R.id.btnOK);
        final String[] displayedValues = {"155mm", "160mm", "165mm", "167.5mm", "170mm", "172.5mm", "175mm", "177.5mm", "180mm"};
        final Float[] mmValues = {155.0f, 160.0f, 165.0f, 167.5f, 170.0f, 172.5f, 175.0f, 177.5f, 180.0f};
        final NumberPicker spinner = alert.findViewById(R.id.numberPicker1);
        spinner.setMinValue(0);
        spinner.setMaxValue(8);
        spinner.setDisplayedValues(displayedValues);
        spinner.setWrapSelectorWheel(false);
        // Index 2 (165mm) is the default and is replaced by the first length within 0.1mm of the
        // stored one. A stored 172.5mm stops the loop at index 5, while a stored 168mm matches
        // nothing and stays at 165mm.
        spinner.setValue(2);
        for (int i = 0; i < mmValues.length; i++) {
            if (Math.abs(crankLengthMm - mmValues[i]) < 0.1d) {
                spinner.setValue(i);
                break;
            }
        }
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StdCfgManager manager = BoltCfgManager.getInstance2();
                // The picker position is read when OK is pressed and mapped through mmValues, so
                // position 5 stores 172.5mm.
                Float mm = mmValues[spinner.getValue()];
                Log2.debug(TAG, "onConfigureCrankLengthSelected()", "SET TO mm = " + mm);
                manager.setCrankLength(boltId, sensorId, Distance.fromMillimeter(mm));
                alert.dismiss();
            }
        });
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    //*********************************************************************************************
    // LOCATION
    //*********************************************************************************************

    private void showSensorLocationDialog(@NonNull final Activity activity, final int sensorId) {
        // Offers two items. Item 0 (front wheel) writes location 4 to this sensor and uses 12 as
        // the secondary location; item 1 (rear wheel) writes 12 and uses 4. Any other index
        // returns without writing.
        final Dialogs.DialogItem[] items =
                {new Dialogs.DialogItem(0, R.string.sensor_location_FRONT_WHEEL),
                        new Dialogs.DialogItem(0, R.string.sensor_location_REAR_WHEEL)};
        Dialogs.showAdapterListDialog(activity, 0, R.string.sensor_cfg_Set_Sensor_Location, items, new Dialogs.ChoiceCallback() {
            @Override
            public void onItemSelected(int item) {
                if (item != 0 && item != 1) {
                    return;
                }
                int primaryLocation = item == 0 ? 4 : 12;
                int secondaryLocation = item == 0 ? 12 : 4;
                StdCfgManager cfg = StdCfgManager.getInstance();
                Log2.verbose(TAG, "onConfigureLocationSelected selected", sensorId, CruxSensorLocation.toString(secondaryLocation));
                cfg.setSensorLocation(boltId, sensorId, primaryLocation);
                int tyrePressureSensorCount = 0;
                int secondTyrePressureSensorId = 0;
                // Counts the other tyre pressure rows in the last refreshed items, saved and
                // unsaved alike, leaving out the sensor being configured.
                for (ListItem listItem : RemoteSensorsFragment.this.items) {
                    if (listItem instanceof SensorItem) {
                        SensorItem sensorItem = (SensorItem) listItem;
                        int deviceNumber = sensorItem.deviceNumber;
                        if ((sensorId != deviceNumber) && sensorItem.sensorType == DeviceType.GENERIC_TYRE_PRESSURE) {
                            tyrePressureSensorCount++;
                            secondTyrePressureSensorId = deviceNumber;
                        }
                    }
                }
                // When exactly one other tyre pressure sensor is found, it gets the secondary
                // location, so picking rear wheel (12) for one sensor sets the other to 4. With
                // zero or several others, only the chosen sensor is written.
                if (tyrePressureSensorCount == 1) {
                    Log2.verbose(TAG, "onConfigureLocationSelected secondary", secondTyrePressureSensorId, CruxSensorLocation.toString(secondaryLocation));
                    cfg.setSensorLocation(boltId, secondTyrePressureSensorId, secondaryLocation);
                } else {
                    Log2.debug(TAG, "onConfigureLocationSelected there are more than 2 GENERIC_TYRE_PRESSURE sensors");
                }
            }
        });
    }

    //*********************************************************************************************
    // INNER CLASSES
    //*********************************************************************************************

    private static class ListItem {
        /**
         * These values are the view types returned by getItemViewType and switched on in
         * createViewHolder and bindViewHolder.
         */
        static final int VIEW_TYPE_HEADER = 0;
        static final int VIEW_TYPE_SENSOR = 1;
        static final int VIEW_TYPE_UNSAVED_PLACEHOLDER = 2;

        /**
         * Fixed by each subclass constructor, and read by getItemViewType and bindViewHolder.
         */
        final int viewType;

        ListItem(int viewType) {
            this.viewType = viewType;
        }
    }

    /**
     * Section header row. titleResId is the string resource that bindViewHolder sets as the header
     * title.
     */
    private static class HeaderItem extends ListItem {
        @StringRes
        final int titleResId;

        HeaderItem(@StringRes int titleResId) {
            super(VIEW_TYPE_HEADER);
            this.titleResId = titleResId;
        }
    }

    /**
     * deviceNumber holds the remote-only sensor id. bindViewHolder uses it to find the sensor with
     * findRemoteOnlySensor, and the location dialog uses it to leave out the configured sensor.
     * sensorType is captured at refresh time for the location dialog's tyre pressure count.
     */
    private static class SensorItem extends ListItem {
        final int deviceNumber;
        final boolean saved;
        @NonNull
        final DeviceType sensorType;

        SensorItem(int deviceNumber, @NonNull DeviceType sensorType, boolean saved) {
            super(VIEW_TYPE_SENSOR);
            this.deviceNumber = deviceNumber;
            this.saved = saved;
            this.sensorType = sensorType;
        }
    }

    /**
     * The single row shown in the unsaved section when the discovered and saved counts are equal.
     */
    private static class UnsavedPlaceholderItem extends ListItem {
        UnsavedPlaceholderItem() {
            super(VIEW_TYPE_UNSAVED_PLACEHOLDER);
        }
    }

    /**
     * Option ids for the two bottom sheets. FORGET, RENAME and SET_WHEEL_CIRC through
     * PEDAL_FWU_ACTION belong to showSensorMenu, while FW_VERION and SENSOR_INFO_MENU belong to
     * showFirmwareVersionMenu. Values repeat across the two menus because each listener switches
     * only on its own set. Child entries use 100 and up in both menus, so these ids must stay
     * below 100.
     */
    private static abstract class Options {

        static final int SET_WHEEL_CIRC = 2;
        static final int SET_GEARS = 3;
        static final int SET_CRANK_LENGTH = 4;
        static final int FWU_ACTION = 5;
        static final int SET_SENSOR_LOCATION = 6;
        static final int RADAR = 7;
        static final int ODOMETER = 8;
        static final int CHARGE_COUNT = 9;
        static final int PEDAL_FWU_ACTION = 10;

        static final int SENSOR_INFO_MENU = 1;
        static final int FORGET = 0;
        static final int RENAME = 1;
        static final int FW_VERION = 0;
    }

    /**
     * Implemented by the host activity for actions that leave this fragment. It covers a refresh
     * request when the unit or processor is missing, and configuration screens for wheel
     * circumference, radar alerts and gears, each given the string boltId.
     */
    public interface SensorActionListener {
        void requestRefresh();

        void configureWheelCircumference(@NonNull String boltId, int sensorId);

        void configureRadarAlerts(@NonNull String boltId);

        void configureGears(@NonNull String boltId, int sensorId);
    }

    /**
     * Removes WAHOO_ELEMNT_RIVAL sensors in place through the iterator, so the collection passed
     * in must support removal. All other product types are kept.
     */
    private static void removeHiddenSensors(@NonNull Collection<RemoteSensor> sensors) {
        for (Iterator<RemoteSensor> iterator = sensors.iterator(); iterator.hasNext(); ) {
            RemoteSensor sensor = iterator.next();
            switch (sensor.getProductType()) {
                case WAHOO_ELEMNT_RIVAL:
                    Log2.verbose(TAG, "removeSensorsWeShouldNotShow hiding", sensor);
                    iterator.remove();
                    break;
            }
        }
    }

    @NonNull
    public static RemoteSensorsFragment newInstance(@NonNull String boltId) {
        // Stores boltId under the "boltId" key that onCreate reads back; both places must use the
        // same key.
        RemoteSensorsFragment RemoteSensorsFragment = new RemoteSensorsFragment();
        Bundle args = new Bundle();
        args.putString("boltId", boltId);
        RemoteSensorsFragment.setArguments(args);
        return RemoteSensorsFragment;
    }
}
