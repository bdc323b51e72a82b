package com.ralrevio.support.view;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Hands a view's taps on to its performClick from the start, before it has a click listener.
 */
final class ExportCallbacks {

    private ExportCallbacks() {
    }

    static void register(@NonNull View view) {
        view.setClickable(true);
        view.setFocusable(true);
    }
}
