// Stand-in for androidx.core.content.res.ResourcesCompat (not served here): hands on to the framework Resources.
package androidx.core.content.res;

import android.content.Context;
import android.graphics.Typeface;

public class ResourcesCompat {

    public static Typeface getFont(Context context, int id) {
        return context.getResources().getFont(id);
    }
}
