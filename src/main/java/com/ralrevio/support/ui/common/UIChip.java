/*
 * A CheckBox restyled as a chip: the check mark is removed, and the checked state is shown only
 * through its background and text color resources. Every constructor runs init after the
 * superclass, so the background, color, font and padding set here replace any given in XML.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.res.ResourcesCompat;

import app.util.DisplayUtils;
import com.ralrevio.boltcompanion.R;
import app.ui.dialog.FontStyles;

public class UIChip extends AppCompatCheckBox {

    public UIChip(@NonNull Context context) {
        super(context);
        this.init(context);
    }

    private void init(@NonNull Context context) {
        Resources resources = this.getResources();
        // Without the button drawable, nothing but the background and text show whether the chip
        // is checked.
        this.setButtonDrawable(null);
        this.setBackgroundResource(R.drawable.uichip_background);
        ColorStateList text = resources.getColorStateList(R.color.uichip_text);
        this.setTextColor(text);
        this.loadFont(context, FontStyles.getFontResource(0));

        // Programmatically set the padding
        int paddingHorizontalPx = DisplayUtils.dpToPx(context, 12);
        // setPadding takes pixels, so the 12dp and 8dp values are converted for the current screen
        // first.
        int paddingVerticalPx = DisplayUtils.dpToPx(context, 8);
        this.setPadding(paddingHorizontalPx, paddingVerticalPx, paddingHorizontalPx, paddingVerticalPx);
    }

    /**
     * Keeps the current typeface if the font resource is missing or resolves to null; the
     * exception is only printed.
     */
    private void loadFont(@NonNull Context context, int fontResId) {
        try {
            Typeface font = ResourcesCompat.getFont(context, fontResId);
            if (font != null) {
                this.setTypeface(font);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    public UIChip(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public UIChip(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }
}
