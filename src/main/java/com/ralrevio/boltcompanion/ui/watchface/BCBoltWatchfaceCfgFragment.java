/*
 * Shows and edits one device's watchface settings: watchface type, theme color, notification
 * badge, seconds and date visibility, plus an entry that opens the widgets screen. The device id
 * and type reach onCreate through the arguments bundle that newInstance builds. Each control's
 * listener changes the shared config object and writes it back through BoltConfigManager, except
 * the theme color, which has its own setter. refreshViews reloads the stored values into config
 * and the controls on every resume, and also whenever a watchface or theme change is received
 * between onStart and onStop.
 */
package com.ralrevio.boltcompanion.ui.watchface;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.sync.BoltCfgManager;
import app.log.Log2;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceCfg;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIItemAction;
import com.ralrevio.support.ui.common.UIItemSwitch;
import com.ralrevio.support.ui.common.UIItemSwitchLine2;
import com.ralrevio.support.ui.common.UIItemSwitchLine3;
import com.ralrevio.support.ui.common.UIItemView;

public class BCBoltWatchfaceCfgFragment extends StdFragment {

    @NonNull
    private static final String TAG = "BCBoltWatchfaceCfgFragment";

    /**
     * Holds the controls found in onCreateView; its fields stay unset until that method runs.
     */
    @NonNull
    private final WatchfaceCfgViews views = new WatchfaceCfgViews();

    /**
     * Never null: a missing "boltId" argument becomes the empty string in onCreate.
     */
    @NonNull
    private String boltId = "";

    private int boltType;

    /**
     * Working copy that refreshViews replaces with the stored config; every edit changes one field
     * and then stores the whole object, so the other fields go back exactly as they were last
     * loaded.
     */
    @NonNull
    private CruxBoltWatchfaceCfg config = new CruxBoltWatchfaceCfg(false);

