// Stand-in for androidx.core.graphics.TypefaceCompat (not served here): loads font resources through the framework.
package androidx.core.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

/**
 * Loads the font resource through the framework Resources and applies the style.
 */
public class TypefaceCompat {

    public static Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
        Typeface font = resources.getFont(id);
        return style == Typeface.NORMAL ? font : Typeface.create(font, style);
    }
}
