/*
 * A single-row tooltip split into three equal-width TextView columns, aligned start, center and
 * end in that order. setValues writes each column as two lines: a time on top and a value with its
 * units below. The strings arrive already formatted, so the view itself does no number formatting
 * or unit conversion.
 */
package com.ralrevio.support.ui.workoutedit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Tooltip over the leg editor's graph: the time and speed at the left and right ends of the
 * selected range, and the total time and distance between them.
 */
public class UIEditMultisportTooltip extends LinearLayout {

    @NonNull
    private final TextView left;

    @NonNull
    private final TextView total;

    @NonNull
    private final TextView right;

    public UIEditMultisportTooltip(@NonNull Context context) {
        this(context, null);
    }

    public UIEditMultisportTooltip(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        left = addColumn(context, Gravity.START);
        total = addColumn(context, Gravity.CENTER_HORIZONTAL);
        right = addColumn(context, Gravity.END);
    }

    @NonNull
    private TextView addColumn(@NonNull Context context, int gravity) {
        TextView column = new TextView(context);
        column.setGravity(gravity);
        // A width of 0 with weight 1 gives each column an equal third of the row, whatever the
        // length of its text.
        addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return column;
    }

    public void setValues(@NonNull String leftTime, @NonNull String leftSpeed,
                          @NonNull String rightTime, @NonNull String rightSpeed,
                          @NonNull String totalTime, @NonNull String totalDistance,
                          @NonNull String leftSpeedUnits, @NonNull String rightSpeedUnits,
                          @NonNull String totalDistanceUnits) {
        // For example, "0:12:30", "25.4" and "km/h" show 0:12:30 on the first line and 25.4 km/h
        // on the second.
        left.setText(leftTime + "\n" + leftSpeed + " " + leftSpeedUnits);
        // The total values come after the right ones in the parameter list but are shown in the
        // middle column.
        total.setText(totalTime + "\n" + totalDistance + " " + totalDistanceUnits);
        right.setText(rightTime + "\n" + rightSpeed + " " + rightSpeedUnits);
    }
}
