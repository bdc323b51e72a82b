/*
 * A horizontal row of three NumberPicker wheels built in code in the order hours, colon, minutes,
 * colon, seconds. setDurationMs splits milliseconds across the wheels and getDurationMs sums them
 * back, so a round trip keeps whole seconds only. setTimeUnits hides the hours wheel or the
 * seconds wheel along with its separator. A hidden wheel keeps its value, and that value still
 * counts in getDurationMs.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Picks a duration as hours, minutes and seconds, each on its own wheel.
 */
public class UITimeDurationPicker extends LinearLayout {

    /**
     * Time units shown: hours and minutes.
     */
    public static final int HOURS_MINUTES = 1;

    /**
     * Time units shown: minutes and seconds.
     */
    public static final int MINUTES_SECONDS = 2;

    @NonNull
    private final NumberPicker hours;

    @NonNull
    private final NumberPicker minutes;

    @NonNull
    private final NumberPicker seconds;

    @NonNull
    private final TextView secondsSeparator;

    @NonNull
    private final TextView hoursSeparator;

    public UITimeDurationPicker(@NonNull Context context) {
        this(context, null);
    }

    public UITimeDurationPicker(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Hours range from 0 to 99; minutes and seconds range from 0 to 59.
        hours = addWheel(context, 99);
        hoursSeparator = addSeparator(context);
        minutes = addWheel(context, 59);
        secondsSeparator = addSeparator(context);
        seconds = addWheel(context, 59);
    }

    @NonNull
    private NumberPicker addWheel(@NonNull Context context, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        addView(picker);
        return picker;
    }

    @NonNull
    private TextView addSeparator(@NonNull Context context) {
        TextView separator = new TextView(context);
        separator.setText(":");
        addView(separator);
        return separator;
    }

    /**
     * @param durationMs the duration; parts below a second are dropped, and hours above 99 are
     *                   shown as 99
     */
    public void setDurationMs(long durationMs) {
        // For example, 3,725,500 ms gives 3725 s: 1 hour, (3725/60)%60 = 62%60 = 2 minutes, and
        // 3725%60 = 5 seconds. The 500 ms are dropped, and negative input is clamped to 0.
        long totalSec = Math.max(0, durationMs / 1000);
        // Only hours are clamped to the wheel maximum of 99. Minutes and seconds still come from
        // the full total, so 100 h 30 min reads 99:30:00.
        hours.setValue((int) Math.min(99, totalSec / 3600));
        minutes.setValue((int) ((totalSec / 60) % 60));
        seconds.setValue((int) (totalSec % 60));
    }

    public long getDurationMs() {
        // The largest value it can return is 99:59:59, which is 359,999 s or 359,999,000 ms.
        long totalSec = hours.getValue() * 3600L + minutes.getValue() * 60L + seconds.getValue();
        return totalSec * 1000;
    }

    /**
     * @param timeUnits HOURS_MINUTES or MINUTES_SECONDS; any other value shows all three
     */
    public void setTimeUnits(int timeUnits) {
        // Each flag is true unless the other mode is chosen. HOURS_MINUTES hides only seconds, and
        // MINUTES_SECONDS hides only hours.
        boolean showHours = timeUnits != MINUTES_SECONDS;
        boolean showSeconds = timeUnits != HOURS_MINUTES;
        hours.setVisibility(showHours ? View.VISIBLE : View.GONE);
        hoursSeparator.setVisibility(showHours ? View.VISIBLE : View.GONE);
        seconds.setVisibility(showSeconds ? View.VISIBLE : View.GONE);
        secondsSeparator.setVisibility(showSeconds ? View.VISIBLE : View.GONE);
    }
}
