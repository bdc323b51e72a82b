// Stand-in for androidx.core.graphics.TypefaceCompat, under the short name the code uses (a.h.e.x).
package a.h.e;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.graphics.TypefaceCompat;

public class x {

    /** createFromResourcesFontFile. */
    public static Typeface d(Context context, Resources resources, int id, String path, int style) {
        return TypefaceCompat.createFromResourcesFontFile(context, resources, id, path, style);
    }
}
