// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (not served here): lays RecyclerView items out in a column or a row.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;

/**
 * Lays a RecyclerView's items out in a column or a row and scrolls along it.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;

    public static final int VERTICAL = RecyclerView.VERTICAL;

    private final int orientation;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    /** Items run in adapter order; the code asks for no reversed layout. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
    }

    @Override
    int orientation() {
        return orientation;
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    public int findFirstVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.firstVisiblePosition();
    }

    public View findViewByPosition(int position) {
        RecyclerView.ViewHolder holder = recyclerView == null ? null : recyclerView.holderAt(position);
        return holder == null ? null : holder.itemView;
    }
}
