/*
 * Shows sensors found by discovery, filtered by a product family and split into saved (paired) and
 * unsaved sections, plus Bluetooth and ANT+ status rows with actions to fix missing permission,
 * adapter state or services. onStart starts discovery and attaches a sensor receiver and an
 * adapter receiver, and onStop reverses both. Every sensor event and every update-timer tick calls
 * reloadItems, which rebuilds items through buildItems and refreshes the list. Adapter changes,
 * onViewCreated and onResume refresh the status rows. Row taps go to SensorItemMenuListener, and
 * selections reach the host activity through ParentCallback, which falls back to a do-nothing
 * object when the activity does not implement it.
 */
package app.sensor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import app.log.Log2;
import hardware.connector.DeviceStatus;
import ant.adapter.DefaultAntAdapter;
import app.ble.queue.adapter.AdapterStateReceiver;
import app.ble.queue.adapter.BluetoothAdapterFactory;
import app.ble.queue.adapter.BluetoothState;
import app.sensor.model.DeviceType;
import app.helpers.PermissionHelper;
import app.sensor.std.DelayProvider;
import app.sensor.std.SensorQuery;
import app.sensor.std.StdDiscoveryManager;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.sensor.std.StdSensorProfileManager;
import com.ralrevio.boltcompanion.R;
import app.ui.dialog.SnackbarHelper;

