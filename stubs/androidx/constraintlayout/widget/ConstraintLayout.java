// Stand-in for androidx.constraintlayout.widget.ConstraintLayout (not served here): places its children by their constraints.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places each child by its constraints (sides tied to the parent, to a sibling or to a Guideline, with margins,
 * bias, 0dp filling the space between its ties, a dimension ratio, baselines), read from the layout's
 * app:layout_constraint* attributes. Groups set the visibility of the views they name. Chains are not spread: a
 * child tied both ways to a sibling that is tied back keeps only the tie that can be met first.
 */
public class ConstraintLayout extends ViewGroup {

    private static final int NONE = Integer.MIN_VALUE;

    private int[] pos = new int[0];

    private int[] len = new int[0];

    private int[] xs = new int[0];

    private int[] ws = new int[0];

    private int[] state = new int[0];

    public ConstraintLayout(Context context) {
        this(context, null);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static class LayoutParams extends MarginLayoutParams {

        public static final int PARENT_ID = 0;

        public static final int UNSET = -1;

        static final int HORIZONTAL = 0;

        static final int VERTICAL = 1;

        public int leftToLeft = UNSET;
        public int leftToRight = UNSET;
        public int rightToLeft = UNSET;
        public int rightToRight = UNSET;
        public int topToTop = UNSET;
        public int topToBottom = UNSET;
        public int bottomToTop = UNSET;
        public int bottomToBottom = UNSET;
        public int baselineToBaseline = UNSET;
        public int startToEnd = UNSET;
        public int startToStart = UNSET;
        public int endToStart = UNSET;
        public int endToEnd = UNSET;
        public float horizontalBias = 0.5f;
        public float verticalBias = 0.5f;
        public int guideBegin = UNSET;
        public int guideEnd = UNSET;
        public float guidePercent = UNSET;
        public int orientation = UNSET;
        public String dimensionRatio;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            orientation = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", UNSET);
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                switch (name) {
                    case "layout_constraintLeft_toLeftOf": leftToLeft = id(attrs, i); break;
                    case "layout_constraintLeft_toRightOf": leftToRight = id(attrs, i); break;
                    case "layout_constraintRight_toLeftOf": rightToLeft = id(attrs, i); break;
                    case "layout_constraintRight_toRightOf": rightToRight = id(attrs, i); break;
                    case "layout_constraintTop_toTopOf": topToTop = id(attrs, i); break;
                    case "layout_constraintTop_toBottomOf": topToBottom = id(attrs, i); break;
                    case "layout_constraintBottom_toTopOf": bottomToTop = id(attrs, i); break;
                    case "layout_constraintBottom_toBottomOf": bottomToBottom = id(attrs, i); break;
                    case "layout_constraintBaseline_toBaselineOf": baselineToBaseline = id(attrs, i); break;
                    case "layout_constraintStart_toEndOf": startToEnd = id(attrs, i); break;
                    case "layout_constraintStart_toStartOf": startToStart = id(attrs, i); break;
                    case "layout_constraintEnd_toStartOf": endToStart = id(attrs, i); break;
                    case "layout_constraintEnd_toEndOf": endToEnd = id(attrs, i); break;
                    case "layout_constraintHorizontal_bias": horizontalBias = attrs.getAttributeFloatValue(i, 0.5f); break;
                    case "layout_constraintVertical_bias": verticalBias = attrs.getAttributeFloatValue(i, 0.5f); break;
                    case "layout_constraintGuide_percent": guidePercent = attrs.getAttributeFloatValue(i, UNSET); break;
                    case "layout_constraintGuide_begin": guideBegin = dimension(c, attrs, i); break;
                    case "layout_constraintGuide_end": guideEnd = dimension(c, attrs, i); break;
                    case "layout_constraintDimensionRatio": dimensionRatio = attrs.getAttributeValue(i); break;
                    // Any other attribute is dropped here, such as layout_goneMarginStart,
                    // layout_constraintWidth_percent, layout_constraintWidth_max,
                    // layout_constrainedWidth or a chain style. The AndroidX class applies each of
                    // these, including gone margins on a tie to a gone view.
                    default: break;
                }
            }
        }

