// Stand-in for androidx.recyclerview.widget.ItemTouchHelper (not served here): drags RecyclerView items to new places and swipes them away.
package androidx.recyclerview.widget;

import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets the user drag a RecyclerView's items to new places (started by startDrag or, if the callback allows, a long
 * press). The dragged item follows the finger and its callback hears each move over another item and the end of
 * the drag. If the callback allows swiping, an item moved sideways follows the finger and, let go past half its
 * width, is swiped away in that direction (the callback hears onSwiped); let go sooner, it goes back.
 */
public class ItemTouchHelper extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public static final int UP = 1;

    public static final int DOWN = 1 << 1;

    public static final int LEFT = 1 << 2;

    public static final int RIGHT = 1 << 3;

    public static final int START = LEFT << 2;

    public static final int END = RIGHT << 2;

    public static final int ACTION_STATE_IDLE = 0;

    public static final int ACTION_STATE_SWIPE = 1;

    public static final int ACTION_STATE_DRAG = 2;

    public abstract static class Callback {

        /** Flags for each action state, a byte each: idle (drag and swipe together), swipe, drag. */
        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            return (swipeFlags | dragFlags) | (swipeFlags << 8) | (dragFlags << 16);
        }

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public boolean isLongPressDragEnabled() {
            return true;
        }

        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
            return true;
        }

        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        }

        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // This only moves the view; the library's default also raises the active item's
            // elevation above its siblings while it is dragged or swiped.
            viewHolder.itemView.setTranslationX(dX);
            viewHolder.itemView.setTranslationY(dY);
        }

        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationX(0);
            viewHolder.itemView.setTranslationY(0);
        }
    }

    private final Callback callback;

    private RecyclerView recyclerView;

    private GestureDetector gestureDetector;

    private RecyclerView.ViewHolder selected;

    private int dragFlags;

    private int actionState;

    private int swipeFlags;

    private int touchSlop;

    private float initialX;

    private float initialY;

    private float dx;

    private float dy;

    private int selectedStartLeft;

    private int selectedStartTop;

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    /**
     * Unlike the library, this never takes the helper off a RecyclerView it was attached to
     * before, and a null rv fails here where the library would detach.
     */
    public void attachToRecyclerView(RecyclerView rv) {
        if (recyclerView == rv) {
            return;
        }
        recyclerView = rv;
        rv.addItemDecoration(this);
        rv.addOnItemTouchListener(this);
        touchSlop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
        gestureDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (selected != null || !callback.isLongPressDragEnabled()) {
                    return;
                }
                View child = childUnder(e.getX(), e.getY());
                RecyclerView.ViewHolder holder = child == null ? null : recyclerView.getChildViewHolder(child);
                if (holder != null) {
                    startDrag(holder);
                }
            }
        });
    }

    private View childUnder(float x, float y) {
        for (int i = recyclerView.getChildCount() - 1; i >= 0; i--) {
            View child = recyclerView.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    /** Starts dragging holder from the place of the current touch, if its movement flags allow dragging. */
    public void startDrag(RecyclerView.ViewHolder holder) {
        int flags = (callback.getMovementFlags(recyclerView, holder) >> 16) & 0xff;
        if (flags == 0 || holder.itemView.getParent() != recyclerView) {
            return;
        }
        dragFlags = flags;
        dx = 0;
        dy = 0;
        selected = holder;
        actionState = ACTION_STATE_DRAG;
        selectedStartLeft = holder.itemView.getLeft();
        selectedStartTop = holder.itemView.getTop();
        callback.onSelectedChanged(holder, ACTION_STATE_DRAG);
        recyclerView.disallowParentIntercept();
        recyclerView.invalidate();
    }

    /** A sideways move past the touch slop over an item that may be swiped that way starts swiping it. */
    private void checkSwipe(MotionEvent e) {
        float moveX = e.getX() - initialX;
        if (!callback.isItemViewSwipeEnabled() || Math.abs(moveX) <= touchSlop || Math.abs(moveX) <= Math.abs(e.getY() - initialY)) {
            return;
        }
        View child = childUnder(initialX, initialY);
        RecyclerView.ViewHolder holder = child == null ? null : recyclerView.getChildViewHolder(child);
        int flags = holder == null ? 0 : (callback.getMovementFlags(recyclerView, holder) >> 8) & 0xff;
        int direction = moveX < 0 ? LEFT : RIGHT;
        // START counts as LEFT and END as RIGHT whatever the layout direction, where the library
        // swaps them in right-to-left layouts.
        if ((flags & (direction | direction << 2)) == 0) {
            return;
        }
        swipeFlags = flags;
        selected = holder;
        actionState = ACTION_STATE_SWIPE;
        dx = moveX;
        dy = 0;
        selectedStartLeft = holder.itemView.getLeft();
        selectedStartTop = holder.itemView.getTop();
        callback.onSelectedChanged(holder, ACTION_STATE_SWIPE);
        recyclerView.disallowParentIntercept();
        recyclerView.invalidate();
    }

    private void endDrag() {
        RecyclerView.ViewHolder holder = selected;
        // Only the distance counts here, and the view jumps back before onSwiped, where the
        // library also swipes an item away on a fast enough fling and animates it out or back
        // first.
        boolean swiped = actionState == ACTION_STATE_SWIPE && Math.abs(dx) >= holder.itemView.getWidth() / 2f;
        selected = null;
        actionState = ACTION_STATE_IDLE;
        callback.clearView(recyclerView, holder);
        callback.onSelectedChanged(null, ACTION_STATE_IDLE);
        recyclerView.invalidate();
        if (swiped) {
            int direction = dx < 0 ? LEFT : RIGHT;
            callback.onSwiped(holder, (swipeFlags & direction) != 0 ? direction : direction << 2);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            initialX = e.getX();
            initialY = e.getY();
        } else if (action == MotionEvent.ACTION_MOVE && selected == null) {
            checkSwipe(e);
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && selected != null) {
            endDrag();
        }
        return selected != null;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        if (selected == null) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (actionState == ACTION_STATE_SWIPE) {
                    dx = e.getX() - initialX;
                    rv.invalidate();
                    break;
                }
                // Any horizontal flag frees both ways, where the library holds the item on its
                // side when only LEFT or only RIGHT (or only UP or DOWN) is allowed; the library
                // also scrolls the list when an item is dragged near its edge, which this stub
                // never does.
                dx = (dragFlags & (LEFT | RIGHT | START | END)) != 0 ? e.getX() - initialX : 0;
                dy = (dragFlags & (UP | DOWN)) != 0 ? e.getY() - initialY : 0;
                moveIfOver();
                rv.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
    }

    /** When the dragged item's centre is over another item that takes it, the callback moves it there. */
    private void moveIfOver() {
        if (recyclerView.isLayoutRequested()) {
            return;
        }
        View view = selected.itemView;
        float centreX = selectedStartLeft + dx + view.getWidth() / 2f;
        float centreY = selectedStartTop + dy + view.getHeight() / 2f;
        View over = childUnder(centreX, centreY);
        if (over == null || over == view) {
            return;
        }
        RecyclerView.ViewHolder target = recyclerView.getChildViewHolder(over);
        if (target != null && callback.canDropOver(recyclerView, selected, target)) {
            callback.onMove(recyclerView, selected, target);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (selected != null) {
            View view = selected.itemView;
            callback.onChildDraw(c, parent, selected, selectedStartLeft + dx - view.getLeft(),
                    selectedStartTop + dy - view.getTop(), actionState, true);
        }
    }
}
