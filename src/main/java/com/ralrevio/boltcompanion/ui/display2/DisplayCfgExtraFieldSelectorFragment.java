/*
 * Lists the choices for a display page's extra field and reports a pick to the host activity.
 * onCreate looks up the display config for the bolt and profile named by the fragment arguments,
 * then finds the page by the "pageId" argument and caches its type. Item count and binding both
 * switch on that type, and only type 25 (pedal monitor) has rows, one per pedal monitor graph
 * type. A tap writes that graph type into the page, puts the page back into the config and passes
 * the whole config to OnExtraFieldListener.
 */
package com.ralrevio.boltcompanion.ui.display2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.log.Log2;
import app.fit.session.StdFormatter;
import app.product.display.DisplayPages;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.boltcompanion.ui.BoltArgsFragment;
import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.display.CruxPedalMonitorGraphType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.view.StdRecyclerView;

/**
 * For selecting the extra field of a page, reported to {@link OnExtraFieldListener}
 */
public class DisplayCfgExtraFieldSelectorFragment extends BoltArgsFragment {
    @NonNull
    public static final String TAG = "BCDisplayCfgExtraFieldSelectorFragment";

    /**
     * Bolt identity and profile go through putBoltArgs, and the page id is stored under "pageId",
     * the same key onCreate reads back.
     */
    @NonNull
    public static DisplayCfgExtraFieldSelectorFragment newInstance(@NonNull String boltId, int boltType, int profileId,
                                                                   int pageId) {
        DisplayCfgExtraFieldSelectorFragment sf = new DisplayCfgExtraFieldSelectorFragment();

        Bundle args = new Bundle();
        putBoltArgs(args, boltId, boltType, profileId);
        args.putInt("pageId", pageId);
        sf.setArguments(args);

        return sf;
    }

    /**
     * Meant to be implemented by the host activity; getListener falls back to a listener that does
     * nothing when the activity doesn't implement it.
     */
    public interface OnExtraFieldListener {
        /**
         * ie the CruxDisplay with the newly selected extra field.
         */
        void onExtraFieldSelected(@NonNull CruxDisplayCfg displayCfg);
    }

    /**
     * Looks up the row's views once per inflated row; bind fills them and the row's click listener
     * applies the selection.
     */
    private class ExtraFieldViewHolder extends StdRecyclerView.ItemHolder implements View.OnClickListener {
        @Nullable final TextView nameView;
        @Nullable final TextView selectedNameView;
        @Nullable final TextView numberView;
        @Nullable final TextView unitsView;

        ExtraFieldViewHolder(@NonNull View itemView, @Nullable View dragHandle) {
            super(itemView, dragHandle);

            nameView = itemView.findViewById(R.id.bc_dcef4fic_name);
            selectedNameView = itemView.findViewById(R.id.bc_dcef4fic_name_sel);
            numberView = itemView.findViewById(R.id.bc_dcef4fic_number);
            unitsView = itemView.findViewById(R.id.bc_dcef4fic_units);

            itemView.setOnClickListener(this);
        }

        @SuppressLint("SetTextI18n")
        void bind(@StringRes int name, boolean selected) {
            // page is null when onCreate found no page for the id; the row then stays as inflated.
            if (page == null) {
                Log2.error(TAG, "onClick no page");
                return;
            }

            // Rows are recycled, so the typeface is reset to normal before the selected row is
            // made bold; without the reset, a row once bound as selected would stay bold after
            // rebinding.
            nameView.setTypeface(nameView.getTypeface(), Typeface.NORMAL);


            switch (page.getPageType()) {
                case 25: { // pedal monitor
                    nameView.setVisibility(View.VISIBLE);
                    if (selected) nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
                    nameView.setText(name);
                    selectedNameView.setVisibility(View.INVISIBLE);
                    numberView.setVisibility(View.INVISIBLE);
                    // Every pedal monitor row shows the same power units from the formatter, with
                    // the number view hidden.
                    StdFormatter.UnitFormatter formatter = StdFormatter.getFormatterFor(0);
                    String units = formatter.getDefnUnitsString(CruxDefn.POWER, true);
                    unitsView.setText(units);
                    break;
                }

            }
        }

