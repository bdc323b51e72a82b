/*
 * A NumberPicker that gives each text child added through addView a fixed 18 dp black text style.
 * Each addView overload calls the superclass first and then styles the child, so only direct
 * children are affected, not views nested inside them.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

public class StdNumberPicker extends NumberPicker
{
    private static final int TEXT_COLOR = Color.BLACK;
    private static final int TEXT_SIZE = 18;

    public StdNumberPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void applyTextStyle(View view)
    {
        // EditText extends TextView, so it is checked first; both branches apply the same size and
        // colour, and other views are left unchanged.
        if (view instanceof EditText)
        {
            EditText editText = (EditText)view;
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
            editText.setTextColor(TEXT_COLOR);
        }
        else if (view instanceof TextView)
        {
            TextView textView = (TextView)view;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
            textView.setTextColor(TEXT_COLOR);
        }
    }

    @Override
    public void addView(View child)
    {
        super.addView(child);
        applyTextStyle(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params)
    {
        super.addView(child, params);
        applyTextStyle(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);
        applyTextStyle(child);
    }
}
