/*
 * Edits the radar alert settings of the Bolt named by the boltId argument. A CruxBoltRadarCfg is
 * cached from StdCfgManager when the view is created. Each control changes that cached object in
 * place and commits the whole object back with setRadarCfg. Between onStart and onStop a
 * config-change receiver reloads the cache and redraws whenever a RADAR_CFG setting changes.
 * refreshView derives control visibility from the Bolt's type and the alert flags.
 */
package com.ralrevio.boltcompanion.ui.sensors;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import app.sensor.std.BoltSensor;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.crux.codecs.bolt.CruxBoltRadarCfg;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIItemChip2;
import com.ralrevio.support.ui.common.UIItemSwitch;
import com.ralrevio.support.ui.common.UIItemSwitchLine2;
import com.ralrevio.support.ui.common.UIItemView;

/**
 * Bolt Companion - customizes {@link com.ralrevio.boltcompanion.R.layout#fragment_settings_sensors_radar_alert_settings}
 */
public class RadarAlertSettingsFragment extends StdFragment {

    @NonNull
    private static final String TAG = "BCRadarAlertSettingsFragment";

    //
    // Static creator
    //

    @NonNull
    public static RadarAlertSettingsFragment newInstance(@NonNull String boltId) {
        RadarAlertSettingsFragment fragment = new RadarAlertSettingsFragment();
        Bundle args = new Bundle();
        args.putString("boltId", boltId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stays empty when the argument is absent. Every config read and write is keyed by this value.
     */
    @NonNull
    private String boltId = "";

    /**
     * These holders are filled in onCreateView and stay null before then, or when no cfg was
     * available; refreshView checks all four before using them.
     */
    private static class RadarAlertViews {
        @Nullable
        UIItemSwitch alertsSwitch;

        @Nullable
        UIItemChip2 locationChip;

        @Nullable
        UIItemSwitchLine2 ledsSwitch;

        @Nullable
        UIItemSwitch soundsSwitch;
    }

    final private RadarAlertViews views = new RadarAlertViews();

    /**
     * This cache is shared by all listeners, each of which mutates it and then commits it. It is
     * null until loaded, or when the manager returns none.
     */
    @Nullable
    private CruxBoltRadarCfg radarCfg;

    //
    // Lifecycle
    //

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_sensors_radar_alert_settings, container, false);

        // onCreate has already run, so boltId is set. Forcing the load means each new view starts
        // from the stored config.
        refreshRadarCfg(true);

        if (radarCfg == null) {
            // Without a cfg no view is returned and no listeners are bound, so the views stay
            // null.
            return null;
        }

        views.alertsSwitch = findView(rootView, R.id.bc_ssras_alerts);
        views.alertsSwitch.setTitleStyle(101, R.dimen.uii_text_header);
        views.alertsSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView item, boolean checked) {
                radarCfg.setAlertsEnabled(checked);
                commitRadarCfg();
            }
        });

        views.locationChip = findView(rootView, R.id.bc_ssras_location);
        views.locationChip.setChipLeftText(getString(R.string.radar_Left_LEDs));
        views.locationChip.setChipRightText(getString(R.string.radar_On_screen));
        // Left LEDs and on-screen are kept mutually exclusive: checking left turns on-screen off,
        // and unchecking left turns it on.
        views.locationChip.setOnChipLeftCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView item, boolean checked) {
                radarCfg.setAlertsOnLeftLedsEnabled(checked);
                radarCfg.setAlertsOnScreenEnabled(!checked);
                commitRadarCfg();
            }
        });
        views.locationChip.setOnChipRightClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                // Flips on-screen and gives left its old value, keeping the two opposite. For
                // example, on-screen true and left false become on-screen false and left true.
                boolean alertsOnScreenEnabled = radarCfg.isAlertsOnScreenEnabled();
                radarCfg.setAlertsOnScreenEnabled(!alertsOnScreenEnabled);
                radarCfg.setAlertsOnLeftLedsEnabled(alertsOnScreenEnabled);
                commitRadarCfg();
            }
        });

        views.ledsSwitch = findView(rootView, R.id.bc_ssras_leds);
        views.ledsSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView item, boolean checked) {
                radarCfg.setAlertsOnTopLedsEnabled(checked);
                commitRadarCfg();
            }
        });

        views.soundsSwitch = findView(rootView, R.id.bc_ssras_sounds);
        views.soundsSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView item, boolean checked) {
                radarCfg.setAlertSoundsEnabled(checked);
                commitRadarCfg();
            }
        });
        // Not forced, because the cache was loaded just above.
        refreshView(false);
        return rootView;
    }

    //
    // Lifecycle
    //

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArgumentsOrNew();
        String tmp = args.getString("boltId");
        if (tmp != null) {
            boltId = tmp;
        }
    }

    @Override
    public void onStart() {
        Log2.info(TAG, "onStart");
        super.onStart();

        Activity activity = getHostActivity();
        // It is attached here and detached in onStop, so config updates are only received while
        // the fragment is started.
        cfgChangeListener.attach(activity);
    }

    @Override
    public void onStop() {
        Log2.info(TAG, "onStop");
        super.onStop();

        cfgChangeListener.detach();
    }

    @NonNull
    private StdCfgManager.CfgChangeReceiver cfgChangeListener = new StdCfgManager.CfgChangeReceiver() {
        @Override
        protected void onCfgChanged(@Nullable String serial, int profileId,
                                    @NonNull ProfileSettingKey setting, @Nullable String subName) {
            Log2.infoArgs(getLogTag(), "<< StdCfgManager onCfgChanged", serial, profileId, setting);
            // Only RADAR_CFG changes trigger a forced reload. Serial and profile are not compared,
            // so any Bolt's radar change refreshes this screen.
            if (setting == ProfileSettingKey.RADAR_CFG) {
                refreshView(true);
            }
        }
    };

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    private void refreshView(boolean force) {
        // The steps run in order: the Bolt must exist, the views must be bound, and the cfg must
        // load before any control is updated. A failure at any step leaves the controls as they
        // were.
        BoltSensor myBolt = BCSensorManager.getInstance().getBoltByBoltId(boltId, true);
        if (myBolt == null) {
            Log2.errorArgs(TAG, "refreshView no bolt", boltId);
            return;
        }

        if ((views.alertsSwitch == null) || (views.locationChip == null) || (views.ledsSwitch == null) || (views.soundsSwitch == null)) {
            Log2.error(TAG, "refreshView views are null");
            return;
        }

        refreshRadarCfg(force);

        if (radarCfg == null) {
            Log2.error(TAG, "refreshView no radar cfg");
            return;
        }

        boolean alertsEnabled = radarCfg.isAlertsEnabled();
        boolean alertsOnTopLedsEnabled = radarCfg.isAlertsOnTopLedsEnabled();
        boolean alertSoundsEnabled = radarCfg.isAlertSoundsEnabled();
        boolean alertsOnLeftLedsEnabled = radarCfg.isAlertsOnLeftLedsEnabled();
        boolean alertsOnScreenEnabled = radarCfg.isAlertsOnScreenEnabled();

        // Whether the location chip is shown; null for bolt types without radar support
        Boolean radarSupported = null;
        // Types 0 and 4 show the location chip, while types 1 and 5 hide it. Any other type leaves
        // radarSupported null and stops the refresh without touching the controls.
        switch (myBolt.getType()) {
            case 0:
            case 4:
                radarSupported = true;
                break;
            case 1:
                radarSupported = false;
                break;
            case 5:
                radarSupported = false;
                break;
        }

        if (radarSupported == null) {
            Log2.error(TAG, "refreshView bolt does not support radar");
            return;
        }

        views.alertsSwitch.setCheckedNoCallback(alertsEnabled);

        // When alerts are off, all dependent controls are hidden and returned early, so their
        // checked states are not refreshed.
        if (!alertsEnabled) {
            views.locationChip.setVisibility(View.GONE);
            views.ledsSwitch.setVisibility(View.GONE);
            views.soundsSwitch.setVisibility(View.GONE);
            return;
        }

        // The top-LED switch only appears when on-screen alerts are enabled.
        if (alertsOnScreenEnabled) {
            views.ledsSwitch.setVisibility(View.VISIBLE);
            views.ledsSwitch.setCheckedNoCallback(alertsOnTopLedsEnabled);
        } else {
            views.ledsSwitch.setVisibility(View.GONE);
        }

        views.soundsSwitch.setVisibility(View.VISIBLE);
        views.soundsSwitch.setCheckedNoCallback(alertSoundsEnabled);

        if (radarSupported) {
            views.locationChip.setVisibility(View.VISIBLE);
        } else {
            views.locationChip.setVisibility(View.GONE);
        }

        // Chip states are set even when the chip is hidden, so they are already correct when it
        // becomes visible.
        views.locationChip.setChipLeftNoCallback(alertsOnLeftLedsEnabled);
        views.locationChip.setChipRightNoCallback(alertsOnScreenEnabled);
    }

    protected void commitRadarCfg() {
        Log2.debug(TAG, "commitPendingCruxBoltRadarCfg");
        // Does nothing when there is no cached cfg. Otherwise the whole cached object is written,
        // not only the field that changed.
        if (radarCfg == null) {
            Log2.error(getLogTag(), "commitPendingCruxBoltRadarCfg no cached cfg");
            return;
        }
        StdCfgManager.getInstance().setRadarCfg(boltId, radarCfg);
    }

    protected void refreshRadarCfg(boolean force) {
        Log2.debugArgs(TAG, "refreshCruxBoltRadarCfg", force);
        // Reloads only when nothing is cached or when forced. Because every edit is committed
        // right away, the cached copy holds no unsaved changes that a reload could drop.
        if (radarCfg == null || force) {
            Log2.verbose(getLogTag(), "refreshCruxBoltRadarCfg reloading cache");
            radarCfg = StdCfgManager.getInstance().getRadarCfg(boltId);
        }
    }
}
