package com.ralrevio.support.managers;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

/**
 * Looks up child views by id.
 */
public final class ViewHelper {

    private ViewHelper() {
    }

    /**
     * The view with this id under root, typed as the caller expects. A missing id is reported and
     * gives null.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends View> T findView(@NonNull View root, @IdRes int id) {
        View view = root.findViewById(id);
        if (view == null) {
            Log2.reportAssertion("findView no view", id);
        }
        return (T) view;
    }
}
