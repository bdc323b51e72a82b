/*
 * Shows two switches that turn single bits of a watch's 24/7 setting on and off: heart rate and
 * elevation. Each switch writes its bit at once through BoltConfigManager.setFitMaskBit, and the
 * checked states are read back with is247Enabled. Both switches are redrawn on every resume. While
 * the fragment is resumed, they are also redrawn whenever a configuration change for the 24/7 mask
 * arrives, so a write shows up once the stored setting reports it.
 */
package com.ralrevio.boltcompanion.ui._247;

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
 * Chooses which 24/7 data a watch records: heart rate (bit 0 of its 24/7 mask) and elevation
 * (bit 4).
 */
public class My247DataFragment extends StdFragment {

    @NonNull private static final String TAG = "BCMy247DataFragment";
    @NonNull private static final PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * These are bit indices, not masks: the same index goes to the read in refreshView and to the
     * write in MaskBitToggle.
     */
    static final int BIT_HEART_RATE = 0;
    static final int BIT_ELEVATION = 4;

    @NonNull
    public static My247DataFragment newInstance(@NonNull String boltId) {
        My247DataFragment fragment = new My247DataFragment();
        Bundle args = new Bundle();
        args.putString("boltId", boltId);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    private String boltId = "";

    private UIItemView heartRateView;
    private UIItemView elevationView;

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing id is only logged; boltId then keeps the value it was initialized with.
        String boltId = getArgumentsOrNew().getString("boltId");
        if (boltId == null) {
            LOG.error("onCreate no boltId");
            return;
        }
        this.boltId = boltId;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_my247_data_fragment, container, false);
        heartRateView = view.findViewById(R.id.bc_m247df_heart_rate);
        elevationView = view.findViewById(R.id.bc_m247df_elevation);
        heartRateView.setOnCheckedChangedListener(new MaskBitToggle(BIT_HEART_RATE));
        elevationView.setOnCheckedChangedListener(new MaskBitToggle(BIT_ELEVATION));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is attached only between onResume and onPause, so changes made while paused
        // are not received; the refreshView right after reads the current state to catch up.
        configListener.attach(getHostActivity());
        refreshView();
    }

    @Override
    public void onPause() {
        super.onPause();
        configListener.detach();
    }

    private void refreshView() {
        BoltConfigManager cfgManager = BoltConfigManager.getInstance();
        // setCheckedNoCallback keeps the stored value from firing MaskBitToggle while it is shown,
        // which would write the same bit straight back.
        heartRateView.setCheckedNoCallback(cfgManager.is247Enabled(boltId, BIT_HEART_RATE));
        elevationView.setCheckedNoCallback(cfgManager.is247Enabled(boltId, BIT_ELEVATION));
    }

    private class MaskBitToggle implements UIItemView.OnCheckedChangedListener {

        private final int bitIndex;

        MaskBitToggle(int bitIndex) {
            this.bitIndex = bitIndex;
        }

        @Override
        public void onCheckedChanged(@NonNull UIItemView view, boolean checked) {
            // The switch is not redrawn here; configListener redraws both switches when the
            // _247_MASK change comes back.
            BoltConfigManager.getInstance().setFitMaskBit(boltId, bitIndex, checked);
        }
    }

    @NonNull
    private final BoltCfgManager.CfgChangeReceiver configListener = new BoltCfgManager.CfgChangeReceiver() {
        @Override
        protected void onBoltCfgChanged(@Nullable String boltId, int profileId, @NonNull DeviceSetting setting,
                                        @Nullable String value) {
            // Other settings are ignored. The device id and profile are not compared, so a mask
            // change for any device redraws this screen.
            if (setting == DeviceSetting._247_MASK) {
                refreshView();
            }
        }
    };
}
