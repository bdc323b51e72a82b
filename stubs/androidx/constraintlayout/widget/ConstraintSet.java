// Stand-in for androidx.constraintlayout.widget.ConstraintSet (not served here): copies constraints between ConstraintLayouts.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The constraints, sizes, margins and visibility of a ConstraintLayout's children by id, taken from a layout and
 * put onto another.
 */
public class ConstraintSet {

    public static final int TOP = 3;
    public static final int BOTTOM = 4;

    private final SparseArray<ConstraintLayout.LayoutParams> constraints = new SparseArray<>();

    private final SparseIntArray visibility = new SparseIntArray();

    public void clone(ConstraintLayout layout) {
        constraints.clear();
        visibility.clear();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child.getId() == View.NO_ID) {
                continue;
            }
            ConstraintLayout.LayoutParams copy = new ConstraintLayout.LayoutParams(0, 0);
            copy.copyFrom((ConstraintLayout.LayoutParams) child.getLayoutParams());
            constraints.put(child.getId(), copy);
            visibility.put(child.getId(), child.getVisibility());
        }
    }

    /** The constraints of the layout resource, whose root is a ConstraintLayout. */
    public void clone(Context context, int layoutRes) {
        clone((ConstraintLayout) LayoutInflater.from(context).inflate(layoutRes, null));
    }

    /** Ties startSide of view startId to endSide of view endId (or of the parent, PARENT_ID). */
    public void connect(int startId, int startSide, int endId, int endSide) {
        ConstraintLayout.LayoutParams lp = constraints.get(startId);
        if (lp == null) {
            lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            constraints.put(startId, lp);
        }
        int unset = ConstraintLayout.LayoutParams.UNSET;
        // Only a BOTTOM start side is handled, and any other side throws, while the AndroidX class
        // accepts every side. An end side other than TOP or BOTTOM clears the tie here, where
        // AndroidX throws.
        switch (startSide) {
            case BOTTOM:
                lp.bottomToTop = endSide == TOP ? endId : unset;
                lp.bottomToBottom = endSide == BOTTOM ? endId : unset;
                lp.baselineToBaseline = unset;
                break;
            default:
                throw new IllegalArgumentException("Unknown side " + startSide);
        }
    }

    public void applyTo(ConstraintLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            ConstraintLayout.LayoutParams source = constraints.get(child.getId());
            if (child.getId() == View.NO_ID || source == null) {
                continue;
            }
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) child.getLayoutParams();
            lp.copyFrom(source);
            child.setLayoutParams(lp);
            if (visibility.indexOfKey(child.getId()) >= 0) {
                child.setVisibility(visibility.get(child.getId()));
            }
        }
        layout.requestLayout();
    }
}
