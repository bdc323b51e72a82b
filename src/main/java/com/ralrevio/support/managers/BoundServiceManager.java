package com.ralrevio.support.managers;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Base class of managers that work through a bound service. Like the other base manager classes,
 * StdApp does not register it as a lookup key.
 */
public abstract class BoundServiceManager extends StdManager {

    protected BoundServiceManager(@NonNull Context context) {
        super(context);
    }
}
