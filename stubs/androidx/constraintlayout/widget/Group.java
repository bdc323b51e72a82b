// Stand-in for androidx.constraintlayout.widget.Group (not served here): sets the visibility of the views it names.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * An empty view in a ConstraintLayout whose visibility is given to the views that its
 * app:constraint_referenced_ids names.
 */
public class Group extends View {

    private final List<Integer> referencedIds = new ArrayList<>();

    public Group(Context context, AttributeSet attrs) {
        super(context, attrs);
        String ids = attrs == null ? null
                : attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "constraint_referenced_ids");
        if (ids != null) {
            for (String name : ids.split(",")) {
                int id = getResources().getIdentifier(name.trim(), "id", context.getPackageName());
                if (id != 0) {
                    referencedIds.add(id);
                }
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        ViewParent parent = getParent();
        if (parent instanceof ConstraintLayout) {
            applyVisibility((ConstraintLayout) parent);
        }
    }

    /**
     * Only visibility is passed on to the named views, while the AndroidX Group also passes on an
     * elevation set on it.
     */
    void applyVisibility(ConstraintLayout parent) {
        for (int id : referencedIds) {
            View view = parent.findViewById(id);
            if (view != null && view.getParent() == parent) {
                view.setVisibility(getVisibility());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
