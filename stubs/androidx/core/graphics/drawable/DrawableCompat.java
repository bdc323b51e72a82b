// Stand-in for androidx.core.graphics.drawable.DrawableCompat (not served here): hands on to the framework Drawable.
package androidx.core.graphics.drawable;

import android.graphics.drawable.Drawable;

/**
 * Hands on to the framework Drawable.
 */
public class DrawableCompat {

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }

    /** Framework drawables take tints themselves; a mutable copy keeps the tint off shared state. */
    public static Drawable wrap(Drawable drawable) {
        return drawable.mutate();
    }
}
