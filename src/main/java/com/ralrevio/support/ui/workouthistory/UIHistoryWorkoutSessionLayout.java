/*
 * Stacks one MultisportSessionItemView per session vertically and numbers sessions as they are
 * added. addItem creates and binds each row using a running counter that only workout type 63
 * advances. clearItems removes the rows and resets the counter, so it must run before repopulating
 * or numbering continues from the old value. setItemBitmap later attaches a map image to a row by
 * position, which follows the order of the addItem calls.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.fit.session.StdPeriodDao;

/**
 * Vertical list of session rows, one MultisportSessionItemView per added session.
 */
public class UIHistoryWorkoutSessionLayout extends LinearLayout {


    public UIHistoryWorkoutSessionLayout(Context context) {
        super(context);
        init();
    }
    public UIHistoryWorkoutSessionLayout(@NonNull Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public UIHistoryWorkoutSessionLayout(@NonNull Context context, @NonNull AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Count of type-63 sessions added since the last clear; addItem advances it and clearItems
     * resets it.
     */
    private int sessionIndex;

    private void init(){
        setOrientation(VERTICAL);

        // Init Session Index
        sessionIndex = 0;
    }

    public void setItemBitmap(@NonNull Bitmap bitmap, int position) {

        // Sanity Checks
        final int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }
        // A position equal to childCount, or a negative one, passes this check, but getChildAt
        // returns null for it and the null check below catches that.
        if (position > childCount) {
            return;
        }

        // The cast holds because addItem only ever adds MultisportSessionItemView children.
        final MultisportSessionItemView sessionItem = (MultisportSessionItemView) getChildAt(position);
        if (sessionItem == null) {
            return;
        }

        // Set ImageView
        sessionItem.setMapBitmap(bitmap);

    }

    public void addItem(@NonNull Context context, @NonNull StdPeriodDao session, boolean ignoreTransitions,  boolean isValidMapBitmap) {

        final MultisportSessionItemView sessionItem = new MultisportSessionItemView(context);
        addView(sessionItem);

        // Track Session Index
        int cruxWorkoutType = session.getCruxWorkoutType();
        // Example: types 63, X, 63 bind with indices 1, 1, 2, because rows of other types reuse
        // the last index. A type-63 row always binds with ignoreTransitions false, whatever the
        // caller passed.
        if (cruxWorkoutType == 63) {
            sessionIndex += 1;
            ignoreTransitions = false;
        }

        sessionItem.bindSession(session, ignoreTransitions,  sessionIndex, isValidMapBitmap);

    }

    public void clearItems() {
        removeAllViews();

        // Clear Session Index
        sessionIndex = 0;

    }
}
