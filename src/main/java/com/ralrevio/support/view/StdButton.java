/*
 * A Button that can take its typeface from the StdTypeface attribute of the StdTextView styleable.
 * Each constructor runs applyStyle after the superclass has read the usual button attributes.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

public class StdButton extends Button {

    ////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////////

    public StdButton(Context context) {
        super(context);
        applyStyle(null, 0);
    }

    public StdButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(attrs, 0);
    }

    public StdButton(Context context, AttributeSet attrs, int defStyleAttributes) {
        super(context, attrs, defStyleAttributes);
        applyStyle(attrs, defStyleAttributes);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Style
    ////////////////////////////////////////////////////////////////////////////////

    private void applyStyle(@Nullable AttributeSet attrs, int defStyleAttributes) {
        final Context context = getContext();

        // With no attributes, as for buttons created in code, the default typeface is kept.
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StdTextView, defStyleAttributes, 0);

            // The lookup is skipped in layout editor previews. A missing attribute reads as -1,
            // and any code that fromCode maps to null leaves the typeface unchanged.
            if (!isInEditMode()) {
                int intFontface = a.getInt(R.styleable.StdTextView_StdTypeface, -1);
                TypefaceManager.FontFace fontFace = TypefaceManager.FontFace.fromCode(intFontface);

                if (fontFace != null)
                    setTypeface(TypefaceManager.get(fontFace));
            }

            a.recycle();
        }
    }
}
