// Stand-in for com.google.android.material.floatingactionbutton.FloatingActionButton (not served here): a round image button.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A round image button (its background tint colours the circle) that show() and hide() make visible or gone.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background") == null) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xFFFFFFFF);
            setBackground(circle);
            int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
            setPadding(pad, pad, pad, pad);
        }
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
