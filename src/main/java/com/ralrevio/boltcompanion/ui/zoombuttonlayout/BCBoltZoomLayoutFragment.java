/*
 * Shows a zoom-layout selector for one device and keeps it in step with that device's
 * squeeze-button setting. The factory puts the device id and type into the arguments bundle, and
 * onCreate reads them back. onCreateView sends each selector click to the config manager as a new
 * setting. onStart attaches a config-change receiver and onStop detaches it, so only changes made
 * while started reach refreshSelectedLayout. onResume also calls refreshSelectedLayout, which
 * reads the stored index and marks it on the selector, so layoutTable must already be set by
 * onCreateView.
 */
package com.ralrevio.boltcompanion.ui.zoombuttonlayout;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.bolt.sync.BoltCfgManager;
import app.bolt.transfer.BoltDeviceApi;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.support.managers.StdFragment;

import kotlin.jvm.JvmStatic;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;

public final class BCBoltZoomLayoutFragment extends StdFragment {

    /**
     * Holds the factory that the static newInstance below delegates to.
     */
    public static final Factory Companion = new Factory(null);
    private static final String TAG = "BCBoltZoomLayoutFragment";
    @NonNull
    private BCBoltZoomButtonLayoutSelector layoutTable;
    /**
     * Fallback values that stay in place when the arguments bundle has no id or type.
     */
    private String boltId = "";
    private int boltType = 0;
    private HashMap viewCache;
    /**
     * Reacts only to BUTTON_SQUEEZE_CONFIG changes, by re-reading the stored index. Every other
     * setting falls to the default branch and is ignored.
     */
    private final BoltCfgManager.CfgChangeReceiver boltCfgListener = new BoltCfgManager.CfgChangeReceiver() {

        @Override
        protected void onBoltCfgChanged(@Nullable String deviceAddress, int deviceType, @NotNull BoltDeviceApi.DeviceSetting boltCfg, @Nullable String value) {
            Intrinsics.checkNotNullParameter(boltCfg, "boltCfg");
            switch (boltCfg) {
                case BUTTON_SQUEEZE_CONFIG:
                    Log2.verboseWithArgs(BCBoltZoomLayoutFragment.this.getLogTag(), "<< BCCfgManager onBoltCfgChanged", boltCfg);
                    BCBoltZoomLayoutFragment.this.refreshSelectedLayout();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.verbose(getLogTag(), "onCreate");
        super.onCreate(savedInstanceState);
        Bundle args = getArgumentsOrNew();
        Intrinsics.checkNotNullExpressionValue(args, "argumentsNonNull");
        String id = args.getString("boltId");
        // -1 marks a missing type: a bundle without "boltType" yields -1, which is then stored as
        // 0. A missing id likewise becomes the empty string.
        int type = args.getInt("boltType", -1);
        this.boltId = id == null ? "" : id;
        this.boltType = type == -1 ? 0 : type;
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.bc_rnnr_zoom_layout_fragment, container, false);

        if (root != null) {
            View button = root.findViewById(R.id.bcbzlf_layout_table);
            Intrinsics.checkNotNullExpressionValue(button, "it.findViewById(R.id.bcbzlf_layout_table)");
            layoutTable = (BCBoltZoomButtonLayoutSelector) button;

            BCBoltZoomButtonLayoutSelector table = layoutTable;
            if (table == null) {
                Intrinsics.throwUninitializedPropertyAccessException("layoutTable");
            }

            //noinspection ConstantConditions
            table.setOnBCBoltZoomButtonClickListener(new BCBoltZoomButtonLayoutSelector.ZoomButtonLayoutListener() {
                @Override
                public void onZoomLayoutSelected(int index) {
                    // The clicked index is stored directly as the squeeze config value for this
                    // device id. The visible selection is then updated through the change receiver
                    // or the next resume.
                    BoltConfigManager.getInstance6().setButtonSqueezeConfig(boltId, index);
                }
            });
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is detached while stopped, so changes made in that gap are only picked up
        // by this re-read.
        refreshSelectedLayout();
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity parent = getHostActivity();
        Intrinsics.checkNotNullExpressionValue(parent, "activityNonNull");
        // Binds the receiver to the host activity. It must stay paired with the detach in onStop
        // so that no receiver outlives the started state.
        boltCfgListener.attach(parent);
    }

    @Override
    public void onStop() {
        super.onStop();
        boltCfgListener.detach();
    }

    @JvmStatic

    @NotNull
    public static final BCBoltZoomLayoutFragment newInstance(@NotNull String boltId,
                                                                      int boltType) {
        return Companion.newInstance(boltId, boltType);
    }

    // Empty and never called.
    private static void noOp() {
    }

    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }

    }

    public View findViewCachedById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }

        // Views are cached under boxed ids. A null result is stored too, but it counts as a miss
        // and is looked up again next time.
        Integer key = Integer.valueOf(id);
        View view = (View) viewCache.get(key);
        if (view == null) {
            View fragmentView = getView();
            if (fragmentView == null) {
                // Before the view exists or after it is gone, this returns null without caching
                // anything.
                return null;
            }
            view = fragmentView.findViewById(id);
            viewCache.put(key, view);
        }

        return view;
    }

    @Override
    @NotNull
    protected String getLogTag() {
        return TAG;
    }

    private final void refreshSelectedLayout() {
        // Skips the refresh when no live activity is present, so the config manager and
        // layoutTable are only used while the host is usable.
        if (getLiveActivity() != null) {
            BoltConfigManager boltConfig = BoltConfigManager.getInstance6();
            Intrinsics.checkNotNullExpressionValue(boltConfig, "BCCfgManager.get()");
            int selectedIndex =
                    boltConfig.getButtonSqueezeConfig(boltId);

            BCBoltZoomButtonLayoutSelector table = layoutTable;
            if (table == null) {
                Intrinsics.throwUninitializedPropertyAccessException("layoutTable");
            }

            table.setSelectedZoomLayout(selectedIndex);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops cached views so lookups after a new onCreateView do not return views from the
        // destroyed hierarchy.
        this.clearViewCache();
    }

    public static final class Factory {

        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        @JvmStatic

        @NotNull
        public final BCBoltZoomLayoutFragment newInstance(@NotNull String boltId,
                                                           int boltType) {
            Intrinsics.checkNotNullParameter(boltId, "boltId");
            BCBoltZoomLayoutFragment fragment = new BCBoltZoomLayoutFragment();
            Bundle args = new Bundle();
            // These keys must match the ones read in onCreate, or the fragment falls back to the
            // empty id and type 0.
            args.putString("boltId", boltId);
            args.putInt("boltType", boltType);
            fragment.setArguments(args);
            return fragment;
        }

    }
}
