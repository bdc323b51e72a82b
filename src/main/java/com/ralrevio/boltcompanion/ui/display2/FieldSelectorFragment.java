/*
 * Shows the fields (definition types) of one display category as a selectable list, and also
 * gathers every field of the page into allFields for the search subclass to filter. onCreate looks
 * up the unit, workout type, sport type and version code, then fills allFields from all categories
 * of the page and fields from the chosen category. The adapter lays out an optional counter at
 * position 0, then the field rows, then an optional footer at the end. Each field row asks the
 * host for its selection index at bind time and sends taps to selectField, so the host alone
 * decides which fields are picked and in what order.
 */
package com.ralrevio.boltcompanion.ui.display2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.StdCfgManager;
import app.log.Log2;
import app.sensor.std.BoltSensor;
import app.bolt.sync.BoltCfgManager;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.boltcompanion.ui.BoltArgsFragment;
import com.ralrevio.crux.display.CruxDisplayCategory;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.crux.utility.CruxDefnTypeUtils;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FieldSelectorFragment extends BaseFieldSelectorFragment {

    @NonNull
    static final String TAG = "BCDisplayCfgFieldSelectorFragment_3_Fields";

    @NonNull
    public static FieldSelectorFragment newInstance(@NonNull String boltId, int profileId, int profileIdToEdit, int displayCat, int maxFields, int pageId) {
        FieldSelectorFragment fragment = new FieldSelectorFragment();

        Bundle args = new Bundle();
        BoltArgsFragment.putBoltArgs(args, boltId, profileId, profileIdToEdit);
        args.putInt("displayCat", displayCat);
        args.putInt("maxFields", maxFields);
        args.putInt("pageId", pageId);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The rows actually shown; bindViewHolder indexes into it after removing the counter offset.
     */
    @NonNull
    protected final List<CruxDefnType> fields = new ArrayList<>();

    /**
     * Every field of every category on the page. It may hold nulls when a code has no matching
     * type; filterFields skips those.
     */
    @NonNull
    protected final List<CruxDefnType> allFields = new ArrayList<>();

    private boolean showFooter;
    private int workoutType;
    private int displayCat;

    /**
     * Binds one field row: the plain name when unselected, or the highlighted name plus its
     * selection number when selected, and the unit title in both cases.
     */
    private class FieldViewHolder extends StdRecyclerView.ItemHolder implements View.OnClickListener {

        final TextView nameText;
        final TextView nameSelectedText;
        final TextView numberText;
        final TextView units;

        CruxDefnType defnType;

        FieldViewHolder(@NonNull View itemView, @Nullable View additionalView) {
            super(itemView, additionalView);

            nameText = itemView.findViewById(R.id.bc_dcef4fic_name);
            nameSelectedText = itemView.findViewById(R.id.bc_dcef4fic_name_sel);
            numberText = itemView.findViewById(R.id.bc_dcef4fic_number);
            units = itemView.findViewById(R.id.bc_dcef4fic_units);

            itemView.setOnClickListener(this);
        }

        @SuppressLint("SetTextI18n")
        void bindField(@NonNull CruxDefnType defnType) {
            this.defnType = defnType;

            String name = CruxDefnTypeUtils.getLongName(defnType, workoutType);

            // idx 0 is the first selected field and shows "1"; a negative index shows only the
            // plain name.
            int idx = getSelectorHost().getFieldIndex(this.defnType);
            if (idx < 0) {
                nameText.setVisibility(View.VISIBLE);
                nameText.setText(name);

                nameSelectedText.setVisibility(View.INVISIBLE);
                numberText.setVisibility(View.INVISIBLE);
            } else {
                nameText.setVisibility(View.INVISIBLE);

                nameSelectedText.setVisibility(View.VISIBLE);
                nameSelectedText.setText(name);

                numberText.setText("" + (idx + 1));
                numberText.setVisibility(View.VISIBLE);
            }

            StdCfgManager cfgMgr = BoltConfigManager.getInstance();
            // The unit title depends on the metric settings for each kind of measure, so it is
            // read again on every bind.
            String unit = CruxDefnTypeUtils.getUnitTitle(this.defnType, workoutType, cfgMgr.isMetricSpeedDistance(), cfgMgr.isMetricElevation(), cfgMgr.isMetricWeight(), cfgMgr.isMetricTemperature());
            units.setText(unit);
        }

        @Override
        public void onClick(View v) {
            // defnType stays null until bindField runs.
            if (defnType != null) {
                onFieldClicked(this.defnType);
            } else {
                Log2.e(TAG, "onClick no defnType");
            }
        }
    }

    /**
     * Maps a list position to an index in fields: with the counter shown, position 1 maps to 0.
     */
    private int toAdapterPosition(int position) {
        return hasSelection() ? position - 1 : position;
    }

    private void onFieldClicked(@NonNull CruxDefnType defnType) {
        Log2.v(TAG, "onFieldClicked", defnType);

        getSelectorHost().selectField(defnType);
    }

    @Override
    @NonNull
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        switch (viewType) {
            case ViewTypes.VIEW_COUNTER:
                View counterView = inflater.inflate(R.layout.bc_display_cfg_field_selector_fragment_counter, viewGroup, false);
                return new CounterViewHolder(counterView, null);

            case ViewTypes.VIEW_FOOTER:
                View footerView = inflater.inflate(R.layout.bc_display_cfg_field_selector_fragment_footer, viewGroup, false);
                return new FooterViewHolder(footerView, null);

            default:
                View fieldView = inflater.inflate(R.layout.bc_display_cfg_editor_fragment_4_fields_item, viewGroup, false);
                return new FieldViewHolder(fieldView, null);
        }
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder vh, int position) {
        if (vh instanceof FooterViewHolder) {
            return; // Nothing to bind
        } else if (vh instanceof CounterViewHolder) {
            ((CounterViewHolder) vh).updateCounter();
        } else {
            int fieldPosition = toAdapterPosition(position);

            CruxDefnType defnType = fields.get(fieldPosition);
            if (defnType != null) {
                ((FieldViewHolder) vh).bindField(defnType);
            }
        }
    }

    @Override
    protected int getItemCount() {
        // Example: 3 fields, a selection in progress and the footer on give 5 rows, with the
        // counter at 0, fields at 1 to 3 and the footer at 4.
        int itemCount = fields.size();

        if (hasSelection()) itemCount++; // counter view
        if (showFooter) itemCount++; // footer view

        return itemCount;
    }

    @Override
    protected int getItemViewType(int position) {
        int maxPosition = getItemCount() - 1;

        // The counter is checked first, so with a selection and no fields, position 0 is the
        // counter and position 1 the footer.
        if (hasSelection() && (position == 0)) {
            return ViewTypes.VIEW_COUNTER;
        }
        // With no selection and no fields, the footer is the only row, at position 0.
        if (showFooter && (position == maxPosition)) {
            return ViewTypes.VIEW_FOOTER;
        }

        return ViewTypes.VIEW_ITEM;
    }

    @Override
    protected boolean isHeaderDividerEnabled() {
        // The header divider is turned off whenever the footer is shown.
        return !showFooter;
    }

    //
    // Fragment
    //

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        int pageId = getArgumentsOrNew().getInt("pageId", /* def */ -1);
        // Defaults to -1 when absent; onCreateOptionsMenu then leaves the title and menu
        // untouched.
        displayCat = getArgumentsOrNew().getInt("displayCat", /* def */ -1);

        BCSensorManager mgr = BCSensorManager.getInstance();
        BoltSensor sensor = mgr.getBoltByBoltId(getBoltId(), true);

        // Without a unit, only an error is logged. Both lists stay empty, workoutType stays 0, and
        // the fragment stays open.
        if (sensor != null) {
            workoutType = StdCfgManager.getInstance().getWorkoutType(getBoltId(), getProfileIdToEdit());
            int sportType = sensor.getType();
            int appVersionCode = BoltCfgManager.getInstance2().getBoltAppVersionCode(sensor.getShortName(), /* default */ 0);

            int[] categories = CruxDisplayCategory.getCategories(sportType, appVersionCode, workoutType, pageId);
            if (categories != null) {
                for (int category : categories) {
                    int[] defnRes = CruxDisplayCategory.getCategoryDefns(category, sportType, appVersionCode, workoutType, pageId);
                    if (defnRes != null) {
                        for (int defnCode : defnRes) {
                            // fromCode results are added here without a null check, unlike fields
                            // below.
                            allFields.add(CruxDefnType.fromCode(defnCode));
                        }
                    }
                }
            }

            // Uses the same query values as the loop above, limited to the chosen category; null
            // types are dropped.
            int[] defnRes = CruxDisplayCategory.getCategoryDefns(displayCat, sportType, appVersionCode, workoutType, pageId);
            if (defnRes != null) {
                for (int defnCode : defnRes) {
                    CruxDefnType defnType = CruxDefnType.fromCode(defnCode);
                    if (defnType != null) {
                        fields.add(defnType);
                    }
                }
            }
        } else {
            Log2.e(TAG, "onCreate no bolt");
        }

        // Category 16 shows a footer below its fields
        showFooter = (displayCat == 16);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With no category there is no title to look up, so the app bar and menu stay as they are.
        if (displayCat == -1) return;

        String title = CruxDisplayCategory.getCategoryName(displayCat, workoutType);
        applyAppBarTitle(title);

        if (menu == null) return;

        MenuItem search = menu.findItem(R.id.bc_dcfsa_search);
        // Search is hidden while browsing a single category.
        if (search != null) search.setVisible(false);
    }

    //
    // BaseFieldSelectorFragment
    //

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
