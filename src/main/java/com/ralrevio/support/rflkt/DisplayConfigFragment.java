/*
 * Base for the editor tabs. Each getter casts the host activity to DisplayConfigEditActivity and
 * forwards the call to it. Subclasses must therefore be attached only to that activity, and they
 * all share its single DisplayConfig, ConfigStore and background bitmap.
 */
package com.ralrevio.support.rflkt;

import android.graphics.Bitmap;
import android.preference.PreferenceFragment;

import app.display2.DisplayConfig;

abstract class DisplayConfigFragment extends PreferenceFragment {
    public Bitmap getBackgroundBitmap() {
        return ((DisplayConfigEditActivity) getActivity()).getBackgroundBitmap();
    }

    public DisplayConfig getConfiguration() {
        return ((DisplayConfigEditActivity) getActivity()).getConfiguration();
    }

    public ConfigStore getConfigStore() {
        return ((DisplayConfigEditActivity) getActivity()).getConfigStore();
    }

    public int getConfigType() {
        return ((DisplayConfigEditActivity) getActivity()).getConfigType();
    }

    /**
     * Goes through the activity's save step, which also stamps page numbers, rather than calling
     * ConfigStore directly.
     */
    public void saveConfiguration() {
        ((DisplayConfigEditActivity) getActivity()).saveDisplayConfiguration();
    }
}
