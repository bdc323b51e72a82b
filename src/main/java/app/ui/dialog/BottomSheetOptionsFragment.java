/*
 * Shows a bottom sheet with a title and a vertical list of tappable rows, one for each
 * BottomSheetOption. The show() call sets the title, options and listener on a new fragment before
 * showing it. onCreateView then inflates the layout, stores its views and calls refreshOptions to
 * build the rows. Tapping a row dismisses the sheet and passes that option's int value to the
 * listener. The title, options and listener are kept only in plain fields, not in the fragment
 * arguments.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Collection;

public class BottomSheetOptionsFragment extends BottomSheetDialogFragment {

    @NonNull
    private static final String TAG = "UIBottomSheetOptionsFra";

    public static void show(
            @NonNull FragmentManager fragmentManager,
            @NonNull String title,
            @NonNull Collection<BottomSheetOption> options,
            @Nullable OptionSelectedListener optionSelectedListener) {
        BottomSheetOptionsFragment fragment = new BottomSheetOptionsFragment();
        fragment.setTitle(title);
        fragment.setOptions(options);
        fragment.setOptionSelectedListener(optionSelectedListener);
        fragment.show(fragmentManager, "UIBottomSheetOptionsFragment");
    }

    public interface OptionSelectedListener {
        void onOptionSelected(int value);
    }

    /**
     * One row. An icon resource of 0 hides the icon, a color resource of 0 leaves the icon
     * untinted, and the value is the int reported when the row is tapped.
     */
    public static class BottomSheetOption {

        public BottomSheetOption(@DrawableRes int iconRes, @Nullable CharSequence label, int value) {
            // Passing 0 as colorRes means the icon is shown with its own colors.
            this(iconRes, 0, label, value);
        }

        public BottomSheetOption(@DrawableRes int iconRes, @ColorRes int colorRes, @Nullable CharSequence label, int value) {
            this.iconRes = iconRes;
            this.colorRes = colorRes;
            this.label = label;
            this.value = value;
        }

        @DrawableRes
        private final int iconRes;

        @ColorRes
        private int colorRes;

        @Nullable
        private final CharSequence label;

        /**
         * Nothing checks that values are unique, so two rows may report the same number.
         */
        private final int value;

        @DrawableRes
        public int getIconRes() {
            return iconRes;
        }

        @ColorRes
        public int getColorRes() {
            return colorRes;
        }

        public int getValue() {
            return value;
        }

        @Nullable
        public CharSequence getLabel() {
            return label;
        }
    }

    /**
     * This is non-null once onCreateView has run. setOptions uses it to decide whether rows can be
     * rebuilt at once.
     */
    @Nullable
    private View contentView;

    @Nullable
    private TextView titleView;

    @Nullable
    private LinearLayout optionsContainer;

    @Nullable
    private CharSequence title;

    @Nullable
    private Collection<BottomSheetOption> options;

    @Nullable
    private OptionSelectedListener optionSelectedListener;

    public void setOptionSelectedListener(@Nullable OptionSelectedListener optionSelectedListener) {
        this.optionSelectedListener = optionSelectedListener;
    }

    /**
     * Rebuilds every row from options. It returns early with no change when the view, container,
     * options or inflater is missing, so a call before onCreateView does nothing.
     */
    private void refreshOptions() {
        if (contentView == null) {
            Log2.error(TAG, "refreshOptions no View");
            return;
        }

        if (optionsContainer == null) {
            return;
        }

        if (options == null) {
            Log2.error(TAG, "refreshOptions no mOptions");
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (inflater == null) {
            Log2.error(TAG, "refreshOptions no inflater");
            return;
        }

        // Old rows are removed first, so repeated calls through setOptions replace the list
        // instead of appending to it.
        optionsContainer.removeAllViews();

        for (final BottomSheetOption option : options) {

            // The root view is passed only to resolve layout params. attachToRoot is false because
            // the row is added to optionsContainer below.
            View itemView =
                    inflater.inflate(R.layout.ui_bottom_sheet_item, (ViewGroup) contentView.getRootView(), false);

            itemView.setBackgroundResource(R.drawable.uiitem_selector);
            itemView.setClickable(true);

            AppCompatImageView icon = itemView.findViewById(R.id.ui_bsi_icon);
            int iconRes = option.getIconRes();
            icon.setImageResource(iconRes);
            // GONE rather than INVISIBLE, so a row without an icon does not reserve space for one.
            icon.setVisibility(iconRes != 0 ? View.VISIBLE : View.GONE);

            Context context = getContext();
            // The tint is applied only when a color was given and the fragment still has a context
            // to resolve it.
            if (option.getColorRes() != 0 && context != null) {
                icon.setImageTintList(
                        ColorStateList.valueOf(
                                ContextCompat.getColor(context, option.getColorRes())
                        ));
            }

            AppCompatTextView text = itemView.findViewById(R.id.ui_bsi_text);
            text.setText(option.getLabel());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet closes before the listener runs. With a null listener the tap just
                    // closes the sheet.
                    dismiss();
                    if (optionSelectedListener != null) {
                        optionSelectedListener.onOptionSelected(option.getValue());
                    }
                }
            });
            optionsContainer.addView(itemView);

        }

    }

    /**
     * Read only in onCreateView, so calling this after the view exists does not change the shown
     * title.
     */
    protected void setTitle(@NonNull String title) {
        this.title = title;
    }

    /**
     * Passing null makes a later refreshOptions log an error and leave the current rows in place.
     */
    protected void setOptions(@Nullable Collection<BottomSheetOption> options) {
        this.options = options;
        // Refresh the view if it has already been created.
        if (contentView != null) {
            refreshOptions();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        contentView = inflater.inflate(R.layout.ui_bottom_sheet, container, false);

        titleView = contentView.findViewById(R.id.ui_bs_text);
        titleView.setText(title);

        optionsContainer = contentView.findViewById(R.id.ui_bs_options);

        // At this point the fields set by show() are already present, so the first build uses
        // them.
        refreshOptions();

        return contentView;
    }

}
