/*
 * Shows one of several fixed image tutorials in the tour pager, chosen by an integer that
 * newInstance stores in the fragment arguments. onCreateView reads that integer before calling the
 * base onCreateView, because the base calls setupPages, which switches on it to set the header and
 * add pages. The tutorial always reports tour type 3, advances one page per button press, hides
 * the page indicator and labels the button Next or Done. Every page it adds has a drawable and a
 * zero video resource, and onPageBound hides each page's video view.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.ralrevio.boltcompanion.R;

import app.log.Log2;

/**
 * The head unit tutorial fragment.
 */
public class TutorialFragment extends TourFragment {

    @NonNull
    public static final String TAG = "BCTutorialFragmentRnnr";

    /**
     * Read from the arguments in onCreateView; setupPages switches on this field rather than on
     * its tourType parameter, which is always 3 here.
     */
    private int tutorialType;

    @NonNull
    public static Fragment newInstance(int tutorialType) {
        Fragment fragment = new TutorialFragment();

        Bundle args = new Bundle();
        // Stored under the same key that onCreateView reads back, so the value comes back whenever
        // the fragment is recreated from its arguments.
        args.putInt("tutorialType", tutorialType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void updateDoneButton(int position, boolean onLastPage) {
        // The last page shows Done and every other page shows Next; the base class passes
        // onLastPage as true for a tour of zero or one pages.
        final int resId = onLastPage ? R.string.ba_fa_done : R.string.ba_fa_next;
        // The button stays null until the base onCreateView has found it.
        if (doneButton != null) {
            doneButton.setText(resId);
        }
    }

    @Override
    protected void onPageBound(ImageView image, VideoView video) {
        // Every page here is an image page, so the video view is removed from the layout rather
        // than left invisible.
        video.setVisibility(View.GONE);
    }

    @Override
    protected void setupPages(int tourType) {
        Log2.verbose(TAG, "setupPages");
        // Each case first asks the host to show the tutorial's title, passing no string title and
        // a zero home resource, and then adds its pages in display order.
        switch (tutorialType) {
            case 0:
                getTourHost().showHeader(null, R.string.tutorial_rnnr_QUICKSTART_Title, 0);
                addPage(new TourPage(R.string.onboarding_rnnr_Scroll_pages, R.string.tutorial_rnnr_QuickstartGuide_P1, R.drawable.bc_tutorial_rnnr_quickstart_scroll_pages, 0));
                addPage(new TourPage(R.string.onboarding_rnnr_Select_workout_profile, R.string.tutorial_rnnr_QuickstartGuide_P2, R.drawable.bc_tutorial_rnnr_quickstart_select_workout_profile, 0));
                addPage(new TourPage(R.string.onboarding_rnnr_Main_menu, R.string.tutorial_rnnr_QuickstartGuide_P3, R.drawable.bc_tutorial_rnnr_quickstart_main_menu, 0));
                addPage(new TourPage(R.string.onboarding_rnnr_Workout_settings, R.string.tutorial_rnnr_QuickstartGuide_P4, R.drawable.bc_tutorial_rnnr_quickstart_workout_settings, 0));
                break;

            case 1:
                getTourHost().showHeader(null, R.string.tutorial_rnnr_SYSTEM_GUIDE_Title, 0);
                addPage(new TourPage(R.string.tutorial_rnnr_BACKLIGHT, R.string.tutorial_rnnr_SystemGuide_P1, R.drawable.bc_tutorial_rnnr_system_backlight, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_LOCK_SCREEN, R.string.tutorial_rnnr_SystemGuide_P2, R.drawable.bc_tutorial_rnnr_system_lock_screen, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_NOTIFICATIONS, R.string.tutorial_rnnr_SystemGuide_P3, R.drawable.bc_tutorial_rnnr_system_notifications, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_POWER_ON_OFF, R.string.tutorial_rnnr_SystemGuide_P4, R.drawable.bc_tutorial_rnnr_system_power_on_off, 0));
                break;

            case 2: {
                // Seven pages, the longest of these tutorials.
                getTourHost().showHeader(null, R.string.tutorial_rnnr_MULTISPORT_HANDOVER_Title, 0);
                // The first page reuses the header title string as its page title; cases 3, 5 and
                // 7 do the same.
                addPage(new TourPage(R.string.tutorial_rnnr_MULTISPORT_HANDOVER_Title, R.string.tutorial_rnnr_Multisport_Handover_P1, R.drawable.bc_tutorial_rnnr_multisport_handover, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_RACE_READY, R.string.tutorial_rnnr_Multisport_Handover_P2, R.drawable.bc_tutorial_rnnr_race_ready, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_TAKE_YOUR_MARK, R.string.tutorial_rnnr_Multisport_Handover_P3, R.drawable.bc_tutorial_rnnr_take_your_mark, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_TRANSITION, R.string.tutorial_rnnr_Multisport_Handover_P4, R.drawable.bc_tutorial_rnnr_transition, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_BIKE_LEG, R.string.tutorial_rnnr_Multisport_Handover_P5, R.drawable.bc_tutorial_rnnr_bike_leg, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_RUNNING, R.string.tutorial_rnnr_Multisport_Handover_P6, R.drawable.bc_tutorial_rnnr_running, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_AFTER_THE_RACE, R.string.tutorial_rnnr_Multisport_Handover_P7, R.drawable.bc_tutorial_rnnr_after_the_race, 0));
                break;
            }

            case 3: {
                getTourHost().showHeader(null, R.string.tutorial_rnnr_TOUCHLESS_TRANSITIONS_Title, 0);
                addPage(new TourPage(R.string.tutorial_rnnr_TOUCHLESS_TRANSITIONS_Title, R.string.tutorial_rnnr_TouchlessTransitions_P1, R.drawable.bc_tutorial_rnnr_touchless_transitions, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_ULTIMATE_CONTROL, R.string.tutorial_rnnr_TouchlessTransitions_P2, R.drawable.bc_tutorial_rnnr_ultimate_control, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_TOUCHLESS_SAFETY_NET, R.string.tutorial_rnnr_TouchlessTransitions_P3, R.drawable.bc_tutorial_rnnr_touchless_safety_net, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_POST_WORKOUT, R.string.tutorial_rnnr_TouchlessTransitions_P4, R.drawable.bc_tutorial_rnnr_post_workout, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_SETTINGS, R.string.tutorial_rnnr_TouchlessTransitions_P5, R.drawable.bc_tutorial_rnnr_settings, 0));
                break;
            }

            case 4: {
                getTourHost().showHeader(null, R.string.tutorial_rnnr_WORKOUT_MODE_Title, 0);
                addPage(new TourPage(R.string.tutorial_rnnr_WORKOUT_DATA, R.string.tutorial_rnnr_WorkoutData_P1, R.drawable.bc_tutorial_rnnr_workout_data, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_LAP_SPLIT, R.string.tutorial_rnnr_WorkoutData_P2, R.drawable.bc_tutorial_rnnr_lap_split, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_ZOOM_VIEW, R.string.tutorial_rnnr_WorkoutData_P3, R.drawable.bc_tutorial_rnnr_zoom_view, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_WORKOUT_SETTINGS, R.string.tutorial_rnnr_WorkoutData_P4, R.drawable.bc_tutorial_rnnr_workout_settings, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_MANUAL_MULTISPORT, R.string.tutorial_rnnr_WorkoutData_P5, R.drawable.bc_tutorial_rnnr_manual_multisport, 0));
                break;
            }

            case 5: {
                // Three pages, the shortest of the tutorials that have any pages.
                getTourHost().showHeader(null, R.string.tutorial_rnnr_HR_BROADCASTING_Title, 0);
                addPage(new TourPage(R.string.tutorial_rnnr_HR_BROADCASTING_Title, R.string.tutorial_rnnr_HR_Broadcasting_P1, R.drawable.bc_tutorial_rnnr_hr_broadcasting, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_TOGGLE_ON_OR_OFF, R.string.tutorial_rnnr_HR_Broadcasting_P2, R.drawable.bc_tutorial_rnnr_toggle_on_off, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_BROADCASTING_TIMEOUT, R.string.tutorial_rnnr_HR_Broadcasting_P3, R.drawable.bc_tutorial_rnnr_broadcasting_timeout, 0));
                break;
            }

            case 6: {
                // No pages for this tutorial type
                Log2.reportAssertion("setupPages TICKR_LED_GUIDE");
                break;
            }

            case 7: {
                getTourHost().showHeader(null, R.string.tutorial_rnnr_Customize_Your_Watch_Title, 0);
                addPage(new TourPage(R.string.tutorial_rnnr_Customize_Your_Watch_Title, R.string.tutorial_rnnr_Customize_P1, R.drawable.bc_tutorial_rnnr_customize_your_watch, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_WATCHFACE_AND_WIDGETS, R.string.tutorial_rnnr_Customize_P2, R.drawable.bc_tutorial_rnnr_watchface_and_widgets, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_ADDING_NEW_WORKOUT_PROFILES, R.string.tutorial_rnnr_Customize_P3, R.drawable.bc_tutorial_rnnr_adding_new_workout_profiles, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_CONFIGURE_WORKOUT_PAGES, R.string.tutorial_rnnr_Customize_P4, R.drawable.bc_tutorial_rnnr_configure_workout_pages, 0));
                addPage(new TourPage(R.string.tutorial_rnnr_CUSTOMIZE_WORKOUT_METRICS, R.string.tutorial_rnnr_Customize_P5, R.drawable.bc_tutorial_rnnr_customize_workout_metrics, 0));
                break;
            }

            // Unknown types add no pages and leave the header unchanged.
            default:
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // This must run before super.onCreateView, which calls setupPages; a missing argument
        // selects tutorial 0.
        tutorialType = getArgumentsOrNew().getInt("tutorialType", 0);
        return super.onCreateView(inflater, parent, savedInstanceState);
    }

    @Override
    protected int getTourType() {
        // Type 3 keeps the layout's default button text at the start and makes onDoneClicked
        // report firstTimeUser as true.
        return 3;
    }

    @Override
    protected boolean showsPageIndicator() {
        // Hides the indicator row.
        return false;
    }

    @Override
    protected boolean finishesOnLastPage() {
        // The button steps through the pages and finishes only from the last one.
        return true;
    }
}
