// Stand-in for androidx.core.content.ContextCompat, under the short name some of the code uses (d_2).
package androidx.core.content;

import android.content.Context;

public class d_2 {

    /** checkSelfPermission. */
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
