/*
 * Shows a settings screen of five on/off toggles for one device, identified by the "boltId"
 * argument that newInstance stores and onCreate reads back. Current values are read from
 * BoltConfigManager, and each user toggle is written back through BoltCfgManager.setBoltValue. The
 * config receiver is attached in onResume and detached in onPause. While attached, a change to any
 * of six watched settings makes refreshView re-read every value and the segments toggle's
 * visibility. refreshView dereferences the view fields, so it relies on onCreateView having run
 * before onResume.
 */
package com.ralrevio.boltcompanion;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.sync.BoltCfgManager;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.log.PrefixLogger;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIItemView;

public class PlanConfigFragment extends StdFragment {
    /**
     * Implemented by the host activity so the fragment can ask to be closed, as onCreate does when
     * it has no device id.
     */
    public interface ParentCallback {
        void close();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // STATIC
    //////////////////////////////////////////////////////////////////////////////////////

    @NonNull private static final String TAG = "BCPlanCfgFragment";
    @NonNull private static final PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * Use this rather than the bare constructor: onCreate expects the id under the "boltId" key
     * and closes the parent when it is missing.
     */
    @NonNull
    public static Fragment newInstance(@NonNull String boltId) {
        Fragment fragment = new PlanConfigFragment();
        Bundle args = new Bundle();
        args.putString("boltId", boltId);
        fragment.setArguments(args);
        return fragment;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // CLIENT INTERFACE
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // FIELDS
    //////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private ParentCallback getParent() {
        // Never returns null. When the host does not implement ParentCallback, or getLiveActivity
        // gives no activity, it logs and returns a no-op callback, so close() then does nothing.
        Activity activity = getLiveActivity();
        if (activity instanceof ParentCallback) {
            return (ParentCallback) activity;
        } else {
            LOG.error("getParent no parent");
            return new ParentCallback() {
                @Override
                public void close() {
                }
            };
        }
    }

    /**
     * Stays "" until onCreate succeeds. If onCreate bails out early, later reads and writes are
     * made with the empty id.
     */
    @NonNull
    private String boltId = "";

    //////////////////////////////////////////////////////////////////////////////////////
    // VIEW
    //////////////////////////////////////////////////////////////////////////////////////

    private UIItemView notifOnOtherPagesView;
    /**
     * These fields, like notifOnOtherPagesView above, are only assigned in onCreateView. Until
     * then they are null, and refreshView would fail on them.
     */
    private UIItemView buzzerView;
    private UIItemView ledsView;
    private UIItemView segmentsView;
    private UIItemView autoLapView;

    /**
     * Skips the refresh when no live activity is available. Otherwise it re-reads all toggle
     * states and the segments visibility, so it can be called for any one setting change. The why
     * argument is only logged.
     */
    private void refreshView(@NonNull String why) {
        Activity activity = getLiveActivity();
        if (activity == null) {
            LOG.error("refreshView no activity");
            return;
        }

        LOG.verbose("refreshView", why);

        BoltConfigManager cfgManager = BoltConfigManager.getInstance();
        notifOnOtherPagesView.setCheckedNoCallback(cfgManager.isPlansNotifOnOtherPages(boltId));
        buzzerView.setCheckedNoCallback(cfgManager.isPlansBuzzer(boltId));
        ledsView.setCheckedNoCallback(cfgManager.isPlansLeds(boltId));
        // 65535 is the same value every listener below passes to setBoltValue, so this read and
        // the matching write use the same argument.
        autoLapView.setCheckedNoCallback(cfgManager.isPlanAutoLapOnInterval(boltId, 65535));
        segmentsView.setCheckedNoCallback(cfgManager.isSegmentsDuringPlan(boltId));
        // Visibility is recomputed on every refresh, so a SEGMENTS_ENABLED change shows or hides
        // the toggle without recreating the view.
        segmentsView.setVisibility(cfgManager.isSegmentsEnabled(boltId) ? View.VISIBLE : View.GONE);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // LIFECYCLE
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        LOG.info("onCreate");
        super.onCreate(savedInstanceState);

        // getString returns null when the arguments have no "boltId", for example when the
        // fragment was not built by newInstance.
        String boltId = getArgumentsOrNew().getString("boltId");
        if (boltId == null) {
            LOG.error("onCreate no boltId");
            // Only asks the host to close. The fragment is not removed here, and boltId keeps its
            // empty default.
            getParent().close();
            return;
        }

        this.boltId = boltId;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.bc_plan_settings_fragment, container, false);

