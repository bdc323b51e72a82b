// Stand-in for androidx.appcompat.view.ContextThemeWrapper, under the short name the code uses (a.a.f.d_2).
package a.a.f;

import android.content.Context;

public class d_2 extends androidx.appcompat.view.ContextThemeWrapper {

    public d_2(Context base, int themeResId) {
        super(base, themeResId);
    }
}