        @Override
        public void onClick(View v) {
            if (page == null) {
                Log2.error(TAG, "onClick no page");
                return;
            }
            switch (page.getPageType()) {
                case 25: { // pedal monitor
                    // bindViewHolder stored the graph type as the row's id, so the clicked view's
                    // id is taken as the chosen type; for example, the second row carries id 2.
                    final int id = v.getId();
                    Log2.debug(TAG, "onClick index:", id);
                    page.setCruxPedalMonitorGraphType(id);
                    // The page object is changed in place and then written back into the config
                    // with updatePage, before the config goes to the listener.
                    if (displayCfg!=null)displayCfg.updatePage(page);
                    commitCfg();

                    break;
                }

            }
        }
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int index) {
        if (page == null) return;
        switch (pageType) {
            case 25: { // pedal monitor
                // Graph type 0 is never offered: with a type count of 5, getItemCount gives 4
                // rows, and indices 0 to 3 map to types 1 to 4.
                int type = index+1; // based on the order of CruxPedalMonitorGraphType
                boolean selected = page.getCruxPedalMonitorGraphType() == type;
                int name = DisplayPages.getDefinitionNameRes(type);
                // Keeps the graph type on the row's view, for onClick to read back as its id.
                holder.getContentView().setId(type);
                ((ExtraFieldViewHolder) holder).bind(name, selected);
                break;
            }
            default: {
                return;
            }
        }
    }

    @Override
    protected int getItemCount() {
        switch (pageType){
            case 25: {
                // One less than the number of graph types, matching the index+1 offset in
                // bindViewHolder.
                return CruxPedalMonitorGraphType.size()-1;
            }
            default: return 0;
        }
    }

    @NonNull
    @Override
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int itemType) {
        View v = LayoutInflater.from(context).inflate(R.layout.bc_display_cfg_editor_fragment_4_fields_item, parent, false);
        return new ExtraFieldViewHolder(v, null);
    }

    /**
     * Returns the host activity when it implements OnExtraFieldListener; otherwise it logs and
     * returns a no-op listener, so commitCfg needs no null check and the selection is dropped.
     */
    @NonNull
    protected OnExtraFieldListener getListener() {
        Activity parent = getLiveActivity();
        if (parent instanceof OnExtraFieldListener) {
            return (OnExtraFieldListener) parent;
        } else {
            Log2.error(getLogTag(), "getParent no parent");
            return new OnExtraFieldListener() {
                @Override
                public void onExtraFieldSelected(@NonNull CruxDisplayCfg displayCfg) {
                }
            };
        }
    }

    @Nullable private CruxDisplayCfg displayCfg;
    @Nullable private CruxDisplayPage page;
    /**
     * Stays 0 when no page was found, which makes getItemCount return 0.
     */
    private int pageType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The selection is later written into this same config object and handed to the listener.
        displayCfg = BoltConfigManager.getInstance6().getDisplayCfg(getBoltId(), getProfileIdToEdit(), getBoltType());
        int pageId = getArgumentsOrNew().getInt("pageId");
        page = displayCfg.getPageWithId(pageId);

        if (page == null) {
            Log2.error(TAG, "onCreate page is null");
            return;
        }
        pageType = page.getPageType();


    }
    @Override
    protected int getBackgroundColorRes() {
        return R.color.grey_5;
    }

    @Override
    protected boolean isDividerEnabled() {
        return true;
    }
    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    @Override protected int getPageSize() {
        return 8;
    }
    /**
     * Hands the edited config to the listener; nothing is reported when onCreate got no config.
     */
    private void commitCfg() {
        if (displayCfg == null) {
            Log2.verbose(TAG, "onExtraFieldClicked mCruxDisplayCfg is null");
            return;
        }
        getListener().onExtraFieldSelected(displayCfg);

    }




    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

}
