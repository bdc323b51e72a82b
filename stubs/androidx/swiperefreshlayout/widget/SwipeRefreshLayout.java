// Stand-in for androidx.swiperefreshlayout.widget.SwipeRefreshLayout (not served here): pull-down-to-refresh frame with a spinner.
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A frame around a scrolling view; pulling down far enough while that view is at its top starts a refresh, and a
 * spinner shows at the top while refreshing.
 */
public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;

    private ProgressBar spinner;

    private boolean refreshing;

    private final int touchSlop;

    private final int pullDistance;

    private float downY;

    private boolean pulling;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = Math.round(64 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing && spinner == null) {
            spinner = new ProgressBar(getContext());
            spinner.setIndeterminate(true);
            addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        if (spinner != null) {
            spinner.setVisibility(refreshing ? VISIBLE : GONE);
            spinner.bringToFront();
        }
    }

    /**
     * Any child other than the spinner that can still scroll up blocks the pull here, whereas the
     * library checks only its one target child, or a callback if one is set.
     */
    private boolean contentCanScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != spinner && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || contentCanScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - downY > touchSlop) {
                    pulling = true;
                }
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (pulling && ev.getY() - downY > pullDistance) {
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                pulling = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                return true;
            default:
                // Nothing moves or shows while the finger pulls in this stub; the library drags
                // its progress circle down with the finger before any refresh starts.
                if (ev.getY() - downY > touchSlop) {
                    pulling = true;
                }
                return true;
        }
    }
}
