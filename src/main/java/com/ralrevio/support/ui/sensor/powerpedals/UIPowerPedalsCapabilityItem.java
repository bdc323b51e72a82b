/*
 * A DetailIconItem for power-pedal capabilities. Its only change is to supply its own layout
 * through getLayoutRes(); all three constructors pass straight to the base class.
 */
package com.ralrevio.support.ui.sensor.powerpedals;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.common.DetailIconItem;

public class UIPowerPedalsCapabilityItem extends DetailIconItem {

    public UIPowerPedalsCapabilityItem(@NonNull Context context) {
        super(context);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.ui_powerpedals_capability_item;
    }

    public UIPowerPedalsCapabilityItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public UIPowerPedalsCapabilityItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
