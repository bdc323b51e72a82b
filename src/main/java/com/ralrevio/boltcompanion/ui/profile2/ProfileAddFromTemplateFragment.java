/*
 * Builds a sectioned list of profile templates for one bolt and creates a profile from the chosen
 * one. onResume rebuilds the items from scratch, sorting each valid workout type into one category
 * and emitting a separator and header around each group, with an optional multisport block after
 * cycling. The base list fragment calls getItemCount, getItemViewType, createViewHolder and
 * bindViewHolder to draw the items. Binding attaches click handlers that either create a
 * single-session profile at once through the shared config managers or forward a multisport config
 * type to the hosting activity. onCreate reads the bolt id, the multisport flag and the icon size
 * before any binding.
 */
package com.ralrevio.boltcompanion.ui.profile2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import app.log.Log2;
import app.config2.StdCfgManager;
import app.sensor.std.BoltSensor;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.crux.track.CruxPmsCfgTypeUtils;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.ui.common.SimpleItem;
import com.ralrevio.support.ui.common.UIItemActionIcon;
import com.ralrevio.support.ui.common.UIItemHeader;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Select Profile Template.
 */
public class ProfileAddFromTemplateFragment extends StdListFragment {

    @NonNull
    public final static String TAG = "BCProfileAddFromTemplateFragment";

    /**
     * Implemented by the hosting activity: onPmsTypeSelected receives a multisport template
     * choice, onNewProfileSelected the id of a profile just created.
     */
    public interface ProfileAddFromTemplateListener {

        void onPmsTypeSelected(int pmsType);

        void onNewProfileSelected(int profileId);
    }

