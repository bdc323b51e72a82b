/*
 * Runs a swipeable tour in which a ViewPager shows one page for each TourPage that a subclass adds
 * in setupPages. Each page shows either a drawable or a looping raw video. onCreateView wires the
 * done button, the adapter and the page-change listener first, and only then fills the page list
 * and tells the adapter it changed, so the pager and adapter exist before any page is built.
 * Selecting a page starts that page's video, pauses the others and lets the subclass relabel the
 * button. When the hosting activity implements TourHost, it receives header requests and the done
 * click.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.log.Log2;

/**
 * The head unit onboarding and tutorial fragment.
 */
abstract public class TourFragment extends StdFragment {

    @NonNull
    private static final String TAG = "BCTourFragment";

    /**
     * Callbacks for the hosting activity; getTourHost falls back to an implementation that does
     * nothing when the activity does not implement this.
     */
    public interface TourHost {
        void showHeader(@Nullable String title, @StringRes int titleRes, @DrawableRes int homeRes);

        void onDoneClicked(boolean firstTimeUser);
    }

    /**
     * Its pager field is set only in onCreateView, so any code that reads pagerHolder.pager before
     * then sees null.
     */
    @NonNull protected PagerHolder pagerHolder = new PagerHolder();
    /**
     * Created in onCreateView; the page-change listener reads its pageViews list to start and
     * pause videos.
     */
    @Nullable private PageAdapter pagerAdapter;
    /**
     * Filled by addPage during setupPages; the adapter uses its size as the page count and indexes
     * it by pager position.
     */
    @NonNull protected ArrayList<TourPage> pages = new ArrayList<>();
    /**
     * Assigned in onCreateView, so subclass overrides of updateDoneButton must tolerate null
     * before then.
     */
    @Nullable protected UIButton doneButton;

