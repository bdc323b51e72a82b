// Stand-in for androidx.legacy.app.FragmentPagerAdapter, under the short name some of the code uses (d_2).
package androidx.legacy.app;

import android.app.FragmentManager;

public abstract class d_2 extends FragmentPagerAdapter {

    public d_2(FragmentManager fm) {
        super(fm);
    }
}
