/*
 * Provides an abstract list screen built on a StdRecyclerView. onCreateView inflates the layout
 * and wires the list to the subclass through an ItemSource that forwards item creation, binding,
 * counting and view types to abstract or overridable hooks. It also adds, when configured, a
 * divider decoration, a background colour, a floating menu button, a title or header view, a busy
 * overlay, swipe-to-refresh and an empty-state view. Subclasses supply data through getItemCount,
 * createViewHolder and bindViewHolder, then report changes through updateListState or the onItem
 * notifiers, which also show the empty container when the count is 0. Two handlers hold the
 * pending refresh and busy-overlay timeouts, and onStop clears both.
 */
package com.ralrevio.support.managers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.env.NamedHandler;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.view.StdFloatingMenuButton;
import com.ralrevio.support.view.StdListViewTitle;
import com.ralrevio.support.view.StdRecyclerView;
import com.ralrevio.support.view.ViewAnimations;

import java.util.List;

public abstract class StdListFragment extends StdFragment {

    /**
     * Milliseconds from getRefreshTimeout, read once in onCreateView; setRefreshingState uses it
     * as the delay before the spinner is forced off.
     */
    private int refreshDelay;
    /**
     * Assigned in onCreateView, so the methods that use it must only be called after the view
     * exists.
     */
    @NonNull
    private StdRecyclerView recyclerView;

    /**
     * Found by getBusyOverlayId; when the layout lacks it, showBusyOverlay and hideBusyOverlay do
     * nothing.
     */
    @Nullable
    private View busyOverlay;

    /**
     * Holds at most one pending busy-overlay timeout, because each show and each hide clears
     * earlier callbacks first.
     */
    @NonNull
    private final NamedHandler busyOverlayHandler = new NamedHandler("StdListFragment-BusyOverlayHandler");

    /**
     * Forwards selections from the floating menu to onMenuOptionSelected; updateMenuButton
     * installs it only when getMenuOptions returns a non-empty list.
     */
    @NonNull
    private final StdFloatingMenuButton.OnOptionSelectedListener menuOptionListener = new StdFloatingMenuButton.OnOptionSelectedListener() {
        @Override
        public void onOptionSelected(int index, @NonNull StdFloatingMenuButton.MenuOption option) {
            onMenuOptionSelected(index, option);
        }
    };

    /**
     * Holds the pending refresh timeout posted by setRefreshingState(true).
     */
    @NonNull
    private final NamedHandler swipeRefreshHandler = new NamedHandler("StdListFragment-SwipeRefreshHandler");

    /**
     * Set by showBusyOverlay and cleared by hideBusyOverlay; it tracks those calls, not the
     * progress of the show or hide animation.
     */
    private boolean busyOverlayShowing = false;

    /**
     * Bridges the recycler view's ItemSource callbacks to this fragment's hooks, so subclasses
     * never implement the interface themselves; each callback forwards straight to the one hook it
     * calls.
     */
    @NonNull
    private final StdRecyclerView.ItemSource adapterListener = new StdRecyclerView.ItemSource() {
        
        @Override
        public void bindItem(@NonNull StdRecyclerView.ItemHolder holder, int position) {
            bindViewHolder(holder, position);
        }

        @Override
        public int getItemType(int position) {
            return getItemViewType(position);
        }

        @Override
        public void removeItem(int position) {
            onItemTapped(position);
        }

        @Override
        public int getItemCount() {
            // Qualified with the outer class because this anonymous class declares its own
            // getItemCount, which would otherwise call itself forever.
            return StdListFragment.this.getItemCount();
        }

        @Override
        public void swapItems(int fromPosition, int toPosition) {
            onItemMoved(fromPosition, toPosition);
        }

        @NonNull
        @Override
        public StdRecyclerView.ItemHolder createItem(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
            return createViewHolder(context, parent, viewType);
        }

        @Override
        public void recycleItem(@NonNull StdRecyclerView.ItemHolder holder) {
            onViewHolderRecycled(holder);
        }

        @Override
        public void moveItem(int fromPosition, int toPosition) {
            onItemsInserted(fromPosition, toPosition);
        }
    };

