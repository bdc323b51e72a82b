/*
 * ViewPager that catches IllegalArgumentException from the framework's touch handling. It logs the
 * exception and reports the event as not handled, so the gesture does not crash the app.
 */
package com.ralrevio.support.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import app.log.Log2;

/**
 * ViewPager that catches IllegalArgumentException thrown while handling touch events.
 */
public class UIViewPager extends ViewPager {
    @NonNull
    private static final String TAG = "UIViewPager";

    public UIViewPager(@NonNull Context context) {
        super(context);
    }

    public UIViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log2.error(TAG, "onTouchEvent IllegalArgumentException", e);
            // False means the pager does not intercept, so child views still get the event.
            return false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log2.error(TAG, "onTouchEvent IllegalArgumentException", e);
            // Returning false reports the event as unconsumed for this dispatch rather than
            // letting the exception propagate.
            return false;
        }
    }
}
