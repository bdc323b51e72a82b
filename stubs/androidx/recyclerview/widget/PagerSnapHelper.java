// Stand-in for androidx.recyclerview.widget.PagerSnapHelper (not served here): snaps a RecyclerView to one centred item.
package androidx.recyclerview.widget;

import android.view.View;

/**
 * After a fling or a drag, scrolls a RecyclerView so that one item stands centred: the next or previous one for a
 * fling, else the nearest.
 */
public class PagerSnapHelper extends RecyclerView.OnFlingListener {

    private RecyclerView recyclerView;

    private boolean snapping;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView rv, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE && !snapping) {
                rv.post(new Runnable() {
                    @Override
                    public void run() {
                        snapTo(closestToCentre());
                    }
                });
            }
        }
    };

    public void attachToRecyclerView(RecyclerView rv) {
        if (recyclerView == rv) {
            return;
        }
        recyclerView = rv;
        rv.addOnScrollListener(scrollListener);
        rv.setOnFlingListener(this);
    }

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        int current = closestToCentre();
        if (current == RecyclerView.NO_POSITION) {
            return false;
        }
        int velocity = velocityX != 0 ? velocityX : velocityY;
        // Any nonzero velocity pages here; the library takes only flings past the view's minimum
        // fling velocity.
        int target = velocity > 0 ? current + 1 : velocity < 0 ? current - 1 : current;
        target = Math.max(0, Math.min(target, recyclerView.getChildCount() - 1));
        snapTo(target);
        return true;
    }

    private boolean horizontal() {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        return lm != null && lm.canScrollHorizontally();
    }

    private int centreOf(View child) {
        return horizontal() ? (child.getLeft() + child.getRight()) / 2 : (child.getTop() + child.getBottom()) / 2;
    }

    private int closestToCentre() {
        int centre = horizontal() ? recyclerView.getWidth() / 2 : recyclerView.getHeight() / 2;
        int best = RecyclerView.NO_POSITION;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int distance = Math.abs(centreOf(child) - centre);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    private void snapTo(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        View child = recyclerView.getChildAt(position);
        int centre = horizontal() ? recyclerView.getWidth() / 2 : recyclerView.getHeight() / 2;
        int delta = centreOf(child) - centre;
        if (delta == 0) {
            return;
        }
        snapping = true;
        recyclerView.setScrollState(RecyclerView.SCROLL_STATE_SETTLING);
        // Jumps in one step, where the library scrolls to the item smoothly.
        recyclerView.scrollContentBy(delta);
        recyclerView.setScrollState(RecyclerView.SCROLL_STATE_IDLE);
        snapping = false;
    }
}