import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemHeader;
import com.ralrevio.support.ui.common.UISearchingOverlayView;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class SensorSearchFragment extends StdListFragment {
    
    /**
     * Implemented by the host activity. getParentCallback looks it up again on every call instead
     * of holding a reference.
     */
    public interface ParentCallback {

        /**
         * @return false to let a single unsaved sensor be selected automatically
         */
        boolean isAutoSelectEnabled();

        /**
         * @param sensorId the sensor the user(or autoselect) selected.
         */
        void selectSensor(int sensorId);

    }

    /**
     * The three ANT+ install buttons open these pages through launchUrl: socket service, plugins
     * service and USB service.
     */
    private static final String PLAY_ANT_SOCKET_URL = "https://play.google.com/store/apps/details?id=com.dsi.ant.service.socket";
    private static final String PLAY_ANT_PLUGINS_URL = "https://play.google.com/store/apps/details?id=com.dsi.ant.plugins.antplus";
    private static final String PLAY_ANT_USB_URL = "https://play.google.com/store/apps/details?id=com.dsi.ant.usbservice";

    @NonNull
    private static final String TAG = "UISensorSearchFragment";

    // Bluetooth status views
    @Nullable
    protected UISearchingOverlayView searchingOverlay;
    @Nullable
    private View btStatusView;
    @Nullable
    private TextView btStatusLine2;
    @Nullable
    private TextView btStatusDetail;

    // ANT+ views
    @Nullable
    private View antDivider;
    @Nullable
    private View antStatusHeader;
    @Nullable
    private View antStatusView;
    @Nullable
    private TextView antStatusLine2;
    @Nullable
    private TextView antStatusDetail;
    @Nullable
    private View antRadioServiceView;
    @Nullable
    private UIButton antRadioServiceButton;
    @Nullable
    private View antPluginsServiceView;
    @Nullable
    private UIButton antPluginsServiceButton;
    @Nullable
    private View antUsbServiceView;
    @Nullable
    private UIButton antUsbServiceButton;

    /**
     * Each event, whatever its kind or sensor, triggers a full reloadItems rebuild rather than an
     * update of one row. It is attached in onStart and detached in onStop.
     */
    @NonNull
    private final StdSensor.StdSensorReceiver stdSensorListener = new StdSensor.StdSensorReceiver() {

        @Override
        protected void onAvailabilityChanged(int sensorId, boolean isAvailable) {
            Log2.info("<< StdSensor onAvailabilityChanged", sensorId, isAvailable);
            reloadItems();
        }

        @Override
        protected void onConnectionStateChanged(int sensorId, @NonNull DeviceStatus.ConnectionState connectionState) {
            Log2.info("<< StdSensor onConnectionStateChanged", sensorId, connectionState);
            reloadItems();
        }

        @Override
        protected void onMerged(int sensorId) {
            Log2.debug("<< StdSensor onMerged", sensorId);
            reloadItems();
        }

        @Override
        protected void onRequestedChanged(int sensorId, boolean isRequested) {
            Log2.info("<< StdSensor onRequestedStateChanged", sensorId, isRequested);
            reloadItems();
        }

    };

    /**
     * Only the status rows depend on adapter state, so this refreshes them and leaves the sensor
     * list alone.
     */
    @NonNull
    private final AdapterStateReceiver adapterStateReceiver = new AdapterStateReceiver() {
        @Override
        protected void onAdapterStateChanged(int newState, int oldState) {
            Log2.verbose(TAG, "<< BluetoothIntentListener onBluetoothAdapterStateChanged",
                    BluetoothState.stateName(oldState), "to", BluetoothState.stateName(newState));
            refreshStatusViews();
        }
    };

    /**
     * True while the searching overlay is shown, and onCreateOptionsMenu hides the retry item
     * while it is true. refreshData clears it and onOptionsItemSelected sets it again.
     */
    private boolean searching = true;

    /**
     * Chooses the device-type filter in buildItems. It is read from the arguments in onCreateView
     * and defaults to 0. Only 0, 1, 3, 4 and 6 call allowProductTypes.
     */
    private int productFamily = 0;

    /**
     * Index positions used by getItemCount, getItemViewType and getItem. reloadItems replaces the
     * whole list each time.
     */
    @NonNull
    protected List<ListItem> items = new ArrayList<>();

    /**
     * The same instance is passed to startDiscovery in onStart and to stopDiscovery in onStop, so
     * the stop call matches the start. getDelaySeconds returns null.
     */
    @NonNull
    private final DelayProvider sensorIdProvider = new DelayProvider() {

        @Override
        public String toString() {
            return TAG;
        }

        @Nullable
        @Override
        public Long getDelaySeconds() {
            return null;
        }

    };

    /**
     * The product family goes into the arguments bundle under "productFamily", which Android keeps
     * across fragment re-creation. onCreateView reads it back under the same key.
     */
    @NonNull
    public static SensorSearchFragment newInstance(int productFamily) {
        SensorSearchFragment fragment = new SensorSearchFragment();
        Bundle args = new Bundle();
        args.putInt("productFamily", productFamily);
        fragment.setArguments(args);
        return fragment;
    }

    private void requestBluetoothEnable() {
        // Only the positive button enables the Bluetooth adapter. Cancel leaves it off, and the
        // row changes only when the adapter receiver reports a new state.
        Dialogs.showConfirmDialog(getHostActivity(), 0,
                null,
                R.string.Onboarding_enable_bluetooth_request,
                R.string.ALLOW, R.string.CANCEL,
                new Dialogs.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        BluetoothAdapterFactory.getAdapter().enable();
                    }
                });
    }

    /**
     * Opens the system details screen for this app's package, where the location permission can be
     * granted. It starts in a new task and is kept out of history and recents.
     */
    private void openAppSettings() {
        Activity activity = getHostActivity();
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    /**
     * When no activity can handle the view intent, the failure is shown as a snackbar anchored on
     * the given view and logged, and it does not propagate.
     */
    private void launchUrl(@NonNull Context context, @NonNull View view, @NonNull String serviceURL) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(serviceURL));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            SnackbarHelper.show(context, view, getStringRes(R.string.Failed_to_launch_browser), null, null);
            Log2.error(TAG, "installAntService click Failed to launch browser for serviceURL: " + serviceURL);
            e.printStackTrace();
        }
    }

    /**
     * Fills the Bluetooth row from permission and adapter state, then the ANT+ rows from chip
     * support, USB support and installed services. It returns early when getView or getActivity is
     * null, and it relies on onViewCreated having looked up the status view fields.
     */
    private void refreshStatusViews() {
        final View view = getView();
        if (view == null) {
            Log2.error(TAG, "refreshEmptyView view is null");
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            Log2.error(TAG, "refreshEmptyView activity is null");
            return;
        }

        // Permission is checked before adapter state, so a missing fine-location permission shows
        // Off even with Bluetooth enabled, and tapping the row opens app settings instead of the
        // enable dialog.
        if (!PermissionHelper.hasFineLocation(activity)) {
            // FINE_LOCATION PERMISSION missing (turn on the switch)
            btStatusDetail.setText(R.string.Off);
            btStatusDetail.setTextColor(ContextCompat.getColor(activity, R.color.grey_1));
            btStatusLine2.setText(R.string.Setup_Wizard_Turn_on_bluetooth_location);
            btStatusView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAppSettings();
                        }
                    });
        } else if (!BluetoothAdapterFactory.getAdapter().isEnabled()) {
            // BT is off (turn it on)
            btStatusDetail.setText(R.string.Off);
            btStatusDetail.setTextColor(ContextCompat.getColor(activity, R.color.grey_1));
            btStatusLine2.setText(R.string.Setup_Wizard_Turn_on_bluetooth);
            btStatusView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestBluetoothEnable();
                        }
                    });
        } else {
            // BT is enabled and fine location too
            btStatusDetail.setText(R.string.On);
            btStatusDetail.setTextColor(ContextCompat.getColor(activity, R.color.wahoo_blue));
            btStatusLine2.setText(R.string.Setup_Wizard_Bluetooth_enabled);
            // Removes any listener left from an earlier Off state, so tapping the row does nothing
            // once both checks pass.
            btStatusView.setOnClickListener(null);
        }

        boolean isInternalAnt = DefaultAntAdapter.isAntChipSupported(activity);
        boolean isUsbAnt = DefaultAntAdapter.hasUsbStickSupport(activity);

        // Neither an internal chip nor USB stick support was found, so every ANT+ view, including
        // the divider and header, is hidden.
        if (!isInternalAnt && !isUsbAnt) {
            // ANT+ not supported on this phone, hide all ANT+ stuff
            antDivider.setVisibility(View.GONE);
            antStatusHeader.setVisibility(View.GONE);
            antStatusView.setVisibility(View.GONE);
            antStatusLine2.setVisibility(View.GONE);
            antStatusDetail.setVisibility(View.GONE);
            antRadioServiceView.setVisibility(View.GONE);
            antRadioServiceButton.setVisibility(View.GONE);
            antPluginsServiceView.setVisibility(View.GONE);
            antPluginsServiceButton.setVisibility(View.GONE);
            antUsbServiceView.setVisibility(View.GONE);
            antUsbServiceButton.setVisibility(View.GONE);
        } else {

            final boolean isPluginsInstalled = DefaultAntAdapter.isPluginsServiceInstalled(activity); // Installed?
            final boolean isSocketInstalled = DefaultAntAdapter.isSocketServiceInstalled(activity);  // Installed?
            final boolean isUsbInstalled = DefaultAntAdapter.isUsbServiceInstalled(activity);  // Installed?

            // ANT+ supported

            antDivider.setVisibility(View.VISIBLE);

            // ANT+ counts as ready only when both the plugins and socket services are installed
            // and there is either an internal chip or the USB service. Example: no internal chip,
            // USB supported, plugins and socket installed, USB service missing gives false &&
            // false, so the else branch offers the USB install.
            if ((isPluginsInstalled && isSocketInstalled) && (isInternalAnt || isUsbInstalled)) {

                antStatusDetail.setText(R.string.On);
                antStatusDetail.setTextColor(ContextCompat.getColor(activity, R.color.wahoo_blue));
                antStatusLine2.setText(R.string.Setup_Wizard_ANTp_supported);
                // Without an internal chip the ready state relies on the USB service, so the
                // message changes to the one about a key or bridge.
                if (!isInternalAnt)
                    antStatusLine2.setText(R.string.Setup_Wizard_Connect_ANTp_key_or_bridge);

                // Everything needed is installed, so the install rows are hidden
                antRadioServiceView.setVisibility(View.GONE);
                antRadioServiceButton.setVisibility(View.GONE);
                antPluginsServiceView.setVisibility(View.GONE);
                antPluginsServiceButton.setVisibility(View.GONE);
                antUsbServiceView.setVisibility(View.GONE);
                antUsbServiceButton.setVisibility(View.GONE);


            } else {
                // Some ANT+ software is missing, offer to install it

                antStatusDetail.setText(R.string.Off);
                antStatusDetail.setTextColor(ContextCompat.getColor(activity, R.color.grey_1));
                antStatusLine2.setText(R.string.Setup_Wizard_ANTp_additional_software_required);

                // Each install button reads Installed and is disabled once its service is present,
                // so only missing services can launch their page.
                if (isSocketInstalled) {
                    antRadioServiceButton.setText(R.string.Installed);
                    antRadioServiceButton.setEnabled(false);
                } else {
                    antRadioServiceButton.setText(R.string.Install);
                    antRadioServiceButton.setEnabled(true);
                }

                if (isPluginsInstalled) {
                    antPluginsServiceButton.setText(R.string.Installed);
                    antPluginsServiceButton.setEnabled(false);
                } else {
                    antPluginsServiceButton.setText(R.string.Install);
                    antPluginsServiceButton.setEnabled(true);
                }

                // The USB service is needed only without an internal chip. With a chip its row is
                // hidden whether the service is installed or not.
                if (!isInternalAnt) {
                    if (isUsbInstalled) {
                        antUsbServiceButton.setText(R.string.Installed);
                        antUsbServiceButton.setEnabled(false);
                    } else {
                        antUsbServiceButton.setText(R.string.Install);
                        antUsbServiceButton.setEnabled(true);
                    }
                } else {
                    antUsbServiceView.setVisibility(View.GONE);
                }

            }

        }

    }

    //******************************************************************************************
    // StdListFragment
    //******************************************************************************************

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Runs on each update-timer tick. Whenever the tick count is a multiple of 5, the search state
     * ends: the overlay is hidden, the flag is cleared and the options menu is rebuilt so retry
     * appears. Example: counts 5 and 10 do this, count 7 does not. The list is rebuilt on every
     * tick.
     */
    @Override
    protected void refreshData() {
        super.refreshData();

        if (getUpdateTimer().getCount() % 5 == 0) {
            searchingOverlay.setVisibility(View.GONE);
            searching = false;
            getHostActivity().invalidateOptionsMenu();
        }

        reloadItems();
    }

    @NonNull
    @Override
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // View type 0 is a header row inflated from a layout and 1 is a sensor row. These must
        // match the viewType passed by HeaderItem and SensorItem.
        switch (viewType) {
            case 0: {
                View view = inflater.inflate(R.layout.ui_setupdevices_sensor_search_fragment_header, parent, false);
                return new StdRecyclerView.ItemHolder(view, null);
            }
            case 1: {
                SensorSearchItemView itemView = new SensorSearchItemView(context);
                return new StdRecyclerView.ItemHolder(itemView, null);
            }
            // An unknown type fails an assertion but still returns a holder with a blank view, so
            // the recycler is not left without one.
            default: {
                Log2.assertFailed();
                return new StdRecyclerView.ItemHolder(new View(context), null);
            }
        }
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position) {
        ListItem item = getItem(position);
        View view = holder.getContentView();

        switch (item.viewType) {
            case 0: {
                HeaderItem headerItem = (HeaderItem) item;
                UIItemHeader header = view.findViewById(R.id.ui_sdssfh_header);
                header.setTitleText(headerItem.titleRes, false);
                break;
            }
            case 1: {
                // Rows store only a sensor id, so the sensor is looked up again at bind time. If
                // the manager no longer knows the id, the holder keeps whatever it showed before.
                StdSensor sensor = StdSensorManager.getInstance().getSensorById(((SensorItem) item).sensorId);
                if (sensor == null) return;
                SensorSearchItemView itemView = (SensorSearchItemView) holder.getContentView();
                itemView.bindSensor(sensor);
                // A new listener is made on each bind and captures the sensor as looked up at that
                // moment.
                itemView.setOnClickListener(new SensorItemMenuListener(SensorSearchFragment.this, sensor));
                break;
            }
        }
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.grey_5;
    }

    @Override
    protected boolean isDividerEnabled() {
        return true;
    }

    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    /**
     * The view is inflated with no parent, which is why the InflateParams lint warning is
     * suppressed.
     */
    @SuppressLint("InflateParams")
    @Override
    @Nullable
    protected View getEmptyView() {
        Activity activity = getHostActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        return inflater.inflate(R.layout.ui_setupdevices_sensor_search_fragment_empty, null, false);
    }

    @Override
    protected boolean isHeaderDividerEnabled() {
        return true;
    }

    @Override
    protected int getItemCount() {
        return items.size();
    }

    /**
     * A null entry fails an assertion and falls back to type 0, the header type.
     */
    @Override
    protected int getItemViewType(int position) {
        ListItem item = items.get(position);
        if (item == null) {
            Log2.assertFailed();
            return 0;
        } else {
            return item.viewType;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ui_setupdevices_sensor_search_fragment;
    }

    @Nullable
    protected ListItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Construct the list of items to display from the sensor manager according to
     * our productFamily.
     * The favorites list will be displayed first (if any) followed by unpaired sensors.
     * If a single unpaired sensor is the only one found, it is selected unless the
     * parent's auto-select check says otherwise.
     *
     * @return the list of ListItems.
     */
    @NonNull
    protected List<ListItem> buildItems() {
        // Paired and unpaired sensors are collected separately, so saved sensors always come
        // before unsaved ones whatever order the manager returns them in.
        List<ListItem> result = new ArrayList<>();
        List<ListItem> faves = new ArrayList<>();
        List<ListItem> everythingElse = new ArrayList<>();

        final SensorQuery query = new SensorQuery();

        // Each family maps to a fixed set of device types. Any other value, such as 2 or 5, makes
        // no allowProductTypes call here.
        switch (productFamily) {
            case 0:
                query.allowProductTypes(
                        DeviceType.WAHOO_MELNOMEX, DeviceType.WAHOO_MELNOMEX_SNAP,
                        DeviceType.WAHOO_MELNOMEX_CORE, DeviceType.WAHOO_HEADWIND
                );
                break;
            case 1:
                query.allowProductTypes(
                        DeviceType.WAHOO_TICKR, DeviceType.WAHOO_TICKR_RUN,
                        DeviceType.WAHOO_TICKR_FIT, DeviceType.WAHOO_TICKR_X,
                        DeviceType.GENERIC_HEARTRATE
                );
                break;
            case 3:
                query.allowProductTypes(
                        DeviceType.WAHOO_RPM_SPEED, DeviceType.GENERIC_BIKE_SPEED,
                        DeviceType.GENERIC_BIKE_SPEED_CADENCE, DeviceType.GENERIC_BIKE_CADENCE,
                        DeviceType.GENERIC_BIKE_CADENCE, DeviceType.WAHOO_BLUESC, DeviceType.WAHOO_RPM
                );
                break;
            case 4:
                query.allowProductTypes(
                        DeviceType.WAHOO_MELNOMEX_BIKE
                );
                break;
            case 6:
                query.allowProductTypes(
                        DeviceType.WAHOO_POWER_PEDALS_LEFT
                );
                break;
        }

        Collection<StdSensor> allowedSensors = StdSensorManager.getInstance().getSensorsMatching(query);

        // A sensor goes to faves if it is paired to any profile, otherwise to everythingElse.
        // Within each group the order is the order returned by getSensorsMatching.
        for (StdSensor sensor : allowedSensors) {
            if (StdSensorProfileManager.getInstance().isPairedToAnyProfile(sensor)) {
                faves.add(new SensorItem(sensor.getSensorId()));
            } else {
                everythingElse.add(new SensorItem(sensor.getSensorId()));
            }
        }

        // No items... nothing more to do here!
        if (allowedSensors.size() == 0) {
            // empty
            return new ArrayList<>();
        } else if (faves.size() == 0 && everythingElse.size() == 1 && !isAutoSelectEnabled()) {
            // With no saved sensors, exactly one unsaved sensor and isAutoSelectEnabled false,
            // that sensor is selected, yet the list is still built and returned. Example: faves 0
            // and everythingElse 1 give selectSensor with its id. Because this runs on every
            // rebuild, each tick repeats the selection while the condition holds.
            selectSensor(((SensorItem) everythingElse.get(0)).sensorId);
        }

        // A section gets a header only when it is non-empty, so the result is at most header,
        // saved rows, header, unsaved rows.
        if (faves.size() > 0) {
            result.add(new HeaderItem(R.string.SAVED_SENSORS));  // Favorite sensors
            result.addAll(faves);
        }

        if (everythingElse.size() > 0) {
            result.add(new HeaderItem(R.string.UNSAVED_SENSORS));  // Additional sensors
            result.addAll(everythingElse);
        }

        return result;
    }

    /**
     * With the fallback callback this returns false, so the single-sensor case still calls
     * selectSensor, and the fallback ignores it.
     */
    protected boolean isAutoSelectEnabled() {
        return getParentCallback().isAutoSelectEnabled();
    }

    /**
     * Uses getLiveActivity on every call. When the activity does not implement the interface, an
     * error is logged and a fresh no-op callback is returned, so callers never get null.
     */
    @NonNull
    protected ParentCallback getParentCallback() {
        Activity activity = getLiveActivity();
        if (activity instanceof ParentCallback) {
            return (ParentCallback) activity;
        }

        Log2.error(TAG, "getParent no parent");
        return new ParentCallback() {
            @Override
            public boolean isAutoSelectEnabled() {
                return false;
            }

            @Override
            public void selectSensor(int id) {
            }
        };
    }

    protected void selectSensor(int sensorId) {
        getParentCallback().selectSensor(sensorId);
    }

    //******************************************************************************************
    // Fragment
    //******************************************************************************************

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the retry item can be shown.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears any items already in the menu before inflating this fragment's menu. Retry is
        // visible only when not searching, so this must be re-run through invalidateOptionsMenu
        // whenever the flag changes.
        menu.clear();
        inflater.inflate(R.menu.ui_sensor_search_fragment_menu, menu);

        MenuItem retry = menu.findItem(R.id.ui_dsfm_retry);
        if (retry != null) {
            retry.setVisible(!searching);
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        Bundle arguments = getArgumentsOrNew();
        // getArgumentsOrNew returns a bundle even when none was set, so a missing key yields
        // family 0.
        productFamily = arguments.getInt("productFamily", 0);

        // The overlay animates from view creation until a refreshData tick with a count that is a
        // multiple of 5 hides it.
        searchingOverlay = StdFragment.findView(view, R.id.ui_sdssf_overlay_searching);
        searchingOverlay.startAnimations();

        return view;
    }

    /**
     * Any menu item, not only retry, restarts the search state: the flag is set, the update timer
     * is reset, the menu is rebuilt to hide retry and the overlay is shown again.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        searching = true;
        getUpdateTimer().reset();
        getHostActivity().invalidateOptionsMenu();
        searchingOverlay.setVisibility(View.VISIBLE);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the timer stops refreshData ticks, and with them list rebuilds, until onResume.
        getUpdateTimer().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // enable update ticks
        getUpdateTimer().resume();
        // The status rows are refreshed here only when the list is empty, so returning from
        // settings updates them when no sensors are listed.
        if (items.size() == 0) {
            refreshStatusViews(); // shows the status detail if there are no items to show
        }
    }

    /**
     * Discovery and both receivers follow the started state of the fragment. onStop stops
     * discovery with the same provider and detaches both receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getHostActivity();
        StdDiscoveryManager.getInstance().startDiscovery(sensorIdProvider);
        stdSensorListener.attach(activity);
        adapterStateReceiver.attach(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
        StdDiscoveryManager.getInstance().stopDiscovery(sensorIdProvider);
        stdSensorListener.detach();
        adapterStateReceiver.detach();
    }

    @Override
    public void onViewCreated(@Nullable final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (view == null) {
            Log2.error(TAG, "onViewCreated view is null");
            return;
        }

        // These fields are looked up here and used by refreshStatusViews, which is called at the
        // end of this method once they are all set.
        btStatusView = StdFragment.findView(view, R.id.ui_sdssfe_bt_status);
        btStatusLine2 = StdFragment.findView(view, R.id.ui_sdssfe_bt_status_line2);
        btStatusDetail = StdFragment.findView(view, R.id.ui_sdssfe_bt_status_detail);

        antDivider = StdFragment.findView(view, R.id.ui_sdssfe_ant_divider);
        antStatusHeader = StdFragment.findView(view, R.id.ui_sdssfe_ant_status_header);
        antStatusView = StdFragment.findView(view, R.id.ui_sdssfe_ant_status);
        antStatusLine2 = StdFragment.findView(view, R.id.ui_sdssfe_ant_status_line2);
        antStatusDetail = StdFragment.findView(view, R.id.ui_sdssfe_ant_status_detail);
        antRadioServiceView = StdFragment.findView(view, R.id.ui_sdssfe_ant_radio_service);
        antRadioServiceButton = StdFragment.findView(view, R.id.ui_sdssfe_ant_radio_service_button);
        // Each install button opens its own page. The captured root view anchors the failure
        // snackbar in launchUrl.
        antRadioServiceButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchUrl(getHostActivity(), view, PLAY_ANT_SOCKET_URL);
                    }
                });

        antPluginsServiceView = StdFragment.findView(view, R.id.ui_sdssfe_ant_plugins_service);
        antPluginsServiceButton = StdFragment.findView(view, R.id.ui_sdssfe_ant_plugins_service_button);
        antPluginsServiceButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchUrl(getHostActivity(), view, PLAY_ANT_PLUGINS_URL);
                    }
                });

        antUsbServiceView = StdFragment.findView(view, R.id.ui_sdssfe_ant_usb_service);
        antUsbServiceButton = StdFragment.findView(view, R.id.ui_sdssfe_ant_usb_service_button);
        antUsbServiceButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchUrl(getHostActivity(), view, PLAY_ANT_USB_URL);
                    }
                });
        refreshStatusViews();

    }

    /**
     * The old list is cleared and then replaced with the new list from buildItems. updateListState
     * then refreshes the list from items, which may also trigger the auto-select in buildItems.
     */
    protected void reloadItems() {
        items.clear();
        items = buildItems();
        updateListState();
    }

    /**
     * A sensor row (viewType 1) that holds only the id, so bindViewHolder always shows the
     * manager's current sensor.
     */
    protected static class SensorItem extends ListItem {

        public final int sensorId;

        public SensorItem(int sensorId) {
            super(1);
            this.sensorId = sensorId;
        }

    }

    /**
     * A section title row (viewType 0) holding a string resource id.
     */
    protected static class HeaderItem extends ListItem {

        @StringRes
        final int titleRes;

        public HeaderItem(@StringRes int titleRes) {
            super(0);
            this.titleRes = titleRes;
        }

    }

    /**
     * The base row type. viewType chooses the holder in createViewHolder and the cast in
     * bindViewHolder, so a subclass must use the number its cast expects: 0 for HeaderItem and 1
     * for SensorItem.
     */
    protected static class ListItem {

        public final int viewType;

        ListItem(int viewType) {
            this.viewType = viewType;
        }

    }

}
