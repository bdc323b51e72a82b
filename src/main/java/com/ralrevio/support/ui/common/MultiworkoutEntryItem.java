/*
 * Row with a title, a subtitle, an editable third line and an action button, inflated from its own
 * layout into itself. The base class reaches the four views through the overridden getters, while
 * the public setters here change the focus behavior and margins of the title and the third line.
 * An extra constructor fills the three texts right after initView.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.DisplayUtils;
import com.ralrevio.boltcompanion.R;

/**
 * A list item with a title, a subtitle, a third text line and an action button.
 */
public class MultiworkoutEntryItem extends UIItemView {

    private @Nullable TextView titleView;

    private @Nullable TextView line2View;
    private @Nullable TextView line3View;

    private @Nullable ImageButton actionButton;


    public MultiworkoutEntryItem(@NonNull Context context) {
        super(context);

        initView(context, null, 0);
    }

    public MultiworkoutEntryItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs, 0);
    }

    public MultiworkoutEntryItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context, attrs, defStyleAttr);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater inflator = LayoutInflater.from(context);
        inflator.inflate(R.layout.uiitem_multiworkout_entry, this, true);

        titleView = findViewById(R.id.uii_multiworkout_title);
        line2View = findViewById(R.id.uii_multiworkout_sub_title);
        line3View = findViewById(R.id.uii_multiworkout_edit_text);
        actionButton = findViewById(R.id.uii_multiworkout_button_graph);

    }

    @Override
    public @Nullable ImageButton getActionImageButton() {
        return actionButton;
    }

    @Override
    protected @Nullable TextView getLine2TextView() {
        return line2View;
    }

    @Override
    public @Nullable TextView getLine3TextView() {
        return line3View;
    }

    @Override
    protected @Nullable TextView getTitleTextView() {
        return titleView;
    }

    /**
     * Passing true lets the third line take focus from touch as well; passing false keeps it
     * focusable but not in touch mode, so a tap does not focus it.
     */
    public void setLine3Focusable(boolean focusable) {
        if (focusable) {
            line3View.setFocusable(true);
            line3View.setFocusableInTouchMode(true);
        } else {
            line3View.setFocusable(true);
            line3View.setFocusableInTouchMode(false);
        }
    }


    /**
     * true gives the third line a 20 dp top margin and false gives 2 dp; both values are converted
     * to pixels for the current display.
     */
    public void setLine3TopMargin(boolean left) {

        Context context = getContext();

        // The params are cast to ConstraintLayout.LayoutParams, so this relies on the third line
        // sitting inside a ConstraintLayout.
        ViewGroup.MarginLayoutParams lp = (ConstraintLayout.LayoutParams) line3View.getLayoutParams();

        if (lp != null && context != null) {

            if (left) {
                lp.topMargin = DisplayUtils.dpToPx(context, 20);
            } else {
                lp.topMargin = DisplayUtils.dpToPx(context, 2);

            }

            // Setting the params back is what makes the view lay out again with the new margin;
            // editing the object alone does not request a layout.
            line3View.setLayoutParams(lp);
        }
    }

    public void setBottomPadding(int pixels) {

        Context context = getContext();

        ViewGroup.MarginLayoutParams lp = (ConstraintLayout.LayoutParams) line3View.getLayoutParams();

        if (lp != null && context != null) {
            // The value is taken as dp and converted to pixels, so 8 becomes 8 times the display
            // density; it sets the margin below the third line.
            lp.bottomMargin = DisplayUtils.dpToPx(context, pixels);
            line3View.setLayoutParams(lp);
        }

    }

    public void setTopPadding(int pixels) {

        Context context = getContext();

        ViewGroup.MarginLayoutParams lp = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();

        if (lp != null && context != null) {
            // Uses the same dp-to-pixel conversion, applied here as the title's top margin.
            lp.topMargin = DisplayUtils.dpToPx(context, pixels);
            titleView.setLayoutParams(lp);
        }

    }

    public MultiworkoutEntryItem(@NonNull Context context, String name, String type, String editText) {

        super(context);

        initView(context, null, 0);

        // The texts are set straight on the fields, so this relies on initView having found the
        // three views.
        titleView.setText(name);
        line2View.setText(type);
        line3View.setText(editText);
    }

}
