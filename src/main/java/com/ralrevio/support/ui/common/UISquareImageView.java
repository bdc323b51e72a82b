/*
 * An image view whose measured width is forced to equal its measured height, so the square follows
 * the height the parent allows.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that maintains a 1x1 aspect ratio.
 */
public class UISquareImageView extends AppCompatImageView {
    public UISquareImageView(@NonNull Context context) {
        super(context);
    }

    public UISquareImageView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UISquareImageView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The normal measurement runs first to settle the height; the width is then replaced, e.g.
        // 200 by 80 px becomes 80 by 80.
        int dimension = getMeasuredHeight();
        setMeasuredDimension(dimension, dimension);
    }
}
