/*
 * Shows three switches for one device's live segment settings and keeps them in step with the
 * stored config. onCreate takes the device id from the arguments. onCreateView binds the rows and
 * gives each switch a Toggle that writes its setting through BoltCfgManager. Between onResume and
 * onPause a change receiver listens for the three settings and redraws from BoltConfigManager.
 * refreshView uses the rows, so it relies on onCreateView having run first.
 */
package com.ralrevio.boltcompanion.ui.segments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.sync.BoltCfgManager;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.log.PrefixLogger;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIItemView;

/**
 * Settings of the live segments of one device: whether they run, whether the device turns to the
 * segment page by itself, and whether it tells of a segment on other pages.
 */
public class SegmentsCfgFragment extends StdFragment {

    @NonNull private static final String TAG = "BCSegmentsCfgFragment";
    @NonNull private static final PrefixLogger LOG = new PrefixLogger(TAG);

    @NonNull
    public static SegmentsCfgFragment newInstance(@NonNull String boltId) {
        SegmentsCfgFragment fragment = new SegmentsCfgFragment();
        Bundle args = new Bundle();
        // The key must match the one read in onCreate.
        args.putString("boltId", boltId);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    private String boltId = "";

    private UIItemView enabledView;
    private UIItemView autoPageChangeView;
    private UIItemView notifOnOtherPagesView;

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String boltId = getArgumentsOrNew().getString("boltId");
        if (boltId == null) {
            LOG.error("onCreate no boltId");
            return;
        }
        this.boltId = boltId;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_segments_settings_fragment, container, false);
        enabledView = view.findViewById(R.id.bc_ssf_segments_enabled);
        autoPageChangeView = view.findViewById(R.id.bc_ssf_segments_auto_page_change);
        notifOnOtherPagesView = view.findViewById(R.id.bc_ssf_segments_notif_on_other_pages);

        // Each switch gets its own Toggle, which carries the single setting it writes.
        enabledView.setOnCheckedChangedListener(new Toggle(DeviceSetting.SEGMENTS_ENABLED));
        autoPageChangeView.setOnCheckedChangedListener(new Toggle(DeviceSetting.SEGMENTS_AUTO_PAGE_CHANGE));
        notifOnOtherPagesView.setOnCheckedChangedListener(new Toggle(DeviceSetting.SEGMENTS_NOTIF_ON_OTHER_PAGES));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is attached before the first refresh, so changes that arrive while the
        // screen is visible redraw it.
        configListener.attach(getHostActivity());
        refreshView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching here stops refreshes while the fragment is paused.
        configListener.detach();
    }

    /**
     * The two detail rows show only while segments run.
     */
    private void refreshView() {
        BoltConfigManager cfgManager = BoltConfigManager.getInstance();
        boolean enabled = cfgManager.isSegmentsEnabled(boltId);
        // The no-callback setters keep a refresh from firing Toggle and writing the same value
        // back.
        enabledView.setCheckedNoCallback(enabled);
        autoPageChangeView.setCheckedNoCallback(cfgManager.isSegmentsAutoPageChange(boltId));
        notifOnOtherPagesView.setCheckedNoCallback(cfgManager.isSegmentsNotifOnOtherPages(boltId));
        // Example: when enabled is false both detail rows become GONE and only the main switch
        // stays visible; when it is true all three rows show.
        autoPageChangeView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        notifOnOtherPagesView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private class Toggle implements UIItemView.OnCheckedChangedListener {

        @NonNull
        private final DeviceSetting setting;

        Toggle(@NonNull DeviceSetting setting) {
            this.setting = setting;
        }

        @Override
        public void onCheckedChanged(@NonNull UIItemView view, boolean checked) {
            // Every setting is written with the same fixed profile id, 65535, and a null last
            // argument, with the switch state as the value.
            BoltCfgManager.getInstance2().setBoltValue(boltId, 65535, setting, checked, null);
        }
    }

    @NonNull
    private final BoltCfgManager.CfgChangeReceiver configListener = new BoltCfgManager.CfgChangeReceiver() {
        @Override
        protected void onBoltCfgChanged(@Nullable String boltId, int profileId, @NonNull DeviceSetting setting,
                                        @Nullable String value) {
            // The changed device id is not compared, so a change to one of these settings on any
            // device refreshes this screen, which still reads only its own boltId.
            switch (setting) {
                case SEGMENTS_ENABLED:
                case SEGMENTS_AUTO_PAGE_CHANGE:
                case SEGMENTS_NOTIF_ON_OTHER_PAGES:
                    refreshView();
                    break;
                default:
                    break;
            }
        }
    };
}