    /**
     * Null when the layout has no refresh puller; the refresh methods then do nothing and
     * isRefreshing returns false.
     */
    @Nullable
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Null when the layout has no menu launcher, in which case the menu methods do nothing.
     */
    @Nullable
    private StdFloatingMenuButton menuButton;

    /**
     * Created in onCreateView only when getDividerDrawableRes is non-zero; otherwise it stays null
     * and the list-state updates skip it.
     */
    private DividerDecoration dividerDecoration;

    /**
     * Holds the optional empty-state view; the list-state methods show it only while getItemCount
     * is 0.
     */
    @Nullable
    private ViewGroup emptyContainer;

    /**
     * Gives a row full width and content height inside the RecyclerView, for item views built in
     * createViewHolder.
     */
    protected static void setMatchParentWidth(@NonNull View v) {
        v.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                                                        RecyclerView.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Clears the container before adding, so calling this again replaces the previous empty view
     * instead of stacking a second one; the view from getEmptyView is centred at its own size.
     */
    private void attachEmptyView(@NonNull View v) {
        emptyContainer = (ViewGroup) v.findViewById(getEmptyContainerId());
        if (emptyContainer != null) {
            emptyContainer.removeAllViews();
            View emptyView = getEmptyView();
            if (emptyView != null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                           FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                emptyView.setLayoutParams(lp);
                emptyContainer.addView(emptyView);
            }
        }
    }

    /**
     * Full refresh after any data change: it pushes the current count and divider flags to the
     * decoration, redraws the whole list, then shows the empty container exactly when the count is
     * 0. For example, clearing a list from 3 items to 0 makes the container VISIBLE; adding one
     * back hides it again.
     */
    @UiThread
    protected void updateListState() {
        if (dividerDecoration != null) {
            dividerDecoration.setItemCount(getItemCount());
            dividerDecoration.setShowTop(isFooterDividerEnabled());
            dividerDecoration.setIncludeLast(isHeaderDividerEnabled());
        }
        recyclerView.notifyDataChanged();
        if (emptyContainer != null) {
            boolean emptyViewShown = (getItemCount() == 0);
            emptyContainer.setVisibility(emptyViewShown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds the empty view after getEmptyView would return something different; it has no
     * effect when getView is null, before onCreateView or after the view is gone.
     */
    protected void reattachEmptyView() {
        View view = getView();
        if (view != null) {
            attachEmptyView(view);
        }
    }

    /**
     * Rebinds a single row without touching the dividers or the empty container, since the item
     * count is unchanged.
     */
    protected void onItemChanged(int position) {
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyItemChanged(position);
        }
    }

    /**
     * Like updateListState but rebinds only the given range; the decoration still receives the
     * full current count.
     */
    protected void onItemsRangeChanged(int positionStart, int itemCount) {
        if (dividerDecoration != null) {
            dividerDecoration.setItemCount(getItemCount());
            dividerDecoration.setShowTop(isFooterDividerEnabled());
            dividerDecoration.setIncludeLast(isHeaderDividerEnabled());
        }
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyItemRangeChanged(positionStart, itemCount);
        }
        if (emptyContainer != null) {
            boolean emptyViewShown = (getItemCount() == 0);
            emptyContainer.setVisibility(emptyViewShown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The subclass must already have removed the items from its data, so that getItemCount gives
     * the new size when the empty container is updated.
     */
    protected void onItemsRangeRemoved(int positionStart, int itemCount) {
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyItemRangeRemoved(positionStart, itemCount);
        }
        if (emptyContainer != null) {
            boolean emptyViewShown = (getItemCount() == 0);
            emptyContainer.setVisibility(emptyViewShown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same ordering rule as onItemsRangeRemoved: remove the item from the data first, then call
     * this.
     */
    protected void onItemRemoved(int position) {
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyItemRemoved(position);
        }
        if (emptyContainer != null) {
            boolean emptyViewShown = (getItemCount() == 0);
            emptyContainer.setVisibility(emptyViewShown ? View.VISIBLE : View.GONE);
        }
    }

    protected void setDropFirstItemAllowed(boolean allowed) {
        recyclerView.setCanDropFirstItem(allowed);
    }

    /**
     * Shows or hides the pull spinner. Starting it arms a watchdog of refreshDelay ms that turns
     * the spinner off and calls onRefreshTimeout; with getRefreshTimeout at 10000, a refresh still
     * spinning after 10 s is stopped. Any earlier watchdog is cancelled first, so stopping the
     * spinner also cancels the pending timeout.
     */
    @UiThread
    protected void setRefreshingState(boolean refreshing) {
        if (swipeRefresh == null) {
            return;
        }
        swipeRefresh.setRefreshing(refreshing);
        swipeRefreshHandler.removeCallbacksAndMessages(null);
        if (refreshing) {
            swipeRefreshHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Calling back in with false clears the handler again, which does no
                            // harm because this runnable is already running.
                            setRefreshingState(false);
                            onRefreshTimeout();
                        }
                    }, refreshDelay);
        }
    }

    /**
     * Shows the overlay and restarts its timeout, so a second call while it is shown resets the
     * countdown instead of adding another. After timeoutMs the overlay is hidden and
     * onBusyOverlayTimeout is called.
     */
    protected void showBusyOverlay(int timeoutMs) {
        if (busyOverlay == null) {
            return;
        }
        ViewAnimations.showViews(true, busyOverlay);
        busyOverlayHandler.removeCallbacksAndMessages(null);
        busyOverlayHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        hideBusyOverlay();
                        onBusyOverlayTimeout();
                    }
                }, timeoutMs);
        busyOverlayShowing = true;
    }

