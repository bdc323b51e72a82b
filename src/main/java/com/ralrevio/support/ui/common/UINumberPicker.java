/*
 * NumberPicker whose text input is restyled as it is attached. Each addView overload lets the
 * platform add the child first and then passes it to styleEditText. styleEditText ignores any
 * child that is not an EditText, and otherwise sets a 20dp text size, a colour from resources and
 * a font from FontStyles. setFont loads the font resource and applies it only when it resolves.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.ralrevio.boltcompanion.R;
import app.ui.dialog.FontStyles;

public class UINumberPicker extends NumberPicker {

    /**
     * The only constructor takes an AttributeSet, which matches creation through layout inflation.
     */
    public UINumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A missing font resource is caught and its stack trace printed, which leaves the view's
     * current typeface in place.
     */
    private void setFont(@NonNull Context context, @NonNull TextView textView, int fontStyle) {
        try {
            Typeface typeface = ResourcesCompat.getFont(context, fontStyle);
            if (typeface != null) {
                textView.setTypeface(typeface);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    private void styleEditText(View view) {
        Context context = getContext();
        Resources resources = getResources();
        if (context == null || resources == null || !(view instanceof EditText)) {return;}
        EditText editText = (EditText) view;
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        editText.setTextColor(ContextCompat.getColor(context, R.color.wahoo_blue));
        setFont(context, editText, FontStyles.getFontResource(1));
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        styleEditText(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        styleEditText(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        styleEditText(child);
    }
}
