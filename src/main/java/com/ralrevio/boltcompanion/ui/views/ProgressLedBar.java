/*
 * Animates five LED views as a chaser: on every poll the green LED moves one step along the blue
 * ones and wraps from the last back to the first. A global-layout listener starts the poller while
 * the bar is shown and stops it otherwise, and detaching from the window stops it as well.
 */
package com.ralrevio.boltcompanion.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.log.PrefixLogger;
import app.env.Poller;

import com.ralrevio.boltcompanion.R;

public class ProgressLedBar extends LinearLayout {

    @NonNull
    private static final PrefixLogger log = new PrefixLogger("BCProgressLedBar");

    @NonNull
    private final View[] ledViews = new View[5];

    @NonNull
    private final Poller ledTimer = new Poller(300, "BCProgressLedBar") {

        // Slot currently painted green. The first poll turns slot 0 blue and slot 1 green.
        int index = 0;

        @Override
        protected void onPoll() {
            ledViews[index].setBackgroundResource(R.drawable.bc_led_blue);
            // Wraps around, for example index 4 becomes (4+1)%5 = 0.
            index = (index + 1) % ledViews.length;
            ledViews[index].setBackgroundResource(R.drawable.bc_led_green);
        }
    };

    public ProgressLedBar(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public ProgressLedBar(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ProgressLedBar(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.bc_progress_led_bar, this, true);
        ledViews[0] = findViewById(R.id.bc_plb_led_0);
        ledViews[1] = findViewById(R.id.bc_plb_led_1);
        ledViews[2] = findViewById(R.id.bc_plb_led_2);
        ledViews[3] = findViewById(R.id.bc_plb_led_3);
        ledViews[4] = findViewById(R.id.bc_plb_led_4);

        // Runs on every layout pass, so start or stop can be called many times with no change in
        // visibility.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isShown()) {
                    ledTimer.start();
                } else {
                    ledTimer.stop();
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the animation even if no layout pass ran after the bar was removed.
        ledTimer.stop();
    }
}
