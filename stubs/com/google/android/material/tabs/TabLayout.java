// Stand-in for com.google.android.material.tabs.TabLayout (not served here): a row of selectable tabs, optionally tied to a ViewPager.
package com.google.android.material.tabs;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tabs (a custom view or a text each) of which one is selected, with a line under it; set up with a
 * ViewPager, its tabs are the pager's pages and the two select each other.
 */
public class TabLayout extends LinearLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static class Tab {

        private TabLayout parent;

        private final FrameLayout view;

        private View customView;

        private TextView textView;

        private CharSequence text;

        private int position = -1;

        Tab(TabLayout parent) {
            this.parent = parent;
            view = new FrameLayout(parent.getContext());
            if (parent.tabBackground != 0) {
                view.setBackgroundResource(parent.tabBackground);
            }
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select();
                }
            });
        }

        public Tab setCustomView(View customView) {
            view.removeAllViews();
            this.customView = customView;
            textView = null;
            view.addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            return this;
        }

        public View getCustomView() {
            return customView;
        }

        public Tab setText(CharSequence text) {
            this.text = text;
            // A tab with a custom view keeps the text here but never shows it; Material's
            // TabLayout puts the text into the custom view's android.R.id.text1 view.
            if (customView == null) {
                if (textView == null) {
                    textView = new TextView(view.getContext());
                    textView.setGravity(Gravity.CENTER);
                    int pad = parent.dp(12);
                    textView.setPadding(pad, pad, pad, pad);
                    view.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                }
                textView.setText(text);
            }
            return this;
        }

        public CharSequence getText() {
            return text;
        }

        public int getPosition() {
            return position;
        }

        public void select() {
            // A detached tab does nothing here; Material's Tab.select throws
            // IllegalArgumentException when the tab is not attached to a TabLayout.
            if (parent != null) {
                parent.selectTab(this);
            }
        }
    }

    private final List<Tab> tabs = new ArrayList<>();

    private final List<OnTabSelectedListener> listeners = new ArrayList<>();

    private final Paint indicatorPaint = new Paint();

    private final int tabBackground;

    private Tab selected;

    private ViewPager viewPager;

    private PagerAdapter pagerAdapter;

    private final DataSetObserver pagerObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populateFromPager();
        }
    };

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        tabBackground = attrs == null ? 0
                : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "tabBackground", 0);
        TypedValue accent = new TypedValue();
        boolean found = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        indicatorPaint.setColor(found && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT ? accent.data : 0xFF2196F3);
    }

    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public Tab newTab() {
        return new Tab(this);
    }

    /** Adds tab at the end; the first tab added is selected. */
    public void addTab(Tab tab) {
        addTab(tab, tabs.isEmpty());
    }

    public void addTab(Tab tab, boolean setSelected) {
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        if (setSelected) {
            selectTab(tab);
        }
    }

    public Tab getTabAt(int index) {
        return index < 0 || index >= tabs.size() ? null : tabs.get(index);
    }

    public int getTabCount() {
        return tabs.size();
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void selectTab(Tab tab) {
        Tab previous = selected;
        List<OnTabSelectedListener> snapshot = new ArrayList<>(listeners);
        if (previous == tab) {
            for (OnTabSelectedListener l : snapshot) {
                l.onTabReselected(tab);
            }
            return;
        }
        selected = tab;
        if (previous != null) {
            previous.view.setSelected(false);
        }
        tab.view.setSelected(true);
        invalidate();
        if (previous != null) {
            for (OnTabSelectedListener l : snapshot) {
                l.onTabUnselected(previous);
            }
        }
        for (OnTabSelectedListener l : snapshot) {
            l.onTabSelected(tab);
        }
    }

    /** Tabs for the pager's pages (titled by the adapter); with autoRefresh they follow the adapter's changes. */
    public void setupWithViewPager(ViewPager pager, boolean autoRefresh) {
        if (pagerAdapter != null) {
            pagerAdapter.unregisterDataSetObserver(pagerObserver);
        }
        viewPager = pager;
        pagerAdapter = pager.getAdapter();
        if (pagerAdapter != null && autoRefresh) {
            pagerAdapter.registerDataSetObserver(pagerObserver);
        }
        // Each call adds another page listener and tab listener and never removes the old ones;
        // Material's TabLayout first removes those of an earlier setup.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Tab tab = getTabAt(position);
                if (tab != null && tab != selected) {
                    selectTab(tab);
                }
            }
        });
        addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                if (viewPager != null && viewPager.getCurrentItem() != tab.getPosition()) {
                    viewPager.setCurrentItem(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(Tab tab) {
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        });
        populateFromPager();
    }

    private void populateFromPager() {
        for (Tab tab : tabs) {
            tab.parent = null;
        }
        tabs.clear();
        removeAllViews();
        selected = null;
        if (pagerAdapter == null) {
            return;
        }
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            addTab(newTab().setText(pagerAdapter.getPageTitle(i)), false);
        }
        Tab current = getTabAt(viewPager.getCurrentItem());
        if (current != null) {
            selectTab(current);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The indicator is drawn only when no tabBackground was set; Material's TabLayout draws
        // its indicator whatever the tab background is.
        if (selected != null && tabBackground == 0) {
            View v = selected.view;
            canvas.drawRect(v.getLeft(), getHeight() - dp(2), v.getRight(), getHeight(), indicatorPaint);
        }
    }
}
