/*
 * A vertical LinearLayout used as an accordion row. Child 0 is the header, and children from index
 * 1 onward are set to VISIBLE or GONE to match the expanded flag. A click anywhere on the view
 * flips the flag through expand or collapse. Only expansion by click calls the listener; expand
 * and collapse called from code stay silent.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A row whose first child is always shown and whose other children are shown only while it is
 * expanded. A tap toggles it; expanding by a tap tells the listener.
 */
public class UIItemCollapsibleView extends LinearLayout {

    public interface UIItemCollapsibleViewListener {
        void onExpanded(@NonNull UIItemCollapsibleView uiItemCollapsibleView);
    }

    @Nullable
    private UIItemCollapsibleViewListener listener;

    /**
     * Starts false, so inflated rows start collapsed. expand and collapse keep this flag in step
     * with the children's visibility.
     */
    private boolean expanded;

    public UIItemCollapsibleView(@NonNull Context context) {
        this(context, null);
    }

    public UIItemCollapsibleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                    if (listener != null) {
                        listener.onExpanded(UIItemCollapsibleView.this);
                    }
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Applies the starting state once inflation has added the children. Children added later
        // with addView are not hidden until the next expand or collapse.
        showDetails(expanded);
    }

    public void setUIItemCollapsibleViewListener(@Nullable UIItemCollapsibleViewListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expanded = true;
        showDetails(true);
    }

    public void collapse() {
        expanded = false;
        showDetails(false);
    }

    private void showDetails(boolean show) {
        // Starts at index 1 so the header stays visible. With one child or none, nothing changes.
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(show ? VISIBLE : GONE);
        }
    }
}
