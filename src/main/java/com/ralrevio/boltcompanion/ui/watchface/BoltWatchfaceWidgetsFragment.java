/*
 * Lists a bolt's watchface widgets under a title row, and lets the user reorder them by dragging,
 * switch each one on or off, pick 1 to 3 widgets per page and edit the goal behind some widget
 * types. The rows come from one CruxBoltWatchfaceCfg held in the fragment: every edit changes that
 * object and saveCfg writes it back through BoltConfigManager for the bolt id from the arguments.
 * reloadCfg replaces the object from BoltConfigManager and redraws the list. It runs in onResume,
 * and again, through a delayed refresh, whenever the config listener reports a goal or watchface
 * change between onStart and onStop. The goal dialogs write profile values through StdCfgManager
 * rather than into the watchface cfg.
 */
package com.ralrevio.boltcompanion.ui.watchface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.env.NamedHandler;
import app.log.Log2;
import app.units.Distance;
import app.bolt.sync.BoltCfgManager;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceCfg;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceWidget;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.ui.common.DragSwitchLine2View;
import com.ralrevio.support.ui.common.DropdownOption;
import com.ralrevio.support.ui.common.UIItemDropdown;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the watchface widgets (order, enabled state and widgets per page).
 */
public class BoltWatchfaceWidgetsFragment extends StdListFragment {

    @NonNull
    public static final String TAG = "BCBoltWatchfaceWidgetsFragment";

    /**
     * View types of the list rows.
     */
    private static class ViewTypes {
        /**
         * Row 0 is always TYPE_TITLE and every other row is TYPE_WIDGET, so the adapter rows are
         * shifted by one against the widget list.
         */
        static final int TYPE_TITLE = 0;
        static final int TYPE_WIDGET = 1;
    }

    /**
     * Maps an adapter row to a widget list index by skipping the title row, e.g. row 3 gives index
     * 2; row 0 gives -1.
     */
    private static int toWidgetIndex(int recyclerViewPos) {
        return recyclerViewPos - 1;
    }

