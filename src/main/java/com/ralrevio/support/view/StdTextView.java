/*
 * Applies a typeface chosen by the StdTypeface layout attribute, through TypefaceManager, on top
 * of a plain TextView, and lets code change it later with setStdTypeface.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

/**
 * A {@link TextView} whose typeface can be set with the StdTypeface attribute in the layout file.
 * {@link TypefaceManager.FontFace} controls possible typeface types.
 */
public class StdTextView extends TextView {

    public StdTextView(@NonNull Context context) {
        super(context);
        applyAttributes(null, 0);
    }

    public StdTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs, 0);
    }

    public StdTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs, defStyle);
    }

    private void applyAttributes(@Nullable AttributeSet attrs, int defStyleAttr) {
        // A view created in code has no attributes, so it keeps the default typeface until
        // setStdTypeface is called.
        if (attrs != null) {
            Context context = getContext();
            // Load attributes
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StdTextView,
                    defStyleAttr, 0);

            // Typeface Attribute
            if (!isInEditMode()) {// Not in the layout editor

                // -1 is returned when the attribute is absent; if fromCode gives null for the
                // value, the typeface is left unchanged.
                int enumVal = a.getInt(R.styleable.StdTextView_StdTypeface, -1);
                TypefaceManager.FontFace fontFace = TypefaceManager.FontFace.fromCode(enumVal);
                if (fontFace != null) {
                    setStdTypeface(fontFace);
                }
            }
            // Recycled only after every attribute has been read, because the TypedArray cannot be
            // used after this call.
            a.recycle();
        }
    }

    public void setStdTypeface(@NonNull TypefaceManager.FontFace fontFace) {
        setTypeface(TypefaceManager.get(fontFace));
    }
}
