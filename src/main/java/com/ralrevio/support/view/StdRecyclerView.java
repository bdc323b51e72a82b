/*
 * Hosts a vertical list whose items come from an ItemSource, with an optional fixed-height blank
 * footer after the last item, swipe-to-remove and drag-to-reorder. init wires a
 * LinearLayoutManager, the inner StdAdapter and an ItemTouchHelper driven by SwipeCallback, and
 * all three read the shared source, footerHeight and swipeEnabled fields. The adapter turns list
 * positions into source positions by treating every position at or past source.getItemCount() as
 * the footer. During a drag, each step is passed to the source through moveItem, and when the
 * gesture ends the net move is reported once through swapItems.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.Log2;
import app.util.DisplayUtils;

/**
 * A standard {@link RecyclerView}.
 */
public class StdRecyclerView extends RecyclerView {

    @NonNull
    private static final String TAG = "StdRecyclerView";

    /**
     * Reserved view type for the footer; a source must not return this value from getItemType, or
     * onCreateViewHolder would build a footer for a real item.
     */
    private static final int FOOTER_VIEW_TYPE = 99999;

    @NonNull
    private static final ItemSource DEFAULT_SOURCE = new ItemSource() {

        @NonNull
        @Override
        public ItemHolder createItem(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(new TextView(context), null);
        }

        @Override
        public void recycleItem(@NonNull ItemHolder holder) {

        }

        @Override
        public void bindItem(@NonNull ItemHolder holder, int position) {

        }

        @Override
        public int getItemType(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            return 0;
        }

        @Override
        public void removeItem(int position) {

        }

        @Override
        public void swapItems(int fromPos, int toPos) {

        }

        @Override
        public void moveItem(int fromPos, int toPos) {

        }
    };

    /**
     * Holder for one list row; the optional secondary view serves as a drag handle, and pressing
     * it starts a drag in onBindViewHolder.
     */
    public static class ItemHolder extends ViewHolder {

        @Nullable
        private View secondaryView;

        public ItemHolder(@NonNull View v, @Nullable View secondaryView) {
            super(v);
            this.secondaryView = secondaryView;
        }

        /**
         * Called when the user interaction with the holder is over.
         */
        protected void onCleared() {
            // Default implementation is NOP
        }

        /**
         * Called when the holder starts being dragged or swiped.
         */
        protected void onSelected() {
            // Default implementation is NOP
        }

        /**
         * Returns the drag handle; when null, the row can only be dragged by long press, and only
         * while swipe is enabled.
         */
        @Nullable
        protected View getSecondaryView() {
            return secondaryView;
        }

        @NonNull
        public View getContentView() {
            return itemView;
        }

        public void setSecondaryView(@Nullable View secondaryView) {
            this.secondaryView = secondaryView;
        }
    }

    /**
     * Owns the list data; every position passed to it is a source index, which matches the adapter
     * position because the footer, if any, comes after the last item.
     */
    public interface ItemSource {

        /**
         * Returns the number of 'real' items.
         *
         * Note - the adapter may add an additional footer view.
         */
        int getItemCount();

        /**
         * Create a new ItemHolder of the specified type.
         */
        @NonNull
        ItemHolder createItem(@NonNull Context context, @NonNull ViewGroup parent, int viewType);

        /**
         * Called when the view holder is recycled.
         */
        void recycleItem(@NonNull ItemHolder holder);

        /**
         * The holder is about to display data for given position.
         * Update the contents of the itemView to reflect the item at the given
         * position.
         */
        void bindItem(@NonNull ItemHolder holder, int position);

        /**
         * Return the view type of the item at position, default should be 0.
         * The view type is passed to {@link #createItem(Context, ViewGroup, int)} when creating an item
         * holder.
         */
        int getItemType(int position);

        /**
         * Actually remove the item at given position (upon swipe).
         */
        void removeItem(int position);

        /**
         * Respond to the user dropping an item.
         */
        void swapItems(int fromPos, int toPos);

        /**
         * Optionally update internal data structures as items are re-arranged.
         */
        void moveItem(int fromPos, int toPos);
    }

    /**
     * Footer height in pixels; 0 means no footer slot is added to the adapter count.
     */
    private int footerHeight = 0;

    private StdAdapter adapter;

    private boolean swipeEnabled;

    @NonNull
    private ItemSource source = DEFAULT_SOURCE;

    /**
     * Created in init; the handle touch listener and the callback both need it, so the list must
     * not be bound before init.
     */
    private ItemTouchHelper touchHelper;

