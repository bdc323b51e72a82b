/*
 * Builds the quick-tour pages, header title and button label for one device type, given as an
 * integer. newInstance stores the type in the fragment arguments, and onCreate reads it back with
 * a default of 0. setupPages fills the base class's page list for a type, and updateDoneButton and
 * getTourType branch on the stored field. Types 0, 1 and 2 get a ready title and a Done label;
 * every other type gets Skip, then a next label on the last page. When the visibility hint
 * changes, each VideoView in the fragment's view tree is shown, or hidden and stopped.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

import java.util.ArrayList;

/**
 * The BCOnboardingTourFragment shows the quick tour pages for the selected device type.
 *
 */
public class BoltTourFragment extends TourFragment {
    
    @NonNull
    private static final String TAG = "BCOnboardingTourFragment";

    /**
     * Set in onCreate from the arguments, so it holds 0 until onCreate has run.
     */
    private int boltType;
    
    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Keeps the type in the arguments bundle rather than a field, so it survives the framework
     * re-creating the fragment; onCreate reads the same "boltType" key.
     */
    @NonNull
    protected static BoltTourFragment newInstance(int boltType) {
        BoltTourFragment f = new BoltTourFragment();
        Bundle args = new Bundle();
        args.putInt("boltType", boltType);
        f.setArguments(args);
        return f;
    }

    /**
     * Returns the type read in onCreate, unchanged.
     */
    @Override
    protected int getTourType() {
        return boltType;
    }

    @Override
    protected boolean showsPageIndicator() {
        return false;
    }

    /**
     * Chooses the header title and button label from the type and isLastPage alone; position is
     * not used. Example: type 1 on the last page gets the ready title and Done, while type 4 keeps
     * QUICK_TOUR with Skip on earlier pages and the next label on the last.
     */
    @Override
    protected void updateDoneButton(int position, boolean isLastPage) {
        final int tourType = boltType;
        // True only for types 0, 1 and 2; types 3, 4 and any other value take the second string of
        // each choice below.
        boolean elemntModel = (tourType == 0 || tourType == 1 || tourType == 2);

        int buttonText = elemntModel ? R.string.Done : R.string.Skip;
        int titleText = R.string.QUICK_TOUR;

        if (isLastPage) {
            titleText = elemntModel ? R.string.onboarding_ELEMNT_READY: R.string.QUICK_TOUR;
            buttonText = elemntModel ? R.string.Done: R.string.ba_fa_next;
        }

        // The header is updated before the button and even when no button is bound.
        getTourHost().showHeader(null, titleText, 0);

        // Copied to a local and null-checked, so a call while doneButton is unset changes only the
        // header.
        Button button = doneButton;
        if (button != null) {
            button.setText(buttonText);
        }
    }

