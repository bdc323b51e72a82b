/*
 * Shows the primary device's name, picture and description together with the app version, and
 * offers device-list and unpair buttons while the device is not connected. Android's lifecycle
 * runs onCreate first, which loads the version string and description template. onCreateView then
 * inflates and stores the views, and onResume calls refreshDeviceInfo to fill them from
 * PrimaryBoltManager. refreshDeviceInfo also sets deviceId and deviceName, which the unpair button
 * reads. When there is no activity or no primary device, the host's onNoPairedDevice callback runs
 * instead.
 */
package com.ralrevio.boltcompanion.ui.settingstab;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util.AppEnv;
import app.sensor.model.DeviceType;
import app.sensor.std.BCSensorUtils;
import app.sensor.std.SensorFinderQuery;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.boltcompanion.ui.BCBoltListActivity;
import com.ralrevio.boltcompanion.ui.BoltDialogs;
import com.ralrevio.support.managers.StdFragment;

public class NotConnectedSettingsTabFragment extends StdFragment {

    @NonNull
    private static final String TAG = "BCSettingsTabFragmentNotConnected";

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    ///////////////////////////////////////////////////////////////////////////
    // LISTENER
    ///////////////////////////////////////////////////////////////////////////

    public interface NotConnectedListener {

        void onNoPairedDevice();

    }

    /**
     * Falls back to a no-op listener and logs an error when the host activity does not implement
     * NotConnectedListener, so the calls in refreshDeviceInfo need no null check.
     */
    @NonNull
    private NotConnectedListener getListener() {
        Activity activity = getLiveActivity();
        if (activity instanceof NotConnectedListener) {
            return (NotConnectedListener) activity;
        } else {
            Log2.error(getLogTag(), "getParent no parent");
            return new NotConnectedListener() {
                @Override
                public void onNoPairedDevice() { }
            };
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // UI
    ///////////////////////////////////////////////////////////////////////////

    @NonNull
    private NotConnectedViews views = new NotConnectedViews();
    /**
     * Read in onCreate, before onCreateView puts it into its text view.
     */
    @NonNull
    private String companionVersion = "";

    /**
     * deviceName and deviceId stay null until refreshDeviceInfo finds a primary device, and the
     * unpair button does nothing while either is null.
     */
    @Nullable
    private String deviceName;

    @Nullable
    private String deviceId;

    @NonNull
    private DeviceType deviceModel = DeviceType.WAHOO_ELEMNT; // default to ELEMNT

    /**
     * Built in onCreate. While it is null, the description text is left unset.
     */
    @Nullable
    private String descriptionTemplate;

    /**
     * Runs from onResume, after the views exist, so it writes to them directly.
     */
    private void refreshDeviceInfo() {
        Activity activity = getActivity();
        // Without an activity the host is told there is no paired device, and the views are left
        // untouched.
        if (activity == null) {
            getListener().onNoPairedDevice();
            return;
        }

        Pair<BoltDevice, SensorFinderQuery> pair = PrimaryBoltManager.getInstance().getPrimaryBoltAndQuery(false);
        // A null pair means no primary device is known, so the same no-device callback is used.
        if (pair == null) {
            getListener().onNoPairedDevice();
            return;
        }

        // A non-null device counts as connected and its raw name is used. Otherwise the name comes
        // from the search query kept for that device.
        boolean isConnected = (pair.first != null);
        if (isConnected) {
            deviceId = pair.first.getRawName();
        } else {
            deviceId = pair.second.getQuery().getName();
        }
        deviceName = BCSensorUtils.normalizeName(deviceId);

        // An unrecognized name leaves deviceModel as it was. That is WAHOO_ELEMNT until some name
        // is recognized, and after that the last recognized model.
        DeviceType type = DeviceType.fromDeviceName(deviceId);
        if (type != null) {
            deviceModel = type;
        }

        // The ELEMNT background covers WAHOO_ELEMNT and any type not listed in the switch.
        int drawableId = R.drawable.background_elemnt;
        switch (deviceModel) {
            case WAHOO_ELEMNT_RIVAL:
                drawableId = R.drawable.background_rival;
                break;
            case WAHOO_ELEMNT_BOLT:
                drawableId = R.drawable.background_bolt;
                break;
            case WAHOO_ELEMNT_ROAM:
                drawableId = R.drawable.background_roam;
                break;
            case WAHOO_ELEMNT_MINI:
                drawableId = R.drawable.background_mini;
                break;
        }

        Drawable backgroundDrawable = activity.getDrawable(drawableId);
        views.backgroundView.setImageDrawable(backgroundDrawable);

        views.nameView.setText(deviceName);
        if ((descriptionTemplate != null) && (deviceName != null)) {
            // Keeps everything before the last space, e.g. "ELEMNT BOLT 1A2B" gives "ELEMNT BOLT".
            // A name without a space is used whole.
            int lastSpace = deviceName.lastIndexOf(" ");
            String shortName = (lastSpace >= 0) ? deviceName.substring(0, lastSpace) : deviceName;
            // The placeholder was already turned into "%s" in onCreate, so the short name, such as
            // "ELEMNT BOLT", is inserted here.
            String description = String.format(descriptionTemplate, shortName);
            views.descriptionView.setText(description);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        companionVersion = AppEnv.getVersionName(getHostActivity());
        // The string resource uses "%@" placeholders. Replacing them with "%s" lets String.format
        // fill them in refreshDeviceInfo.
        descriptionTemplate = getHostActivity().getString(R.string.settings_ensure_elemnt_on).replace("%@", "%s");
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDeviceInfo();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bc_settings_tab_fragment_not_connected, container, false);

        views.backgroundView = findView(view, R.id.bc_stfnc_background);
        views.nameView = findView(view, R.id.bc_stfnc_elemnt_name);
        views.devicesButton = findView(view, R.id.bc_stfnc_devices);
        views.devicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is ignored once the activity is no longer live.
                Activity activity = getLiveActivity();
                if (activity != null) {
                    BCBoltListActivity.launch(activity);
                }
            }
        });

        views.descriptionView = findView(view, R.id.bc_stfnc_desc);
        views.companionVersionView = findView(view, R.id.bc_stfnc_companion_version_actual);
        views.companionVersionView.setText(companionVersion);

        views.unpairButton = findView(view, R.id.bc_stfnc_unpair);
        views.unpairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getLiveActivity();
                // Unpairing needs both the id and the name, and these exist only after
                // refreshDeviceInfo has found a device.
                if ((activity != null) && (deviceId != null) && (deviceName != null)) {
                    BoltDialogs.showUnpairConfirm(activity, deviceName, deviceId);
                }
            }
        });

        return view;
    }

    /**
     * Holds the views that onCreateView sets and refreshDeviceInfo later writes. The holder is
     * made once per fragment, so its fields are overwritten on each view creation.
     */
    private static class NotConnectedViews {

        @NonNull
        private ImageView backgroundView;
        @NonNull
        private TextView nameView;
        @NonNull
        private TextView devicesButton;
        @NonNull
        private TextView descriptionView;
        @NonNull
        private TextView unpairButton;

        @NonNull
        private TextView companionVersionView;
    }
}