    @NonNull
    public static BCBoltWatchfaceCfgFragment newInstance(@NonNull String boltId,
                                                         int boltType) {
        // The keys "boltId" and "boltType" must match the ones onCreate reads back.
        BCBoltWatchfaceCfgFragment fragment = new BCBoltWatchfaceCfgFragment();
        Bundle args = new Bundle();
        args.putString("boltId", boltId);
        args.putInt("boltType", boltType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Missing values fall back here: no id gives "", and a missing type makes getInt return
        // -1, which is stored as 0; a type actually passed as -1 also ends up as 0.
        final Bundle args = this.getArgumentsOrNew();
        final String boltId = args.getString("boltId");
        final int boltType = args.getInt("boltType", -1);
        this.boltId = boltId == null ? "" : boltId;
        this.boltType = boltType == -1 ? 0 : boltType;
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater,
                      @Nullable ViewGroup container,
                      Bundle savedState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.bc_rnnr_watchface_cfg_fragment, container, false);

        // Each control is looked up and given a listener that only forwards the new value to a
        // private apply or update method.
        views.typeSelector = findView(view, R.id.bcrwce_watchface_table);
        views.typeSelector.setOnBCRnnrWatchfaceButtonClickListener(new BCBoltWatchfaceTypeSelector.WatchfaceTypeListener() {
            @Override
            public void onWatchfaceTypeSelected(int watchfaceType) {
                applyWatchfaceType(watchfaceType);
            }
        });

        views.themeSelector = findView(view, R.id.bcrwce_accent_color_table);
        views.themeSelector.setOnBCBoltThemeColorListener(new BCBoltThemeColorSelector.ThemeColorListener() {
            @Override
            public void onColorSelected(int color) {
                applyThemeColor(color);
            }
        });

        views.manageWidgets = findView(view, R.id.bcrwce_manage_widgets);
        views.manageWidgets.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView uiItemView) {
                BCBoltWatchfaceCfgFragment.this.openWidgetsManager();
            }
        });

        views.badgeSwitch = findView(view, R.id.bcrwce_display_badge);
        views.badgeSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean checked) {
                BCBoltWatchfaceCfgFragment.this.updateBadgeVisible(checked);
            }
        });

        views.secondsSwitch = findView(view, R.id.bcrwce_display_seconds);
        views.secondsSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean checked) {
                BCBoltWatchfaceCfgFragment.this.updateSecondsVisible(checked);
            }
        });

        views.dateSwitch = findView(view, R.id.bcrwce_display_date);
        views.dateSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean checked) {
                BCBoltWatchfaceCfgFragment.this.updateDateVisible(checked);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here makes the controls show the stored values each time the fragment comes
        // back to the front.
        refreshViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getHostActivity();
        // Attached here and detached in onStop, so incoming changes refresh the controls only
        // while the fragment is started; the two calls must stay paired.
        configListener.attach(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
        configListener.detach();
    }

    private void applyWatchfaceType(int watchfaceType) {
        Log2.verbose(TAG, "onWatchfaceTypeSelected", watchfaceType);
        // Only the type field changes; the full config object is then stored for this device.
        config.setWatchfaceType(watchfaceType);
        BoltConfigManager.getInstance().setCruxWatchfaceCfg(boltId, config);
    }

    private void applyThemeColor(int themeColor) {
        Log2.verbose(TAG, "onThemeColorSelected", themeColor);
        // The theme color is stored apart from config, so refreshViews reads it back with
        // getThemeColor rather than from config.
        BoltConfigManager.getInstance().setThemeColor(boltId, themeColor);
    }

    private void openWidgetsManager() {
        Log2.debug(TAG, "onManageWidgetsClicked");
        BoltDevice boltDevice = BCSensorManager.getInstance().getBoltByBoltId(boltId, true);
        // When no device matches the id, the error is logged and no screen opens.
        if (boltDevice != null) {
            BCBoltWatchfaceWidgetsActivity.launch(getHostActivity(), boltDevice);
        } else {
            Log2.error(TAG, "launchBCBoltWatchfaceWidgetsFragment no bolt", boltId);
        }
    }

    private void updateBadgeVisible(boolean isVisible) {
        Log2.verbose(TAG, "onDisplayBadgeCheckedChanged", isVisible);
        config.setNotifBadgeVisible(isVisible);
        BoltConfigManager.getInstance().setCruxWatchfaceCfg(boltId, config);
    }

    private void updateSecondsVisible(boolean isVisible) {
        Log2.verbose(TAG, "onDisplaySecondsCheckedChanged", isVisible);
        // Checked stores 1 and unchecked stores 0; refreshViews reads both 1 and 2 as shown.
        config.setVisibilitySeconds(isVisible ? 1 : 0);
        BoltConfigManager.getInstance().setCruxWatchfaceCfg(boltId, config);
    }

    private void updateDateVisible(boolean isVisible) {
        Log2.verbose(TAG, "onDisplayDateCheckedChanged", isVisible);
        // Checked stores 2 rather than 1. Either value reads back as checked in refreshViews, so a
        // stored 2 shows the switch on and a stored 0 shows it off.
        config.setVisibilityDate(isVisible ? 2 : 0);
        BoltConfigManager.getInstance().setCruxWatchfaceCfg(boltId, config);
    }

    private void refreshViews() {
        // Without a live activity the controls are left untouched, for example when a change
        // arrives while the fragment is not attached.
        if (getLiveActivity() == null) {
            return;
        }

        BoltConfigManager configManager = BoltConfigManager.getInstance();

        // Replacing config here means later edits start from the stored state, not from earlier
        // local changes.
        config = configManager.getCruxWatchfaceCfg(boltId);

        views.typeSelector.setSelectedWatchface(config.getWatchfaceType());
        views.themeSelector.setSelectedThemeColor(configManager.getThemeColor(boltId));
        // The switches are set through setCheckedNoCallback, so loading a value does not trigger
        // the update methods and store it again.
        views.badgeSwitch.setCheckedNoCallback(config.isNotifBadgeVisible());

        // 0 means hidden, 1 and 2 mean shown
        switch (config.getVisibilitySeconds()) {
            case 0:
                views.secondsSwitch.setCheckedNoCallback(false);
                break;
            case 1:
            case 2:
                views.secondsSwitch.setCheckedNoCallback(true);
                break;
        }

        // Same mapping as the seconds value: 0 turns the switch off, 1 or 2 turn it on, and any
        // other value leaves the switch unchanged.
        switch (config.getVisibilityDate()) {
            case 0:
                views.dateSwitch.setCheckedNoCallback(false);
                break;
            case 1:
            case 2:
                views.dateSwitch.setCheckedNoCallback(true);
                break;
        }
    }

    /**
     * Only WATCHFACE_CFG and THEME_COLOR changes trigger a refresh; every other setting type falls
     * through the switch and is ignored.
     */
    @NonNull
    private final BoltCfgManager.CfgChangeReceiver configListener = new BoltCfgManager.CfgChangeReceiver() {
        @Override
        protected void onBoltCfgChanged(@Nullable String boltId,
                                        int deviceType,
                                        @NonNull DeviceSetting cfgType,
                                        @Nullable String arg) {
            switch (cfgType) {
                case WATCHFACE_CFG:
                case THEME_COLOR: {
                    Log2.verbose(TAG, "<< BCCfgManager onBoltCfgChanged", cfgType);
                    refreshViews();
                    break;
                }
            }
        }
    };

    @Override
    protected @NonNull
    String getLogTag() {
        return TAG;
    }

    /**
     * Groups the screen's controls so onCreateView can assign them once and refreshViews and the
     * listeners can reach them.
     */
    private static class WatchfaceCfgViews {
        @NonNull
        BCBoltWatchfaceTypeSelector typeSelector;

        @NonNull
        BCBoltThemeColorSelector themeSelector;

        @NonNull
        UIItemAction manageWidgets;

        @NonNull
        UIItemSwitchLine3 badgeSwitch;

        @NonNull
        UIItemSwitchLine2 secondsSwitch;

        @NonNull
        UIItemSwitch dateSwitch;
    }
}
