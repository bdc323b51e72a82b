/*
 * Draws a divider drawable across a RecyclerView: optionally one at the very top, and one beneath
 * each laid-out child up to a count-based limit. The item count, the top and last flags and the
 * draw pass live in fields that the setters change, and each draw reads them afresh. drawOver
 * decides whether drawing happens beneath the items (onDraw) or above them (onDrawOver), and
 * exactly one of the two passes draws.
 */
package com.ralrevio.support.managers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends DividerItemDecoration {
    
    // N - 1  items 0 .. N-2 inclusive
    //              -1     => 0
    //              N-2    => N-1
    // N      item  N-1
    //               N-1    => N
    
    @NonNull private Drawable divider;
    
    private boolean showTop;
    
    private int itemCount;
    
    private boolean includeLast;
    
    /**
     * False draws under the item views, true draws on top of them.
     */
    private boolean drawOver = false;
    
    public DividerDecoration(@NonNull Context context,
                             int orientation,
                             @NonNull Drawable divider,
                             int itemCount,
                             boolean showTop,
                             boolean includeLast) {
        super(context, orientation);
        this.divider = divider;
        this.showTop = showTop;
        this.includeLast = includeLast;
        this.itemCount = itemCount;
    }
    
    /**
     * Each divider spans the parent's width minus its left and right padding and has the
     * drawable's intrinsic height; each one sits directly under a child's bottom margin.
     */
    private void drawDividers(@NonNull Canvas c, @NonNull RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        
        // The top divider is placed at y=0 of the RecyclerView, not below its top padding.
        if (showTop) {
            // 0 => 0
            divider.setBounds(left, 0, right, divider.getIntrinsicHeight());
            divider.draw(c);
        }
        // 0..N-2 => 0..N-1
        final int max = includeLast ? itemCount - 1 : itemCount - 2;
        
        // Example: itemCount 4 with includeLast false gives max 2, so dividers go under children
        // 0, 1 and 2. With includeLast true, max is 3 and the last child gets one too. A count of
        // 0 makes max negative and skips the loop.
        for (int i = 0; i <= max; ++i) {
            // The index is that of attached child views, not adapter positions. The loop stops at
            // the first missing child, so fewer views on screen than itemCount just means fewer
            // dividers.
            final View child = parent.getChildAt(i);
            if (child == null) {
                break;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
    
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }
    
    public void setDrawOver(boolean drawOver) {
        this.drawOver = drawOver;
    }
    
    public void setIncludeLast(boolean includeLast) {
        this.includeLast = includeLast;
    }
    
    public void setShowTop(boolean showTop) {
        this.showTop = showTop;
    }


    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (drawOver)
            return;

        drawDividers(c, parent);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, RecyclerView parent, @NonNull RecyclerView.State state) {
        if (!drawOver)
            return;

        drawDividers(c, parent);
    }
}
