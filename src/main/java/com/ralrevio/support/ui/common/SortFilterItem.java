/*
 * Row wrapping one UIItemDropdown that callers fill with options, listen to for selections and
 * preselect by index. Its only constructor takes a context and calls initLayout directly instead
 * of going through initView.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

import java.util.List;

public class SortFilterItem extends UIItemView{

    private @Nullable UIItemDropdown dropdownView;


    public SortFilterItem(@NonNull Context context) {
        super(context);
        // Calling initLayout here finds the dropdown during construction, before any setter can
        // use it.
        initLayout(context);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater inflator = LayoutInflater.from(context);
        inflator.inflate(R.layout.ui_sort_filter, this, true);

        dropdownView = findViewById(R.id.ui_sort_filter_dropdown);
    }

    /**
     * Add a listener for whenever an option in the dropdown is chosen
     */
    public void setDropdownListener(@NonNull OnDropdownOptionSelectedListener onDropdownOptionSelectedListener) {
        dropdownView.setOnDropdownOptionSelectedListener(onDropdownOptionSelectedListener);
    }

    public void setIndexDropdown(int index){
        Spinner spinner = dropdownView.getSpinner();
        if (spinner != null) {
            // The valid range comes from the spinner adapter's count, so call setOptions first;
            // with three options, indexes 0 to 2 are applied and 3 or -1 are ignored.
            int optionsSize = spinner.getAdapter().getCount();

            if (index < 0 || index >= optionsSize) return;

            dropdownView.setDropdownSelectedIndex(index);
        }
    }

    public void setOptions(@NonNull List<DropdownOption> dropdownOptions){
        dropdownView.setDropdownOptions(dropdownOptions);
    }

}
