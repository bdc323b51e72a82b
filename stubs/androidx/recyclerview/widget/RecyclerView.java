// Stand-in for androidx.recyclerview.widget.RecyclerView (not served here): a scrolling list with one view holder per item.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling list that shows each of its adapter's items through a view holder of its own, laid out by its
 * LinearLayoutManager (in a row, a column or a grid), with item decorations, scroll listeners and rebinding when
 * the adapter notifies a change.
 */
public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;

    public static final int HORIZONTAL = 0;

    public static final int VERTICAL = 1;

    public static final int SCROLL_STATE_IDLE = 0;

    public static final int SCROLL_STATE_DRAGGING = 1;

    public static final int SCROLL_STATE_SETTLING = 2;

    public abstract static class ViewHolder {

        public final View itemView;

        int position = NO_POSITION;

        int viewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            // After notifyDataSetChanged this still gives the old position until the next layout,
            // where the library gives NO_POSITION for a holder whose data is no longer valid.
            return position;
        }

        public final int getItemViewType() {
            return viewType;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public void onViewRecycled(VH holder) {
        }

        /**
         * None of these notify calls checks when it comes, where the library throws
         * IllegalStateException for one made while it computes a layout or scrolls; changes also
         * show at once here, with no item animation, unlike the library's default animator.
         */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.markDataSetChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            if (recyclerView != null) {
                recyclerView.itemsChanged(positionStart, itemCount);
            }
        }

        public final void notifyItemRemoved(int position) {
            notifyItemRangeRemoved(position, 1);
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            if (recyclerView != null) {
                recyclerView.itemsRemoved(positionStart, itemCount);
            }
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            if (recyclerView != null) {
                recyclerView.itemMoved(fromPosition, toPosition);
            }
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;

        public boolean canScrollHorizontally() {
            return false;
        }

        public boolean canScrollVertically() {
            return false;
        }

        /** Scrolls so that the item at position is the first one shown. */
        public void scrollToPosition(int position) {
            if (recyclerView != null) {
                recyclerView.scrollToPositionInternal(position);
            }
        }

        int orientation() {
            return VERTICAL;
        }

        int spanCount() {
            return 1;
        }
    }

    public static class LayoutParams extends MarginLayoutParams {

        ViewHolder holder;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }
    }

    public static class State {
    }

    public abstract static class ItemDecoration {

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public abstract static class OnScrollListener {

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public abstract static class OnFlingListener {
        public abstract boolean onFling(int velocityX, int velocityY);
    }

    /** What ItemTouchHelper hooks into the touch stream with. */
    interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);
    }

    private final State state = new State();

    /**
     * One bound holder for every adapter item, each a child at the index of its position, so child
     * index and adapter position agree; the library keeps views only for items on or near the
     * screen.
     */
    private final List<ViewHolder> holders = new ArrayList<>();

    /**
     * No limit per view type here, where the library's pool keeps five scrap holders per type by
     * default.
     */
    private final SparseArray<List<ViewHolder>> pool = new SparseArray<>();

    private final List<ItemDecoration> decorations = new ArrayList<>();

    private final List<OnScrollListener> scrollListeners = new ArrayList<>();

    private final List<OnItemTouchListener> touchListeners = new ArrayList<>();

    private OnItemTouchListener activeTouchListener;

    private OnFlingListener onFlingListener;

    private Adapter adapter;

    private LayoutManager layout;

    /** How far the content is scrolled along the layout's direction, in pixels. */
    private int scrollPos;

    /** The length of all the content along the layout's direction, in pixels. */
    private int contentLength;

    private int pendingScrollPosition = NO_POSITION;

    private boolean dataSetChanged;

    private boolean inLayout;

    private int scrollState = SCROLL_STATE_IDLE;

    private final int touchSlop;

    private float lastX;

    private float lastY;

    private float downX;

    private float downY;

    private VelocityTracker velocityTracker;

    private final Rect tmpRect = new Rect();

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    /** A hint that saves a real RecyclerView work; this one lays every item out on each pass anyway. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (layout != null) {
            layout.recyclerView = null;
        }
        layout = layoutManager;
        if (layout != null) {
            layout.recyclerView = this;
        }
        scrollPos = 0;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        recycleAll();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        scrollPos = 0;
        markDataSetChanged();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
        invalidate();
    }

    public int getItemDecorationCount() {
        return decorations.size();
    }

    public ItemDecoration getItemDecorationAt(int index) {
        return decorations.get(index);
    }

    public void removeItemDecorationAt(int index) {
        decorations.remove(index);
        requestLayout();
        invalidate();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void setOnFlingListener(OnFlingListener listener) {
        onFlingListener = listener;
    }

    /**
     * Package-private here, so only classes of this package can add a listener; in the library
     * this method and the interface are public, and the interface also has
     * onRequestDisallowInterceptTouchEvent.
     */
    void addOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.add(listener);
    }

    public ViewHolder getChildViewHolder(View child) {
        // No check that child belongs to this view, where the library throws
        // IllegalArgumentException for a view that isn't a direct child; a view whose params are
        // of another kind gives null.
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof LayoutParams ? ((LayoutParams) lp).holder : null;
    }

    ViewHolder holderAt(int position) {
        return position >= 0 && position < holders.size() ? holders.get(position) : null;
    }

    // ---- holders

    private ViewHolder obtainHolder(int viewType) {
        List<ViewHolder> scrap = pool.get(viewType);
        if (scrap != null && !scrap.isEmpty()) {
            return scrap.remove(scrap.size() - 1);
        }
        ViewHolder holder = adapter.onCreateViewHolder(this, viewType);
        holder.viewType = viewType;
        return holder;
    }

    @SuppressWarnings("unchecked")
    private void recycle(ViewHolder holder) {
        if (inLayout) {
            removeViewInLayout(holder.itemView);
        } else {
            removeView(holder.itemView);
        }
        holder.position = NO_POSITION;
        if (adapter != null) {
            adapter.onViewRecycled(holder);
        }
        List<ViewHolder> scrap = pool.get(holder.viewType);
        if (scrap == null) {
            scrap = new ArrayList<>();
            pool.put(holder.viewType, scrap);
        }
        scrap.add(holder);
    }

    private void recycleAll() {
        for (ViewHolder holder : holders) {
            recycle(holder);
        }
        holders.clear();
        pool.clear();
    }

    /** Gives position a holder of its view type, bound to it, at index position among the children. */
    @SuppressWarnings("unchecked")
    private ViewHolder bindNew(int position) {
        ViewHolder holder = obtainHolder(adapter.getItemViewType(position));
        holder.position = position;
        LayoutParams rlp = bind(holder, position);
        if (inLayout) {
            addViewInLayout(holder.itemView, position, rlp);
        } else {
            addView(holder.itemView, position, rlp);
        }
        return holder;
    }

    /** Binds holder to position; params that the adapter set of another kind become this view's own, as on a real RecyclerView. */
    @SuppressWarnings("unchecked")
    private LayoutParams bind(ViewHolder holder, int position) {
        adapter.onBindViewHolder(holder, position);
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        LayoutParams rlp;
        if (lp instanceof LayoutParams) {
            rlp = (LayoutParams) lp;
        } else if (lp instanceof MarginLayoutParams) {
            rlp = new LayoutParams((MarginLayoutParams) lp);
        } else if (lp != null) {
            rlp = new LayoutParams(lp);
        } else {
            rlp = layout != null && layout.orientation() == HORIZONTAL
                    ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
                    : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        rlp.holder = holder;
        if (holder.itemView.getParent() == this && lp != rlp) {
            holder.itemView.setLayoutParams(rlp);
        }
        return rlp;
    }

    private void renumber() {
        for (int i = 0; i < holders.size(); i++) {
            holders.get(i).position = i;
        }
        if (!inLayout) {
            requestLayout();
            invalidate();
        }
    }

    /** All items are bound again at the next layout, as the adapter's data may be in the middle of a change. */
    void markDataSetChanged() {
        dataSetChanged = true;
        requestLayout();
        invalidate();
    }

    /** Every item is bound again; holders go back to the pool and are reused for items of their view type. */
    @SuppressWarnings("unchecked")
    private void rebindAll() {
        List<ViewHolder> old = new ArrayList<>(holders);
        holders.clear();
        for (ViewHolder holder : old) {
            recycle(holder);
        }
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            holders.add(bindNew(i));
        }
        renumber();
    }

    @SuppressWarnings("unchecked")
    void itemsChanged(int start, int count) {
        if (dataSetChanged) {
            return;
        }
        for (int i = start; i < start + count && i < holders.size(); i++) {
            ViewHolder holder = holders.get(i);
            if (adapter.getItemViewType(i) == holder.viewType) {
                bind(holder, i);
            } else {
                recycle(holder);
                holders.set(i, bindNew(i));
            }
        }
        renumber();
    }

    void itemsRemoved(int start, int count) {
        if (dataSetChanged) {
            return;
        }
        for (int i = 0; i < count && start < holders.size(); i++) {
            recycle(holders.remove(start));
        }
        renumber();
    }

    void itemMoved(int from, int to) {
        if (dataSetChanged || from == to || from < 0 || to < 0 || from >= holders.size() || to >= holders.size()) {
            return;
        }
        ViewHolder holder = holders.remove(from);
        holders.add(to, holder);
        detachViewFromParent(holder.itemView);
        attachViewToParent(holder.itemView, to, holder.itemView.getLayoutParams());
        renumber();
    }

    // ---- layout

    private boolean horizontal() {
        return layout != null && layout.orientation() == HORIZONTAL;
    }

    private int spans() {
        return layout == null ? 1 : Math.max(1, layout.spanCount());
    }

    private void decorOffsets(View child, Rect out) {
        out.setEmpty();
        Rect r = new Rect();
        for (ItemDecoration decoration : decorations) {
            r.setEmpty();
            decoration.getItemOffsets(r, child, this, state);
            out.left += r.left;
            out.top += r.top;
            out.right += r.right;
            out.bottom += r.bottom;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (dataSetChanged) {
            dataSetChanged = false;
            inLayout = true;
            rebindAll();
            inLayout = false;
        }
        boolean horizontal = horizontal();
        int spans = spans();
        int widthMode = MeasureSpec.getMode(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        int crossSize = horizontal ? height - getPaddingTop() - getPaddingBottom() : width - getPaddingLeft() - getPaddingRight();
        int mainSize = horizontal ? width - getPaddingLeft() - getPaddingRight() : height - getPaddingTop() - getPaddingBottom();
        int crossMode = horizontal ? heightMode : widthMode;
        int mainMode = horizontal ? widthMode : heightMode;
        int cell = spans > 1 ? crossSize / spans : crossSize;
        int total = 0;
        int maxCross = 0;
        int rowLength = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            decorOffsets(child, tmpRect);
            int crossUsed = horizontal ? tmpRect.top + tmpRect.bottom + lp.topMargin + lp.bottomMargin
                    : tmpRect.left + tmpRect.right + lp.leftMargin + lp.rightMargin;
            int mainUsed = horizontal ? tmpRect.left + tmpRect.right + lp.leftMargin + lp.rightMargin
                    : tmpRect.top + tmpRect.bottom + lp.topMargin + lp.bottomMargin;
            int crossSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(Math.max(0, cell),
                    crossMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY),
                    crossUsed, horizontal ? lp.height : lp.width);
            int mainDim = horizontal ? lp.width : lp.height;
            int mainSpec;
            if (mainDim >= 0) {
                mainSpec = MeasureSpec.makeMeasureSpec(mainDim, MeasureSpec.EXACTLY);
            } else if (mainDim == LayoutParams.MATCH_PARENT && mainMode != MeasureSpec.UNSPECIFIED) {
                mainSpec = MeasureSpec.makeMeasureSpec(Math.max(0, mainSize - mainUsed), MeasureSpec.EXACTLY);
            } else {
                mainSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            if (horizontal) {
                child.measure(mainSpec, crossSpec);
            } else {
                child.measure(crossSpec, mainSpec);
            }
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childMain = (horizontal ? child.getMeasuredWidth() : child.getMeasuredHeight()) + mainUsed;
            int childCross = (horizontal ? child.getMeasuredHeight() : child.getMeasuredWidth()) + crossUsed;
            maxCross = Math.max(maxCross, childCross);
            rowLength = Math.max(rowLength, childMain);
            if (i % spans == spans - 1 || i == getChildCount() - 1) {
                total += rowLength;
                rowLength = 0;
            }
        }
        contentLength = total;
        int padMain = horizontal ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int padCross = horizontal ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int measuredMain = resolveSize(total + padMain, horizontal ? widthSpec : heightSpec);
        int measuredCross = resolveSize((spans > 1 ? maxCross * spans : maxCross) + padCross, horizontal ? heightSpec : widthSpec);
        if (horizontal) {
            setMeasuredDimension(measuredMain, measuredCross);
        } else {
            setMeasuredDimension(measuredCross, measuredMain);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean horizontal = horizontal();
        int spans = spans();
        int crossSize = horizontal ? getHeight() - getPaddingTop() - getPaddingBottom() : getWidth() - getPaddingLeft() - getPaddingRight();
        int cell = spans > 1 ? crossSize / spans : crossSize;
        if (pendingScrollPosition != NO_POSITION) {
            scrollPos = startOf(pendingScrollPosition);
            pendingScrollPosition = NO_POSITION;
        }
        scrollPos = clampScroll(scrollPos);
        int main = -scrollPos;
        int rowLength = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            decorOffsets(child, tmpRect);
            int column = i % spans;
            int left;
            int top;
            if (horizontal) {
                left = getPaddingLeft() + main + tmpRect.left + lp.leftMargin;
                top = getPaddingTop() + column * cell + tmpRect.top + lp.topMargin;
            } else {
                left = getPaddingLeft() + column * cell + tmpRect.left + lp.leftMargin;
                top = getPaddingTop() + main + tmpRect.top + lp.topMargin;
            }
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            int childMain = horizontal
                    ? child.getMeasuredWidth() + tmpRect.left + tmpRect.right + lp.leftMargin + lp.rightMargin
                    : child.getMeasuredHeight() + tmpRect.top + tmpRect.bottom + lp.topMargin + lp.bottomMargin;
            rowLength = Math.max(rowLength, childMain);
            if (column == spans - 1 || i == getChildCount() - 1) {
                main += rowLength;
                rowLength = 0;
            }
        }
    }

    /** Where the item at position starts along the layout's direction, counted from the content's start. */
    private int startOf(int position) {
        int spans = spans();
        int start = 0;
        int rowLength = 0;
        for (int i = 0; i < getChildCount() && i < position - position % spans; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            decorOffsets(child, tmpRect);
            int childMain = horizontal()
                    ? child.getMeasuredWidth() + tmpRect.left + tmpRect.right + lp.leftMargin + lp.rightMargin
                    : child.getMeasuredHeight() + tmpRect.top + tmpRect.bottom + lp.topMargin + lp.bottomMargin;
            rowLength = Math.max(rowLength, childMain);
            if (i % spans == spans - 1) {
                start += rowLength;
                rowLength = 0;
            }
        }
        return start;
    }

    private int viewportLength() {
        return horizontal() ? getWidth() - getPaddingLeft() - getPaddingRight() : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int clampScroll(int pos) {
        return Math.max(0, Math.min(pos, contentLength - viewportLength()));
    }

    void scrollToPositionInternal(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    /** Scrolls the content by delta pixels along the layout's direction, as far as it goes. */
    void scrollContentBy(int delta) {
        int target = clampScroll(scrollPos + delta);
        int moved = target - scrollPos;
        if (moved == 0) {
            return;
        }
        scrollPos = target;
        boolean horizontal = horizontal();
        for (int i = 0; i < getChildCount(); i++) {
            if (horizontal) {
                getChildAt(i).offsetLeftAndRight(-moved);
            } else {
                getChildAt(i).offsetTopAndBottom(-moved);
            }
        }
        invalidate();
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrolled(this, horizontal ? moved : 0, horizontal ? 0 : moved);
        }
    }

    void setScrollState(int newState) {
        if (newState == scrollState) {
            return;
        }
        scrollState = newState;
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrollStateChanged(this, newState);
        }
    }

    /** The first item that shows at least in part; NO_POSITION when none does. */
    int firstVisiblePosition() {
        boolean horizontal = horizontal();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int end = horizontal ? child.getRight() : child.getBottom();
            int start = horizontal ? child.getLeft() : child.getTop();
            int viewEnd = horizontal ? getWidth() : getHeight();
            if (end > 0 && start < viewEnd) {
                return i;
            }
        }
        return NO_POSITION;
    }

    // ---- drawing

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(c, this, state);
        }
    }

    @Override
    protected void dispatchDraw(Canvas c) {
        super.dispatchDraw(c);
        for (ItemDecoration decoration : decorations) {
            decoration.onDrawOver(c, this, state);
        }
    }

    // ---- touch

    /** Keeps the parents from taking over a gesture that this view has begun. */
    void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }


    private boolean canScroll() {
        return layout != null && (horizontal() ? layout.canScrollHorizontally() : layout.canScrollVertically());
    }

    /** An item touch listener that takes the gesture gets the rest of it; true while one has it. */
    private boolean dispatchToItemTouchListeners(MotionEvent e) {
        int action = e.getActionMasked();
        if (activeTouchListener != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                activeTouchListener = null;
            } else {
                activeTouchListener.onTouchEvent(this, e);
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    activeTouchListener = null;
                }
                return true;
            }
        }
        for (OnItemTouchListener listener : touchListeners) {
            if (listener.onInterceptTouchEvent(this, e)) {
                activeTouchListener = listener;
                return true;
            }
        }
        return false;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (dispatchToItemTouchListeners(e)) {
            return true;
        }
        int action = e.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                if (scrollState == SCROLL_STATE_SETTLING) {
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float d = horizontal() ? e.getX() - downX : e.getY() - downY;
                if (canScroll() && Math.abs(d) > touchSlop) {
                    lastX = e.getX();
                    lastY = e.getY();
                    disallowParentIntercept();
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
        }
        return scrollState == SCROLL_STATE_DRAGGING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (dispatchToItemTouchListeners(e)) {
            return true;
        }
        if (!canScroll()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(e);
        boolean horizontal = horizontal();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (scrollState != SCROLL_STATE_DRAGGING
                        && Math.abs(horizontal ? e.getX() - downX : e.getY() - downY) > touchSlop) {
                    disallowParentIntercept();
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                if (scrollState == SCROLL_STATE_DRAGGING) {
                    scrollContentBy((int) (horizontal ? lastX - e.getX() : lastY - e.getY()));
                }
                lastX = e.getX();
                lastY = e.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                int vx = (int) -velocityTracker.getXVelocity();
                int vy = (int) -velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (scrollState == SCROLL_STATE_DRAGGING) {
                    if (onFlingListener != null && onFlingListener.onFling(horizontal ? vx : 0, horizontal ? 0 : vy)) {
                        return true;
                    }
                    // Without a fling listener that takes it, scrolling stops where the finger
                    // left; the library would go on flinging in the settling state when the
                    // velocity passes its minimum fling velocity.
                    setScrollState(SCROLL_STATE_IDLE);
                }
                break;
        }
        return true;
    }
}
