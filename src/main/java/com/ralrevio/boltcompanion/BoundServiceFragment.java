/*
 * Gives a FragmentHostActivity subclass its own BgWatchReceiverAutoEnabler, started in onStart and
 * stopped in onStop, each after the superclass call. Overrides of either method must call super,
 * as @CallSuper marks.
 */
package com.ralrevio.boltcompanion;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.ralrevio.boltcompanion.service.BgWatchReceiverAutoEnabler;
import com.ralrevio.support.ui.common.FragmentHostActivity;

/**
 * Starts the service helper in onStart and stops it in onStop.
 */
public abstract class BoundServiceFragment extends FragmentHostActivity {

    @NonNull
    private final BgWatchReceiverAutoEnabler serviceHelper = new BgWatchReceiverAutoEnabler();

    @CallSuper
    @Override
    protected void onStart() {
        super.onStart();
        serviceHelper.start(this);
    }

    @CallSuper
    @Override
    protected void onStop() {
        super.onStop();
        serviceHelper.stop();
    }
}