        notifOnOtherPagesView = view.findViewById(R.id.bc_psf_plans_notif_on_other_pages);
        buzzerView = view.findViewById(R.id.bc_psf_plans_buzzer);
        ledsView = view.findViewById(R.id.bc_psf_plans_leds);
        segmentsView = view.findViewById(R.id.bc_psf_segments_during_plan);
        autoLapView = view.findViewById(R.id.bc_psf_autolap_on_interval);

        //////////////////////////////////////////////////////////////////////////////////////

        notifOnOtherPagesView
                .setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                    @Override
                    public void onCheckedChanged(@NonNull UIItemView view, boolean checked) {
                        // Each listener writes exactly one DeviceSetting with the new checked
                        // state. It uses the boltId field as it is at click time, which onCreate
                        // has already filled in.
                        BoltCfgManager.getInstance2().setBoltValue(boltId,
                                65535,
                                DeviceSetting.PLANS_NOTIF_ON_OTHER_PAGES, checked, null);
                    }
                });

        //////////////////////////////////////////////////////////////////////////////////////

        buzzerView.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView view, boolean checked) {
                BoltCfgManager.getInstance2().setBoltValue(boltId,
                        65535,
                        DeviceSetting.PLANS_BUZZER, checked, null);
            }
        });

        //////////////////////////////////////////////////////////////////////////////////////

        ledsView.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView view, boolean checked) {
                BoltCfgManager.getInstance2().setBoltValue(boltId,
                        65535,
                        DeviceSetting.PLANS_LEDS, checked, null);
            }
        });

        //////////////////////////////////////////////////////////////////////////////////////

        segmentsView.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView view, boolean checked) {
                BoltCfgManager.getInstance2().setBoltValue(boltId,
                        65535,
                        DeviceSetting.SEGMENTS_DURING_PLAN, checked, null);
            }
        });

        //////////////////////////////////////////////////////////////////////////////////////

        autoLapView.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView view, boolean checked) {
                BoltCfgManager.getInstance2().setBoltValue(boltId,
                        65535,
                        DeviceSetting.PLAN_AUTO_LAP_ON_INTERVAL, checked, null);
            }
        });

        // Same rule as the end of refreshView. It gives the segments toggle the right visibility
        // before the first refresh in onResume.
        if (BoltConfigManager.getInstance().isSegmentsEnabled(boltId)) {
            segmentsView.setVisibility(View.VISIBLE);
        } else {
            segmentsView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onPause() {
        LOG.info("onPause");
        super.onPause();
        // Pairs with the attach in onResume, so no config events reach refreshView while the
        // fragment is paused.
        configListener.detach();
    }

    @Override
    public void onResume() {
        LOG.info("onResume");
        super.onResume();

        Activity activity = getHostActivity();
        configListener.attach(activity);
        // The refresh runs after attaching, so values that changed while the fragment was paused
        // are shown, and later changes arrive as events.
        refreshView("onResume");
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // RECEIVERS
    //////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final BoltCfgManager.CfgChangeReceiver configListener =
            new BoltCfgManager.CfgChangeReceiver() {
                // boltId and profileId are only logged; a matching setting change for any device
                // or profile triggers a refresh. Settings not listed fall through the switch,
                // which has no default, and are ignored.
                @Override
                protected void onBoltCfgChanged(@Nullable String boltId, int profileId,
                                                @NonNull DeviceSetting ds,
                                                @Nullable String valueStr) {
                    switch (ds) {
                        case PLANS_BUZZER:
                        case PLANS_LEDS:
                        case PLANS_NOTIF_ON_OTHER_PAGES:
                        case SEGMENTS_DURING_PLAN:
                        case PLAN_AUTO_LAP_ON_INTERVAL:
                        // SEGMENTS_ENABLED has no toggle of its own. It is watched because it
                        // controls the segments toggle's visibility.
                        case SEGMENTS_ENABLED: {
                            LOG.info("<< BCfgManager onBoltCfgChanged", boltId, profileId, ds);
                            refreshView("onBoltCfgChanged " + ds);
                            break;
                        }
                    }
                }
            };

}