        /** A sibling's id, or PARENT_ID for "parent" (an enum value, not a reference). */
        private static int id(AttributeSet attrs, int index) {
            return attrs.getAttributeResourceValue(index, PARENT_ID);
        }

        private static int dimension(Context c, AttributeSet attrs, int index) {
            int attr = attrs.getAttributeNameResource(index);
            if (attr == 0) {
                return UNSET;
            }
            TypedArray a = c.obtainStyledAttributes(attrs, new int[]{attr});
            int value = a.getDimensionPixelSize(0, UNSET);
            a.recycle();
            return value;
        }

        void copyFrom(LayoutParams o) {
            width = o.width;
            height = o.height;
            leftMargin = o.leftMargin;
            topMargin = o.topMargin;
            rightMargin = o.rightMargin;
            bottomMargin = o.bottomMargin;
            setMarginStart(o.getMarginStart());
            setMarginEnd(o.getMarginEnd());
            leftToLeft = o.leftToLeft;
            leftToRight = o.leftToRight;
            rightToLeft = o.rightToLeft;
            rightToRight = o.rightToRight;
            topToTop = o.topToTop;
            topToBottom = o.topToBottom;
            bottomToTop = o.bottomToTop;
            bottomToBottom = o.bottomToBottom;
            baselineToBaseline = o.baselineToBaseline;
            startToEnd = o.startToEnd;
            startToStart = o.startToStart;
            endToStart = o.endToStart;
            endToEnd = o.endToEnd;
            horizontalBias = o.horizontalBias;
            verticalBias = o.verticalBias;
            guideBegin = o.guideBegin;
            guideEnd = o.guideEnd;
            guidePercent = o.guidePercent;
            orientation = o.orientation;
            dimensionRatio = o.dimensionRatio;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    // ---- measuring

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int n = getChildCount();
        if (pos.length < n) {
            pos = new int[n];
            len = new int[n];
            xs = new int[n];
            ws = new int[n];
            state = new int[n];
        }
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            if (child instanceof Group) {
                ((Group) child).applyVisibility(this);
            }
        }
        for (int i = 0; i < n; i++) {
            ((LayoutParams) getChildAt(i).getLayoutParams()).resolveLayoutDirection(getLayoutDirection());
        }
        int width = solveSize(true, widthSpec, getSuggestedMinimumWidth());
        System.arraycopy(pos, 0, xs, 0, n);
        System.arraycopy(len, 0, ws, 0, n);
        int height = solveSize(false, heightSpec, getSuggestedMinimumHeight());
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(MeasureSpec.makeMeasureSpec(ws[i], MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(len[i], MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(width, height);
    }

    /** Places every child along one axis and gives this layout's size on it. */
    private int solveSize(boolean horizontal, int spec, int minimum) {
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);
        if (mode == MeasureSpec.EXACTLY) {
            solve(horizontal, size, spec);
            return size;
        }
        // Wrapping: first place the children with no far edge, then size to what they take.
        solve(horizontal, NONE, spec);
        int extent = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || child instanceof Guideline) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            extent = Math.max(extent, pos[i] + len[i] + (horizontal ? lp.rightMargin : lp.bottomMargin));
        }
        extent += horizontal ? getPaddingRight() : getPaddingBottom();
        int result = Math.max(extent, minimum);
        if (mode == MeasureSpec.AT_MOST) {
            result = Math.min(result, size);
        }
        solve(horizontal, result, spec);
        return result;
    }

    private void solve(boolean horizontal, int size, int spec) {
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            state[i] = 0;
        }
        for (int i = 0; i < n; i++) {
            resolve(i, horizontal, size, spec);
        }
    }

    private void resolve(int i, boolean horizontal, int size, int spec) {
        if (state[i] != 0) {
            return;
        }
        state[i] = 1;
        View child = getChildAt(i);
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        boolean gone = child.getVisibility() == GONE;
        int padStart = horizontal ? getPaddingLeft() : getPaddingTop();
        int padEnd = horizontal ? getPaddingRight() : getPaddingBottom();

        if (child instanceof Guideline) {
            boolean along = (lp.orientation == LayoutParams.VERTICAL) == horizontal;
            if (along) {
                int p = 0;
                if (lp.guidePercent >= 0) {
                    p = size == NONE ? 0 : Math.round(lp.guidePercent * size);
                } else if (lp.guideBegin >= 0) {
                    p = lp.guideBegin;
                } else if (lp.guideEnd >= 0 && size != NONE) {
                    p = size - lp.guideEnd;
                }
                pos[i] = p;
                len[i] = 0;
            } else {
                pos[i] = 0;
                len[i] = size == NONE ? 0 : size;
            }
            state[i] = 2;
            return;
        }

        int startAnchor = NONE;
        int endAnchor = NONE;
        if (horizontal) {
            // Start and end ties are read as left and right ties whatever the layout direction.
            // The AndroidX class puts start on the right side in a right-to-left layout.
            startAnchor = first(anchor(lp.leftToLeft, true, true, size, spec), anchor(lp.leftToRight, false, true, size, spec),
                    anchor(lp.startToStart, true, true, size, spec), anchor(lp.startToEnd, false, true, size, spec));
            endAnchor = first(anchor(lp.rightToRight, false, true, size, spec), anchor(lp.rightToLeft, true, true, size, spec),
                    anchor(lp.endToEnd, false, true, size, spec), anchor(lp.endToStart, true, true, size, spec));
        } else {
            startAnchor = first(anchor(lp.topToTop, true, false, size, spec), anchor(lp.topToBottom, false, false, size, spec), NONE, NONE);
            endAnchor = first(anchor(lp.bottomToBottom, false, false, size, spec), anchor(lp.bottomToTop, true, false, size, spec), NONE, NONE);
        }
        int marginStart = gone ? 0 : horizontal ? lp.leftMargin : lp.topMargin;
        int marginEnd = gone ? 0 : horizontal ? lp.rightMargin : lp.bottomMargin;
        int dim = horizontal ? lp.width : lp.height;
        float bias = horizontal ? lp.horizontalBias : lp.verticalBias;

        int length;
        if (gone) {
            length = 0;
        } else if (dim > 0) {
            length = dim;
        } else if (dim == LayoutParams.MATCH_PARENT && size != NONE) {
            length = Math.max(0, size - padStart - padEnd - marginStart - marginEnd);
        } else if (dim == 0 && startAnchor != NONE && endAnchor != NONE && !ratioSets(lp, horizontal, true)) {
            length = Math.max(0, endAnchor - marginEnd - startAnchor - marginStart);
        } else if (dim == 0 && lp.dimensionRatio != null && ratioSets(lp, horizontal, startAnchor != NONE && endAnchor != NONE)) {
            length = fromRatio(lp, horizontal, i);
        } else {
            length = wrap(child, horizontal, i, size == NONE ? NONE : size - padStart - padEnd - marginStart - marginEnd, spec);
        }

        int p;
        if (!horizontal && startAnchor == NONE && endAnchor == NONE && lp.baselineToBaseline != LayoutParams.UNSET
                && (p = baselineTop(child, i, lp.baselineToBaseline, length, size, spec)) != NONE) {
            pos[i] = p;
        } else if (startAnchor != NONE && endAnchor != NONE) {
            pos[i] = startAnchor + marginStart + Math.round((endAnchor - marginEnd - startAnchor - marginStart - length) * bias);
        } else if (startAnchor != NONE) {
            pos[i] = startAnchor + marginStart;
        } else if (endAnchor != NONE) {
            pos[i] = endAnchor - marginEnd - length;
        } else {
            pos[i] = padStart + marginStart;
        }
        len[i] = length;
        state[i] = 2;
    }

    private static int first(int a, int b, int c, int d) {
        return a != NONE ? a : b != NONE ? b : c != NONE ? c : d;
    }

    /** Where a tie to target's start (or end) side lies; NONE when unset, unknown or part of a loop. */
    private int anchor(int target, boolean targetStart, boolean horizontal, int size, int spec) {
        if (target == LayoutParams.UNSET) {
            return NONE;
        }
        if (target == LayoutParams.PARENT_ID || target == getId()) {
            if (targetStart) {
                return horizontal ? getPaddingLeft() : getPaddingTop();
            }
            return size == NONE ? NONE : size - (horizontal ? getPaddingRight() : getPaddingBottom());
        }
        int j = indexOfId(target);
        if (j < 0) {
            return NONE;
        }
        resolve(j, horizontal, size, spec);
        if (state[j] != 2) {
            return NONE;
        }
        return targetStart ? pos[j] : pos[j] + len[j];
    }

    private int indexOfId(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /** The child's wrapped size on this axis, given at most available pixels. */
    private int wrap(View child, boolean horizontal, int i, int available, int spec) {
        int bound = available != NONE ? Math.max(0, available)
                : MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED ? NONE : MeasureSpec.getSize(spec);
        int boundSpec = bound == NONE ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(bound, MeasureSpec.AT_MOST);
        if (horizontal) {
            child.measure(boundSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            return child.getMeasuredWidth();
        }
        child.measure(MeasureSpec.makeMeasureSpec(ws[i], MeasureSpec.EXACTLY), boundSpec);
        return child.getMeasuredHeight();
    }

    /** Whether the ratio gives this axis's size: "W,a:b" sets the width, "H,a:b" the height, else the free side. */
    private static boolean ratioSets(LayoutParams lp, boolean horizontal, boolean bothTied) {
        if (lp.dimensionRatio == null) {
            return false;
        }
        String r = lp.dimensionRatio.trim();
        if (r.startsWith("W,") || r.startsWith("w,")) {
            return horizontal;
        }
        if (r.startsWith("H,") || r.startsWith("h,")) {
            return !horizontal;
        }
        return horizontal ? lp.height > 0 || !bothTied : true;
    }

    private int fromRatio(LayoutParams lp, boolean horizontal, int i) {
        String r = lp.dimensionRatio.trim();
        int comma = r.indexOf(',');
        if (comma >= 0) {
            r = r.substring(comma + 1);
        }
        float ratio;
        try {
            int colon = r.indexOf(':');
            ratio = colon < 0 ? Float.parseFloat(r)
                    : Float.parseFloat(r.substring(0, colon)) / Float.parseFloat(r.substring(colon + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
        if (ratio <= 0) {
            return 0;
        }
        // width : height = ratio
        return horizontal ? Math.round(Math.max(lp.height, 0) * ratio) : Math.round(ws[i] / ratio);
    }

    private int baselineTop(View child, int i, int target, int length, int size, int spec) {
        int j = indexOfId(target);
        if (j < 0) {
            return NONE;
        }
        resolve(j, false, size, spec);
        if (state[j] != 2) {
            return NONE;
        }
        View other = getChildAt(j);
        other.measure(MeasureSpec.makeMeasureSpec(ws[j], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(len[j], MeasureSpec.EXACTLY));
        child.measure(MeasureSpec.makeMeasureSpec(ws[i], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(length, MeasureSpec.EXACTLY));
        int otherBaseline = other.getBaseline();
        int baseline = child.getBaseline();
        if (otherBaseline < 0 || baseline < 0) {
            return pos[j];
        }
        return pos[j] + otherBaseline - baseline;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount() && i < xs.length; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(xs[i], pos[i], xs[i] + ws[i], pos[i] + len[i]);
            }
        }
    }
}
