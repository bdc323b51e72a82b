/*
 * Inflates a fixed empty-state layout into this LinearLayout and lets callers set only its title
 * text.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

/**
 * Displays goal summary with no data.
 */
public class GoalSummaryEmptyView extends LinearLayout {

    private @Nullable TextView title;

    public GoalSummaryEmptyView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public GoalSummaryEmptyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public GoalSummaryEmptyView(@NonNull Context context,
                                   @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Called from every constructor; because it is protected, a subclass override also runs during
     * construction, before that subclass's own field initializers.
     */
    protected void initViews(@NonNull Context context) {

        LayoutInflater.from(context).inflate(R.layout.ui_history_goal_summary_empty, this, true);

        title = findViewById(R.id.ui_hgse_title);
    }

    /**
     * Writes straight into the title view, so initViews must have found it in the inflated layout.
     */
    public void setTitle(@NonNull String title) {
        this.title.setText(title);
    }
}
