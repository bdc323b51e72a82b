/*
 * Ties one BgWatchReceiverAutoEnabler per activity to its visible lifetime. The helper is started
 * in onStart and stopped in onStop, each after the superclass call, and any overriding subclass
 * must call super.
 */
package com.ralrevio.boltcompanion;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.ralrevio.boltcompanion.service.BgWatchReceiverAutoEnabler;
import com.ralrevio.support.ui.common.BaseNotifActivity;

/**
 * Starts the service helper in onStart and stops it in onStop.
 */
public abstract class BoundServiceActivity extends BaseNotifActivity {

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
