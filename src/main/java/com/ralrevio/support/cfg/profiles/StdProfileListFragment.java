/*
 * Shows the configuration profiles of one app token as a list and lets the user select, rename,
 * retype, create and delete them through StdCfgManager. The token arrives in the fragment
 * arguments and is read in onCreate. Profile ids are cached in profileIds and reloaded in
 * onResume. They are also reloaded whenever the config listener, attached between onStart and
 * onStop, reports a change to the profile id list. Other config changes only rebind the rows, each
 * showing a name, a workout-type icon and a SELECTED marker for the current profile.
 */
package com.ralrevio.support.cfg.profiles;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;
import app.util2.SafeList;
import com.ralrevio.boltcompanion.R;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;

import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class StdProfileListFragment extends StdListFragment {

    @NonNull
    private static final String TAG = "StdProfileListTestFragment";
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * Ordered backing list for the rows; position n binds the profile at profileIds.get(n).
     */
    @NonNull
    private final List<Integer> profileIds = new ArrayList<>();

    @Nullable
    private String appToken;

    @NonNull
    public static StdProfileListFragment newInstance(@Nullable String appToken) {
        StdProfileListFragment f = new StdProfileListFragment();
        Bundle args = new Bundle();
        // The key must match the one onCreate reads; a null token is stored as it is.
        args.putString("appToken", appToken);
        f.setArguments(args);
        return f;
    }

    @NonNull
    private final StdCfgManager.CfgChangeReceiver cfgListener = new StdCfgManager.CfgChangeReceiver() {
        @Override
        protected void onCfgChanged(@Nullable String appToken, int profileId, @NonNull ProfileSettingKey cfgKey, @Nullable String cfgVal) {
            LOG.verbose("<< StdCfgManager onCfgChanged", appToken, profileId, cfgKey, profileIds.size(), "profiles");
            // Only a change to PROFILE_IDS reloads the id list; any other setting, such as a
            // rename, just redraws the existing rows.
            refreshProfiles(cfgKey == ProfileSettingKey.PROFILE_IDS);
        }
    };

    private void selectProfile(int profileId) {
        StdCfgManager.getInstance().setProfileId(appToken, profileId);
        // Rebinds the rows so the SELECTED marker moves to the newly chosen profile.
        updateListState();
    }

    private boolean showProfileMenu(final int profileId) {
        ArrayList<String> items = new SafeList<>();
        // These constants must follow the order in which the items are added below, because the
        // dialog reports the tapped position.
        final int NAME = 0;
        final int WORKOUT_TYPE = 1;
        items.add("Rename Profile");
        items.add("Change Workout Type");

        Dialogs.showItemsDialog(getHostActivity(), 0, R.string.MORE, items.toArray(), new Dialogs.ChoiceCallback() {
            @Override
            public void onItemSelected(int choiceIndex) {
                switch (choiceIndex) {
                    case NAME: {
                        String currentName = StdCfgManager.getInstance().getProfileName(appToken, profileId);
                        Dialogs.showTextInput(getHostActivity(), 0, null, "Rename this profile", currentName, null, new Dialogs.TextInputCallback() {
                            @Override
                            protected void onSubmit(@NonNull String name) {
                                StdCfgManager.getInstance().setProfileName(appToken, profileId, name);
                                refreshProfiles(false);
                            }
                        });
                        break;
                    }
                    case WORKOUT_TYPE:
                        ArrayList<String> items = new SafeList<>();
                        int VALUES_size = CruxWorkoutType.VALUES.length;
                        // The loop index doubles as the workout type, so the chosen dialog
                        // position goes straight to setWorkoutType; the third entry, for example,
                        // sets type 2.
                        for (int workoutType = 0; workoutType < VALUES_size; workoutType++) {
                            items.add(CruxWorkoutTypeUtils.getString(getHostActivity(), workoutType));
                        }
                        Dialogs.showItemsDialog(getHostActivity(), 0, "Workout Types", items.toArray(), new Dialogs.ChoiceCallback() {
                            @Override
                            public void onItemSelected(int workoutType) {
                                StdCfgManager.getInstance().setWorkoutType(appToken, profileId, workoutType);
                                refreshProfiles(false);
                            }
                        });
                        break;
                }
            }
        });
        // Returning true consumes the long click, so it is not handled any further.
        return true;
    }

    private void refreshProfiles(boolean reloadFromStorage) {
        // With false, the cached ids are kept and only the rows are rebound.
        if (reloadFromStorage) {
            profileIds.clear();
            StdCfgManager cfgManager = StdCfgManager.getInstance();
            profileIds.addAll(cfgManager.getProfileIds(appToken, true, true));
        }
        updateListState();
    }

    @Override
    protected int getMenuClosedIconRes() {
        return R.drawable.ic_add_white_48dp;
    }

    @Override
    protected void onMenuClicked() {
        // The input is prefilled with a default name. The list picks up the new profile only when
        // refreshProfiles(true) runs, for example from cfgListener or onResume.
        Dialogs.showTextInput(getHostActivity(), 0, null, "Create a new profile", "Test", null, new Dialogs.TextInputCallback() {
            @Override
            protected void onSubmit(@NonNull String name) {
                StdCfgManager cfgManager = StdCfgManager.getInstance();
                cfgManager.addAppProfile(appToken, name, 0x2F);
            }
        });
    }

    @Override
    protected int getItemCount() {
        return profileIds.size();
    }

    @Override
    protected boolean hasFixedSize() {
        return true;
    }

    @NonNull
    @Override
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        StdListViewItem item = new StdListViewItem(context, true);
        item.setValueMode();
        return new StdRecyclerView.ItemHolder(item, null);
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position) {
        // Rows are left unbound while there is no live activity.
        if (getLiveActivity() == null)
            return;

        StdCfgManager cfgManager = StdCfgManager.getInstance();

        final Integer profileId = profileIds.get(position);
        if (profileId == null) {
            LOG.error("onItemPopulate no profileId at", position);
            return;
        }

        StdListViewItem item = (StdListViewItem) holder.getContentView();

        int workoutType = cfgManager.getWorkoutType(appToken, profileId);

        String name = cfgManager.getProfileName(appToken, profileId);
        item.setLine1Value(name, false);
        item.setIcon(CruxWorkoutTypeUtils.getIconId(workoutType));
        item.setIconTint(R.color.black3);
        // The cast unboxes profileId, so the ids are compared by value rather than by Integer
        // identity.
        item.setValueText((cfgManager.getProfileId(appToken) == (int)profileId) ? "SELECTED" : "", false);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectProfile(profileId);
            }
        });
        item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return showProfileMenu(profileId);
            }
        });
    }

    @Override
    protected void onItemTapped(int position) {
        final Integer profileId = profileIds.get(position);
        StdCfgManager cfgManager = StdCfgManager.getInstance();
        String name = cfgManager.getProfileName(appToken, profileId);
        // Tapping a row asks for confirmation before removing that profile; the list itself
        // changes only on a later refresh.
        Dialogs.showOkCancelDialog(getHostActivity(), 0, null, "Delete this profile: " + name + "?", new Dialogs.ButtonCallback() {
            @Override
            protected void onPositive() {
                StdCfgManager cfgManager = StdCfgManager.getInstance();
                cfgManager.removeAppProfile(appToken, profileId);
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArgumentsOrNew();
        appToken = args.getString("appToken");
        LOG.verbose("onCreate appToken=" + appToken);
    }

    @Override
    public void onResume() {
        LOG.i("onResume");
        super.onResume();
        // Reloads from storage on every resume, so changes made while the fragment was hidden
        // appear.
        refreshProfiles(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listening only while started keeps callbacks away from a stopped fragment; onStop
        // detaches the listener again.
        cfgListener.attach(getHostActivity());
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

}
