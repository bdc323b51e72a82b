// Stand-in for MPAndroidChart's Utils: screen density and text measuring for the charts.
package com.github.mikephil.charting.utils;

import android.content.Context;
import android.graphics.Paint;

public final class Utils {
    private static float density = 1f;

    private Utils() {
    }

    /** Reads the screen density; charts measure their sizes in dp from it. */
    public static void init(Context context) {
        if (context != null) {
            density = context.getResources().getDisplayMetrics().density;
        }
    }

    public static float dpToPx(float dp) {
        return dp * density;
    }

    /** The width of the text in the paint. */
    public static float calcTextWidth(Paint paint, String text) {
        return paint.measureText(text);
    }

    /** The height of one line of text in the paint. */
    public static float textHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }
}