    /**
     * No effect when the layout has no menu launcher.
     */
    protected void setMenuButtonVisible(boolean visible, boolean animated) {
        if (menuButton != null) {
            if (visible) {
                ViewAnimations.showViews(animated, menuButton);
            } else {
                ViewAnimations.hideViews(animated, menuButton);
            }
        }
    }

    /**
     * The id getters can be overridden together with getLayoutId, so a different layout can supply
     * the same parts under other ids.
     */
    @IdRes
    protected int getBusyOverlayId() {
        return R.id.slf_busy_overlay;
    }

    @IdRes
    protected int getEmptyContainerId() {
        return R.id.slf_empty_container;
    }

    /**
     * Returns -1 for a null view or a null holder; otherwise returns the holder's adapter
     * position.
     */
    protected int getChildPosition(View view) {
        if (view == null) {
            return -1;
        }
        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
        if (viewHolder == null) {
            return -1;
        }
        return viewHolder.getAdapterPosition();
    }

    /**
     * The index counts only the child views currently attached to the list, not adapter positions.
     */
    @NonNull
    protected View getChildViewAt(int index) {
        return recyclerView.getChildAt(index);
    }

    protected int getChildViewCount() {
        return recyclerView.getChildCount();
    }

    @LayoutRes
    protected int getLayoutId() {
        return R.layout.std_list_fragment;
    }

    /**
     * onCreateView installs whatever this returns, so a subclass chooses its layout manager by
     * overriding it.
     */
    protected RecyclerView.LayoutManager getRecyclerLayoutManager() {
        return recyclerView.getLayoutManager();
    }


    @IdRes
    protected int getMenuLauncherId() {
        return R.id.slf_menu_launcher;
    }

    @IdRes
    protected int getListId() {
        return R.id.slf_list;
    }

