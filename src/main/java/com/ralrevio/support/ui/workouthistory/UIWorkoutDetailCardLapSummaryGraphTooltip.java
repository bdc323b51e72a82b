/*
 * Tooltip for a lap summary graph that shows a title plus up to three value-and-unit rows.
 * initView inflates the layout and looks up the four UIItemValue children. setLapValues then fills
 * them and hides any row whose value text is null. Each call sets every row's visibility again, so
 * one tooltip can be reused from lap to lap without leftover rows.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.common.UIItemValue;

public class UIWorkoutDetailCardLapSummaryGraphTooltip extends ConstraintLayout {

    @Nullable
    private UIItemValue titleView;

    @Nullable
    private UIItemValue value1View;

    @Nullable
    private UIItemValue value2View;

    @Nullable
    private UIItemValue value3View;

    public UIWorkoutDetailCardLapSummaryGraphTooltip(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public UIWorkoutDetailCardLapSummaryGraphTooltip(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIWorkoutDetailCardLapSummaryGraphTooltip(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    /**
     * Each constructor routes here. If an id is missing from the layout, its field stays null and
     * setLapValues then does nothing.
     */
    protected void initView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ui_workout_detail_card_lap_summary_graph_tooltip, this, true);

        titleView = (UIItemValue) findViewById(R.id.ui_wdclsgt_title);
        value1View = (UIItemValue) findViewById(R.id.ui_wdclsgt_value1);
        value2View = (UIItemValue) findViewById(R.id.ui_wdclsgt_value2);
        value3View = (UIItemValue) findViewById(R.id.ui_wdclsgt_value3);
    }

    public void setLapValues(@NonNull String titleText,
                             @Nullable String value1Text, @Nullable String units1Text,
                             @Nullable String value2Text, @Nullable String units2Text,
                             @Nullable String value3Text, @Nullable String units3Text) {

       // All four views must be present; if any lookup failed, nothing is updated, not even the
       // title.
       if (titleView == null || value1View == null || value2View == null || value3View == null) {
            return;
        }

        titleView.setValueTextAnimated(titleText,false);
        final int invisible = View.INVISIBLE;
        final int visible = View.VISIBLE;

        // INVISIBLE rather than GONE keeps the row's space, so the tooltip keeps the same size
        // whether one, two or three values are shown.
        if (value1Text == null) {
            value1View.setVisibility(invisible);
        } else {
            value1View.setVisibility(visible);
            value1View.setValueTextAnimated(value1Text,false);
            // The unit text is only used when its value text is non-null, and it is passed on as
            // given.
            value1View.setValueUnitText(units1Text,false);
        }
        if (value2Text == null) {
            value2View.setVisibility(invisible);
        } else {
            value2View.setVisibility(visible);
            value2View.setValueTextAnimated(value2Text,false);
            value2View.setValueUnitText(units2Text,false);
        }
        if (value3Text == null) {
            value3View.setVisibility(invisible);
        } else {
            value3View.setVisibility(visible);
            value3View.setValueTextAnimated(value3Text,false);
            value3View.setValueUnitText(units3Text,false);
        }
    }

}