    /**
     * Recursively collects all VideoViews below the given parent.
     */
    protected void collectVideoViews(@NonNull ViewGroup parent, @NonNull ArrayList<VideoView> views) {
        // Walks depth-first in child order and tests each child for both types separately, so
        // matches at any depth are appended to the caller's list.
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                collectVideoViews((ViewGroup) child, views);
            }
            if (child instanceof VideoView) {
                views.add((VideoView) child);
            }
        }
    }

    /**
     * Called to update the button text.
     *
     * @param position The page currently being displayed.
     */
    protected void updateDoneButton(int position, boolean onLastPage) {
    }

    /**
     * Update the animation if required.
     */
    protected void onPageBound(ImageView image, VideoView video) {
    }

    /**
     * @return The number of pages in the tour.
     */
    private int getPageCount() {
        return pages.size();
    }

    protected abstract void setupPages(int tourType);

    /**
     * @return The unique ID for this tour.
     */
    protected abstract int getTourType();

    protected void addPage(TourPage page) {
        pages.add(page);
    }

    /**
     * @return The TourPage for the specific page number.
     */
    @NonNull
    protected TourPage getPage(int position) {
        return pages.get(position);
    }

    /*
     * @return The TourHost assigned to this object.
     */
    @NonNull
    protected TourHost getTourHost() {
        // The live activity is used as the host only when it implements TourHost.
        Activity activity = getLiveActivity();
        if (activity instanceof TourHost) {
            return (TourHost) activity;
        }
        // Otherwise this logs and returns a host whose methods do nothing, so callers never need a
        // null check.
        Log2.error(TAG, "getParent no parent");
        return new TourHost() {
            @Override
            public void showHeader(@Nullable String title, int titleRes, int homeRes) {
            }

            @Override
            public void onDoneClicked(boolean firstTimeUser) {
            }
        };
    }

    protected void notifyPagesChanged() {
        // Reads the adapter back from the pager, so this must run after onCreateView has attached
        // it; the pager received its adapter before any pages were added and needs this notify to
        // pick up the new count.
        PagerAdapter adapter = pagerHolder.pager.getAdapter();
        if (adapter == null) {
            Log2.error(TAG, "setupPages pagerAdapter is null");
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Launch the video and set it to loop if required.
     */
    protected void playVideo(@NonNull String video, @NonNull final VideoView videoView, final boolean looping) {
        // Draws the video surface above the window so the page content does not cover it.
        videoView.setZOrderOnTop(true);
        videoView.setVideoPath(video);

        // Looping is set on the player handed to onPrepared, and start is called only there, once
        // the media is ready to play.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(looping);
                videoView.start();
            }
        });
    }

    /**
     * Subclasses override this to hide the indicator row in onCreateView.
     */
    protected boolean showsPageIndicator() {
        return true;
    }

    /**
     * When true, the button advances one page at a time and finishes only on the last page; when
     * false, any click finishes.
     */
    protected boolean finishesOnLastPage() {
        return false;
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_onboarding_tour_fragment, parent, false);

        final int tourType = getTourType();
        doneButton = (UIButton) findView(view, R.id.ui_obtour_done);
        // Tour type 4 starts with the skip label instead of the layout's default text.
        if (tourType == 4) {
            doneButton.setText(R.string.ba_fa_skip);
        }
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next or Done pressed
                final int position = pagerHolder.pager.getCurrentItem();
                // A click finishes at once unless finishesOnLastPage is true; in that case it
                // finishes only on the last index and otherwise moves one page on. With four pages
                // and the flag true, a click at position 2 goes to 3, and a click at 3 calls
                // onDoneClicked. firstTimeUser is true only for tour types 3 and 4.
                if (!finishesOnLastPage() || getPageCount() - 1 == position) {
                    getTourHost().onDoneClicked(tourType == 4 || tourType == 3);
                } else {
                    // Advance to the next tab
                    pagerHolder.pager.setCurrentItem(position + 1);
                }
            }
        });

        pagerHolder.pager = (ViewPager) findView(view, R.id.ui_obtour_pager);
        // The adapter is attached while pages is still empty; setupPages and notifyPagesChanged
        // below fill it.
        pagerAdapter = new PageAdapter(this);
        pagerHolder.pager.setAdapter(pagerAdapter);
        pagerHolder.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Kept per listener so the synthetic selection of page 0 happens once.
            boolean firstScroll = true;

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // The first settled scroll is treated as selection of the first page.
                if (firstScroll && positionOffset == 0.f && positionOffsetPixels == 0) {
                    // Runs the same logic as a real page change, which starts page 0's video and
                    // sets the button state.
                    onPageSelected(0);
                    firstScroll = false;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Play the selected page's video and pause all others
                int count = pagerAdapter.pageViews.size();
                for (int idx = 0; idx < count; idx++) {
                    final VideoView videoView = pagerAdapter.pageViews.get(idx);
                    // Positions not yet instantiated hold the null padding added in
                    // instantiateItem, so they are skipped.
                    if (videoView == null) {
                        Log2.error(TAG, "videoView was expected, but found null");
                        continue;
                    }

                    if (idx == position) {
                        videoView.start();
                    } else {
                        videoView.pause();
                    }
                }
                // Reports whether this is the last index; for example, position 3 of 4 pages gives
                // true.
                updateDoneButton(position, position == getPageCount() - 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        final boolean showPagerIndicator = showsPageIndicator();
        // Hides the whole indicator container when the subclass opts out; the tabs are still
        // linked to the pager below.
        findView(view, R.id.ui_obrtour_ll).setVisibility(showPagerIndicator ? View.VISIBLE : View.GONE);
        final TabLayout pagerTabs = (TabLayout) findView(view, R.id.ui_obtour_pagertabs);
        // The true flag makes the tabs refresh whenever the adapter reports a data change, so the
        // notify below rebuilds them for the added pages.
        pagerTabs.setupWithViewPager(pagerHolder.pager, true);

        // The subclass adds its pages only now, after the pager and adapter exist; the adapter is
        // then told that its count changed.
        setupPages(tourType);
        notifyPagesChanged();

        /*
         * Set the button state for the first page.
         */
        updateDoneButton(0, getPageCount() <= 1);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the view exists, and there is nothing to update then.
        if (getView() == null) {
            return;
        }

        // Show the videos when visible, otherwise hide them and stop playback
        ArrayList<VideoView> videoViews = new ArrayList<>();
        collectVideoViews((ViewGroup) getView(), videoViews);
        for (VideoView videoView : videoViews) {
            // Becoming visible only restores visibility; playback is not started here.
            if (isVisibleToUser) {
                videoView.setVisibility(View.VISIBLE);
            } else {
                videoView.setVisibility(View.GONE);
                // stopPlayback releases the player rather than pausing it.
                videoView.stopPlayback();
            }
        }
    }

    /**
     * Builds one page view per position and records each page's VideoView under its position for
     * the page-change listener.
     */
    private class PageAdapter extends PagerAdapter {

        @NonNull
        private WeakReference<TourFragment> hostRef;

        @NonNull
        public List<VideoView> pageViews;

        private PageAdapter(@NonNull TourFragment parent) {
            pageViews = new ArrayList<>(pages.size());
            hostRef = new WeakReference<>(parent);
        }

        @Override
        public int getCount() {
            TourFragment tourFragment = hostRef.get();
            return tourFragment != null ? tourFragment.getPageCount() : 0;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // instantiateItem returns the page view itself as its key, so plain equality
            // identifies it.
            return view.equals(o);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final TourFragment fragment = hostRef.get();
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(fragment.getHostActivity())
                    .inflate(R.layout.bc_onboarding_tour_page_fragment, container, false);

            TourPage page = fragment.getPage(position);
            TextView title = (TextView) findView(viewGroup, R.id.ui_obtour_title);
            title.setText(page.getTitleRes());

            TextView text = (TextView) findView(viewGroup, R.id.ui_obtour_text);
            // A zero text resource means no body text, so the layout's default is kept.
            if (page.getTextRes() != 0) text.setText(page.getTextRes());

            ImageView image = (ImageView) findView(viewGroup, R.id.ui_obtour_image);

            VideoView videoView = (VideoView) findView(viewGroup, R.id.ui_obtour_video);
            final boolean hasImage = page.hasImage();
            // On image pages the video is INVISIBLE and still holds its layout space; pages
            // without an image play their raw resource as a looping video.
            if (hasImage) {
                videoView.setVisibility(View.INVISIBLE);
                image.setVisibility(View.VISIBLE);
                image.setImageResource(page.getImageRes());
            } else {
                image.setVisibility(View.INVISIBLE);
                videoView.setVisibility(View.VISIBLE);
                videoView.setZOrderOnTop(true);
                String path = "android.resource://" + getHostActivity().getPackageName() + "/" +
                        page.getVideoRes();
                playVideo(path, videoView, true);
            }

            // The subclass hook runs after the default visibility choice, so it can override that
            // choice.
            onPageBound(image, videoView);

            // PagerAdapter requires the page to be added to the container before it is returned.
            container.addView(viewGroup);
            // Pads with nulls up to position so that set works when pages are built out of order;
            // building position 2 into an empty list adds three nulls and then fills slot 2.
            while (pageViews.size() <= position) {
                pageViews.add(null);
            }
            pageViews.set(position, videoView);
            return viewGroup;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Only removes the view; its entry in pageViews is left in place.
            container.removeView((View) object);
        }
    }

    /**
     * Mutable holder for the pager that onCreateView creates.
     */
    private static class PagerHolder {
        @NonNull
        ViewPager pager;
    }
}
