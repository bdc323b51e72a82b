// Stand-in for androidx.viewpager.widget.ViewPager (not served here): shows one page at a time and switches when asked or swiped.
package androidx.viewpager.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its adapter's current page, keeps the pages next to it ready, switches when asked or swiped, and tells its
 * listeners.
 */
public class ViewPager extends ViewGroup {

    public static final int SCROLL_STATE_IDLE = 0;

    public static final int SCROLL_STATE_DRAGGING = 1;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private static final class ItemInfo {
        Object object;
        int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final List<ItemInfo> items = new ArrayList<>();

    private final List<OnPageChangeListener> listeners = new ArrayList<>();

    private OnPageChangeListener singleListener;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    private PagerAdapter adapter;

    private int curItem;

    private int offscreenLimit = 1;

    private boolean firstLayout = true;

    private boolean inLayout;

    private final int touchSlop;

    private float downX;

    private float downY;

    private int downScrollX;

    private boolean dragging;

    private VelocityTracker velocityTracker;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            adapter.startUpdate(this);
            for (ItemInfo ii : items) {
                adapter.destroyItem(this, ii.position, ii.object);
            }
            adapter.finishUpdate(this);
            items.clear();
            scrollTo(0, 0);
        }
        adapter = newAdapter;
        curItem = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populateWhenLaidOut();
        }
        requestLayout();
    }

    /** Before the first layout the pages are made in onMeasure, not in the middle of the caller's work. */
    private void populateWhenLaidOut() {
        if (firstLayout) {
            requestLayout();
        } else {
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return curItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /** Moves to item at once; smoothScroll only tells how a real pager would get there. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != curItem;
        curItem = item;
        populateWhenLaidOut();
        scrollTo(item * pageWidth(), 0);
        if (changed) {
            for (OnPageChangeListener l : allListeners()) {
                l.onPageSelected(item);
            }
        }
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenLimit = Math.max(1, limit);
        populateWhenLaidOut();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        singleListener = listener;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void clearOnPageChangeListeners() {
        listeners.clear();
    }

    /**
     * The library calls the listener passed to setOnPageChangeListener before the added listeners,
     * but this list calls the added ones first and that single listener last.
     */
    private List<OnPageChangeListener> allListeners() {
        List<OnPageChangeListener> all = new ArrayList<>(listeners);
        if (singleListener != null) {
            all.add(singleListener);
        }
        return all;
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    /** Keeps the pages from curItem - limit to curItem + limit made, and no others. */
    private void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        if (count > 0) {
            curItem = Math.max(0, Math.min(curItem, count - 1));
        }
        int first = Math.max(0, curItem - offscreenLimit);
        int last = Math.min(count - 1, curItem + offscreenLimit);
        adapter.startUpdate(this);
        for (int i = items.size() - 1; i >= 0; i--) {
            ItemInfo ii = items.get(i);
            if (ii.position < first || ii.position > last) {
                items.remove(i);
                adapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = first; pos <= last; pos++) {
            if (infoForPosition(pos) == null) {
                items.add(new ItemInfo(adapter.instantiateItem(this, pos), pos));
            }
        }
        ItemInfo current = infoForPosition(curItem);
        if (current != null) {
            adapter.setPrimaryItem(this, curItem, current.object);
        }
        adapter.finishUpdate(this);
    }

    /** Pages made while measuring join without asking for another layout. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (inLayout) {
            addViewInLayout(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public void removeView(View view) {
        if (inLayout) {
            removeViewInLayout(view);
        } else {
            super.removeView(view);
        }
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : items) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : items) {
            if (adapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    /** The adapter changed: pages it no longer has are dropped, moved ones take their new place. */
    private void dataSetChanged() {
        boolean started = false;
        int newCurItem = curItem;
        for (int i = items.size() - 1; i >= 0; i--) {
            ItemInfo ii = items.get(i);
            int newPos = adapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_UNCHANGED) {
                continue;
            }
            if (newPos == PagerAdapter.POSITION_NONE) {
                if (!started) {
                    adapter.startUpdate(this);
                    started = true;
                }
                items.remove(i);
                adapter.destroyItem(this, ii.position, ii.object);
            } else {
                if (ii.position == curItem) {
                    newCurItem = newPos;
                }
                ii.position = newPos;
            }
        }
        if (started) {
            adapter.finishUpdate(this);
        }
        // When a data change moves the current page, the library reports the new position through
        // onPageSelected, while this stub only updates curItem and tells no listener.
        curItem = newCurItem;
        populateWhenLaidOut();
        scrollTo(curItem * pageWidth(), 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        inLayout = true;
        populate();
        inLayout = false;
        int childWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidth, childHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            ItemInfo ii = adapter == null ? null : infoForChild(child);
            int left = getPaddingLeft() + (ii == null ? 0 : ii.position * width);
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        if (!dragging) {
            scrollTo(curItem * width, 0);
        }
        if (firstLayout && adapter != null && adapter.getCount() > 0) {
            firstLayout = false;
            pageScrolled(getScrollX());
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        pageScrolled(l);
    }

    private void pageScrolled(int scrollX) {
        int width = pageWidth();
        if (width <= 0) {
            return;
        }
        int position = scrollX / width;
        int offsetPixels = scrollX - position * width;
        for (OnPageChangeListener listener : allListeners()) {
            listener.onPageScrolled(position, offsetPixels / (float) width, offsetPixels);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downScrollX = getScrollX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // The library does not take the gesture when a child under the finger can still
                // scroll horizontally in that direction, but this check ignores children.
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    startDrag();
                }
                break;
        }
        return dragging;
    }

    /** Keeps the parents from taking over a gesture that this view has begun. */
    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void startDrag() {
        dragging = true;
        disallowParentIntercept();
        for (OnPageChangeListener l : allListeners()) {
            l.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        int width = pageWidth();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downScrollX = getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag();
                }
                if (dragging) {
                    int max = (adapter.getCount() - 1) * width;
                    int x = (int) (downScrollX - (ev.getX() - downX));
                    scrollTo(Math.max(0, Math.min(max, x)), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            // On a cancel the library returns to curItem without choosing a new page, but here a
            // cancel picks a target just as a lift does.
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    float fling = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
                    int target = curItem;
                    float moved = getScrollX() - curItem * width;
                    // The library also requires a minimum drag distance before a fast swipe
                    // counts, and it chooses the target from where the drag stopped, so one drag
                    // can cross several pages; here the target is never more than one page from
                    // curItem.
                    if (velocity < -fling || moved > width / 2f) {
                        target = curItem + 1;
                    } else if (velocity > fling || moved < -width / 2f) {
                        target = curItem - 1;
                    }
                    dragging = false;
                    setCurrentItem(target, true);
                    // The library reports a settling state while it animates to the chosen page
                    // and reports idle only after that, but here idle follows right after the
                    // jump.
                    for (OnPageChangeListener l : allListeners()) {
                        l.onPageScrollStateChanged(SCROLL_STATE_IDLE);
                    }
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }
}
