// Stand-in for androidx.appcompat.app.ActionBar (not served here): hands on to the framework android.app.ActionBar.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentTransaction;

/**
 * Hands each call on to the framework android.app.ActionBar of the activity. Short names are the ones the code
 * calls.
 */
public class ActionBar {

    final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }

    public void setTitle(int resId) {
        bar.setTitle(resId);
    }

    /** setTitle(CharSequence). */
    public void A0(CharSequence title) {
        bar.setTitle(title);
    }

    /** setTitle(int). */
    public void z0(int resId) {
        bar.setTitle(resId);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setDisplayHomeAsUpEnabled. */
    public void Y(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled. */
    public void m0(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void setCustomView(android.view.View view) {
        bar.setCustomView(view);
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        bar.setDisplayShowCustomEnabled(showCustom);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setHomeAsUpIndicator(int resId) {
        bar.setHomeAsUpIndicator(resId);
    }

    /** setHomeAsUpIndicator(int). */
    public void k0(int resId) {
        bar.setHomeAsUpIndicator(resId);
    }

    /** setShowHideAnimationEnabled. */
    public void u0(boolean enabled) {
        bar.setShowHideAnimationEnabled(enabled);
    }

    public void hide() {
        bar.hide();
    }

    /** hide. */
    public void C() {
        bar.hide();
    }

    /** show. */
    public void C0() {
        bar.show();
    }

    /** isShowing. */
    public boolean F() {
        return bar.isShowing();
    }

    /** setNavigationMode. */
    public void s0(int mode) {
        bar.setNavigationMode(mode);
    }

    /** setSelectedNavigationItem. */
    public void t0(int position) {
        bar.setSelectedNavigationItem(position);
    }

    /** newTab. */
    public Tab H() {
        return new Tab(bar.newTab());
    }

    /** addTab. */
    public void h(Tab tab) {
        bar.addTab(tab.tab);
    }

    public interface TabListener {
        /** onTabSelected. */
        void a(Tab tab, FragmentTransaction ft);

        /** onTabUnselected. */
        void b(Tab tab, FragmentTransaction ft);

        /** onTabReselected. */
        void c(Tab tab, FragmentTransaction ft);
    }

    public static class Tab {

        final android.app.ActionBar.Tab tab;

        Tab(android.app.ActionBar.Tab tab) {
            this.tab = tab;
        }

        public int getPosition() {
            return tab.getPosition();
        }

        /** setText(CharSequence). */
        public Tab q(CharSequence text) {
            tab.setText(text);
            return this;
        }

        public Tab setTabListener(final TabListener listener) {
            // The framework hands a framework transaction; the listeners here get none.
            tab.setTabListener(new android.app.ActionBar.TabListener() {
                @Override
                public void onTabSelected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    listener.a(Tab.this, null);
                }

                @Override
                public void onTabUnselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    listener.b(Tab.this, null);
                }

                @Override
                public void onTabReselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    listener.c(Tab.this, null);
                }
            });
            return this;
        }
    }
}