    /**
     * Both values are read back in onCreate; when the flag is absent the fragment defaults to
     * showing multisport templates.
     */
    @NonNull
    public static ProfileAddFromTemplateFragment newInstance(@NonNull String boltId, boolean multiSportEnabled) {
        ProfileAddFromTemplateFragment fragment = new ProfileAddFromTemplateFragment();
        Bundle args = new Bundle();
        args.putString("boltId", boltId);
        args.putBoolean("showMultiSportTemplates", multiSportEnabled);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Returns a no-op listener when the activity is gone or lacks the interface, so clicks then do
     * nothing beyond the logged error.
     */
    @NonNull
    private ProfileAddFromTemplateListener getListener() {
        Activity liveActivity = getLiveActivity();
        if (liveActivity instanceof ProfileAddFromTemplateListener) {
            return (ProfileAddFromTemplateListener) liveActivity;
        } else {
            Log2.error(TAG, "getParent no parent");
            return new ProfileAddFromTemplateListener() {
                @Override
                public void onPmsTypeSelected(int pmsType) {
                }

                @Override
                public void onNewProfileSelected(int profileId) {
                }
            };
        }
    }

    /**
     * View types returned by getItemViewType and switched on in createViewHolder; each ListItem
     * carries one of them.
     */
    private final static int VT_CUSTOM = 0;
    private final static int VT_HEADER = 1;
    private final static int VT_WORKOUT_TYPE = 2;
    private final static int VT_SEPARATOR = 3;

    /**
     * Empty rather than null when no id was supplied, so it can be passed to lookups without a
     * null check.
     */
    @NonNull
    private String boltId = "";

    /**
     * Pixel size read once in onCreate from a dimension resource and applied to every icon row.
     */
    private int iconSize;

    private boolean multiSportEnabled;

    /**
     * Base row type; the view type is fixed at construction and is what getItemViewType reports
     * for the row.
     */
    private static class ListItem {
        final int viewType;

        ListItem(int viewType) {
            this.viewType = viewType;
        }
    }

    /**
     * The single top row, drawn from an inflated header layout with no data bound to it.
     */
    private static class CustomItem extends ListItem {

        CustomItem() {
            super(VT_CUSTOM);
        }
    }

    private static class HeaderItem extends ListItem {
        @StringRes
        final int titleResId;

        HeaderItem(@StringRes int titleResId) {
            super(VT_HEADER);
            this.titleResId = titleResId;
        }
    }

    private static class WorkoutTypeItem extends ListItem {

        final int workoutType;

        WorkoutTypeItem(int workoutType) {
            super(VT_WORKOUT_TYPE);
            this.workoutType = workoutType;
        }
    }

    /**
     * Shares VT_WORKOUT_TYPE with WorkoutTypeItem, so both are drawn by the same icon row view and
     * differ only in what bindViewHolder puts on it and what the click does.
     */
    private static class PmsItem extends ListItem {

        final int pmsType;

        PmsItem(int pmsType) {
            super(VT_WORKOUT_TYPE);
            this.pmsType = pmsType;
        }
    }

    private static class SeparatorItem extends ListItem {

        SeparatorItem() {
            super(VT_SEPARATOR);
        }
    }

    /**
     * Backing list for the adapter methods; it is cleared and refilled by buildItems on each
     * resume.
     */
    @NonNull
    private final List<ListItem> items = new ArrayList<>();

    /**
     * Creates and configures a new profile for one workout type, then reports its id to the
     * activity. If the bolt lookup fails nothing is created and the listener is not called.
     */
    private void addSingleSessionProfile(int workoutType) {
        Log2.verbose(TAG, "onAddSingleSessionProfileFromTemplateClicked", CruxWorkoutType.toString(workoutType));

        BoltSensor bolt = BCSensorManager.getInstance4().getBoltByBoltId(boltId, true);
        if (bolt == null) {
            Log2.errorWithArgs(TAG, "onAddSingleSessionProfileFromTemplateClicked no bolt", boltId);
            return;
        }
        final BoltConfigManager boltCfgMgr = BoltConfigManager.getInstance6();
        // The bolt id doubles as the app token under which the profile is stored.
        final String appToken = boltId;
        // The profile is named after the workout type's display string.
        final String profileName = CruxWorkoutTypeUtils.getString(getHostActivity(), workoutType);

        final StdCfgManager appCfgMgr = StdCfgManager.getInstance();
        final int newAppProfileId = appCfgMgr.addAppProfile(appToken, profileName, workoutType);
        // The new profile's config is reset using the bolt's type, so the defaults depend on the
        // connected bolt.
        boltCfgMgr.resetProfileCfg(appToken, newAppProfileId, bolt.getType());
        // Auto-pause is switched on only when the reset config has an auto-pause speed, and off
        // otherwise.
        final boolean autoPause = boltCfgMgr.hasAutoPauseSpeed(appToken, newAppProfileId);

        boltCfgMgr.setAutoPauseEnabled(appToken, newAppProfileId, autoPause);

        getListener().onNewProfileSelected(newAppProfileId);
    }

    /**
     * Regroups all workout types into sections and fills items in display order: custom row,
     * cycling, the optional multisport block, then running, walking, swimming, water sports, snow
     * sports, skating, gym and other. With selectCustom false the items are left unchanged and
     * only the list state is refreshed.
     */
    private void buildItems(boolean selectCustom) {
        if (selectCustom) {
            final List<Integer> bike = new ArrayList<>();
            final List<Integer> run = new ArrayList<>();
            final List<Integer> walk = new ArrayList<>();
            final List<Integer> swim = new ArrayList<>();
            final List<Integer> water = new ArrayList<>();
            final List<Integer> snow = new ArrayList<>();
            final List<Integer> skate = new ArrayList<>();
            final List<Integer> gym = new ArrayList<>();
            final List<Integer> other = new ArrayList<>();

            // Each valid type goes into the first category test it passes, in this order; a type
            // matching none of the tests is left out of the list.
            for (int workoutType : CruxWorkoutType.VALUES) {
                if (CruxWorkoutType.isValid(workoutType)) {
                    if (CruxWorkoutType.isBike(workoutType)) {
                        bike.add(workoutType);
                    } else if (CruxWorkoutType.isRun(workoutType)) {
                        run.add(workoutType);
                    } else if (CruxWorkoutType.isWalk(workoutType)) {
                        walk.add(workoutType);
                    } else if (CruxWorkoutType.isSwim(workoutType)) {
                        swim.add(workoutType);
                    } else if (CruxWorkoutType.isWaterSports(workoutType)) {
                        water.add(workoutType);
                    } else if (CruxWorkoutType.isSnowSports(workoutType)) {
                        snow.add(workoutType);
                    } else if (CruxWorkoutType.isSkate(workoutType)) {
                        skate.add(workoutType);
                    } else if (CruxWorkoutType.isGym(workoutType)) {
                        gym.add(workoutType);
                    } else if (CruxWorkoutType.isOther(workoutType)) {
                        other.add(workoutType);
                    }
                }
            }

            // Cleared here, after grouping, so repeated resumes do not append duplicate sections.
            items.clear();
            items.add(new CustomItem());

            items.add(new HeaderItem(R.string.ActivityType_CYCLING));
            for (int workoutType : bike) {
                items.add(new WorkoutTypeItem(workoutType));
            }

            // Multisport rows carry config types rather than workout types; the block follows
            // cycling and is preceded by its own separator.
            if (multiSportEnabled) {
                items.add(new SeparatorItem());
                items.add(new HeaderItem(R.string.workout_type_multisport));
                // multisport config types, in display order
                items.add(new PmsItem(0));
                items.add(new PmsItem(5));
                items.add(new PmsItem(1));
                items.add(new PmsItem(2));
                items.add(new PmsItem(3));
                items.add(new PmsItem(4));
            }

            // Each later group gets a separator and header even when its list is empty, leaving a
            // header with no rows under it.
            items.add(new SeparatorItem());
            items.add(new HeaderItem(R.string.ActivityType_RUNNING));
            for (int workoutType : run) {
                items.add(new WorkoutTypeItem(workoutType));
            }

            items.add(new SeparatorItem());
            items.add(new HeaderItem(R.string.ActivityType_WALKING));
            for (int workoutType : walk) {
                items.add(new WorkoutTypeItem(workoutType));
            }

            items.add(new SeparatorItem());
            items.add(new HeaderItem(R.string.ActivityType_SWIMMING));
            for (int workoutType : swim) {
                items.add(new WorkoutTypeItem(workoutType));
            }

            items.add(new SeparatorItem());
            items.add(new HeaderItem(R.string.workout_type_group_water_sports));
            for (int workoutType : water) {
                items.add(new WorkoutTypeItem(workoutType));
            }
            
            items.add(new SeparatorItem());
            items.add(new HeaderItem(R.string.workout_type_group_snow_sports));
            for (int workoutType : snow) {
                items.add(new WorkoutTypeItem(workoutType));
            }

            items.add(new SeparatorItem());
            items.add(new HeaderItem(R.string.workout_type_skating));
            for (int workoutType : skate) {
                items.add(new WorkoutTypeItem(workoutType));
            }

            items.add(new SeparatorItem());
            items.add(new HeaderItem(R.string.workout_type_group_gym));
            for (int workoutType : gym) {
                items.add(new WorkoutTypeItem(workoutType));
            }

            items.add(new SeparatorItem());
            items.add(new HeaderItem(R.string.OTHER));
            for (int workoutType : other) {
                items.add(new WorkoutTypeItem(workoutType));
            }
        }

        // Tells the list that items may have changed, whether or not they were rebuilt.
        updateListState();
    }

    /**
     * Creates the view for a row from its view type; data is bound later in bindViewHolder, so
     * these views are reused across items of the same type.
     */
    @NonNull
    @Override
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        final View itemView;

        switch (viewType) {
            case VT_HEADER:
                UIItemHeader uiItemHeader = new UIItemHeader(context);
                uiItemHeader.getTitleTextView().setAllCaps(true);
                setMatchParentWidth(uiItemHeader);
                itemView = uiItemHeader;
                break;
            case VT_CUSTOM:
                LayoutInflater inflater = LayoutInflater.from(context);
                itemView = inflater.inflate(R.layout.bc_profile_add_fragment_header, parent, false);
                break;
            case VT_WORKOUT_TYPE:
                UIItemActionIcon uiItem = new UIItemActionIcon(context);
                setMatchParentWidth(uiItem);
                itemView = uiItem;
                break;
            case VT_SEPARATOR:
                SimpleItem simpleItem = new SimpleItem(context);
                setMatchParentWidth(simpleItem);
                // The separator's height is set only when the view already has layout params;
                // otherwise it keeps its default height.
                ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) simpleItem.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.height = (int) getHostActivity().getResources().getDimension(R.dimen.uii_pad_text_top);
                }
                // The separator is an empty grey strip with no title.
                simpleItem.setTitleText(null, false);
                simpleItem.setBackgroundResource(R.color.grey_5);
                itemView = simpleItem;
                break;
            // An unknown view type is reported and replaced by a blank view so the list still
            // renders.
            default:
                Log2.assertFailed();
                itemView = new View(context);
                break;
        }

        return new StdRecyclerView.ItemHolder(itemView, null);
    }

    /**
     * Binds by the item's class, not its view type, which lets workout and multisport rows share
     * one view type. A row whose view is not of the expected class is left unbound.
     */
    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder itemHolder, int position) {
        final ListItem item = items.get(position);
        final View contentView = itemHolder.getContentView();

        if (item instanceof HeaderItem) {
            if (contentView instanceof UIItemHeader) {
                final HeaderItem headerItem = (HeaderItem) item;
                UIItemHeader uiItemHeader = (UIItemHeader) contentView;
                uiItemHeader.setTitleText(headerItem.titleResId, false);
            }

        } else if (item instanceof WorkoutTypeItem) {
            if (contentView instanceof UIItemActionIcon) {
                final WorkoutTypeItem workoutTypeItem = (WorkoutTypeItem) item;
                final UIItemActionIcon uiItemAction = (UIItemActionIcon) contentView;
                final int workoutType = workoutTypeItem.workoutType;

                // Icon, tint, size, title and click listener are all set on each bind, because a
                // reused view may still hold another row's data.
                uiItemAction.setIconResource(CruxWorkoutTypeUtils.getIconId(workoutType))
                        .setIconTint(R.color.grey_1);
                uiItemAction.setIconSize(iconSize);
                uiItemAction.setTitleText(CruxWorkoutTypeUtils.getStringId(workoutTypeItem.workoutType), false);
                uiItemAction.setOnClickListener(new UIItemView.OnUIItemClickListener() {
                    @Override
                    public void onUIItemClick(@NonNull UIItemView uiItemView) {
                        // The workout type is captured from the item at bind time, so the click
                        // creates a profile for the row shown.
                        addSingleSessionProfile(workoutType);
                    }
                });
            }

        } else if (item instanceof PmsItem) {
            if (contentView instanceof UIItemActionIcon) {
                final PmsItem pmsItem = (PmsItem) item;
                final UIItemActionIcon uiItemAction = (UIItemActionIcon) contentView;
                final int pmsType = pmsItem.pmsType;

                // all multisport templates share one workout type icon
                uiItemAction.setIconResource(CruxWorkoutTypeUtils.getIconId(62))
                        .setIconTint(R.color.grey_1);
                uiItemAction.setIconSize(iconSize);
                uiItemAction.setTitleText(CruxPmsCfgTypeUtils.getStringId(pmsType), false);
                uiItemAction.setOnClickListener(new UIItemView.OnUIItemClickListener() {
                    @Override
                    public void onUIItemClick(@NonNull UIItemView uiItemView) {
                        // Multisport choices are not created here; the activity receives the
                        // config type and handles the next step.
                        getListener().onPmsTypeSelected(pmsType);
                    }
                });
            }
        }
    }

    @Override
    protected int getItemCount() {
        return items.size();
    }

    /**
     * A null entry is reported and treated as the custom row rather than failing.
     */
    @Override
    protected int getItemViewType(int position) {
        final ListItem item = items.get(position);
        if (item == null) {
            Log2.assertFailed();
            return VT_CUSTOM;
        } else {
            return item.viewType;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArgumentsOrNew();
        String bId = args.getString("boltId");
        this.boltId = (bId == null) ? "" : bId;
        // Defaults to true, so multisport templates show unless the caller passes false.
        this.multiSportEnabled = args.getBoolean("showMultiSportTemplates", true);

        // Read once here, so bindViewHolder can size icons without resource lookups.
        iconSize = (int) getHostActivity().getResources().getDimension(R.dimen.uii_ic_small);
        
        applyAppBarTitle(R.string.profiles_PROFILE_TEMPLATES);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume keeps the list in step with the workout type data.
        buildItems(true);
    }

    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