    /**
     * Read by canDropOver when the drop target is at adapter position 1.
     */
    private boolean canDropFirstItem = true;

    public StdRecyclerView(@NonNull Context context) {
        super(context);
    }

    /**
     * Create a footer of given height.
     */
    @NonNull
    private static ItemHolder createFooter(Context context, final int footerHeight) {
        // The footer measures to the full width it is offered but always to footerHeight in
        // height, whatever height spec the parent gives.
        View footer = new View(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                setMeasuredDimension(widthSize, footerHeight);
            }
        };
        return new ItemHolder(footer, null);
    }

    public StdRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StdRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called once before data is shown, because the adapter, touch helper and footer
     * height are all set up here and notifyDataChanged does nothing until the adapter exists.
     */
    public void init(boolean enableSwipe, int dpFooterHeight, @NonNull ItemSource source) {
        Log2.i(TAG, "init");

        Context context = getContext();

        this.swipeEnabled = enableSwipe;
        this.source = source;
        // Negative dp values clamp to 0, which turns the footer off; otherwise the dp value is
        // converted to pixels for the current display.
        this.footerHeight = DisplayUtils.dpToPx(context, Math.max(0, dpFooterHeight));

        // Tells RecyclerView that adapter content changes do not resize the view itself, so item
        // changes skip a full relayout of the list.
        setHasFixedSize(true);

        setLayoutManager(new LinearLayoutManager(context));

        adapter = new StdAdapter();
        setAdapter(adapter);

        // The callback reads swipeEnabled on each query, so setEnableSwipe takes effect without
        // rebuilding the helper.
        SwipeCallback callback = new SwipeCallback();
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(this);
    }

    /**
     * Call this to refresh the ui - this may be called from a background thread.
     */
    public void notifyDataChanged() {
        // Before init there is no adapter, so the call only logs an error and the refresh is lost.
        if (adapter == null) {
            Log2.e(TAG, "notifyDataSetChanged no adapter");
        } else {
            // View.post runs the notification on the UI thread, which lets callers on a background
            // thread request a refresh.
            post(new Runnable() {
                @Override
                public void run() {
                    Log2.v(TAG, "notifyDataSetChanged");
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void setCanDropFirstItem(boolean canDropFirstItem) {
        this.canDropFirstItem = canDropFirstItem;
    }

    public void setEnableSwipe(boolean enableSwipe) {
        this.swipeEnabled = enableSwipe;
    }

    /**
     * Bridges RecyclerView to the source; every position from 0 to source.getItemCount() - 1 goes
     * to the source, and positions past that are the footer.
     */
    private class StdAdapter extends Adapter<ItemHolder> {

        @Override
        public void onBindViewHolder(@NonNull final ItemHolder holder, int position) {
            // The footer has nothing to bind, and it must not reach the source, whose positions
            // stop at getItemCount() - 1.
            if (position >= source.getItemCount()) {
                return; // a footer
            }

            source.bindItem(holder, position); // bind the item at position

            // Custom touchListener for the 'handle' - starts a drag action
            View handle = holder.getSecondaryView();
            if (handle != null) {

                // A new listener is set on every bind, so a reused holder always drags itself
                // rather than the row it showed before.
                handle.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, @NonNull MotionEvent event) {
                        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                            touchHelper.startDrag(holder);
                        }
                        return false; // false: continue dispatching the event to the view
                    }
                });
            }
        }

        @Override
        @NonNull
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = getContext();
            // Only getItemViewType produces FOOTER_VIEW_TYPE, and it does so only when
            // footerHeight is above 0.
            if (viewType == FOOTER_VIEW_TYPE) {
                Log2.i(TAG, "onCreateViewHolder creating footer");
                return createFooter(context, footerHeight);

            } else {
                return source.createItem(context, parent, viewType);
            }
        }

        @Override
        public void onViewRecycled(@NonNull ItemHolder holder) {
            // Lets the source release anything it bound to the holder, after RecyclerView's own
            // recycling work.
            super.onViewRecycled(holder);
            source.recycleItem(holder);
        }

        @Override
        public int getItemCount() {
            int itemCount2 = source.getItemCount();
            // For example, 5 source items with a footer give 6 adapter positions, with the footer
            // at position 5; with footerHeight 0 the count stays 5.
            int itemCount = (footerHeight == 0) ? itemCount2 : itemCount2 + 1; // Reserve 'footerView' at end of list
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Matches the footer slot that getItemCount adds: with 5 items and a footer, position
            // 5 returns FOOTER_VIEW_TYPE.
            if ((footerHeight > 0) && (position >= source.getItemCount())) {
                Log2.verbose(TAG, "getItemViewType position", position, "is a footer");
                return FOOTER_VIEW_TYPE;
            }
            return source.getItemType(position);
        }
    }

    /**
     * Handles drag and swipe gestures for the list and tracks the first and last positions of the
     * current drag so the net move can be reported once the gesture ends.
     */
    private class SwipeCallback extends ItemTouchHelper.Callback {

        static final float FULL_ALPHA = 1f;

        /**
         * -1 means no drag step has happened in the current gesture; clearView resets both fields
         * to -1.
         */
        int fromPosition = -1;
        int toPosition = -1;

        @Override
        public boolean isItemViewSwipeEnabled() {
            return swipeEnabled;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return swipeEnabled;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
            // Grid layouts allow drag in all four directions and no swipe; lists allow vertical
            // drag and swipe toward either horizontal edge.
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) { // Grid - allow drag in all directions
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            } else { // List - drag up/down, swipe start/end
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
            }
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder, @NonNull ViewHolder target) {
            int viewType0 = viewHolder.getItemViewType();
            int viewType1 = target.getItemViewType();

            if (viewType0 != viewType1) {
                Log2.w(TAG, "onMove view type mismatch, re-order will not be smooth");
            }

            int fromPos = viewHolder.getAdapterPosition();
            int toPos = target.getAdapterPosition();

            // Only the first step of a gesture sets fromPosition, so a drag 2→3→4 keeps
            // fromPosition 2 and ends with toPosition 4.
            if (fromPosition == -1) {
                fromPosition = fromPos;
            }
            toPosition = toPos;

            // The adapter is told about the move before the source updates its data, and each
            // intermediate step, here (2,3) and then (3,4), reaches moveItem.
            adapter.notifyItemMoved(fromPos, toPos);
            source.moveItem(fromPos, toPos);
            return true;
        }

        @Override
        public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {
            int adapterPosition = viewHolder.getAdapterPosition();
            // Skips the footer and any holder no longer bound to a position (-1); the adapter is
            // notified before the source removes the item.
            if ((adapterPosition >= 0) && (adapterPosition < source.getItemCount())) {
                // If not a footer
                adapter.notifyItemRemoved(adapterPosition);
                source.removeItem(adapterPosition);
            }
        }

        @Override
        public void onSelectedChanged(ViewHolder viewHolder, int actionState) {
            // In the idle state the helper may pass no holder, so onSelected is only called for an
            // active drag or swipe; the cast relies on the adapter creating only ItemHolder
            // instances.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                ((ItemHolder) viewHolder).onSelected();
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void onChildDraw(@NonNull Canvas c,
                                @NonNull RecyclerView recyclerView,
                                @NonNull ViewHolder viewHolder,
                                float dX,
                                float dY,
                                int actionState,
                                boolean isCurrentlyActive) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // Alpha falls linearly with swipe distance: on a 400 px wide row, dX = 100 gives
                // 0.75, and a full-width swipe gives 0.
                float alpha = FULL_ALPHA - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
                viewHolder.itemView.setAlpha(alpha);
                viewHolder.itemView.setTranslationX(dX);

            } else {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }

        @Override
        public boolean canDropOver(@NonNull RecyclerView recyclerView, @NonNull ViewHolder current, @NonNull ViewHolder target) {
            int targetPosition = target.getAdapterPosition();
            // Nothing may be dropped onto the footer slot.
            if (targetPosition >= source.getItemCount()) {
                return false; // a footer
            }
            // Only a target at adapter position 1 is governed by canDropFirstItem; all other
            // targets use the default rule.
            if (targetPosition != 1) {
                return super.canDropOver(recyclerView, current, target);
            } else {
                return canDropFirstItem;
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
            Log2.v(TAG, "clearView");

            super.clearView(recyclerView, viewHolder);
            ItemHolder itemHolder = (ItemHolder) viewHolder;
            // Undoes the fade that onChildDraw applies during a swipe, so a reused or returned row
            // is fully opaque.
            itemHolder.getContentView().setAlpha(FULL_ALPHA);
            itemHolder.onCleared();

            // Reports the net move once per gesture; a drag that returns to its starting position
            // (for example 2→3→2) gives from equal to to, so swapItems is not called.
            if ((fromPosition != -1) && (toPosition != -1) && (fromPosition != toPosition)) {
                source.swapItems(fromPosition, toPosition);
            }

            // Reset so that the next gesture records its own starting position.
            fromPosition = -1;
            toPosition = -1;
        }
    }
}
