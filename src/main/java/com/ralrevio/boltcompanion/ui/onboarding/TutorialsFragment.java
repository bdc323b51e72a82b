/*
 * Lists the device tutorials as eight action icons. Each icon is sized to the small icon dimension
 * and reports a fixed tutorial index to the host through TutorialSelectionListener. The hosting
 * activity maps that index to a fragment; BCTutorialRnnrActivity is one such host. Indexes do not
 * follow the order in which the rows are wired: customise watch is set up third but sends 7. The
 * host is looked up on every click, and a do-nothing listener is used when no host implements the
 * interface.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIItemActionIcon;

/**
 * Lists the device tutorials.
 */
public class TutorialsFragment extends StdFragment {
    @NonNull
    private static final String TAG = "BCTutorialsFragmentRnnr";

    /**
     * Takes no arguments; the list does not depend on any state passed in.
     */
    @NonNull
    public static TutorialsFragment newInstance() {
        return new TutorialsFragment();
    }

    // The parent Activity may implement this interface to notify the user has selected a tutorial
    // to display. If the Activity doesn't implement this interface then a dummy is returned
    // and the parent Activity is not notified of the selection.
    public interface TutorialSelectionListener {
        /**
         * tutorial is one of the fixed indexes 0 to 7 sent by the click handlers below.
         */
        void openTutorial(int tutorial);
    }

    @NonNull
    private TutorialSelectionListener getParentListener() {
        // getActivity returns null once the fragment is detached; instanceof is then false and the
        // fallback is used.
        Activity activity = getActivity();
        if (activity instanceof TutorialSelectionListener) {
            return (TutorialSelectionListener) activity;
        }
        Log2.error(TAG, "getParent no parent");
        return new TutorialSelectionListener() {
            @Override
            public void openTutorial(int tutorial) {
                // do nothing
            }
        };
    }

    /**
     * Refilled each time onCreateView runs, so the fields always refer to the current view.
     */
    @NonNull
    private final TutorialViews views = new TutorialViews();

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_rnnr_tutorials_fragment, container, false);
        // getDimension returns pixels as a float, and the cast truncates, so 24.75 becomes 24.
        int iconSize = (int) getHostActivity().getResources().getDimension(R.dimen.uii_ic_small);
        // Each id must be a UIItemActionIcon in the layout, or the cast throws ClassCastException.
        views.quickStartIcon        = (UIItemActionIcon) StdFragment.findView(view, R.id.bcrt_quickstart);
        views.quickStartIcon.setIconSize(iconSize);
        views.systemGuideIcon       = (UIItemActionIcon) StdFragment.findView(view, R.id.bcrt_system_guide);
        views.systemGuideIcon.setIconSize(iconSize);
        views.customiseWatchIcon    = (UIItemActionIcon) StdFragment.findView(view, R.id.bcrt_customise_your_watch);
        views.customiseWatchIcon.setIconSize(iconSize);
        views.multisportHandoverIcon = (UIItemActionIcon) StdFragment.findView(view, R.id.bcrt_multisport_handover);
        views.multisportHandoverIcon.setIconSize(iconSize);
        views.multisportTouchlessIcon = (UIItemActionIcon) StdFragment.findView(view, R.id.bcrt_multisport_touchless_transitions);
        views.multisportTouchlessIcon.setIconSize(iconSize);
        views.workoutModeIcon       = (UIItemActionIcon) StdFragment.findView(view, R.id.bcrt_workout_mode);
        views.workoutModeIcon.setIconSize(iconSize);
        views.hrBroadcastingIcon    = (UIItemActionIcon) StdFragment.findView(view, R.id.bcrt_hr_broadcasting);
        views.hrBroadcastingIcon.setIconSize(iconSize);
        views.tickrLedGuideIcon     = (UIItemActionIcon) StdFragment.findView(view, R.id.bcrt_tickr_led_guide);
        views.tickrLedGuideIcon.setIconSize(iconSize);

        // Index table: 0 quick start, 1 system guide, 2 multisport handover, 3 touchless
        // transitions, 4 workout mode, 5 HR broadcasting, 6 TICKR LED guide, 7 customise watch.
        views.quickStartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentListener().openTutorial(0);
            }
        });
        views.systemGuideIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentListener().openTutorial(1);
            }
        });

        views.customiseWatchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends 7 even though it is the third row wired, matching the Customise your Watch
                // case in the host's switch.
                getParentListener().openTutorial(7);
            }
        });

        views.multisportHandoverIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentListener().openTutorial(2);
            }
        });

        views.multisportTouchlessIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentListener().openTutorial(3);
            }
        });

        views.workoutModeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentListener().openTutorial(4);
            }
        });

        views.hrBroadcastingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentListener().openTutorial(5);
            }
        });

        views.tickrLedGuideIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends 6, which BCTutorialRnnrActivity handles with a separate LED fragment
                // instead of the generic one.
                getParentListener().openTutorial(6);
            }
        });

        return view;
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * The fields are null until onCreateView assigns all eight, which happens before any click
     * listener is attached.
     */
    private static class TutorialViews {
        @NonNull
        UIItemActionIcon quickStartIcon;
        @NonNull
        UIItemActionIcon systemGuideIcon;
        @NonNull
        UIItemActionIcon customiseWatchIcon;
        @NonNull
        UIItemActionIcon multisportHandoverIcon;
        @NonNull
        UIItemActionIcon multisportTouchlessIcon;
        @NonNull
        UIItemActionIcon workoutModeIcon;
        @NonNull
        UIItemActionIcon hrBroadcastingIcon;
        @NonNull
        UIItemActionIcon tickrLedGuideIcon;
    }

}
