/*
 * Lists sensors of a fixed set of device types in two sections, saved (paired to some profile) and
 * unsaved, while an animated searching overlay pulses over the screen. The base list fragment
 * drives the rows. refreshData, which reads the update timer's tick count, rebuilds the item list
 * through loadSensors, and the adapter hooks index into that list to choose, create and bind row
 * views. Tapping an unsaved sensor pairs it to each profile whose workout type fits it, and
 * tapping a saved one offers deletion in a bottom sheet. Outcomes go to the host activity through
 * the listener interface.
 */
package app.spindown.ui;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatImageView;

import app.log.Log2;
import app.sensor.model.DeviceType;
import app.sensor.std.SensorQuery;
import app.sensor.std.StdSensor;
import app.sensor.ui.SensorSearchItemView;
import app.sensor.std.StdSensorManager;
import app.sensor.std.StdSensorProfileManager;
import app.config2.StdCfgManager;
import com.ralrevio.boltcompanion.R;
import app.ui.dialog.BottomSheetOptionsFragment;
import app.util.DisplayUtils;

import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.ui.common.FragmentHostActivity;
import com.ralrevio.support.ui.common.UIItemHeader;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.ui.setupdevices.fwu.OnboardingFwuBottomSheet;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class SearchingOtherSensorsFragment extends StdListFragment {

    @NonNull
    private static final String SEARCH_TAG = "UISearchingOtherSensorsFragment";

    /**
     * Implemented by the host activity; a host without it gets a logged error and a listener whose
     * methods do nothing.
     */
    public interface SearchListener {
        void onExit();

        void onSensorRemoved(int sensorId);

        void onSensorPaired(int sensorId);

        void onRetry();
    }

    /**
     * Row model: viewType 0 marks a section header and 1 marks a sensor row, matching the cases in
     * getItemViewType, createViewHolder and bindViewHolder.
     */
    private static class ListItem {
        final int viewType;

        ListItem(int viewType) {
            this.viewType = viewType;
        }
    }

    private static class HeaderItem extends ListItem {
        @StringRes
        final int titleRes;

        HeaderItem(@StringRes int titleRes) {
            super(0);
            this.titleRes = titleRes;
        }
    }

    /**
     * Stores only the id, so bindViewHolder must look the sensor up again and may find it gone.
     */
    private static class SensorItem extends ListItem {
        final int sensorId;

        SensorItem(int sensorId) {
            super(1);
            this.sensorId = sensorId;
        }
    }

    /**
     * Cleared and refilled by loadSensors, which then calls updateListState; the adapter methods
     * index straight into it by position.
     */
    @NonNull
    private List<ListItem> items = new ArrayList<>();

    /**
     * Null until onCreateView runs; refreshData hides it, and nothing in this class shows it
     * again.
     */
    @Nullable
    private View searchOverlay;

    /**
     * Holds each infinitely repeating animator started in onCreateView, so onDestroyView can
     * cancel them all.
     */
    @NonNull
    private final List<ValueAnimator> animators = new ArrayList<>();


    // Lifecycle
    //
    @NonNull
    private SearchListener getListener() {
        // Looked up on each event rather than cached, so callbacks reach whichever host is
        // current.
        Activity parent = getLiveActivity();
        if (parent instanceof SearchListener) {
            return (SearchListener) parent;
        } else {
            Log2.error(SEARCH_TAG, "getParent no parent");
            return new SearchListener() {
                @Override
                public void onExit() {

                }

                @Override
                public void onSensorRemoved(int sensorId) {

                }

                @Override
                public void onSensorPaired(int sensorId) {

                }

                @Override
                public void onRetry() {

                }
            };
        }
    }

    @Override
    public void onCreate(@Nullable Bundle icicle) {
        super.onCreate(icicle);

        // Needed for the framework to call this fragment's menu methods.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Removes items already in the menu, so only the shared sensor menu's entries show.
        menu.clear();
        inflater.inflate(R.menu.ui_sensor_menu, menu);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view comes from the base list fragment, and the overlay ids looked up below are
        // expected inside it.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        searchOverlay = StdFragment.findView(view, R.id.ui_ktsosf_overlay_searching);

        final AppCompatImageView bluetoothIcon = (AppCompatImageView) StdFragment.findView(view, R.id.ui_ktsosf_overlay_bluetooth);

        // Pulses the icon's alpha from fully opaque down to 0.4 and back every 2000 ms; the
        // animated value arrives as a boxed Float, hence the null check and cast.
        ValueAnimator bluetoothAlphaAnimator = ValueAnimator.ofFloat(1.0f, 0.4f, 1.0f);
        bluetoothAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                final Object o = animation.getAnimatedValue();
                if (o != null) {
                    bluetoothIcon.setAlpha((Float) o);
                }
            }
        });
        bluetoothAlphaAnimator.setDuration(2000);
        bluetoothAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        bluetoothAlphaAnimator.start();
        animators.add(bluetoothAlphaAnimator);

        final AppCompatImageView ring1View = (AppCompatImageView) StdFragment.findView(view, R.id.ui_ktsosf_overlay_ring1);
        // Ring sizes are converted from dp to pixels for the screen. This ring grows from 120 dp
        // to 160 dp in each 2000 ms cycle, for example from 240 to 320 px at a density factor of
        // 2.
        final int ring1MinSize = DisplayUtils.dpToPx(getHostActivity(), 120);
        final int ring1MaxSize = ring1MinSize + DisplayUtils.dpToPx(getHostActivity(), 40);
        ValueAnimator ring1Animator = ValueAnimator.ofInt(ring1MinSize, ring1MaxSize);
        ring1Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                final Object o = animation.getAnimatedValue();
                if (o != null) {
                    final int value = (int) o;
                    final ViewGroup.LayoutParams layoutParams = ring1View.getLayoutParams();
                    layoutParams.height = value;
                    layoutParams.width = value;
                    // Setting the params back each frame makes the view lay out again at the new
                    // size; changing the fields alone would not resize it.
                    ring1View.setLayoutParams(layoutParams);
                }
            }
        });
        ring1Animator.setDuration(2000);
        ring1Animator.setRepeatCount(ValueAnimator.INFINITE);
        ring1Animator.start();
        animators.add(ring1Animator);

        final AppCompatImageView ring2View = (AppCompatImageView) StdFragment.findView(view, R.id.ui_ktsosf_overlay_ring2);
        // The outer ring grows from 150 dp to 220 dp over the same 2000 ms, so both rings expand
        // in step.
        final int ring2MinSize = DisplayUtils.dpToPx(getHostActivity(), 150);
        final int ring2MaxSize = ring2MinSize + DisplayUtils.dpToPx(getHostActivity(), 70);
        ValueAnimator ring2Animator = ValueAnimator.ofInt(ring2MinSize, ring2MaxSize);
        ring2Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                final Object o = animation.getAnimatedValue();
                if (o != null) {
                    final int value = (int) o;
                    final ViewGroup.LayoutParams layoutParams = ring2View.getLayoutParams();
                    layoutParams.height = value;
                    layoutParams.width = value;
                    ring2View.setLayoutParams(layoutParams);
                }
            }
        });
        ring2Animator.setDuration(2000);
        ring2Animator.setRepeatCount(ValueAnimator.INFINITE);
        ring2Animator.start();
        animators.add(ring2Animator);

        // Fades both rings out as they grow, starting together with the size animators and using
        // the same duration so the cycles line up. The outer ring is scaled to 40 percent, so at
        // value 0.5 the inner ring has alpha 0.5 and the outer ring has alpha 0.2.
        ValueAnimator ringAlphaAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        ringAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                final Object o = animation.getAnimatedValue();
                if (o != null) {
                    final float value = (float) o;
                    ring1View.setAlpha(value);
                    ring2View.setAlpha(value * 0.4f);
                }
            }
        });
        ringAlphaAnimator.setDuration(2000);
        ringAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        ringAlphaAnimator.start();
        animators.add(ringAlphaAnimator);

        // The retry button only tells the host to start again; the list itself is not touched
        // here.
        StdFragment.findView(view, R.id.ui_ktsosf_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getListener().onRetry();
            }
        });


        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.ui_sm_exit) {
            getListener().onExit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the update timer whose tick count refreshData reads; onResume resumes it, so the
        // two calls stay paired.
        getUpdateTimer().pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        getUpdateTimer().resume();
    }

    @Override
    public void onDestroyView() {
        // The animators repeat forever and their listeners hold the old icon and ring views, so
        // they are cancelled before the view is torn down. Clearing the list lets a later
        // onCreateView start a fresh set.
        for (ValueAnimator animator : animators) {
            animator.cancel();
        }
        animators.clear();
        super.onDestroyView();
    }

    // App logic
    //
    @Override
    protected void refreshData() {
        super.refreshData();

        // Hides the searching overlay whenever the tick count is a multiple of 5, for example on
        // tick 5 but not on ticks 1 to 4; once hidden it stays hidden.
        if (getUpdateTimer().getTickCount() % 5 == 0) {
            searchOverlay.setVisibility(View.GONE);
        }
        // Runs on every call, so the list is rebuilt on each refresh whatever happens to the
        // overlay.
        loadSensors();
    }

    private void loadSensors() {
        // Cleared first, so the early return for no sensors still leaves an empty list for
        // updateListState.
        items.clear();

        List<ListItem> pairedSensors = new ArrayList<>();
        List<ListItem> unpairedSensors = new ArrayList<>();

        // Only sensors of these device types are listed.
        Collection<StdSensor> sensors = StdSensorManager.getInstance().getSensorsMatching(new SensorQuery().allowProductTypes(
                DeviceType.WAHOO_RPM_SPEED,
                DeviceType.GENERIC_BIKE_SPEED,
                DeviceType.GENERIC_BIKE_SPEED_CADENCE,
                DeviceType.GENERIC_BIKE_CADENCE,
                DeviceType.GENERIC_BIKE_CADENCE,
                DeviceType.WAHOO_BLUESC,
                DeviceType.WAHOO_TICKR,
                DeviceType.WAHOO_TICKR_RUN,
                DeviceType.WAHOO_TICKR_FIT,
                DeviceType.WAHOO_TICKR_X,
                DeviceType.GENERIC_HEARTRATE,
                DeviceType.WAHOO_HEADWIND,
                DeviceType.WAHOO_POWER_PEDALS_LEFT

        ));
        for (StdSensor sensor : sensors) {
            // A sensor counts as saved if any profile has it paired, so each sensor lands in
            // exactly one of the two lists.
            if (StdSensorProfileManager.getInstance().isPairedToAnyProfile(sensor)) {
                pairedSensors.add(new SensorItem(sensor.getSensorId()));
            } else {
                unpairedSensors.add(new SensorItem(sensor.getSensorId()));
            }
        }

        // With no matching sensors, no headers are added and the list stays empty.
        if (sensors.size() == 0) {
            updateListState();
            return;
        }

        // Saved sensors come first, each section under its own header, and a section with no
        // sensors gets no header. For example, two paired sensors and one unpaired sensor give
        // five items: header, sensor, sensor, header, sensor.
        if (pairedSensors.size() > 0) {
            items.add(new HeaderItem(R.string.SAVED_SENSORS));
            items.addAll(pairedSensors);
        }

        if (unpairedSensors.size() > 0) {
            items.add(new HeaderItem(R.string.UNSAVED_SENSORS));
            items.addAll(unpairedSensors);
        }

        updateListState();
    }

    // StdListFragment
    //
    @Override
    protected int getBackgroundColorRes() {
        return R.color.grey_5;
    }

    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    @SuppressLint("InflateParams")
    @Override
    @Nullable
    protected View getEmptyView() {
        // Inflated with no parent, because no container is known here; the lint suppression on
        // this method covers that call.
        return getHostActivity().getLayoutInflater().inflate(R.layout.ui_setupdevices_sensor_search_fragment_empty, null, false);
    }

    @Override
    protected int getItemCount() {
        return items.size();
    }

    @Override
    protected int getItemViewType(int position) {
        ListItem item = items.get(position);
        // A null entry falls back to type 0, the header type.
        return (item == null) ? 0 : item.viewType;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ui_kickrtutorial_searching_other_sensors_fragment;
    }

    @Override
    protected int getPageSize() {
        return 70;
    }

    @Override
    protected boolean isDividerEnabled() {
        return true;
    }

    @Override
    protected boolean isHeaderDividerEnabled() {
        return true;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return SEARCH_TAG;
    }

    @NonNull
    @Override
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Type 0 inflates the header layout, type 1 builds a sensor row view in code, and any
        // other type gets a blank placeholder view.
        switch (viewType) {
            case 0: {
                final View view = inflater.inflate(R.layout.ui_setupdevices_sensor_search_fragment_header, parent, false);
                return new StdRecyclerView.ItemHolder(view, null);
            }
            case 1: {
                SensorSearchItemView view = new SensorSearchItemView(context);
                return new StdRecyclerView.ItemHolder(view, null);
            }
            default: {
                return new StdRecyclerView.ItemHolder(new View(context), null);
            }
        }
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position) {
        final ListItem item = items.get(position);
        final View view = holder.getContentView();
        // Each case ends in a return, so a header never falls through into the sensor branch.
        switch (item.viewType) {
            case 0: {
                final HeaderItem hi = (HeaderItem) item;
                UIItemHeader headerView = view.findViewById(R.id.ui_sdssfh_header);
                headerView.setTitleText(hi.titleRes, false);
            }
            return;
            case 1: {
                final SensorItem si = (SensorItem) item;
                // The sensor may have been removed since loadSensors ran. If so, the row is
                // hidden.
                final StdSensor sensor = StdSensorManager.getInstance().getSensorById(si.sensorId);
                view.setVisibility(sensor != null ? View.VISIBLE : View.GONE);
                if (sensor != null) {
                    SensorSearchItemView sensorItemView = (SensorSearchItemView) holder.getContentView();
                    sensorItemView.bindSensor(sensor);
                    // A new listener is set on each bind, replacing the one left by the row's
                    // previous sensor.
                    sensorItemView.setOnClickListener(new UIItemView.OnUIItemClickListener() {
                        @Override
                        public void onUIItemClick(@NonNull UIItemView item) {
                            final Activity activity = getHostActivity();

                            // Paired state is checked at tap time, not taken from the section the
                            // row sits in.
                            if (StdSensorProfileManager.getInstance().isPairedToAnyProfile(sensor)) {
                                if (activity instanceof FragmentHostActivity) {
                                    List<BottomSheetOptionsFragment.BottomSheetOption> options = new ArrayList<>();
                                    options.add(new BottomSheetOptionsFragment.BottomSheetOption(R.drawable.ic_blue_trash, getStringRes(R.string.Delete_sensor), 0));

                                    // Offers a single delete option; choosing it unpairs the
                                    // sensor from every profile and then reports it as removed to
                                    // the host.
                                    BottomSheetOptionsFragment.show(((FragmentHostActivity) activity).getSupportFragmentManager(),
                                            sensor.getModelName(), options,
                                            new BottomSheetOptionsFragment.OptionSelectedListener() {
                                        @Override
                                        public void onOptionSelected(int position) {
                                            StdSensorProfileManager.getInstance().unpairAll(sensor.getDeviceParams());

                                            getListener().onSensorRemoved(sensor.getSensorId());
                                        }
                                    });

                                } else {
                                    // Without a fragment host no sheet can be shown, so the tap
                                    // only logs and returns, skipping the list reload below.
                                    Log2.error(SEARCH_TAG, "onItemPopulate activity not instance of UIFragmentActivity");
                                    return;
                                }
                            } else {
                                StdCfgManager cfgManager = StdCfgManager.getInstance();
                                // Pairs the sensor to each profile whose workout type is
                                // associated with the sensor's device and sensor types. Profiles
                                // with no match are left unchanged, and if no profile matches,
                                // nothing is paired.
                                List<Integer> profileIds = cfgManager.getProfileIds(null, false, false);
                                for (Integer profileId : profileIds) {
                                    int profileType = cfgManager.getWorkoutType(null, profileId);
                                    if (CruxWorkoutType.isAssociated(profileType, sensor.getDeviceType(), sensor.getSensorType())) {
                                        StdSensorProfileManager.getInstance().pairCpSet(sensor.getDeviceParams(), profileId);
                                    }
                                }

                                // Only legacy-compatible sensors open the firmware sheet and
                                // notify the host through onSensorPaired; other sensors are paired
                                // without telling the host.
                                if (sensor.getSensorType().isLegacyCompatible()) {
                                    if (activity instanceof FragmentHostActivity) {
                                        OnboardingFwuBottomSheet.showSheet((((FragmentHostActivity) activity).getSupportFragmentManager()), sensor.getSensorId());
                                    }

                                    getListener().onSensorPaired(sensor.getSensorId());
                                }
                            }

                            // Rebuilds the list right after the action, so a newly paired sensor
                            // moves to the saved section. In the delete branch this runs as soon
                            // as the sheet is shown, before any option is chosen.
                            loadSensors();
                        }
                    });
                }
            }
            return;
            default: {

            }
        }

    }
}
