// Stand-in for androidx.constraintlayout.widget.Guideline (not served here): an invisible line that ConstraintLayout children tie to.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * An invisible line in a ConstraintLayout, at a fixed distance from an edge or a fraction of the way across, that
 * children can tie to.
 */
public class Guideline extends View {

    public Guideline(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setVisibility(INVISIBLE);
    }

    public void setGuidelinePercent(float ratio) {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) getLayoutParams();
        lp.guidePercent = ratio;
        lp.guideBegin = ConstraintLayout.LayoutParams.UNSET;
        lp.guideEnd = ConstraintLayout.LayoutParams.UNSET;
        setLayoutParams(lp);
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
