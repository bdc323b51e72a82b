/*
 * Provides the shared base for the field-selector list screens. It finds the hosting activity as a
 * FieldSelectorHost, reads the field limit and the counter format when created, and supplies the
 * counter, category and footer row holders that subclasses inflate in their adapters. Selection
 * state lives in the host: rows read it at bind time through getSelectedCount and getFieldIndex,
 * and clicks go back through openCategory, selectField and clearPending. When the pending set
 * changes, onPendingDefnTypesChanged re-runs updateListState so bound rows pick up the new state.
 */
package com.ralrevio.boltcompanion.ui.display2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.log.Log2;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.BoltArgsFragment;
import com.ralrevio.crux.display.CruxDisplayCategory;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.support.view.StdRecyclerView;

public abstract class BaseFieldSelectorFragment extends BoltArgsFragment {

    /**
     * Implemented by the activity that owns the selection; every fragment here reaches it only
     * through getSelectorHost.
     */
    public interface FieldSelectorHost {

        void openCategory(int category, boolean hasSubCategories);

        int getSelectedCount(); // negative if no selection is in progress

        void setSearchActive(boolean active);

        void selectField(@NonNull CruxDefnType defnType);

        /**
         * A negative index means the field is not selected. Zero and above give its place in the
         * selection, which field rows show as a 1-based number.
         */
        int getFieldIndex(@NonNull CruxDefnType defnType);

        void clearPending();
    }

    private String selectedFormat;
    private int maxFields;

    @NonNull
    protected FieldSelectorHost getSelectorHost() {
        // Returns the live activity when it implements the interface; otherwise it logs and builds
        // a new do-nothing host on each call. That host reports zero selected, so hasSelection is
        // true while it is in use.
        Activity activity = getLiveActivity();

        if (activity instanceof FieldSelectorHost) {
            return (FieldSelectorHost) activity;
        }

        // This shouldn't happen, but if it does, just return a dummy host so that any callbacks are still safe
        Log2.e(getLogTag(), "getParent no parent");
        return new FieldSelectorHost() {
            @Override
            public void openCategory(int category, boolean hasSubCategories) {
            }

            @Override
            public int getSelectedCount() {
                return 0;
            }

            @Override
            public void setSearchActive(boolean active) {
            }

            @Override
            public void selectField(@NonNull CruxDefnType defnType) {
            }

            @Override
            public int getFieldIndex(@NonNull CruxDefnType defnType) {
                return 0;
            }

            @Override
            public void clearPending() {
            }
        };
    }

    /**
     * A count of zero still means a selection is in progress, so the counter row shows before any
     * field is picked; only a negative count hides it.
     */
    protected boolean hasSelection() {
        return getSelectorHost().getSelectedCount() >= 0;
    }

    /**
     * The counter and selection numbers are read from the host during binding, so refreshing
     * through updateListState is enough to show the new pending set.
     */
    void onPendingDefnTypesChanged() {
        Log2.v(getLogTag(), "onPendingDefnTypesMultiChanged");
        updateListState();
    }

    //
    // Lifecycle
    //

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 0 when the argument is absent; each subclass's newInstance shown here stores
        // it.
        maxFields = getArgumentsOrNew().getInt("maxFields");
        // The format holds {1} and {2} placeholders, which updateCounter fills with the selected
        // count and maxFields.
        selectedFormat = getStringRes(R.string.X_of_Y_selected);
    }

    @Override
    public void onPause() {
        Log2.v(getLogTag(), "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log2.v(getLogTag(), "onResume");
        super.onResume();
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
    protected boolean isDividerEnabled() {
        return true;
    }

    @Override
    protected int getPageSize() {
        return 8;
    }

    //
    // Overridden by subclasses
    //

    @Override
    @NonNull
    protected abstract String getLogTag();

    /**
     * Passed as the second argument to getCategoryName when a category row binds; subclasses
     * override it.
     */
    protected int getDisplayCategory() {
        return 0;
    }

    /**
     * Does nothing by default; the category screens override it to open the tapped category.
     */
    protected void onCategoryClicked(int category) {
    }

    //
    // Nested
    //

    protected static class ViewTypes {
        /**
         * View type codes returned by the subclasses' getItemViewType and switched on in
         * createViewHolder, where item is the fallback case.
         */
        static final int VIEW_COUNTER = 0;
        static final int VIEW_ITEM = 1;
        static final int VIEW_FOOTER = 2;
    }

    protected class CounterViewHolder extends StdRecyclerView.ItemHolder implements View.OnClickListener {

        final TextView counterText;
        final TextView clearText;

        CounterViewHolder(@NonNull View itemView, @Nullable View additionalView) {
            super(itemView, additionalView);

            counterText = itemView.findViewById(R.id.bc_dcfsfc_line1);
            clearText = itemView.findViewById(R.id.bc_dcfsfc_clear);

            itemView.findViewById(R.id.bc_dcfsfc_clear).setOnClickListener(this);
        }

        void updateCounter() {
            int selectedCount = getSelectorHost().getSelectedCount();

            // Zero selected greys out the clear action; any other count, including a negative one,
            // colors it blue.
            if (selectedCount == 0) {
                clearText.setTextColor(ContextCompat.getColor(getHostActivity(), R.color.grey_3));
            } else {
                clearText.setTextColor(ContextCompat.getColor(getHostActivity(), R.color.wahoo_blue));
            }

            // Placeholders are replaced literally: with a format of "{1} of {2} selected", 3
            // selected and maxFields 8, the text becomes "3 of 8 selected".
            String countStr = selectedFormat.replace("{1}", "" + selectedCount);
            String countStrAll = countStr.replace("{2}", "" + maxFields);
            counterText.setText(countStrAll);
        }

        @Override
        public void onClick(View v) {
            clearPendingDefns();
        }
    }

    protected class CategoryViewHolder extends StdRecyclerView.ItemHolder implements View.OnClickListener {

        final TextView nameText;
        /**
         * Stays 0 until bindCategory runs; a click sends whatever value was last bound.
         */
        int category;

        CategoryViewHolder(@NonNull View itemView, @Nullable View additionalView) {
            super(itemView, additionalView);

            // Hides the drag view of the page-item layout, because the whole row is the click
            // target here.
            itemView.findViewById(R.id.bc_dcef2pi_drag).setVisibility(View.GONE);

            nameText = itemView.findViewById(R.id.bc_dcef2pi_name);

            itemView.setOnClickListener(this);
        }

        void bindCategory(int category) {
            this.category = category;
            nameText.setText(CruxDisplayCategory.getCategoryName(category, getDisplayCategory()));
        }

        @Override
        public void onClick(View v) {
            onCategoryClicked(category);
        }
    }

    protected class FooterViewHolder extends StdRecyclerView.ItemHolder {

        FooterViewHolder(@NonNull View itemView, @Nullable View additionalView) {
            super(itemView, additionalView);
        }

    }

    /**
     * Does not refresh the list itself; the counter shows the new count only after a re-bind, such
     * as the one onPendingDefnTypesChanged triggers.
     */
    private void clearPendingDefns() {
        Log2.v(getLogTag(), "onClearPendingDefnsClicked");
        getSelectorHost().clearPending();
    }
}