    /**
     * Only the bolt id argument is read back, in onCreate, which uses it for every config load and
     * save.
     */
    @NonNull
    public static BoltWatchfaceWidgetsFragment newInstance(@NonNull String boltId, int boltType) {
        BoltWatchfaceWidgetsFragment fragment = new BoltWatchfaceWidgetsFragment();

        Bundle args = new Bundle();
        args.putString("boltId", boltId);
        args.putInt("boltType", boltType);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Runs refreshRunnable for scheduleRefresh; the same handler is used to cancel the pending
     * run.
     */
    @NonNull
    private final NamedHandler handler = new NamedHandler(TAG);

    @NonNull
    private String boltId = "";

    /**
     * Replaced as a whole by each reloadCfg; rows, drag moves, switches and the page dropdown all
     * change this object before saveCfg persists it.
     */
    @NonNull
    private CruxBoltWatchfaceCfg cfg = new CruxBoltWatchfaceCfg(false);

    /**
     * Delayed work posted by scheduleRefresh, so config callbacks only reload after the delay.
     */
    @NonNull
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            reloadCfg();
        }
    };

    /**
     * Attached in onStart and detached in onStop, so changes made while the fragment is stopped
     * only show up through the reload in onResume.
     */
    @NonNull
    private final BoltCfgManager.CfgChangeReceiver cfgListener = new BoltCfgManager.CfgChangeReceiver() {

        @Override
        protected void onCfgChanged(@Nullable String uuid, int directConnect,
                                               @NonNull ProfileSettingKey key, @Nullable String reason) {
            // Only the seven goal keys shown in widget rows trigger a refresh; any other profile
            // key is ignored.
            switch (key) {
                case TARGET_DAILY_CALORIES:
                case TARGET_WEEKLY_CALORIES:
                case TARGET_WEEKLY_ACTIVE_TIME:
                case TARGET_WEEKLY_BIKE_DISTANCE:
                case TARGET_DAILY_STEPS:
                case TARGET_WEEKLY_SWIM_DISTANCE:
                case TARGET_WEEKLY_RUN_DISTANCE:
                    Log2.verbose(TAG, "<< BCCfgManager onCfgChanged", key);
                    scheduleRefresh();
                    break;
            }
        }

        @Override
        protected void onBoltCfgChanged(@Nullable String uuid, int directConnect,
                                        @NonNull DeviceSetting setting, @Nullable String reason) {
            // A watchface change can alter the order, switches or page count, and a squeeze change
            // alters the title subtitle, so both redraw the list.
            switch (setting) {
                case WATCHFACE_CFG:
                    Log2.verbose(TAG, "<< BCCfgManager onBoltCfgChanged - WatchFace", setting);
                    scheduleRefresh();
                    break;
                case BUTTON_SQUEEZE_CONFIG:
                    Log2.verbose(TAG, "<< BCCfgManager onBoltCfgChanged - Button Squeeze Config", setting);
                    scheduleRefresh();
                    break;
            }
        }
    };

    /**
     * Writes the whole cfg object, so the saved order, enabled flags and page count always come
     * from the same snapshot.
     */
    private void saveCfg() {
        BoltConfigManager.getInstance().setCruxWatchfaceCfg(boltId, cfg);
    }

    private void showCaloriesDialog(@NonNull final CruxBoltWatchfaceWidget widget) {
        Log2.verbose(TAG, "onCaloriesWidgetClicked", widget);

        final StdCfgManager cfgManager = StdCfgManager.getInstance();
        final ProfileSettingKey key = ProfileSettingKey.TARGET_DAILY_CALORIES;
        // Shows the stored daily calorie goal as is, since the dialog and the profile value use
        // the same unit.
        int current = (int) cfgManager.getProfileValue(null, 65535, key);

        Dialogs.showIntegerInput(getActivityNonNull(), 0, R.string.watchface_widget_calories_per_day, null, current, null, new Dialogs.IntegerCallback() {
            @Override
            public void onIntegerEntered(int integer) {
                // Goes to the profile store and not into cfg, so saveCfg is not needed here; the
                // list redraws if the listener reports the key.
                cfgManager.setValueInternal(null, 65535, key, integer, null, null);
            }
        });
    }

    private void showStepsDialog(@NonNull final CruxBoltWatchfaceWidget widget) {
        Log2.verbose(TAG, "onStepCountWidgetClicked", widget);

        final StdCfgManager cfgManager = StdCfgManager.getInstance();
        final ProfileSettingKey key = ProfileSettingKey.TARGET_DAILY_STEPS;
        // The profile value is unboxed as a long before narrowing to int, and the entered int is
        // widened back to long when saved.
        int current = (int) (long) cfgManager.getProfileValue(null, 65535, key);

        Dialogs.showIntegerInput(getActivityNonNull(), 0, "Steps/Day", null, current, null, new Dialogs.IntegerCallback() {
            @Override
            public void onIntegerEntered(int integer) {
                cfgManager.setValueInternal(null, 65535, key, (long) integer, null, null);
            }
        });
    }

    private void showWeeklyActiveDialog(@NonNull final CruxBoltWatchfaceWidget widget) {
        Log2.verbose(TAG, "onWeeklyActiveWidgetClicked", widget);
        final StdCfgManager cfgManager = StdCfgManager.getInstance();
        final ProfileSettingKey key = ProfileSettingKey.TARGET_WEEKLY_ACTIVE_TIME;
        // The stored value divided by 60 is what the dialog edits, rounded with Math.round, e.g.
        // 150 gives 2.5 and shows 3.
        int current = (int) Math.round((int) cfgManager.getProfileValue(null, 65535, key) / 60.0);

        Dialogs.showIntegerInput(getActivityNonNull(), 0, R.string.watchface_widget_hours_per_week, null, current, null, new Dialogs.IntegerCallback() {
            @Override
            public void onIntegerEntered(int integer) {
                // Multiplies back by 60, so entering 3 stores 180; a value that was rounded on
                // display is not restored exactly.
                cfgManager.setValueInternal(null, 65535, key, integer * 60, null, null);
            }
        });
    }

    private void showWeeklyBikeDialog(@NonNull final CruxBoltWatchfaceWidget widget) {
        Log2.verbose(TAG, "onWeeklyBikeWidgetClicked", widget);

        final StdCfgManager cfgManager = StdCfgManager.getInstance();
        final ProfileSettingKey key = ProfileSettingKey.TARGET_WEEKLY_BIKE_DISTANCE;

        final long currentMeters = (long) cfgManager.getProfileValue(null, 65535, key);
        // Whether isMetricSpeedDistance() is true decides both the displayed unit and how the
        // entered value is converted back, so display and save always use the same unit.
        final boolean isMetric = cfgManager.isMetricSpeedDistance();

        // Rounds to a whole number of kilometers or miles because the dialog only takes integers,
        // so small differences in the stored meters are lost on a save.
        long current = Math.round(isMetric ? Distance.metersToKilometers(currentMeters) : Distance.metersToMiles(currentMeters));
        int titleStringResource = isMetric ? R.string.watchface_widget_km_per_week : R.string.watchface_widget_mi_per_week;

        Dialogs.showIntegerInput(getActivityNonNull(), 0, titleStringResource, null, (int) current, null, new Dialogs.IntegerCallback() {
            @Override
            public void onIntegerEntered(int integer) {
                // Converts the typed number back with the same unit as the display and rounds to
                // whole meters before storing.
                final long valueMeters = Math.round(isMetric ? Distance.kilometersToMeters(integer) : Distance.milesToMeters(integer));
                cfgManager.setValueInternal(null, 65535, key, valueMeters, null, null);
            }
        });
    }

    private void showWeeklyRunDialog(@NonNull final CruxBoltWatchfaceWidget widget) {
        Log2.verbose(TAG, "onWeeklyRunWidgetClicked", widget);

        final StdCfgManager cfgManager = StdCfgManager.getInstance();
        final ProfileSettingKey key = ProfileSettingKey.TARGET_WEEKLY_RUN_DISTANCE;

        final long currentMeters = (long) cfgManager.getProfileValue(null, 65535, key);
        final boolean isMetric = cfgManager.isMetricSpeedDistance();

        // Same unit choice and rounding as the weekly bike dialog, applied to the run distance
        // goal.
        long current = Math.round(isMetric ? Distance.metersToKilometers(currentMeters) : Distance.metersToMiles(currentMeters));
        int titleStringResource = isMetric ? R.string.watchface_widget_km_per_week : R.string.watchface_widget_mi_per_week;

        Dialogs.showIntegerInput(getActivityNonNull(), 0, titleStringResource, null, (int) current, null, new Dialogs.IntegerCallback() {
            @Override
            public void onIntegerEntered(int integer) {
                final long valueMeters = Math.round(isMetric ? Distance.kilometersToMeters(integer) : Distance.milesToMeters(integer));
                cfgManager.setValueInternal(null, 65535, key, valueMeters, null, null);
            }
        });
    }

    private void showWeeklySwimDialog(@NonNull final CruxBoltWatchfaceWidget widget) {
        Log2.verbose(TAG, "onWeeklySwimWidgetClicked", widget);

        final StdCfgManager cfgManager = StdCfgManager.getInstance();
        final ProfileSettingKey key = ProfileSettingKey.TARGET_WEEKLY_SWIM_DISTANCE;

        final long currentMeters = (long) cfgManager.getProfileValue(null, 65535, key);
        final boolean isMetric = cfgManager.isMetricSpeedDistance();

        // In metric mode the stored meters are shown unchanged, e.g. 2500 shows 2500; otherwise
        // they are converted to yards and rounded.
        long current = isMetric ? currentMeters : Math.round(Distance.metersToYards(currentMeters));
        int titleStringResource = isMetric ? R.string.watchface_widget_meters_per_week : R.string.watchface_widget_yards_per_week;

        Dialogs.showIntegerInput(getActivityNonNull(), 0, titleStringResource, null, (int) current, null, new Dialogs.IntegerCallback() {
            @Override
            public void onIntegerEntered(int integer) {
                // The metric value is saved as typed, while yards are converted and rounded to
                // whole meters.
                long valueMeters = isMetric ? integer : Math.round(Distance.yardsToMeters(integer));
                cfgManager.setValueInternal(null, 65535, key, valueMeters, null, null);
            }
        });
    }

    /**
     * Called from the title dropdown only when the user picks an option, since updateHeader
     * unhooks the listener while it sets the selection.
     */
    private void applyWidgetsPerPage(int widgetsPerPage) {
        Log2.verbose(TAG, "onWidgetsPerPageSelected", widgetsPerPage);
        cfg.setWidgetsPerPage(widgetsPerPage);
        saveCfg();
    }

    private void openWorldClock(@NonNull final CruxBoltWatchfaceWidget widget) {
        Log2.verbose(TAG, "onWorldClockWidgetClicked", widget);

        // Looks up the device for this bolt id; without one the world clock screen cannot be
        // opened, so the click is logged and dropped.
        BoltDevice boltDevice = BCSensorManager.getInstance().getBoltByBoltId(boltId, true);
        if (boltDevice == null) {
            Log2.error(TAG, "onWorldClockWidgetClicked no bolt", boltId);
            return;
        }

        BCBoltWatchfaceWorldClockActivity.launch(getActivityNonNull(), boltDevice);
    }

    /**
     * Reloads the watchface cfg and refreshes the list.
     */
    private void reloadCfg() {
        // Swaps in the stored cfg before redrawing, which also discards any drag state the view
        // showed but that was not saved.
        cfg = BoltConfigManager.getInstance().getCruxWatchfaceCfg(boltId);
        updateListState(); // refresh adapter
    }

    private void scheduleRefresh() {
        // Cancels any pending run before posting a new one, so a burst of callbacks within the
        // delay leads to a single reload after the last one.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 300);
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
     * The first row is the title.
     */
    @Override
    protected int getItemViewType(int recyclerViewPos) {
        // Any non-zero row is a widget row, which bindViewHolder relies on when it casts the
        // holder.
        return (recyclerViewPos == 0) ? ViewTypes.TYPE_TITLE : ViewTypes.TYPE_WIDGET;
    }

    /**
     * The first row is the title.
     */
    @Override
    protected int getItemCount() {
        // Widget count plus the title row; an empty widget list still shows the title.
        return cfg.getWidgets().size() + 1;
    }

    @Override
    protected int getPageSize() {
        return 0;
    }

    /**
     * The first row is the title.
     */
    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int recyclerViewPos) {
        // Row 0 is bound by refreshing the header; other rows fetch their widget by the shifted
        // index.
        if (recyclerViewPos == 0) {
            ((TitleViewHolder) holder).updateHeader();
        } else {
            int widgetIndex = toWidgetIndex(recyclerViewPos);
            CruxBoltWatchfaceWidget widget = cfg.getWidgets().get(widgetIndex);
            ((WidgetViewHolder) holder).bind(widget);
        }
    }

    /**
     * The first row is the title.
     */
    @NonNull
    @Override
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Title rows come from a layout, while widget rows are built in code as
        // DragSwitchLine2View so their drag icon can be passed as the drag handle.
        switch (viewType) {
            case ViewTypes.TYPE_TITLE:
                View titleView = inflater.inflate(R.layout.bc_bolt_watchface_widgets_fragment_title, parent, false);
                return new TitleViewHolder(titleView);
            case ViewTypes.TYPE_WIDGET:
                DragSwitchLine2View dragSwitchUIItemView = new DragSwitchLine2View(context);
                // -1 and -2 are the Android MATCH_PARENT width and WRAP_CONTENT height values.
                dragSwitchUIItemView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                return new WidgetViewHolder(dragSwitchUIItemView, dragSwitchUIItemView.getDragIcon());
            default:
                Log2.reportAssertion(viewType);
                // getItemViewType only returns the two known types, so this branch only logs and
                // returns an empty holder.
                return new StdRecyclerView.ItemHolder(new View(context), null); // shouldn't happen
        }
    }

    @Override
    protected void onItemMoved(int fromRecyclerViewPos, int toRecyclerViewPos) {
        int fromIndex = toWidgetIndex(fromRecyclerViewPos);
        int toIndex = toWidgetIndex(toRecyclerViewPos);
        // A negative target means the row was dropped on the title row; the move is not saved and
        // reloadCfg redraws the stored order.
        if (toIndex < 0) {
            Log2.warn(TAG, "onItemMoved invalid toWidgetIndex", toIndex);
            reloadCfg();
            return;
        }
        Log2.verbose(TAG, "onItemMoved", fromIndex, toIndex);
        // Moves the widget within cfg and saves right away, so each completed drag step is
        // persisted.
        cfg.move(fromIndex, toIndex);
        saveCfg();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String bt = getArgumentsNonNull().getString("boltId");
        // A missing argument becomes an empty string, keeping boltId non-null for the config
        // calls.
        boltId = (bt == null) ? "" : bt;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so changes made elsewhere while paused or stopped are picked up.
        reloadCfg();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts receiving config changes; the matching detach is in onStop.
        cfgListener.attach(getActivityNonNull());
    }

    @Override
    public void onStop() {
        super.onStop();
        cfgListener.detach();
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    private class TitleViewHolder extends StdRecyclerView.ItemHolder implements UIItemView.OnDropdownOptionSelectedListener {

        @NonNull
        UIItemDropdown dropdown;

        @NonNull
        TextView subtitle;

        TitleViewHolder(@NonNull View itemView) {
            super(itemView, null);

            dropdown = (UIItemDropdown) itemView.findViewById(R.id.bc_bwwft_widgets_per_page);

            // The option values 1 to 3 are Integer objects, which onOptionSelected casts back to
            // int.
            List<DropdownOption> options = new ArrayList<>();
            options.add(new DropdownOption(Integer.valueOf(1), "1"));
            options.add(new DropdownOption(Integer.valueOf(2), "2"));
            options.add(new DropdownOption(Integer.valueOf(3), "3"));

            dropdown.setDropdownOptions(options);
            subtitle = (TextView) itemView.findViewById(R.id.bc_bwwft_line2);
        }

        @Override
        public void onOptionSelected(@NonNull DropdownOption dropdownOption) {
            // The value is one of the Integer options added in the constructor.
            int widgetsPerPage = (int) dropdownOption.getValue();
            applyWidgetsPerPage(widgetsPerPage);
        }

        void updateHeader() {
            // Without this, each bind would save the cfg through applyWidgetsPerPage just by
            // showing the current count.
            dropdown.setOnDropdownOptionSelectedListener(null); // dont receive onOptionSelected during update
            dropdown.setDropdownSelectedTag(cfg.getDisplayCount());
            dropdown.setOnDropdownOptionSelectedListener(this);

            Context context = BoltWatchfaceWidgetsFragment.this.getContext();
            // The fragment may be detached when the holder is rebound, so no strings can be loaded
            // and the subtitle keeps its old text.
            if (context == null) return;

            // The bolt's stored squeeze setting picks which button pair is named in the subtitle
            // format string.
            int value = BoltConfigManager.getInstance().getButtonSqueezeConfig(boltId);

            String currentStr;
            String squeezePowerSettingStr = context.getString(R.string.rnnr_manage_widgets_Squeeze_Buttons);
            // Button squeeze config of the bolt
            switch (value) {
                // Only values 0, 1 and 2 set the subtitle; any other value leaves the text from
                // the last bind or the layout.
                case 0:
                    currentStr = context.getString(R.string.rnnr_manage_widgets_Bottom_Left_Bottom_Right);
                    subtitle.setText(String.format(squeezePowerSettingStr, currentStr));
                    break;
                case 2:
                    currentStr = context.getString(R.string.rnnr_manage_widgets_Top_Left_Bottom_Right);
                    subtitle.setText(String.format(squeezePowerSettingStr, currentStr));
                    break;
                case 1:
                    currentStr = context.getString(R.string.rnnr_manage_widgets_Bottom_Left_Top_Right);
                    subtitle.setText(String.format(squeezePowerSettingStr, currentStr));
                    break;
            }
        }

    }

    private class WidgetViewHolder extends StdRecyclerView.ItemHolder {

        @NonNull
        DragSwitchLine2View widgetView;

        @Nullable
        CruxBoltWatchfaceWidget widget;

        public WidgetViewHolder(@NonNull View widgetView, @Nullable View dragIcon) {
            super(widgetView, dragIcon);
            this.widgetView = (DragSwitchLine2View) widgetView;
            // The same click listener handles taps on the row and on its edit button, and picks
            // the action from the bound widget's type.
            this.widgetView.setOnClickListener(clickListener);
            this.widgetView.setEditOnClickListener(clickListener);
            ((DragSwitchLine2View) widgetView).setOnCheckChangedListener(checkedListener);
        }

        private void bind(@NonNull CruxBoltWatchfaceWidget widget) {
            this.widget = widget;
            // Keeps the widget so the listeners act on the one currently shown, since holders are
            // reused for other rows.
            widgetView.bindWidget(widget, cfg.getWidget(1), checkedListener, cfg.getDisplayCount());
        }

        @NonNull
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @SuppressLint("SwitchIntDef")
            @Override
            public void onClick(View v) {
                // Until bind runs there is no widget, so clicks do nothing.
                if (widget == null) return;
                // Widget types
                switch (widget.getWidgetType()) {
                    // Types 0, 11 and 3, and any type not listed here, have no action; the other
                    // cases open the world clock or a goal dialog.
                    case 0:
                    case 11:
                    case 3: {
                        // No Dialog
                        break;
                    }
                    case 1: {
                        openWorldClock(widget);
                        break;
                    }
                    case 2: {
                        showStepsDialog(widget);
                        break;
                    }
                    case 4: {
                        showCaloriesDialog(widget);
                        break;
                    }
                    case 5: {
                        showWeeklyActiveDialog(widget);
                        break;
                    }
                    case 9: {
                        showWeeklyRunDialog(widget);
                        break;
                    }
                    case 8: {
                        showWeeklyBikeDialog(widget);
                        break;
                    }
                    case 7: {
                        showWeeklySwimDialog(widget);
                        break;
                    }
                }
            }
        };

        @NonNull
        private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignores changes that arrive before bind has set a widget.
                if (widget == null) return;
                Log2.verbose(TAG, "onWidgetCheckedChanged", widget, isChecked);
                // Changes the widget inside cfg and saves the whole cfg, so the flag is persisted
                // together with the current order.
                widget.setEnabled(isChecked);
                saveCfg();
            }
        };

    }

}
