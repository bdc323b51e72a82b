/*
 * Lists the workout profiles for one appToken as radio-button rows and lets the user pick one.
 * newInstance stores the token in the arguments, and onResume rebuilds the items list from
 * ProfileManager. The StdListFragment callbacks read that same list to count rows, choose view
 * types, create holders and bind them. Tapping a row or its radio button calls selectProfile,
 * which resets the value through ProfileManager, rebuilds the rows and finishes the host activity.
 */
package com.ralrevio.support.ui.workouttab;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.util2.SafeList;
import app.log.Log2;
import app.util.DisplayUtils;
import app.config2.ProfileManager;
import app.config2.StdCfgManager;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.HashSet;
import java.util.List;

public class WorkoutTabProfileListFragment extends StdListFragment {

    @NonNull
    private static final String TAG = "UIWorkoutTabProfileListFragment";

    /**
     * Backs every list callback, where position n is entry n. refreshItems rebuilds it in place
     * rather than replacing it.
     */
    @NonNull
    private List<ListItem> items = new SafeList<ListItem>();

    /**
     * A null token is not stored, so refreshItems and bindViewHolder later read the "appToken" key
     * back as null.
     */
    @NonNull
    public static WorkoutTabProfileListFragment newInstance(@Nullable String appToken) {
        WorkoutTabProfileListFragment f = new WorkoutTabProfileListFragment();

        Bundle args = new Bundle();
        if (appToken != null)
            args.putString("appToken", appToken);
        f.setArguments(args);

        return f;
    }

    /**
     * Refills items with a spacer header and then one option per profile id. When there are no ids
     * there is no header either. Example: ids {3, 7} with first id 7 give [header, option 3
     * unchecked, option 7 checked].
     */
    private void refreshItems() {
        items.clear();

        final ProfileManager profileManager = ProfileManager.getInstance();
        final String appToken = getArgumentsOrNew().getString("appToken");

        // Copying into a HashSet drops duplicate ids so each profile appears once. Row order then
        // follows the set's iteration order, not the order getAllIds returned.
        HashSet<Integer> ids = new HashSet<>(profileManager.getAllIds(appToken));

        if (ids.size() > 0) {
            items.add(new ProfileHeader());
            for (int profileId : ids) {
                // The option whose id equals the first id is the one shown checked.
                int firstId = profileManager.getFirstId(appToken);
                items.add(new ProfileOption(profileId, firstId == profileId));
            }
        }

        updateListState();
    }

    /**
     * Both click listeners set in bindViewHolder end here. The reset runs first, then the rows are
     * rebuilt, and only then is the host activity finished.
     */
    private void selectProfile(@Nullable String appToken, final int id) {
        ProfileManager.getInstance().resetValueForName(appToken, id);

        refreshItems();
        getHostActivity().finish();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Fragment
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onResume() {
        Log2.i(TAG, "onResume");
        super.onResume();
        // The rows are rebuilt on every resume, so profile changes made while the screen was
        // hidden appear.
        refreshItems();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // StdListFragment
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean hasFixedSize() {
        return true;
    }

    @Override
    protected boolean isDividerEnabled() {
        return true;
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.grey_5;
    }

    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    @Override
    protected int getPageSize() {
        return 0;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected int getItemCount() {
        return items.size();
    }

    @Override
    protected int getItemViewType(int position) {
        ListItem item = items.get(position);
        // A null entry maps to type 0, the same as the header, so it gets a blank spacer holder.
        return (item == null) ? 0 : item.viewType;
    }

    @NonNull
    @Override
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context ctx, @NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Type 0 is a full-width spacer 8dp tall built in code, and type 1 inflates the profile
        // row. Any other type falls through to an empty View, so a holder is always returned.
        switch (viewType) {
            case 0: {
                View view = new View(getHostActivity());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getHostActivity(), 8)));
                return new StdRecyclerView.ItemHolder(view, null);
            }
            case 1: {
                View itemView = inflater.inflate(R.layout.ui_workout_tab_profile_list_item, parent, false);
                return new StdRecyclerView.ItemHolder(itemView, null);
            }
        }
        return new StdRecyclerView.ItemHolder(new View(ctx), null);
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position) {
        ListItem item = items.get(position);
        // Only options (type 1) need binding, because the header spacer has no content.
        switch (item.viewType) {
            case 1: // ProfileOption
                final ProfileOption option = (ProfileOption) item;
                final String appToken = getArgumentsOrNew().getString("appToken");
                final View v = holder.getContentView();
                final int id = option.profileId;

                RadioButton radioButton = StdFragment.findView(v, R.id.ui_wtpli_radiobutton);
                radioButton.setChecked(option.selected);

                ImageView iconIV = StdFragment.findView(v, R.id.ui_wtpli_icon);
                StdCfgManager stdCfgManager = StdCfgManager.getInstance();
                // The row icon comes from the workout type configured for this token and profile
                // id.
                int iconId = CruxWorkoutTypeUtils.getIconId(stdCfgManager.getWorkoutType(appToken, id));
                iconIV.setImageResource(iconId);

                TextView titleTV = StdFragment.findView(v, R.id.ui_wtpli_title);
                titleTV.setText(stdCfgManager.getProfileName(appToken, id));

                // The row and its radio button get the same action, so a tap on either selects the
                // profile id captured above.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectProfile(appToken, id);
                    }
                });
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectProfile(appToken, id);
                    }
                });

                break;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Inner Class
    ////////////////////////////////////////////////////////////////////////////////

    private class ListItem {
        final int viewType;

        ListItem(int viewType) {
            this.viewType = viewType;
        }
    }

    private class ProfileHeader extends ListItem {

        ProfileHeader() {
            super(0);
        }
    }

    private class ProfileOption extends ListItem {

        final int profileId;
        boolean selected;

        ProfileOption(int profileId, boolean selected) {
            super(1);
            this.profileId = profileId;
            this.selected = selected;
        }
    }

}
