/*
 * Row for one segment with a title, an icon, an actual time, and optional PR, KOM or QOM and goal
 * times, each shown with a text prefix, plus an action icon whose visibility can be switched. Each
 * optional time setter makes its view visible before it writes the prefixed text.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

public class SegmentItem extends UIItemView {

    private @Nullable TextView titleView;
    private @Nullable TextView actualTimeView;
    private @Nullable TextView prTimeView;
    private @Nullable TextView komTimeView;
    private @Nullable TextView goalTimeView;

    private @Nullable ImageView iconView;
    private @Nullable ImageView actionIconView;


    public SegmentItem(@NonNull Context context) {
        super(context);

        initView(context, null, 0);
    }

    public SegmentItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs, 0);
    }

    public SegmentItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context, attrs, defStyleAttr);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater inflator = LayoutInflater.from(context);
        inflator.inflate(R.layout.uiitem_segment, this, true);

        titleView = findViewById(R.id.uii_sgmnt_title);
        actualTimeView = findViewById(R.id.uii_sgmnt_actual_time);
        prTimeView = findViewById(R.id.uii_sgmnt_pr_time);
        komTimeView = findViewById(R.id.uii_sgmnt_kom_time);
        goalTimeView = findViewById(R.id.uii_sgmnt_goal_time);
        iconView = findViewById(R.id.uii_sgmnt_icon);
        actionIconView = findViewById(R.id.uii_sgmnt_action);
    }


    /**
     * Getting the icon also makes it visible, so any use of the icon through this getter shows it.
     */
    @Override
    protected @Nullable ImageView getIconImageView() {
        iconView.setVisibility(VISIBLE);
        return iconView;
    }

    @Override
    protected @Nullable TextView getTitleTextView() {
        return titleView;
    }

    public void setKomQomTime(@NonNull String komTime, int type) {
        komTimeView.setVisibility(VISIBLE);
        String title;
        // type 1 selects the QOM label and any other value selects KOM; for example, type 1 with
        // "4:12" shows "QOM 4:12".
        if (type == 1){
            title = "QOM ";
        } else {
            title = "KOM ";
        }

        updateText(komTimeView, title + komTime, false);
    }

    public void setActionIconVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the icon's space, so the row does not shift when the
        // icon is toggled.
        actionIconView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setActualTime(@NonNull String actualTime) {
        updateText(actualTimeView, actualTime, false);
    }

    public void setGoalTime(@NonNull String goalTime) {
        goalTimeView.setVisibility(VISIBLE);
        // Adds a prefix, so "12:30" is displayed as "GOAL 12:30".
        updateText(goalTimeView, "GOAL " + goalTime, false);
    }

    public void setPrTime(@NonNull String prTime) {
        prTimeView.setVisibility(VISIBLE);;
        // Adds a prefix, so "3:05" is displayed as "PR 3:05".
        updateText(prTimeView, "PR " + prTime, false);
    }
}
