/*
 * Wraps the platform seek bar so callers work in a range from minimum to maximum, which may run in
 * either direction, while the base class keeps a raw progress from 0 to the span between them. The
 * class registers itself as its own change listener and converts raw values to range values before
 * calling the SeekBarProgressListener. getProgress does the same conversion unless the rawProgress
 * flag is set during key and accessibility handling.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

/**
 * A drop in SeekBar replacement that provides a {@link SeekBarProgressListener} callback interface that adjusts for {@link #minimum} to {@link #maximum} values!
 */
public class UISeekBar extends androidx.appcompat.widget.AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {
    
    /**
     * Receives range values, not raw ones; null means no callbacks.
     */
    private SeekBarProgressListener progressListener;
    private int minimum;
    private int maximum;
    // True while the base class steps the bar, so getProgress returns the raw value it expects.
    private boolean rawProgress;

    public interface SeekBarProgressListener {

        void onProgressChanged(int minOffsetProgress);

        void onTrackingStopped(int minOffsetProgress);

    }

    public UISeekBar(Context context) {
        super(context);
        setupListener();
    }

    public UISeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListener();
    }

    public UISeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupListener();
    }

    private void setupListener() {
        // Registers this instance on the base class so progress and stop-tracking events pass
        // through the conversion below.
        super.setOnSeekBarChangeListener(this);
    }

    public synchronized void setRangeAndProgress(int minimum, int maximum, int progress) {
        SeekBarProgressListener tmpListener = progressListener;
        // Cleared so the setMax and setProgress calls below do not report a change to the
        // listener; it is restored at the end.
        progressListener = null;
        
        this.minimum = minimum;
        this.maximum = maximum;
        // The raw bar always runs from 0 to the span, whichever way the range points.
        setMax(Math.abs(maximum - minimum));
        if(this.minimum > this.maximum) {
            // Reverse direction.
            if(this.minimum >= progress && progress >= this.maximum) {
                // Example: minimum 10, maximum 0, progress 3 gives max 10 and raw 7, and
                // getProgress then returns 10 - 7 = 3.
                setProgress(this.minimum - progress);
            } else {
                setProgress(0);
            }
        } else {
            if(this.minimum <= progress && progress <= this.maximum) {
                // Example: minimum 5, maximum 15, progress 8 gives max 10 and raw 3; a progress
                // outside the range falls to raw 0, so getProgress returns minimum.
                setProgress(progress - this.minimum);
            } else {
                setProgress(0);
            }
        }

        progressListener = tmpListener;
    }

    /**
     * Does nothing.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Leave blank;
    }

    public synchronized int getMaximum() {
        return maximum;
    }

    public synchronized int getMinimum() {
        return minimum;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        rawProgress = true;
        // The finally block clears the flag even if the base call throws.
        try {
            return super.onKeyDown(keyCode, event);
        } finally {
            rawProgress = false;
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, @Nullable Bundle arguments) {
        rawProgress = true;
        try {
            return super.performAccessibilityAction(action, arguments);
        } finally {
            rawProgress = false;
        }
    }

    @Override
    public synchronized int getProgress() {
        if(rawProgress) {
            return super.getProgress();
        }
        // Raw 0 maps to minimum and the raw maximum maps to maximum, in either direction.
        if(minimum > maximum) {
            // Reverse direction.
            return minimum - super.getProgress();
        } else {
            return minimum + super.getProgress();
        }
    }

    @Override
    public synchronized void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        rawProgress = false;
        if(progressListener != null) {
            // Reads super.getProgress directly, so the value passed on does not depend on the
            // rawProgress flag.
            if(minimum > maximum) {
                // Reverse direction.
                progressListener.onProgressChanged(minimum - super.getProgress());
            } else {
                progressListener.onProgressChanged(minimum + super.getProgress());
            }
        }
    }

    @Override
    public synchronized void onStopTrackingTouch(SeekBar seekBar) {
        // Reports the range value where the drag ended, using the same mapping as getProgress.
        if(progressListener != null) {
            if(minimum > maximum) {
                // Reverse direction.
                progressListener.onTrackingStopped(minimum - super.getProgress());
            } else {
                progressListener.onTrackingStopped(minimum + super.getProgress());
            }
        }
    }

    /**
     * Replaces any earlier listener; setRangeAndProgress keeps whatever listener is set here.
     */
    public synchronized void setOnSeekBarProgressChangeListener(@Nullable SeekBarProgressListener seekBarProgressListener) {
        progressListener = seekBarProgressListener;
    }
    
}