    /**
     * Appends to pages rather than replacing it; a type other than 0 to 4 adds nothing. Each
     * TourPage gets a title, a description, a drawable and a raw resource, with 0 for the one that
     * is unused. Types 0 and 1 share their texts and differ only in images.
     */
    @Override
    protected void setupPages(int boltType) {
        switch (boltType) {
            case 0: // ELEMNT
                pages.add(new TourPage(R.string.SWITCH_PAGES, R.string.press_page_button, R.drawable.asset_tour_elemnt_1, 0));
                pages.add(new TourPage(R.string.ZOOM_IN_OUT, R.string.quickly_see_more, R.drawable.asset_tour_elemnt_2, 0));
                pages.add(new TourPage(R.string.POWER_BUTTON, R.string.easily_add, R.drawable.asset_tour_elemnt_3, 0));
                pages.add(new TourPage(R.string.LED_INDICATORS, R.string.leds_show_you, R.drawable.asset_tour_elemnt_4, 0));
                pages.add(new TourPage(R.string.YOUR_ELEMNT_IS_READY, R.string.mini_tour_use_companion_app, R.drawable.asset_tour_elemnt_5, 0));
                break;
            case 1: // BOLT
                pages.add(new TourPage(R.string.SWITCH_PAGES, R.string.press_page_button, R.drawable.asset_tour_bolt_1, 0));
                pages.add(new TourPage(R.string.ZOOM_IN_OUT, R.string.quickly_see_more, R.drawable.asset_tour_bolt_2, 0));
                pages.add(new TourPage(R.string.POWER_BUTTON, R.string.easily_add, R.drawable.asset_tour_bolt_3, 0));
                pages.add(new TourPage(R.string.LED_INDICATORS, R.string.leds_show_you, R.drawable.asset_tour_bolt_4, 0));
                pages.add(new TourPage(R.string.YOUR_ELEMNT_IS_READY, R.string.mini_tour_use_companion_app, R.drawable.asset_tour_bolt_5, 0));
                break;
            case 4: // ROAM, pages use animations instead of images
                // These four pages pass 0 as the drawable and a raw animation instead. This type
                // has no closing ready page, so its tour is four pages long.
                pages.add(new TourPage(R.string.SWITCH_PAGES, R.string.press_page_button, 0, R.raw.roam_pageanimation));
                pages.add(new TourPage(R.string.ZOOM_IN_OUT, R.string.quickly_see_more, 0, R.raw.roam_zoomanimation));
                pages.add(new TourPage(R.string.POWER_BUTTON, R.string.easily_add, 0, R.raw.roam_powerbuttonanimation));
                pages.add(new TourPage(R.string.LED_INDICATORS, R.string.leds_show_you, 0, R.raw.roam_ledanimation));
                break;
            case 3: // RIVAL
                // Passes 0 as its description, so this opening page has a title and an image only.
                pages.add(new TourPage(R.string.onboarding_rnnr_Welcome_to_rival, 0, R.drawable.asset_tour_rival_1, 0));
                pages.add(new TourPage(R.string.onboarding_rnnr_Scroll_pages, R.string.onboarding_rnnr_Scroll_pages_description, R.drawable.bc_onboarding_rnnr_scroll_pages, 0));
                pages.add(new TourPage(R.string.onboarding_rnnr_Select_workout_profile, R.string.onboarding_rnnr_Select_workout_profile_description, R.drawable.bc_tutorial_rnnr_quickstart_select_workout_profile, 0));
                pages.add(new TourPage(R.string.onboarding_rnnr_Main_menu, R.string.onboarding_rnnr_Main_menu_description, R.drawable.bc_onboarding_rnnr_main_menu, 0));
                pages.add(new TourPage(R.string.onboarding_rnnr_Workout_settings, R.string.onboarding_rnnr_Workout_settings_description, R.drawable.bc_tutorial_rnnr_quickstart_workout_settings, 0));
                pages.add(new TourPage(R.string.onboarding_rnnr_Need_help, R.string.onboarding_rnnr_Additional_tutorials_desc, R.drawable.asset_tour_rival_6, 0));
                pages.add(new TourPage(R.string.onboarding_rnnr_Your_elemnt_rival_is_ready, R.string.onboarding_rnnr_Use_this_companion_app, R.drawable.asset_product_element_rival_onboarding, 0));
                break;
            case 2: // MINI
                // Seven pages of button instructions, ending on the same ready page texts that
                // types 0 and 1 use.
                pages.add(new TourPage(R.string.PAIR_SENSORS, R.string.press_both_buttons, R.drawable.asset_tour_mini_1, 0));
                pages.add(new TourPage(R.string.RECORD_YOUR_RIDE, R.string.press_start_record, R.drawable.asset_tour_mini_2, 0));
                pages.add(new TourPage(R.string.SWITCH_PAGES, R.string.press_page_button_mini, R.drawable.asset_tour_mini_3, 0));
                pages.add(new TourPage(R.string.NEW_LAP, R.string.hold_right_lap, R.drawable.asset_tour_mini_4, 0));
                pages.add(new TourPage(R.string.END_WORKOUT, R.string.press_pause_end, R.drawable.asset_tour_mini_5, 0));
                pages.add(new TourPage(R.string.SWITCH_OFF, R.string.hold_left_switchoff, R.drawable.asset_tour_mini_6, 0));
                pages.add(new TourPage(R.string.YOUR_ELEMNT_IS_READY, R.string.mini_tour_use_companion_app, R.drawable.asset_tour_mini_7, 0));
                break;
        }
    }

    /**
     * super runs first; a missing "boltType" key gives type 0, with its pages and labels.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boltType = getArgumentsOrNew().getInt("boltType", 0);
    }
    
    /**
     * The hint can arrive before the view exists. The base class still records it, and the early
     * return below skips the video handling.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        
        if (getView() == null)
            return;
        
        // Videos are gathered from the whole view tree on each call rather than cached.
        ArrayList<VideoView> videoViews = new ArrayList<>();
        collectVideoViews((ViewGroup)getView(), videoViews);
        for (VideoView videoView: videoViews) {
            if (isVisibleToUser) {
                videoView.setVisibility(View.VISIBLE);
            }
            else {
                // Hiding also stops playback. Becoming visible again only restores visibility and
                // does not restart any video here.
                videoView.setVisibility(View.GONE);
                videoView.stopPlayback();
            }
        }
    }
    
}
