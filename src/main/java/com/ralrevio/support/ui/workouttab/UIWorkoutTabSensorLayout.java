package com.ralrevio.support.ui.workouttab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sensor.processor.RemoteSensor;

import java.util.Collection;

/**
 * The sensors of the device in the workout tab, one SensorItemView row each. A tap anywhere on the
 * layout goes to the listener.
 */
public class UIWorkoutTabSensorLayout extends LinearLayout {

    public interface OnSensorLayoutClickListener {
        void onSensorLayoutClick();
    }

    public UIWorkoutTabSensorLayout(@NonNull Context context) {
        this(context, null);
    }

    public UIWorkoutTabSensorLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Shows one row per sensor, in the order given.
     */
    public void setSensors(@NonNull Collection<? extends RemoteSensor> sensors) {
        removeAllViews();
        Context context = getContext();
        for (RemoteSensor sensor : sensors) {
            SensorItemView item = new SensorItemView(context);
            item.bind(sensor.getProductType(), sensor.getConnectionState(), sensor.isFirmwareUpdateRequired(), true);
            addView(item);
        }
    }

    public void setOnSensorLayoutClickListener(@Nullable final OnSensorLayoutClickListener listener) {
        if (listener == null) {
            setOnClickListener(null);
            return;
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSensorLayoutClick();
            }
        });
    }
}
