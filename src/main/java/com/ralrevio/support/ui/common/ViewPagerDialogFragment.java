/*
 * Shows an AlertDialog whose content is a swipeable ViewPager, with pages inflated from layouts
 * the subclass supplies and a circle indicator under them. buildView inflates each page once,
 * passes it to initPage and stores it in pages, which the inner adapter then serves. The positive
 * button acts as a Next/OK control: onResume replaces its click listener so it advances the pager
 * until the last page and dismisses the dialog only there. currentPage is shared state: the
 * page-change listener writes it, and isLastPage, the button label and the click handler read it.
 * The page-change listener writes to nextButton, so it relies on onResume having already fetched
 * the button.
 */
package com.ralrevio.support.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import app.log.Log2;
import app.log.LogFormat;
import com.ralrevio.boltcompanion.R;

/**
 * Displays a dialog containing a ViewPager.
 */
public abstract class ViewPagerDialogFragment extends DialogFragment {

    @NonNull
    private static final String TAG = "UIViewPagerDialogFragment";

    @NonNull
    private final List<View> pages = new ArrayList<>();

    /**
     * Index of the selected page, updated by onPageSelected and compared against the layout count
     * by isLastPage.
     */
    private int currentPage = 0;

    private ViewPager viewPager;

    /**
     * Fetched in onResume once the dialog exists; it is null before that.
     */
    private Button nextButton;

    /**
     * @return the dialog title.
     */
    @Nullable
    protected abstract Object getTitle();

    /**
     * Initialise the inflated view.
     *
     * @param position the index of the page.
     * @param layoutId the layout resource id of the page.
     * @param view the page View.
     */
    protected abstract void initPage(int position, int layoutId, @NonNull View view);

    private boolean isLastPage() {
        // With 3 layouts this is true once currentPage reaches 2. With no layouts the bound is -1,
        // so page 0 already counts as last and the button reads OK at once.
        return currentPage >= getPageLayouts().length - 1;
    }

    /**
     * @return the layout resource ids of the pages.
     */
    @NonNull
    protected abstract int[] getPageLayouts();

    public View buildView(@NonNull LayoutInflater li) {
        View inflatedView = li.inflate(R.layout.ui_whatsnew_fragment, null);
        int[] pageLayouts = getPageLayouts();
        // Each layout index becomes the page position passed to initPage, so the order of
        // getPageLayouts is the order the pages appear in.
        for (int i = 0; i < pageLayouts.length; i++) {
            int layoutId = pageLayouts[i];
            View pageView = li.inflate(layoutId, null);
            initPage(i, layoutId, pageView);
            pages.add(pageView);
        }
        viewPager = (ViewPager) inflatedView.findViewById(R.id.ui_wnf_viewpager);
        CirclePageIndicator pageIndicator = (CirclePageIndicator) inflatedView.findViewById(R.id.wnf_indicator);
        // The adapter is set after every page has been added to pages, so getCount reports the
        // full page count from the start.
        viewPager.setAdapter(new ViewPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // do nothing
            }

            @Override
            public void onPageSelected(int i) {
                Log2.info(TAG, "<< ViewPager onPageSelected", i);
                // Stored before isLastPage is called so the label reflects the page just selected,
                // whether the user swiped or the Next button moved the pager.
                currentPage = i;

                if (isLastPage()) {
                    nextButton.setText(R.string.OK);
                } else {
                    nextButton.setText(R.string.NEXT);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // do nothing
            }
        });
        // The indicator is bound after the adapter is attached so it can read the pager's page
        // count.
        pageIndicator.setViewPager(viewPager);
        return inflatedView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A null title leaves the dialog without a title bar text; any other value is turned into
        // text by LogFormat.toText.
        Object title = getTitle();
        if (title != null) {
            builder.setTitle(LogFormat.toText(activity, title));
        }
        // A null listener still creates the positive button; its real click behaviour is installed
        // in onResume.
        builder.setPositiveButton(R.string.OK, null);
        builder.setView(buildView(activity.getLayoutInflater()));
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // override the positive button to prevent the dialog closing after click
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            Log2.error(TAG, "onResume no AlertDialog");
            return;
        }

        // The button is looked up here rather than in onCreateDialog because AlertDialog only
        // creates its buttons once the dialog has been set up for display.
        nextButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        if (isLastPage()) {
            nextButton.setText(R.string.OK);
        } else {
            nextButton.setText(R.string.NEXT);
        }
        // Setting the listener directly on the button replaces AlertDialog's default handler,
        // which would dismiss the dialog on every click.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLastPage()) {
                    dialog.dismiss();
                } else {
                    // setCurrentItem triggers onPageSelected, which updates currentPage and swaps
                    // the label to OK on the final page.
                    viewPager.setCurrentItem(currentPage + 1);
                }
            }
        });
    }

    private class ViewPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page View itself as the key object, so identity with the
            // view decides the match.
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup viewGroup, int position) {
            Log2.info(TAG, "instantiateItem", position);
            View view = pages.get(position);
            // Each page is a single reused View instance. Adding it while it still has a parent
            // throws, so destroyItem must remove it from the container first.
            viewGroup.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removing the view here lets instantiateItem add the same View instance again when
            // the page comes back into range.
            container.removeView((View) object);
        }
    }
}
