/*
 * Tooltip for a line graph that shows two value-and-unit pairs. It extends ConstraintLayout
 * directly instead of UIItemView, so each constructor calls its own initViews. initViews inflates
 * the tooltip layout into this view and caches the two UIItemValue children. setValues then writes
 * both values and both units in one call.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralrevio.boltcompanion.R;

public class UILineGraphTooltip extends ConstraintLayout {

    @Nullable
    private UIItemValue value1View;
    @Nullable
    private UIItemValue value2View;

    public UILineGraphTooltip(@NonNull Context context) {
        super(context);
        initViews(context, null, 0);
    }

    protected void initViews(@NonNull Context context,
                             @Nullable AttributeSet attrs,
                             int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.ui_workout_detail_card_line_graph_tooltip, this, true);

        value1View = findViewById(R.id.uii_gtt_value1);
        value2View = findViewById(R.id.uii_gtt_value2);
    }

    /**
     * Returns before touching either child if one of them is missing, so the tooltip never shows
     * one new pair next to one old pair.
     */
    public void setValues(@NonNull String value1, @NonNull String unit1, @NonNull String value2, @NonNull String unit2) {
        if (value2View == null) {return;}
        if (value1View == null) {return;}
        value1View.setValueTextAnimated(value1, false);
        value1View.setValueUnitText(unit1, false);
        value2View.setValueTextAnimated(value2, false);
        value2View.setValueUnitText(unit2, false);
    }

    public UILineGraphTooltip(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    public UILineGraphTooltip(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle);
    }
}
