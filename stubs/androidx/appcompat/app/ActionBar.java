// Stand-in for androidx.appcompat.app.ActionBar (not served here): hands on to the framework android.app.ActionBar.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentTransaction;

/**
 * Hands each call on to the framework android.app.ActionBar of the activity.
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

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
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

    public void setShowHideAnimationEnabled(boolean enabled) {
        bar.setShowHideAnimationEnabled(enabled);
    }

    public void hide() {
        bar.hide();
    }

    public void show() {
        bar.show();
    }

    public boolean isShowing() {
        return bar.isShowing();
    }

    public void setNavigationMode(int mode) {
        bar.setNavigationMode(mode);
    }

    public void setSelectedNavigationItem(int position) {
        bar.setSelectedNavigationItem(position);
    }

    public Tab newTab() {
        return new Tab(bar.newTab());
    }

    public void addTab(Tab tab) {
        bar.addTab(tab.tab);
    }

    public interface TabListener {
        void onTabSelected(Tab tab, FragmentTransaction ft);

        void onTabUnselected(Tab tab, FragmentTransaction ft);

        void onTabReselected(Tab tab, FragmentTransaction ft);
    }

    public static class Tab {

        final android.app.ActionBar.Tab tab;

        Tab(android.app.ActionBar.Tab tab) {
            this.tab = tab;
        }

        public int getPosition() {
            return tab.getPosition();
        }

        public Tab setText(CharSequence text) {
            tab.setText(text);
            return this;
        }

        public Tab setTabListener(final TabListener listener) {
            // The framework hands a framework transaction; the listeners here get none.
            tab.setTabListener(new android.app.ActionBar.TabListener() {
                @Override
                public void onTabSelected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    // This stub always passes null for ft. AppCompat, when the activity is a
                    // FragmentActivity, passes a transaction begun on the support fragment manager
                    // and commits it after the callback, so listeners built for AppCompat that use
                    // ft fail here.
                    listener.onTabSelected(Tab.this, null);
                }

                @Override
                public void onTabUnselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    listener.onTabUnselected(Tab.this, null);
                }

                @Override
                public void onTabReselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    listener.onTabReselected(Tab.this, null);
                }
            });
            return this;
        }
    }
}
