// Stand-in for androidx.recyclerview.widget.GridLayoutManager (not served here): rows of spanCount items.
package androidx.recyclerview.widget;

import android.content.Context;

/**
 * A vertical LinearLayoutManager that puts spanCount items side by side in each row.
 */
public class GridLayoutManager extends LinearLayoutManager {

    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = spanCount;
    }

    @Override
    int spanCount() {
        return spanCount;
    }
}
