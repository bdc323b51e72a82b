// Stand-in for MPAndroidChart's ComponentBase: the on/off switch, text style and offsets of a chart part.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public abstract class ComponentBase {
    private boolean enabled = true;
    private Typeface typeface;
    private float textSize = 10f;
    private int textColor = Color.BLACK;
    private float xOffset = 5f;

    /** Shows or hides this part. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Whether this part is shown. */
    public boolean isEnabled() {
        return enabled;
    }

    /** Sets the text typeface. */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /** The text typeface, or null for the default. */
    public Typeface getTypeface() {
        return typeface;
    }

    /** Sets the text size in pixels. */
    public void setTextSize(float size) {
        textSize = size;
    }

    /** The text size. */
    public float getTextSize() {
        return textSize;
    }

    /** Sets the text color. */
    public void setTextColor(int color) {
        textColor = color;
    }

    /** The text color. */
    public int getTextColor() {
        return textColor;
    }

    /** The x offset of the text. */
    public float getXOffset() {
        return xOffset;
    }
}
