/*
 * Shows up to three rows of weekly workout totals, each with an icon, an item count, a description
 * and a value with its unit. bindGoals first blanks every row through clearViews, then fills rows
 * from the start of the list and stops at the first entry that is null or has a count of zero.
 * Icon, title and value text all come from the WeeklyTotals entries, so this view only decides
 * which rows get filled and in what order.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.util2.LocaleUtils;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.ui.workouthistory.GoalSummaryView.WeeklyTotals;

import java.util.List;

/***
 * Compact view displaying odometer-style stats for goals.
 */
public class GoalSummaryOdoView extends ConstraintLayout {

    /**
     * Three parallel rows of views, numbered 1 to 3 in their names; bindGoals fills row n from
     * list element n - 1.
     */
    private @Nullable ImageView icon1;
    private @Nullable ImageView icon2;
    private @Nullable ImageView icon3;
    private @Nullable TextView count1;
    private @Nullable TextView count2;
    private @Nullable TextView count3;
    private @Nullable TextView count1Desc;
    private @Nullable TextView count2Desc;
    private @Nullable TextView count3Desc;
    private @Nullable TextView distance1;
    private @Nullable TextView distance2;
    private @Nullable TextView distance3;
    private @Nullable TextView distance1Uom;
    private @Nullable TextView distance2Uom;
    private @Nullable TextView distance3Uom;

    public GoalSummaryOdoView(@NonNull Context context) {
        super(context);
        initViews(context, null, 0);
    }

    public GoalSummaryOdoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    public GoalSummaryOdoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle);
    }

    /**
     * Inflates with attachToRoot true so the layout's children sit directly inside this view;
     * attrs and defStyle are not read.
     */
    private void initViews(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {

        LayoutInflater.from(context).inflate(R.layout.ui_history_goal_summary_odo, this, true);

        icon1 = findViewById(R.id.ui_hgsodo_icon1);
        icon2 = findViewById(R.id.ui_hgsodo_icon2);
        icon3 = findViewById(R.id.ui_hgsodo_icon3);

        count1 = findViewById(R.id.ui_hgsodo_count1);
        count2 = findViewById(R.id.ui_hgsodo_count2);
        count3 = findViewById(R.id.ui_hgsodo_count3);
        count1Desc = findViewById(R.id.ui_hgsodo_count1_desc);
        count2Desc = findViewById(R.id.ui_hgsodo_count2_desc);
        count3Desc = findViewById(R.id.ui_hgsodo_count3_desc);

        distance1 = findViewById(R.id.ui_hgsodo_distance1);
        distance2 = findViewById(R.id.ui_hgsodo_distance2);
        distance3 = findViewById(R.id.ui_hgsodo_distance3);
        distance1Uom = findViewById(R.id.ui_hgsodo_distance1_uom);
        distance2Uom = findViewById(R.id.ui_hgsodo_distance2_uom);
        distance3Uom = findViewById(R.id.ui_hgsodo_distance3_uom);
    }

    /**
     * Blanks every row so that a bind which stops early does not leave rows from an earlier bind
     * on screen; bindGoals relies on this to return at any point afterwards.
     */
    private void clearViews() {
        icon1.setImageDrawable(null);
        icon2.setImageDrawable(null);
        icon3.setImageDrawable(null);

        count1.setText(null);
        count2.setText(null);
        count3.setText(null);
        count1Desc.setText(null);
        count2Desc.setText(null);
        count3Desc.setText(null);

        distance1.setText(null);
        distance2.setText(null);
        distance3.setText(null);
        distance1Uom.setText(null);
        distance2Uom.setText(null);
        distance3Uom.setText(null);
    }

    /**
     * Fills rows in order and returns at the first null or zero-count entry, leaving that row and
     * all later rows blank. For example counts of 2, 0 and 5 fill only row 1, even though the
     * third entry has items. An element is read only after the previous row was filled, so a list
     * shorter than the rows it reaches throws IndexOutOfBoundsException.
     */
    public void bindGoals(@NonNull List<WeeklyTotals> weeklyValues) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        clearViews();

        WeeklyTotals weeklyTotal = weeklyValues.get(0);
        if (weeklyTotal == null) {
            return;
        }

        long itemCount = weeklyTotal.getCount();
        if (itemCount == 0) {
            return;
        }
        icon1.setImageResource(weeklyTotal.getIconResId());
        // The count is formatted with %d under the LocaleUtils default locale, so its digits
        // follow that locale.
        count1.setText(String.format(LocaleUtils.getDefaultLocale(), "%d", itemCount));
        count1Desc.setText(weeklyTotal.getTitle(context));
        // The pair's first element goes to the value field and its second to the unit label beside
        // it.
        Pair<String, String> uomPair = weeklyTotal.getValueText(context);
        distance1.setText(uomPair.first);
        distance1Uom.setText(uomPair.second);

        weeklyTotal = weeklyValues.get(1);
        if (weeklyTotal == null) {
            return;
        }

        itemCount = weeklyTotal.getCount();
        if (itemCount == 0) {
            return;
        }
        icon2.setImageResource(weeklyTotal.getIconResId());
        count2.setText(String.format(LocaleUtils.getDefaultLocale(), "%d", itemCount));
        count2Desc.setText(weeklyTotal.getTitle(context));
        uomPair = weeklyTotal.getValueText(context);
        distance2.setText(uomPair.first);
        distance2Uom.setText(uomPair.second);

        weeklyTotal = weeklyValues.get(2);
        if (weeklyTotal == null) {
            return;
        }

        itemCount = weeklyTotal.getCount();
        if (itemCount == 0) {
            return;
        }
        icon3.setImageResource(weeklyTotal.getIconResId());
        count3.setText(String.format(LocaleUtils.getDefaultLocale(), "%d", itemCount));
        count3Desc.setText(weeklyTotal.getTitle(context));
        uomPair = weeklyTotal.getValueText(context);
        distance3.setText(uomPair.first);
        distance3Uom.setText(uomPair.second);
    }
}
