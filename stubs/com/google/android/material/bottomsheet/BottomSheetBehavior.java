// Stand-in for com.google.android.material.bottomsheet.BottomSheetBehavior (not served here): keeps a sheet view's state.
package com.google.android.material.bottomsheet;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the state of a sheet view, which stays where its layout puts it, and tells the callback of each change.
 */
public class BottomSheetBehavior<V extends View> {

    public static final int STATE_COLLAPSED = 4;

    public static final int STATE_HIDDEN = 5;

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int newState);

        public abstract void onSlide(View bottomSheet, float slideOffset);
    }

    private static final Map<View, BottomSheetBehavior<?>> BEHAVIORS = new WeakHashMap<>();

    private final V sheet;

    private int state = STATE_COLLAPSED;

    private BottomSheetCallback callback;

    private BottomSheetBehavior(V sheet) {
        this.sheet = sheet;
    }

    /** The behavior of view: one per view, made on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <V extends View> BottomSheetBehavior<V> from(V view) {
        BottomSheetBehavior<V> behavior = (BottomSheetBehavior<V>) BEHAVIORS.get(view);
        if (behavior == null) {
            behavior = new BottomSheetBehavior<>(view);
            BEHAVIORS.put(view, behavior);
        }
        return behavior;
    }

    public void setBottomSheetCallback(BottomSheetCallback callback) {
        this.callback = callback;
    }

    public void setState(int newState) {
        if (newState == state) {
            return;
        }
        state = newState;
        if (callback != null) {
            callback.onStateChanged(sheet, newState);
        }
    }
}