    @IdRes
    protected int getRefreshPullerId() {
        return R.id.slf_refresh_puller;
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        recyclerView = (StdRecyclerView) findView(view, getListId());
        // Must run before anything else uses the list, because it installs adapterListener as the
        // item source, together with the fixed-size flag and the page size.
        recyclerView.init(hasFixedSize(), getPageSize(), adapterListener);


        @DrawableRes int dividerResId = getDividerDrawableRes();
        // A divider id of 0 means no divider at all; the draw-over flag comes from
        // isDividerEnabled.
        if (dividerResId != 0) {
            Activity activity = getHostActivity();

            Drawable divider = ContextCompat.getDrawable(activity, dividerResId);
            dividerDecoration = new DividerDecoration(activity, LinearLayout.VERTICAL, divider, getItemCount(),
                                                      isFooterDividerEnabled(), isHeaderDividerEnabled());
            dividerDecoration.setDrawOver(isDividerEnabled());
            recyclerView.addItemDecoration(dividerDecoration);
        }

        @ColorRes int colorResId = getBackgroundColorRes();
        // A colour id of 0 leaves the layout's own background.
        if (colorResId != 0) {
            Resources resources = getResources();
            @ColorInt int colour = resources.getColor(colorResId);
            recyclerView.setBackgroundColor(colour);
        }


        menuButton = (StdFloatingMenuButton) view.findViewById(getMenuLauncherId());
        // Applied without animation while the view is being built.
        updateMenuButton(false);

        // Title Header
        FrameLayout frameLayout = (FrameLayout) view.findViewById(getTitleContainerId());
        // Three outcomes: any title line or a non-zero icon shows a card-mode StdListViewTitle;
        // none of those but a header view shows that view; neither hides the container.
        if (frameLayout != null) {
            Object line1 = getTitleLine1();
            Object line2 = getTitleLine2();
            @DrawableRes int iconResId = getTitleIconRes();

            if ((line1 == null) && (line2 == null) && (iconResId == 0)) {
                // Check for header view
                View headerView = getHeaderView();
                if (headerView != null) {
                    frameLayout.setVisibility(View.VISIBLE);
                    frameLayout.addView(headerView);
                } else {
                    // No title
                    frameLayout.setVisibility(View.GONE);
                }
            } else {
                Context context = inflater.getContext();

                StdListViewTitle slvt = new StdListViewTitle(context);
                slvt.setCardMode(true);

                frameLayout.setVisibility(View.VISIBLE);
                frameLayout.addView(slvt);

                slvt.setLine1(line1);
                slvt.setLine2(line2);
                slvt.setIcon(iconResId);
            }
        }
        busyOverlay = view.findViewById(getBusyOverlayId());

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(getRefreshPullerId());
        // A refresh timeout of 0 or less disables pulling entirely, and no refresh listener is
        // set.
        if (swipeRefresh != null) {
            refreshDelay = getRefreshTimeout();

            boolean enabled = (refreshDelay > 0);
            swipeRefresh.setEnabled(enabled);

            if (enabled) {
                swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // If onPullRefresh returns false, the spinner started by the pull is
                        // stopped at once; when it returns true, the subclass must turn the
                        // spinner off itself later.
                        if (!onPullRefresh()) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                });
            }
        }
        // The empty container keeps its layout visibility until a list-state method runs.
        attachEmptyView(view);
        recyclerView.setLayoutManager(getRecyclerLayoutManager());

        return view;
    }

    /**
     * Called through adapterListener for each new row; viewType is the value returned by
     * getItemViewType for that position.
     */
    @NonNull
    protected abstract StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent,
                                                                   int viewType);

    /**
     * Called for each row that comes on screen or is rebound; position is an adapter position
     * below getItemCount.
     */
    protected abstract void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position);

    protected void onViewHolderRecycled(@NonNull StdRecyclerView.ItemHolder holder) {
    }

    protected void onItemsInserted(int fromPosition, int toPosition) {
    }

    protected void onItemMoved(int fromPosition, int toPosition) {
    }

    protected void onItemTapped(int position) {
    }

    /**
     * Cancels both timeouts so neither callback runs on a stopped fragment; a spinner or overlay
     * that is still showing stays as it is.
     */
    @Override
    public void onStop() {
        super.onStop();
        swipeRefreshHandler.removeCallbacksAndMessages(null);
        busyOverlayHandler.removeCallbacksAndMessages(null);
    }

    @IdRes
    protected int getTitleContainerId() {
        return R.id.slf_title_container;
    }

    /**
     * Cancels the pending timeout before hiding, so onBusyOverlayTimeout does not follow an
     * explicit hide.
     */
    protected void hideBusyOverlay() {
        if (busyOverlay == null) {
            return;
        }
        busyOverlayHandler.removeCallbacksAndMessages(null);
        busyOverlayShowing = false;
        ViewAnimations.hideViews(true, busyOverlay);
    }

    protected boolean isBusyOverlayShowing() {
        return busyOverlayShowing;
    }

    protected boolean isRefreshing() {
        if (swipeRefresh == null) {
            return false;
        }
        return swipeRefresh.isRefreshing();
    }

    // Return true to keep the refresh indicator spinning after a pull
    @UiThread
    protected boolean onPullRefresh() {
        return false;
    }

    protected void onRefreshTimeout() {
    }

    @UiThread
    protected void onMenuOptionSelected(int index, @NonNull StdFloatingMenuButton.MenuOption option) {
    }

    @UiThread
    protected void onBusyOverlayTimeout() {
    }

    protected void onMenuClicked() {
    }

    /**
     * Read by the adapter, the divider decoration and the empty-view check, so it must already
     * reflect changed data when a notifier is called.
     */
    protected abstract int getItemCount();


    protected boolean hasFixedSize() {
        return false;
    }

    @ColorRes
    protected int getBackgroundColorRes() {
        return 0;
    }

    @DrawableRes
    protected int getDividerDrawableRes() {
        return 0;
    }

    protected boolean isDividerEnabled() {
        return false;
    }

    protected boolean isFooterDividerEnabled() {
        return false;
    }

    protected boolean isHeaderDividerEnabled() {
        return true;
    }

    @Nullable
    protected List<StdFloatingMenuButton.MenuOption> getMenuOptions() {
        return null;
    }

    @DrawableRes
    protected int getMenuClosedIconRes() {
        return 0;
    }

    /**
     * Passed to StdRecyclerView.init in onCreateView, so a different value only takes effect when
     * the view is created again.
     */
    protected int getPageSize() {
        return 60;
    }

    @Nullable
    protected View getHeaderView() {
        return null;
    }

    /**
     * Milliseconds; 0 disables pull-to-refresh.
     */
    protected int getRefreshTimeout() {
        return 0;
    }

    @DrawableRes
    protected int getTitleIconRes() {
        return 0;
    }

    /**
     * Non-null title lines or a non-zero title icon make onCreateView build the title card instead
     * of using getHeaderView.
     */
    @Nullable
    protected Object getTitleLine1() {
        return null;
    }

    @Nullable
    protected Object getTitleLine2() {
        return null;
    }

    @Nullable
    protected View getEmptyView() {
        return null;
    }

    /**
     * Every row gets the single view type 0 by default.
     */
    protected int getItemViewType(int position) {
        return 0;
    }

    /**
     * Re-reads the menu hooks. A closed icon of 0 hides the button; with a non-empty option list,
     * the button opens that list and reports through onMenuOptionSelected; otherwise a tap calls
     * onMenuClicked. Call it again after the values behind these hooks change.
     */
    protected void updateMenuButton(boolean animated) {
        if (menuButton == null) {
            return;
        }
        @DrawableRes int closedIconResId = getMenuClosedIconRes();
        if (closedIconResId == 0) {
            // Hide the button
            setMenuButtonVisible(false, animated);
            return;
        }
        menuButton.setClosedIcon(closedIconResId);

        List<StdFloatingMenuButton.MenuOption> menuOptions = getMenuOptions();

        if ((menuOptions != null) && !menuOptions.isEmpty()) {
            menuButton.setStdFloatingMenuOptions(menuOptions);
            menuButton.setOnStdFloatingMenuOptionSelectedListener(menuOptionListener);
        } else {
            menuButton.setOnStdFloatingMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    v.getContext();
                    onMenuClicked();
                }
            });
        }
        setMenuButtonVisible(true, animated);
    }
}
