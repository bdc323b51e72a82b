// Stand-in for androidx.cardview.widget.CardView (not served here): a frame on a rounded card.
package androidx.cardview.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame on a rounded card (white unless cardBackgroundColor says otherwise) whose corner radius and elevation
 * can be set.
 */
public class CardView extends FrameLayout {

    private final GradientDrawable card = new GradientDrawable();

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int color = 0xFFFFFFFF;
        if (attrs != null) {
            String ns = "http://schemas.android.com/apk/res-auto";
            int res = attrs.getAttributeResourceValue(ns, "cardBackgroundColor", 0);
            color = res != 0 ? context.getColor(res) : attrs.getAttributeIntValue(ns, "cardBackgroundColor", color);
        }
        card.setColor(color);
        setBackground(card);
        setClipToOutline(true);
    }

    public void setRadius(float radius) {
        card.setCornerRadius(radius);
    }

    public void setCardElevation(float elevation) {
        setElevation(elevation);
    }
}
