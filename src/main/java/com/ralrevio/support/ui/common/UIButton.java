/*
 * A borderless AppCompat button whose look comes from the uib_style XML attribute, which selects
 * one of five presets. Each preset sets caps, text size, background, text color and a font from
 * FontStyles. Two of them also add a left icon. applyStyle runs once, from the only constructor.
 * loadFont keeps the current typeface when the font is missing.
 */
package com.ralrevio.support.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;

import com.ralrevio.boltcompanion.R;
import app.ui.dialog.FontStyles;

public class UIButton extends AppCompatButton {

    /**
     * Only the XML constructor exists, so the button is meant to be inflated. The borderless style
     * attribute goes to the superclass, but applyStyle reads the custom attributes with
     * defStyleAttr 0.
     */
    public UIButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, R.attr.borderlessButtonStyle);
        applyStyle(context, attrs, 0);
    }

    @SuppressLint("RestrictedApi")
    private void applyStyle(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // With null attrs nothing is applied, and the button keeps the inherited borderless
        // styling.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UIButton, defStyleAttr, 0);

            Resources resources = this.getResources();

            // A missing attribute reads as 0 and falls through to the default light style. Values
            // 1 to 4 select dark, Facebook, Google and light with red text.
            int style = typedArray.getInt(R.styleable.UIButton_uib_style, 0);

            if (style == 1) { // Dark background
                this.setAllCaps(true);
                this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                this.setBackgroundResource(R.drawable.uibutton_background_dark);
                ColorStateList text = this.getResources().getColorStateList(R.color.uibutton_text_dark);
                this.setTextColor(text);
                // Only the dark style asks FontStyles for font 102; every other branch asks for 0.
                this.loadFont(context, FontStyles.getFontResource(102));
            } else if (style == 2) { // Facebook
                this.setAllCaps(false);
                this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                this.setBackgroundResource(R.drawable.uibutton_background_facebook);
                ColorStateList text = this.getResources().getColorStateList(R.color.white);
                this.setTextColor(text);
                Drawable drawable = resources.getDrawable(R.drawable.ic_facebook_white);
                // setCompoundDrawablesWithIntrinsicBounds takes left, top, right and bottom in
                // that order, so the icon sits on the left and the variable named start fills the
                // top slot with null.
                Drawable start = null;
                this.setCompoundDrawablesWithIntrinsicBounds(drawable, start, null, null);
                this.loadFont(context, FontStyles.getFontResource(0));
            } else if (style == 3) { // Google
                this.setAllCaps(false);
                this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                this.setBackgroundResource(R.drawable.uibutton_background_google);
                ColorStateList text = this.getResources().getColorStateList(R.color.grey_1);
                this.setTextColor(text);
                Drawable drawable = resources.getDrawable(R.drawable.ic_google);
                Drawable start = null;
                this.setCompoundDrawablesWithIntrinsicBounds(drawable, start, null, null);
                this.loadFont(context, FontStyles.getFontResource(0));
            } else if (style == 4) { // Light background in red text
                this.setAllCaps(false);
                this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                this.setBackgroundResource(R.drawable.uibutton_background_light);
                ColorStateList text = this.getResources().getColorStateList(R.color.uibutton_text_light_red);
                this.setTextColor(text);
                this.loadFont(context, FontStyles.getFontResource(0));
            } else { // Default is Light background
                this.setAllCaps(false);
                this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                this.setBackgroundResource(R.drawable.uibutton_background_light);
                ColorStateList text = this.getResources().getColorStateList(R.color.uibutton_text_light);
                this.setTextColor(text);
                this.loadFont(context, FontStyles.getFontResource(0));
            }

            typedArray.recycle();
        }
    }

    /**
     * ResourcesCompat.getFont may return null or throw NotFoundException. In both cases the
     * typeface set earlier stays, and the exception is only printed.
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

}
